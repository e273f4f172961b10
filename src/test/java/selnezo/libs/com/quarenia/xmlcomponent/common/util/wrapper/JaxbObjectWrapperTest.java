/*
 * Round-trips a XAdES 1.3.2 enveloping signature through the JAXB classes. XML text is parsed to
 * DOM, unmarshalled with JaxbObjectWrapper's context into SignatureType, inspected through the
 * generated getters, UtilXMLDSig and XAdESExtractor, and then marshalled back with chosen prefixes
 * and an encoding. The output is parsed again to check prefixes, namespaces and text. Further
 * cases cover the empty prefix, characters the target encoding cannot hold, and an unknown charset
 * name.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util.UtilXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.CertIDType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.QualifyingPropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.SignedSignaturePropertiesType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor;

public class JaxbObjectWrapperTest {

	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * The digest algorithm URI is built by appending to the XMLDSig namespace constant.
	 */
	private static final String SHA1 = DS + "sha1";

	/** XAdES-BES 1.3.2 enveloping signature, XMLDSig as default namespace, XAdES with prefix "xa" */
	private static String besSignature(String certDigestB64) {
		// XMLDSig is the default namespace here. The first Reference carries an XPath transform
		// whose text must survive the round trip, and only the CertDigest value varies between
		// callers.
		return "<Signature xmlns=\"" + DS + "\" Id=\"Sig1\"><SignedInfo>"
				+ "<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
				+ "<SignatureMethod Algorithm=\"" + DS + "rsa-sha1\"/>"
				+ "<Reference URI=\"#Obj1\"><Transforms><Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\">"
				+ "<XPath>not(ancestor-or-self::Signature)</XPath></Transform></Transforms>"
				+ "<DigestMethod Algorithm=\"" + SHA1 + "\"/><DigestValue>AAEC</DigestValue></Reference>"
				+ "<Reference URI=\"#SP1\" Type=\"http://uri.etsi.org/01903#SignedProperties\">"
				+ "<DigestMethod Algorithm=\"" + SHA1 + "\"/><DigestValue>AwQF</DigestValue></Reference></SignedInfo>"
				+ "<SignatureValue Id=\"SV1\">BgcI</SignatureValue>"
				+ "<Object Id=\"Obj1\"><doc>Jim\u00e9nez</doc></Object>"
				+ "<Object><xa:QualifyingProperties xmlns:xa=\"" + XADES + "\" Target=\"#Sig1\"><xa:SignedProperties Id=\"SP1\">"
				+ "<xa:SignedSignatureProperties><xa:SigningTime>2024-03-05T10:11:12Z</xa:SigningTime>"
				+ "<xa:SigningCertificate><xa:Cert><xa:CertDigest><DigestMethod Algorithm=\"" + SHA1 + "\"/>"
				+ "<DigestValue>" + certDigestB64 + "</DigestValue></xa:CertDigest>"
				+ "<xa:IssuerSerial><X509IssuerName>CN=Test CA,O=Jim\u00e9nez</X509IssuerName><X509SerialNumber>4660</X509SerialNumber>"
				+ "</xa:IssuerSerial></xa:Cert></xa:SigningCertificate></xa:SignedSignatureProperties></xa:SignedProperties>"
				+ "</xa:QualifyingProperties></Object></Signature>";
	}

	/**
	 * Namespace awareness is switched on because the assertions use getElementsByTagNameNS and
	 * getNamespaceURI, which need it.
	 */
	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * Unmarshalling a DOM element with the wrapper's shared context yields a JAXBElement, and its
	 * value is the signature object.
	 */
	private static SignatureType unmarshal(String xml) throws Exception {
		JAXBElement e = (JAXBElement) JaxbObjectWrapper.getJAXBContext().createUnmarshaller()
				.unmarshal(parse(xml.getBytes("UTF-8")).getDocumentElement());
		return (SignatureType) e.getValue();
	}

	@Test
	public void readsXAdESBesAndWritesItBackWithTheChosenPrefixes() throws Exception {
		// The SHA-1 digest of a fixed string is written into the XML as base64. It is later
		// compared as raw bytes, which shows the base64 being decoded.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest("certificado".getBytes("UTF-8"));
		SignatureType sig = unmarshal(besSignature(java.util.Base64.getEncoder().encodeToString(digest)));

		assertTrue(sig instanceof SignatureTypeImpl);
		List<ReferenceType> refs = sig.getSignedInfo().getReference();
		assertEquals(2, refs.size());
		assertEquals("#Obj1", refs.get(0).getURI());
		assertEquals("http://uri.etsi.org/01903#SignedProperties", refs.get(1).getType());
		assertEquals("SV1", sig.getSignatureValue().getId());

		// The qualifying properties are found inside the second Object, even though XAdES uses the
		// prefix xa there.
		QualifyingPropertiesType qp = (QualifyingPropertiesType) UtilXMLDSig.getQualifyingProperties(sig);
		SignedSignaturePropertiesType ssp = qp.getSignedProperties().getSignedSignatureProperties();
		// The expected value is the SigningTime in the XML, expressed as epoch milliseconds in
		// UTC.
		assertEquals(1709633472000L, XAdESExtractor.getInstance(10L).getSigningTime(sig).toGregorianCalendar().getTimeInMillis());
		CertIDType cert = ssp.getSigningCertificate().getCert().get(0);
		assertArrayEquals(digest, cert.getCertDigest().getDigestValue());
		assertEquals(SHA1, cert.getCertDigest().getDigestMethod().getAlgorithm());
		assertEquals(4660, cert.getIssuerSerial().getX509SerialNumber().intValue());

		// Back to XML with ds/xades in ISO-8859-1: it re-parses, keeps the prefixes, the XPath and the text
		JAXBElement element = new ObjectFactory().createSignature(sig);
		// The signature is marshalled again, this time with the prefixes ds and xades in
		// ISO-8859-1.
		byte[] bytes = JaxbObjectWrapper.getBytes(element, "ds", "xades", "ISO-8859-1", 10L);
		Document doc = parse(bytes);
		Element root = doc.getDocumentElement();
		assertEquals("ds:Signature", root.getTagName());
		assertEquals(DS, root.getNamespaceURI());
		Element qpEl = (Element) doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
		assertEquals("xades:QualifyingProperties", qpEl.getTagName());
		// The DigestMethod nested in a xades element keeps the ds prefix, so each prefix follows
		// its namespace and not the parent element's prefix.
		assertEquals("ds:DigestMethod", ((Element) qpEl.getElementsByTagNameNS(DS, "DigestMethod").item(0)).getTagName());
		assertEquals("not(ancestor-or-self::Signature)", doc.getElementsByTagNameNS(DS, "XPath").item(0).getTextContent());
		// The accented text is representable in ISO-8859-1 and survives unchanged.
		assertEquals("Jim\u00e9nez", doc.getElementsByTagName("doc").item(0).getTextContent());
		// The output never contains the string v1.2.2, so no namespace of that version is
		// declared.
		assertFalse(new String(bytes, "ISO-8859-1").contains("v1.2.2"));

		// The text form has no XML declaration and is the same as the bytes' body
		String text = JaxbObjectWrapper.toString(element, "ds", "xades", "ISO-8859-1", 10L);
		assertTrue(text.startsWith("<ds:Signature"));
		// The bytes end with exactly the text form, so the two differ only in what precedes the
		// root.
		assertTrue(new String(bytes, "ISO-8859-1").endsWith(text));
	}

	@Test
	public void noPrefixWritesTheDefaultNamespaceAndCharactersOutsideTheEncodingAsReferences() throws Exception {
		SignatureType sig = unmarshal(besSignature("AAAA").replace("Jim\u00e9nez</doc>", "\u20ac</doc>"));
		// An empty first prefix makes XMLDSig the default namespace, while the second prefix still
		// applies to XAdES.
		String text = JaxbObjectWrapper.toString(new ObjectFactory().createSignature(sig), "", "xa", "ISO-8859-1", 10L);
		assertTrue(text, text.startsWith("<Signature "));
		assertTrue(text, text.contains("<xa:SigningTime>"));
		// The euro sign is outside ISO-8859-1, so it must appear as a character reference, written
		// either in decimal or in hex.
		assertTrue(text, text.contains("&#8364;") || text.contains("&#x20ac;"));
	}

	@Test(expected = java.io.UnsupportedEncodingException.class)
	public void unknownEncodingIsRejected() throws Exception {
		SignatureType sig = unmarshal(besSignature("AAAA"));
		// The charset name is checked when writing, and the expected exception ends the test.
		JaxbObjectWrapper.getBytes(new ObjectFactory().createSignature(sig), "ds", "xades", "NO-SUCH-CHARSET", 10L);
	}
}
