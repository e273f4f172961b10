package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

/**
 * Clave p&uacute;blica DSA (<code>ds:DSAKeyValue</code>).
 */
public interface DSAKeyValueType {

	/**
	 * @return Elemento <code>P</code>
	 */
	public byte[] getP();

	/**
	 * @param value Elemento <code>P</code>
	 */
	public void setP(byte[] value);

	/**
	 * @return Elemento <code>Q</code>
	 */
	public byte[] getQ();

	/**
	 * @param value Elemento <code>Q</code>
	 */
	public void setQ(byte[] value);

	/**
	 * @return Elemento <code>G</code>
	 */
	public byte[] getG();

	/**
	 * @param value Elemento <code>G</code>
	 */
	public void setG(byte[] value);

	/**
	 * @return Elemento <code>Y</code>
	 */
	public byte[] getY();

	/**
	 * @param value Elemento <code>Y</code>
	 */
	public void setY(byte[] value);

	/**
	 * @return Elemento <code>J</code>
	 */
	public byte[] getJ();

	/**
	 * @param value Elemento <code>J</code>
	 */
	public void setJ(byte[] value);

	/**
	 * @return Elemento <code>Seed</code>
	 */
	public byte[] getSeed();

	/**
	 * @param value Elemento <code>Seed</code>
	 */
	public void setSeed(byte[] value);

	/**
	 * @return Elemento <code>PgenCounter</code>
	 */
	public byte[] getPgenCounter();

	/**
	 * @param value Elemento <code>PgenCounter</code>
	 */
	public void setPgenCounter(byte[] value);
}
