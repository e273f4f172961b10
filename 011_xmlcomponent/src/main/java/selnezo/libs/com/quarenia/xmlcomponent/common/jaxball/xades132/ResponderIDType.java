package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Identificaci&oacute;n del servidor OCSP: nombre o resumen de su clave.
 */
public interface ResponderIDType {

	/**
	 * @return Elemento <code>ByName</code>
	 */
	public String getByName();

	/**
	 * @param value Elemento <code>ByName</code>
	 */
	public void setByName(String value);

	/**
	 * @return Elemento <code>ByKey</code>
	 */
	public byte[] getByKey();

	/**
	 * @param value Elemento <code>ByKey</code>
	 */
	public void setByKey(byte[] value);
}
