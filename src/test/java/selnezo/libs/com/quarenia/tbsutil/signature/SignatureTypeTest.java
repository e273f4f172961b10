/*
 * Checks signature type detection on Base64 input and the highest XMLDSig subtype on raw XML.
 * SIGNATURE is a minimal ds:Signature whose %s slot takes extra children such as ds:Object. doc
 * places that signature in a document with a non-ASCII character, encoded as UTF-8.
 */
package selnezo.libs.com.quarenia.tbsutil.signature;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class SignatureTypeTest {

	private static final String SIGNATURE = "<ds:Signature xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Sig1\">"
			+ "<ds:SignedInfo><ds:Reference URI=\"\"><ds:DigestValue>AAAA</ds:DigestValue></ds:Reference></ds:SignedInfo>"
			+ "<ds:SignatureValue>AAAA</ds:SignatureValue>%s</ds:Signature>";

	private static String doc(String inSignature) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><data>\u00f1</data>"
				+ String.format(SIGNATURE, inSignature) + "</doc>";
	}

	private static String b64(String s) {
		// MIME Base64 breaks lines every 76 characters, so the detector must accept line breaks in
		// its input.
		return Base64.getMimeEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void detectsTheSignatureTypeFromTheData() {
		assertEquals("XMLDSIG", SignatureType.getSignatureType(b64(doc(""))));
		String xades = "<ds:Object><xades:QualifyingProperties xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\" Target=\"#Sig1\">"
				+ "<xades:SignedProperties/></xades:QualifyingProperties></ds:Object>";
		// A QualifyingProperties element in the signature's ds:Object turns XMLDSIG into XADES.
		assertEquals("XADES", SignatureType.getSignatureType(b64(doc(xades))));
		assertEquals("NOSIGNED", SignatureType.getSignatureType(b64("<doc><data>texto</data></doc>")));
		// Both undecodable Base64 and decodable non-XML give FAILED, whereas valid XML without a
		// signature gives NOSIGNED.
		assertEquals("FAILED", SignatureType.getSignatureType("esto no es base64!"));
		assertEquals("FAILED", SignatureType.getSignatureType(b64("texto plano, no XML")));
	}

	@Test
	public void maxXMLDSigSubTypeIsThreeOnlyWithATimeStamp() {
		String stamped = "<ds:Object><ds:SignatureProperties><ds:SignatureProperty Id=\"SignatureTimeStamp-Sig1\" Target=\"#Sig1\">"
				+ "<xc:EncapsulatedTimeStamp xmlns:xc=\"urn:x\">MIIB</xc:EncapsulatedTimeStamp></ds:SignatureProperty></ds:SignatureProperties></ds:Object>";
		String dated = "<ds:Object><ds:SignatureProperties><ds:SignatureProperty Id=\"TimeStamp\" Target=\"#Sig1\">"
				+ "<xc:SigningTime xmlns:xc=\"urn:x\">2026-12-10T10:00:00Z</xc:SigningTime></ds:SignatureProperty></ds:SignatureProperties></ds:Object>";
		// Takes raw XML, not Base64. Only an EncapsulatedTimeStamp gives 3; a SigningTime alone,
		// no properties, or unparsable text all give 0 without an exception.
		assertEquals(3, SignatureTypeGetter.getMaxXMLDSigSubTypeByData(doc(stamped)));
		assertEquals(0, SignatureTypeGetter.getMaxXMLDSigSubTypeByData(doc(dated)));
		assertEquals(0, SignatureTypeGetter.getMaxXMLDSigSubTypeByData(doc("")));
		assertEquals(0, SignatureTypeGetter.getMaxXMLDSigSubTypeByData("no es XML"));
	}
}
