/*
 * Supports the XML encryption code with parsing, serialization and DOM editing helpers. DOM
 * parsing uses the static sharedBuilder, which configureDocumentBuilder replaces with a fresh
 * builder at each parseDocumentOptions or parseFragment call just before reading it, so concurrent
 * callers share one field. Elements are found by XPath on an id, Id or ID attribute and then
 * replaced or refilled with imported nodes. The SAX parseStream variants can capture the prolog
 * for the handler, and two methods translate between algorithm names and XML Encryption URIs.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;

public final class XmlUtil {
	/**
	 * Holds the builder from the latest configureDocumentBuilder call.
	 */
	private static DocumentBuilder sharedBuilder = null;

	public static SAXParser createSaxParser() throws SAXException, SAXNotSupportedException, SAXNotRecognizedException,
			ParserConfigurationException {
		boolean namespaceAware = false;
		boolean validating = false;
		boolean loadExternalDtd = false;
		boolean useSchema = false;
		boolean fullSchemaChecking = false;
		SAXParserFactory parserFactory = createSaxParserFactory(namespaceAware, validating, loadExternalDtd, useSchema, fullSchemaChecking);
		SAXParser saxParser = parserFactory.newSAXParser();
		return saxParser;
	}

	// the flags are ignored: every feature is always switched off
	private static SAXParserFactory createSaxParserFactory(boolean namespaceAware, boolean validating, boolean load_external_dtd,
			boolean schema, boolean full_schema_checking) throws SAXNotSupportedException, SAXNotRecognizedException, ParserConfigurationException {
		// setFeature can throw SAXNotRecognizedException when the JAXP implementation does not
		// know these Apache feature names.
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setNamespaceAware(false);
		String feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
		parserFactory.setFeature(feature, false);
		String feature_schema = "http://apache.org/xml/features/validation/schema";
		String feature_sfc = "http://apache.org/xml/features/validation/schema-full-checking";
		String feature_duplicate_att_def = "http://apache.org/xml/features/validation/warn-on-duplicate-attdef";
		parserFactory.setFeature(feature_schema, false);
		parserFactory.setFeature(feature_sfc, false);
		parserFactory.setFeature(feature_duplicate_att_def, false);
		// With namespace processing off, handlers see qualified names such as "xenc:EncryptedData"
		// exactly as written.
		parserFactory.setFeature("http://xml.org/sax/features/namespaces", false);
		return parserFactory;
	}

	/**
	 * Case-insensitive substring match. The key size comes from the first of 128, 192 and 256
	 * found, in that order, and AES without one of them maps to AES-128; "3DES" or "DES3" maps to
	 * triple DES. For example "aes-256" gives the aes256-cbc URI, and anything else gives null.
	 */
	public static String getXmlencAlgorithmUri(String algorithm) {
		String uc_algo = algorithm.toUpperCase();
		if (uc_algo.indexOf("AES") >= 0) {
			if (uc_algo.indexOf("128") >= 0)
				return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
			if (uc_algo.indexOf("192") >= 0)
				return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
			if (uc_algo.indexOf("256") >= 0)
				return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
			else
				return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
		}
		if (uc_algo.indexOf("3DES") >= 0 || uc_algo.indexOf("DES3") >= 0)
			return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		else
			return null;
	}

	public static String extractEncoding(byte rawXml[], String defaultEncoding) {
		String encoding = defaultEncoding;
		try {
			// ISO-8859-1 maps each byte to one char, so the ASCII declaration can be read before
			// the real encoding is known.
			String xml = new String(rawXml, "ISO-8859-1");
			String decl_required = "<?xml";
			int start_decl = xml.toLowerCase().indexOf(decl_required);
			if (start_decl == -1)
				return encoding;
			// The declaration runs up to the first "?>". If that is missing, indexOf gives -1,
			// substring throws and the method returns null.
			String enc_decl = xml.substring(start_decl, xml.toLowerCase().indexOf("?>"));
			String enc_required = "encoding";
			int enc = -1;
			enc = enc_decl.toLowerCase().indexOf(enc_required);
			if (start_decl == -1 || enc == -1 || enc <= start_decl)
				return encoding;
			// enc + 8 skips the word "encoding", so the first double quote after it opens the
			// value: encoding="UTF-8" yields UTF-8.
			int enc_start = enc_decl.indexOf("\"", enc + 8);
			int enc_end = enc_decl.indexOf("\"", enc_start + 1);
			if (enc_start != -1 && enc_end != -1 && enc_start < enc_end) {
				encoding = enc_decl.substring(enc_start + 1, enc_end);
			} else {
				// the value is quoted with apostrophes instead
				int quote_start = enc_decl.indexOf("'", enc + 8);
				int quote_end = enc_decl.indexOf("'", quote_start + 1);
				encoding = enc_decl.substring(quote_start + 1, quote_end);
			}
			return encoding;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Builds sharedBuilder from a new factory on every call. Validating mode asks for W3C XML
	 * Schema through the JAXP schemaLanguage attribute, and parse errors go to an XmlErrorHandler.
	 */
	private static void configureDocumentBuilder(boolean validating, boolean ignoreExternalEntities, boolean namespaceAware)
			throws ParserConfigurationException {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setNamespaceAware(namespaceAware);
		builderFactory.setValidating(validating);

		if (validating) {
			try {
				builderFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			} catch (IllegalArgumentException e) {
				// the parser does not support schema validation
			}
		}
		sharedBuilder = builderFactory.newDocumentBuilder();
		ErrorHandler errHandler = new XmlErrorHandler();
		sharedBuilder.setErrorHandler(errHandler);
		if (ignoreExternalEntities)
			sharedBuilder.setEntityResolver(new EmptyEntityResolver());
	}

	/**
	 * Both parameters are unused: parsing is always non-validating, ignores external entities and
	 * is namespace-aware.
	 */
	private static void initDocumentBuilder(boolean validate, boolean loadDtd) throws ParserConfigurationException {
		configureDocumentBuilder(false, true, true);
	}

	/**
	 * namespaceAware is passed on, but parseDocumentOptions configures the builder as
	 * namespace-aware in every case.
	 */
	public static Document parseDocument(byte rawXml[], boolean namespaceAware, boolean ignoreExternalEntities, String encoding)
			throws Exception {
		boolean validating = false;
		return parseDocumentOptions(rawXml, validating, ignoreExternalEntities, namespaceAware, encoding);
	}

	private static Document parseDocumentOptions(byte rawXml[], boolean validating, boolean ignoreExternalEntities, boolean namespaceAware,
			String encoding) throws Exception {
		configureDocumentBuilder(validating, ignoreExternalEntities, true);
		return parseDocumentStream(sharedBuilder, new ByteArrayInputStream(rawXml), encoding);
	}

	/**
	 * Joins the text and CDATA children that are not whitespace-only, kept untrimmed, with each
	 * child element as serializeXml renders it; comments and processing instructions are skipped.
	 */
	public static String serializeChildren(Node elem) throws IOException {
		StringBuffer output = new StringBuffer();
		for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (!child.getNodeValue().trim().equals(""))
					output.append(child.getNodeValue());
				continue;
			}
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element childElem = (Element) child;
			output.append(serializeXml(childElem, false));
		}

		return output.toString();
	}

	/** Texto (o valor de atributo entre comillas dobles) con los caracteres reservados de XML como referencias. */
	public static String escape(String text, boolean attribute) {
		// '&' is replaced first so the ampersands added by the later replacements are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;");
		return attribute ? escaped.replace("\"", "&quot;") : escaped;
	}

	public static String serializeNode(Node node) throws IOException {
		return serializeXml(node, false);
	}

	/**
	 * Pretty-prints with three-space indentation, no line wrapping (width 0) and the system line
	 * separator. Because of the cast, any node that is not an Element throws ClassCastException.
	 */
	public static String serializeXml(Node node, boolean preserveSpace) throws IOException {
		OutputFormat format = new OutputFormat();
		format.setLineSeparator(System.getProperty("line.separator"));
		format.setMethod("xml");
		format.setIndenting(true);
		format.setIndent(3);
		format.setLineWidth(0);
		format.setPreserveSpace(preserveSpace);
		StringWriter writer;
		XMLSerializer serializer = new XMLSerializer(writer = new StringWriter(), format);
		serializer.asDOMSerializer();
		serializer.serialize((Element) node);
		String xml = writer.toString();
		// drop the XML declaration line
		xml = xml.substring(xml.indexOf("\n") + 1, xml.length());
		return xml;
	}

	/**
	 * The new node is deep-imported so it can be attached to doc. Returns the appended copy, or
	 * null when no element carries the id.
	 */
	public static Node replaceContentById(Document doc, Node newElem, String id) throws TransformerException {
		Node imported = doc.importNode(newElem, true);
		Node elem = findElementById(doc, id);
		if (elem != null) {
			NodeList children = elem.getChildNodes();
			// The child list is live, so removing item(0) until the length reaches 0 empties it.
			while (0 < children.getLength())
				elem.removeChild(children.item(0));

			return elem.appendChild(imported);
		} else {
			return null;
		}
	}

	/**
	 * Tries the attribute names id, Id and ID in that order and returns the first match in
	 * document order. The paths start with //, so the whole document is searched whatever node
	 * root is.
	 */
	private static Node findElementById(Node root, String id) throws TransformerException {
		Element elem = (Element) XPathAPI.selectSingleNode(root, "//*[@id=" + toXPathLiteral(id) + "]");
		if (elem == null)
			elem = (Element) XPathAPI.selectSingleNode(root, "//*[@Id=" + toXPathLiteral(id) + "]");
		if (elem == null)
			elem = (Element) XPathAPI.selectSingleNode(root, "//*[@ID=" + toXPathLiteral(id) + "]");
		return elem;
	}

	public static Node findElementById(Document doc, String id) throws TransformerException {
		Element root = doc.getDocumentElement();
		Element elem = (Element) XPathAPI.selectSingleNode(root, "//*[@id=" + toXPathLiteral(id) + "]");
		if (elem == null)
			elem = (Element) XPathAPI.selectSingleNode(root, "//*[@Id=" + toXPathLiteral(id) + "]");
		if (elem == null)
			elem = (Element) XPathAPI.selectSingleNode(root, "//*[@ID=" + toXPathLiteral(id) + "]");
		return elem;
	}

	// XPath 1.0 has no escapes, so a value holding both quote kinds is built with concat()
	private static String toXPathLiteral(String value) {
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		// For a'b"c this yields concat('a',"'",'b"c'), joining single-quoted pieces with a
		// double-quoted apostrophe.
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	/**
	 * Returns the original element that was taken out, as replaceChild does, or null when no
	 * element has the id.
	 */
	public static Node replaceElementById(Document doc, Node newElem, String id) throws TransformerException {
		Node imported = doc.importNode(newElem, true);
		Node elem = findElementById(doc, id);
		if (elem != null)
			return elem.getParentNode().replaceChild(imported, elem);
		else
			return null;
	}

	/**
	 * Returns the decoded text before the first "<" plus the root's tag name, such as the
	 * declaration and comments, or "" when that text is absent.
	 */
	public static String getPrefixBeforeRoot(Document doc, byte rawXml[], String encoding) throws UnsupportedEncodingException {
		Element root = doc.getDocumentElement();
		String rootName = root.getTagName();
		String xml = new String(rawXml, encoding);
		int root_location = xml.indexOf("<" + rootName);
		if (root_location < 0)
			return "";
		else
			return xml.substring(0, root_location);
	}

	public static boolean isEncryptedData(Node encryptedDataElem) {
		if (!encryptedDataElem.getNodeName().equals("xenc:EncryptedData") && !encryptedDataElem.getNodeName().equals("EncryptedData"))
			return false;
		else
			return true;
	}

	public static NodeList getEncryptedDataElements(Document doc) {
		NodeList list = doc.getElementsByTagName("xenc:EncryptedData");
		// Unprefixed elements are searched for only when no "xenc:" ones exist, so a document with
		// both kinds returns only the prefixed ones.
		if (list == null || list.getLength() == 0)
			list = doc.getElementsByTagName("EncryptedData");
		return list;
	}

	public static void replaceNode(Document doc, Node newNode, Node nodeToReplace) {
		Node importedNode = doc.importNode(newNode, true);
		nodeToReplace.getParentNode().replaceChild(importedNode, nodeToReplace);
	}

	/**
	 * Empties elem, then parses newXml, decoded with encoding, as a fragment. Appending a fragment
	 * child moves it out of the fragment, so taking item(0) until the list is empty moves every
	 * node.
	 */
	public static void replaceChildrenWithXml(Document doc, Node elem, byte newXml[], String encoding) throws Exception {
		NodeList childNodes = elem.getChildNodes();
		while (0 < childNodes.getLength())
			elem.removeChild(childNodes.item(0));

		DocumentFragment newFrag = parseFragment(doc, new String(newXml, encoding), encoding);
		while (0 < newFrag.getChildNodes().getLength())
			elem.appendChild(newFrag.getChildNodes().item(0));

	}

	/**
	 * Rebuilds sharedBuilder, parses the text inside a temporary wrapper element, imports that
	 * element into doc and moves its children into a new fragment. The input is a character
	 * stream, so encoding has no effect on how it is read.
	 */
	private static DocumentFragment parseFragment(Document doc, String fragment, String encoding) throws Exception {
		configureDocumentBuilder(false, true, true);
		// wrap in a temporary root so that several top-level nodes can be parsed
		StringBuffer buf = new StringBuffer();
		String openTag = "<fragmentTemp>";
		String closeTag = "</fragmentTemp>";
		buf.append(openTag);
		buf.append(fragment);
		buf.append(closeTag);
		DocumentBuilder builder = sharedBuilder;
		StringReader reader = new StringReader(buf.toString());
		Document newDom = parseDocumentReader(builder, reader, encoding);
		Element newElem = newDom.getDocumentElement();
		newElem = (Element) doc.importNode(newElem, true);
		DocumentFragment newFrag = doc.createDocumentFragment();
		while (newElem.hasChildNodes())
			newFrag.appendChild(newElem.removeChild(newElem.getFirstChild()));
		return newFrag;
	}

	/**
	 * Exact-match inverse of getXmlencAlgorithmUri for the block ciphers, plus the two RSA key
	 * transport URIs; any other value gives null.
	 */
	public static String algorithmUriToName(String algorithmUri) {
		if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algorithmUri))
			return "AES/128";
		if ("http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algorithmUri))
			return "AES/192";
		if ("http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algorithmUri))
			return "AES/256";
		if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algorithmUri))
			return "3DES/CBC";
		if ("http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algorithmUri))
			return "RSA";
		if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algorithmUri))
			return "RSA/OAEP";
		else
			return null;
	}

	/**
	 * Buffering supplies the mark and reset that readProlog needs. The prolog is stored on the
	 * handler before parsing starts, so it is there from the first callback.
	 */
	public static void parseStream(SAXParser parser, InputStream xmlStream, String encoding, CipherWritingHandler handler) throws SAXException,
			IOException {
		xmlStream = new BufferedInputStream(xmlStream);
		handler.prolog = readProlog(xmlStream, encoding);
		InputSource source = new InputSource();
		source.setEncoding(encoding);
		source.setByteStream(xmlStream);
		parser.parse(source, handler);
	}

	public static void parseStream(SAXParser parser, InputStream xmlStream, String encoding, DecryptingHandler handler) throws SAXException,
			IOException {
		xmlStream = new BufferedInputStream(xmlStream);
		handler.prolog = readProlog(xmlStream, encoding);
		InputSource source = new InputSource();
		source.setEncoding(encoding);
		source.setByteStream(xmlStream);
		parser.parse(source, handler);
	}

	public static void parseStream(SAXParser parser, InputStream xmlStream, String encoding, CipherValueHandler handler) throws SAXException,
			IOException {
		InputSource source = new InputSource();
		source.setEncoding(encoding);
		source.setByteStream(xmlStream);
		parser.parse(source, handler);
	}

	/** El texto que precede al elemento raiz (declaracion XML, comentarios...), leido sin consumir el flujo. */
	private static String readProlog(InputStream markableStream, String encoding) throws IOException {
		// Only the first 8192 bytes are examined; if no root tag starts within them, the prolog is
		// "".
		byte[] head = new byte[8192];
		markableStream.mark(head.length);
		// readNBytes fills the buffer or stops at end of stream. It stays within the mark limit,
		// so reset returns the stream to its start.
		int read = markableStream.readNBytes(head, 0, head.length);
		markableStream.reset();
		String text = new String(head, 0, read, encoding);
		// The first '<' not followed by '?' or '!' starts the root, so the declaration, comments
		// and DOCTYPE stay in the prolog.
		java.util.regex.Matcher root = java.util.regex.Pattern.compile("<[^?!]").matcher(text);
		return root.find() ? text.substring(0, root.start()) : "";
	}

	public static Document parseDocumentStream(DocumentBuilder builder, InputStream stream, String encoding) throws SAXException, IOException {
		InputSource source = new InputSource();
		source.setEncoding(encoding);
		source.setByteStream(stream);
		return builder.parse(source);
	}

	private static Document parseDocumentReader(DocumentBuilder builder, Reader reader, String encoding) throws SAXException, IOException {
		InputSource source = new InputSource();
		source.setEncoding(encoding);
		source.setCharacterStream(reader);
		return builder.parse(source);
	}

	public XmlUtil() {
	}

}
