package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Clave p&uacute;blica (<code>ds:KeyValue</code>).
 */
public interface KeyValueType {

	/**
	 * @return Contenido: texto, <code>JAXBElement</code> de <code>DSAKeyValue</code>, <code>RSAKeyValue</code> y otros elementos (objeto JAXB o <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();
}
