package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Referencia firmada (<code>ds:Reference</code>).
 */
public interface ReferenceType {

	/**
	 * @return Elemento <code>Transforms</code>
	 */
	public TransformsType getTransforms();

	/**
	 * @param value Elemento <code>Transforms</code>
	 */
	public void setTransforms(TransformsType value);

	/**
	 * @return Elemento <code>DigestMethod</code>
	 */
	public DigestMethodType getDigestMethod();

	/**
	 * @param value Elemento <code>DigestMethod</code>
	 */
	public void setDigestMethod(DigestMethodType value);

	/**
	 * @return Elemento <code>DigestValue</code>
	 */
	public byte[] getDigestValue();

	/**
	 * @param value Elemento <code>DigestValue</code>
	 */
	public void setDigestValue(byte[] value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);

	/**
	 * @return Atributo <code>URI</code>
	 */
	public String getURI();

	/**
	 * @param value Atributo <code>URI</code>
	 */
	public void setURI(String value);

	/**
	 * @return Atributo <code>Type</code>
	 */
	public String getType();

	/**
	 * @param value Atributo <code>Type</code>
	 */
	public void setType(String value);
}
