package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Referencia a avisos numerados de una organizaci&oacute;n (<code>NoticeRef</code>).
 */
public interface NoticeReferenceType {

	/**
	 * @return Elemento <code>Organization</code>
	 */
	public String getOrganization();

	/**
	 * @param value Elemento <code>Organization</code>
	 */
	public void setOrganization(String value);

	/**
	 * @return Elemento <code>NoticeNumbers</code>
	 */
	public IntegerListType getNoticeNumbers();

	/**
	 * @param value Elemento <code>NoticeNumbers</code>
	 */
	public void setNoticeNumbers(IntegerListType value);
}
