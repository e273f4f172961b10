package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Clave p&uacute;blica DSA (<code>ds:DSAKeyValue</code>).
 */
public interface DSAKeyValueType {
}
