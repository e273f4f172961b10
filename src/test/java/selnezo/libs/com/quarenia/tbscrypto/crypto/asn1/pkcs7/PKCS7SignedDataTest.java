/*
 * Checks PKCS7SignedData against BouncyCastle. Signatures that BouncyCastle makes in BER are
 * parsed here, re-encoded as DER and then verified again by BouncyCastle. One RSA key and one
 * self-signed certificate, built once in makeSigner, back every signature through the shared
 * static fields, so makeSigner must run before bcSign or bcVerifies. The tests cover detaching the
 * content, streaming large content out while parsing, splicing content back between the encoded
 * head and the afterContent tail, nested signatures and truncated input.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.signers.SignerInfo;

public class PKCS7SignedDataTest {

	/**
	 * One provider instance is passed explicitly to CMS generation and to verification rather than
	 * registered with Security.
	 */
	static final Provider BC = new BouncyCastleProvider();
	static KeyPair keys;
	static X509Certificate cert;

	@BeforeClass
	public static void makeSigner() throws Exception {
		// Key pair and certificate come from the default providers. The certificate has the same
		// issuer and subject and is valid from one minute before setup to one hour after it, a
		// window every test must finish within.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		X500Principal name = new X500Principal("CN=Prueba PKCS7, O=Quarenia, C=ES");
		g.setSerialNumber(BigInteger.valueOf(4711));
		g.setIssuerDN(name);
		g.setSubjectDN(name);
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		g.setPublicKey(keys.getPublic());
		g.setSignatureAlgorithm("SHA1withRSA");
		cert = g.generate(keys.getPrivate());
	}

	/** Firma CMS de BouncyCastle (codificacion BER) sobre data. */
	static byte[] bcSign(String contentType, byte[] data) throws Exception {
		// Makes exactly one SHA-1 signer and embeds its certificate. The true argument
		// encapsulates the data, so the BER output carries its content.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(keys.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(cert))));
		return gen.generate(contentType, new CMSProcessableByteArray(data), true, BC).getEncoded();
	}

	static boolean bcVerifies(CMSSignedData sd) throws Exception {
		// Only the first signer is checked; bcSign always adds exactly one.
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		return si.verify(keys.getPublic(), BC);
	}

	@Test
	public void attachedAndDetachedReencodeToValidDER() throws Exception {
		byte[] data = "Contenido firmado".getBytes("UTF-8");
		PKCS7SignedData sd = PKCS7SignedData.getInstance(bcSign(CMSSignedDataGenerator.DATA, data));

		assertEquals(PKCS7Data.oid, sd.getData().getObjectID());
		assertTrue(sd.getData().hasContent());
		assertArrayEquals(data, (byte[]) sd.getData().getData());
		Enumeration e = sd.getSignerInfos().listSignerInfos();
		// The digest algorithm reads back as the SHA-1 OID that bcSign requested.
		assertEquals("1.3.14.3.2.26", ((SignerInfo) e.nextElement()).getDigestAlgID().objectID);
		assertFalse(e.hasMoreElements());

		byte[] attached = sd.getEncoded();
		// getEncoded must already produce DER: BouncyCastle's DER re-encoding of the same bytes is
		// identical.
		assertArrayEquals(org.bouncycastle.asn1.ASN1Object.fromByteArray(attached).getEncoded("DER"), attached);
		assertTrue(bcVerifies(new CMSSignedData(attached)));
		// Parsing and encoding a second time gives the same bytes, so re-encoding is stable.
		assertArrayEquals(attached, PKCS7SignedData.getInstance(attached).getEncoded());

		// Detaching removes the content from the encoding only; BouncyCastle still verifies the
		// signature when handed the data separately.
		sd.setDetached(true);
		byte[] detached = sd.getEncoded();
		assertTrue(bcVerifies(new CMSSignedData(new CMSProcessableByteArray(data), detached)));
		PKCS7SignedData again = PKCS7SignedData.getInstance(detached);
		assertFalse(again.getData().hasContent());
		assertArrayEquals(detached, again.getEncoded());

		// Switching back restores the exact attached bytes, so setDetached keeps the content in
		// the object.
		sd.setDetached(false);
		assertArrayEquals(attached, sd.getEncoded());
		// Malformed short input gives null, not an exception.
		assertNull(PKCS7SignedData.getInstance(new byte[] { 0x30, 0x03, 0x06, 0x01 }));
	}

	@Test
	public void withoutAttachedDataStreamsContentAndSplicesBack() throws Exception {
		// 3 × 1024 × 1024 + 17 = 3145745 bytes, filled from a fixed seed so every run gets the
		// same content.
		byte[] big = new byte[3 * 1024 * 1024 + 17];
		new Random(7).nextBytes(big);
		// der is the DER reference that all spliced output must match.
		byte[] der = PKCS7SignedData.getInstance(bcSign(CMSSignedDataGenerator.DATA, big)).getEncoded();

		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The content octets stream into content while parsing, and the returned object holds no
		// content.
		PKCS7SignedData sd = PKCS7SignedData.getInstanceWithoutAttachedData(new ByteArrayInputStream(der), content);
		assertArrayEquals(big, content.toByteArray());
		assertFalse(sd.getData().hasContent());

		// Como el firmado por bloques: cabecera con el tamano, el fichero y lo que sigue
		sd.setExplicitContentSize(big.length);
		byte[] head = sd.getEncoded();
		// contentLength counts the content bytes inside head; with no content held it is zero.
		assertEquals(0, sd.contentLength);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Prefix length = head length - afterContent length - contentLength. Here contentLength is
		// 0 and the explicit size of 3145745 is already in the prefix's length fields, so
		// appending the content and then afterContent rebuilds der.
		out.write(head, 0, head.length - sd.afterContent.length - (int) sd.contentLength);
		out.write(big);
		out.write(sd.afterContent);
		assertArrayEquals(der, out.toByteArray());

		// Sin el contenido y sin tamano queda la firma separada
		((PKCS7Data) PKCS7SignedData.getInstanceWithoutAttachedData(new ByteArrayInputStream(der),
				new ByteArrayOutputStream()).getData()).setDetachedContent();
		sd.setExplicitContentSize(-1);
		// BouncyCastle is given the content separately, as for any detached signature.
		assertTrue(bcVerifies(new CMSSignedData(new CMSProcessableByteArray(big), sd.getEncoded())));
	}

	@Test
	public void nestedSignatureSplicesTheWholeInnerSignature() throws Exception {
		// inner is a complete DER signature over a short text.
		byte[] inner = PKCS7SignedData.getInstance(bcSign(CMSSignedDataGenerator.DATA, "interno".getBytes())).getEncoded();
		// La firma interna sin sus datos, como la deja getSignedDataAddNested, va en la externa
		PKCS7SignedData innerWithout = PKCS7SignedData.getInstanceWithoutAttachedData(new ByteArrayInputStream(inner),
				new ByteArrayOutputStream());
		// innerSD is the inner SignedData without its data, taken out of its ContentInfo.
		byte[] innerSD = signedDataOf(innerWithout.getEncoded());
		// Signing with the signedData content type makes getData parse the content as a nested
		// PKCS7SignedData.
		PKCS7SignedData outer = PKCS7SignedData.getInstance(bcSign("1.2.840.113549.1.7.2", innerSD));
		assertTrue(outer.getData() instanceof PKCS7SignedData);

		// The first encoding fills contentLength and afterContent; the whole stripped inner
		// SignedData counts as content.
		outer.getEncoded();
		long contentLength = outer.contentLength;
		byte[] after = outer.afterContent;
		assertEquals(innerSD.length, contentLength);
		byte[] fullInnerSD = signedDataOf(inner);
		// The explicit size is the growth from the stripped to the full inner SignedData. For
		// example, 700 and 720 bytes give 20, so the head's lengths cover the full inner structure
		// that replaces the contentLength bytes.
		outer.setExplicitContentSize(fullInnerSD.length - contentLength);
		byte[] head = outer.getEncoded();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The splice is everything before the stripped content, then the full inner SignedData,
		// then the tail captured by the first encoding.
		out.write(head, 0, head.length - after.length - (int) contentLength);
		out.write(fullInnerSD);
		out.write(after);

		PKCS7SignedData spliced = PKCS7SignedData.getInstance(out.toByteArray());
		PKCS7SignedData nested = (PKCS7SignedData) spliced.getData();
		assertArrayEquals(fullInnerSD, nested.getEncoded());
		assertArrayEquals("interno".getBytes(), (byte[]) nested.getData().getData());
		// The spliced bytes re-encode unchanged, so the splice forms consistent DER.
		assertArrayEquals(out.toByteArray(), spliced.getEncoded());
	}

	@Test
	public void truncatedSignatureIsRejected() throws Exception {
		byte[] der = PKCS7SignedData.getInstance(bcSign(CMSSignedDataGenerator.DATA, "x".getBytes())).getEncoded();
		// Dropping the last 5 bytes leaves outer lengths pointing past the end.
		byte[] cut = new byte[der.length - 5];
		System.arraycopy(der, 0, cut, 0, cut.length);
		assertNull(PKCS7SignedData.getInstance(cut));
		try {
			// The streaming parser reports the same case as an IOException rather than null.
			PKCS7SignedData.getInstanceWithoutAttachedData(new ByteArrayInputStream(cut), new ByteArrayOutputStream());
			fail("firma truncada aceptada");
		} catch (IOException expected) {
		}
	}

	/** El SignedData (el [0] del ContentInfo) de una firma DER. */
	static byte[] signedDataOf(byte[] contentInfo) throws Exception {
		// Re-encodes the ContentInfo's explicit [0] content as DER, giving the SignedData sequence
		// alone.
		org.bouncycastle.asn1.cms.ContentInfo ci = org.bouncycastle.asn1.cms.ContentInfo
				.getInstance(org.bouncycastle.asn1.ASN1Object.fromByteArray(contentInfo));
		return ci.getContent().getDERObject().getEncoded("DER");
	}
}
