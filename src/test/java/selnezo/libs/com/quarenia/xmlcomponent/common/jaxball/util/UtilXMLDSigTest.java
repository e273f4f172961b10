/*
 * Checks how UtilXMLDSig finds the signer's certificate, reads KeyInfo and parses option masks,
 * using ds:Signature elements assembled as strings and unmarshalled through
 * SignedDoc.unmarshalSignature. Setup issues three certificates from one test CA. signer and other
 * share a key pair, so a match on the public key alone cannot tell them apart, and the XAdES
 * SigningCertificate digest has to decide. A stub search engine stands in for a certificate store
 * in the lookup cases.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyInfoType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.X509IssuerSerialType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;

public class UtilXMLDSigTest {

	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	private static X509Certificate ca, signer, other;

	@BeforeClass
	public static void certificates() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		// signer and other get the same key pair, and ca gets its own.
		KeyPair caKeys = kpg.generateKeyPair(), keys = kpg.generateKeyPair();
		ca = certificate("CN=Test CA", "CN=Test CA", 1, caKeys, caKeys);
		signer = certificate("CN=Signer", "CN=Test CA", 2, keys, caKeys);
		other = certificate("CN=Other", "CN=Test CA", 3, keys, caKeys);
	}

	/**
	 * Builds a certificate valid from one minute ago to one hour ahead, signed with the private
	 * key of issuerKeys; passing the same pair as keys and issuerKeys makes it self-signed, as for
	 * ca.
	 */
	private static X509Certificate certificate(String subject, String issuer, int serial, KeyPair keys, KeyPair issuerKeys) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setSubjectDN(new X500Principal(subject));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA1withRSA");
		return gen.generate(issuerKeys.getPrivate());
	}

	/** Signature with the given content, read the product's way (SignedDoc.unmarshalSignature) */
	private static SignatureType read(String content) throws Exception {
		// Namespace awareness lets the default DS namespace on the wrapper place every unprefixed
		// child, such as KeyInfo or Object, in the XMLDSig namespace.
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		String xml = "<Signature xmlns=\"" + DS + "\">" + content + "</Signature>";
		return SignedDoc.unmarshalSignature(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
	}

	/** Signature whose KeyInfo carries the given certificates and whose SigningCertificate references signingCert */
	private static SignatureType signature(X509Certificate signingCert, X509Certificate... keyInfoCerts) throws Exception {
		// KeyInfo is left out entirely when no certificates are given; otherwise the certificates
		// go base64-encoded into one X509Data in argument order, which lets a test put the wanted
		// one last.
		StringBuilder xml = new StringBuilder();
		if (keyInfoCerts.length > 0) {
			xml.append("<KeyInfo><X509Data>");
			for (X509Certificate c : keyInfoCerts)
				xml.append("<X509Certificate>").append(Base64.getEncoder().encodeToString(c.getEncoded())).append("</X509Certificate>");
			xml.append("</X509Data></KeyInfo>");
		}
		// SigningCertificate carries the SHA-256 digest of the whole encoded certificate, its
		// issuer name and its decimal serial. DigestMethod, DigestValue and the issuer-serial
		// children have no prefix and so take the XMLDSig default namespace, while the XAdES
		// elements use the xa prefix.
		if (signingCert != null)
			xml.append("<Object><xa:QualifyingProperties xmlns:xa=\"" + XADES + "\"><xa:SignedProperties><xa:SignedSignatureProperties>"
					+ "<xa:SigningCertificate><xa:Cert><xa:CertDigest><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/>"
					+ "<DigestValue>" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(signingCert.getEncoded()))
					+ "</DigestValue></xa:CertDigest><xa:IssuerSerial><X509IssuerName>" + signingCert.getIssuerX500Principal().getName()
					+ "</X509IssuerName><X509SerialNumber>" + signingCert.getSerialNumber() + "</X509SerialNumber></xa:IssuerSerial>"
					+ "</xa:Cert></xa:SigningCertificate></xa:SignedSignatureProperties></xa:SignedProperties></xa:QualifyingProperties></Object>");
		return read(xml.toString());
	}

	/** Search engine that only knows one certificate */
	private static CertSearchEngineDAO engineWith(final X509Certificate known) {
		// Matches only on known's issuer principal and serial and throws for any other pair;
		// lookups by key identifier or by chain return null.
		return new CertSearchEngineDAO() {
			public X509Certificate getCertificate(String issuer, BigInteger serial) {
				if (new X500Principal(issuer).equals(known.getIssuerX500Principal()) && serial.equals(known.getSerialNumber()))
					return known;
				throw new IllegalStateException("no such certificate");
			}

			public X509Certificate getCertificate(byte[] skid) {
				return null;
			}

			public X509Certificate[] getCertificateChain(X509Certificate cert, int limit) {
				return null;
			}
		};
	}

	/**
	 * In the first case no search engine is given, so the signature alone must yield signer. In
	 * the fourth, the stub throws for signer's issuer and serial, and the expected result is null
	 * rather than an exception.
	 */
	@Test
	public void signersCertificateIsTheOneSigningCertificateReferences() throws Exception {
		// "other" comes first and is an end-entity certificate too: the SigningCertificate digest decides
		assertEquals(signer, UtilXMLDSig.findSignersCertificate(signature(signer, ca, other, signer), null, null, 10L));
		// without SigningCertificate: the end-entity certificate of the KeyInfo chain
		assertEquals(signer, UtilXMLDSig.getSignersCertificate(signature(null, ca, signer).getKeyInfo()));
		// without certificates in the signature: the search engine, by the SigningCertificate issuer and serial
		assertEquals(signer, UtilXMLDSig.findSignersCertificate(signature(signer), engineWith(signer), null, 10L));
		// an engine that fails or knows nothing gives null
		assertNull(UtilXMLDSig.findSignersCertificate(signature(signer), engineWith(other), null, 10L));
		// With no KeyInfo certificates, no SigningCertificate and no engine there is nothing to
		// search, so the result is null.
		assertNull(UtilXMLDSig.findSignersCertificate(signature(null), null, null, 10L));
	}

	@Test
	public void keyInfoIssuerSerialIsFound() throws Exception {
		// KeyName comes before X509Data, so getX509Data has to look past other KeyInfo children;
		// the X509Data holds a subject name and an issuer-serial but no certificate.
		KeyInfoType keyInfo = read("<KeyInfo><KeyName>signer</KeyName><X509Data><X509SubjectName>CN=Signer</X509SubjectName><X509IssuerSerial>"
				+ "<X509IssuerName>CN=Test CA</X509IssuerName><X509SerialNumber>2</X509SerialNumber></X509IssuerSerial></X509Data></KeyInfo>").getKeyInfo();
		X509IssuerSerialType is = UtilXMLDSig.getX509IssuerSerial(UtilXMLDSig.getX509Data(keyInfo));
		assertEquals("CN=Test CA", is.getX509IssuerName());
		assertEquals(BigInteger.valueOf(2), is.getX509SerialNumber());
		// An empty KeyInfo has no X509Data, which gives null.
		assertNull(UtilXMLDSig.getX509Data(read("<KeyInfo/>").getKeyInfo()));
		// The KeyInfo has no X509Certificate, so there is no signer certificate to return.
		assertNull(UtilXMLDSig.getSignersCertificate(keyInfo));
	}

	/**
	 * As the expected arrays show, each clause in the option string sets its own slot. For
	 * example, NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER clears slot 2 in the second case, and
	 * INCLUDE_AND_NOT_SIGN_KEY_INFO in the third keeps slot 5 on but slot 1 off.
	 */
	@Test
	public void combinationMask() {
		// [0] SigningCertificate, [1] sign KeyInfo, [2] IssuerSerial, [3] SKI, [4] certificate, [5] KeyInfo
		assertArrayEquals(new boolean[] { true, false, false, false, false, false }, UtilXMLDSig
				.getSigningCertificateAndKeyInfoCombinationMask("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO"));
		assertArrayEquals(new boolean[] { true, true, false, true, true, true }, UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(
				"INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE"));
		assertArrayEquals(new boolean[] { true, false, true, false, true, true }, UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(
				"INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE"));
		assertArrayEquals(new boolean[] { false, true, true, true, true, true }, UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(
				"NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE"));
		// none or unknown: SigningCertificate and an unsigned KeyInfo with the certificate, no SKI
		boolean[] byDefault = { true, false, false, false, true, true };
		// null and an unrecognised string both yield the same default mask.
		assertArrayEquals(byDefault, UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(null));
		assertArrayEquals(byDefault, UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask("WHATEVER"));
	}
}
