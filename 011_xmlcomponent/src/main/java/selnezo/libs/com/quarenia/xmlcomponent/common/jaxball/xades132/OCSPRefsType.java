package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a respuestas OCSP.
 */
public interface OCSPRefsType {
}
