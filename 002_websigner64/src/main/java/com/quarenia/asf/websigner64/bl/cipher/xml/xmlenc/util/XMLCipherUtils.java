package com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util;

import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util.ByBlockCipherTemplateXMLHandler;
import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util.ByBlockDecryptXMLHandler;
import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util.ByBlockEncryptXMLHandler;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;

/**
 * documentBuilder is one shared static instance that each initDocBuilder call replaces.
 * getDocumentFromData and parseXmlDocumentFragment rebuild it before every parse.
 */
public class XMLCipherUtils {
	private static DocumentBuilder documentBuilder = null;
	public static SAXParser getSAXParser() throws SAXException, SAXNotSupportedException, SAXNotRecognizedException, ParserConfigurationException{
		 // Every option is off: not namespace aware, no schema validation, no external DTD
		 // loading.
		 SAXParserFactory factory = getSAXFactory(false, false, false, false, false);
		 SAXParser saxParser = factory.newSAXParser();
		 return saxParser;
	}

	public static SAXParserFactory getSAXFactory (boolean namespaceAware, boolean validationSchema,
															 boolean loadExternalDTD, boolean schemaFullChecking,
															 boolean warnOnDuplicateAttDef) throws SAXNotSupportedException, SAXNotRecognizedException, ParserConfigurationException  {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);

		String SCHEMA = "http://apache.org/xml/features/validation/schema";
		String SCHEMA_FULL_CHECKING = "http://apache.org/xml/features/validation/schema-full-checking";
		String WARN_ON_DUPLICATE_ATTDEF = "http://apache.org/xml/features/validation/warn-on-duplicate-attdef";
		String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
		// These are Xerces feature URIs. An implementation that does not know them makes
		// setFeature throw, and here that exception reaches the caller.
		factory.setFeature(LOAD_EXTERNAL_DTD, loadExternalDTD);
		factory.setFeature(SCHEMA, validationSchema);
        factory.setFeature(SCHEMA_FULL_CHECKING, schemaFullChecking);
        factory.setFeature(WARN_ON_DUPLICATE_ATTDEF, warnOnDuplicateAttDef);
        factory.setFeature("http://xml.org/sax/features/namespaces", false);
        // impide la resolución de entidades externas
        try {
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException e) {
        } catch (SAXNotSupportedException e) {
        } catch (ParserConfigurationException e) {
        }

        return factory;
    }

	
	/**
	 * Devuelve el namespace que corresponde al nombre de algoritmo indicado.
	 * 
	 * @param algName
	 * @return String
	 */
	public static String getAlgorithmNameSpaceByName(String algName){
		// Matching is by substring and ignores case. For example, "aes-256" gives aes256-cbc, and
		// "AES" with no key size falls back to aes128-cbc. Unknown names give null.
		algName = algName.toUpperCase(); 
		if (algName.indexOf("AES")>=0){
			if (algName.indexOf("128")>=0)
				return "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
			else
				if (algName.indexOf("192")>=0)
					return "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
				else
					if (algName.indexOf("256")>=0)
						return "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
					else
						return 	"http://www.w3.org/2001/04/xmlenc#aes128-cbc";
		}
		if ((algName.indexOf("3DES")>=0) || (algName.indexOf("DES3")>=0))
			return "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		
		return null;
	}

		
	
	/**
	 * Devuelve la codificación de un buffer CON el formato del XML
	 *  
	 *  Ejemplo:
	 *  <?xml version="1.0" encoding="..."?>
	 *  
	 * @param xmlData
	 * @param defaultencoding
	 * @return
	 */
	public static String getEncoding(byte[] xmlData, String defaultencoding){
		String encoding = defaultencoding;
		try{
			// ISO-8859-1 maps each byte to one char, so indexes line up with bytes. Only
			// ASCII-compatible declarations are found this way.
			String xml = new String(xmlData, "ISO-8859-1");
			int indexOfXmlDef = xml.toLowerCase().indexOf("<?xml");
			int indexOfXmlDefEnd = xml.toLowerCase().indexOf("?>");
			// Uses the first "?>" in the buffer. If that comes before "<?xml", the default is
			// returned.
			if ((indexOfXmlDef == -1) || (indexOfXmlDefEnd < indexOfXmlDef))
				return encoding;
			xml = xml.substring(indexOfXmlDef, indexOfXmlDefEnd);
			String encodingDef = "encoding";
			int indexOfEncoding = xml.toLowerCase().indexOf(encodingDef);
			if ((indexOfXmlDef!=-1) && (indexOfEncoding!=-1) && (indexOfEncoding > indexOfXmlDef)) {
				// Double quotes are tried first, then single. For example, encoding="UTF-8" gives
				// UTF-8.
				int first = xml.indexOf("\"",indexOfEncoding+encodingDef.length());
				int last = xml.indexOf("\"",first+1);
				if ((first!=-1) && (last!=-1) && (first<last)){
					encoding = xml.substring(first+1, last);
				}else{
					first = xml.indexOf("'",indexOfEncoding+encodingDef.length());
					last = xml.indexOf("'",first+1);
					encoding = xml.substring(first+1, last);
				}
			}
			return encoding;
		}catch (Exception e){
			return null;
		}
		
	}

	/**
	 * Inicializa el generador de DocumentBuilder. Este metodo permite parsear DTDs.
	 * 
	 * @param useValidation			indica si se va a validar el documento
	 * @param useNullEntityResolver	indica si se va a utilizar el resolver nulo
	 * @param nameSpaceAware 		indica si es namespace aware o no
	 * 
	 * @exception ParserConfigurationException
	 */
	public static void initDocBuilder(boolean useValidation, boolean useNullEntityResolver, boolean nameSpaceAware) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();	
		factory.setNamespaceAware(nameSpaceAware);
		factory.setValidating(useValidation);
		
		if (useValidation) {
			// The JAXP 1.2 schema-language attribute is only set when validating. Implementations
			// that reject it keep DTD validation.
			try {
				factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			} catch (IllegalArgumentException e) {															
			}
		}
		
		// impide la resolución de entidades externas
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		
		documentBuilder = factory.newDocumentBuilder();
		documentBuilder.setErrorHandler(new XMLErrorHandler());
		
		// With the null resolver, DTDs and external entities are read as empty input.
		if (useNullEntityResolver) {
			documentBuilder.setEntityResolver(new NullEntityResolver());
		}
	}

	/**
	 * Inicializa el generador de DocumentBuilder. Este metodo permite parsear DTDs.
	 * 
	 * @param useValidation			indica si se va a validar el documento
	 * @param useNullEntityResolver	indica si se va a utilizar el resolver nulo
	 * 
	 * @exception ParserConfigurationException
	 */
	public static void initDocBuilder(boolean useValidation, boolean useNullEntityResolver) throws ParserConfigurationException {
		// Namespace aware by default.
		initDocBuilder(useValidation,useNullEntityResolver, true);
	}	

	/**
	 * Devuelve un Document a partir de una secuencia de bytes.
	 * 
	 * @param bytes			contiene una secuencia de bytes con un XML bien formado
	 * @param validate		indica si se va a validar el documento o no
	 * @param encoding 		indica la codificacion
	 * 
	 * @return Document		en el que se encuentra el XML
	 * 
	 * @throws Exception 
	 */
	public static Document getDocumentFromData(
			byte[] bytes, boolean validate, boolean useNullEntityResolver, String encoding) throws Exception {
		return getDocumentFromData(bytes, validate, useNullEntityResolver, true, encoding);
	}
	
	/**
	 * Devuelve un Document a partir de una secuencia de bytes.
	 * 
	 * @param bytes			contiene una secuencia de bytes con un XML bien formado
	 * @param validate		indica si se va a validar el documento o no
	 * @param encoding 		indica la codificacion
	 * @param nameSpaceAware 		indica si es namespace aware o no
	 * 
	 * @return Document		en el que se encuentra el XML
	 * 
	 * @throws Exception 
	 */	
	public static Document getDocumentFromData(
			byte[] bytes, boolean validate, boolean useNullEntityResolver, boolean nameSpaceAware, String encoding) throws Exception {
		XMLCipherUtils.initDocBuilder (validate, useNullEntityResolver, nameSpaceAware);
		// A non-null encoding is handed to the parser as the byte stream's encoding. A null one
		// leaves detection to the parser.
		return doInputSourceParse (documentBuilder, new ByteArrayInputStream(bytes), encoding);
	}	
	
	/**
	 * Convierte el contenido de un Nodo en una cadena 
	 * 
	 * @param node {@link Node}
	 * @return String
	 */
	public static String nodeContentToString(Node node) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();

		Node nodeChild = node.getFirstChild();

		while (nodeChild != null) {
			
			// Text made only of whitespace is skipped. Other text is kept untrimmed. Comments and
			// processing instructions are dropped.
			if ((nodeChild.getNodeType() == Node.TEXT_NODE) || (nodeChild.getNodeType() == Node.CDATA_SECTION_NODE)){
				if (!nodeChild.getNodeValue().trim().equals(""))
					stringBuffer.append(nodeChild.getNodeValue());
			}else if (nodeChild.getNodeType() == Node.ELEMENT_NODE){
				String nodeToString = nodeToString((Element)nodeChild);
				stringBuffer.append(nodeToString);
			}

			nodeChild = nodeChild.getNextSibling();
		}
	
		return stringBuffer.toString();
	}
	
	/**
	 * Convierte un nodo a String, con indentación y sin conservar
	 * espacios en blanco.
	 * 
	 * @param node {@link Node}
	 * @return String
	 */
	public static String nodeToString(Node node) throws IOException {
		return nodeToString(node,false);
	}
	
	public static String nodeToString(Node node, boolean preserveSpace) throws IOException {
		
		OutputFormat format = new OutputFormat();
		format.setLineSeparator(System.getProperty("line.separator"));
		format.setMethod("xml");
		format.setIndenting(true);
		format.setIndent(3);
		// A line width of 0 turns off line wrapping. Indentation is 3 spaces.
		format.setLineWidth(0);
		format.setPreserveSpace(preserveSpace);
		StringWriter stringOut = new StringWriter();		
		XMLSerializer serial = new XMLSerializer(stringOut, format);
		serial.asDOMSerializer();
		// Only Element nodes can be serialized here. Other node types throw ClassCastException.
		serial.serialize((Element) node);
		String toString = stringOut.toString();
		// Drops everything up to the first newline, which is the XML declaration the serializer
		// writes. If there is no newline, indexOf gives -1 and the whole string is kept.
		toString = toString.substring(toString.indexOf("\n")+1,toString.length());
		return toString;
	}
	
	/**
	 * Reemplaza el contenido de un nodo por otro
	 * 
	 * @param newNode una copia del nodo que queremos inyectar en docWhereNodeIs
	 * @param docWhereNodeIs es el documento en el cual se va a insertar el nuevo nodo
	 * @param idToReplace es el id del nodo que se va a reemplazar
	 * 
	 * @return {@link Node} el nuevo nodo insertado en el documento
	 * 
	 * @throws TransformerException
	 */
	public static Node replaceNodeContentById(
			Document docWhereNodeIs, Node newNode, String idToReplace) throws TransformerException {
		// importNode deep-copies newNode into this document. The caller's node is left in place.
		Node importedNode = docWhereNodeIs.importNode(newNode, true);
		Node nodeToRemoveContent = XMLCipherUtils.getNodeById(docWhereNodeIs, idToReplace);
		
		if (nodeToRemoveContent != null) {
			NodeList childNodes = nodeToRemoveContent.getChildNodes();
		    // childNodes is live. Each removal shifts the rest down, so i-- keeps reading index 0
		    // until the list is empty.
		    for (int i = 0; i < childNodes.getLength(); i++){
		    	nodeToRemoveContent.removeChild(childNodes.item(i));
		    	i--;
		    }
		    
			return nodeToRemoveContent.appendChild(importedNode);
		}
		// No element with that id: nothing is changed and null is returned.
		return null;
	}
	
	/**
	 * Obtiene el nodo en base a su identificador (id)
	 * 
	 * @param node {@link Node}
	 * @param id {@link String}
	 * @return {@link Node}
	 * @throws TransformerException
	 */
	public static Node getNodeById(Node node, String id) throws TransformerException {
		String idLiteral = toXPathLiteral(id);
		// "//" searches from the root of node's document, so node only chooses the document. The
		// attribute names id, Id and ID are tried in that order, and the first match in document
		// order wins.
		Element selectSingleNode = (Element)XPathAPI.selectSingleNode(node, "//*[@id="+idLiteral+"]");
		if (selectSingleNode == null) {
			selectSingleNode = (Element)XPathAPI.selectSingleNode(node, "//*[@Id="+idLiteral+"]");
			if (selectSingleNode == null) {
				selectSingleNode = (Element)XPathAPI.selectSingleNode(node, "//*[@ID="+idLiteral+"]");
			}
		}
		return selectSingleNode;
	}
	
	/**
	 * Construye un literal XPath para el valor indicado, sin permitir que sus comillas alteren la expresión.
	 */
	private static String toXPathLiteral(String value) {
		// A null id becomes the text "null".
		String text = String.valueOf(value);
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		// XPath 1.0 literals have no escape, so single quotes are spliced in with concat. For
		// example, a'b"c becomes concat('a', "'", 'b"c').
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}
	
	public static Node getNodeById(Document docParsed, String id) throws TransformerException {	
    	return getNodeById(docParsed.getDocumentElement(),id);
	}

	/**
	 * Reemplaza el nodo identificado por un id, por otro nodo
	 * 
	 * @param newNode una copia del nodo que queremos inyectar en docWhereNodeIs
	 * @param docWhereNodeIs es el documento en el cual se va a insertar el nuevo nodo
	 * @param idToReplace es el id del nodo que se va a reemplazar
	 * 
	 * @return {@link Node} el nodo reemplazado
	 * 
	 * @throws TransformerException
	 */
	public static Node replaceNodeById(
			Document docWhereNodeIs, Node newNode, String idToReplace) throws TransformerException {
		Node importedNode = docWhereNodeIs.importNode(newNode, true);
		Node nodeToRemove = XMLCipherUtils.getNodeById(docWhereNodeIs, idToReplace);
		
		if (nodeToRemove != null) {
			// Returns the removed old node, not the inserted copy.
			return nodeToRemove.getParentNode().replaceChild(importedNode,nodeToRemove);	
		} 
		
		return null;
	}	

	/**
	 * Dada una secuencia de bytes obtiene toda la informacion (sin procesar) desde el principio del xml hasta el 
	 * tagname de documentWithTagNameOriginal (sin incluir el tag)
	 * 
	 * @param documentWithTagNameOriginal {@link Document}
	 * @param readFile secuencia de bytes
	 * @param encoding {@link String}
	 * @return {@link String}
	 * @throws UnsupportedEncodingException 
	 */
	public static String getHeaders(Document documentWithTagNameOriginal,byte[] readFile, String encoding) throws UnsupportedEncodingException {
		Element rootElementOriginal = documentWithTagNameOriginal.getDocumentElement();
		String tagName = rootElementOriginal.getTagName();
		// The whole file is decoded. Everything before the first "<" plus the tag name is
		// returned, including the XML declaration, comments and DOCTYPE. An empty string means no
		// match.
		String originalSt = new String(readFile,encoding);
		int indexOfTagName = originalSt.indexOf("<"+tagName);
		if (indexOfTagName < 0)
			return "";
		return originalSt.substring(0, indexOfTagName);
	}

	public static boolean isNodeEncryptedData(Node element) {
		// The name is compared literally. Only the prefix "xenc" or no prefix matches.
		return ((element.getNodeName().equals("xenc:EncryptedData")) || (element.getNodeName().equals("EncryptedData")));
	}

	public static NodeList getEncryptedDataElements(Document docEncryptedData) {
		NodeList elementsByTagName = docEncryptedData.getElementsByTagName("xenc:EncryptedData");
		// The unprefixed name is only searched when no "xenc:" element exists. In a document with
		// both forms, only the prefixed ones are returned.
		if (elementsByTagName == null || elementsByTagName.getLength() == 0)
			elementsByTagName = docEncryptedData.getElementsByTagName("EncryptedData");
		return elementsByTagName;
	}
	
	public static void replaceNodeByNode(Document docWhereNodeIs, Node newNode, Node oldNode) {
		final Node importedNode = docWhereNodeIs.importNode(newNode, true);
		// oldNode must have a parent.
		oldNode.getParentNode().replaceChild(importedNode, oldNode);
	}

	public static void replaceNodeContentByFragment(Document docEncryptedData, Node nodeToReplaceContent, byte[] newNodeContent, String encoding) throws Exception {
		NodeList childNodes = nodeToReplaceContent.getChildNodes();
	    for (int i = 0; i < childNodes.getLength(); i++){
	    	nodeToReplaceContent.removeChild(childNodes.item(i));
	    	i--;
	    }
		// With a null encoding, the bytes are decoded with the platform default charset.
		DocumentFragment parsedFragment = XMLCipherUtils.parseXmlDocumentFragment(docEncryptedData, (encoding != null) ? new String(newNodeContent, encoding) : new String(newNodeContent), encoding);
		for (int i=0; i< parsedFragment.getChildNodes().getLength(); i++){
			Node child = parsedFragment.getChildNodes().item(i);
			// appendChild moves the child out of the fragment. The list shrinks, so i-- keeps
			// reading index 0.
			nodeToReplaceContent.appendChild(child);
			i--;
		}
	}

	public static DocumentFragment parseXmlDocumentFragment(Document doc, String fragmentSt, String encoding) throws Exception {
		// Replaces the shared builder with a non-validating, namespace-aware one that uses the
		// null entity resolver.
		initDocBuilder(false, true);
		// The temporary root lets text or several top-level elements parse as one document. Only
		// its children are kept.
		fragmentSt = "<fragmentTemp>"+fragmentSt+"</fragmentTemp>";
		// Encoding is ignored when the input is a character stream, because the string is already
		// decoded.
		Document docWithFragment = doInputSourceParse (documentBuilder, new StringReader(fragmentSt), encoding);
		Node node = doc.importNode(docWithFragment.getDocumentElement(), true);
       
        DocumentFragment fragment = doc.createDocumentFragment();
        // The imported root is discarded once its children have been moved into the fragment.
        while (node.hasChildNodes())
            fragment.appendChild(node.removeChild(node.getFirstChild()));
        
        return fragment;
	}

	public static String getAlgorithmNameByNameSpace(String algoritmMethodNameSpace) {
		// Only exact URI matches are recognized. Anything else, including null, gives null.
		if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(algoritmMethodNameSpace))
			return "AES/128";
		else if ("http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(algoritmMethodNameSpace))
			return "AES/192";
		else if ("http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(algoritmMethodNameSpace))
			return "AES/256";
		else if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(algoritmMethodNameSpace))
			return "3DES/CBC";
		else if ("http://www.w3.org/2001/04/xmlenc#rsa-1_5".equals(algoritmMethodNameSpace))
			return "RSA";
		else if ("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".equals(algoritmMethodNameSpace))
			return "RSA/OAEP";
		
		return null;
	}
	
	/**
	 * The three overloads share one body and differ only in handler type. The caller keeps
	 * ownership of the stream.
	 */
	public static void doSAXInputSourceParseWithHandler(SAXParser saxParser, InputStream input, String encoding, ByBlockEncryptXMLHandler handler) throws SAXException, IOException {
		InputSource inputSource = new InputSource();
		inputSource.setEncoding (encoding);
		inputSource.setByteStream(input);
		saxParser.parse(inputSource, handler);
	}
	
	public static void doSAXInputSourceParseWithHandler(SAXParser saxParser, InputStream input, String encoding, ByBlockDecryptXMLHandler handler) throws SAXException, IOException {
		InputSource inputSource = new InputSource();
		inputSource.setEncoding (encoding);
		inputSource.setByteStream(input);
		saxParser.parse(inputSource, handler);
	}
	
	public static void doSAXInputSourceParseWithHandler(SAXParser saxParser, InputStream input, String encoding, ByBlockCipherTemplateXMLHandler handler) throws SAXException, IOException {
		InputSource inputSource = new InputSource();
		inputSource.setEncoding (encoding);
		inputSource.setByteStream(input);
		saxParser.parse(inputSource, handler);
	}
	
	public static Document doInputSourceParse (DocumentBuilder db,
			InputStream input, String encoding) throws SAXException, IOException {
		InputSource inputSource = new InputSource();
		inputSource.setEncoding (encoding);
		inputSource.setByteStream(input);
		return db.parse(inputSource);
	}
	
	public static Document doInputSourceParse (DocumentBuilder db,
			Reader reader, String encoding) throws SAXException, IOException {
		InputSource inputSource = new InputSource();
		inputSource.setEncoding(encoding);
		// An InputSource with a character stream ignores the encoding that was set.
		inputSource.setCharacterStream(reader);
		return db.parse(inputSource);
	}

}
