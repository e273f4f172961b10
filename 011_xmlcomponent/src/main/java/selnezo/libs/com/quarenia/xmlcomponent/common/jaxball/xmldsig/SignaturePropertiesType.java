package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Propiedades de la firma (<code>ds:SignatureProperties</code>).
 */
public interface SignaturePropertiesType {
}
