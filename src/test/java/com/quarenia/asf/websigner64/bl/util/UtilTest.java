/*
 * Tests static Util helpers against three certificates made at class setup. All three share one
 * RSA key pair and the same issuer name. Certificates are turned into JSS form with
 * Util.X509CertToMozillaCert for the JSS-based helpers and back with Util.CertificateToX509 for
 * comparison. The tests cover certificate lookup, key usage and validity, DN text conversion,
 * cancellation messages, algorithm OIDs, IVs, field filters and XML encodings.
 */
package com.quarenia.asf.websigner64.bl.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.Name;

public class UtilTest {

	private static final String CA = "CN=Test CA, O=Quarenia, C=ES";
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms; the first factor is long, so the whole product is computed
	 * in long.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private static KeyPair keys;
	/** digitalSignature, con SubjectKeyIdentifier */
	private static X509Certificate signer;
	/** keyEncipherment */
	private static X509Certificate cipher;
	/** nonRepudiation, caducado */
	private static X509Certificate expired;

	@BeforeClass
	public static void setUp() throws Exception {
		// Registers BouncyCastle so that cert can generate with the "BC" provider.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// One 1024-bit key pair is both certified and used to sign in all three certificates; CA
		// is only an issuer name with no key of its own.
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		Date now = new Date();
		// Serials 10, 11 and 12. Signer and cipher run from one day ago to one day ahead, and
		// expired ended one day ago.
		signer = cert("CN=Signer, O=Quarenia, C=ES", 10, new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
				KeyUsage.digitalSignature, new byte[] { 1, 2, 3, 4 });
		cipher = cert("CN=Cipher, O=Quarenia, C=ES", 11, new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
				KeyUsage.keyEncipherment, null);
		expired = cert("CN=Old, O=Quarenia, C=ES", 12, new Date(now.getTime() - 3 * DAY), new Date(now.getTime() - DAY),
				KeyUsage.nonRepudiation, null);
	}

	private static X509Certificate cert(String dn, long serial, Date from, Date to, int usage, byte[] ski) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X500Principal(CA));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(from);
		gen.setNotAfter(to);
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// Key usage is marked critical, while the SKI, when one is given, is non-critical.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(usage));
		if (ski != null) {
			gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifier(ski));
		}
		return gen.generate(keys.getPrivate(), "BC");
	}

	private static Name caName() throws Exception {
		// Decodes the DER of the CA name into a JSS Name, so an IssuerAndSerialNumber can be
		// compared with the issuer inside each certificate.
		return (Name) ASN1Util.decode(Name.getTemplate(), new X500Principal(CA).getEncoded());
	}

	@Test
	public void findCertificateByIssuerAndSerialInSignatureSet() throws Exception {
		SET set = new SET();
		set.addElement(Util.X509CertToMozillaCert(signer));
		set.addElement(Util.X509CertToMozillaCert(cipher));

		// Serial 11 belongs to cipher. The pkcs7 form of IssuerAndSerialNumber is used here and
		// the cms form below, so findCertificate accepts both.
		Certificate found = Util.findCertificate(
				new org.mozilla.jss.pkcs7.IssuerAndSerialNumber(caName(), new INTEGER(11)), set);
		assertNotNull(found);
		assertEquals(cipher, Util.CertificateToX509(found));

		// No certificate in the set has serial 99.
		assertNull(Util.findCertificate(
				new org.mozilla.jss.pkix.cms.IssuerAndSerialNumber(caName(), new INTEGER(99)), set));
	}

	@Test
	public void findCertificateBySubjectKeyIdentifierInKeyStoreVector() throws Exception {
		Vector store = new Vector();
		store.add(new CertificateStructureInfo(new StructureCertificates(cipher, null, null), Integer.valueOf(0)));
		store.add(new CertificateStructureInfo(new StructureCertificates(signer, null, null), Integer.valueOf(1)));

		// Only signer has an SKI (bytes 1, 2, 3, 4); cipher comes first in the vector but lacks
		// one, so it cannot match.
		Certificate found = Util.findCertificate(new OCTET_STRING(new byte[] { 1, 2, 3, 4 }), store);
		assertEquals(signer, Util.CertificateToX509(found));
		assertNull(Util.findCertificate(new OCTET_STRING(new byte[] { 9, 9 }), store));

		// findStructure returns the very StructureCertificates that was stored; expired is not in
		// the store, so it gives null.
		assertSame(((CertificateStructureInfo) store.get(1)).getStructureCertificate(), Util.findStructure(signer, store));
		assertNull(Util.findStructure(expired, store));
	}

	@Test
	public void transformDNToEachFormat() {
		String java = "SERIALNUMBER=12345678Z, GIVENNAME=JUAN, SURNAME=GARCIA, CN=\"GARCIA, JUAN\", "
				+ "EMAILADDRESS=j@q.es, ST=Madrid, OU=A + L=Madrid, C=ES";
		String ms = "OID.2.5.4.5=12345678Z, G=JUAN, SN=GARCIA, CN=\"GARCIA, JUAN\", E=j@q.es, S=Madrid, OU=A + L=Madrid, C=ES";
		String msSP3 = "SERIALNUMBER=12345678Z, G=JUAN, SN=GARCIA, CN=\"GARCIA, JUAN\", E=j@q.es, S=Madrid, OU=A + L=Madrid, C=ES";
		// Conversion keeps the quoted CN with its comma and the multi-valued OU=A + L=Madrid
		// unchanged. Ms writes the serial number as OID.2.5.4.5 while MsSP3 keeps SERIALNUMBER,
		// and the Ms form converts back to the Java form.
		assertEquals(java, Util.transformDN("Java", java));
		assertEquals(ms, Util.transformDN("Ms", java));
		assertEquals(msSP3, Util.transformDN("MsSP3", java));
		assertEquals(java, Util.transformDN("Java", ms));
		// Textos que no son un DN (mensajes de resultado de verificacion) quedan igual
		assertEquals("Error de integridad en firmante CN=x", Util.transformDN("Ms", "Error de integridad en firmante CN=x"));
		// Returns the value without its quotes, and finds SERIALNUMBER even in the Ms form, where
		// it is written as OID.2.5.4.5.
		assertEquals("GARCIA, JUAN", Util.getSubjectFieldPart("CN", java));
		assertEquals("12345678Z", Util.getSubjectFieldPart("SERIALNUMBER", ms));
	}

	@Test
	public void keyUsageForSigningAndCiphering() throws Exception {
		Certificate sig = Util.X509CertToMozillaCert(signer);
		Certificate enc = Util.X509CertToMozillaCert(cipher);
		// digitalSignature gives sign use only, and keyEncipherment gives cipher use only.
		assertTrue(Util.certificateSignUse(sig));
		assertFalse(Util.certificateCipherUse(sig));
		assertFalse(Util.certificateSignUse(enc));
		assertTrue(Util.certificateCipherUse(enc));
		// nonRepudiation permite firmar
		assertTrue(Util.certificateSignUse(Util.X509CertToMozillaCert(expired)));

		// Returns normally for a signing certificate and throws for a keyEncipherment one; that
		// exception's message is not taken for a cancellation.
		Util.verificaUsoCert(new StructureCertificates(signer, null, null));
		try {
			Util.verificaUsoCert(new StructureCertificates(cipher, null, null));
			fail("a keyEncipherment certificate must not sign");
		} catch (Exception e) {
			assertFalse(Util.isCanceledOperation(e.getMessage()));
		}
	}

	@Test
	public void expiredCertificateIsNotValid() {
		// The outcome depends on the dates alone: signer's window contains now, and expired's
		// ended one day ago.
		assertTrue(Util.certificateValidity(Util.X509CertToMozillaCert(signer)));
		assertFalse(Util.certificateValidity(Util.X509CertToMozillaCert(expired)));
	}

	@Test
	public void canceledOperationMatchesItsMessage() {
		assertTrue(Util.isCanceledOperation(Util.OPERATION_CANCELED));
		// new Exception(cause) takes cause.toString() as its message, "java.lang.Exception: "
		// followed by the text, so the match cannot require the whole message to be equal.
		assertTrue(Util.isCanceledOperation(new Exception(new Exception(Util.OPERATION_CANCELED)).getMessage()));
		assertTrue(Util.isCanceledOperation("LOGIN CANCELED"));
		assertFalse(Util.isCanceledOperation(Util.CERTIFICATE_NOT_FOUND));
		// Null gives false rather than an exception.
		assertFalse(Util.isCanceledOperation(null));
	}

	@Test
	public void signatureAlgorithmChainAndDigestInfo() throws Exception {
		// An RSA private key plus this digest OID gives RSASignatureWithSHA256Digest; its OID is
		// then mapped to dotted text and from that to a JCA name.
		SignatureAlgorithm alg = Util.getSignatureAlgorithm(keys.getPrivate(), "2.16.840.1.101.3.4.2.1");
		assertEquals(SignatureAlgorithm.RSASignatureWithSHA256Digest, alg);
		String natural = Util.mozillaOID2naturalOID(alg.toOID().toString());
		assertEquals("1.2.840.113549.1.1.11", natural);
		assertEquals("SHA256withRSA", Util.signatureAlgorithmNameFromOID(natural));

		// 32 bytes, the SHA-256 length; createDigestInfo wraps them with the digest OID, and
		// BouncyCastle reads both back.
		byte[] hash = new byte[32];
		DigestInfo di = DigestInfo.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(Util.createDigestInfo(hash, alg)));
		assertEquals("2.16.840.1.101.3.4.2.1", di.getAlgorithmId().getObjectId().getId());
		assertArrayEquals(hash, di.getDigest());
	}

	@Test
	public void ivHasTheBlockSizeOfTheAlgorithm() {
		String aes = "2.16.840.1.101.3.4.1.42";
		// The AES name is derived from its OID through oid2naturalName. The IV is 16 bytes for AES
		// and 8 for DESede, and RC4 gets none.
		assertEquals(16, Util.generateIV(Util.oid2naturalName(aes), aes).length);
		assertEquals(8, Util.generateIV("DESede/CBC/PKCS5Padding", "1.2.840.113549.3.7").length);
		assertNull(Util.generateIV("RC4", "1.2.840.113549.3.4"));
		// Two calls return different IVs, so the IV is drawn fresh on each call.
		assertFalse(java.util.Arrays.equals(Util.generateIV("AES", aes), Util.generateIV("AES", aes)));
	}

	@Test
	public void caRestrictionFieldsAndListing() {
		// Matching ignores case ("quarenia" matches "Quarenia") and returns the certificate's own
		// value. "$$$" separates field and value pairs, and only the O pair matches here, so one
		// element comes back.
		assertArrayEquals(new String[] { "Quarenia" }, Util.getField(signer, "Subject|O", "quarenia"));
		assertNull(Util.getField(signer, "Subject|O", "Other"));
		assertEquals(1, Util.getField(signer, "Subject|O$$$Subject|CN", "Quarenia$$$Nobody").length);

		Vector store = new Vector();
		store.add(new CertificateStructureInfo(new StructureCertificates(cipher, null, null), Integer.valueOf(7)));
		String[][] rows = Util.getFieldName(store, Util.CERTIFICATE_SUBJECT);
		// Each row holds the store index as text, then the subject DN.
		assertArrayEquals(new String[] { "7", cipher.getSubjectDN().toString() }, rows[0]);
	}

	@Test
	public void encodingDeclaredInXml() {
		// The declared encoding comes back in upper case; without a declaration the given default
		// is returned.
		assertEquals("ISO-8859-1", Util.getEncoding("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><a/>", "UTF-8"));
		assertEquals("UTF-8", Util.getEncoding("<a/>", "UTF-8"));
		// Null falls back to ISO-8859-1, and "utf8" is normalized to UTF-8.
		assertEquals("ISO-8859-1", Util.checkEncoding(null));
		assertEquals("UTF-8", Util.checkEncodingXML("utf8"));
	}
}
