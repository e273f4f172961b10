/*
 * setUp installs BouncyCastle and a UI proxy, then makes a WebSignerCore and sets it as the core
 * instance with its two cipher helpers. It also builds three certificates that share an issuer.
 * Each test enciphers to some of them, then uses keyStore to choose which certificates the static
 * key store manager holds before decrypting through the product. The product's results come back
 * as a Vector or a String array that starts with a numeric code. The tests expect -10 with the
 * text on success, -11 with empty text when no held certificate matches, and -13 when the key is
 * wrong. BouncyCastle opens the same bytes by issuer and serial or by key identifier, and tearDown
 * clears the static fields again.
 */
package com.quarenia.asf.websigner64.bl.cipher.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.quarenia.asf.websigner64.bl.cipher.binary.byblock.BinaryCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cms.KeyTransRecipientInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.P12KeyStore;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.EnvelopedData;
import org.mozilla.jss.pkix.cms.EncryptedContentInfo;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * PKCS#7 and CMS envelopes through the helpers WebSignerCore calls: PKCS7Cipher and
 * CMSCipher in memory, BinaryCipherByBlockManager file to file. The core object is
 * allocated without its constructor (which starts the whole product); the cipher
 * operations only use the static key store manager. BouncyCastle reads every
 * envelope as an independent CMS implementation.
 */
public class BinaryCipherTest {

	/**
	 * These content-encryption algorithm OIDs are passed to AlgorithmID.
	 */
	private static final String DES3 = "1.2.840.113549.3.7";
	private static final String AES128 = "2.16.840.1.101.3.4.1.2";
	private static final String AES256 = "2.16.840.1.101.3.4.1.42";
	private static final String RC2 = "1.2.840.113549.3.2";
	private static final String RC4 = "1.2.840.113549.3.4";
	/**
	 * The accented letters and the euro sign check that the text survives UTF-8 encoding both
	 * ways.
	 */
	private static final String TEXT = "Env\u00edo cifrado: a\u00f1o 2024, \u20ac 15";

	private static WebSignerCore core;
	private static KeyPair aliceKeys;
	private static KeyPair bobKeys;
	private static StructureCertificates alice;
	private static StructureCertificates bob;
	private static StructureCertificates carol;
	/**
	 * This subject key identifier is computed from Bob's public key and names him as a recipient
	 * when the envelope uses key identifiers.
	 */
	private static byte[] bobKeyId;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// The proxy returns null from every method of the UI interface; a method with a primitive
		// return type would throw a NullPointerException if it were called.
		WebSignerCore.objWebSignerUIServicesImplementation = (WebSignerUIServicesIface) Proxy.newProxyInstance(
				BinaryCipherTest.class.getClassLoader(), new Class[] { WebSignerUIServicesIface.class }, (p, m, a) -> null);
		// The object is built only for its side effect, since the instance is not kept; the tests
		// then use WebSignerCore.keyStoreManager.
		new WSKeyStoreManager();
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// Unsafe is reached by reflection; the object it allocates has every field null or zero,
		// so the helpers below are set by hand.
		core = (WebSignerCore) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WebSignerCore.class);
		setCore(core);
		core.t_p7CipherHelper = new PKCS7Cipher();
		core.t_cmsCipherHelper = new CMSCipher();
		aliceKeys = keyPair();
		bobKeys = keyPair();
		// Same issuer for both: only the serial number tells them apart
		alice = structure("CN=Alicia N\u00fa\u00f1ez, O=Pruebas, C=ES", 7, aliceKeys, aliceKeys.getPrivate());
		bob = structure("CN=Bob, O=Pruebas, C=ES", 8, bobKeys, bobKeys.getPrivate());
		// Carol has no private key. Because keyStore lists her first, she is a certificate that is
		// searched but never matches.
		carol = structure("CN=Carol, O=Pruebas, C=ES", 9, keyPair(), null);
		bobKeyId = new SubjectKeyIdentifierStructure(bobKeys.getPublic()).getKeyIdentifier();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		setCore(null);
		WebSignerCore.keyStoreManager = null;
		WebSignerCore.objWebSignerUIServicesImplementation = null;
	}

	/** Sets the instance WebSignerCore.getInstance() gives. */
	private static void setCore(WebSignerCore instance) throws Exception {
		// This sets every static field of type WebSignerCore, whatever its name, so getInstance
		// returns the instance given here, or null after tearDown.
		for (Field s : WebSignerCore.class.getDeclaredFields()) {
			if (Modifier.isStatic(s.getModifiers()) && s.getType() == WebSignerCore.class) {
				s.setAccessible(true);
				s.set(null, instance);
			}
		}
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// 1024-bit keys keep the key generation quick in setUp.
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/** Certificate for key transport, with subject key identifier; all share one issuer (non-ASCII). */
	private static StructureCertificates structure(String dn, long serial, KeyPair kp, PrivateKey key) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X509Principal("CN=Autoridad de Certificaci\u00f3n, O=Pruebas, C=ES"));
		gen.setSubjectDN(new X509Principal(dn));
		// 86400000 ms is one day, so the certificate is valid from a day before until a day after
		// the time it is made.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// The critical keyEncipherment usage makes the certificate fit for key transport only.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(kp.getPublic()));
		X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
		P12KeyStoreInfo info = new P12KeyStoreInfo();
		info.setName("PKCS12");
		info.setProvider("SunJCE");
		// The P12KeyStore wrapper is given a name and a provider but never loads a file;
		// StructureCertificates carries it next to the certificate and key.
		return new StructureCertificates(cert, key, new P12KeyStore(info));
	}

	/** The key store holds only the given certificates. */
	private static void keyStore(StructureCertificates... structures) {
		// The store is cleared first, so certificates left from an earlier call or test do not
		// count.
		WebSignerCore.keyStoreManager.structCertificate.clear();
		for (StructureCertificates s : structures) {
			WebSignerCore.keyStoreManager.structCertificate.add(s);
		}
	}

	private static WSCipherInfo cipherInfo(boolean cms, String idCert) {
		WSCipherInfo info;
		if (cms) {
			info = new WSCMSCipherInfo();
			((WSCMSCipherInfo) info).setIdCert(idCert);
		} else {
			info = new WSPKCS7CipherInfo();
		}
		info.setEncoding("UTF-8");
		info.setDataToCipherBytes(TEXT.getBytes(StandardCharsets.UTF_8));
		return info;
	}

	/** Envelope in memory, as WebSignerCore's cipher_Form/cipherFormByCert build it. */
	private static byte[] cipher(boolean cms, String idCert, String alg, StructureCertificates... to) throws Throwable {
		WSCipherInfo info = cipherInfo(cms, idCert);
		AlgorithmID algorithm = new AlgorithmID(alg);
		return cms ? core.t_cmsCipherHelper.cipher_dataCMS((WSCMSCipherInfo) info, to, algorithm, null, null)
				: core.t_p7CipherHelper.cipher_dataPKCS7((WSPKCS7CipherInfo) info, to, algorithm, null, null);
	}

	private static WSDecryptInfo decryptInfo(byte[] data) {
		WSDecryptInfo info = new WSDecryptInfo();
		info.setEncoding("UTF-8");
		info.setDataBytes(data);
		return info;
	}

	/** In-memory decrypt as WebSignerCore.decryptForm reads the envelope: PKCS#7 EnvelopedData. */
	private static Vector decrypt(byte[] envelope) throws Exception {
		// The envelope is read as PKCS#7 EnvelopedData for both kinds, and the tests expect the
		// same results from each.
		ContentInfo ci = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), envelope);
		return core.t_p7CipherHelper.decryptDataLevelPKCS7(decryptInfo(envelope), (EnvelopedData) ci.getInterpretedContent());
	}

	/** CMS EnvelopedData whose recipients are read with KeyTransRecipientInfo (either kind of identifier). */
	private static org.mozilla.jss.pkix.cms.EnvelopedData cmsEnvelope(byte[] envelope) throws Exception {
		org.mozilla.jss.pkix.cms.ContentInfo ci = (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util
				.decode(org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), envelope);
		// The template is built field by field so that the recipients are decoded with the
		// product's KeyTransRecipientInfo template instead of the stock one.
		SEQUENCE.Template t = new SEQUENCE.Template();
		t.addElement(INTEGER.getTemplate());
		t.addElement(new SET.OF_Template(KeyTransRecipientInfo.getTemplate()));
		t.addElement(EncryptedContentInfo.getTemplate());
		SEQUENCE s = (SEQUENCE) ci.getContent().decodeWith(t);
		return new org.mozilla.jss.pkix.cms.EnvelopedData((INTEGER) s.elementAt(0), (SET) s.elementAt(1),
				(EncryptedContentInfo) s.elementAt(2));
	}

	private static RecipientId byIssuerAndSerial(StructureCertificates s) {
		X509Certificate c = s.getCertificate();
		// The issuer is compared by its DER encoding, so the non-ASCII issuer name has to match
		// byte for byte.
		return new KeyTransRecipientId(X500Name.getInstance(c.getIssuerX500Principal().getEncoded()), c.getSerialNumber());
	}

	/** BouncyCastle opens the envelope for the given recipient. */
	private static String openWithBouncyCastle(byte[] envelope, RecipientId rid, KeyPair keys) throws Exception {
		CMSEnvelopedData ed = new CMSEnvelopedData(envelope);
		// The lookup returns null when no recipient in the envelope carries that identifier.
		assertNotNull("recipient " + rid, ed.getRecipientInfos().get(rid));
		return new String(ed.getRecipientInfos().get(rid).getContent(keys.getPrivate(), "BC"), StandardCharsets.UTF_8);
	}

	@Test
	public void pkcs7AndCmsEnvelopesOpenWithEachRecipientsKey() throws Throwable {
		for (boolean cms : new boolean[] { false, true }) {
			for (String alg : new String[] { DES3, AES256, RC2, RC4 }) {
				String what = (cms ? "CMS " : "PKCS7 ") + alg;
				byte[] env = cipher(cms, null, alg, alice, bob);
				keyStore(carol, alice);
				// Pairs of -11 with empty text are removed before the check; for example [-11, ,
				// -10, T] becomes [-10, T].
				assertEquals(what, "[-10, " + TEXT + "]", decrypt(env).toString().replace("-11, , ", ""));
				keyStore(bob);
				assertEquals(what, "[-10, " + TEXT + "]", decrypt(env).toString().replace("-11, , ", ""));
				if (cms) {
					// CMSCipher's own level, on the envelope as JSS's CMS classes read it
					org.mozilla.jss.pkix.cms.ContentInfo ci = (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util
							.decode(org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), env);
					// decryptDataLevelCMS returns the text as its last element.
					Vector res = core.t_cmsCipherHelper.decryptDataLevelCMS(decryptInfo(env),
							(org.mozilla.jss.pkix.cms.EnvelopedData) ci.getInterpretedContent());
					assertEquals(what, TEXT, res.lastElement());
				}
				assertEquals(what, TEXT, openWithBouncyCastle(env, byIssuerAndSerial(alice), aliceKeys));
				assertEquals(what, TEXT, openWithBouncyCastle(env, byIssuerAndSerial(bob), bobKeys));
			}
		}
		// With a single recipient and only Bob held, the whole vector is [-10, text] with no
		// failed pairs.
		byte[] single = cipher(true, "1", AES128, bob);
		keyStore(bob);
		assertEquals("[-10, " + TEXT + "]", decrypt(single).toString());
	}

	@Test
	public void cmsRecipientNamedBySubjectKeyIdentifier() throws Throwable {
		// With idCert "2", the envelope names its recipients by subject key identifier:
		// BouncyCastle finds Bob by bobKeyId, and the envelope version is 2.
		byte[] env = cipher(true, "2", AES128, alice, bob);
		assertEquals(TEXT, openWithBouncyCastle(env, new KeyTransRecipientId(bobKeyId), bobKeys));
		org.mozilla.jss.pkix.cms.EnvelopedData ed = cmsEnvelope(env);
		assertEquals(new INTEGER(2), ed.getVersion());
		keyStore(carol, bob);
		assertEquals(TEXT, core.t_cmsCipherHelper.decryptDataLevelCMS(decryptInfo(env), ed).lastElement());
		keyStore(carol);
		// With only Carol held, each of the two recipients gives a -11 pair with empty text.
		assertEquals("[-11, , -11, ]", core.t_cmsCipherHelper.decryptDataLevelCMS(decryptInfo(env), ed).toString());
	}

	@Test
	public void envelopeForSomeoneElseIsNotFoundAndWrongKeyFails() throws Throwable {
		for (boolean cms : new boolean[] { false, true }) {
			byte[] env = cipher(cms, "1", DES3, bob);
			keyStore(alice, carol);
			// Neither Alice nor Carol is the recipient, so the vector is only [-11, ] and the
			// decryption is never attempted.
			assertEquals("[-11, ]", decrypt(env).toString());
			// Bob's certificate with another private key
			keyStore(new StructureCertificates(bob.getCertificate(), aliceKeys.getPrivate(), bob.getKeyStore()));
			assertEquals("[-13, ]", decrypt(env).toString());
		}
	}

	@Test
	public void fileByBlockRoundTrips() throws Throwable {
		// The data is 3 MiB plus 5 bytes, or 3145733 bytes, so the file size is not a power-of-two
		// multiple; the fixed seed gives the same bytes on every run.
		byte[] data = new byte[3 * 1024 * 1024 + 5];
		new Random(15).nextBytes(data);
		File in = tmp.newFile("documento.bin");
		Files.write(in.toPath(), data);
		Object[][] cases = { { Boolean.FALSE, AES256 }, { Boolean.TRUE, DES3 }, { Boolean.TRUE, RC2 }, { Boolean.FALSE, RC4 } };
		for (Object[] c : cases) {
			boolean cms = (Boolean) c[0];
			String what = (cms ? "CMS " : "PKCS7 ") + c[1];
			File enc = new File(tmp.getRoot(), "cifrado.p7m");
			// The salida folder is not created by the test, so decryption writes into a directory
			// that does not exist yet.
			File out = new File(tmp.getRoot(), "salida/documento.bin");
			WSCipherInfo info = cipherInfo(cms, "2");
			BinaryCipherByBlockManager.cipher_data(core, in, enc, new StructureCertificates[] { alice, bob },
					AlgorithmID.getAlgOIDByName((String) c[1]), info);
			keyStore(carol, bob);
			WSDecryptInfo dinfo = new WSDecryptInfo();
			dinfo.setPathOfDataToDecrypt(enc.getPath());
			dinfo.setPathFileToReturn(out.getPath());
			// The file-to-file path returns an array whose entry 0 is the code string.
			String[] res = BinaryCipherByBlockManager.decryptDataLevelBinary(dinfo);
			assertEquals(what, "-10", res[0]);
			assertArrayEquals(what, data, Files.readAllBytes(out.toPath()));
			if (cms) {
				// Because idCert "2" names Bob by key identifier, BouncyCastle opens the file by
				// bobKeyId and must get the original bytes back.
				assertArrayEquals(what, data, new CMSEnvelopedData(Files.readAllBytes(enc.toPath())).getRecipientInfos()
						.get(new KeyTransRecipientId(bobKeyId)).getContent(bobKeys.getPrivate(), "BC"));
			}
			keyStore(carol);
			// With only Carol held, the result is -11 and no output file is left behind.
			assertEquals(what, "-11", BinaryCipherByBlockManager.decryptDataLevelBinary(dinfo)[0]);
			assertFalse(what, out.exists());
		}
	}
}
