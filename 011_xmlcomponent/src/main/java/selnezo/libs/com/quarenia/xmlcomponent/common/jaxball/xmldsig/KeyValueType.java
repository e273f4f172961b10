package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Clave p&uacute;blica (<code>ds:KeyValue</code>).
 */
public interface KeyValueType {
}
