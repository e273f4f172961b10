/*
 * Maps XAdES QualifyingProperties, the node that the signed and unsigned property trees hang from.
 * JAXB fills the fields from XML, and the two getters let callers descend into
 * SignedPropertiesType and UnsignedPropertiesType. The Target and Id attributes are stored, but
 * this class exposes no getter for them.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.UnsignedPropertiesType;

/**
 * Implementaci&oacute;n JAXB de {@link QualifyingPropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QualifyingPropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"signedProperties",
	"unsignedProperties"
})
public class QualifyingPropertiesTypeImpl implements QualifyingPropertiesType {

	@XmlElement(name = "SignedProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignedPropertiesTypeImpl.class)
	protected SignedPropertiesType signedProperties;

	@XmlElement(name = "UnsignedProperties", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = UnsignedPropertiesTypeImpl.class)
	protected UnsignedPropertiesType unsignedProperties;

	// Target is required in the mapping yet stored as an unparsed String. Nothing here checks its
	// value.
	@XmlAttribute(name = "Target", required = true)
	@XmlSchemaType(name = "anyURI")
	protected String target;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the field as read, which is null when the XML had no SignedProperties, so code
	// walking down the tree must test for null.
	public SignedPropertiesType getSignedProperties() {
		return signedProperties;
	}

	// Null when the element is absent.
	public UnsignedPropertiesType getUnsignedProperties() {
		return unsignedProperties;
	}
}
