/*
 * Each test starts the services on the PKCS#12 store from Starts and asserts that initialization
 * raised no error. It builds requests with signInfo, runs them, and reads the result codes through
 * verify. checkedByXmlsec then parses every ds:Signature the job produced and checks it a second
 * time. The first test repeats one pattern for four signing modes: sign, verify, tamper with the
 * content, swap the KeyInfo certificate, and expect a non-zero code each time. The second test
 * checks the tree shape and the codes of co-signatures and nested signatures.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;

/**
 * XMLDSig through the core as a page script drives it: enveloped, enveloping and detached (of the document or of
 * its URL) sign and verify, co-sign and nested sign; plain xmlsec checks each signature on its own.
 */
public class XMLDSigJobsTest {

	/**
	 * The Id attribute gives enveloped references a target once checkedByXmlsec registers it; the
	 * word Libros is what the tests swap for Libras to tamper with the content.
	 */
	static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura Id=\"f1\"><importe>10</importe><concepto>Libros</concepto></factura>";

	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	static WebSignerServicesWithInfosIface start() throws Exception {
		// The same password both names the PKCS#12 file and opens it; if initialization failed,
		// the assertion message carries the exception raised during init.
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		return webSigner;
	}

	/**
	 * The two flags choose the mode: (true, false) is enveloped, (false, false) enveloping and
	 * (false, true) detached; for detached by URL, data is the file URL instead of the XML.
	 */
	static WSXMLSignInfo signInfo(boolean enveloped, boolean detached, String data) {
		WSXMLSignInfo info = new WSXMLSignInfo();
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
	 * As the tests read the array, entry 0 is "0" for a valid first signature and entry 3 is its
	 * signer's subject; a second signature adds entries 4 and 5.
	 */
	static String[] verify(WebSignerServicesWithInfosIface webSigner, String signed, String detached) throws Throwable {
		WSXMLVerifyInfo info = new WSXMLVerifyInfo();
		info.setEncoding("UTF-8");
		info.setData(signed);
		if (detached != null)
			info.setDetachedData(detached);
		return webSigner.verify(info);
	}

	/** The ds:Signature elements of a document, each checked by plain xmlsec with the certificate of its KeyInfo. */
	static List<Element> checkedByXmlsec(String signed, String baseUri) throws Exception {
		// xmlsec must be initialized before any XMLSignature is built from an element.
		org.apache.xml.security.Init.init();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes("UTF-8")));
		// A parser without a schema does not treat Id as an ID, so each Id attribute is
		// registered; otherwise references such as #f1 would not resolve.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (((Element) all.item(i)).hasAttribute("Id"))
				((Element) all.item(i)).setIdAttribute("Id", true);
		}
		NodeList sigs = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; i < sigs.getLength(); i++) {
			// With an empty base URI, only absolute references such as the file URL of the
			// detached-by-URL mode can be fetched.
			XMLSignature sig = new XMLSignature((Element) sigs.item(i), baseUri);
			X509Certificate cert = sig.getKeyInfo().getX509Certificate();
			assertEquals(Starts.SUBJECT, cert.getSubjectX500Principal().toString());
			// checkSignatureValue verifies SignatureValue with the certificate's public key, so a
			// certificate swapped into KeyInfo fails here.
			assertTrue("xmlsec rejects signature " + i, sig.checkSignatureValue(cert));
			result.add((Element) sigs.item(i));
		}
		return result;
	}

	/** The same subject's certificate with another key, in Base64. */
	static String otherCertificate() throws Exception {
		KeyStore other = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(Starts.p12("otra"));
		other.load(in, "otra".toCharArray());
		in.close();
		return java.util.Base64.getEncoder().encodeToString(other.getCertificate("ana").getEncoded());
	}

	@Test
	public void signsEnvelopedEnvelopingAndDetachedAndRejectsAChangedDocumentAndAnotherCertificate() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		File file = File.createTempFile("factura", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), DOC.getBytes("UTF-8"));
		String url = "file:///" + file.getAbsolutePath().replace('\\', '/').replaceFirst("^/", "");
		String otherCertificate = otherCertificate();
		String[] modes = { "enveloped", "enveloping", "detached", "detached URL" };
		for (String mode : modes) {
			boolean byUrl = mode.endsWith("URL");
			String signed = webSigner.signByIndex(signInfo(mode.equals("enveloped"), mode.startsWith("detached"), byUrl ? url : DOC));
			// Only plain detached signatures need the document passed to verify; the URL mode lets
			// the verifier read the file itself.
			String detached = mode.equals("detached") ? DOC : null;
			String[] result = verify(webSigner, signed, detached);
			assertEquals(mode + Arrays.toString(result), "0", result[0]);
			assertEquals(mode, Starts.SUBJECT, result[3]);
			// Plain detached is skipped here because xmlsec is never given the external document.
			if (!mode.equals("detached"))
				assertEquals(mode, 1, checkedByXmlsec(signed, "").size());
			if (mode.equals("enveloped"))
				assertTrue(mode, signed.indexOf("<factura") < signed.indexOf("<ds:Signature"));
			if (byUrl)
				assertTrue(mode, signed.indexOf("URI=\"" + url + "\"") > 0);

			// a changed document or signed content
			result = mode.equals("detached") ? verify(webSigner, signed, DOC.replace("Libros", "Libras"))
					: verify(webSigner, signed.replace("Libros", "Libras"), null);
			// In URL mode the signed XML holds no document text, so the file itself is changed,
			// verified and restored; this replaces the result computed above.
			if (byUrl) {
				Files.write(file.toPath(), DOC.replace("Libros", "Libras").getBytes("UTF-8"));
				result = verify(webSigner, signed, null);
				Files.write(file.toPath(), DOC.getBytes("UTF-8"));
			}
			assertNotEquals(mode + Arrays.toString(result), "0", result[0]);

			// another certificate in KeyInfo
			String cert = signed.substring(signed.indexOf("<ds:X509Certificate>") + 20, signed.indexOf("</ds:X509Certificate>"));
			// The regex puts a newline after every 76 characters, so a 152-character Base64 text
			// becomes two lines.
			result = verify(webSigner, signed.replace(cert, otherCertificate.replaceAll("(.{76})", "$1\n")), detached);
			assertNotEquals(mode + Arrays.toString(result), "0", result[0]);
		}
	}

	@Test
	public void cosignAddsAParallelSignatureAndNestedSignWrapsTheSignedDocument() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		String enveloped = webSigner.signByIndex(signInfo(true, false, DOC));
		String cosigned = webSigner.cosignByIndex(signInfo(true, false, enveloped));
		List<Element> signatures = checkedByXmlsec(cosigned, "");
		assertEquals(2, signatures.size());
		// A co-signature is a second ds:Signature placed directly inside factura, in parallel with
		// the first one.
		assertEquals("factura", signatures.get(1).getParentNode().getLocalName());
		String[] result = verify(webSigner, cosigned, null);
		// Two signatures give six entries: each has its code "0" and the subject, with an empty
		// entry between them.
		assertEquals(Arrays.toString(result), Arrays.asList("0", "", "0", Starts.SUBJECT, "0", Starts.SUBJECT), Arrays.asList(result));

		String enveloping = webSigner.signByIndex(signInfo(false, false, DOC));
		WSXMLSignInfo nestedInfo = signInfo(false, false, enveloping);
		// With index -1, the certificate is chosen by issuer and by the hexadecimal serial number
		// taken from the first signature's KeyInfo.
		nestedInfo.setCertSeleccionado(-1);
		nestedInfo.setIssuer(Starts.ISSUER);
		nestedInfo.setSerialNumber(new XMLSignature(checkedByXmlsec(enveloping, "").get(0), "").getKeyInfo().getX509Certificate().getSerialNumber().toString(16));
		String nested = webSigner.addNestedSignByIssuerAndSerialNumber(nestedInfo);
		signatures = checkedByXmlsec(nested, "");
		assertEquals(2, signatures.size());
		// The nested signature's grandparent is the first ds:Signature, so it sits inside an
		// element of that signature.
		assertEquals("Signature", signatures.get(1).getParentNode().getParentNode().getLocalName());
		result = verify(webSigner, nested, null);
		assertEquals(Arrays.toString(result), 6, result.length);
		assertEquals(Arrays.toString(result), "0", result[0]);
		assertEquals(Arrays.toString(result), "0", result[4]);
		assertNotEquals("0", verify(webSigner, nested.replace("Libros", "Libras"), null)[0]);

		// a sequential co-signature cannot be enveloped
		try {
			// A nested signature request with the enveloped flag must throw, and its message has
			// to mention enveloped.
			webSigner.addNestedSignByIndex(signInfo(true, false, enveloped));
			org.junit.Assert.fail("nested enveloped signature accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().indexOf("enveloped") >= 0);
		}
	}
}
