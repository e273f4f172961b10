package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Referencia firmada (<code>ds:Reference</code>).
 */
public interface ReferenceType {

	/**
	 * @return Elemento <code>DigestMethod</code>
	 */
	public DigestMethodType getDigestMethod();

	/**
	 * @return Elemento <code>DigestValue</code>
	 */
	public byte[] getDigestValue();

	/**
	 * @param value Elemento <code>DigestValue</code>
	 */
	public void setDigestValue(byte[] value);

	/**
	 * @return Atributo <code>URI</code>
	 */
	public String getURI();

	/**
	 * @return Atributo <code>Type</code>
	 */
	public String getType();
}
