package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Dato PKI codificado en DER (certificado, CRL, respuesta OCSP, sello de tiempo).
 */
public interface EncapsulatedPKIDataType {

	/**
	 * @return Contenido del elemento
	 */
	public byte[] getValue();

	/**
	 * @param value Contenido del elemento
	 */
	public void setValue(byte[] value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);

	/**
	 * @return Atributo <code>Encoding</code>
	 */
	public String getEncoding();

	/**
	 * @param value Atributo <code>Encoding</code>
	 */
	public void setEncoding(String value);
}
