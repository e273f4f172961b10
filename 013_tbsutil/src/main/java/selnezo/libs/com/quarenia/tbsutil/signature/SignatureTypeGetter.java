package selnezo.libs.com.quarenia.tbsutil.signature;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Examina las firmas XML de un documento: tipo de firma (XMLDSig / XAdES) y
 * subtipo XMLDSig mas alto presente (con o sin sello de tiempo).
 */
public class SignatureTypeGetter {

	/** Espacio de nombres de XMLDSig */
	static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/** Comienzo de los espacios de nombres de XAdES (v1.1.1, v1.2.2, v1.3.2, v1.4.1) */
	static final String XADES_NS_PREFIX = "http://uri.etsi.org/01903/";

	/** Subtipo XMLDSig sin sello de tiempo */
	private static final int XMLDSIG_SUBTYPE = 0;

	/** Subtipo XMLDSig con sello de tiempo (XMLDSig-T) */
	private static final int XMLDSIG_T_SUBTYPE = 3;

	/**
	 * Obtener el subtipo XMLDSig mas alto de las firmas XMLDSig del documento:
	 * 3 (XMLDSig-T) si alguna lleva sello de tiempo (una ds:SignatureProperty de
	 * la firma que contiene un elemento TimeStamp), 0 en otro caso
	 * (tambien si el documento no tiene firmas o no es XML).
	 *
	 * @param xml Documento XML
	 * @return Subtipo XMLDSig mas alto (0 o 3)
	 */
	public static int getMaxXMLDSigSubTypeByData(String xml) {
		if (xml == null)
			return XMLDSIG_SUBTYPE;
		Document doc;
		try {
			doc = parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return XMLDSIG_SUBTYPE;
		}
		int max = XMLDSIG_SUBTYPE;
		NodeList signatures = doc.getElementsByTagNameNS(XMLDSIG_NS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++) {
			Element signature = (Element) signatures.item(i);
			if (!isXAdES(doc, signature) && hasTimeStamp(signature))
				max = XMLDSIG_T_SUBTYPE;
		}
		return max;
	}

	/**
	 * Analizar un documento XML con espacios de nombres, sin resolver entidades
	 * ni DTD externos y sin escribir los errores en la consola
	 */
	static Document parse(InputSource source) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setExpandEntityReferences(false);
		dbf.setXIncludeAware(false);
		setFeature(dbf, XMLConstants.FEATURE_SECURE_PROCESSING, true);
		setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		db.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXParseException {
				throw e;
			}

			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		return db.parse(source);
	}

	private static void setFeature(DocumentBuilderFactory dbf, String feature, boolean value) {
		try {
			dbf.setFeature(feature, value);
		} catch (Exception e) {
			// El parser no admite la caracteristica: se continua sin ella
		}
	}

	/**
	 * Indica si una ds:Signature es XAdES: contiene unas QualifyingProperties de
	 * XAdES o unas QualifyingProperties del documento la tienen como Target
	 */
	static boolean isXAdES(Document doc, Element signature) {
		if (hasXAdESDescendant(signature, "QualifyingProperties")
				|| hasXAdESDescendant(signature, "QualifyingPropertiesReference"))
			return true;
		String id = signature.getAttribute("Id");
		if (id.length() == 0)
			return false;
		NodeList all = doc.getElementsByTagNameNS("*", "QualifyingProperties");
		for (int i = 0; i < all.getLength(); i++) {
			Element qp = (Element) all.item(i);
			if (isXAdESNamespace(qp.getNamespaceURI()) && ("#" + id).equals(qp.getAttribute("Target")))
				return true;
		}
		return false;
	}

	/**
	 * Indica si la ds:Signature esta dentro de otra ds:Signature
	 */
	static boolean isNested(Element signature) {
		for (Node n = signature.getParentNode(); n != null; n = n.getParentNode()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && XMLDSIG_NS.equals(n.getNamespaceURI())
					&& "Signature".equals(n.getLocalName()))
				return true;
		}
		return false;
	}

	private static boolean hasXAdESDescendant(Element element, String localName) {
		NodeList list = element.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < list.getLength(); i++) {
			if (isXAdESNamespace(list.item(i).getNamespaceURI()))
				return true;
		}
		return false;
	}

	private static boolean isXAdESNamespace(String ns) {
		return ns != null && ns.startsWith(XADES_NS_PREFIX);
	}

	/**
	 * Sello de tiempo de XMLDSig-T: una ds:SignatureProperty de la firma que
	 * contiene un elemento TimeStamp (la fecha de firma va en una propiedad con
	 * Id "TimeStamp" pero sin sello)
	 */
	private static boolean hasTimeStamp(Element signature) {
		NodeList properties = signature.getElementsByTagNameNS(XMLDSIG_NS, "SignatureProperty");
		for (int i = 0; i < properties.getLength(); i++) {
			Element property = (Element) properties.item(i);
			NodeList children = property.getElementsByTagNameNS("*", "*");
			for (int j = 0; j < children.getLength(); j++) {
				String name = children.item(j).getLocalName();
				if (name != null && name.contains("TimeStamp"))
					return true;
			}
		}
		return false;
	}
}
