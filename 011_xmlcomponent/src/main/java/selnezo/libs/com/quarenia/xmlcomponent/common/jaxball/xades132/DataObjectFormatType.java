package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Formato de un dato firmado (<code>DataObjectFormat</code>).
 */
public interface DataObjectFormatType {

	/**
	 * @return Elemento <code>Description</code>
	 */
	public String getDescription();

	/**
	 * @param value Elemento <code>Description</code>
	 */
	public void setDescription(String value);

	/**
	 * @return Elemento <code>ObjectIdentifier</code>
	 */
	public ObjectIdentifierType getObjectIdentifier();

	/**
	 * @param value Elemento <code>ObjectIdentifier</code>
	 */
	public void setObjectIdentifier(ObjectIdentifierType value);

	/**
	 * @return Elemento <code>MimeType</code>
	 */
	public String getMimeType();

	/**
	 * @param value Elemento <code>MimeType</code>
	 */
	public void setMimeType(String value);

	/**
	 * @return Elemento <code>Encoding</code>
	 */
	public String getEncoding();

	/**
	 * @param value Elemento <code>Encoding</code>
	 */
	public void setEncoding(String value);

	/**
	 * @return Atributo <code>ObjectReference</code>
	 */
	public String getObjectReference();

	/**
	 * @param value Atributo <code>ObjectReference</code>
	 */
	public void setObjectReference(String value);
}
