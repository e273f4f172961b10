/*
 * Maps a XAdES DataObjectFormatType to optional Description, ObjectIdentifier, MimeType and
 * Encoding elements, written in that propOrder, plus a required ObjectReference attribute. JAXB
 * reads and writes all of them directly through the fields, since no accessor is defined here.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DataObjectFormatType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.ObjectIdentifierType;

/**
 * Implementaci&oacute;n JAXB de {@link DataObjectFormatType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataObjectFormatType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"description",
	"objectIdentifier",
	"mimeType",
	"encoding"
})
public class DataObjectFormatTypeImpl implements DataObjectFormatType {

	@XmlElement(name = "Description", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected String description;

	// JAXB instantiates ObjectIdentifierTypeImpl for this interface-typed field. The field is null
	// when the element is absent.
	@XmlElement(name = "ObjectIdentifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = ObjectIdentifierTypeImpl.class)
	protected ObjectIdentifierType objectIdentifier;

	@XmlElement(name = "MimeType", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected String mimeType;

	// Encoding is typed anyURI in the schema but held as an unparsed String.
	@XmlElement(name = "Encoding", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	@XmlSchemaType(name = "anyURI")
	protected String encoding;

	// Marked required only in the mapping, and nothing in this class enforces it. A missing
	// attribute leaves the field null.
	@XmlAttribute(name = "ObjectReference", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String objectReference;
}
