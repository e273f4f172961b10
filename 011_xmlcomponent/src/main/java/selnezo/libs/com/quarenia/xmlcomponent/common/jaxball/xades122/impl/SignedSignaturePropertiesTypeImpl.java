/*
 * Binds the XAdES 1.2.2 SignedSignatureProperties element: signing time, signing certificate,
 * signature policy identifier, production place and signer role, marshalled in that order. The
 * nested values are built from the matching Impl classes in this package. Only the signing
 * certificate is exposed through a getter, which returns the CertIDListType that JAXB filled.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.CertIDListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignaturePolicyIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignatureProductionPlaceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignedSignaturePropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.SignerRoleType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedSignaturePropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedSignaturePropertiesType", namespace = "http://uri.etsi.org/01903/v1.2.2#", propOrder = {
	"signingTime",
	"signingCertificate",
	"signaturePolicyIdentifier",
	"signatureProductionPlace",
	"signerRole"
})
public class SignedSignaturePropertiesTypeImpl implements SignedSignaturePropertiesType {

	// Read as an XMLGregorianCalendar, so the dateTime keeps its time zone offset as written in
	// the document, or no offset if none was given.
	@XmlElement(name = "SigningTime", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar signingTime;

	// Required list of certificate identifiers, built as CertIDListTypeImpl.
	@XmlElement(name = "SigningCertificate", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = CertIDListTypeImpl.class)
	protected CertIDListType signingCertificate;

	// Also marked required, and built as SignaturePolicyIdentifierTypeImpl.
	@XmlElement(name = "SignaturePolicyIdentifier", namespace = "http://uri.etsi.org/01903/v1.2.2#", required = true, type = SignaturePolicyIdentifierTypeImpl.class)
	protected SignaturePolicyIdentifierType signaturePolicyIdentifier;

	// Optional, and null when no SignatureProductionPlace element is present.
	@XmlElement(name = "SignatureProductionPlace", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = SignatureProductionPlaceTypeImpl.class)
	protected SignatureProductionPlaceType signatureProductionPlace;

	// Optional, and built as SignerRoleTypeImpl only when the element exists.
	@XmlElement(name = "SignerRole", namespace = "http://uri.etsi.org/01903/v1.2.2#", type = SignerRoleTypeImpl.class)
	protected SignerRoleType signerRole;

	// Returns the stored list object directly. It is null if the element was missing from
	// unmarshalled input.
	public CertIDListType getSigningCertificate() {
		return signingCertificate;
	}
}
