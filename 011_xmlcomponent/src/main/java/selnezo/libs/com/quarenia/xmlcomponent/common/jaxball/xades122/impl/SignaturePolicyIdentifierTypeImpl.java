/*
 * Binds a XAdES 1.2.2 SignaturePolicyIdentifier element to two child fields, SignaturePolicyId and
 * SignaturePolicyImplied. Nothing in this class stops both from being set, or both from being
 * null.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignaturePolicyIdType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignaturePolicyIdentifierType;

/**
 * Implementaci&oacute;n JAXB de {@link SignaturePolicyIdentifierType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePolicyIdentifierType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"signaturePolicyId",
	"signaturePolicyImplied"
})
public class SignaturePolicyIdentifierTypeImpl implements SignaturePolicyIdentifierType {

	// Explicit policy reference, built as SignaturePolicyIdTypeImpl when the element is present.
	@XmlElement(name = "SignaturePolicyId", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = SignaturePolicyIdTypeImpl.class)
	protected SignaturePolicyIdType signaturePolicyId;

	// Typed as Object, so no specific class is bound for this element's content.
	@XmlElement(name = "SignaturePolicyImplied", namespace = "http://uri.etsi.org/01903/v1.2.2#")
	protected Object signaturePolicyImplied;
}
