/*
 * Binds XMLDSig SignatureProperties as an ordered list of SignatureProperty children plus an
 * optional Id attribute.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignaturePropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignaturePropertyType;

/**
 * Implementaci&oacute;n JAXB de {@link SignaturePropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePropertiesType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"signatureProperty"
})
public class SignaturePropertiesTypeImpl implements SignaturePropertiesType {

	// type = SignaturePropertyTypeImpl lets JAXB build each entry of this interface-typed list; a
	// null list writes no SignatureProperty element.
	@XmlElement(name = "SignatureProperty", namespace = "http://www.w3.org/2000/09/xmldsig#", type = SignaturePropertyTypeImpl.class)
	protected List<SignaturePropertyType> signatureProperty;

	// While null, the Id attribute is left out of the output.
	@XmlAttribute(name = "Id")
	protected String id;
}
