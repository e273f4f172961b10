/*
 * Maps a XAdES SignedSignaturePropertiesType: signing time, signing certificate, policy
 * identifier, production place and signer role, written in that propOrder, plus an Id attribute.
 * JAXB fills every field directly, and only getSigningCertificate is exposed. The chain
 * getSignedProperties, getSignedSignatureProperties, getSigningCertificate, getCert, then
 * getCertDigest or getIssuerSerial leads from QualifyingProperties to each certificate's digest
 * and issuer serial. Every step can return null, except getCert, which returns an empty list
 * instead.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDListType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignaturePolicyIdentifierType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignatureProductionPlaceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedSignaturePropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignerRoleType;

/**
 * Implementaci&oacute;n JAXB de {@link SignedSignaturePropertiesType}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignedSignaturePropertiesType", namespace = "http://uri.etsi.org/01903/v1.3.2#", propOrder = {
	"signingTime",
	"signingCertificate",
	"signaturePolicyIdentifier",
	"signatureProductionPlace",
	"signerRole"
})
public class SignedSignaturePropertiesTypeImpl implements SignedSignaturePropertiesType {

	// Kept as XMLGregorianCalendar with type dateTime, so the timezone offset read from the XML is
	// preserved.
	@XmlElement(name = "SigningTime", namespace = "http://uri.etsi.org/01903/v1.3.2#")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar signingTime;

	// SigningCertificate is a list of certificate identifiers, created as CertIDListTypeImpl.
	@XmlElement(name = "SigningCertificate", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = CertIDListTypeImpl.class)
	protected CertIDListType signingCertificate;

	// Created as SignaturePolicyIdentifierTypeImpl, and null when absent.
	@XmlElement(name = "SignaturePolicyIdentifier", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignaturePolicyIdentifierTypeImpl.class)
	protected SignaturePolicyIdentifierType signaturePolicyIdentifier;

	// Created as SignatureProductionPlaceTypeImpl.
	@XmlElement(name = "SignatureProductionPlace", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignatureProductionPlaceTypeImpl.class)
	protected SignatureProductionPlaceType signatureProductionPlace;

	// Created as SignerRoleTypeImpl.
	@XmlElement(name = "SignerRole", namespace = "http://uri.etsi.org/01903/v1.3.2#", type = SignerRoleTypeImpl.class)
	protected SignerRoleType signerRole;

	@XmlAttribute(name = "Id")
	protected String id;

	// Returns the field as read, null when no SigningCertificate element was present.
	public CertIDListType getSigningCertificate() {
		return signingCertificate;
	}
}
