package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Propiedad de la firma (<code>ds:SignatureProperty</code>).
 */
public interface SignaturePropertyType {
}
