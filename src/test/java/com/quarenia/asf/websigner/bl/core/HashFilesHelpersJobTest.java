/*
 * Checks the service's hashing, file and helper operations against data and temporary files
 * created during the run. Each test gets a service from Starts, either through an applet start or
 * directly, loaded from a PKCS#12 store with its password. It then compares the service's output
 * with what the JDK's MessageDigest, Base64, Cipher and XML signature APIs compute on the same
 * input. The failure cases are checked too: null returns, thrown exceptions, or the exact
 * local-access-denied message. One test changes static security state and restores it in a finally
 * block, and JUnit runs forgetTheCore after every test.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.core.WebSignerSecurityManager;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * Hash, files and the small helpers from the start, on data and files made for the run.
 */
public class HashFilesHelpersJobTest {

	/**
	 * Holds non-ASCII letters, so its UTF-8 and ISO-8859-1 bytes differ and the charset checks can
	 * tell which encoding the service used.
	 */
	private static final String TEXT = "Firma electr\u00f3nica: a\u00f1o 2026";

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Writes two uppercase hex digits per byte. The mask turns a signed byte into 0..255, so the
	 * bytes 0x0A and (byte) 0xFF give "0AFF", the form the service's HEX output must match.
	 */
	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xff));
		return sb.toString();
	}

	/** Text and documents hashed with each algorithm and output; the XML hash data a sign by hash then uses */
	@Test
	public void hashTextAndDocuments() throws Throwable {
		WebSignerServicesWithInfosIface ws = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.<String, String>emptyMap()).getWebSigner();
		// The file holds TEXT in UTF-8, so every file hash below must equal the UTF-8 text hash.
		String path = ws.createTempAndGetTempFilePath4Test("doc", ".txt", TEXT, "UTF-8");
		// Each pair is the name given to the service, then the JDK name used to compute the
		// expected value; "SHA1" checks that the service accepts the name without the hyphen.
		String[][] algorithms = { { "SHA-1", "SHA-1" }, { "SHA1", "SHA-1" }, { "SHA-256", "SHA-256" },
				{ "SHA-512", "SHA-512" }, { "MD5", "MD5" } };
		for (int i = 0; i < algorithms.length; i++) {
			MessageDigest md = MessageDigest.getInstance(algorithms[i][1]);
			// digest() also resets md, which lets the same instance hash the ISO-8859-1 bytes a
			// few lines below.
			byte[] utf8 = md.digest(TEXT.getBytes("UTF-8"));
			assertEquals(algorithms[i][0], Base64.getEncoder().encodeToString(utf8), ws.hashText(TEXT, algorithms[i][0], "UTF-8", "B64"));
			assertEquals(algorithms[i][0], hex(utf8), ws.hashText(TEXT, algorithms[i][0], "UTF-8", "HEX"));
			// A null charset is compared with the ISO-8859-1 bytes, so the service must fall back
			// to that encoding when none is given.
			assertEquals(algorithms[i][0], hex(md.digest(TEXT.getBytes("ISO-8859-1"))), ws.hashText(TEXT, algorithms[i][0], null, "HEX"));
			assertEquals(algorithms[i][0], hex(utf8), ws.hashDocument(algorithms[i][0], path, "HEX"));
			assertEquals(algorithms[i][0], Base64.getEncoder().encodeToString(utf8), ws.hashDocumentIS(algorithms[i][0], path, "B64"));
		}
		// Any output format other than B64 gives hexadecimal
		String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes("UTF-8")));
		assertEquals(sha256, ws.hashText(TEXT, "SHA-256", "UTF-8", "HEX"));
		assertEquals(sha256, ws.hashDocument("SHA-256", path, "HEX"));
		assertEquals(sha256, ws.hashDocumentIS("SHA-256", path, "HEX"));
		assertNull("unknown algorithm", ws.hashText(TEXT, "SHA-999", "UTF-8", "B64"));
		// The two document hashes differ on a missing file: the stream variant returns null, while
		// hashDocument must throw.
		assertNull("unknown file", ws.hashDocumentIS("SHA-256", path + ".nada", "B64"));
		try {
			ws.hashDocument("SHA-256", path + ".nada", "B64");
			fail("hash of a file that is not there");
		} catch (Exception expected) {
		}

		// XMLDSig of a hash: the reference the page prepared, over the digest it gives
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes("UTF-8"));
		// Sets the reference URI, type and Id that the next signByIndex uses; the two nulls mean
		// no transforms. It must run before the sign call.
		ws.prepareForXmlHash("http://localhost/doc.txt", "http://www.w3.org/2000/09/xmldsig#Object", "ref-doc", null, null);
		WSXMLSignInfo info = new WSXMLSignInfo();
		// By hash, the data bytes are the digest itself, not the document; the digest is expected
		// base64-encoded in the output.
		info.setByHash(true);
		info.setDataBytes(digest);
		info.setAlgoritmo("2.16.840.1.101.3.4.2.1");
		info.setCertSeleccionado(0);
		String xml = ws.signByIndex(info);
		assertTrue(xml, xml.contains("URI=\"http://localhost/doc.txt\""));
		assertTrue(xml, xml.contains("Id=\"ref-doc\""));
		assertTrue(xml, xml.contains(Base64.getEncoder().encodeToString(digest)));
		// getSignatureType takes the signature as base64, hence the encode64 of the XML text.
		assertEquals("XMLDSIG", ws.getSignatureType(ws.encode64(xml, "UTF-8")));
		// The SignedInfo over that reference is signed with the certificate's key
		javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
		// Must be namespace-aware, because the lookup by XML-DSig namespace and the
		// javax.xml.crypto unmarshalling need namespaced nodes.
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// Element 5 of the certificate info is the base64 certificate, decoded here to DER bytes.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(ws.decode64(ws.getInfoByIndex("0", "Default")[5])));
		javax.xml.crypto.dsig.dom.DOMValidateContext ctx = new javax.xml.crypto.dsig.dom.DOMValidateContext(cert.getPublicKey(),
				doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0));
		javax.xml.crypto.dsig.XMLSignature xmlSignature = javax.xml.crypto.dsig.XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
		// Checks only the SignatureValue over SignedInfo with the certificate's public key; the
		// reference's digest is not recomputed, since the URI points to no real document.
		assertTrue(xmlSignature.getSignatureValue().validate(ctx));
		try {
			// One transform but two parameters: the mismatched array lengths must raise a
			// RuntimeException.
			ws.prepareForXmlHash("", null, null, new String[] { "http://www.w3.org/2001/10/xml-exc-c14n#" }, new String[] { "a", "b" });
			fail("two parameters for one transform");
		} catch (RuntimeException expected) {
		}
	}

	/** Files written through the file chooser and by path are read back */
	@Test
	public void filesWrittenAreReadBack() throws Throwable {
		WebSignerServicesWithInfosIface ws = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		File dir = Files.createTempDirectory("ws-files").toFile();
		byte[] data = TEXT.getBytes("UTF-8");
		String b64 = Base64.getEncoder().encodeToString(data);

		String temp = ws.createTempAndGetTempFilePath4Test("t", ".txt", TEXT, "UTF-8");
		assertArrayEquals(data, Files.readAllBytes(new File(temp).toPath()));
		assertEquals(b64, ws.getFileByPath(temp));
		// The size comes back as a decimal string of the byte count.
		assertEquals(String.valueOf(data.length), ws.getFileSizeByPath(temp));
		assertEquals(temp, ws.getPathFile(temp));

		File saved = new File(dir, "guardado.bin");
		// The four-argument setFile takes the path first and the base64 data second; both forms
		// return the path written.
		assertEquals(saved.getPath(), ws.setFile(saved.getPath(), b64, "Guardar", "doc"));
		assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
		File saved2 = new File(dir, "sub/guardado2.bin");
		// The three-argument form takes data first, then path. The sub folder does not exist yet,
		// so reading the file back proves the call created it.
		assertEquals(saved2.getPath(), ws.setFile(b64, saved2.getPath(), "doc"));
		assertEquals(b64, ws.getFileByPath(saved2.getPath()));

		WebSignerCore core = (WebSignerCore) ws;
		// setFileByPath takes the folder and file name apart and is only on WebSignerCore, hence
		// the cast.
		core.setFileByPath(b64, dir.getPath(), "porRuta.bin", "1");
		assertEquals(b64, ws.getFileByPath(new File(dir, "porRuta.bin").getPath()));

		// Nothing proposed: the no-graphic chooser has no path to give
		assertNull(ws.getFilePath());
		assertNull(ws.getFile());
		assertNull(ws.setFile(b64, "doc"));
		// A path that is not there
		assertNull(ws.getFileByPath(new File(dir, "nada.bin").getPath()));
		// A missing file gives size "0" rather than an exception.
		assertEquals("0", ws.getFileSizeByPath(new File(dir, "nada.bin").getPath()));
	}

	/** A core created without local access refuses every file job */
	@Test
	public void localAccessDenied() throws Throwable {
		// Built with both booleans false for host localhost; the assertions below require this
		// core to refuse each file job.
		final WebSignerCore core = new WebSignerCore(new WebsignerServices(Starts.p12Parameters(Starts.p12("secreto"), "secreto")),
				false, false, "localhost");
		// The file really exists, so a refusal cannot come from a missing file.
		final String path = File.createTempFile("ws-", ".txt").getPath();
		// hashDocument and hashDocumentIS declare Throwable, so they are wrapped and rethrown as
		// Exception to fit Callable.call.
		Callable[] jobs = { () -> core.getFileByPath(path), () -> core.getFileSizeByPath(path), () -> core.getFile(),
				() -> core.getFilePath(), () -> core.getPathFile(path), () -> core.setFile("QQ==", path, "doc"),
				() -> core.setFile("QQ==", "doc"), () -> core.setFile(path, "QQ==", "c", "doc"),
				() -> { core.setFileByPath("QQ==", path, "1"); return null; },
				() -> core.createTempAndGetTempFilePath4Test("a", ".txt", "x", "UTF-8"),
				() -> { try { return core.hashDocument("SHA-256", path, "B64"); } catch (Throwable t) { throw (Exception) t; } },
				() -> { try { return core.hashDocumentIS("SHA-256", path, "B64"); } catch (Throwable t) { throw (Exception) t; } } };
		for (int i = 0; i < jobs.length; i++) {
			try {
				jobs[i].call();
				fail("job " + i + " with local access denied");
			} catch (Exception expected) {
				// fail() throws an AssertionError, which this catch does not take. Matching the
				// exact message keeps other failures, such as I/O errors, from passing.
				assertEquals("job " + i, Util.LOCAL_ACCESS_DENIED, expected.getMessage());
			}
		}
	}

	/** In safe mode a folder the user refused to the page is not read by the jobs that ask the security manager */
	@Test
	public void safeModeRefusedFolderIsNotRead() throws Throwable {
		WebSignerServicesWithInfosIface ws = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.singletonMap("SAFE_MODE", "true")).getWebSigner();
		File file = new File(Files.createTempDirectory("ws-refused").toFile(), "doc.txt");
		Files.write(file.toPath(), TEXT.getBytes("UTF-8"));
		// Refuses the file's folder, by its canonical path, for host localhost in the static map.
		WebSignerSecurityManager.readFileRejected.put("localhost",
				new java.util.HashSet<String>(Collections.singleton(file.getParentFile().getCanonicalPath())));
		try {
			// The two jobs refuse differently: getFileByPath returns null, while hashDocument
			// throws.
			assertNull(ws.getFileByPath(file.getPath()));
			try {
				ws.hashDocument("SHA-256", file.getPath(), "B64");
				fail("hash of a refused file");
			} catch (Exception expected) {
			}
		} finally {
			// Both values are static; leaving them would carry the refusal and safe mode into
			// later tests in the same JVM.
			WebSignerSecurityManager.readFileRejected.remove("localhost");
			com.quarenia.asf.websigner64.services.util.Constants.SAFE_MODE = false;
		}
	}

	/** Status, codecs, document and signature types, and the cipher helpers the cipher modules use */
	@Test
	public void helpers() throws Throwable {
		File p12 = Starts.p12("secreto");
		WebSignerServicesWithInfosIface ws = Starts.services(Starts.p12Parameters(p12, "secreto"));
		assertFalse(ws.isInitWithError());
		assertEquals("6.4.0.4", ws.getWebSignerVersion());
		assertTrue(ws.getInitTime() >= 0);
		assertTrue("every store loaded", ws.isCargaInicial());

		assertEquals(TEXT, new String(ws.decode64(ws.encode64(TEXT, "UTF-8")), "UTF-8"));
		// encode64 must use the given charset; with ISO-8859-1 the result differs from the UTF-8
		// one for TEXT.
		assertEquals(Base64.getEncoder().encodeToString(TEXT.getBytes("ISO-8859-1")), ws.encode64(TEXT, "ISO-8859-1"));
		// Codes "1" to "10" map in order to the MT_ constants; any other code, such as "11" below,
		// gives 0.
		String[] types = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
		int[] mt = { WebSignerCore.MT_PKCS7, WebSignerCore.MT_XMLDSIG, WebSignerCore.MT_CMS, WebSignerCore.MT_SMIME,
				WebSignerCore.MT_XADES, WebSignerCore.MT_XMLENC, WebSignerCore.MT_CAdES, WebSignerCore.MT_PDF,
				WebSignerCore.MT_PADES, WebSignerCore.MT_XADES_1_3_2 };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], mt[i], ws.getDocType(types[i]));
		assertEquals(0, ws.getDocType("11"));

		// Signature types of signatures the core makes
		WSXADESSignInfo xades = new WSXADESSignInfo();
		xades.setData("<doc><a>texto</a></doc>");
		xades.setCertSeleccionado(0);
		xades.setEnveloped(true);
		xades.setAlgoritmo("2.16.840.1.101.3.4.2.1");
		assertEquals("XADES", ws.getSignatureType(ws.encode64(ws.signByIndex(xades), "UTF-8")));
		WSPKCS7SignInfo p7 = new WSPKCS7SignInfo();
		p7.setData(TEXT);
		p7.setCertSeleccionado(0);
		p7.setAlgoritmo("2.16.840.1.101.3.4.2.1");
		assertEquals("FAILED", ws.getSignatureType(ws.signByIndex(p7)));
		// XML without a signature is reported as NOSIGNED, not as a failure.
		assertEquals("NOSIGNED", ws.getSignatureType(ws.encode64("<doc/>", "UTF-8")));

		// Key transport to the certificate, AES with IV, IV + cipher data as XML-Enc puts them
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(ws.decode64(ws.getInfoByIndex("0", "Default")[5])));
		// A fixed 16-byte AES key lets the JDK undo what the service encrypts.
		Key aes = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, "AES");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same PKCS#12 store is read to get the private key that unwraps the transported AES
		// key.
		ks.load(Files.newInputStream(p12.toPath()), "secreto".toCharArray());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) ks.getKey("ana", "secreto".toCharArray()));
		// RSA with PKCS#1 padding must give back exactly the raw AES key bytes.
		assertArrayEquals(aes.getEncoded(), rsa.doFinal(ws.encryptAsymmetric(cert, aes)));
		// The IV array is passed in and then used as read after the call, so decryption works
		// whether the service fills it or uses it as given.
		byte[] iv = new byte[16];
		byte[] cipherData = ws.encryptSymmetric(TEXT.getBytes("UTF-8"), AlgorithmID.getAlgOIDByName("AES128"), aes, iv);
		// Decryption with CBC and PKCS5 padding must match the mode encryptSymmetric uses for
		// AES128.
		Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
		dec.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(iv));
		assertEquals(TEXT, new String(dec.doFinal(cipherData), "UTF-8"));
		// The IV comes first and the cipher data after it; the length and the tail are checked,
		// the IV part is not.
		byte[] combined = ws.composeIvAndCipherData(iv, cipherData);
		assertEquals(iv.length + cipherData.length, combined.length);
		assertArrayEquals(cipherData, java.util.Arrays.copyOfRange(combined, iv.length, combined.length));
	}
}
