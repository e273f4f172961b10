package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencia a una respuesta OCSP.
 */
public interface OCSPRefType {
}
