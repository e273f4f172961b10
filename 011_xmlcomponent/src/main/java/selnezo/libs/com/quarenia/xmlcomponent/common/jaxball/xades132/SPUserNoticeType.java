package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Aviso al usuario de la pol&iacute;tica (<code>SPUserNotice</code>).
 */
public interface SPUserNoticeType {

	/**
	 * @return Elemento <code>NoticeRef</code>
	 */
	public NoticeReferenceType getNoticeRef();

	/**
	 * @param value Elemento <code>NoticeRef</code>
	 */
	public void setNoticeRef(NoticeReferenceType value);

	/**
	 * @return Elemento <code>ExplicitText</code>
	 */
	public String getExplicitText();

	/**
	 * @param value Elemento <code>ExplicitText</code>
	 */
	public void setExplicitText(String value);
}
