/*
 * Round-trips XML-Enc documents through the in-memory cipher helper and the file-to-file block
 * manager, then checks the parsed EncryptedData structure and the status codes of failed
 * decryptions. setUp must run first: it registers BouncyCastle, installs a UI services proxy,
 * fills the static key store manager and publishes the constructor-less core through its static
 * fields. Before decrypting, each test uses keyStore to choose which recipients the key store
 * holds, because the outcome depends on that store, as the last test shows. tearDown clears these
 * statics so later test classes do not inherit them.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.XMLCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.P12KeyStore;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import com.quarenia.asf.websigner64.xmlcipher.EncryptedDataReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * XML-Enc through the paths WebSignerCore takes: t_xmlCipherHelper in memory
 * and XMLCipherByBlockManager file to file. The core object is allocated
 * without its constructor (which starts the whole product); its cipher
 * operations only use the static key store manager.
 */
public class XMLCipherTest {

	/**
	 * Dotted algorithm identifiers that the tests wrap in AlgorithmID;
	 * readerGivesBothEncryptedKeys checks that AES128 is written as the aes128-cbc method URI.
	 */
	private static final String AES256 = "2.16.840.1.101.3.4.1.42";
	private static final String AES128 = "2.16.840.1.101.3.4.1.2";
	private static final String DES3 = "1.2.840.113549.3.7";

	/**
	 * Shared by all tests. Its only helper field set is t_xmlCipherHelper; every other field keeps
	 * the default that allocateInstance leaves.
	 */
	private static WebSignerCore core;
	/**
	 * Self-signed recipients with serials 1 and 2; the reader test expects serial 2 on the second
	 * encrypted key, which ties that key to bob.
	 */
	private static StructureCertificates alice;
	private static StructureCertificates bob;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		// Must come before structure(), whose certificate generator asks for the provider by the
		// name "BC".
		Security.addProvider(new BouncyCastleProvider());
		// A dynamic proxy that answers null to every call, so nothing the core triggers can open a
		// dialog.
		WebSignerCore.objWebSignerUIServicesImplementation = (WebSignerUIServicesIface) Proxy.newProxyInstance(
				XMLCipherTest.class.getClassLoader(), new Class[] { WebSignerUIServicesIface.class }, (p, m, a) -> null);
		// The instance is discarded, but keyStore() later reads WebSignerCore.keyStoreManager and
		// nothing else here assigns it, so this constructor is relied on to fill that static.
		new WSKeyStoreManager();
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		// allocateInstance gives a WebSignerCore whose fields are all null, zero or false, with no
		// constructor run.
		core = (WebSignerCore) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WebSignerCore.class);
		// Published before XMLCipher is created, so any call to WebSignerCore.getInstance() from
		// here on finds this object.
		setCore(core);
		core.t_xmlCipherHelper = new XMLCipher();
		// The first subject contains non-ASCII letters, so the recipient DN carries accented text
		// through the certificate and the XML.
		alice = structure("CN=Alicia N\u00fa\u00f1ez, O=Pruebas, C=ES", 1);
		bob = structure("CN=Bob, O=Pruebas, C=ES", 2);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Undoes everything setUp installed.
		setCore(null);
		WebSignerCore.keyStoreManager = null;
		WebSignerCore.objWebSignerUIServicesImplementation = null;
	}

	/** Sets the instance WebSignerCore.getInstance() gives. */
	private static void setCore(WebSignerCore instance) throws Exception {
		// Fields are matched by type rather than by name, so every static WebSignerCore field
		// receives the same instance; passing null clears them all.
		for (Field s : WebSignerCore.class.getDeclaredFields()) {
			if (Modifier.isStatic(s.getModifiers()) && s.getType() == WebSignerCore.class) {
				s.setAccessible(true);
				s.set(null, instance);
			}
		}
	}

	/**
	 * Builds a self-signed 1024-bit RSA certificate valid from one day before now to one day after
	 * (86400000 ms is one day) and pairs it with its private key and a PKCS12 key store
	 * description. The serial argument tells recipients apart.
	 */
	private static StructureCertificates structure(String dn, long serial) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X509Principal(dn));
		gen.setSubjectDN(new X509Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
		P12KeyStoreInfo info = new P12KeyStoreInfo();
		info.setName("PKCS12");
		info.setProvider("SunJCE");
		return new StructureCertificates(cert, kp.getPrivate(), new P12KeyStore(info));
	}

	/** The key store holds only the given recipients. */
	private static void keyStore(StructureCertificates... structures) {
		// Clears before adding, so a test sees only the recipients it names, whatever an earlier
		// test left in the store.
		WebSignerCore.keyStoreManager.structCertificate.clear();
		for (StructureCertificates s : structures) {
			WebSignerCore.keyStoreManager.structCertificate.add(s);
		}
	}

	private static WSXMLCipherInfo cipherInfo(byte[] data, String encoding) {
		WSXMLCipherInfo info = new WSXMLCipherInfo();
		info.setEncoding(encoding);
		info.setDataToCipherBytes(data);
		return info;
	}

	private static WSDecryptInfo decryptInfo(byte[] data, String encoding) {
		WSDecryptInfo info = new WSDecryptInfo();
		info.setEncoding(encoding);
		info.setDataBytes(data);
		return info;
	}

	@Test
	public void wholeDocumentInMemoryWithAesAnd3DesRoundTrips() throws Throwable {
		// An ISO-8859-1 document with an entity and accented letters, so both the escaping and the
		// declared charset must survive byte for byte.
		byte[] doc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<pedido id=\"p1\"><linea>Ca\u00f1a &amp; az\u00facar</linea></pedido>"
				.getBytes(StandardCharsets.ISO_8859_1);
		keyStore(alice);
		// Each algorithm is checked by both decryption paths against the original bytes.
		for (String oid : new String[] { AES256, DES3 }) {
			byte[] enc = core.t_xmlCipherHelper.cipher_dataXMLEnc(cipherInfo(doc, "ISO-8859-1"), new StructureCertificates[] { alice },
					new AlgorithmID(oid));
			assertTrue(new String(enc, StandardCharsets.ISO_8859_1).contains("<xenc:EncryptedData"));
			// Element 0 of the Vector is the status, "-10" on success. Element 1 is the plain text
			// as a String, which is turned back into bytes with the same charset.
			Vector res = core.t_xmlCipherHelper.decryptDataLevelXMLEnc(decryptInfo(enc, "ISO-8859-1"), enc);
			assertEquals("-10", res.get(0));
			assertArrayEquals(oid, doc, ((String) res.get(1)).getBytes(StandardCharsets.ISO_8859_1));
			assertArrayEquals(oid, doc, decryptFile(enc, "ISO-8859-1"));
		}
	}

	/** Decrypts by block (XMLCipherByBlockManager) and gives the plain file. */
	private byte[] decryptFile(byte[] enc, String encoding) throws Throwable {
		// Both files exist from the start; the block manager writes the plain text into out.
		File in = tmp.newFile();
		File out = tmp.newFile();
		Files.write(in.toPath(), enc);
		// The data bytes are null because the by-block path reads its input from the path set
		// next.
		WSDecryptInfo dec = decryptInfo(null, encoding);
		dec.setPathOfDataToDecrypt(in.getPath());
		dec.setPathFileToReturn(out.getPath());
		// Index 0 holds the status ("-10" on success) and index 1 a message, which the assertion
		// shows on failure.
		String[] res = XMLCipherByBlockManager.decryptDataLevelXMLEnc(core, dec);
		assertEquals(res[1], "-10", res[0]);
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void readerGivesBothEncryptedKeys() throws Throwable {
		byte[] doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>uno</a>".getBytes(StandardCharsets.UTF_8);
		byte[] enc = core.t_xmlCipherHelper.cipher_dataXMLEnc(cipherInfo(doc, "UTF-8"), new StructureCertificates[] { alice, bob },
				new AlgorithmID(AES128));
		// Parses the output with a reader separate from the cipher helper, so the test checks what
		// was actually written.
		EncryptedData ed = new EncryptedDataReader().readEncryptedData(new InputSource(new ByteArrayInputStream(enc)));
		assertEquals("http://www.w3.org/2001/04/xmlenc#aes128-cbc", ed.getEncryptionMethod());
		assertEquals(2, ed.getNumKeys());
		assertEquals(BigInteger.valueOf(2), ed.getEncryptedKey(1).getSerialNumber());
		assertNotNull(ed.getEncryptedKey(0).getRecipientsCertificate());
		// A 1024-bit RSA key wraps the session key into 128 bytes.
		assertEquals(128, ed.getEncryptedKey(1).getTransportKeyData().length);
		// The document is exactly 48 bytes, a multiple of the 16-byte block, so padding adds a
		// whole block: 48 + 16 = 64, plus the 16-byte IV gives 80.
		assertEquals(16 + 64, ed.getData().length); // IV + 48 bytes padded
	}

	@Test
	public void byBlockByIdForTwoRecipientsRoundTripsForTheSecond() throws Throwable {
		// idsToReplace names a1 and c1, which appear in an Id and an id attribute, while b carries
		// neither. The decrypted file must match the original byte for byte, including the
		// newline.
		byte[] doc = "<doc><a Id=\"a1\">uno</a>\n<b x=\"1\">dos</b><c id=\"c1\"><d>tr\u00e9s</d></c></doc>".getBytes(StandardCharsets.ISO_8859_1);
		File in = tmp.newFile();
		File enc = tmp.newFile();
		Files.write(in.toPath(), doc);
		WSXMLCipherInfo info = cipherInfo(null, "ISO-8859-1");
		info.setIdsToReplace(new String[] { "a1", "c1" });
		XMLCipherByBlockManager.cipher_data(core, in, enc, new StructureCertificates[] { alice, bob }, new AlgorithmID(AES128), info);
		// With only bob left in the store, decryption has to succeed with the second recipient's
		// key.
		keyStore(bob);
		assertArrayEquals(doc, decryptFile(Files.readAllBytes(enc.toPath()), "ISO-8859-1"));
	}

	@Test
	public void otherRecipientOrWrongKeyGivesTheError() throws Throwable {
		byte[] doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><a>uno</a>".getBytes(StandardCharsets.UTF_8);
		byte[] enc = core.t_xmlCipherHelper.cipher_dataXMLEnc(cipherInfo(doc, "UTF-8"), new StructureCertificates[] { alice },
				new AlgorithmID(AES128));
		// Alice's certificate with Bob's private key: the session key does not unwrap
		keyStore(new StructureCertificates(alice.getCertificate(), bob.getPrivateKey(), alice.getKeyStore()));
		// "-13" is the in-memory status when the store's certificate is a recipient but its
		// private key cannot unwrap the session key.
		assertEquals("-13", core.t_xmlCipherHelper.decryptDataLevelXMLEnc(decryptInfo(enc, "UTF-8"), enc).get(0));
		// by block: no certificate of the key store is a recipient
		keyStore(bob);
		File in = tmp.newFile();
		Files.write(in.toPath(), enc);
		WSDecryptInfo dec = decryptInfo(null, "UTF-8");
		dec.setPathOfDataToDecrypt(in.getPath());
		dec.setPathFileToReturn(tmp.newFile().getPath());
		String[] res = XMLCipherByBlockManager.decryptDataLevelXMLEnc(core, dec);
		// By block, this case gives status "0" with a message rather than an error code, and the
		// message is checked by its beginning only.
		assertEquals("0", res[0]);
		assertTrue(res[1], res[1].contains("No se encontr"));
	}
}
