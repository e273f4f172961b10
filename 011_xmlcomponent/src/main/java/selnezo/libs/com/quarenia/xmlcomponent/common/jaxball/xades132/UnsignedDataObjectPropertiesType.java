package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Propiedades no firmadas de los datos (<code>UnsignedDataObjectProperties</code>).
 */
public interface UnsignedDataObjectPropertiesType {

	/**
	 * @return Elementos <code>UnsignedDataObjectProperty</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getUnsignedDataObjectProperty();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();

	/**
	 * @param value Atributo <code>Id</code>
	 */
	public void setId(String value);
}
