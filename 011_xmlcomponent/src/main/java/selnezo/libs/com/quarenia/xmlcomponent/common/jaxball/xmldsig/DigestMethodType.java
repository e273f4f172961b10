package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Algoritmo de resumen (<code>ds:DigestMethod</code>).
 */
public interface DigestMethodType {

	/**
	 * @return Contenido: texto y elementos (objeto JAXB, <code>JAXBElement</code> u <code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getContent();

	/**
	 * @return Atributo <code>Algorithm</code>
	 */
	public String getAlgorithm();

	/**
	 * @param value Atributo <code>Algorithm</code>
	 */
	public void setAlgorithm(String value);
}
