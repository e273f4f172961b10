/*
 * Binds XMLDSig Manifest as an ordered list of Reference children plus an optional Id attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ManifestType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;

/**
 * Implementaci&oacute;n JAXB de {@link ManifestType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ManifestType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"reference"
})
public class ManifestTypeImpl implements ManifestType {

	// The list is typed by the ReferenceType interface, so type = ReferenceTypeImpl tells JAXB
	// which class to create for each Reference; a null list writes no Reference element.
	@XmlElement(name = "Reference", namespace = "http://www.w3.org/2000/09/xmldsig#", type = ReferenceTypeImpl.class)
	protected List<ReferenceType> reference;

	@XmlAttribute(name = "Id")
	protected String id;
}
