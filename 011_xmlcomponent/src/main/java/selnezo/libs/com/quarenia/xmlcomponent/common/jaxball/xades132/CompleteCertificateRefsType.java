package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Referencias a los certificados de la cadena (<code>CompleteCertificateRefs</code>).
 */
public interface CompleteCertificateRefsType {
}
