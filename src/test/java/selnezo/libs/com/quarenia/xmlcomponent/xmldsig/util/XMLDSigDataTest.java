package selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.TestCertificates;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.impl.XMLDsigDALImpl;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;

/**
 * Firmas de XMLDSigData comprobadas con xmlsec sin el componente y leidas con el DAL.
 */
public class XMLDSigDataTest {

	private static final String DOC = "<doc xmlns:p=\"urn:p\"><p:a Id=\"a1\">hola</p:a><b>texto</b></doc>";

	private static KeyPair kp1, kp2;
	private static X509Certificate cert1, cert2;

	@BeforeClass
	public static void keys() throws Exception {
		Date now = new Date();
		kp1 = TestCertificates.keyPair();
		kp2 = TestCertificates.keyPair();
		cert1 = TestCertificates.certificate(kp1, "Firmante 1", new Date(now.getTime() - TestCertificates.DAY), new Date(now.getTime() + TestCertificates.DAY), 0, false);
		cert2 = TestCertificates.certificate(kp2, "Firmante 2", new Date(now.getTime() - TestCertificates.DAY), new Date(now.getTime() + TestCertificates.DAY), 0, false);
		new XMLDSigData();
		Constants.setSignatureSpecNSprefix("ds");
	}

	private static ParamsSignXMLInfo params(boolean enveloped, boolean detached, boolean sequential) {
		ParamsSignXMLInfo p = new ParamsSignXMLInfo();
		p.setDataType(Long.valueOf(2));
		p.setEnveloped(enveloped);
		p.setDetached(detached);
		p.setSequential(sequential);
		p.setIncludeSignDate(true);
		p.setIncludeSubjectKeyIdentifier(true);
		return p;
	}

	private static Document sign(ParamsSignXMLInfo p, X509Certificate cert, PrivateKey key, boolean includeCert) throws Exception {
		Vector included = new Vector();
		if (includeCert)
			included.add(new X509Certificate[] { cert });
		String b64 = new XMLDSigData().signXml(null, null, "UTF-8", new X509Certificate[] { cert }, included, new PrivateKey[] { key }, "SHA-256", p,
				new ResultAddXMLDSig(null, null)).getSignedDataInBase64();
		return XMLUtil.getDOMParser().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(b64)));
	}

	private static byte[] bytes(Document doc) throws Exception {
		return XMLUtil.nodeToBytesExactly(doc.getDocumentElement(), "UTF-8");
	}

	/** xmlsec sola, con un resolvedor de prueba para los datos externos */
	private static boolean plainVerify(Element signature, final byte[] external) throws Exception {
		return plainVerify(signature, external, null);
	}

	private static boolean plainVerify(Element signature, final byte[] external, X509Certificate cert) throws Exception {
		XMLSignature sig = new XMLSignature(signature, "");
		if (external != null)
			sig.addResourceResolver(new ResourceResolverSpi() {
				public boolean engineCanResolve(Attr uri, String base) {
					return uri == null || !uri.getNodeValue().startsWith("#");
				}

				public XMLSignatureInput engineResolve(Attr uri, String base) {
					return new XMLSignatureInput(external);
				}
			});
		return sig.checkSignatureValue((cert != null) ? cert : sig.getKeyInfo().getX509Certificate());
	}

	private static XMLDsigDAL dal(XMLDSigData data, int i) {
		XMLDsigDAL dal = new XMLDsigDALImpl();
		dal.obtainContext(data.getDocument());
		dal.setNode((Element) data.getSignature(i));
		return dal;
	}

	@Test
	public void envelopedParallelCosignAndTamper() throws Exception {
		ParamsSignXMLInfo p = params(true, false, false);
		p.setDataInDEREncoding(DOC.getBytes("UTF-8"));
		Document signed = sign(p, cert1, kp1.getPrivate(), true);
		assertTrue(plainVerify((Element) signed.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0), null));

		// Cofirma en paralelo sin certificado en el KeyInfo (emisor y numero de serie)
		ParamsSignXMLInfo co = params(true, false, false);
		co.setSignedDataInDEREncoding(bytes(signed));
		XMLDSigData data = XMLDSigData.getInstance(new String(bytes(sign(co, cert2, kp2.getPrivate(), false)), "UTF-8"), null);
		assertEquals(2, data.numeroFirmas());
		assertEquals(DOC, data.getData());

		XMLDsigDAL first = dal(data, 0);
		assertEquals(cert1, first.getCertificate());
		assertNotNull(first.getSignatureDate());
		assertTrue(Math.abs(first.getSignatureDate().getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(first.checkSignatureWithKeyInfo(false));
		XMLDsigDAL second = dal(data, 1);
		assertFalse(second.existCertificate());
		assertEquals(cert2.getSerialNumber(), second.getSerialNumber());
		assertEquals(cert2.getIssuerX500Principal(), new javax.security.auth.x500.X500Principal(second.getIssuer()));
		assertNotNull(second.getSubjecKeyIdentifier());
		assertTrue(plainVerify((Element) data.getSignature(0), null));
		assertTrue(plainVerify((Element) data.getSignature(1), null, cert2));

		// Documento cambiado: ninguna firma es valida
		Element a = (Element) data.getDocument().getElementsByTagNameNS("urn:p", "a").item(0);
		a.setTextContent("adios");
		assertFalse(dal(data, 0).checkSignatureWithKeyInfo(false));
		assertTrue(dal(data, 0).checkSignatureWithKeyInfo(true));
		assertFalse(plainVerify((Element) data.getSignature(0), null));
	}

	@Test
	public void envelopingAndNested() throws Exception {
		ParamsSignXMLInfo p = params(false, false, false);
		p.setDataInDEREncoding(DOC.getBytes("UTF-8"));
		Document signed = sign(p, cert1, kp1.getPrivate(), true);
		assertTrue(plainVerify(signed.getDocumentElement(), null));

		ParamsSignXMLInfo nested = params(false, false, true);
		nested.setSignedDataInDEREncoding(bytes(signed));
		Document outer = sign(nested, cert2, kp2.getPrivate(), true);
		assertTrue(plainVerify(outer.getDocumentElement(), null));

		XMLDSigData level1 = XMLDSigData.getInstance(new String(bytes(outer), "UTF-8"), null);
		assertEquals(1, level1.numeroFirmas());
		assertEquals(cert2, dal(level1, 0).getCertificate());
		XMLDSigData level2 = XMLDSigData.getInstance((String) level1.getData(), null);
		assertEquals(DOC, level2.getData());
		assertTrue(dal(level2, 0).checkSignatureWithKeyInfo(false));
		assertTrue(dal(level1, 0).checkNode((Element) level1.getSignature(0), bytes(signed), null));
	}

	@Test
	public void detachedDataAndDigest() throws Exception {
		byte[] data = "datos binarios \u0001\u0002".getBytes("UTF-8");
		ParamsSignXMLInfo p = params(false, true, false);
		p.setDataInDEREncoding(data);
		p.setOverrideUri("file:///datos.bin");
		Document signed = sign(p, cert1, kp1.getPrivate(), true);
		assertTrue(plainVerify(signed.getDocumentElement(), data));
		XMLDSigData parsed = XMLDSigData.getInstance(new String(bytes(signed), "UTF-8"), null);
		assertNull(parsed.getData());
		XMLDsigDAL dal = dal(parsed, 0);
		dal.setDataDetached(data);
		assertTrue(dal.checkSignatureWithKeyInfo(false));
		dal = dal(parsed, 0);
		dal.setDataDetached("otros datos".getBytes("UTF-8"));
		assertFalse(dal.checkSignatureWithKeyInfo(false));

		// Resumen calculado por quien llama
		ParamsReferenceInfo ref = new ParamsReferenceInfo();
		ref.setReferenceUri("http://127.0.0.1/datos.bin");
		ref.setDigestAlgorithm(Long.valueOf(15));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		ref.setDigestValueInDEREncoding(digest);
		ParamsSignXMLInfo byHash = params(false, true, false);
		byHash.setUseDigestValue(true);
		byHash.setReferenceToSign(new ParamsReferenceInfo[] { ref });
		signed = sign(byHash, cert1, kp1.getPrivate(), true);
		assertTrue(plainVerify(signed.getDocumentElement(), data));
		dal = dal(XMLDSigData.getInstance(new String(bytes(signed), "UTF-8"), null), 0);
		dal.setHashValue(digest);
		assertTrue(dal.checkSignatureWithKeyInfo(false));
		dal.setHashValue(MessageDigest.getInstance("SHA-256").digest("otros".getBytes("UTF-8")));
		assertFalse(dal.checkSignatureWithKeyInfo(false));
	}
}
