/*
 * Encrypts and decrypts XML-Enc through a core started by Starts.services over one PKCS#12;
 * recipients are Base64 DER certificates read back from PKCS#12 files that Starts.p12 makes. The
 * main test runs three algorithms through three paths: the whole document in memory for two
 * recipients, elements by Id from file to file, and the same Ids by block with content only, each
 * decrypted again and compared with the source. The other tests check that Ids by block in a file
 * that is not XML throw, and that a document for another certificate does not open. A successful
 * decrypt gives "-10" first in these asserts, and a document for another key "-11".
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * XML-Enc from the start, as a page script or Java caller makes it: a whole document in memory, elements by
 * Id file to file and by block (each element with its own IV), for one and two recipients; each opened again with the
 * PKCS#12 key.
 */
public class XMLCipherJobsTest {

	/**
	 * Algorithms as the dotted identifiers setAlgoritmo takes; the main test loops over all three.
	 */
	private static final String AES128 = "2.16.840.1.101.3.4.1.2";
	private static final String AES256 = "2.16.840.1.101.3.4.1.42";
	private static final String DES3 = "1.2.840.113549.3.7";
	/**
	 * Holds entities in both an attribute and text, non-ASCII characters and two elements with an
	 * Id; "ES00" and "López" appear only inside those elements, so their absence shows those were
	 * encrypted while total stays readable.
	 */
	private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<pedido><cliente Id=\"c1\" nota=\"&quot;A&amp;B&quot;\">Ana L\u00f3pez &amp; hijos &lt;S.L.</cliente>\n<total>15 \u20ac &lt; 20</total><pago Id=\"p1\"><iban>ES00 1234</iban></pago></pedido>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Starts.p12 writes one entry, so the first alias is the user certificate; it is returned as
	 * Base64 of its DER encoding.
	 */
	private static String certificate(File p12, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(p12);
		ks.load(in, password.toCharArray());
		in.close();
		return Base64.getEncoder().encodeToString(((X509Certificate) ks.getCertificate(ks.aliases().nextElement())).getEncoded());
	}

	/**
	 * Takes one or more recipient certificates.
	 */
	private static WSXMLCipherInfo info(String algorithm, String... certs) {
		WSXMLCipherInfo info = new WSXMLCipherInfo();
		info.setAlgoritmo(algorithm);
		info.setEncoding("UTF-8");
		info.setArrayCerts(certs);
		return info;
	}

	/**
	 * With null no data is set, which the file-path decrypts use.
	 */
	private static WSDecryptInfo decryptInfo(String b64) {
		WSDecryptInfo info = new WSDecryptInfo();
		info.setEncoding("UTF-8");
		if (b64 != null) {
			info.setDataBytes(Base64.getDecoder().decode(b64));
		}
		return info;
	}

	@Test
	public void xmlEncCipherAndDecryptFromTheStart() throws Throwable {
		File p12 = Starts.p12("secreto");
		String ana = certificate(p12, "secreto");
		String other = certificate(Starts.p12("otra"), "otra");
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(p12, "secreto"));
		byte[] doc = DOC.getBytes(StandardCharsets.UTF_8);
		File in = tmp.newFile("pedido.xml");
		Files.write(in.toPath(), doc);
		for (String alg : new String[] { AES128, AES256, DES3 }) {
			// whole document in memory, for two recipients
			WSXMLCipherInfo c = info(alg, other, ana);
			c.setDataToCipherBytes(doc);
			// cipherFormByCert returns Base64; it is decoded to check the XML and encoded again
			// for decryptForm, whose second result must give back DOC exactly.
			String enc = new String(Base64.getDecoder().decode(webSigner.cipherFormByCert(c)), StandardCharsets.UTF_8);
			assertTrue(alg, enc.contains("EncryptedData") && !enc.contains("ES00"));
			// The core holds ana's key, listed second among the recipients, so decrypting must
			// find that recipient even when it is not first.
			String[] res = webSigner.decryptForm(decryptInfo(Base64.getEncoder().encodeToString(enc.getBytes(StandardCharsets.UTF_8))));
			assertEquals(alg, "-10", res[0]);
			assertEquals(alg, DOC, res[1]);
			// elements by Id, file to file
			File out = new File(tmp.getRoot(), "cifrado.xml"), back = new File(tmp.getRoot(), "salida/pedido.xml");
			// A single recipient for the file paths; this bean is reused below for the by-block
			// run.
			c = info(alg, ana);
			c.setIdsToReplace(new String[] { "c1", "p1" });
			c.setPathOfDataToCipher(in.getPath());
			c.setPathFileToReturn(out.getPath());
			webSigner.cipherFileToFileByCertOneStep(c);
			enc = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			// total must stay as written, entities included, while both Id'd elements are
			// encrypted.
			assertTrue(alg, enc.contains("<total>15 \u20ac &lt; 20</total>") && !enc.contains("ES00") && !enc.contains("L\u00f3pez"));
			WSDecryptInfo d = decryptInfo(null);
			d.setPathOfDataToDecrypt(out.getPath());
			d.setPathFileToReturn(back.getPath());
			assertEquals(alg, "-10", webSigner.decryptFileToFileOneStep(d)[0]);
			// the serializer ends the document with a line break
			assertEquals(alg, DOC + "\n", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
			back.delete();
			// by block, element content only
			c.setEncryptOnlyContent(true);
			// Same Ids and paths as before, so out is overwritten; d still points at out and back,
			// and back was deleted so it is written anew.
			webSigner.cipherFileByBlockByCertOneStep(c);
			// each element with its own IV, the first bytes of its CipherValue
			Matcher value = Pattern.compile("<xenc:CipherValue>([^<]*)</xenc:CipherValue>\\s*</xenc:CipherData>\\s*</xenc:EncryptedData>")
					.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
			// Two matches are needed, one for each encrypted element.
			assertTrue(alg, value.find());
			byte[] first = Base64.getMimeDecoder().decode(value.group(1));
			assertTrue(alg, value.find());
			byte[] second = Base64.getMimeDecoder().decode(value.group(1));
			// Eight bytes is the whole IV of 3DES and a prefix of the 16-byte AES IV, so one
			// comparison serves all three algorithms; the MIME decoder accepts line breaks inside
			// the Base64.
			assertFalse(alg + ": the same IV for both elements", Arrays.equals(Arrays.copyOf(first, 8), Arrays.copyOf(second, 8)));
			assertEquals(alg, "-10", webSigner.decryptFileByBlockOneStep(d)[0]);
			// By block, the output must equal the source bytes with no trailing line break.
			assertArrayEquals(alg, doc, Files.readAllBytes(back.toPath()));
			back.delete();
		}
	}

	/** By block, Ids to encrypt in a file that is not XML are an error, not a file left half written */
	@Test
	public void byBlockIdsInAFileThatIsNotXmlFail() throws Throwable {
		File p12 = Starts.p12("secreto");
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(p12, "secreto"));
		File in = tmp.newFile("pedido.txt");
		Files.write(in.toPath(), "<pedido><pago Id=\"p1\">ES00 1234</pago>".getBytes(StandardCharsets.UTF_8));
		WSXMLCipherInfo c = info(AES128, certificate(p12, "secreto"));
		c.setIdsToReplace(new String[] { "p1" });
		c.setPathOfDataToCipher(in.getPath());
		c.setPathFileToReturn(new File(tmp.getRoot(), "cifrado.xml").getPath());
		try {
			// fail throws an AssertionError, which catch (Exception) does not catch, so a call
			// that returns makes the test fail.
			webSigner.cipherFileByBlockByCertOneStep(c);
			fail("Ids to encrypt in a file that is not XML");
		} catch (Exception expected) {
		}
	}

	@Test
	public void aDocumentForSomeoneElseIsNotFound() throws Throwable {
		String other = certificate(Starts.p12("otra"), "otra");
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		WSXMLCipherInfo c = info(AES128, other);
		c.setDataToCipherBytes(DOC.getBytes(StandardCharsets.UTF_8));
		// cipherFormByCert returns Base64, which decryptInfo decodes, so its output passes
		// straight back in; the only recipient is the other certificate.
		String[] res = webSigner.decryptForm(decryptInfo(webSigner.cipherFormByCert(c)));
		// The core's key is not a recipient, so the result is "-11" and the second entry must not
		// hold the plain text.
		assertEquals("-11", res[0]);
		assertFalse(res[1].contains("ES00"));
	}
}
