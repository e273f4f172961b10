package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencias a respuestas OCSP.
 */
public interface OCSPRefsType {
}
