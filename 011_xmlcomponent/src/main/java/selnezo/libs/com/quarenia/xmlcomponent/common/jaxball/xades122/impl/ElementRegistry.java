/*
 * Declares the global XAdES elements for JAXB. Each method pairs an element name with the Impl
 * class that binds its content, and wraps a value in a JAXBElement that carries that name. JAXB
 * reads these declarations when this class is among the classes the context is built from, and
 * uses them to map root elements on reading. Several names share one class, for instance six
 * time-stamp elements all use XAdESTimeStampTypeImpl, so on writing it is the JAXBElement's name,
 * not the value's class, that picks the element. The QName constants supply those names.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * Declaraciones de los elementos de XAdES 1.2.2 (http://uri.etsi.org/01903/v1.2.2#) para el contexto JAXB, sobre las clases
 * <code>Impl</code> (JAXB no trata interfaces).
 */
@XmlRegistry
public class ElementRegistry {

	private final static QName _QualifyingProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties");

	private final static QName _SignedProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedProperties");

	private final static QName _UnsignedProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties");

	private final static QName _SignedSignatureProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedSignatureProperties");

	private final static QName _SignedDataObjectProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedDataObjectProperties");

	private final static QName _UnsignedSignatureProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedSignatureProperties");

	private final static QName _UnsignedDataObjectProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedDataObjectProperties");

	/**
	 * One of two names here whose value is not an Impl class: it wraps a plain calendar.
	 */
	private final static QName _SigningTime_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigningTime");

	private final static QName _SigningCertificate_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigningCertificate");

	private final static QName _SignaturePolicyIdentifier_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignaturePolicyIdentifier");

	/**
	 * The other name with a plain value: it wraps a String.
	 */
	private final static QName _SPURI_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SPURI");

	private final static QName _SPUserNotice_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SPUserNotice");

	private final static QName _CounterSignature_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CounterSignature");

	private final static QName _DataObjectFormat_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "DataObjectFormat");

	private final static QName _CommitmentTypeIndication_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CommitmentTypeIndication");

	/**
	 * First of six names bound to XAdESTimeStampTypeImpl, together with
	 * IndividualDataObjectsTimeStamp, SignatureTimeStamp, SigAndRefsTimeStamp, RefsOnlyTimeStamp
	 * and ArchiveTimeStamp.
	 */
	private final static QName _AllDataObjectsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AllDataObjectsTimeStamp");

	private final static QName _IndividualDataObjectsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "IndividualDataObjectsTimeStamp");

	private final static QName _SignatureProductionPlace_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignatureProductionPlace");

	private final static QName _SignerRole_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignerRole");

	private final static QName _SignatureTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignatureTimeStamp");

	private final static QName _CompleteCertificateRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CompleteCertificateRefs");

	private final static QName _CompleteRevocationRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CompleteRevocationRefs");

	/**
	 * Shares CompleteCertificateRefsTypeImpl with CompleteCertificateRefs, so only this name tells
	 * the two apart in output.
	 */
	private final static QName _AttributeCertificateRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeCertificateRefs");

	/**
	 * Shares CompleteRevocationRefsTypeImpl with CompleteRevocationRefs.
	 */
	private final static QName _AttributeRevocationRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeRevocationRefs");

	private final static QName _SigAndRefsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigAndRefsTimeStamp");

	private final static QName _RefsOnlyTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "RefsOnlyTimeStamp");

	private final static QName _CertificateValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CertificateValues");

	private final static QName _RevocationValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "RevocationValues");

	/**
	 * Shares CertificateValuesTypeImpl with CertificateValues.
	 */
	private final static QName _AttrAuthoritiesCertValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttrAuthoritiesCertValues");

	/**
	 * Shares RevocationValuesTypeImpl with RevocationValues.
	 */
	private final static QName _AttributeRevocationValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeRevocationValues");

	private final static QName _ArchiveTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "ArchiveTimeStamp");

	/**
	 * Names the element that wraps open content held by AnyTypeImpl.
	 */
	private final static QName _Any_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "Any");

	private final static QName _ObjectIdentifier_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "ObjectIdentifier");

	private final static QName _EncapsulatedPKIData_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "EncapsulatedPKIData");

	/**
	 * The factory methods are package-private. JAXB reaches them through their annotations, while
	 * code outside this package cannot call them to wrap values.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "QualifyingProperties")
	JAXBElement<QualifyingPropertiesTypeImpl> createQualifyingProperties(QualifyingPropertiesTypeImpl value) {
		// A null scope makes this a global declaration, valid anywhere rather than only inside one
		// enclosing type; the same null scope is passed in every method below.
		return new JAXBElement<QualifyingPropertiesTypeImpl>(_QualifyingProperties_QNAME, QualifyingPropertiesTypeImpl.class, null, value);
	}

	/**
	 * Signed properties get their own root mapping, so a SignedProperties element can be read or
	 * written without its QualifyingProperties parent.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignedProperties")
	JAXBElement<SignedPropertiesTypeImpl> createSignedProperties(SignedPropertiesTypeImpl value) {
		return new JAXBElement<SignedPropertiesTypeImpl>(_SignedProperties_QNAME, SignedPropertiesTypeImpl.class, null, value);
	}

	/**
	 * Mirrors the signed case for UnsignedProperties.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "UnsignedProperties")
	JAXBElement<UnsignedPropertiesTypeImpl> createUnsignedProperties(UnsignedPropertiesTypeImpl value) {
		return new JAXBElement<UnsignedPropertiesTypeImpl>(_UnsignedProperties_QNAME, UnsignedPropertiesTypeImpl.class, null, value);
	}

	/**
	 * Each group of properties below also has its own global declaration, so each can be wrapped
	 * and written on its own.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignedSignatureProperties")
	JAXBElement<SignedSignaturePropertiesTypeImpl> createSignedSignatureProperties(SignedSignaturePropertiesTypeImpl value) {
		return new JAXBElement<SignedSignaturePropertiesTypeImpl>(_SignedSignatureProperties_QNAME, SignedSignaturePropertiesTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignedDataObjectProperties")
	JAXBElement<SignedDataObjectPropertiesTypeImpl> createSignedDataObjectProperties(SignedDataObjectPropertiesTypeImpl value) {
		return new JAXBElement<SignedDataObjectPropertiesTypeImpl>(_SignedDataObjectProperties_QNAME, SignedDataObjectPropertiesTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "UnsignedSignatureProperties")
	JAXBElement<UnsignedSignaturePropertiesTypeImpl> createUnsignedSignatureProperties(UnsignedSignaturePropertiesTypeImpl value) {
		return new JAXBElement<UnsignedSignaturePropertiesTypeImpl>(_UnsignedSignatureProperties_QNAME, UnsignedSignaturePropertiesTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "UnsignedDataObjectProperties")
	JAXBElement<UnsignedDataObjectPropertiesTypeImpl> createUnsignedDataObjectProperties(UnsignedDataObjectPropertiesTypeImpl value) {
		return new JAXBElement<UnsignedDataObjectPropertiesTypeImpl>(_UnsignedDataObjectProperties_QNAME, UnsignedDataObjectPropertiesTypeImpl.class, null, value);
	}

	/**
	 * SigningTime wraps an XMLGregorianCalendar, which JAXB writes from the calendar's own lexical
	 * form and so keeps any time zone the value holds.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SigningTime")
	JAXBElement<XMLGregorianCalendar> createSigningTime(XMLGregorianCalendar value) {
		return new JAXBElement<XMLGregorianCalendar>(_SigningTime_QNAME, XMLGregorianCalendar.class, null, value);
	}

	/**
	 * SigningCertificate reuses CertIDListTypeImpl, the class CompleteCertificateRefsTypeImpl uses
	 * for CertRefs, so both hold the same kind of certificate identifier list.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SigningCertificate")
	JAXBElement<CertIDListTypeImpl> createSigningCertificate(CertIDListTypeImpl value) {
		return new JAXBElement<CertIDListTypeImpl>(_SigningCertificate_QNAME, CertIDListTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignaturePolicyIdentifier")
	JAXBElement<SignaturePolicyIdentifierTypeImpl> createSignaturePolicyIdentifier(SignaturePolicyIdentifierTypeImpl value) {
		return new JAXBElement<SignaturePolicyIdentifierTypeImpl>(_SignaturePolicyIdentifier_QNAME, SignaturePolicyIdentifierTypeImpl.class, null, value);
	}

	/**
	 * The declared type String.class tells JAXB to write the value as the element's text.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SPURI")
	JAXBElement<String> createSPURI(String value) {
		return new JAXBElement<String>(_SPURI_QNAME, String.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SPUserNotice")
	JAXBElement<SPUserNoticeTypeImpl> createSPUserNotice(SPUserNoticeTypeImpl value) {
		return new JAXBElement<SPUserNoticeTypeImpl>(_SPUserNotice_QNAME, SPUserNoticeTypeImpl.class, null, value);
	}

	/**
	 * CounterSignatureTypeImpl holds a child in the XML signature namespace, so this element's
	 * output mixes both namespaces.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "CounterSignature")
	JAXBElement<CounterSignatureTypeImpl> createCounterSignature(CounterSignatureTypeImpl value) {
		return new JAXBElement<CounterSignatureTypeImpl>(_CounterSignature_QNAME, CounterSignatureTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "DataObjectFormat")
	JAXBElement<DataObjectFormatTypeImpl> createDataObjectFormat(DataObjectFormatTypeImpl value) {
		return new JAXBElement<DataObjectFormatTypeImpl>(_DataObjectFormat_QNAME, DataObjectFormatTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "CommitmentTypeIndication")
	JAXBElement<CommitmentTypeIndicationTypeImpl> createCommitmentTypeIndication(CommitmentTypeIndicationTypeImpl value) {
		return new JAXBElement<CommitmentTypeIndicationTypeImpl>(_CommitmentTypeIndication_QNAME, CommitmentTypeIndicationTypeImpl.class, null, value);
	}

	/**
	 * Example: an XAdESTimeStampTypeImpl passed here is written as AllDataObjectsTimeStamp, while
	 * the same object passed to createSignatureTimeStamp is written as SignatureTimeStamp; the
	 * object itself records neither name.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "AllDataObjectsTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createAllDataObjectsTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_AllDataObjectsTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	/**
	 * Same class as AllDataObjectsTimeStamp; only the QName differs.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "IndividualDataObjectsTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createIndividualDataObjectsTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_IndividualDataObjectsTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignatureProductionPlace")
	JAXBElement<SignatureProductionPlaceTypeImpl> createSignatureProductionPlace(SignatureProductionPlaceTypeImpl value) {
		return new JAXBElement<SignatureProductionPlaceTypeImpl>(_SignatureProductionPlace_QNAME, SignatureProductionPlaceTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignerRole")
	JAXBElement<SignerRoleTypeImpl> createSignerRole(SignerRoleTypeImpl value) {
		return new JAXBElement<SignerRoleTypeImpl>(_SignerRole_QNAME, SignerRoleTypeImpl.class, null, value);
	}

	/**
	 * Another time-stamp name on XAdESTimeStampTypeImpl; the wrapping call chosen decides the
	 * output element.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SignatureTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createSignatureTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_SignatureTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "CompleteCertificateRefs")
	JAXBElement<CompleteCertificateRefsTypeImpl> createCompleteCertificateRefs(CompleteCertificateRefsTypeImpl value) {
		return new JAXBElement<CompleteCertificateRefsTypeImpl>(_CompleteCertificateRefs_QNAME, CompleteCertificateRefsTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "CompleteRevocationRefs")
	JAXBElement<CompleteRevocationRefsTypeImpl> createCompleteRevocationRefs(CompleteRevocationRefsTypeImpl value) {
		return new JAXBElement<CompleteRevocationRefsTypeImpl>(_CompleteRevocationRefs_QNAME, CompleteRevocationRefsTypeImpl.class, null, value);
	}

	/**
	 * Takes the same class as createCompleteCertificateRefs; only the QName passed here separates
	 * the two in output.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "AttributeCertificateRefs")
	JAXBElement<CompleteCertificateRefsTypeImpl> createAttributeCertificateRefs(CompleteCertificateRefsTypeImpl value) {
		return new JAXBElement<CompleteCertificateRefsTypeImpl>(_AttributeCertificateRefs_QNAME, CompleteCertificateRefsTypeImpl.class, null, value);
	}

	/**
	 * Takes the same class as createCompleteRevocationRefs; only the QName separates them.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "AttributeRevocationRefs")
	JAXBElement<CompleteRevocationRefsTypeImpl> createAttributeRevocationRefs(CompleteRevocationRefsTypeImpl value) {
		return new JAXBElement<CompleteRevocationRefsTypeImpl>(_AttributeRevocationRefs_QNAME, CompleteRevocationRefsTypeImpl.class, null, value);
	}

	/**
	 * The fifth of the six time-stamp declarations on XAdESTimeStampTypeImpl.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "SigAndRefsTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createSigAndRefsTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_SigAndRefsTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "RefsOnlyTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createRefsOnlyTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_RefsOnlyTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	/**
	 * CertificateValuesTypeImpl keeps X.509 and other certificates in one mixed list, which is
	 * written in list order under this element.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "CertificateValues")
	JAXBElement<CertificateValuesTypeImpl> createCertificateValues(CertificateValuesTypeImpl value) {
		return new JAXBElement<CertificateValuesTypeImpl>(_CertificateValues_QNAME, CertificateValuesTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "RevocationValues")
	JAXBElement<RevocationValuesTypeImpl> createRevocationValues(RevocationValuesTypeImpl value) {
		return new JAXBElement<RevocationValuesTypeImpl>(_RevocationValues_QNAME, RevocationValuesTypeImpl.class, null, value);
	}

	/**
	 * Reuses CertificateValuesTypeImpl; the output element name comes only from this QName.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "AttrAuthoritiesCertValues")
	JAXBElement<CertificateValuesTypeImpl> createAttrAuthoritiesCertValues(CertificateValuesTypeImpl value) {
		return new JAXBElement<CertificateValuesTypeImpl>(_AttrAuthoritiesCertValues_QNAME, CertificateValuesTypeImpl.class, null, value);
	}

	/**
	 * Reuses RevocationValuesTypeImpl under a different name than createRevocationValues.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "AttributeRevocationValues")
	JAXBElement<RevocationValuesTypeImpl> createAttributeRevocationValues(RevocationValuesTypeImpl value) {
		return new JAXBElement<RevocationValuesTypeImpl>(_AttributeRevocationValues_QNAME, RevocationValuesTypeImpl.class, null, value);
	}

	/**
	 * The last of the six time-stamp declarations; like the others, it differs only by its QName.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "ArchiveTimeStamp")
	JAXBElement<XAdESTimeStampTypeImpl> createArchiveTimeStamp(XAdESTimeStampTypeImpl value) {
		return new JAXBElement<XAdESTimeStampTypeImpl>(_ArchiveTimeStamp_QNAME, XAdESTimeStampTypeImpl.class, null, value);
	}

	/**
	 * Lets open content held by AnyTypeImpl appear as a root element of its own, with its mixed
	 * list and attribute map written as read.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "Any")
	JAXBElement<AnyTypeImpl> createAny(AnyTypeImpl value) {
		return new JAXBElement<AnyTypeImpl>(_Any_QNAME, AnyTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "ObjectIdentifier")
	JAXBElement<ObjectIdentifierTypeImpl> createObjectIdentifier(ObjectIdentifierTypeImpl value) {
		return new JAXBElement<ObjectIdentifierTypeImpl>(_ObjectIdentifier_QNAME, ObjectIdentifierTypeImpl.class, null, value);
	}

	/**
	 * Declares EncapsulatedPKIData as a standalone element on the same class that the certificate,
	 * CRL and role lists above use for their items.
	 */
	@XmlElementDecl(namespace = "http://uri.etsi.org/01903/v1.2.2#", name = "EncapsulatedPKIData")
	JAXBElement<EncapsulatedPKIDataTypeImpl> createEncapsulatedPKIData(EncapsulatedPKIDataTypeImpl value) {
		return new JAXBElement<EncapsulatedPKIDataTypeImpl>(_EncapsulatedPKIData_QNAME, EncapsulatedPKIDataTypeImpl.class, null, value);
	}
}
