package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Clave p&uacute;blica RSA (<code>ds:RSAKeyValue</code>).
 */
public interface RSAKeyValueType {

	/**
	 * @return Elemento <code>Modulus</code>
	 */
	public byte[] getModulus();

	/**
	 * @param value Elemento <code>Modulus</code>
	 */
	public void setModulus(byte[] value);

	/**
	 * @return Elemento <code>Exponent</code>
	 */
	public byte[] getExponent();

	/**
	 * @param value Elemento <code>Exponent</code>
	 */
	public void setExponent(byte[] value);
}
