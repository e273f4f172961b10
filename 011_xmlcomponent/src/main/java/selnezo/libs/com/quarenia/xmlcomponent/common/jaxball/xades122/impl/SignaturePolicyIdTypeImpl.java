/*
 * Binds a XAdES 1.2.2 SignaturePolicyId element: a policy identifier, optional XML-DSig
 * Transforms, the policy hash and optional qualifiers, marshalled in that order. Each child field
 * is typed by an interface and mapped to a concrete Impl class. Transforms is the only child taken
 * from the XML-DSig namespace rather than the XAdES one.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.DigestAlgAndValueType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.ObjectIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SigPolicyQualifiersListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignaturePolicyIdType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.TransformsType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.TransformsTypeImpl;

/**
 * Implementaci&oacute;n JAXB de {@link SignaturePolicyIdType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignaturePolicyIdType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"sigPolicyId",
	"transforms",
	"sigPolicyHash",
	"sigPolicyQualifiers"
})
public class SignaturePolicyIdTypeImpl implements SignaturePolicyIdType {

	// Required policy identifier, built as ObjectIdentifierTypeImpl.
	@XmlElement(name = "SigPolicyId", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = ObjectIdentifierTypeImpl.class)
	protected ObjectIdentifierType sigPolicyId;

	// Bound in the XML-DSig namespace, so a Transforms element written in the XAdES namespace
	// would not land in this field.
	@XmlElement(name = "Transforms", namespace = "http://www.w3.org/2000/09/xmldsig#", type = TransformsTypeImpl.class)
	protected TransformsType transforms;

	// Required digest algorithm and value for the policy, built as DigestAlgAndValueTypeImpl.
	@XmlElement(name = "SigPolicyHash", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = DigestAlgAndValueTypeImpl.class)
	protected DigestAlgAndValueType sigPolicyHash;

	// Optional wrapper for the qualifier list, null when the element is absent.
	@XmlElement(name = "SigPolicyQualifiers", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = SigPolicyQualifiersListTypeImpl.class)
	protected SigPolicyQualifiersListType sigPolicyQualifiers;
}
