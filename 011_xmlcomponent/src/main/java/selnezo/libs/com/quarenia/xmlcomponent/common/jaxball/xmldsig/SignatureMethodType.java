package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Algoritmo de firma (<code>ds:SignatureMethod</code>).
 */
public interface SignatureMethodType {

	/**
	 * @return Contenido: texto, <code>JAXBElement</code> de <code>HMACOutputLength</code> y otros elementos (objeto JAXB o <code>org.w3c.dom.Element</code>)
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
