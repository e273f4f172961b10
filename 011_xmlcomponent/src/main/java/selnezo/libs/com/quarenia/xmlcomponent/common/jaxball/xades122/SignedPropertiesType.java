package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

/**
 * Propiedades firmadas (<code>SignedProperties</code>).
 */
public interface SignedPropertiesType {

	/**
	 * @return Elemento <code>SignedSignatureProperties</code>
	 */
	public SignedSignaturePropertiesType getSignedSignatureProperties();
}
