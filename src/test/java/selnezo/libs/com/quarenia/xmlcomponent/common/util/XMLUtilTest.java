/*
 * Tests XMLUtil's byte-level and DOM helpers: finding the encoding from a declaration, a
 * byte-order mark or a stream, exact serialisation of documents and single nodes, lookup and
 * replacement by an Id attribute, moving an XML header out of signing and verification parameters,
 * and DOCTYPE removal. Documents come from the library's own parser path, so the assertions
 * compare its own output character for character. The stream cases also check that nothing is
 * consumed.
 */
package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;

public class XMLUtilTest {

	/**
	 * Goes through getDOMParser and doInputSourceParse with UTF-8 bytes and the matching name, so
	 * the tests see what the library itself builds.
	 */
	private static Document parse(String xml) throws Exception {
		return XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
	}

	/**
	 * The seven-byte buffer forces several reads even on short inputs. The loop ends on 0 or -1,
	 * and these streams return that only at their end.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[7];
		int n;
		while ((n = is.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void encodingFromDeclarationBomOrDefault() throws Exception {
		assertEquals("ISO-8859-1", XMLUtil.getEncoding("<?xml version='1.0' encoding='ISO-8859-1'?><a/>".getBytes("US-ASCII"), "UTF-8"));
		assertEquals("UTF-8", XMLUtil.getEncoding(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '<', 'a', '/', '>' }, "ISO-8859-1"));
		// When both a byte-order mark and a declaration are present, the declared name UTF-16 is
		// returned rather than the byte order.
		assertEquals("UTF-16", XMLUtil.getEncoding("\uFEFF<?xml version=\"1.0\" encoding=\"UTF-16\"?><a/>".getBytes("UTF-16LE"), "UTF-8"));
		// There is neither a mark nor an encoding pseudo-attribute, yet the little-endian UTF-16
		// byte pattern gives UTF-16LE instead of the default.
		assertEquals("UTF-16LE", XMLUtil.getEncoding("<?xml version=\"1.0\"?><a/>".getBytes("UTF-16LE"), "UTF-8"));
		assertEquals("windows-1252", XMLUtil.getEncoding("<?xml version=\"1.0\"?><a/>".getBytes("US-ASCII"), "windows-1252"));
		// The one-argument overload gives UTF-8 here. An encoding attribute on an ordinary element
		// is not taken as a declaration.
		assertEquals("UTF-8", XMLUtil.getEncoding("<a encoding=\"ISO-8859-1\"/>".getBytes("US-ASCII")));
		assertEquals("ISO-8859-15", XMLUtil.getEncoding("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>\n<a/>", "UTF-8"));
	}

	@Test
	public void encodingFromStreamDoesNotConsumeIt() throws Exception {
		byte[] doc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00f1</a>".getBytes("ISO-8859-1");
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(doc));
		// BufferedInputStream supports mark/reset, so getEncoding can look ahead and rewind.
		// readAll must then still see every byte, including the Latin-1 one.
		assertEquals("ISO-8859-1", XMLUtil.getEncoding(bis, "UTF-8"));
		assertArrayEquals(doc, readAll(bis));

		// Sin mark/reset no se lee: codificacion por defecto y stream intacto
		InputStream noMark = new FilterInputStream(new ByteArrayInputStream(doc)) {
			// Only markSupported is overridden. Reads still reach the byte array, which is how the
			// test shows that nothing was consumed.
			public boolean markSupported() {
				return false;
			}
		};
		assertEquals("UTF-8", XMLUtil.getEncoding(noMark, "UTF-8"));
		assertArrayEquals(doc, readAll(noMark));
	}

	@Test
	public void exactSerialisationRoundTrip() throws Exception {
		// (el DOM guarda los atributos ordenados por nombre)
		String xml = "<!--antes--><ds:Root Id=\"r\" b=\"x &amp; &quot;y&quot;&#xA;\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "\n  <ds:Item>a &lt; b &gt; c &amp; d&#xD;</ds:Item><?pi data?><e><![CDATA[<raw>]]></e><empty></empty>\u00e1\u20ac</ds:Root>";
		// The expected text has no declaration, although one was parsed. The comment before the
		// root, the processing instruction, the CDATA section and character references such as the
		// attribute newline and text carriage return are all kept. The literal's attributes are
		// already in name order, which the equality needs.
		Document doc = parse("<?xml version=\"1.0\"?>" + xml);
		assertEquals(xml, XMLUtil.nodeToStringExactly(doc));

		// Un elemento suelto declara los prefijos de sus ascendientes que usa
		Element item = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Item").item(0);
		// Only the used namespace is added. The root's Id and b attributes are not carried over.
		assertEquals("<ds:Item xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">a &lt; b &gt; c &amp; d&#xD;</ds:Item>", XMLUtil.nodeToStringExactly(item));

		// En una codificacion sin el caracter se escribe como referencia
		String latin1 = new String(XMLUtil.nodeToBytesExactly(doc.getDocumentElement(), "ISO-8859-1"), "ISO-8859-1");
		assertTrue(latin1, latin1.endsWith("\u00e1&#x20AC;</ds:Root>"));
		// A null encoding gives UTF-8 bytes identical to the string form.
		assertEquals(XMLUtil.nodeToStringExactly(doc), new String(XMLUtil.nodeToBytesExactly(doc, null), "UTF-8"));
	}

	@Test
	public void elementByIdAndReplacement() throws Exception {
		// The keys are spelled Id, id and ID, and all three spellings are found.
		Document doc = parse("<r><a Id=\"uno\"><b id=\"dos\">x</b></a><c ID=\"tres\"/><d Id=\"x\"/></r>");
		assertEquals("b", XMLUtil.getElementById(doc, "dos").getNodeName());
		assertEquals("c", XMLUtil.getElementById(doc, "tres").getNodeName());
		assertNull(XMLUtil.getElementById(doc, "cuatro"));
		Element a = XMLUtil.getElementById(doc, "uno");
		// getNodeById searches only under the given element: b is inside a, while c, a sibling of
		// a, is not.
		assertSame(a.getFirstChild(), XMLUtil.getNodeById(a, "dos"));
		assertNull(XMLUtil.getNodeById(a, "tres"));
		// The value holds both an apostrophe and a double quote, and the attribute has a namespace
		// prefix.
		Document quotes = parse("<r><x xmlns:wsu=\"urn:u\" wsu:Id=\"a'b&quot;c\"/></r>");
		assertEquals("x", XMLUtil.getNodeById(quotes, "a'b\"c").getNodeName());

		Document other = parse("<n Id=\"dos\">nuevo</n>");
		XMLUtil.replaceNodeById(doc, other.getDocumentElement(), "dos");
		// The elements c and d, written as empty tags in the input, come back as start and end tag
		// pairs.
		assertEquals("<r><a Id=\"uno\"><n Id=\"dos\">nuevo</n></a><c ID=\"tres\"></c><d Id=\"x\"></d></r>", XMLUtil.nodeToStringExactly(doc));
		assertTrue(XMLUtil.isNodeContained(XMLUtil.getElementById(doc, "dos"), doc.getDocumentElement()));
	}

	@Test
	public void headerIsExtractedAndProcessingInstructionsRemoved() throws Exception {
		String header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<?xml-stylesheet href=\"a.xsl\"?>\n<!-- c -->\n";
		ParamsSignXMLInfo sign = new ParamsSignXMLInfo();
		sign.setDataInDEREncoding((header + "<root>\u00f1</root>").getBytes("ISO-8859-1"));
		// With both leading arguments null, the header is taken from the data held in sign.
		byte[] extracted = XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, null, sign);
		assertEquals(header, new String(extracted, "ISO-8859-1"));
		// Only the declaration is kept, joined directly to the root. The stylesheet instruction,
		// the comment and the newlines are removed.
		assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><root>\u00f1</root>", new String(sign.getDataInDEREncoding(), "ISO-8859-1"));
		assertEquals("ISO-8859-1", XMLUtil.getEncoding(sign.getDataInDEREncoding(), "UTF-8"));

		// Detached: los datos no forman parte del resultado y no se tocan
		ParamsSignXMLInfo detached = new ParamsSignXMLInfo();
		detached.setDetached(true);
		byte[] data = (header + "<root/>").getBytes("ISO-8859-1");
		detached.setDataInDEREncoding(data);
		assertEquals(0, XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, null, detached).length);
		// Detached parameters keep the very same array instance.
		assertSame(data, detached.getDataInDEREncoding());

		// Verificacion; datos no XML sin cabecera
		ParamsVerifyInfo verify = new ParamsVerifyInfo();
		verify.setDataInDEREncoding("<?xml version=\"1.0\"?><?pi?><s/>".getBytes("UTF-8"));
		assertEquals("<?xml version=\"1.0\"?><?pi?>", new String(XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, verify), "UTF-8"));
		assertEquals("<?xml version=\"1.0\"?><s/>", new String(verify.getDataInDEREncoding(), "UTF-8"));
		verify.setDataInDEREncoding(new byte[] { 1, 2, 3 });
		assertEquals(0, XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, verify).length);

		// De un stream se lee sin consumirlo
		byte[] doc = (header + "<root/>").getBytes("ISO-8859-1");
		BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(doc));
		// These parameters hold no data, so the header is read from the stream, which can still be
		// read in full afterwards.
		assertEquals(header, new String(XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(bis, null, new ParamsSignXMLInfo()), "ISO-8859-1"));
		assertArrayEquals(doc, readAll(bis));
	}

	@Test
	public void doctypeIsRemovedBeforeParsing() throws Exception {
		// The internal subset contains "]>" inside an entity value and "]" inside a comment, and
		// the whole DOCTYPE is still removed. The entity reference stays unexpanded.
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY e \"]>\"><!-- ] -->]><r>&e;</r>";
		assertEquals("<?xml version=\"1.0\"?><r>&e;</r>", XMLUtil.toWSSecurity(xml));
		String plain = "<r/>";
		// Input without a DOCTYPE comes back as the same instance.
		assertSame(plain, XMLUtil.toWSSecurity(plain));
	}
}
