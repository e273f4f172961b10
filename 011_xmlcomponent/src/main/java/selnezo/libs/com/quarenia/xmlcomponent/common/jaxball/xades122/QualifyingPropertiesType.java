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
	 * @return Elemento <code>UnsignedProperties</code>
	 */
	public UnsignedPropertiesType getUnsignedProperties();
}
