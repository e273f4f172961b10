package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Respuestas OCSP codificadas.
 */
public interface OCSPValuesType {
}
