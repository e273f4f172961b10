package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Propiedad de la firma (<code>ds:SignatureProperty</code>).
 */
public interface SignaturePropertyType {

	/**
	 * @return Contenido: texto y elementos (objeto JAXB, <code>JAXBElement</code> u <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();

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
