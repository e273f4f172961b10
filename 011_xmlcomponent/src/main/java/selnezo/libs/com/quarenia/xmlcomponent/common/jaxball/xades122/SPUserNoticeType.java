package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Aviso al usuario de la pol&iacute;tica (<code>SPUserNotice</code>).
 */
public interface SPUserNoticeType {
}
