/*
 * Builds a CMS EnvelopedData with Bouncy Castle, using the recipient certificate and key pair that
 * PKCS7SignedDataTest sets up, and checks PKCS7EnvelopedData against it. It reads both recipients,
 * then checks the by-block layout: the header encoded with an explicit content length, followed by
 * the raw encrypted content, must equal the full encoding. Finally it parses the header alone from
 * a stream, unwraps the content key with RSA, takes the IV from the algorithm parameters and
 * decrypts the rest of the stream back to the plaintext.
 */
package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.junit.Test;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.pkix.primitive.Name;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.recipients.KeyTransRecipientInfo;

public class PKCS7EnvelopedDataTest {

	@Test
	public void envelopeByBlockHeaderAndDecryption() throws Exception {
		// Fills PKCS7SignedDataTest.cert and keys, which this test uses as the recipient.
		PKCS7SignedDataTest.makeSigner();
		byte[] plain = new byte[100000];
		new Random(3).nextBytes(plain);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addKeyTransRecipient(PKCS7SignedDataTest.cert);
		// A second recipient for the same public key, identified by the subject key identifier
		// 1,2,3,4 instead of issuer and serial.
		gen.addKeyTransRecipient(PKCS7SignedDataTest.cert.getPublicKey(), new byte[] { 1, 2, 3, 4 });
		byte[] ber = gen.generate(new CMSProcessableByteArray(plain), CMSEnvelopedDataGenerator.DES_EDE3_CBC,
				java.security.Security.getProvider("SunJCE")).getEncoded();

		PKCS7EnvelopedData ed = PKCS7EnvelopedData.getInstance(ber);
		assertEquals(2, ed.countRecipientInfos());
		Enumeration e = ed.listRecipientInfos();
		KeyTransRecipientInfo ri = (KeyTransRecipientInfo) e.nextElement();
		KeyTransRecipientInfo bySki = (KeyTransRecipientInfo) e.nextElement();
		// Recipient order is not assumed; the swap makes ri the issuer-and-serial recipient.
		if (ri.getIssuerAndSerialNumber() == null) {
			KeyTransRecipientInfo t = ri;
			ri = bySki;
			bySki = t;
		}
		assertNull(bySki.getIssuerAndSerialNumber());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, bySki.getkeyIdentifier());
		// The issuer is decoded with JSS to get the RFC 1485 string form that the recipient info
		// stores.
		Name issuer = (Name) ASN1Util.decode(Name.getTemplate(), PKCS7SignedDataTest.cert.getIssuerX500Principal().getEncoded());
		assertEquals(issuer.getRFC1485(), ri.getIssuerAndSerialNumber().issuer);
		assertEquals(PKCS7SignedDataTest.cert.getSerialNumber(), ri.getIssuerAndSerialNumber().serialNumber);
		AlgorithmID alg = ed.getEncryptedContentInfo().getContentEncryptionAlgorithm();
		// The OID matches the DES_EDE3_CBC choice passed to the generator.
		assertEquals("1.2.840.113549.3.7", alg.objectID);
		byte[] der = ed.getEncoded();

		// Como el cifrado por bloques: la cabecera con la longitud y detras el contenido cifrado
		byte[] encrypted = ed.getEncryptedContentInfo().encryptedContent;
		// With an explicit length set, getEncoded writes only the header, leaving the content to
		// be appended after it.
		ed.getEncryptedContentInfo().setExplicitEncryptedContentLength(encrypted.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ed.getEncoded());
		out.write(encrypted);
		assertArrayEquals(der, out.toByteArray());

		// Y el descifrado: cabecera sola, el contenido cifrado al final del fichero
		ByteArrayInputStream in = new ByteArrayInputStream(der);
		// Reads only up to the encrypted content, leaving the stream positioned at its first byte.
		PKCS7EnvelopedData header = PKCS7EnvelopedData.getInstanceWithoutEncryptionContent(in, null);
		long length = header.getEncryptedContentInfo().getExplicitEncryptedContentLength();
		assertEquals(encrypted.length, length);
		// The bytes remaining in the stream are exactly the encrypted content.
		assertEquals(length, in.available());
		// los dos destinatarios llevan la misma clave publica
		KeyTransRecipientInfo r = (KeyTransRecipientInfo) header.listRecipientInfos().nextElement();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, PKCS7SignedDataTest.keys.getPrivate());
		byte[] key = rsa.doFinal(r.getEncryptedKey());
		// The raw parameters are the DER OCTET STRING that holds the IV; skipping the tag and the
		// one-byte length leaves the 8-byte DES-EDE3 IV.
		byte[] params = header.getEncryptedContentInfo().getContentEncryptionAlgorithm().getRawParameters();
		byte[] iv = new byte[params.length - 2];
		System.arraycopy(params, 2, iv, 0, iv.length);
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
		byte[] rest = new byte[in.available()];
		// A ByteArrayInputStream returns all available bytes in a single read.
		in.read(rest);
		assertArrayEquals(plain, des.doFinal(rest));
	}
}
