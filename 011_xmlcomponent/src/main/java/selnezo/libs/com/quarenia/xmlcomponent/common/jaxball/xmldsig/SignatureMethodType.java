package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Algoritmo de firma (<code>ds:SignatureMethod</code>).
 */
public interface SignatureMethodType {
}
