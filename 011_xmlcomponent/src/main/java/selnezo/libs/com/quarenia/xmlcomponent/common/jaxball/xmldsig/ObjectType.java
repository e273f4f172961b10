package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Objeto incluido en la firma (<code>ds:Object</code>).
 */
public interface ObjectType {

	/**
	 * @return Contenido: texto y elementos (objeto JAXB, <code>JAXBElement</code> u <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();
}
