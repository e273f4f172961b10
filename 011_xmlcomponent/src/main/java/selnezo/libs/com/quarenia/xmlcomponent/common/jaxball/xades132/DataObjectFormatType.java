package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Formato de un dato firmado (<code>DataObjectFormat</code>).
 */
public interface DataObjectFormatType {
}
