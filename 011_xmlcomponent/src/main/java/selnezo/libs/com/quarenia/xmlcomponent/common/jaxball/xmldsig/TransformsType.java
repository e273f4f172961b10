package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Lista de transformadas (<code>ds:Transforms</code>).
 */
public interface TransformsType {
}
