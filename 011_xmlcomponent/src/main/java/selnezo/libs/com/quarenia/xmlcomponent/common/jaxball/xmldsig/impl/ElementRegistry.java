/*
 * Maps each global XMLDSig element name, and a few names valid only inside one parent type, to a
 * factory that wraps a value in a JAXBElement carrying that name. A JAXB context built over these
 * classes reads the @XmlElementDecl methods to learn which Java type each element holds. Fields
 * marked @XmlElementRef with type JAXBElement, as in KeyInfoTypeImpl, KeyValueTypeImpl and
 * SignatureMethodTypeImpl, are resolved through these declarations. Each method pairs one QName
 * constant with its declared name, so the two must change together.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declaraciones de los elementos de XMLDSig (http://www.w3.org/2000/09/xmldsig#) para el contexto JAXB, sobre las clases
 * <code>Impl</code> (JAXB no trata interfaces). Las aplicaciones usan
 * {@link selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectFactory}.
 */
@XmlRegistry
public class ElementRegistry {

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

	/**
	 * KeyInfo and the four names after it back the element references in KeyInfoTypeImpl's content
	 * list.
	 */
	private final static QName _KeyInfo_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");

	private final static QName _KeyName_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyName");

	private final static QName _MgmtData_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "MgmtData");

	private final static QName _KeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyValue");

	private final static QName _X509Data_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data");

	private final static QName _Object_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Object");

	private final static QName _Manifest_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Manifest");

	private final static QName _SignatureProperties_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureProperties");

	private final static QName _SignatureProperty_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "SignatureProperty");

	/**
	 * DSAKeyValue and RSAKeyValue back the element references in KeyValueTypeImpl's content list.
	 */
	private final static QName _DSAKeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "DSAKeyValue");

	private final static QName _RSAKeyValue_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "RSAKeyValue");

	/**
	 * Scoped names start here: the constant's prefix names the parent type, and the element is
	 * declared below with that parent as scope, so the same local name outside that parent is not
	 * bound by it.
	 */
	private final static QName _SignatureMethod_HMACOutputLength_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");

	private final static QName _Transform_XPath_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "XPath");

	private final static QName _X509Data_X509IssuerSerial_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509IssuerSerial");

	private final static QName _X509Data_X509SKI_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509SKI");

	private final static QName _X509Data_X509SubjectName_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509SubjectName");

	private final static QName _X509Data_X509Certificate_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");

	private final static QName _X509Data_X509CRL_QNAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509CRL");

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Signature")
	JAXBElement<SignatureTypeImpl> createSignature(SignatureTypeImpl value) {
		// A null scope makes the element global, so it can be a document root or appear wherever a
		// reference to it is allowed.
		return new JAXBElement<SignatureTypeImpl>(_Signature_QNAME, SignatureTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "SignatureValue")
	JAXBElement<SignatureValueTypeImpl> createSignatureValue(SignatureValueTypeImpl value) {
		// Like every factory here, this builds a new JAXBElement around the given object without
		// copying or checking it.
		return new JAXBElement<SignatureValueTypeImpl>(_SignatureValue_QNAME, SignatureValueTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "SignedInfo")
	JAXBElement<SignedInfoTypeImpl> createSignedInfo(SignedInfoTypeImpl value) {
		return new JAXBElement<SignedInfoTypeImpl>(_SignedInfo_QNAME, SignedInfoTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "CanonicalizationMethod")
	JAXBElement<CanonicalizationMethodTypeImpl> createCanonicalizationMethod(CanonicalizationMethodTypeImpl value) {
		return new JAXBElement<CanonicalizationMethodTypeImpl>(_CanonicalizationMethod_QNAME, CanonicalizationMethodTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "SignatureMethod")
	JAXBElement<SignatureMethodTypeImpl> createSignatureMethod(SignatureMethodTypeImpl value) {
		return new JAXBElement<SignatureMethodTypeImpl>(_SignatureMethod_QNAME, SignatureMethodTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Reference")
	JAXBElement<ReferenceTypeImpl> createReference(ReferenceTypeImpl value) {
		return new JAXBElement<ReferenceTypeImpl>(_Reference_QNAME, ReferenceTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Transforms")
	JAXBElement<TransformsTypeImpl> createTransforms(TransformsTypeImpl value) {
		// Transforms and Transform are separate declarations; the XPath child further down is
		// scoped to TransformTypeImpl.
		return new JAXBElement<TransformsTypeImpl>(_Transforms_QNAME, TransformsTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Transform")
	JAXBElement<TransformTypeImpl> createTransform(TransformTypeImpl value) {
		return new JAXBElement<TransformTypeImpl>(_Transform_QNAME, TransformTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "DigestMethod")
	JAXBElement<DigestMethodTypeImpl> createDigestMethod(DigestMethodTypeImpl value) {
		// DigestMethod wraps DigestMethodTypeImpl, the same class ReferenceTypeImpl uses for its
		// required DigestMethod child.
		return new JAXBElement<DigestMethodTypeImpl>(_DigestMethod_QNAME, DigestMethodTypeImpl.class, null, value);
	}

	/**
	 * JAXB's default mapping reads and writes a byte[] value as base64 text, so callers pass raw
	 * digest bytes, not encoded text.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "DigestValue")
	JAXBElement<byte[]> createDigestValue(byte[] value) {
		return new JAXBElement<byte[]>(_DigestValue_QNAME, byte[].class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "KeyInfo")
	JAXBElement<KeyInfoTypeImpl> createKeyInfo(KeyInfoTypeImpl value) {
		return new JAXBElement<KeyInfoTypeImpl>(_KeyInfo_QNAME, KeyInfoTypeImpl.class, null, value);
	}

	/**
	 * KeyName and MgmtData both carry plain strings; inside KeyInfo they arrive as
	 * JAXBElement<String> items in the content list, told apart only by getName().
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "KeyName")
	JAXBElement<String> createKeyName(String value) {
		return new JAXBElement<String>(_KeyName_QNAME, String.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "MgmtData")
	JAXBElement<String> createMgmtData(String value) {
		return new JAXBElement<String>(_MgmtData_QNAME, String.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "KeyValue")
	JAXBElement<KeyValueTypeImpl> createKeyValue(KeyValueTypeImpl value) {
		// KeyValue wraps KeyValueTypeImpl, whose own mixed content refers to the DSAKeyValue and
		// RSAKeyValue declarations further down.
		return new JAXBElement<KeyValueTypeImpl>(_KeyValue_QNAME, KeyValueTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509Data")
	JAXBElement<X509DataTypeImpl> createX509Data(X509DataTypeImpl value) {
		// X509Data wraps X509DataTypeImpl, the scope class of the five X509 child declarations at
		// the end.
		return new JAXBElement<X509DataTypeImpl>(_X509Data_QNAME, X509DataTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Object")
	JAXBElement<ObjectTypeImpl> createObject(ObjectTypeImpl value) {
		// SignatureTypeImpl binds its Object children directly with @XmlElement, without this
		// wrapper.
		return new JAXBElement<ObjectTypeImpl>(_Object_QNAME, ObjectTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "Manifest")
	JAXBElement<ManifestTypeImpl> createManifest(ManifestTypeImpl value) {
		return new JAXBElement<ManifestTypeImpl>(_Manifest_QNAME, ManifestTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "SignatureProperties")
	JAXBElement<SignaturePropertiesTypeImpl> createSignatureProperties(SignaturePropertiesTypeImpl value) {
		return new JAXBElement<SignaturePropertiesTypeImpl>(_SignatureProperties_QNAME, SignaturePropertiesTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "SignatureProperty")
	JAXBElement<SignaturePropertyTypeImpl> createSignatureProperty(SignaturePropertyTypeImpl value) {
		return new JAXBElement<SignaturePropertyTypeImpl>(_SignatureProperty_QNAME, SignaturePropertyTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "DSAKeyValue")
	JAXBElement<DSAKeyValueTypeImpl> createDSAKeyValue(DSAKeyValueTypeImpl value) {
		return new JAXBElement<DSAKeyValueTypeImpl>(_DSAKeyValue_QNAME, DSAKeyValueTypeImpl.class, null, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "RSAKeyValue")
	JAXBElement<RSAKeyValueTypeImpl> createRSAKeyValue(RSAKeyValueTypeImpl value) {
		// RSAKeyValue wraps RSAKeyValueTypeImpl, which requires both Modulus and Exponent.
		return new JAXBElement<RSAKeyValueTypeImpl>(_RSAKeyValue_QNAME, RSAKeyValueTypeImpl.class, null, value);
	}

	/**
	 * Scope SignatureMethodTypeImpl means HMACOutputLength is recognised only as a child of
	 * SignatureMethod, where that class's content list references it by name.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "HMACOutputLength", scope = SignatureMethodTypeImpl.class)
	JAXBElement<BigInteger> createSignatureMethodTypeHMACOutputLength(BigInteger value) {
		// The third constructor argument repeats the scope, so the wrapped element reports
		// SignatureMethodTypeImpl as its declared scope; BigInteger holds a length of any size
		// without overflow.
		return new JAXBElement<BigInteger>(_SignatureMethod_HMACOutputLength_QNAME, BigInteger.class, SignatureMethodTypeImpl.class, value);
	}

	/**
	 * XPath is scoped to TransformTypeImpl, so an XPath element found anywhere else is not bound
	 * through this declaration.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "XPath", scope = TransformTypeImpl.class)
	JAXBElement<String> createTransformTypeXPath(String value) {
		return new JAXBElement<String>(_Transform_XPath_QNAME, String.class, TransformTypeImpl.class, value);
	}

	/**
	 * The five X509 declarations from here on share scope X509DataTypeImpl, so each of these names
	 * is recognised through them only as a child of X509Data.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509IssuerSerial", scope = X509DataTypeImpl.class)
	JAXBElement<X509IssuerSerialTypeImpl> createX509DataTypeX509IssuerSerial(X509IssuerSerialTypeImpl value) {
		return new JAXBElement<X509IssuerSerialTypeImpl>(_X509Data_X509IssuerSerial_QNAME, X509IssuerSerialTypeImpl.class, X509DataTypeImpl.class, value);
	}

	/**
	 * X509SKI, X509Certificate and X509CRL hold byte arrays that are read and written as base64
	 * text, so the wrapper holds decoded bytes.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509SKI", scope = X509DataTypeImpl.class)
	JAXBElement<byte[]> createX509DataTypeX509SKI(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509SKI_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}

	/**
	 * X509SubjectName is kept as a plain string, without parsing.
	 */
	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509SubjectName", scope = X509DataTypeImpl.class)
	JAXBElement<String> createX509DataTypeX509SubjectName(String value) {
		return new JAXBElement<String>(_X509Data_X509SubjectName_QNAME, String.class, X509DataTypeImpl.class, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509Certificate", scope = X509DataTypeImpl.class)
	JAXBElement<byte[]> createX509DataTypeX509Certificate(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509Certificate_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}

	@XmlElementDecl(namespace = "http://www.w3.org/2000/09/xmldsig#", name = "X509CRL", scope = X509DataTypeImpl.class)
	JAXBElement<byte[]> createX509DataTypeX509CRL(byte[] value) {
		return new JAXBElement<byte[]>(_X509Data_X509CRL_QNAME, byte[].class, X509DataTypeImpl.class, value);
	}
}
