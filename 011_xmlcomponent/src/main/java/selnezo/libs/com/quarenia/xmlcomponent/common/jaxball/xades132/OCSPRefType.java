package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencia a una respuesta OCSP.
 */
public interface OCSPRefType {
}
