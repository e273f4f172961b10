/*
 * Binds XMLDSig SignedInfo: a required CanonicalizationMethod, a required SignatureMethod, a list
 * of Reference children and an optional Id. propOrder fixes that element order when marshalling,
 * and only the reference list has an accessor here.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.CanonicalizationMethodType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureMethodType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignedInfoType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedInfoType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedInfoType", namespace = "http://www.w3.org/2000/09/xmldsig#", propOrder = {
	"canonicalizationMethod",
	"signatureMethod",
	"reference"
})
public class SignedInfoTypeImpl implements SignedInfoType {

	// Interface-typed fields name their Impl classes, so JAXB knows which class to instantiate for
	// each child when reading.
	@XmlElement(name = "CanonicalizationMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = CanonicalizationMethodTypeImpl.class)
	protected CanonicalizationMethodType canonicalizationMethod;

	@XmlElement(name = "SignatureMethod", namespace = "http://www.w3.org/2000/09/xmldsig#", required = true, type = SignatureMethodTypeImpl.class)
	protected SignatureMethodType signatureMethod;

	// There is no required flag, so an empty or null list marshals no Reference element.
	@XmlElement(name = "Reference", namespace = "http://www.w3.org/2000/09/xmldsig#", type = ReferenceTypeImpl.class)
	protected List<ReferenceType> reference;

	@XmlAttribute(name = "Id")
	protected String id;

	// Creates the list on the first call; callers add ReferenceType entries to the returned live
	// list, and they are written in list order.
	public List<ReferenceType> getReference() {
		if (reference == null)
			reference = new ArrayList<ReferenceType>();
		return reference;
	}
}
