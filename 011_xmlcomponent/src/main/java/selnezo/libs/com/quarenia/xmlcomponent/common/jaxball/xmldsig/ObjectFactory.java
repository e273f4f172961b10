package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.CanonicalizationMethodTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.DSAKeyValueTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.DigestMethodTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.KeyInfoTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.KeyValueTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ManifestTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ObjectTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.RSAKeyValueTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.ReferenceTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureMethodTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignaturePropertiesTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignaturePropertyTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureValueTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignedInfoTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.TransformTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.TransformsTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.X509DataTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.X509IssuerSerialTypeImpl;

/**
 * Crea los objetos del modelo JAXB de XMLDSig (http://www.w3.org/2000/09/xmldsig#): los tipos (interfaces de este
 * paquete, implementadas en <code>impl</code>) y sus elementos <code>JAXBElement</code>.
 */
public class ObjectFactory {

	private final static QName _Signature_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Signature");

	private final static QName _SignatureValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");

	private final static QName _SignedInfo_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");

	private final static QName _CanonicalizationMethod_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");

	private final static QName _SignatureMethod_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");

	private final static QName _Reference_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Reference");

	private final static QName _Transforms_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Transforms");

	private final static QName _Transform_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Transform");

	private final static QName _DigestMethod_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");

	private final static QName _DigestValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "DigestValue");

	private final static QName _KeyInfo_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

	private final static QName _KeyName_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyName");

	private final static QName _MgmtData_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "MgmtData");

	private final static QName _KeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyValue");

	private final static QName _X509Data_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data");

	private final static QName _Object_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Object");

	private final static QName _Manifest_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Manifest");

	private final static QName _SignatureProperties_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureProperties");

	private final static QName _SignatureProperty_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureProperty");

	private final static QName _DSAKeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue");

	private final static QName _RSAKeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue");

	private final static QName _SignatureMethod_HMACOutputLength_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");

	private final static QName _Transform_XPath_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "XPath");

	private final static QName _X509Data_X509IssuerSerial_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");

	private final static QName _X509Data_X509SKI_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509SKI");

	private final static QName _X509Data_X509SubjectName_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");

	private final static QName _X509Data_X509Certificate_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");

	private final static QName _X509Data_X509CRL_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509CRL");

	/**
	 * Constructor.
	 */
	public ObjectFactory() {
	}

	/**
	 * @return Nuevo {@link SignatureType} vac&iacute;o
	 */
	public SignatureType createSignatureType() {
		return new SignatureTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignatureValueType} vac&iacute;o
	 */
	public SignatureValueType createSignatureValueType() {
		return new SignatureValueTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignedInfoType} vac&iacute;o
	 */
	public SignedInfoType createSignedInfoType() {
		return new SignedInfoTypeImpl();
	}

	/**
	 * @return Nuevo {@link CanonicalizationMethodType} vac&iacute;o
	 */
	public CanonicalizationMethodType createCanonicalizationMethodType() {
		return new CanonicalizationMethodTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignatureMethodType} vac&iacute;o
	 */
	public SignatureMethodType createSignatureMethodType() {
		return new SignatureMethodTypeImpl();
	}

	/**
	 * @return Nuevo {@link ReferenceType} vac&iacute;o
	 */
	public ReferenceType createReferenceType() {
		return new ReferenceTypeImpl();
	}

	/**
	 * @return Nuevo {@link TransformsType} vac&iacute;o
	 */
	public TransformsType createTransformsType() {
		return new TransformsTypeImpl();
	}

	/**
	 * @return Nuevo {@link TransformType} vac&iacute;o
	 */
	public TransformType createTransformType() {
		return new TransformTypeImpl();
	}

	/**
	 * @return Nuevo {@link DigestMethodType} vac&iacute;o
	 */
	public DigestMethodType createDigestMethodType() {
		return new DigestMethodTypeImpl();
	}

	/**
	 * @return Nuevo {@link KeyInfoType} vac&iacute;o
	 */
	public KeyInfoType createKeyInfoType() {
		return new KeyInfoTypeImpl();
	}

	/**
	 * @return Nuevo {@link KeyValueType} vac&iacute;o
	 */
	public KeyValueType createKeyValueType() {
		return new KeyValueTypeImpl();
	}

	/**
	 * @return Nuevo {@link RSAKeyValueType} vac&iacute;o
	 */
	public RSAKeyValueType createRSAKeyValueType() {
		return new RSAKeyValueTypeImpl();
	}

	/**
	 * @return Nuevo {@link DSAKeyValueType} vac&iacute;o
	 */
	public DSAKeyValueType createDSAKeyValueType() {
		return new DSAKeyValueTypeImpl();
	}

	/**
	 * @return Nuevo {@link X509DataType} vac&iacute;o
	 */
	public X509DataType createX509DataType() {
		return new X509DataTypeImpl();
	}

	/**
	 * @return Nuevo {@link X509IssuerSerialType} vac&iacute;o
	 */
	public X509IssuerSerialType createX509IssuerSerialType() {
		return new X509IssuerSerialTypeImpl();
	}

	/**
	 * @return Nuevo {@link ObjectType} vac&iacute;o
	 */
	public ObjectType createObjectType() {
		return new ObjectTypeImpl();
	}

	/**
	 * @return Nuevo {@link ManifestType} vac&iacute;o
	 */
	public ManifestType createManifestType() {
		return new ManifestTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignaturePropertiesType} vac&iacute;o
	 */
	public SignaturePropertiesType createSignaturePropertiesType() {
		return new SignaturePropertiesTypeImpl();
	}

	/**
	 * @return Nuevo {@link SignaturePropertyType} vac&iacute;o
	 */
	public SignaturePropertyType createSignaturePropertyType() {
		return new SignaturePropertyTypeImpl();
	}

	/**
	 * Crea el elemento <code>Signature</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignatureType> createSignature(SignatureType value) {
		return new JAXBElement<SignatureType>(_Signature_QNAME, ((Class) SignatureTypeImpl.class), null, ((SignatureTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureValue</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignatureValueType> createSignatureValue(SignatureValueType value) {
		return new JAXBElement<SignatureValueType>(_SignatureValue_QNAME, ((Class) SignatureValueTypeImpl.class), null, ((SignatureValueTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignedInfo</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignedInfoType> createSignedInfo(SignedInfoType value) {
		return new JAXBElement<SignedInfoType>(_SignedInfo_QNAME, ((Class) SignedInfoTypeImpl.class), null, ((SignedInfoTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>CanonicalizationMethod</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<CanonicalizationMethodType> createCanonicalizationMethod(CanonicalizationMethodType value) {
		return new JAXBElement<CanonicalizationMethodType>(_CanonicalizationMethod_QNAME, ((Class) CanonicalizationMethodTypeImpl.class), null, ((CanonicalizationMethodTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureMethod</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignatureMethodType> createSignatureMethod(SignatureMethodType value) {
		return new JAXBElement<SignatureMethodType>(_SignatureMethod_QNAME, ((Class) SignatureMethodTypeImpl.class), null, ((SignatureMethodTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Reference</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<ReferenceType> createReference(ReferenceType value) {
		return new JAXBElement<ReferenceType>(_Reference_QNAME, ((Class) ReferenceTypeImpl.class), null, ((ReferenceTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Transforms</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<TransformsType> createTransforms(TransformsType value) {
		return new JAXBElement<TransformsType>(_Transforms_QNAME, ((Class) TransformsTypeImpl.class), null, ((TransformsTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Transform</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<TransformType> createTransform(TransformType value) {
		return new JAXBElement<TransformType>(_Transform_QNAME, ((Class) TransformTypeImpl.class), null, ((TransformTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>DigestMethod</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<DigestMethodType> createDigestMethod(DigestMethodType value) {
		return new JAXBElement<DigestMethodType>(_DigestMethod_QNAME, ((Class) DigestMethodTypeImpl.class), null, ((DigestMethodTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>DigestValue</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<byte[]> createDigestValue(byte[] value) {
		return new JAXBElement<byte[]>(_DigestValue_QNAME, byte[].class, null, value);
	}

	/**
	 * Crea el elemento <code>KeyInfo</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<KeyInfoType> createKeyInfo(KeyInfoType value) {
		return new JAXBElement<KeyInfoType>(_KeyInfo_QNAME, ((Class) KeyInfoTypeImpl.class), null, ((KeyInfoTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>KeyName</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<String> createKeyName(String value) {
		return new JAXBElement<String>(_KeyName_QNAME, String.class, null, value);
	}

	/**
	 * Crea el elemento <code>MgmtData</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<String> createMgmtData(String value) {
		return new JAXBElement<String>(_MgmtData_QNAME, String.class, null, value);
	}

	/**
	 * Crea el elemento <code>KeyValue</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<KeyValueType> createKeyValue(KeyValueType value) {
		return new JAXBElement<KeyValueType>(_KeyValue_QNAME, ((Class) KeyValueTypeImpl.class), null, ((KeyValueTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>X509Data</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<X509DataType> createX509Data(X509DataType value) {
		return new JAXBElement<X509DataType>(_X509Data_QNAME, ((Class) X509DataTypeImpl.class), null, ((X509DataTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Object</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<ObjectType> createObject(ObjectType value) {
		return new JAXBElement<ObjectType>(_Object_QNAME, ((Class) ObjectTypeImpl.class), null, ((ObjectTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>Manifest</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<ManifestType> createManifest(ManifestType value) {
		return new JAXBElement<ManifestType>(_Manifest_QNAME, ((Class) ManifestTypeImpl.class), null, ((ManifestTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureProperties</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignaturePropertiesType> createSignatureProperties(SignaturePropertiesType value) {
		return new JAXBElement<SignaturePropertiesType>(_SignatureProperties_QNAME, ((Class) SignaturePropertiesTypeImpl.class), null, ((SignaturePropertiesTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>SignatureProperty</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<SignaturePropertyType> createSignatureProperty(SignaturePropertyType value) {
		return new JAXBElement<SignaturePropertyType>(_SignatureProperty_QNAME, ((Class) SignaturePropertyTypeImpl.class), null, ((SignaturePropertyTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>DSAKeyValue</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<DSAKeyValueType> createDSAKeyValue(DSAKeyValueType value) {
		return new JAXBElement<DSAKeyValueType>(_DSAKeyValue_QNAME, ((Class) DSAKeyValueTypeImpl.class), null, ((DSAKeyValueTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>RSAKeyValue</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<RSAKeyValueType> createRSAKeyValue(RSAKeyValueType value) {
		return new JAXBElement<RSAKeyValueType>(_RSAKeyValue_QNAME, ((Class) RSAKeyValueTypeImpl.class), null, ((RSAKeyValueTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>HMACOutputLength</code> dentro de <code>SignatureMethodType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<BigInteger> createSignatureMethodTypeHMACOutputLength(BigInteger value) {
		return new JAXBElement<BigInteger>(_SignatureMethod_HMACOutputLength_QNAME, BigInteger.class, SignatureMethodTypeImpl.class, value);
	}

	/**
	 * Crea el elemento <code>XPath</code> dentro de <code>TransformType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<String> createTransformTypeXPath(String value) {
		return new JAXBElement<String>(_Transform_XPath_QNAME, String.class, TransformTypeImpl.class, value);
	}

	/**
	 * Crea el elemento <code>X509IssuerSerial</code> dentro de <code>X509DataType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<X509IssuerSerialType> createX509DataTypeX509IssuerSerial(X509IssuerSerialType value) {
		return new JAXBElement<X509IssuerSerialType>(_X509Data_X509IssuerSerial_QNAME, ((Class) X509IssuerSerialTypeImpl.class), X509DataTypeImpl.class, ((X509IssuerSerialTypeImpl) value));
	}

	/**
	 * Crea el elemento <code>X509SKI</code> dentro de <code>X509DataType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<byte[]> createX509DataTypeX509SKI(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509SKI_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}

	/**
	 * Crea el elemento <code>X509SubjectName</code> dentro de <code>X509DataType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<String> createX509DataTypeX509SubjectName(String value) {
		return new JAXBElement<String>(_X509Data_X509SubjectName_QNAME, String.class, X509DataTypeImpl.class, value);
	}

	/**
	 * Crea el elemento <code>X509Certificate</code> dentro de <code>X509DataType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<byte[]> createX509DataTypeX509Certificate(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509Certificate_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}

	/**
	 * Crea el elemento <code>X509CRL</code> dentro de <code>X509DataType</code>.
	 *
	 * @param value Contenido
	 * @return Elemento
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public JAXBElement<byte[]> createX509DataTypeX509CRL(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509CRL_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}
}
