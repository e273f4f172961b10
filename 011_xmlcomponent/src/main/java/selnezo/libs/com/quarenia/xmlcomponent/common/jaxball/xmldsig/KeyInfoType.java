package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Informaci&oacute;n de la clave del firmante (<code>ds:KeyInfo</code>).
 */
public interface KeyInfoType {

	/**
	 * @return Contenido: texto, <code>JAXBElement</code> de <code>KeyName</code>, <code>KeyValue</code>, <code>X509Data</code>, <code>MgmtData</code> y otros elementos (objeto JAXB o <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();
}
