/*
 * Maps a XAdES 1.2.2 Include element to two attribute fields, URI and referencedData. Plain
 * getters return whatever JAXB placed in them.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IncludeType;

/**
 * Implementaci&oacute;n JAXB de {@link IncludeType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IncludeType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {})
public class IncludeTypeImpl implements IncludeType {

	// Marked required, yet JAXB leaves it null on unmarshalling if the attribute is missing and no
	// schema validation is set.
	@XmlAttribute(name = "URI", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String uri;

	// A Boolean wrapper rather than boolean, so an absent attribute stays null and can be told
	// apart from false.
	@XmlAttribute(name = "referencedData")
	protected Boolean referencedData;

	public String getURI() {
		return uri;
	}

	// Callers must handle null here, which is what an absent referencedData attribute leaves.
	public Boolean isReferencedData() {
		return referencedData;
	}
}
