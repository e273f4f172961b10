package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencia a avisos numerados de una organizaci&oacute;n (<code>NoticeRef</code>).
 */
public interface NoticeReferenceType {
}
