package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Propiedades cualificadas de una firma (<code>QualifyingProperties</code>).
 */
public interface QualifyingPropertiesType {

	/**
	 * @return Elemento <code>SignedProperties</code>
	 */
	public SignedPropertiesType getSignedProperties();

	/**
	 * @param value Elemento <code>SignedProperties</code>
	 */
	public void setSignedProperties(SignedPropertiesType value);

	/**
	 * @return Elemento <code>UnsignedProperties</code>
	 */
	public UnsignedPropertiesType getUnsignedProperties();

	/**
	 * @param value Elemento <code>UnsignedProperties</code>
	 */
	public void setUnsignedProperties(UnsignedPropertiesType value);

	/**
	 * @return Atributo <code>Target</code>
	 */
	public String getTarget();

	/**
	 * @param value Atributo <code>Target</code>
	 */
	public void setTarget(String value);

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
