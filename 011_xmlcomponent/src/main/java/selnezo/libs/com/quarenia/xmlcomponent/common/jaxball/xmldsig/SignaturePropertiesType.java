package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Propiedades de la firma (<code>ds:SignatureProperties</code>).
 */
public interface SignaturePropertiesType {

	/**
	 * @return Elementos <code>SignatureProperty</code> (lista viva: se modifica directamente)
	 */
	public List<SignaturePropertyType> getSignatureProperty();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
