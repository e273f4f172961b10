package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Contenido libre (texto y elementos).
 */
public interface AnyType {

	/**
	 * @return Contenido: texto y elementos (objeto JAXB, <code>JAXBElement</code> u <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();

	/**
	 * @return Otros atributos
	 */
	public Map<QName, String> getOtherAttributes();
}
