package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Identificaci&oacute;n de una respuesta OCSP.
 */
public interface OCSPIdentifierType {

	/**
	 * @return Elemento <code>ResponderID</code>
	 */
	public ResponderIDType getResponderID();

	/**
	 * @param value Elemento <code>ResponderID</code>
	 */
	public void setResponderID(ResponderIDType value);

	/**
	 * @return Elemento <code>ProducedAt</code>
	 */
	public XMLGregorianCalendar getProducedAt();

	/**
	 * @param value Elemento <code>ProducedAt</code>
	 */
	public void setProducedAt(XMLGregorianCalendar value);

	/**
	 * @return Atributo <code>URI</code>
	 */
	public String getURI();

	/**
	 * @param value Atributo <code>URI</code>
	 */
	public void setURI(String value);
}
