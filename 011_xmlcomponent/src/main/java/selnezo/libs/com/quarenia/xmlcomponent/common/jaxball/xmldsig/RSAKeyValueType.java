package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Clave p&uacute;blica RSA (<code>ds:RSAKeyValue</code>).
 */
public interface RSAKeyValueType {
}
