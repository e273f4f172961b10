/*
 * Signs a small XML document with SignedDoc, passes it through the 1.2.2 or 1.3.2 XAdES updater,
 * reparses it and checks it with the matching verifyXadesBes. setUp must run first: it initializes
 * xmlsec and creates the single key pair and certificate that sign() signs with and the verifier
 * checks against. read() turns the signed string back into a SignedDoc, which is passed to the
 * verifier both as the signature source and as the document. The last case edits the parsed DOM
 * and serializes it exactly, so the CertDigest value is the only change.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.apache.xml.security.Init;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServer122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServerVerifier122;

/**
 * Propiedades XAdES-BES de firmas generadas con SignedDoc: certificado firmante y hora de firma.
 */
public class XAdESServerVerifier132Test {

	private static KeyPair keyPair;

	private static X509Certificate cert;

	@BeforeClass
	public static void setUp() throws Exception {
		// xmlsec must be initialized before any signing or parsing below.
		Init.init();
		keyPair = TestCertificates.keyPair();
		long now = System.currentTimeMillis();
		// The certificate is valid from one day before now to one day after, so it is valid when
		// the signatures are made and checked.
		cert = TestCertificates.certificate(keyPair, "Firmante", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, false);
	}

	@Test
	public void besVerifiesAndFailsWithAnotherSigningCertificateDigest() throws Exception {
		// XAdES 1.2.2 y 1.3.2 validas
		SignedDoc v122 = read(sign(5L), 5L);
		// Data type 5 is the value sign() routes to XAdESServer122, and it must match the verifier
		// version.
		assertFalse(XAdESServerVerifier122.verifyXadesBes(v122.getSignature(0), Boolean.FALSE, 0, cert, null, v122, Boolean.FALSE).getError());
		SignedDoc v132 = read(sign(10L), 10L);
		ResultInfo ok = XAdESServerVerifier132.verifyXadesBes(v132.getSignature(0), Boolean.FALSE, 0, cert, null, v132, Boolean.FALSE);
		assertFalse(ok.toString(), ok.getError());
		// The signing time must exist for the next check, which compares it with a requested date.
		assertNotNull(((SignatureTypeImpl) v132.getSignature(0)).getTimesInXades().getSigningTime());

		// Firmada despues de la fecha de validacion pedida
		Date before = new Date(System.currentTimeMillis() - 3600000L);
		// A validation date one hour in the past falls before the signing time just written, so
		// verification fails with XMLCOMPONENT_VXB_FFNV.
		assertEquals("XMLCOMPONENT_VXB_FFNV", XAdESServerVerifier132.verifyXadesBes(v132.getSignature(0), Boolean.FALSE, 0, cert, before, v132,
				Boolean.FALSE).getSubCode());

		// Resumen del SigningCertificate que no es el del certificado firmante
		Document doc = v132.getOriginalDocument();
		Element certDigest = (Element) doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "CertDigest").item(0);
		Element digestValue = (Element) certDigest.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0);
		// Thirty-two zero bytes replace the digest of the signing certificate, so it no longer
		// matches cert.
		digestValue.setTextContent(Base64.getEncoder().encodeToString(new byte[32]));
		// Reparsing the edited text gives the verifier the altered CertDigest.
		SignedDoc wrong = read(XMLUtil.nodeToStringExactly(doc), 10L);
		assertEquals("XMLCOMPONENT_VXB_SCNV", XAdESServerVerifier132.verifyXadesBes(wrong.getSignature(0), Boolean.FALSE, 0, cert, null, wrong,
				Boolean.FALSE).getSubCode());
	}

	/** Firma XAdES-BES enveloped */
	private static String sign(long dataType) throws Exception {
		ParamsSignXAdESParsedInfo params = new ParamsSignXAdESParsedInfo();
		params.setDataType(Long.valueOf(dataType));
		params.setSignType(0);
		params.setSignSubType(1);
		params.setDigestAlgorithm(Long.valueOf(15L));
		params.setIncludePolicy(false);
		SignedDoc sDoc = new SignedDoc("DIGIDOC-XML", "1.3", 1, Long.valueOf(dataType));
		sDoc.setEncoding("UTF-8");
		sDoc.setOriginalDocument(XMLUtil.getDOMParser().parse(new ByteArrayInputStream("<doc><a Id=\"a1\">hola</a></doc>".getBytes("UTF-8"))));
		// Data files must be generated before generateSignature can sign them.
		assertFalse(sDoc.generateDataFiles(params, XMLUtil.getDOMParser()).getResultInfo().getError());
		ArrayList certs = new ArrayList();
		certs.add(cert);
		ResultInfo result = sDoc.generateSignature(params, certs, cert, keyPair.getPrivate(), null, false, null, null, null, 0, true, null).getResultInfo();
		assertFalse(result.toString(), result.getError());
		// Data type 5 selects the 1.2.2 updater and any other value selects 1.3.2; the same params
		// object fills both parameter slots.
		if (dataType == 5L)
			return XAdESServer122.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
		return XAdESServer132.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
	}

	private static SignedDoc read(String signed, long dataType) throws Exception {
		// The data type must be the one used when signing, so that the reader and the verifier
		// take the same XAdES version.
		return new SAXDigiDocFactory(true).readSignedDoc(signed.getBytes("UTF-8"), dataType, null);
	}
}
