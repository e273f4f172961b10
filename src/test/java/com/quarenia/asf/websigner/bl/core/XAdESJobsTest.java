/*
 * Drives XAdES signing and verifying through a core started by XMLDSigJobsTest.start and checks
 * each signature twice: by the core's verify, whose result gives a status and the signer subject
 * for each signature, and by XMLDSigJobsTest.checkedByXmlsec, whose size must equal the count of
 * signatures. signInfo, verify, url and file are package-level helpers that XMLByBlockJobsTest
 * also uses. Tampering changes the returned text, the file a detached signature points at, or the
 * SigningTime among the signed properties, and each must move the first status away from "0".
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * XAdES through the core as a page script drives it: BES and EPES (1.3.2 enveloped, enveloping and detached of a URL;
 * 1.2.2 enveloped), co-sign and counter-sign, sign by hash and with the SubjectKeyIdentifier; plain xmlsec checks
 * the signatures; a changed document, a changed signed property and a policy hash mismatch fail verify.
 */
public class XAdESJobsTest {

	/**
	 * Shared with XMLDSigJobsTest; the tamper steps replace "Libros" with "Libras", so DOC must
	 * contain "Libros".
	 */
	static final String DOC = XMLDSigJobsTest.DOC;
	/**
	 * Written to a file whose URL the EPES cases give as policy URI; the last case of the first
	 * test pairs that URI with a hash of other text.
	 */
	static final String POLICY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><politica><regla>Firmar facturas</regla></politica>";

	/**
	 * Clears the core that XMLDSigJobsTest.start created, so the next test starts its own.
	 */
	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	/**
	 * Settings every test shares: certificate index 0, SHA-256, idCert "1", a signing date and
	 * UTF-8; data is the XML text, or the document URL when detached, or null when set later.
	 */
	static WSXADESSignInfo signInfo(String version, boolean enveloped, boolean detached, String data) {
		WSXADESSignInfo info = new WSXADESSignInfo(version);
		info.setCertSeleccionado(0);
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setIdCert("1");
		info.setEncoding("UTF-8");
		info.setSignDate(true);
		info.setEnveloped(enveloped);
		info.setDetached(detached);
		info.setData(data);
		return info;
	}

	/**
	 * Data is the signed XML text; the result holds a status and the signer subject for each
	 * signature, so one signature gives two entries and two give four.
	 */
	static String[] verify(WebSignerServicesWithInfosIface webSigner, String version, String signed) throws Throwable {
		WSXADESVerifyInfo info = new WSXADESVerifyInfo(version);
		info.setEncoding("UTF-8");
		info.setData(signed);
		return webSigner.verify(info);
	}

	static String url(File file) {
		return "file:///" + file.getAbsolutePath().replace('\\', '/').replaceFirst("^/", "");
	}

	/**
	 * A temporary ".xml" file holding content in UTF-8, deleted when the JVM exits.
	 */
	static File file(String name, String content) throws Exception {
		File file = File.createTempFile(name, ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void signsBesAndEpesAndRejectsAChangedDocumentPropertyOrPolicy() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = XMLDSigJobsTest.start();
		File data = file("factura", DOC);
		File policy = file("politica", POLICY);
		// Four shapes, each signed as BES and as EPES, eight signatures in all; version "5" is
		// only tried enveloped.
		String[][] cases = { { "10", "enveloped" }, { "10", "enveloping" }, { "10", "detached" }, { "5", "enveloped" } };
		for (String[] c : cases) {
			for (boolean epes : new boolean[] { false, true }) {
				String what = c[0] + " " + c[1] + (epes ? " EPES" : " BES");
				boolean detached = c[1].equals("detached");
				// Enveloping and detached both pass enveloped false and differ by the detached
				// flag; only detached signs the document by its URL.
				WSXADESSignInfo info = signInfo(c[0], c[1].equals("enveloped"), detached, detached ? url(data) : DOC);
				if (epes) {
					info.setPolicyIdentifier("urn:oid:2.16.724.1.3.1.1.2.1.9");
					info.setPolicyURI(url(policy));
					info.setPolicyDescription("Politica de facturas");
					info.setRole("Emisor");
				}
				String signed = webSigner.signByIndex(info);
				String[] result = verify(webSigner, c[0], signed);
				// One signature, status "0" and the subject of the PKCS#12 certificate.
				assertEquals(what + Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT), Arrays.asList(result));
				assertEquals(what, 1, XMLDSigJobsTest.checkedByXmlsec(signed, "").size());
				// Version "5" must declare the v1.2.2 namespace, "10" the v1.3.2 one.
				assertTrue(what, signed.indexOf("xmlns:xades=\"http://uri.etsi.org/01903/v1." + (c[0].equals("5") ? "2.2#" : "3.2#")) > 0);
				assertTrue(what, signed.indexOf("<xades:SigningTime>") > 0 && signed.indexOf("<xades:SigningCertificate>") > 0);
				// SignaturePolicyId must be present exactly when the policy fields were set.
				assertEquals(what, epes, signed.indexOf("<xades:SignaturePolicyId>") > 0); // 1.2.2 BES: SignaturePolicyImplied
				assertEquals(what, epes, signed.indexOf("<xades:ClaimedRole>Emisor</xades:ClaimedRole>") > 0);

				// A detached signature holds only the URL, so the file is changed and written back
				// afterwards, which the later turns of the loop need; otherwise the signed text
				// itself is changed.
				if (detached) {
					Files.write(data.toPath(), DOC.replace("Libros", "Libras").getBytes("UTF-8"));
					result = verify(webSigner, c[0], signed);
					Files.write(data.toPath(), DOC.getBytes("UTF-8"));
				} else {
					result = verify(webSigner, c[0], signed.replace("Libros", "Libras"));
				}
				assertNotEquals(what + Arrays.toString(result), "0", result[0]);
				// 19 is the length of "<xades:SigningTime>"; putting "2020" in place of the first
				// four characters, the year, changes a signed property while the document stays
				// the same.
				String time = signed.substring(signed.indexOf("<xades:SigningTime>") + 19, signed.indexOf("</xades:SigningTime>"));
				result = verify(webSigner, c[0], signed.replace(time, "2020" + time.substring(4)));
				assertNotEquals(what + Arrays.toString(result), "0", result[0]);
			}
		}

		// EPES whose policy hash is not that of the document at its URI
		WSXADESSignInfo info = signInfo("10", true, false, DOC);
		info.setPolicyIdentifier("urn:oid:2.16.724.1.3.1.1.2.1.9");
		info.setPolicyURI(url(policy));
		// SHA-256 of "otra politica", not of POLICY, so signing still gives a signature but verify
		// must reject it.
		info.setPrecalculatedPolicyHashByteArray(MessageDigest.getInstance("SHA-256").digest("otra politica".getBytes("UTF-8")));
		info.setPrecalculatedPolicyHashAlgorithm(WSXADESSignInfo.SHA256_precalculatedPolicyHashAlgorithm);
		String[] result = verify(webSigner, "10", webSigner.signByIndex(info));
		assertNotEquals(Arrays.toString(result), "0", result[0]);
	}

	@Test
	public void cosignsAndCounterSignsInBothVersions() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = XMLDSigJobsTest.start();
		for (String version : new String[] { "10", "5" }) {
			String enveloped = webSigner.signByIndex(signInfo(version, true, false, DOC));
			// The data is the enveloped signature itself, so the result holds two sibling
			// signatures, each checked and each reported by verify.
			String cosigned = webSigner.cosignByIndex(signInfo(version, true, false, enveloped));
			assertEquals(version, 2, XMLDSigJobsTest.checkedByXmlsec(cosigned, "").size());
			String[] result = verify(webSigner, version, cosigned);
			assertEquals(version + Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT, "0", Starts.SUBJECT), Arrays.asList(result));

			String enveloping = webSigner.signByIndex(signInfo(version, false, false, DOC));
			// The new ds:Signature must sit inside xades:CounterSignature, with a reference whose
			// Type names a countersigned signature.
			String counterSigned = webSigner.addNestedSignByIndex(signInfo(version, false, false, enveloping));
			assertTrue(version, counterSigned.indexOf("<xades:CounterSignature><ds:Signature") > 0);
			assertTrue(version, counterSigned.indexOf("Type=\"http://uri.etsi.org/01903#CountersignedSignature\"") > 0);
			assertEquals(version, 2, XMLDSigJobsTest.checkedByXmlsec(counterSigned, "").size());
			result = verify(webSigner, version, counterSigned);
			assertEquals(version + Arrays.toString(result), Arrays.asList("0", Starts.SUBJECT, "0", Starts.SUBJECT), Arrays.asList(result));
			// Changing the document under both signatures must move the first status away from
			// "0".
			result = verify(webSigner, version, counterSigned.replace("Libros", "Libras"));
			assertNotEquals(version + Arrays.toString(result), "0", result[0]);
		}
	}

	/** By hash (a precomputed digest of an external document) and with the SubjectKeyIdentifier in KeyInfo. */
	@Test
	public void signsByHashAndWithTheSubjectKeyIdentifier() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = XMLDSigJobsTest.start();
		File data = file("factura", DOC);
		// Called before signing with the file URL and "Referencia-factura", which the assert
		// expects as URI and Id of the Reference; the info then carries only the SHA-256 digest of
		// DOC, not the data.
		webSigner.prepareForXmlHash(url(data), null, "Referencia-factura", null, null);
		WSXADESSignInfo info = signInfo("10", false, false, null);
		info.setByHash(true);
		info.setDataBytes(MessageDigest.getInstance("SHA-256").digest(DOC.getBytes("UTF-8")));
		String signed = webSigner.signByIndex(info);
		assertTrue(signed, signed.indexOf("<ds:Reference Id=\"Referencia-factura\" URI=\"" + url(data) + "\">") > 0);
		assertEquals(1, XMLDSigJobsTest.checkedByXmlsec(signed, "").size());
		String[] result = verify(webSigner, "10", signed);
		assertEquals(Arrays.toString(result), "0", result[0]);
		Files.write(data.toPath(), DOC.replace("Libros", "Libras").getBytes("UTF-8"));
		result = verify(webSigner, "10", signed);
		assertNotEquals(Arrays.toString(result), "0", result[0]);

		info = signInfo("10", true, false, DOC);
		// With idCert "2" the assert expects an X509SKI element in the KeyInfo.
		info.setIdCert("2");
		signed = webSigner.signByIndex(info);
		assertTrue(signed, signed.indexOf("<ds:X509SKI>") > 0);
		result = verify(webSigner, "10", signed);
		assertEquals(Arrays.toString(result), "0", result[0]);
	}
}
