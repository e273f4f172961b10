/*
 * Maps a XAdES OCSPIdentifierType to a responder identity, a production time and an optional URI
 * attribute. The fields are accessed directly by JAXB, which writes ResponderID before ProducedAt.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.OCSPIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.ResponderIDType;

/**
 * Implementaci&oacute;n JAXB de {@link OCSPIdentifierType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OCSPIdentifierType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"responderID",
	"producedAt"
})
public class OCSPIdentifierTypeImpl implements OCSPIdentifierType {

	// JAXB creates ResponderIDTypeImpl for this interface-typed field. `required` is not checked
	// here.
	@XmlElement(name = "ResponderID", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = ResponderIDTypeImpl.class)
	protected ResponderIDType responderID;

	// XMLGregorianCalendar keeps the xs:dateTime fields and any timezone offset as read, rather
	// than converting them to a Java date.
	@XmlElement(name = "ProducedAt", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar producedAt;

	@XmlAttribute(name = "URI")
	@XmlSchemaType(name = "anyURI")
	protected String uri;
}
