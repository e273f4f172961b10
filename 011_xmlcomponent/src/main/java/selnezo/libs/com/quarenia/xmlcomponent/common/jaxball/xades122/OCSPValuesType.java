package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Respuestas OCSP codificadas.
 */
public interface OCSPValuesType {
}
