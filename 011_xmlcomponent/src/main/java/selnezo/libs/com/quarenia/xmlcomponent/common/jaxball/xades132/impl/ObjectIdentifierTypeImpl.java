/*
 * Maps a XAdES ObjectIdentifierType to a required identifier, an optional description and optional
 * documentation references. The fields are accessed directly and written in that propOrder.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.DocumentationReferencesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.IdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.ObjectIdentifierType;

/**
 * Implementaci&oacute;n JAXB de {@link ObjectIdentifierType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectIdentifierType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"identifier",
	"description",
	"documentationReferences"
})
public class ObjectIdentifierTypeImpl implements ObjectIdentifierType {

	// JAXB creates IdentifierTypeImpl here. Nothing in this class checks that the required element
	// was present.
	@XmlElement(name = "Identifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", required = true, type = IdentifierTypeImpl.class)
	protected IdentifierType identifier;

	@XmlElement(name = "Description", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	protected String description;

	// Created as DocumentationReferencesTypeImpl, and null when the element is absent.
	@XmlElement(name = "DocumentationReferences", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = DocumentationReferencesTypeImpl.class)
	protected DocumentationReferencesType documentationReferences;
}
