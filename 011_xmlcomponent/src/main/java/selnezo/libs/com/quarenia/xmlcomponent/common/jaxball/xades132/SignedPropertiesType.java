package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Propiedades firmadas (<code>SignedProperties</code>).
 */
public interface SignedPropertiesType {

	/**
	 * @return Elemento <code>SignedSignatureProperties</code>
	 */
	public SignedSignaturePropertiesType getSignedSignatureProperties();

	/**
	 * @param value Elemento <code>SignedSignatureProperties</code>
	 */
	public void setSignedSignatureProperties(SignedSignaturePropertiesType value);

	/**
	 * @return Elemento <code>SignedDataObjectProperties</code>
	 */
	public SignedDataObjectPropertiesType getSignedDataObjectProperties();

	/**
	 * @param value Elemento <code>SignedDataObjectProperties</code>
	 */
	public void setSignedDataObjectProperties(SignedDataObjectPropertiesType value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
