package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import selnezo.libs.com.quarenia.commoncomponent.iface.factory.ResourceFetcherFactory;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;

/**
 * Utilidades XML del componente: codificaci&oacute;n de los documentos, an&aacute;lisis y
 * serializaci&oacute;n exacta, cabecera del documento (declaraci&oacute;n e instrucciones de
 * procesamiento), b&uacute;squeda de nodos por identificador, inserci&oacute;n de fragmentos, espacios
 * de nombres y constantes de XAdES.
 */
public class XMLUtil {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLUtil.class);

	/** Bytes que se leen del principio de un stream para obtener su codificaci&oacute;n o su cabecera */
	private static final int PEEK_LENGTH = 65536;

	/** Unidades (caracteres) en las que se busca la declaraci&oacute;n XML */
	private static final int DECLARATION_MAX_LENGTH = 1024;

	/** Atributo encoding de la declaraci&oacute;n XML */
	private static final Pattern ENCODING_PATTERN = Pattern.compile("\\sencoding\\s*=\\s*([\"'])([A-Za-z][A-Za-z0-9._:\\-]*)\\1");

	/** Declaraci&oacute;n de una entidad en el subconjunto interno del DTD */
	private static final Pattern ENTITY_DECLARATION_PATTERN = Pattern.compile("<!ENTITY\\s");

	/** Comentarios (para no tenerlos en cuenta al buscar declaraciones de entidades) */
	private static final Pattern COMMENT_PATTERN = Pattern.compile("<!--.*?-->", Pattern.DOTALL);

	/** Nombre del elemento con el que se envuelven los fragmentos para analizarlos */
	private static final String FRAGMENT_WRAPPER = "xmlComponentFragment";

	/** Clave del mensaje de error cuando el documento declara entidades */
	private static final String ENTITY_ERROR_KEY = "XMLCOMPONENT_CEAL_ENT";

	//----------------------------------------------------------------------------------------------------------
	//	C o d i f i c a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene la codificaci&oacute;n de un documento XML (UTF-8 si no la indica).
	 *
	 * @param data Documento
	 * @return Codificaci&oacute;n
	 * @see #getEncoding(byte[], String)
	 */
	public static String getEncoding(byte[] data) {
		return getEncoding(data, "UTF-8");
	}

	/**
	 * Obtiene la codificaci&oacute;n de un documento XML: la que indica la marca de orden de bytes
	 * (BOM) o, sin ella, la forma de los primeros bytes (UTF-16 sin BOM) o la declaraci&oacute;n XML.
	 * Con BOM UTF-16 se devuelve "UTF-16" (que lee el BOM); sin BOM, "UTF-16LE" o "UTF-16BE".
	 *
	 * @param data Documento
	 * @param defaultEncoding Codificaci&oacute;n si el documento no la indica
	 * @return Codificaci&oacute;n (tal como aparece en la declaraci&oacute;n)
	 */
	public static String getEncoding(byte[] data, String defaultEncoding) {
		if (data == null || data.length == 0)
			return defaultEncoding;
		Units units = Units.of(data);
		// UTF-16: with a BOM (offset 2) "UTF-16" is returned so the decoder consumes the BOM.
		// Without one, the byte order comes from which byte of the leading '<' is zero.
		if (units.unit == 2)
			return (units.offset == 2) ? "UTF-16" : (units.littleEndian ? "UTF-16LE" : "UTF-16BE");
		// A UTF-8 BOM decides the encoding even if the declaration names another one.
		if (units.offset == 3)
			return "UTF-8";
		// The declaration is read only from single-byte units, that is, ASCII-compatible
		// encodings.
		String declared = getDeclaredEncoding(units);
		return (declared != null) ? declared : defaultEncoding;
	}

	/**
	 * Obtiene la codificaci&oacute;n de un documento XML que se lee de un stream, sin consumirlo:
	 * se leen los primeros bytes entre <code>mark</code> y <code>reset</code>. Si el stream no lo
	 * permite, no se lee y se devuelve la codificaci&oacute;n por defecto.
	 *
	 * @param is Stream con el documento
	 * @param defaultEncoding Codificaci&oacute;n si el documento no la indica o no se puede leer
	 * @return Codificaci&oacute;n
	 * @see #getEncoding(byte[], String)
	 */
	public static String getEncoding(InputStream is, String defaultEncoding) {
		if (is == null)
			return defaultEncoding;
		try {
			byte[] start = peek(is);
			if (start == null) {
				log.writeTrace(30, "El stream no permite leer su principio sin consumirlo: se usa la codificacion " + defaultEncoding);
				return defaultEncoding;
			}
			return getEncoding(start, defaultEncoding);
		} catch (IOException e) {
			log.writeTrace(10, "Error leyendo el principio del documento para obtener su codificacion: " + e.getMessage());
			return defaultEncoding;
		}
	}

	/**
	 * Obtiene la codificaci&oacute;n que indica la declaraci&oacute;n XML de un documento ya decodificado.
	 *
	 * @param xml Documento
	 * @param defaultEncoding Codificaci&oacute;n si el documento no tiene declaraci&oacute;n o no la indica
	 * @return Codificaci&oacute;n
	 */
	public static String getEncoding(String xml, String defaultEncoding) {
		if (xml == null || xml.length() == 0)
			return defaultEncoding;
		String declared = getDeclaredEncoding(new Units(xml));
		return (declared != null) ? declared : defaultEncoding;
	}

	/**
	 * Codificaci&oacute;n del atributo encoding de la declaraci&oacute;n XML, o <code>null</code>.
	 */
	private static String getDeclaredEncoding(Units units) {
		int i = units.skipWhitespace(units.skipBom(0));
		if (!units.isDeclarationAt(i))
			return null;
		// The search for "?>" starts after "<?xml" (5 units). A declaration longer than
		// DECLARATION_MAX_LENGTH units is ignored and gives the default.
		int end = units.indexOf("?>", i + 5);
		if (end < 0 || end - i > DECLARATION_MAX_LENGTH)
			return null;
		// The pattern needs whitespace before "encoding", matching quotes (through the
		// backreference) and a name starting with a letter. Otherwise null is returned and the
		// default is used.
		Matcher m = ENCODING_PATTERN.matcher(units.substring(i, end));
		return m.find() ? m.group(2) : null;
	}

	/**
	 * Lee el principio de un stream sin consumirlo.
	 *
	 * @return Bytes le&iacute;dos o <code>null</code> si el stream no permite volver atr&aacute;s
	 */
	private static byte[] peek(InputStream is) throws IOException {
		if (!is.markSupported())
			return null;
		// The mark limit equals the buffer size, so reset stays valid after reading up to
		// PEEK_LENGTH bytes.
		is.mark(PEEK_LENGTH);
		try {
			byte[] buffer = new byte[PEEK_LENGTH];
			int total = 0;
			int read;
			// Reading stops at end of stream or when the buffer is full. Documents longer than
			// PEEK_LENGTH are seen only in part.
			while (total < buffer.length && (read = is.read(buffer, total, buffer.length - total)) > 0)
				total += read;
			byte[] start = new byte[total];
			System.arraycopy(buffer, 0, start, 0, total);
			return start;
		} finally {
			// Reset in finally returns the stream to its start even when a read fails.
			is.reset();
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	A n &aacute; l i s i s   y   s e r i a l i z a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Crea un analizador DOM con espacios de nombres, sin validaci&oacute;n y sin acceso a entidades
	 * ni DTDs externos.
	 *
	 * @return Analizador
	 * @throws ParserConfigurationException Si no se puede crear
	 */
	public static DocumentBuilder getDOMParser() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		dbf.setIgnoringComments(false);
		dbf.setCoalescing(false);
		dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new EntityResolver() {
			// Any external entity or DTD still requested resolves to empty text instead of being
			// fetched.
			public InputSource resolveEntity(String publicId, String systemId) {
				// Las entidades externas no se resuelven
				return new InputSource(new StringReader(""));
			}
		});
		db.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
				log.writeTrace(30, "Aviso analizando XML: " + e.getMessage());
			}

			// Recoverable errors are only logged and parsing continues. fatalError rethrows, so
			// parse fails with that SAXException.
			public void error(SAXParseException e) {
				log.writeTrace(30, "Error recuperable analizando XML: " + e.getMessage());
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return db;
	}

	/**
	 * Analiza un documento XML.
	 *
	 * @param db Analizador
	 * @param is Stream con el documento
	 * @param encoding Codificaci&oacute;n del documento (<code>null</code> la que indique el documento)
	 * @return Documento
	 * @throws SAXException Si el documento no es XML bien formado
	 * @throws IOException Si no se puede leer
	 */
	public static Document doInputSourceParse(DocumentBuilder db, InputStream is, String encoding) throws SAXException, IOException {
		InputSource source = new InputSource(is);
		// An empty encoding is treated like null: the parser detects the encoding itself.
		if (encoding != null && encoding.length() > 0)
			source.setEncoding(encoding);
		return db.parse(source);
	}

	/**
	 * Serializa un nodo tal como est&aacute; en el DOM: sin declaraci&oacute;n XML, sin a&ntilde;adir espacios
	 * ni saltos de l&iacute;nea y con los atributos en el orden del DOM. Los elementos vac&iacute;os se
	 * escriben con etiqueta de inicio y de fin, y los caracteres se escapan como en la forma
	 * can&oacute;nica. Si el nodo usa prefijos declarados fuera de &eacute;l, se declaran en el nodo.
	 *
	 * @param node Nodo (documento, elemento, ...)
	 * @return Texto del nodo
	 */
	public static String nodeToStringExactly(Node node) {
		StringBuffer sb = new StringBuffer();
		serialize(node, sb, null);
		return sb.toString();
	}

	/**
	 * Serializa un nodo como {@link #nodeToStringExactly(Node)} en una codificaci&oacute;n; los
	 * caracteres que no tiene la codificaci&oacute;n se escriben como referencias de car&aacute;cter.
	 *
	 * @param node Nodo
	 * @param encoding Codificaci&oacute;n (<code>null</code> UTF-8)
	 * @return Bytes del nodo
	 * @throws UnsupportedEncodingException Si la codificaci&oacute;n no est&aacute; soportada
	 */
	public static byte[] nodeToBytesExactly(Node node, String encoding) throws UnsupportedEncodingException {
		if (encoding == null || encoding.length() == 0)
			encoding = "UTF-8";
		CharsetEncoder encoder;
		try {
			// Charset.forName throws IllegalArgumentException subclasses for illegal or
			// unsupported names; they are reported as UnsupportedEncodingException.
			encoder = Charset.forName(encoding).newEncoder();
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
		StringBuffer sb = new StringBuffer();
		serialize(node, sb, encoder);
		// Characters the encoding lacks were already written as references, and getBytes uses the
		// same encoding the checks used.
		return sb.toString().getBytes(encoding);
	}

	/**
	 * Serializa un nodo a&ntilde;adiendo, si es un elemento, las declaraciones de los prefijos que usa y
	 * no declara.
	 */
	private static void serialize(Node node, StringBuffer sb, CharsetEncoder encoder) {
		if (node == null)
			return;
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				serialize(child, sb, encoder);
			break;
		case Node.ELEMENT_NODE:
			// LinkedHashMap keeps prefixes in the order found, so the added declarations come out
			// in a stable order.
			Map missing = new LinkedHashMap();
			// Missing declarations are added only on the element being serialized. Descendants are
			// written with null, as the top element's declarations are in scope for them.
			collectUndeclaredPrefixes((Element) node, new HashSet(), missing);
			writeElement((Element) node, sb, encoder, missing);
			break;
		default:
			writeNode(node, sb, encoder);
		}
	}

	/**
	 * Recoge los prefijos (y su espacio de nombres) que usan el elemento y sus descendientes sin que
	 * ning&uacute;n elemento del camino desde <code>element</code> los declare.
	 */
	private static void collectUndeclaredPrefixes(Element element, Set declared, Map missing) {
		// Copy-on-write: the set is copied only when this element declares prefixes, so siblings
		// never see each other's declarations.
		Set here = declared;
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String prefix = declaredPrefix((Attr) attrs.item(i));
			if (prefix != null) {
				if (here == declared)
					here = new HashSet(declared);
				here.add(prefix);
			}
		}
		// The element's prefix is checked after its own declarations are added, because an xmlns
		// on the same element binds it.
		requirePrefix(element.getPrefix(), element.getNamespaceURI(), here, missing, true);
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (declaredPrefix(attr) == null && attr.getPrefix() != null)
				requirePrefix(attr.getPrefix(), attr.getNamespaceURI(), here, missing, false);
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				collectUndeclaredPrefixes((Element) child, here, missing);
		}
	}

	/**
	 * Anota un prefijo usado y no declarado en el camino.
	 */
	private static void requirePrefix(String prefix, String namespace, Set declared, Map missing, boolean isElement) {
		String p = (prefix == null) ? "" : prefix;
		// "xml" and "xmlns" are bound implicitly. For a prefix already missing, the first
		// namespace found is kept.
		if ("xml".equals(p) || "xmlns".equals(p) || declared.contains(p) || missing.containsKey(p))
			return;
		String uri = (namespace == null) ? "" : namespace;
		// An unprefixed attribute never needs a declaration, and an unprefixed element needs a
		// default declaration only if it has a namespace.
		if (p.length() == 0 && (!isElement || uri.length() == 0))
			return;
		missing.put(p, uri);
	}

	/**
	 * Prefijo que declara un atributo <code>xmlns</code> o <code>xmlns:p</code> ("" para el de por
	 * defecto), o <code>null</code> si no es una declaraci&oacute;n.
	 */
	private static String declaredPrefix(Attr attr) {
		String name = attr.getNodeName();
		if ("xmlns".equals(name))
			return "";
		if (name.startsWith("xmlns:"))
			return name.substring(6);
		return null;
	}

	/**
	 * Escribe un elemento con sus descendientes, con las declaraciones <code>extraNamespaces</code>.
	 */
	private static void writeElement(Element element, StringBuffer sb, CharsetEncoder encoder, Map extraNamespaces) {
		String name = element.getNodeName();
		sb.append('<').append(name);
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			sb.append(' ').append(attr.getNodeName()).append("=\"");
			escape(attr.getValue(), true, sb, encoder);
			sb.append('"');
		}
		if (extraNamespaces != null) {
			for (Iterator it = extraNamespaces.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String prefix = (String) entry.getKey();
				// Added declarations go after the element's own attributes, so attribute order is
				// DOM order, not canonical order.
				sb.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
				escape((String) entry.getValue(), true, sb, encoder);
				sb.append('"');
			}
		}
		sb.append('>');
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				writeElement((Element) child, sb, encoder, null);
			else
				writeNode(child, sb, encoder);
		}
		// Empty elements are written with start and end tags, as in the canonical form.
		sb.append("</").append(name).append('>');
	}

	/**
	 * Escribe un nodo que no es un elemento.
	 */
	private static void writeNode(Node node, StringBuffer sb, CharsetEncoder encoder) {
		switch (node.getNodeType()) {
		case Node.TEXT_NODE:
			escape(node.getNodeValue(), false, sb, encoder);
			break;
		case Node.CDATA_SECTION_NODE:
			// A "]]>" in the data splits the section. Example: "a]]>b" is written as
			// "<![CDATA[a]]]]><![CDATA[>b]]>".
			sb.append("<![CDATA[").append(node.getNodeValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
			break;
		case Node.COMMENT_NODE:
			// Comment text is written as is, without escaping or encoder checks.
			sb.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			ProcessingInstruction pi = (ProcessingInstruction) node;
			sb.append("<?").append(pi.getTarget());
			if (pi.getData() != null && pi.getData().length() > 0)
				sb.append(' ').append(pi.getData());
			sb.append("?>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			// Only the reference is written. Its definition must remain in the DTD for the output
			// to parse again.
			sb.append('&').append(node.getNodeName()).append(';');
			break;
		case Node.DOCUMENT_TYPE_NODE:
			writeDocumentType((DocumentType) node, sb);
			break;
		case Node.ATTRIBUTE_NODE:
			sb.append(node.getNodeName()).append("=\"");
			escape(node.getNodeValue(), true, sb, encoder);
			sb.append('"');
			break;
		default:
			// Entidades y notaciones: solo estan en el DTD
			break;
		}
	}

	/**
	 * Escribe la declaraci&oacute;n del tipo de documento.
	 */
	private static void writeDocumentType(DocumentType doctype, StringBuffer sb) {
		sb.append("<!DOCTYPE ").append(doctype.getName());
		if (doctype.getPublicId() != null)
			sb.append(" PUBLIC \"").append(doctype.getPublicId()).append("\" \"").append(doctype.getSystemId()).append('"');
		else if (doctype.getSystemId() != null)
			sb.append(" SYSTEM \"").append(doctype.getSystemId()).append('"');
		if (doctype.getInternalSubset() != null && doctype.getInternalSubset().length() > 0)
			sb.append(" [").append(doctype.getInternalSubset()).append(']');
		sb.append('>');
	}

	/**
	 * Escapa un texto o el valor de un atributo como en la forma can&oacute;nica; los caracteres que no
	 * tiene la codificaci&oacute;n se escriben como referencias de car&aacute;cter.
	 */
	private static void escape(String text, boolean isAttribute, StringBuffer sb, CharsetEncoder encoder) {
		if (text == null)
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Escaping follows the canonical form. Text escapes &, <, > and CR; attributes escape
			// &, <, ", tab, LF and CR. Example: the attribute value a"b becomes a&quot;b.
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				if (isAttribute)
					sb.append(c);
				else
					sb.append("&gt;");
				break;
			case '"':
				if (isAttribute)
					sb.append("&quot;");
				else
					sb.append(c);
				break;
			case '\r':
				sb.append("&#xD;");
				break;
			case '\t':
				if (isAttribute)
					sb.append("&#x9;");
				else
					sb.append(c);
				break;
			case '\n':
				if (isAttribute)
					sb.append("&#xA;");
				else
					sb.append(c);
				break;
			default:
				// Only non-ASCII characters are checked against the encoding; ASCII is written
				// directly.
				if (encoder != null && c >= 0x80) {
					// A surrogate pair is checked and written as one unit, as a single reference
					// to its code point. Example: U+1F600 gives &#x1F600;. The i++ skips the low
					// surrogate.
					if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
						String pair = text.substring(i, i + 2);
						if (encoder.canEncode(pair))
							sb.append(pair);
						else
							sb.append("&#x").append(Integer.toHexString(pair.codePointAt(0)).toUpperCase()).append(';');
						i++;
						break;
					}
					if (!encoder.canEncode(c)) {
						sb.append("&#x").append(Integer.toHexString(c).toUpperCase()).append(';');
						break;
					}
				}
				sb.append(c);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	C a b e c e r a   d e l   d o c u m e n t o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene la cabecera (lo anterior al DTD o al elemento ra&iacute;z: BOM, declaraci&oacute;n XML,
	 * instrucciones de procesamiento, comentarios y espacios) del documento que se va a firmar y
	 * quita de &eacute;l las instrucciones de procesamiento y comentarios de la cabecera, que se
	 * perder&iacute;an o entrar&iacute;an en la firma: el documento firmado se compone con la cabecera y la
	 * firma. La declaraci&oacute;n XML se deja en el documento para poder leer su codificaci&oacute;n.
	 * <p>
	 * El documento es el primero que haya de: <code>data</code>, <code>signedData</code>, los datos
	 * firmados de los par&aacute;metros y los datos de los par&aacute;metros (&eacute;stos no en las firmas
	 * detached, en las que no forman parte del resultado). De un stream la cabecera se lee sin
	 * consumirlo (si lo permite) y el stream no se cambia.
	 *
	 * @param data Stream con los datos a firmar (puede ser <code>null</code>)
	 * @param signedData Stream con el documento firmado al que se a&ntilde;ade la firma (puede ser <code>null</code>)
	 * @param params Par&aacute;metros de la firma
	 * @return Cabecera (vac&iacute;a si el documento no tiene declaraci&oacute;n ni instrucciones o no es XML)
	 * @throws IOException Si no se puede leer el stream
	 */
	public static byte[] extractHeaderProcessingInstructionsAndRemoveIt(InputStream data, InputStream signedData, ParamsSignXMLInfo params) throws IOException {
		// Stream data takes precedence. Detached data is not part of the result, so it gives no
		// header. From a stream only the header is read; the stream content is not changed.
		if (data != null)
			return params.getDetached() ? new byte[0] : peekHeader(data);
		if (signedData != null)
			return peekHeader(signedData);
		// For byte arrays the parameters' array is replaced with the document without its header
		// instructions and comments. This is a side effect on params.
		if (params.getSignedDataInDEREncoding() != null && params.getSignedDataInDEREncoding().length > 0) {
			Header header = Header.of(params.getSignedDataInDEREncoding());
			params.setSignedDataInDEREncoding(header.document);
			return header.header;
		}
		// Detached data is skipped here, so for a detached signature only signed data can supply
		// the header.
		if (!params.getDetached() && params.getDataInDEREncoding() != null && params.getDataInDEREncoding().length > 0) {
			Header header = Header.of(params.getDataInDEREncoding());
			params.setDataInDEREncoding(header.document);
			return header.header;
		}
		return new byte[0];
	}

	/**
	 * Obtiene la cabecera del documento de una firma XAdES y quita de &eacute;l sus instrucciones de
	 * procesamiento y comentarios.
	 *
	 * @param data Stream con los datos a firmar (puede ser <code>null</code>)
	 * @param signedData Stream con el documento firmado al que se a&ntilde;ade la firma (puede ser <code>null</code>)
	 * @param params Par&aacute;metros de la firma
	 * @return Cabecera
	 * @throws IOException Si no se puede leer el stream
	 * @see #extractHeaderProcessingInstructionsAndRemoveIt(InputStream, InputStream, ParamsSignXMLInfo)
	 */
	public static byte[] extractHeaderProcessingInstructionsAndRemoveIt(InputStream data, InputStream signedData, ParamsSignXAdESInfo params) throws IOException {
		if (data != null)
			return params.getDetached() ? new byte[0] : peekHeader(data);
		if (signedData != null)
			return peekHeader(signedData);
		if (params.getSignedDataInDEREncoding() != null && params.getSignedDataInDEREncoding().length > 0) {
			Header header = Header.of(params.getSignedDataInDEREncoding());
			params.setSignedDataInDEREncoding(header.document);
			return header.header;
		}
		if (!params.getDetached() && params.getDataInDEREncoding() != null && params.getDataInDEREncoding().length > 0) {
			Header header = Header.of(params.getDataInDEREncoding());
			params.setDataInDEREncoding(header.document);
			return header.header;
		}
		return new byte[0];
	}

	/**
	 * Obtiene la cabecera del documento firmado que se va a verificar y quita de &eacute;l sus
	 * instrucciones de procesamiento y comentarios (como se hizo al firmarlo).
	 *
	 * @param signedData Stream con el documento firmado (<code>null</code> se usan los datos de los par&aacute;metros)
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @return Cabecera
	 * @throws IOException Si no se puede leer el stream
	 * @see #extractHeaderProcessingInstructionsAndRemoveIt(InputStream, InputStream, ParamsSignXMLInfo)
	 */
	public static byte[] extractHeaderProcessingInstructionsAndRemoveIt(InputStream signedData, ParamsVerifyInfo params) throws IOException {
		if (signedData != null)
			return peekHeader(signedData);
		// No stream and no data means an empty header and the parameters are left as they are.
		if (params.getDataInDEREncoding() == null || params.getDataInDEREncoding().length == 0)
			return new byte[0];
		Header header = Header.of(params.getDataInDEREncoding());
		params.setDataInDEREncoding(header.document);
		return header.header;
	}

	/**
	 * Cabecera de un documento que se lee de un stream, sin consumirlo.
	 */
	private static byte[] peekHeader(InputStream is) throws IOException {
		byte[] start = peek(is);
		if (start == null) {
			log.writeTrace(30, "El stream no permite leer su principio sin consumirlo: no se extrae la cabecera");
			return new byte[0];
		}
		// The header is empty when the stream cannot be read back.
		return Header.of(start).header;
	}

	/**
	 * Cabecera de un documento y documento sin sus instrucciones de procesamiento ni comentarios.
	 */
	private static final class Header {

		/** Cabecera */
		byte[] header;

		/** Documento */
		byte[] document;

		/**
		 * Separa la cabecera de un documento.
		 */
		static Header of(byte[] data) {
			Header result = new Header();
			result.header = new byte[0];
			result.document = data;
			Units units = Units.of(data);
			Prolog prolog = Prolog.scan(units);
			// With no declaration and no instructions or comments in the header, or with text that
			// is not recognised as XML, the header is empty and the document is returned as it
			// came.
			if (prolog == null || (prolog.declStart < 0 && !prolog.others))
				return result;

			// headerEnd is in units and is turned into bytes including the BOM, because the header
			// starts at byte 0. Example: UTF-16 with a BOM and headerEnd at unit 40 gives 2 + 40 *
			// 2 = 82 bytes.
			int headerEnd = units.byteOffset(prolog.headerEnd);
			result.header = new byte[headerEnd];
			System.arraycopy(data, 0, result.header, 0, headerEnd);

			// Rebuild the document only when something must go: processing instructions or
			// comments in the header, or whitespace before the declaration. A parser rejects a
			// declaration that is not at the very start, so that whitespace is dropped too.
			if (prolog.others || (prolog.declStart >= 0 && prolog.declStart > prolog.start)) {
				ByteArrayOutputStream doc = new ByteArrayOutputStream(data.length);
				// The BOM is kept so the encoding can still be detected, then the declaration,
				// then everything from the DTD or root. Example: "<?xml version='1.0'?>\n<?pi
				// x?>\n<r/>" becomes "<?xml version='1.0'?><r/>", and the header is everything up
				// to "<r".
				doc.write(data, 0, units.offset);
				if (prolog.declStart >= 0) {
					int declStart = units.byteOffset(prolog.declStart);
					doc.write(data, declStart, units.byteOffset(prolog.declEnd) - declStart);
				}
				doc.write(data, headerEnd, data.length - headerEnd);
				result.document = doc.toByteArray();
			}
			return result;
		}
	}

	/**
	 * Quita la declaraci&oacute;n del tipo de documento (DTD y sus entidades) de un documento XML para
	 * analizarlo sin ella; el resto del texto no cambia.
	 *
	 * @param xml Documento
	 * @return Documento sin la declaraci&oacute;n del tipo de documento
	 */
	public static String toWSSecurity(String xml) {
		if (xml == null)
			return null;
		Prolog prolog = Prolog.scan(new Units(xml));
		if (prolog == null || prolog.doctypeStart < 0)
			return xml;
		log.writeTrace(30, "Se quita la declaracion del tipo de documento del XML");
		// Positions are character indexes of the text. Everything before and after the DOCTYPE is
		// kept exactly.
		return xml.substring(0, prolog.doctypeStart) + xml.substring(prolog.doctypeEnd);
	}

	/**
	 * Comprueba que un documento XML no declare entidades (en el subconjunto interno del DTD).
	 *
	 * @param xml Documento
	 * @return Resultado: error si declara entidades
	 */
	public static ResultInfo checkEALEntityXML(String xml) {
		if (xml != null) {
			Prolog prolog = Prolog.scan(new Units(xml));
			if (prolog != null && prolog.subsetStart >= 0) {
				// Comments are removed first so that "<!ENTITY" inside a comment is not counted.
				// Only the internal subset is searched.
				String subset = COMMENT_PATTERN.matcher(xml.substring(prolog.subsetStart, prolog.subsetEnd)).replaceAll("");
				if (ENTITY_DECLARATION_PATTERN.matcher(subset).find()) {
					log.writeTrace(10, "El documento XML declara entidades");
					return new ResultInfo(true, ENTITY_ERROR_KEY, Util.getMesssage(ENTITY_ERROR_KEY));
				}
			}
		}
		return new ResultInfo(false, "", "");
	}

	/**
	 * Comprueba que un documento XML no declare entidades.
	 *
	 * @param xml Documento
	 * @return Resultado: error si declara entidades
	 * @see #checkEALEntityXML(String)
	 */
	public static ResultInfo checkEALEntityXML(byte[] xml) {
		if (xml == null)
			return new ResultInfo(false, "", "");
		String text;
		try {
			// The text is decoded with the encoding the document declares or implies, so UTF-16
			// documents are searched correctly.
			text = new String(xml, getEncoding(xml, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Las declaraciones son ASCII: se buscan en los bytes
			text = new String(xml, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		return checkEALEntityXML(text);
	}

	//----------------------------------------------------------------------------------------------------------
	//	N o d o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Busca el elemento con un identificador: el atributo de tipo ID o, como en XMLDSig, el atributo
	 * <code>Id</code>, <code>ID</code> o <code>id</code> (con o sin espacio de nombres).
	 *
	 * @param document Documento
	 * @param id Identificador
	 * @return Primer elemento con el identificador en el orden del documento, o <code>null</code>
	 */
	public static Element getElementById(Document document, String id) {
		if (document == null || id == null)
			return null;
		// DOM getElementById only finds attributes typed as ID. Otherwise the tree is walked by
		// attribute name.
		Element element = document.getElementById(id);
		if (element != null)
			return element;
		Node node = document.getDocumentElement();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE && hasId((Element) node, id))
				return (Element) node;
			// Siguiente nodo en el orden del documento
			Node next = node.getFirstChild();
			while (next == null && node != null) {
				next = node.getNextSibling();
				if (next == null)
					node = node.getParentNode();
			}
			node = next;
		}
		return null;
	}

	/**
	 * Indica si un elemento tiene un identificador.
	 */
	private static boolean hasId(Element element, String id) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			if (!id.equals(attr.getValue()))
				continue;
			// The local name is used, so a prefixed attribute such as "p:Id" also matches.
			String name = (attr.getLocalName() != null) ? attr.getLocalName() : attr.getNodeName();
			if (attr.isId() || "Id".equals(name) || "ID".equals(name) || "id".equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Busca con XPath el elemento con un identificador (atributo <code>Id</code>, <code>ID</code> o
	 * <code>id</code>, con o sin espacio de nombres) dentro de un nodo, incluido.
	 *
	 * @param root Nodo (documento o elemento)
	 * @param id Identificador
	 * @return Primer elemento con el identificador en el orden del documento, o <code>null</code>
	 * @throws TransformerException Si no se puede evaluar la expresi&oacute;n XPath
	 */
	public static Node getNodeById(Node root, String id) throws TransformerException {
		if (root == null || id == null)
			return null;
		// descendant-or-self includes root itself when it is an element. The first match in
		// document order is returned.
		return XPathAPI.selectSingleNode(root, "descendant-or-self::*[@*[(local-name()='Id' or local-name()='ID' or local-name()='id') and .="
				+ xpathLiteral(id) + "]]");
	}

	/**
	 * Literal XPath de un texto (XPath 1.0 no tiene escapes: con los dos tipos de comillas se usa concat).
	 */
	private static String xpathLiteral(String text) {
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		// Example: a'b"c becomes concat('a', "'", 'b"c').
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}

	/**
	 * Sustituye el elemento con un identificador por un nodo (de este u otro documento).
	 *
	 * @param document Documento
	 * @param newNode Nodo que se pone en su lugar
	 * @param id Identificador del elemento a sustituir
	 */
	public static void replaceNodeById(Document document, Node newNode, String id) {
		Element old = getElementById(document, id);
		if (old == null) {
			log.writeTrace(30, "No se encuentra el nodo a sustituir con identificador " + id);
			return;
		}
		replaceNodeByNode(document, newNode, old);
	}

	/**
	 * Sustituye un nodo de un documento por otro (de este u otro documento).
	 *
	 * @param document Documento
	 * @param newNode Nodo que se pone en su lugar
	 * @param oldNode Nodo del documento a sustituir
	 */
	public static void replaceNodeByNode(Document document, Node newNode, Node oldNode) {
		// Nothing happens if either node is null or the old node has no parent.
		if (oldNode == null || newNode == null || oldNode.getParentNode() == null)
			return;
		// A node from another document is deep-copied by importNode; the original node is not
		// moved.
		Node imported = (newNode.getOwnerDocument() == document) ? newNode : document.importNode(newNode, true);
		oldNode.getParentNode().replaceChild(imported, oldNode);
	}

	/**
	 * A&ntilde;ade un fragmento XML al final del contenido de un nodo. El fragmento puede usar los
	 * prefijos declarados en el nodo y sus ascendientes.
	 *
	 * @param document Documento
	 * @param parent Nodo al que se a&ntilde;ade
	 * @param fragment Fragmento XML
	 * @throws SAXException Si el fragmento no es XML bien formado
	 * @throws IOException Si no se puede leer el fragmento
	 * @throws ParserConfigurationException Si no se puede crear el analizador
	 */
	public static void appendFragmentToNode(Document document, Node parent, String fragment) throws SAXException, IOException, ParserConfigurationException {
		Element wrapper = parseFragment(document, parent, fragment);
		// importNode copies without removing from the wrapper, so walking the wrapper's children
		// stays valid.
		for (Node child = wrapper.getFirstChild(); child != null; child = child.getNextSibling())
			parent.appendChild(document.importNode(child, true));
	}

	/**
	 * Inserta un fragmento XML al final del contenido de un nodo y devuelve el documento.
	 *
	 * @param document Documento
	 * @param parent Nodo en el que se inserta
	 * @param fragment Fragmento XML
	 * @return Documento con el fragmento
	 * @throws SAXException Si el fragmento no es XML bien formado
	 * @throws IOException Si no se puede leer el fragmento
	 * @throws ParserConfigurationException Si no se puede crear el analizador
	 * @see #appendFragmentToNode(Document, Node, String)
	 */
	public static Document insertFragmentToNode(Document document, Node parent, String fragment) throws SAXException, IOException, ParserConfigurationException {
		appendFragmentToNode(document, parent, fragment);
		return document;
	}

	/**
	 * Analiza un fragmento envuelto en un elemento que declara los espacios de nombres del nodo.
	 */
	private static Element parseFragment(Document document, Node parent, String fragment) throws SAXException, IOException, ParserConfigurationException {
		StringBuffer sb = new StringBuffer("<").append(FRAGMENT_WRAPPER);
		// The wrapper declares the namespaces in scope at parent, so prefixes in the fragment
		// resolve, and unprefixed elements take parent's default namespace.
		Hashtable namespaces = getHierachyNamespaces(document, parent);
		for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String prefix = (String) entry.getKey();
			sb.append(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
			escape((String) entry.getValue(), true, sb, null);
			sb.append('"');
		}
		// The fragment is inserted as raw text, so it cannot carry an XML declaration or DOCTYPE.
		sb.append('>').append(fragment).append("</").append(FRAGMENT_WRAPPER).append('>');
		Document parsed = getDOMParser().parse(new InputSource(new StringReader(sb.toString())));
		return parsed.getDocumentElement();
	}

	/**
	 * Indica si un nodo est&aacute; dentro de otro (es un descendiente suyo).
	 *
	 * @param node Nodo
	 * @param container Nodo que lo contendr&iacute;a
	 * @return <code>true</code> si <code>node</code> es descendiente de <code>container</code>
	 */
	public static boolean isNodeContained(Node node, Node container) {
		if (node == null || container == null)
			return false;
		for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
			if (n == container)
				return true;
		}
		return false;
	}

	/**
	 * Obtiene el primer hijo con contenido de un nodo: un elemento o un texto que no sea s&oacute;lo
	 * espacios (se saltan comentarios e instrucciones de procesamiento).
	 *
	 * @param node Nodo
	 * @return Primer hijo con contenido o <code>null</code>
	 */
	public static Node getFirstChildValid(Node node) {
		if (node == null)
			return null;
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type == Node.ELEMENT_NODE)
				return child;
			if ((type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) && child.getNodeValue().trim().length() > 0)
				return child;
		}
		return null;
	}

	/**
	 * Obtiene los hijos de un elemento con un nombre: el nombre cualificado o, si no tiene prefijo,
	 * el nombre local.
	 *
	 * @param element Elemento
	 * @param tagName Nombre
	 * @return Hijos (<code>Element</code>) en orden
	 */
	public static Vector getChildElementsByTagName(Element element, String tagName) {
		Vector children = new Vector();
		if (element == null || tagName == null)
			return children;
		boolean local = tagName.indexOf(':') < 0;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (tagName.equals(child.getNodeName()) || (local && tagName.equals(child.getLocalName())))
				children.addElement(child);
		}
		return children;
	}

	//----------------------------------------------------------------------------------------------------------
	//	E s p a c i o s   d e   n o m b r e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene los espacios de nombres declarados en un nodo y sus ascendientes (los que est&aacute;n en
	 * vigor en el nodo).
	 *
	 * @param document Documento
	 * @param node Nodo (<code>null</code> ninguno)
	 * @return Espacio de nombres de cada prefijo ("" el de por defecto, si hay)
	 */
	public static Hashtable getHierachyNamespaces(Document document, Node node) {
		Hashtable namespaces = new Hashtable();
		Set seen = new HashSet();
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attr = (Attr) attrs.item(i);
				String prefix = declaredPrefix(attr);
				// The walk goes from the node upwards, so the nearest declaration of a prefix
				// wins. An empty value, such as xmlns="", marks the prefix as seen without adding
				// it, so an outer default is not brought back.
				if (prefix == null || !seen.add(prefix))
					continue;
				if (attr.getValue().length() > 0)
					namespaces.put(prefix, attr.getValue());
			}
		}
		return namespaces;
	}

	/**
	 * Declara en el elemento ra&iacute;z de un documento o fragmento XML los espacios de nombres que
	 * no declara (p.ej. para analizar un fragmento que usa prefijos declarados fuera de &eacute;l).
	 *
	 * @param xml Documento o fragmento
	 * @param namespaces Espacio de nombres de cada prefijo ("" el de por defecto)
	 * @param encoding Codificaci&oacute;n del texto
	 * @return Documento con las declaraciones (el mismo si no tiene elemento ra&iacute;z)
	 * @throws UnsupportedEncodingException Si la codificaci&oacute;n no est&aacute; soportada
	 */
	public static byte[] setNamespaces(byte[] xml, Hashtable<String, String> namespaces, String encoding) throws UnsupportedEncodingException {
		if (xml == null || namespaces == null || namespaces.isEmpty())
			return xml;
		String text = new String(xml, encoding);
		Prolog prolog = Prolog.scan(new Units(text));
		if (prolog == null)
			return xml;

		// Nombre y atributos de la etiqueta de inicio de la raiz
		int nameEnd = prolog.rootStart + 1;
		while (nameEnd < text.length() && !isTagDelimiter(text.charAt(nameEnd)))
			nameEnd++;
		int tagEnd = nameEnd;
		char quote = 0;
		// A '>' inside a quoted attribute value does not end the start tag.
		while (tagEnd < text.length()) {
			char c = text.charAt(tagEnd);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				break;
			}
			tagEnd++;
		}
		String startTag = text.substring(nameEnd, tagEnd);

		StringBuffer declarations = new StringBuffer();
		for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String prefix = (String) entry.getKey();
			String attrName = (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix;
			// The attribute region begins at a delimiter, so the leading \s matches the first
			// attribute too. A prefix already declared on the root is not declared again.
			if (Pattern.compile("\\s" + Pattern.quote(attrName) + "\\s*=").matcher(startTag).find())
				continue;
			declarations.append(' ').append(attrName).append("=\"");
			escape((String) entry.getValue(), true, declarations, null);
			declarations.append('"');
		}
		if (declarations.length() == 0)
			return xml;
		// Declarations go right after the root name. Example: "<r a='1'>" with ds mapped to U
		// gives "<r xmlns:ds="U" a='1'>".
		return (text.substring(0, nameEnd) + declarations + text.substring(nameEnd)).getBytes(encoding);
	}

	/**
	 * Indica si un car&aacute;cter termina el nombre de una etiqueta.
	 */
	private static boolean isTagDelimiter(char c) {
		return c == '>' || c == '/' || c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	//----------------------------------------------------------------------------------------------------------
	//	X A d E S   y   a l g o r i t m o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene el espacio de nombres de XAdES de un formato de firma.
	 *
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Espacio de nombres o <code>null</code> si no es un formato XAdES
	 */
	public static String getXAdESEtsiNamespace(long dataType) {
		if (dataType == 5L)
			return XMLConstants.XADES_1_2_2_NAMESPACE;
		if (dataType == 10L)
			return XMLConstants.XADES_1_3_2_NAMESPACE;
		return null;
	}

	/**
	 * Obtiene el tipo (atributo Type) de la referencia a las SignedProperties de un formato XAdES.
	 *
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Tipo o <code>null</code> si no es un formato XAdES
	 */
	public static String getXAdESSPEtsiNamespace(Long dataType) {
		if (dataType == null)
			return null;
		if (dataType.longValue() == 5L)
			return XMLConstants.XADES_1_2_2_SIGNED_PROPERTIES_TYPE;
		// From 1.3.2 the reference type does not carry the version, unlike the 1.2.2 type.
		if (dataType.longValue() == 10L)
			return XMLConstants.XADES_SIGNED_PROPERTIES_TYPE;
		return null;
	}

	/**
	 * Obtiene el formato de una firma XAdES por el espacio de nombres que usa.
	 *
	 * @param xml Firma
	 * @return 10 XAdES 1.3.2, 5 XAdES 1.2.2 o 0 si no usa ninguno de ellos
	 */
	public static long getXadesFormatType(String xml) {
		if (xml == null)
			return 0L;
		// Version 1.3.2 is checked first, so text naming both namespaces counts as 1.3.2. The
		// namespace may appear anywhere in the text.
		if (xml.indexOf(XMLConstants.XADES_1_3_2_NAMESPACE) >= 0)
			return 10L;
		if (xml.indexOf(XMLConstants.XADES_1_2_2_NAMESPACE) >= 0)
			return 5L;
		return 0L;
	}

	/**
	 * Obtiene el identificador XMLDSig de un algoritmo de resumen.
	 *
	 * @param algorithmId Identificador del algoritmo en el componente: 1 SHA-1, 2 MD5, 15 SHA-256, 18 SHA-512
	 * @return URI del algoritmo o <code>null</code> si no es un algoritmo de resumen
	 */
	public static String getDigestAlgorithmNameSpaceByAsfConstantId(Long algorithmId) {
		if (algorithmId == null)
			return null;
		switch (algorithmId.intValue()) {
		case 1:
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		case 2:
			return "http://www.w3.org/2001/04/xmldsig-more#md5";
		case 15:
			return "http://www.w3.org/2001/04/xmlenc#sha256";
		case 18:
			return "http://www.w3.org/2001/04/xmlenc#sha512";
		default:
			return null;
		}
	}

	/**
	 * Comprueba que el instante de firma declarado no sea posterior al de la validaci&oacute;n (con un
	 * margen para la diferencia entre los relojes).
	 *
	 * @param signingTime Instante de firma declarado (<code>null</code> no se declara)
	 * @param validationDate Instante de la validaci&oacute;n (<code>null</code> el actual)
	 * @param marginMinutes Margen en minutos
	 * @return <code>true</code> si es v&aacute;lido o no se declara
	 */
	public static boolean validateDate(Date signingTime, Date validationDate, int marginMinutes) {
		if (signingTime == null)
			return true;
		long reference = (validationDate != null) ? validationDate.getTime() : System.currentTimeMillis();
		// Signing times up to the margin after the reference are accepted. Example: margin 5 and
		// validation at 12:00:00 accept 12:05:00 but not 12:05:01. The long constant keeps the
		// multiplication from overflowing int.
		return signingTime.getTime() <= reference + marginMinutes * 60000L;
	}

	/**
	 * Obtiene el resolvedor de las referencias a datos externos (URLs) de las firmas: obtiene los
	 * datos con el obtenedor de recursos configurado en el componente.
	 *
	 * @return Resolvedor
	 */
	public static ResourceResolverSpi getResourceResolver() {
		return new ExternalResourceResolver();
	}

	/**
	 * Resolvedor de las referencias a URLs con el obtenedor de recursos del componente.
	 */
	private static final class ExternalResourceResolver extends ResourceResolverSpi {

		/*
		 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineCanResolve(org.w3c.dom.Attr, java.lang.String)
		 */
		public boolean engineCanResolve(Attr uri, String baseUri) {
			// Same-document ("#...") and empty URIs are left to other resolvers. Only absolute
			// URLs that java.net.URL accepts are handled, and baseUri is not used.
			if (uri == null || uri.getValue() == null || uri.getValue().length() == 0 || uri.getValue().startsWith("#"))
				return false;
			try {
				new URL(uri.getValue());
				return true;
			} catch (MalformedURLException e) {
				return false;
			}
		}

		/*
		 * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineResolve(org.w3c.dom.Attr, java.lang.String)
		 */
		public XMLSignatureInput engineResolve(Attr uri, String baseUri) throws ResourceResolverException {
			try {
				log.writeTrace(30, "Obteniendo los datos de la referencia " + uri.getValue());
				byte[] data = ResourceFetcherFactory.createResourceFetcher(XMLUtilProperties.getXMLComponentProperties()).getResource(uri.getValue());
				XMLSignatureInput input = new XMLSignatureInput(data);
				input.setSourceURI(uri.getValue());
				return input;
			} catch (Throwable e) {
				log.writeTrace(10, "Error obteniendo los datos de la referencia " + uri.getValue() + ": " + e.getMessage());
				throw new ResourceResolverException("generic.EmptyMessage", new Exception(e.getMessage()), uri, baseUri);
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	L e c t u r a   d e l   p r &oacute; l o g o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Caracteres de un texto o unidades de un documento en bytes (de 1 byte en codificaciones
	 * compatibles con ASCII, de 2 en UTF-16), tras el BOM.
	 */
	private static final class Units {

		/** Texto (o <code>null</code>) */
		private final String text;

		/** Bytes (o <code>null</code>) */
		private final byte[] bytes;

		/** Bytes del BOM */
		private final int offset;

		/** Bytes por unidad */
		private final int unit;

		/** UTF-16 little endian */
		private final boolean littleEndian;

		/** N&uacute;mero de unidades */
		private final int length;

		Units(String text) {
			this.text = text;
			this.bytes = null;
			this.offset = 0;
			this.unit = 1;
			this.littleEndian = false;
			this.length = text.length();
		}

		private Units(byte[] bytes, int offset, int unit, boolean littleEndian) {
			this.text = null;
			this.bytes = bytes;
			this.offset = offset;
			this.unit = unit;
			this.littleEndian = littleEndian;
			// The integer division ignores a trailing odd byte in UTF-16 data.
			this.length = (bytes.length - offset) / unit;
		}

		/**
		 * Unidades de un documento seg&uacute;n su BOM o, sin &eacute;l, la forma de sus primeros bytes.
		 */
		static Units of(byte[] b) {
			if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF)
				return new Units(b, 3, 1, false);
			if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF)
				return new Units(b, 2, 2, false);
			if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE)
				return new Units(b, 2, 2, true);
			// With no BOM, UTF-16 is recognised only when the document starts directly with '<':
			// 00 3C means big endian and 3C 00 means little endian. Leading whitespace falls
			// through to single-byte units.
			if (b.length >= 2 && b[0] == 0 && b[1] == '<')
				return new Units(b, 0, 2, false);
			if (b.length >= 2 && b[0] == '<' && b[1] == 0)
				return new Units(b, 0, 2, true);
			return new Units(b, 0, 1, false);
		}

		int at(int i) {
			if (text != null)
				return text.charAt(i);
			if (unit == 1)
				return bytes[offset + i] & 0xFF;
			int p = offset + 2 * i;
			// Two bytes are combined in the detected order. Example: 3C 00 little endian gives
			// 0x003C, which is '<'.
			return littleEndian ? ((bytes[p] & 0xFF) | ((bytes[p + 1] & 0xFF) << 8)) : (((bytes[p] & 0xFF) << 8) | (bytes[p + 1] & 0xFF));
		}

		/** Posici&oacute;n en bytes (en el texto, en caracteres) de una unidad */
		int byteOffset(int i) {
			return offset + i * unit;
		}

		boolean startsWith(int i, String s) {
			if (i < 0 || i + s.length() > length)
				return false;
			for (int k = 0; k < s.length(); k++) {
				if (at(i + k) != s.charAt(k))
					return false;
			}
			return true;
		}

		int indexOf(String s, int from) {
			for (int i = Math.max(0, from); i + s.length() <= length; i++) {
				if (startsWith(i, s))
					return i;
			}
			return -1;
		}

		String substring(int from, int to) {
			StringBuffer sb = new StringBuffer(to - from);
			// Each unit is cast to char, so bytes of a single-byte encoding above 0x7F become
			// Latin-1 characters. This is enough for the ASCII markup and encoding names searched
			// here.
			for (int i = from; i < to; i++)
				sb.append((char) at(i));
			return sb.toString();
		}

		/** Salta el BOM de un texto */
		int skipBom(int i) {
			// Only text can hold a BOM character here. For bytes the BOM is already excluded
			// through offset.
			return (text != null && i < length && at(i) == 0xFEFF) ? i + 1 : i;
		}

		int skipWhitespace(int i) {
			while (i < length && isWhitespace(at(i)))
				i++;
			return i;
		}

		static boolean isWhitespace(int c) {
			return c == ' ' || c == '\t' || c == '\n' || c == '\r';
		}

		/** Indica si en una posici&oacute;n empieza la declaraci&oacute;n XML */
		boolean isDeclarationAt(int i) {
			// Whitespace is required after "<?xml", so "<?xml-stylesheet ...?>" is treated as an
			// instruction and not as the declaration.
			return startsWith(i, "<?xml") && i + 5 < length && isWhitespace(at(i + 5));
		}
	}

	/**
	 * Partes del pr&oacute;logo de un documento XML (posiciones en unidades, -1 si no est&aacute;n).
	 */
	private static final class Prolog {

		/** Inicio del documento tras el BOM */
		int start;

		/** Declaraci&oacute;n XML */
		int declStart = -1;
		int declEnd = -1;

		/** Indica si hay instrucciones de procesamiento o comentarios antes del DTD o la ra&iacute;z */
		boolean others;

		/** Fin de la cabecera: inicio del DTD o de la ra&iacute;z */
		int headerEnd;

		/** Declaraci&oacute;n del tipo de documento y su subconjunto interno */
		int doctypeStart = -1;
		int doctypeEnd = -1;
		int subsetStart = -1;
		int subsetEnd = -1;

		/** Inicio del elemento ra&iacute;z */
		int rootStart;

		/**
		 * Lee el pr&oacute;logo.
		 *
		 * @return Pr&oacute;logo o <code>null</code> si no le sigue un elemento ra&iacute;z (no es XML o est&aacute; incompleto)
		 */
		static Prolog scan(Units u) {
			Prolog p = new Prolog();
			p.start = u.skipBom(0);
			int i = p.start;
			boolean first = true;
			boolean inHeader = true;
			while (true) {
				i = u.skipWhitespace(i);
				if (u.startsWith(i, "<?")) {
					int end = u.indexOf("?>", i + 2);
					if (end < 0)
						return null;
					// A declaration is recognised only as the first construct after the BOM and
					// whitespace. A later "<?xml " counts as an ordinary processing instruction.
					if (first && u.isDeclarationAt(i)) {
						p.declStart = i;
						p.declEnd = end + 2;
					} else if (inHeader) {
						p.others = true;
					}
					i = end + 2;
				} else if (u.startsWith(i, "<!--")) {
					int end = u.indexOf("-->", i + 4);
					if (end < 0)
						return null;
					if (inHeader)
						p.others = true;
					i = end + 3;
				} else if (u.startsWith(i, "<!DOCTYPE") && p.doctypeStart < 0) {
					p.headerEnd = i;
					inHeader = false;
					p.doctypeStart = i;
					i = p.scanDoctype(u, i + 9);
					if (i < 0)
						return null;
					p.doctypeEnd = i;
				} else if (i + 1 < u.length && u.at(i) == '<' && isNameStart(u.at(i + 1))) {
					if (inHeader)
						p.headerEnd = i;
					p.rootStart = i;
					return p;
				} else {
					return null;
				}
				first = false;
			}
		}

		/**
		 * Lee la declaraci&oacute;n del tipo de documento desde tras <code>&lt;!DOCTYPE</code>.
		 *
		 * @return Posici&oacute;n tras su fin o -1 si est&aacute; incompleta
		 */
		private int scanDoctype(Units u, int i) {
			while (i < u.length) {
				int c = u.at(i);
				// Quoted public and system identifiers are skipped so that a '>' or '[' inside
				// them does not end the declaration.
				if (c == '"' || c == '\'') {
					int end = u.indexOf(String.valueOf((char) c), i + 1);
					if (end < 0)
						return -1;
					i = end + 1;
				} else if (c == '[') {
					// subsetStart is just after '[' and subsetEnd is at ']', so the subset text
					// excludes both brackets.
					subsetStart = i + 1;
					i++;
					while (i < u.length && u.at(i) != ']') {
						int d = u.at(i);
						// Inside the internal subset, comments and quoted strings are skipped so
						// that a ']' inside them does not close the subset.
						if (u.startsWith(i, "<!--")) {
							int end = u.indexOf("-->", i + 4);
							if (end < 0)
								return -1;
							i = end + 3;
						} else if (d == '"' || d == '\'') {
							int end = u.indexOf(String.valueOf((char) d), i + 1);
							if (end < 0)
								return -1;
							i = end + 1;
						} else {
							i++;
						}
					}
					if (i >= u.length)
						return -1;
					subsetEnd = i;
					i++;
				} else if (c == '>') {
					return i + 1;
				} else {
					i++;
				}
			}
			return -1;
		}

		private static boolean isNameStart(int c) {
			return Character.isLetter(c) || c == '_' || c == ':' || c >= 0x80;
		}
	}
}
