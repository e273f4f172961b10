package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Propiedades no firmadas (<code>UnsignedProperties</code>).
 */
public interface UnsignedPropertiesType {

	/**
	 * @return Elemento <code>UnsignedSignatureProperties</code>
	 */
	public UnsignedSignaturePropertiesType getUnsignedSignatureProperties();
}
