package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.AnyTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CRLIdentifierTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CRLRefTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CRLRefsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CRLValuesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CertIDListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CertIDTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CertificateValuesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CertifiedRolesListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.ClaimedRolesListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CommitmentTypeIndicationTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CommitmentTypeQualifiersListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CompleteCertificateRefsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CompleteRevocationRefsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.CounterSignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.DataObjectFormatTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.DigestAlgAndValueTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.DocumentationReferencesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.EncapsulatedPKIDataTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.IdentifierTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.IncludeTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.IntegerListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.NoticeReferenceTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OCSPIdentifierTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OCSPRefTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OCSPRefsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OCSPValuesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.ObjectIdentifierTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OtherCertStatusRefsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.OtherCertStatusValuesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.QualifyingPropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.RevocationValuesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SPUserNoticeTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SigPolicyQualifiersListTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignaturePolicyIdTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignaturePolicyIdentifierTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignatureProductionPlaceTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignedDataObjectPropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignedPropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignedSignaturePropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.SignerRoleTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.UnsignedDataObjectPropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.UnsignedPropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.UnsignedSignaturePropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.impl.XAdESTimeStampTypeImpl;

/**
 * Crea los objetos del modelo JAXB de XAdES 1.2.2 (http://uri.etsi.org/01903/v1.2.2#): los tipos (interfaces de este
 * paquete, implementadas en <code>impl</code>) y sus elementos <code>JAXBElement</code>.
 */
public class ObjectFactory {

	private final static QName _QualifyingProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "QualifyingProperties");

	private final static QName _SignedProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedProperties");

	private final static QName _UnsignedProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedProperties");

	private final static QName _SignedSignatureProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedSignatureProperties");

	private final static QName _SignedDataObjectProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignedDataObjectProperties");

	private final static QName _UnsignedSignatureProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedSignatureProperties");

	private final static QName _UnsignedDataObjectProperties_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "UnsignedDataObjectProperties");

	private final static QName _SigningTime_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigningTime");

	private final static QName _SigningCertificate_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigningCertificate");

	private final static QName _SignaturePolicyIdentifier_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignaturePolicyIdentifier");

	private final static QName _SPURI_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SPURI");

	private final static QName _SPUserNotice_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SPUserNotice");

	private final static QName _CounterSignature_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CounterSignature");

	private final static QName _DataObjectFormat_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "DataObjectFormat");

	private final static QName _CommitmentTypeIndication_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CommitmentTypeIndication");

	private final static QName _AllDataObjectsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AllDataObjectsTimeStamp");

	private final static QName _IndividualDataObjectsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "IndividualDataObjectsTimeStamp");

	private final static QName _SignatureProductionPlace_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignatureProductionPlace");

	private final static QName _SignerRole_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignerRole");

	private final static QName _SignatureTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SignatureTimeStamp");

	private final static QName _CompleteCertificateRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CompleteCertificateRefs");

	private final static QName _CompleteRevocationRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CompleteRevocationRefs");

	private final static QName _AttributeCertificateRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeCertificateRefs");

	private final static QName _AttributeRevocationRefs_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeRevocationRefs");

	private final static QName _SigAndRefsTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "SigAndRefsTimeStamp");

	private final static QName _RefsOnlyTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "RefsOnlyTimeStamp");

	private final static QName _CertificateValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "CertificateValues");

	private final static QName _RevocationValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "RevocationValues");

	private final static QName _AttrAuthoritiesCertValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttrAuthoritiesCertValues");

	private final static QName _AttributeRevocationValues_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "AttributeRevocationValues");

	private final static QName _ArchiveTimeStamp_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "ArchiveTimeStamp");

	private final static QName _Any_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "Any");

	private final static QName _ObjectIdentifier_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "ObjectIdentifier");

	private final static QName _EncapsulatedPKIData_QNAME = new QName("http://uri.etsi.org/01903/v1.2.2#", "EncapsulatedPKIData");

	/**
	 * Constructor.
	 */
	public ObjectFactory() {
	}

	/**
	 * @return Nuevo {@link QualifyingPropertiesType} vac&iacute;o
	 */
	public QualifyingPropertiesType createQualifyingPropertiesType() {
		return new QualifyingPropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignedPropertiesType} vac&iacute;o
	 */
	public SignedPropertiesType createSignedPropertiesType() {
		return new SignedPropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignedSignaturePropertiesType} vac&iacute;o
	 */
	public SignedSignaturePropertiesType createSignedSignaturePropertiesType() {
		return new SignedSignaturePropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignedDataObjectPropertiesType} vac&iacute;o
	 */
	public SignedDataObjectPropertiesType createSignedDataObjectPropertiesType() {
		return new SignedDataObjectPropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link UnsignedPropertiesType} vac&iacute;o
	 */
	public UnsignedPropertiesType createUnsignedPropertiesType() {
		return new UnsignedPropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link UnsignedSignaturePropertiesType} vac&iacute;o
	 */
	public UnsignedSignaturePropertiesType createUnsignedSignaturePropertiesType() {
		return new UnsignedSignaturePropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link UnsignedDataObjectPropertiesType} vac&iacute;o
	 */
	public UnsignedDataObjectPropertiesType createUnsignedDataObjectPropertiesType() {
		return new UnsignedDataObjectPropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link CertIDListType} vac&iacute;o
	 */
	public CertIDListType createCertIDListType() {
		return new CertIDListTypeImpl();
	}

	/**
	 * @return Nuevo {@link CertIDType} vac&iacute;o
	 */
	public CertIDType createCertIDType() {
		return new CertIDTypeImpl();
	}

	/**
	 * @return Nuevo {@link DigestAlgAndValueType} vac&iacute;o
	 */
	public DigestAlgAndValueType createDigestAlgAndValueType() {
		return new DigestAlgAndValueTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignaturePolicyIdentifierType} vac&iacute;o
	 */
	public SignaturePolicyIdentifierType createSignaturePolicyIdentifierType() {
		return new SignaturePolicyIdentifierTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignaturePolicyIdType} vac&iacute;o
	 */
	public SignaturePolicyIdType createSignaturePolicyIdType() {
		return new SignaturePolicyIdTypeImpl();
	}

	/**
	 * @return Nuevo {@link SigPolicyQualifiersListType} vac&iacute;o
	 */
	public SigPolicyQualifiersListType createSigPolicyQualifiersListType() {
		return new SigPolicyQualifiersListTypeImpl();
	}

	/**
	 * @return Nuevo {@link SPUserNoticeType} vac&iacute;o
	 */
	public SPUserNoticeType createSPUserNoticeType() {
		return new SPUserNoticeTypeImpl();
	}

	/**
	 * @return Nuevo {@link NoticeReferenceType} vac&iacute;o
	 */
	public NoticeReferenceType createNoticeReferenceType() {
		return new NoticeReferenceTypeImpl();
	}

	/**
	 * @return Nuevo {@link IntegerListType} vac&iacute;o
	 */
	public IntegerListType createIntegerListType() {
		return new IntegerListTypeImpl();
	}

	/**
	 * @return Nuevo {@link ObjectIdentifierType} vac&iacute;o
	 */
	public ObjectIdentifierType createObjectIdentifierType() {
		return new ObjectIdentifierTypeImpl();
	}

	/**
	 * @return Nuevo {@link IdentifierType} vac&iacute;o
	 */
	public IdentifierType createIdentifierType() {
		return new IdentifierTypeImpl();
	}

	/**
	 * @return Nuevo {@link DocumentationReferencesType} vac&iacute;o
	 */
	public DocumentationReferencesType createDocumentationReferencesType() {
		return new DocumentationReferencesTypeImpl();
	}

	/**
	 * @return Nuevo {@link AnyType} vac&iacute;o
	 */
	public AnyType createAnyType() {
		return new AnyTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignatureProductionPlaceType} vac&iacute;o
	 */
	public SignatureProductionPlaceType createSignatureProductionPlaceType() {
		return new SignatureProductionPlaceTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignerRoleType} vac&iacute;o
	 */
	public SignerRoleType createSignerRoleType() {
		return new SignerRoleTypeImpl();
	}

	/**
	 * @return Nuevo {@link ClaimedRolesListType} vac&iacute;o
	 */
	public ClaimedRolesListType createClaimedRolesListType() {
		return new ClaimedRolesListTypeImpl();
	}

	/**
	 * @return Nuevo {@link CertifiedRolesListType} vac&iacute;o
	 */
	public CertifiedRolesListType createCertifiedRolesListType() {
		return new CertifiedRolesListTypeImpl();
	}

	/**
	 * @return Nuevo {@link EncapsulatedPKIDataType} vac&iacute;o
	 */
	public EncapsulatedPKIDataType createEncapsulatedPKIDataType() {
		return new EncapsulatedPKIDataTypeImpl();
	}

	/**
	 * @return Nuevo {@link DataObjectFormatType} vac&iacute;o
	 */
	public DataObjectFormatType createDataObjectFormatType() {
		return new DataObjectFormatTypeImpl();
	}

	/**
	 * @return Nuevo {@link CommitmentTypeIndicationType} vac&iacute;o
	 */
	public CommitmentTypeIndicationType createCommitmentTypeIndicationType() {
		return new CommitmentTypeIndicationTypeImpl();
	}

	/**
	 * @return Nuevo {@link CommitmentTypeQualifiersListType} vac&iacute;o
	 */
	public CommitmentTypeQualifiersListType createCommitmentTypeQualifiersListType() {
		return new CommitmentTypeQualifiersListTypeImpl();
	}

	/**
	 * @return Nuevo {@link CounterSignatureType} vac&iacute;o
	 */
	public CounterSignatureType createCounterSignatureType() {
		return new CounterSignatureTypeImpl();
	}

	/**
	 * @return Nuevo {@link XAdESTimeStampType} vac&iacute;o
	 */
	public XAdESTimeStampType createXAdESTimeStampType() {
		return new XAdESTimeStampTypeImpl();
	}

	/**
	 * @return Nuevo {@link IncludeType} vac&iacute;o
	 */
	public IncludeType createIncludeType() {
		return new IncludeTypeImpl();
	}

	/**
	 * @return Nuevo {@link CompleteCertificateRefsType} vac&iacute;o
	 */
	public CompleteCertificateRefsType createCompleteCertificateRefsType() {
		return new CompleteCertificateRefsTypeImpl();
	}

	/**
	 * @return Nuevo {@link CompleteRevocationRefsType} vac&iacute;o
	 */
	public CompleteRevocationRefsType createCompleteRevocationRefsType() {
		return new CompleteRevocationRefsTypeImpl();
	}

	/**
	 * @return Nuevo {@link CRLRefsType} vac&iacute;o
	 */
	public CRLRefsType createCRLRefsType() {
		return new CRLRefsTypeImpl();
	}

	/**
	 * @return Nuevo {@link CRLRefType} vac&iacute;o
	 */
	public CRLRefType createCRLRefType() {
		return new CRLRefTypeImpl();
	}

	/**
	 * @return Nuevo {@link CRLIdentifierType} vac&iacute;o
	 */
	public CRLIdentifierType createCRLIdentifierType() {
		return new CRLIdentifierTypeImpl();
	}

	/**
	 * @return Nuevo {@link OCSPRefsType} vac&iacute;o
	 */
	public OCSPRefsType createOCSPRefsType() {
		return new OCSPRefsTypeImpl();
	}

	/**
	 * @return Nuevo {@link OCSPRefType} vac&iacute;o
	 */
	public OCSPRefType createOCSPRefType() {
		return new OCSPRefTypeImpl();
	}

	/**
	 * @return Nuevo {@link OCSPIdentifierType} vac&iacute;o
	 */
	public OCSPIdentifierType createOCSPIdentifierType() {
		return new OCSPIdentifierTypeImpl();
	}

	/**
	 * @return Nuevo {@link OtherCertStatusRefsType} vac&iacute;o
	 */
	public OtherCertStatusRefsType createOtherCertStatusRefsType() {
		return new OtherCertStatusRefsTypeImpl();
	}

	/**
	 * @return Nuevo {@link CertificateValuesType} vac&iacute;o
	 */
	public CertificateValuesType createCertificateValuesType() {
		return new CertificateValuesTypeImpl();
	}

	/**
	 * @return Nuevo {@link RevocationValuesType} vac&iacute;o
	 */
	public RevocationValuesType createRevocationValuesType() {
		return new RevocationValuesTypeImpl();
	}

	/**
	 * @return Nuevo {@link CRLValuesType} vac&iacute;o
	 */
	public CRLValuesType createCRLValuesType() {
		return new CRLValuesTypeImpl();
	}

	/**
	 * @return Nuevo {@link OCSPValuesType} vac&iacute;o
	 */
	public OCSPValuesType createOCSPValuesType() {
		return new OCSPValuesTypeImpl();
	}

	/**
	 * @return Nuevo {@link OtherCertStatusValuesType} vac&iacute;o
	 */
	public OtherCertStatusValuesType createOtherCertStatusValuesType() {
		return new OtherCertStatusValuesTypeImpl();
	}

	/**
	 * Crea el elemento <code>QualifyingProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<QualifyingPropertiesType> createQualifyingProperties(QualifyingPropertiesType value) {
		return new JAXBElement<QualifyingPropertiesType>(_QualifyingProperties_QNAME, ((Class) QualifyingPropertiesTypeImpl.class), null, ((QualifyingPropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignedProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignedPropertiesType> createSignedProperties(SignedPropertiesType value) {
		return new JAXBElement<SignedPropertiesType>(_SignedProperties_QNAME, ((Class) SignedPropertiesTypeImpl.class), null, ((SignedPropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>UnsignedProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<UnsignedPropertiesType> createUnsignedProperties(UnsignedPropertiesType value) {
		return new JAXBElement<UnsignedPropertiesType>(_UnsignedProperties_QNAME, ((Class) UnsignedPropertiesTypeImpl.class), null, ((UnsignedPropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignedSignatureProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignedSignaturePropertiesType> createSignedSignatureProperties(SignedSignaturePropertiesType value) {
		return new JAXBElement<SignedSignaturePropertiesType>(_SignedSignatureProperties_QNAME, ((Class) SignedSignaturePropertiesTypeImpl.class), null, ((SignedSignaturePropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignedDataObjectProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignedDataObjectPropertiesType> createSignedDataObjectProperties(SignedDataObjectPropertiesType value) {
		return new JAXBElement<SignedDataObjectPropertiesType>(_SignedDataObjectProperties_QNAME, ((Class) SignedDataObjectPropertiesTypeImpl.class), null, ((SignedDataObjectPropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>UnsignedSignatureProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<UnsignedSignaturePropertiesType> createUnsignedSignatureProperties(UnsignedSignaturePropertiesType value) {
		return new JAXBElement<UnsignedSignaturePropertiesType>(_UnsignedSignatureProperties_QNAME, ((Class) UnsignedSignaturePropertiesTypeImpl.class), null, ((UnsignedSignaturePropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>UnsignedDataObjectProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<UnsignedDataObjectPropertiesType> createUnsignedDataObjectProperties(UnsignedDataObjectPropertiesType value) {
		return new JAXBElement<UnsignedDataObjectPropertiesType>(_UnsignedDataObjectProperties_QNAME, ((Class) UnsignedDataObjectPropertiesTypeImpl.class), null, ((UnsignedDataObjectPropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SigningTime</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XMLGregorianCalendar> createSigningTime(XMLGregorianCalendar value) {
		return new JAXBElement<XMLGregorianCalendar>(_SigningTime_QNAME, XMLGregorianCalendar.class, null, value);
	}

	/**
	 * Crea el elemento <code>SigningCertificate</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CertIDListType> createSigningCertificate(CertIDListType value) {
		return new JAXBElement<CertIDListType>(_SigningCertificate_QNAME, ((Class) CertIDListTypeImpl.class), null, ((CertIDListTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignaturePolicyIdentifier</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignaturePolicyIdentifierType> createSignaturePolicyIdentifier(SignaturePolicyIdentifierType value) {
		return new JAXBElement<SignaturePolicyIdentifierType>(_SignaturePolicyIdentifier_QNAME, ((Class) SignaturePolicyIdentifierTypeImpl.class), null, ((SignaturePolicyIdentifierTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SPURI</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<String> createSPURI(String value) {
		return new JAXBElement<String>(_SPURI_QNAME, String.class, null, value);
	}

	/**
	 * Crea el elemento <code>SPUserNotice</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SPUserNoticeType> createSPUserNotice(SPUserNoticeType value) {
		return new JAXBElement<SPUserNoticeType>(_SPUserNotice_QNAME, ((Class) SPUserNoticeTypeImpl.class), null, ((SPUserNoticeTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CounterSignature</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CounterSignatureType> createCounterSignature(CounterSignatureType value) {
		return new JAXBElement<CounterSignatureType>(_CounterSignature_QNAME, ((Class) CounterSignatureTypeImpl.class), null, ((CounterSignatureTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>DataObjectFormat</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<DataObjectFormatType> createDataObjectFormat(DataObjectFormatType value) {
		return new JAXBElement<DataObjectFormatType>(_DataObjectFormat_QNAME, ((Class) DataObjectFormatTypeImpl.class), null, ((DataObjectFormatTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CommitmentTypeIndication</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CommitmentTypeIndicationType> createCommitmentTypeIndication(CommitmentTypeIndicationType value) {
		return new JAXBElement<CommitmentTypeIndicationType>(_CommitmentTypeIndication_QNAME, ((Class) CommitmentTypeIndicationTypeImpl.class), null, ((CommitmentTypeIndicationTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>AllDataObjectsTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createAllDataObjectsTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_AllDataObjectsTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>IndividualDataObjectsTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createIndividualDataObjectsTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_IndividualDataObjectsTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureProductionPlace</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignatureProductionPlaceType> createSignatureProductionPlace(SignatureProductionPlaceType value) {
		return new JAXBElement<SignatureProductionPlaceType>(_SignatureProductionPlace_QNAME, ((Class) SignatureProductionPlaceTypeImpl.class), null, ((SignatureProductionPlaceTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignerRole</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignerRoleType> createSignerRole(SignerRoleType value) {
		return new JAXBElement<SignerRoleType>(_SignerRole_QNAME, ((Class) SignerRoleTypeImpl.class), null, ((SignerRoleTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createSignatureTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_SignatureTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CompleteCertificateRefs</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CompleteCertificateRefsType> createCompleteCertificateRefs(CompleteCertificateRefsType value) {
		return new JAXBElement<CompleteCertificateRefsType>(_CompleteCertificateRefs_QNAME, ((Class) CompleteCertificateRefsTypeImpl.class), null, ((CompleteCertificateRefsTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CompleteRevocationRefs</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CompleteRevocationRefsType> createCompleteRevocationRefs(CompleteRevocationRefsType value) {
		return new JAXBElement<CompleteRevocationRefsType>(_CompleteRevocationRefs_QNAME, ((Class) CompleteRevocationRefsTypeImpl.class), null, ((CompleteRevocationRefsTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>AttributeCertificateRefs</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CompleteCertificateRefsType> createAttributeCertificateRefs(CompleteCertificateRefsType value) {
		return new JAXBElement<CompleteCertificateRefsType>(_AttributeCertificateRefs_QNAME, ((Class) CompleteCertificateRefsTypeImpl.class), null, ((CompleteCertificateRefsTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>AttributeRevocationRefs</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CompleteRevocationRefsType> createAttributeRevocationRefs(CompleteRevocationRefsType value) {
		return new JAXBElement<CompleteRevocationRefsType>(_AttributeRevocationRefs_QNAME, ((Class) CompleteRevocationRefsTypeImpl.class), null, ((CompleteRevocationRefsTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SigAndRefsTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createSigAndRefsTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_SigAndRefsTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>RefsOnlyTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createRefsOnlyTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_RefsOnlyTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CertificateValues</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CertificateValuesType> createCertificateValues(CertificateValuesType value) {
		return new JAXBElement<CertificateValuesType>(_CertificateValues_QNAME, ((Class) CertificateValuesTypeImpl.class), null, ((CertificateValuesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>RevocationValues</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<RevocationValuesType> createRevocationValues(RevocationValuesType value) {
		return new JAXBElement<RevocationValuesType>(_RevocationValues_QNAME, ((Class) RevocationValuesTypeImpl.class), null, ((RevocationValuesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>AttrAuthoritiesCertValues</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CertificateValuesType> createAttrAuthoritiesCertValues(CertificateValuesType value) {
		return new JAXBElement<CertificateValuesType>(_AttrAuthoritiesCertValues_QNAME, ((Class) CertificateValuesTypeImpl.class), null, ((CertificateValuesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>AttributeRevocationValues</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<RevocationValuesType> createAttributeRevocationValues(RevocationValuesType value) {
		return new JAXBElement<RevocationValuesType>(_AttributeRevocationValues_QNAME, ((Class) RevocationValuesTypeImpl.class), null, ((RevocationValuesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>ArchiveTimeStamp</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<XAdESTimeStampType> createArchiveTimeStamp(XAdESTimeStampType value) {
		return new JAXBElement<XAdESTimeStampType>(_ArchiveTimeStamp_QNAME, ((Class) XAdESTimeStampTypeImpl.class), null, ((XAdESTimeStampTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Any</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<AnyType> createAny(AnyType value) {
		return new JAXBElement<AnyType>(_Any_QNAME, ((Class) AnyTypeImpl.class), null, ((AnyTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>ObjectIdentifier</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<ObjectIdentifierType> createObjectIdentifier(ObjectIdentifierType value) {
		return new JAXBElement<ObjectIdentifierType>(_ObjectIdentifier_QNAME, ((Class) ObjectIdentifierTypeImpl.class), null, ((ObjectIdentifierTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>EncapsulatedPKIData</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<EncapsulatedPKIDataType> createEncapsulatedPKIData(EncapsulatedPKIDataType value) {
		return new JAXBElement<EncapsulatedPKIDataType>(_EncapsulatedPKIData_QNAME, ((Class) EncapsulatedPKIDataTypeImpl.class), null, ((EncapsulatedPKIDataTypeImpl) value));
	}
}
