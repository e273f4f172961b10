/*
 * Builds XAdES signatures in memory with SignedDoc and serializes them through
 * updateSignatureWithCS of XAdESServer122 or XAdESServer132, matching the version. It checks every
 * signature value with xmlsec and reads the text back through SAXDigiDocFactory to compare counts
 * and subtypes. Each test calls, in order: new SignedDoc, setOriginalDocument, generateDataFiles,
 * one generateSignature per signature, then serialization. Shared static state is the xmlsec
 * initialisation plus one key pair and certificate.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESPolicyInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServer122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServer132;

/**
 * Firmas XAdES generadas con SignedDoc, comprobadas con xmlsec sin el componente y le&iacute;das con
 * SAXDigiDocFactory.
 */
public class SignedDocTest {

	/**
	 * Has a prefixed namespace and an Id attribute, so signing has to cope with namespace context
	 * and Id lookup; "hola" is the text that the tamper check replaces.
	 */
	private static final String DOC = "<doc xmlns:p=\"urn:p\"><p:a Id=\"a1\">hola</p:a><b>texto</b></doc>";

	private static KeyPair keyPair;

	private static X509Certificate cert;

	@BeforeClass
	public static void setUp() throws Exception {
		// xmlsec has to be initialised before XMLSignature is used outside the component.
		Init.init();
		keyPair = TestCertificates.keyPair();
		cert = TestCertificates.certificate(keyPair, "Firmante", new Date(System.currentTimeMillis() - TestCertificates.DAY),
				new Date(System.currentTimeMillis() + TestCertificates.DAY), 0, false);
	}

	/** XAdES-BES enveloped 1.3.2: verifica con xmlsec y se lee como una firma BES con su hora de firma */
	@Test
	public void besEnvelopedVerifiesAndReadsBack() throws Exception {
		// Data type 10 and subtype 1 go to both the data-file step and the signature.
		ParamsSignXAdESParsedInfo params = params(10L, 1);
		SignedDoc sDoc = newDoc(10L, params);
		ResultSignInfo result = sDoc.generateSignature(params, certs(), cert, keyPair.getPrivate(), null, false, null, null, null, 0, true, null);
		assertFalse(result.getResultInfo().getMessage(), result.getResultInfo().getError());

		// The same params object is passed twice and the signature is taken from index 0; the
		// result is the whole signed document as a string.
		String signed = XAdESServer132.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
		Document doc = parse(signed);
		// Exactly one ds:Signature is present, and it verifies.
		assertTrue(verifyAll(doc) == 1);

		SignedDoc read = new SAXDigiDocFactory(true).readSignedDoc(signed.getBytes("UTF-8"), 10L, null);
		assertEquals(1, read.countSignatures());
		assertEquals(1, read.getSignatureSubType132(read.getSignature(0)));
		assertTrue(read.validate(false, 10L).isEmpty());
		// The signing time read back must lie within ten minutes (600000 ms) of now, which avoids
		// pinning an exact value.
		Date signingTime = XAdESExtractor.getInstance(10L).getSigningTime(read.getSignature(0)).toGregorianCalendar().getTime();
		assertTrue(Math.abs(signingTime.getTime() - System.currentTimeMillis()) < 600000L);

		// Un cambio en los datos firmados invalida la firma
		Document changed = parse(signed.replace("hola", "adios"));
		// Replacing "hola" with "adios" changes signed content, so the signature check must fail.
		assertFalse(signatureOf(changed, 0).checkSignatureValue(cert));
	}

	/** XAdES-EPES 1.2.2 con politica: verifica y el subtipo es EPES; una contrafirma refrenda su valor */
	@Test
	public void epesWithCounterSignature() throws Exception {
		// Subtype 2 with an included policy whose hash is supplied precalculated, as SHA-1 of a
		// fixed string, together with its algorithm URI.
		ParamsSignXAdESParsedInfo params = params(5L, 2);
		ParamsXAdESPolicyInfo policy = new ParamsXAdESPolicyInfo();
		policy.setPolicyIdentifier("2.16.724.1.3.1.1.2.1.9");
		policy.setPolicyURI("https://sede.example/politica.pdf");
		policy.setPrecalculatedPolicyHash(MessageDigest.getInstance("SHA-1").digest("politica".getBytes("UTF-8")));
		policy.setPrecalculatedPolicyHashAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		params.setPolicyInfo(policy);
		params.setIncludePolicy(true);
		SignedDoc sDoc = newDoc(5L, params);
		ResultSignInfo result = sDoc.generateSignature(params, certs(), cert, keyPair.getPrivate(), null, false, null, null, null, 0, true, null);
		assertFalse(result.getResultInfo().getMessage(), result.getResultInfo().getError());
		// getSignatureSubType122 reports 2 for the policy signature.
		assertEquals(2, sDoc.getSignatureSubType122(sDoc.getSignature(0)));

		// Contrafirma de la ultima firma (secuencial)
		result = sDoc.generateSignature(params, certs(), cert, keyPair.getPrivate(), null, true, null, null, null, 1, true, null);
		assertFalse(result.getResultInfo().getMessage(), result.getResultInfo().getError());
		// The counter-signature adds a second signature but no second top-level one, so it sits
		// under the first.
		assertEquals(2, sDoc.countSignatures());
		assertEquals(1, sDoc.getTopSignatures().size());

		// Serializing from signature 0 gives a document whose two ds:Signature elements both
		// verify.
		String signed = XAdESServer122.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
		assertEquals(2, verifyAll(parse(signed)));
		SignedDoc read = new SAXDigiDocFactory(true).readSignedDoc(signed.getBytes("UTF-8"), 5L, null);
		assertEquals(2, read.countSignatures());
		assertEquals(2, read.getXadesSubType());
		// Signature 0, once read back, carries exactly one counter-signature.
		assertEquals(1, XAdESServer122.getArrayCounterSignature(read.getSignature(0)).size());
	}

	/** Una firma enveloped necesita datos XML */
	@Test
	public void envelopedNeedsXml() throws Exception {
		ParamsSignXAdESParsedInfo params = params(10L, 1);
		// The document is set as binary data rather than as a parsed DOM, so generateDataFiles
		// must report an error for this enveloped request.
		SignedDoc sDoc = new SignedDoc("DIGIDOC-XML", "1.3", 1, Long.valueOf(10L));
		sDoc.setDocumentAsBinaryData("no es XML".getBytes("UTF-8"));
		assertTrue(sDoc.generateDataFiles(params, XMLUtil.getDOMParser()).getResultInfo().getError());
	}

	private static ParamsSignXAdESParsedInfo params(long dataType, int subType) {
		ParamsSignXAdESParsedInfo params = new ParamsSignXAdESParsedInfo();
		params.setDataType(Long.valueOf(dataType));
		params.setSignType(0);
		params.setSignSubType(subType);
		params.setDigestAlgorithm(Long.valueOf(15L));
		params.setIncludePolicy(false);
		return params;
	}

	private static SignedDoc newDoc(long dataType, ParamsSignXAdESParsedInfo params) throws Exception {
		// Parses DOC anew on each call, so tests never share a DOM, and fails the test if
		// generateDataFiles reports an error.
		SignedDoc sDoc = new SignedDoc("DIGIDOC-XML", "1.3", 1, Long.valueOf(dataType));
		sDoc.setEncoding("UTF-8");
		sDoc.setOriginalDocument(parse(DOC));
		assertFalse(sDoc.generateDataFiles(params, XMLUtil.getDOMParser()).getResultInfo().getError());
		return sDoc;
	}

	private static ArrayList certs() {
		ArrayList certs = new ArrayList();
		certs.add(cert);
		return certs;
	}

	private static Document parse(String xml) throws Exception {
		return XMLUtil.getDOMParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	/** Comprueba con xmlsec todas las firmas del documento; devuelve cuantas hay */
	private static int verifyAll(Document doc) throws Exception {
		// Counts ds:Signature elements by namespace, including nested counter-signatures, and
		// asserts each value against cert, so any invalid signature fails the test.
		int n = doc.getElementsByTagNameNS(SignedDoc.XMLDSIG_NS, "Signature").getLength();
		for (int i = 0; i < n; i++)
			assertTrue("firma " + i, signatureOf(doc, i).checkSignatureValue(cert));
		return n;
	}

	private static XMLSignature signatureOf(Document doc, int index) throws Exception {
		// Marks every Id attribute on every element as an XML ID. A document parsed without a
		// schema has no ID attributes, so same-document references by Id would otherwise not
		// resolve.
		NodeList all = doc.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (e.hasAttribute("Id"))
				e.setIdAttribute("Id", true);
		}
		Element sig = (Element) doc.getElementsByTagNameNS(SignedDoc.XMLDSIG_NS, "Signature").item(index);
		assertNotNull(sig);
		// The base URI is empty because every reference here points within the document.
		return new XMLSignature(sig, "");
	}
}
