package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Formato de un dato firmado (<code>DataObjectFormat</code>).
 */
public interface DataObjectFormatType {
}
