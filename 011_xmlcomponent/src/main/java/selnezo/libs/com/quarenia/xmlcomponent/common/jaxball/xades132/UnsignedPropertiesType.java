package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Propiedades no firmadas (<code>UnsignedProperties</code>).
 */
public interface UnsignedPropertiesType {

	/**
	 * @return Elemento <code>UnsignedSignatureProperties</code>
	 */
	public UnsignedSignaturePropertiesType getUnsignedSignatureProperties();

	/**
	 * @param value Elemento <code>UnsignedSignatureProperties</code>
	 */
	public void setUnsignedSignatureProperties(UnsignedSignaturePropertiesType value);

	/**
	 * @return Elemento <code>UnsignedDataObjectProperties</code>
	 */
	public UnsignedDataObjectPropertiesType getUnsignedDataObjectProperties();

	/**
	 * @param value Elemento <code>UnsignedDataObjectProperties</code>
	 */
	public void setUnsignedDataObjectProperties(UnsignedDataObjectPropertiesType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
