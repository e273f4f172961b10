package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Transformada (<code>ds:Transform</code>).
 */
public interface TransformType {
}
