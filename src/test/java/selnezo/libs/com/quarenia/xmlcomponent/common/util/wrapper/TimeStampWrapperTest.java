/*
 * Runs signatures through stamp generation and verification against an in-process HTTP time-stamp
 * server. setUp creates the signer key and certificate, starts the server on a free port and
 * points the loaded CommonComponent engines at it. These static fields are shared by every test
 * and helper. Each test signs an enveloped document with sign, reparses it with read, and verifies
 * a stamp, then changes the signature value or the signed text and expects a verification failure.
 * The loop and the helpers pick the 1.2.2 or 1.3.2 classes by dataType.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.JAXBElement;

import org.apache.xml.security.Init;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.commoncomponent.TestEngines;
import selnezo.libs.com.quarenia.commoncomponent.imp.TimeStampEngineImpl;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESUpdates;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServer122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServer132;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServerVerifier132;

/**
 * Sellos de tiempo de firmas XAdES-T y XAdES-A con una TSA RFC 3161 en 127.0.0.1 (respuestas firmadas
 * con el generador CMS de BouncyCastle).
 */
public class TimeStampWrapperTest {

	private static HttpServer tsa;

	private static KeyPair keyPair;

	private static X509Certificate cert;

	@BeforeClass
	public static void setUp() throws Exception {
		// Initialises Apache XML Security, which the signing and canonicalisation code relies on.
		Init.init();
		long now = System.currentTimeMillis();
		keyPair = TestCertificates.keyPair();
		// Valid from one day before to one day after now, so the certificate stays in force for
		// the whole run.
		cert = TestCertificates.certificate(keyPair, "Firmante", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY), 0, false);
		final KeyPair tsaKeys = TestCertificates.keyPair();
		final X509Certificate tsaCert = TestCertificates.certificate(tsaKeys, "TSA", new Date(now - TestCertificates.DAY), new Date(now + TestCertificates.DAY),
				0, true);
		// Port 0 lets the system pick a free port, which is read back when the TSA URL is built.
		tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tsa.createContext("/tsa", exchange -> {
			try {
				TimeStampReq req = TimeStampReq.getInstance(ASN1Object.fromByteArray(readAll(exchange.getRequestBody())));
				// The TSTInfo copies the request's message imprint and nonce, which verification
				// compares. nanoTime gives each token a distinct serial, and the generation time
				// is the server's current time.
				TSTInfo tst = new TSTInfo(new DERObjectIdentifier("1.3.6.1.4.1.99999.1"), req.getMessageImprint(), new DERInteger(BigInteger.valueOf(
						System.nanoTime())), new DERGeneralizedTime(new Date()), null, null, req.getNonce(), null, null);
				Hashtable attrs = new Hashtable();
				// The ESS signingCertificate attribute holds the SHA-1 hash of the TSA
				// certificate's encoding, binding the token to that certificate.
				attrs.put(PKCSObjectIdentifiers.id_aa_signingCertificate, new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate, new DERSet(
						new SigningCertificate(new ESSCertID(MessageDigest.getInstance("SHA-1").digest(tsaCert.getEncoded()))))));
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				// Signs with the TSA key using SHA-256, and attaches the certificate so the
				// verifier can find it in the token.
				gen.addSigner(tsaKeys.getPrivate(), tsaCert, CMSSignedDataGenerator.DIGEST_SHA256, new AttributeTable(attrs), null);
				gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singletonList(tsaCert))));
				// The true flag encapsulates the DER TSTInfo inside the CMS structure under the
				// TSTInfo content type.
				byte[] token = gen.generate(PKCSObjectIdentifiers.id_ct_TSTInfo.getId(), new CMSProcessableByteArray(tst.getDEREncoded()), true,
						new BouncyCastleProvider()).getEncoded();
				// A PKIStatusInfo of 0 marks the response as granted.
				byte[] resp = new TimeStampResp(new PKIStatusInfo(0), ContentInfo.getInstance(ASN1Object.fromByteArray(token))).getDEREncoded();
				exchange.sendResponseHeaders(200, resp.length);
				OutputStream out = exchange.getResponseBody();
				out.write(resp);
				out.close();
			} catch (Exception e) {
				// Any failure answers 500 with no body (length -1), so the client sees an error
				// rather than a hang.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		tsa.start();
		Properties p = TestEngines.properties();
		p.setProperty(TimeStampEngineImpl.TSA_URL_KEY, "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa");
		// Engines are loaded after the URL property is set, so every stamp request goes to this
		// server.
		new CommonComponent().loadCommonComponentImplementations(p);
	}

	@AfterClass
	public static void tearDown() {
		tsa.stop(0);
	}

	/** XAdES-T generada con el sello de su SignatureValue: verifica, y no con otro SignatureValue */
	@Test
	public void signatureTimeStampVerifiesAndFailsOnAnotherSignatureValue() throws Exception {
		// Runs once with dataType 5 and once with 10.
		for (long dataType = 5L; dataType <= 10L; dataType += 5L) {
			SignedDoc read = read(sign(dataType, 3), dataType);
			assertEquals(3, (dataType == 10L) ? read.getSignatureSubType132(read.getSignature(0)) : read.getSignatureSubType122(read.getSignature(0)));
			ResultVerifyTimeStampInfo ok = verifySignatureTimeStamp(read, dataType);
			assertFalse(ok.getResultInfo().toString(), ok.getResultInfo().getError());
			// The stamp's generation date must lie within ten minutes of the test clock.
			assertTrue(Math.abs(ok.getTimeStampInfo().getTimeStampGenerationDate().getTime() - System.currentTimeMillis()) < 600000L);

			Document doc = read.getOriginalDocument();
			Element value = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
			// 128 zero bytes replace the SignatureValue text. The document is then serialised and
			// read again, so the stored stamp no longer matches the value it covers.
			value.setTextContent(Base64.getEncoder().encodeToString(new byte[128]));
			ResultVerifyTimeStampInfo other = verifySignatureTimeStamp(read(XMLUtil.nodeToStringExactly(doc), dataType), dataType);
			// A mismatch is reported through this sub-code, not through an exception.
			assertEquals("COMMONCOMPONENT_VTS_INT", other.getResultInfo().getSubCode());
		}
	}

	/** Sello de archivo sobre una firma XAdES-T en su documento: verifica, y no si cambian los datos firmados */
	@Test
	public void archiveTimeStampCoversTheSignedDataAndTheUnsignedProperties() throws Exception {
		SignedDoc sigDoc = read(sign(10L, 3), 10L);
		// Adds the archive stamp through the shared stamp engine, and the result is checked for
		// errors first.
		ResultGenerateTimeStampInfo generated = XAdESUpdates.addXAdESA(sigDoc.getSignature(0), false, null, 0, sigDoc, 10L);
		assertFalse(generated.getResultInfo().toString(), generated.getResultInfo().getError());
		// Builds the XML added when moving from sub type 3 to 11, which must contain an
		// ArchiveTimeStamp.
		String added = XAdESUpdates.getAddedDataFromInputSubTypeToOutputSubType(sigDoc.getSignature(0), 3, 11, sigDoc, 10L);
		assertTrue(added, added.indexOf("ArchiveTimeStamp") > 0);
		// The new data goes into the original document, which is serialised and then read back.
		sigDoc.insertDataToOriginalDoc(sigDoc, sigDoc.getOriginalDocument(), added, sigDoc.getSignature(0));
		String archived = XMLUtil.nodeToStringExactly(sigDoc.getOriginalDocument());

		SignedDoc read = read(archived, 10L);
		// After reading back, the signature reports sub type 11.
		assertEquals(11, read.getSignatureSubType132(read.getSignature(0)));
		List stamps = XAdESExtractor.getInstance(10L).getArchiveTimeStampList(read.getSignature(0));
		ResultInfo ok = XAdESServerVerifier132.verifyArchiveTimeStamp(0, stamps.get(0), read, true).getResultInfo();
		assertFalse(ok.toString(), ok.getError());

		// "hola" is the signed text from sign, so changing it breaks the archive stamp's hash.
		read = read(archived.replace(">hola<", ">adios<"), 10L);
		stamps = XAdESExtractor.getInstance(10L).getArchiveTimeStampList(read.getSignature(0));
		assertEquals("COMMONCOMPONENT_VTS_INT", XAdESServerVerifier132.verifyArchiveTimeStamp(0, stamps.get(0), read, true).getResultInfo().getSubCode());
	}

	/** Sello de la firma como lo verifica XAdESServerVerifier: impl&iacute;cito en 1.3.2, con Include en 1.2.2 */
	private static ResultVerifyTimeStampInfo verifySignatureTimeStamp(SignedDoc read, long dataType) {
		// Only the first signature time-stamp is checked.
		Object ts = XAdESExtractor.getInstance(dataType).getSignatureTimeStampList(read.getSignature(0)).get(0);
		// For 1.3.2 the JAXBElement is unwrapped before the typed check. Other versions go through
		// the generalized check, which also needs dataType.
		if (dataType == 10L)
			return TimeStampWrapper.verifySignatureTimeStamp((XAdESTimeStampType) ((JAXBElement) ts).getValue(), read, 0, true);
		return TimeStampWrapper.verifyTimeStampGeneralized(0, ts, read, dataType, true);
	}

	/** Firma enveloped del subtipo pedido */
	private static String sign(long dataType, int subType) throws Exception {
		ParamsSignXAdESParsedInfo params = new ParamsSignXAdESParsedInfo();
		params.setDataType(Long.valueOf(dataType));
		params.setSignType(0);
		params.setSignSubType(subType);
		params.setDigestAlgorithm(Long.valueOf(15L));
		params.setIncludePolicy(false);
		SignedDoc sDoc = new SignedDoc("DIGIDOC-XML", "1.3", 1, Long.valueOf(dataType));
		sDoc.setEncoding("UTF-8");
		// The signed document is enveloped and has a prefixed child whose text the archive test
		// later changes.
		sDoc.setOriginalDocument(XMLUtil.getDOMParser().parse(new ByteArrayInputStream("<doc xmlns:p=\"urn:p\"><p:a>hola</p:a></doc>".getBytes("UTF-8"))));
		// Data files must be generated without error before generateSignature can run.
		assertFalse(sDoc.generateDataFiles(params, XMLUtil.getDOMParser()).getResultInfo().getError());
		ArrayList certs = new ArrayList();
		certs.add(cert);
		ResultInfo result = sDoc.generateSignature(params, certs, cert, keyPair.getPrivate(), null, false, null, null, null, 0, true, null).getResultInfo();
		assertFalse(result.toString(), result.getError());
		// The version-specific server class adds the stamp and returns the text that read parses.
		if (dataType == 5L)
			return XAdESServer122.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
		return XAdESServer132.updateSignatureWithCS(params, params, null, sDoc, sDoc.getSignature(0), "UTF-8");
	}

	private static SignedDoc read(String signed, long dataType) throws Exception {
		// The signed string is re-encoded as UTF-8 before it is parsed.
		return new SAXDigiDocFactory(true).readSignedDoc(signed.getBytes("UTF-8"), dataType, null);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads until -1, with a 4096-byte buffer for the HTTP request body.
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
