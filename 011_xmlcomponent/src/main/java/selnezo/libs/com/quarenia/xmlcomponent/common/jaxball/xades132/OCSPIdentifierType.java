package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificaci&oacute;n de una respuesta OCSP.
 */
public interface OCSPIdentifierType {
}
