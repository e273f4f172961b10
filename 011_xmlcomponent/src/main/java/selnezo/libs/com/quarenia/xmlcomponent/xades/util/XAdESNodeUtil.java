package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util.UtilXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;

/**
 * Acceso a los elementos XAdES de una firma en el DOM del documento (propiedades cualificadas,
 * referencias a certificados, valores codificados) y utilidades comunes de la verificaci&oacute;n y la
 * actualizaci&oacute;n de firmas XAdES: forma can&oacute;nica, res&uacute;menes, fechas y mensajes.
 * <p>
 * Las comprobaciones y los sellos de tiempo se hacen sobre el elemento <code>ds:Signature</code> en su
 * documento: la forma can&oacute;nica de un elemento depende de los espacios de nombres en vigor en
 * &eacute;l.
 */
public final class XAdESNodeUtil {

	/** Espacio de nombres de XMLDSig */
	public static final String XMLDSIG_NS = XMLConstants.XMLDSIG_NAMESPACE;

	/** Espacio de nombres de las declaraciones de espacios de nombres */
	public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	/** Canonical XML 1.0 sin comentarios: la transformaci&oacute;n por defecto de los sellos XAdES */
	public static final String C14N = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;

	/** Algoritmo de resumen de las referencias que se generan (SHA-256) */
	public static final String DEFAULT_DIGEST_METHOD = "http://www.w3.org/2001/04/xmlenc#sha256";

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESNodeUtil.class);

	private XAdESNodeUtil() {
	}

	/**
	 * Inicializa xmlsec si no lo est&aacute;.
	 */
	public static void initXMLSecurity() {
		if (!Init.isInitialized())
			Init.init();
	}

	/**
	 * Espacio de nombres de XAdES de un formato.
	 *
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Espacio de nombres (el de 1.3.2 si el formato no es XAdES)
	 */
	public static String getXAdESNamespace(long dataType) {
		String ns = XMLUtil.getXAdESEtsiNamespace(dataType);
		return (ns != null) ? ns : XMLConstants.XADES_1_3_2_NAMESPACE;
	}

	//----------------------------------------------------------------------------------------------------------
	//	E l e m e n t o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene el elemento <code>ds:Signature</code> de una firma en su contexto: el del documento firmado
	 * (el original o, para las firmas que se est&aacute;n generando, el de trabajo, con la firma en su sitio)
	 * y, si no est&aacute; en ninguno, la firma tal como la escribe el modelo dentro de un elemento que declara
	 * los espacios de nombres en vigor en el sitio de la firma.
	 *
	 * @param sig Firma
	 * @param sigDoc Documento firmado (<code>null</code> s&oacute;lo el modelo)
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Elemento de la firma
	 * @throws Exception Si no se puede obtener
	 */
	public static Element getSignatureElement(SignatureType sig, SignedDoc sigDoc, long dataType) throws Exception {
		Element placed = (sigDoc != null) ? sigDoc.getSignatureElement(sig) : null;
		if (placed != null && "Signature".equals(placed.getLocalName()) && XMLDSIG_NS.equals(placed.getNamespaceURI())) {
			markIds(placed.getOwnerDocument());
			return placed;
		}
		Element sigEl = SignedDoc.toElement(sig, dataType);
		Hashtable namespaces = (sig instanceof SignatureTypeImpl) ? ((SignatureTypeImpl) sig).getPrefixNamespaceHashtable() : null;
		if (namespaces != null && !namespaces.isEmpty()) {
			Document d = sigEl.getOwnerDocument();
			Element context = d.createElementNS(null, "XAdESContext");
			for (Iterator it = namespaces.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				declareNamespace(context, (String) entry.getKey(), (String) entry.getValue());
			}
			d.replaceChild(context, sigEl);
			context.appendChild(sigEl);
		}
		markIds(sigEl.getOwnerDocument());
		return sigEl;
	}

	/**
	 * Primer hijo de un elemento con un nombre.
	 *
	 * @param parent Elemento (<code>null</code> ninguno)
	 * @param ns Espacio de nombres
	 * @param local Nombre local
	 * @return Hijo o <code>null</code>
	 */
	public static Element child(Element parent, String ns, String local) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && local.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (Element) n;
		}
		return null;
	}

	/**
	 * Hijos de un elemento con un nombre, en orden.
	 *
	 * @param parent Elemento (<code>null</code> ninguno)
	 * @param ns Espacio de nombres
	 * @param local Nombre local (<code>null</code> todos los hijos elemento)
	 * @return Hijos (<code>Element</code>)
	 */
	public static List children(Element parent, String ns, String local) {
		if (parent == null)
			return Collections.EMPTY_LIST;
		List list = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (local == null || (local.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI())))
				list.add(n);
		}
		return list;
	}

	/**
	 * Obtiene las QualifyingProperties de una firma: las de sus <code>ds:Object</code> dirigidas a ella
	 * (atributo Target) o, si ninguna lo indica, las primeras.
	 *
	 * @param sigEl Firma
	 * @param ns Espacio de nombres de XAdES
	 * @return QualifyingProperties o <code>null</code>
	 */
	public static Element getQualifyingProperties(Element sigEl, String ns) {
		Element first = null;
		String target = sigEl.hasAttribute("Id") ? "#" + sigEl.getAttribute("Id") : null;
		for (Iterator it = children(sigEl, XMLDSIG_NS, "Object").iterator(); it.hasNext();) {
			for (Iterator q = children((Element) it.next(), ns, "QualifyingProperties").iterator(); q.hasNext();) {
				Element qp = (Element) q.next();
				if (target != null && target.equals(qp.getAttribute("Target")))
					return qp;
				if (first == null)
					first = qp;
			}
		}
		return first;
	}

	/**
	 * SignedSignatureProperties de una firma.
	 *
	 * @param sigEl Firma
	 * @param ns Espacio de nombres de XAdES
	 * @return SignedSignatureProperties o <code>null</code>
	 */
	public static Element getSignedSignatureProperties(Element sigEl, String ns) {
		return child(child(getQualifyingProperties(sigEl, ns), ns, "SignedProperties"), ns, "SignedSignatureProperties");
	}

	/**
	 * UnsignedSignatureProperties de una firma.
	 *
	 * @param sigEl Firma
	 * @param ns Espacio de nombres de XAdES
	 * @return UnsignedSignatureProperties o <code>null</code>
	 */
	public static Element getUnsignedSignatureProperties(Element sigEl, String ns) {
		return child(child(getQualifyingProperties(sigEl, ns), ns, "UnsignedProperties"), ns, "UnsignedSignatureProperties");
	}

	/**
	 * Texto de un elemento sin los espacios de los extremos.
	 *
	 * @param el Elemento (<code>null</code> ninguno)
	 * @return Texto o <code>null</code>
	 */
	public static String text(Element el) {
		return (el == null) ? null : el.getTextContent().trim();
	}

	/**
	 * Contenido Base64 de un elemento.
	 *
	 * @param el Elemento
	 * @return Bytes o <code>null</code> si no hay elemento
	 */
	public static byte[] base64(Element el) {
		return (el == null) ? null : Base64.getMimeDecoder().decode(text(el));
	}

	/**
	 * Busca un elemento del documento por su identificador (<code>#Id</code>).
	 *
	 * @param doc Documento
	 * @param uri Referencia (<code>#Id</code>)
	 * @return Elemento o <code>null</code> si no es una referencia a un elemento del documento o no est&aacute;
	 */
	public static Element getElementByUri(Document doc, String uri) {
		if (uri == null || !uri.startsWith("#") || uri.length() < 2)
			return null;
		return XMLUtil.getElementById(doc, uri.substring(1));
	}

	/**
	 * Obtiene en la copia de un documento el elemento que est&aacute; en el mismo sitio que otro del original.
	 *
	 * @param copy Copia del documento
	 * @param original Elemento del documento original
	 * @return Elemento de la copia
	 */
	public static Element getCopyOf(Document copy, Element original) {
		List path = new ArrayList();
		for (Node n = original; n != null && n.getNodeType() != Node.DOCUMENT_NODE; n = n.getParentNode()) {
			int index = 0;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
				index++;
			path.add(0, Integer.valueOf(index));
		}
		Node n = copy;
		for (Iterator it = path.iterator(); it.hasNext();) {
			n = n.getFirstChild();
			for (int i = ((Integer) it.next()).intValue(); i > 0; i--)
				n = n.getNextSibling();
		}
		return (Element) n;
	}

	/**
	 * Marca como identificadores los atributos Id, ID e id de un documento (los resuelve xmlsec).
	 *
	 * @param d Documento
	 */
	public static void markIds(Document d) {
		Node node = d.getDocumentElement();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attrs = node.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Attr a = (Attr) attrs.item(i);
					String name = (a.getLocalName() != null) ? a.getLocalName() : a.getName();
					if (a.getNamespaceURI() == null && ("Id".equals(name) || "ID".equals(name) || "id".equals(name)))
						((Element) node).setIdAttributeNode(a, true);
				}
			}
			Node next = node.getFirstChild();
			while (next == null && node != null) {
				next = node.getNextSibling();
				if (next == null)
					node = node.getParentNode();
			}
			node = next;
		}
	}

	/**
	 * Nuevo identificador que no se usa en un documento.
	 *
	 * @param doc Documento
	 * @param base Base del identificador
	 * @return Identificador
	 */
	public static String newId(Document doc, String base) {
		String id = base;
		for (int i = 1; XMLUtil.getElementById(doc, id) != null; i++)
			id = base + "-" + i;
		return id;
	}

	/**
	 * Prefijo de un elemento ("" sin prefijo).
	 */
	public static String prefixOf(Element el) {
		return (el.getPrefix() == null) ? "" : el.getPrefix();
	}

	/**
	 * Crea un elemento con prefijo.
	 *
	 * @param doc Documento
	 * @param ns Espacio de nombres
	 * @param prefix Prefijo ("" sin prefijo)
	 * @param local Nombre local
	 * @return Elemento
	 */
	public static Element createElement(Document doc, String ns, String prefix, String local) {
		return doc.createElementNS(ns, (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local);
	}

	/**
	 * Crea un elemento hijo al final de otro.
	 */
	public static Element appendElement(Element parent, String ns, String prefix, String local) {
		Element e = createElement(parent.getOwnerDocument(), ns, prefix, local);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Crea un elemento hijo con texto al final de otro.
	 */
	public static Element appendText(Element parent, String ns, String prefix, String local, String text) {
		Element e = appendElement(parent, ns, prefix, local);
		e.appendChild(parent.getOwnerDocument().createTextNode(text));
		return e;
	}

	/**
	 * Declara un espacio de nombres en un elemento.
	 */
	public static void declareNamespace(Element el, String prefix, String ns) {
		el.setAttributeNS(XMLNS_NS, (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix, ns);
	}

	//----------------------------------------------------------------------------------------------------------
	//	F o r m a   c a n &oacute; n i c a   y   r e s &uacute; m e n e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Forma can&oacute;nica de un elemento en su documento.
	 *
	 * @param node Elemento
	 * @param algorithm Algoritmo de forma can&oacute;nica (<code>null</code> Canonical XML 1.0 sin comentarios)
	 * @return Bytes
	 * @throws Exception Si el algoritmo no se soporta o falla
	 */
	public static byte[] canonicalize(Node node, String algorithm) throws Exception {
		initXMLSecurity();
		return Canonicalizer.getInstance((algorithm == null || algorithm.length() == 0) ? C14N : algorithm).canonicalizeSubtree(node);
	}

	/**
	 * Nombre Java de un algoritmo de resumen de XMLDSig.
	 *
	 * @param uri URI del algoritmo
	 * @return Nombre o <code>null</code> si no se soporta
	 */
	public static String getDigestName(String uri) {
		return SignedDoc.getDigestName(uri);
	}

	/**
	 * Resumen de unos datos con un algoritmo de XMLDSig.
	 *
	 * @param uri URI del algoritmo
	 * @param data Datos
	 * @return Resumen
	 * @throws NoSuchAlgorithmException Si el algoritmo no se soporta
	 */
	public static byte[] digest(String uri, byte[] data) throws NoSuchAlgorithmException {
		String name = getDigestName(uri);
		if (name == null)
			throw new NoSuchAlgorithmException("Algoritmo de resumen no soportado: " + uri);
		return MessageDigest.getInstance(name).digest(data);
	}

	/**
	 * Comprueba un resumen XAdES (<code>ds:DigestMethod</code> y <code>ds:DigestValue</code> hijos de un
	 * elemento como CertDigest, SigPolicyHash o DigestAlgAndValue) sobre unos datos.
	 *
	 * @param digestEl Elemento con el resumen
	 * @param data Datos
	 * @return <code>true</code> si el resumen es el de los datos
	 */
	public static boolean digestMatches(Element digestEl, byte[] data) {
		Element method = child(digestEl, XMLDSIG_NS, "DigestMethod");
		Element value = child(digestEl, XMLDSIG_NS, "DigestValue");
		if (method == null || value == null)
			return false;
		try {
			return MessageDigest.isEqual(digest(method.getAttribute("Algorithm"), data), base64(value));
		} catch (Exception e) {
			log.writeTrace(20, "No se puede comprobar el resumen: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A&ntilde;ade a un elemento el resumen de unos datos (<code>ds:DigestMethod</code> y
	 * <code>ds:DigestValue</code>) con el algoritmo por defecto.
	 *
	 * @param parent Elemento (CertDigest, DigestAlgAndValue...)
	 * @param dsPrefix Prefijo de XMLDSig
	 * @param data Datos
	 * @throws NoSuchAlgorithmException Si no se dispone del algoritmo
	 */
	public static void appendDigest(Element parent, String dsPrefix, byte[] data) throws NoSuchAlgorithmException {
		appendElement(parent, XMLDSIG_NS, dsPrefix, "DigestMethod").setAttribute("Algorithm", DEFAULT_DIGEST_METHOD);
		appendText(parent, XMLDSIG_NS, dsPrefix, "DigestValue", Base64.getEncoder().encodeToString(digest(DEFAULT_DIGEST_METHOD, data)));
	}

	//----------------------------------------------------------------------------------------------------------
	//	C e r t i f i c a d o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Comprueba si una referencia a un certificado (elemento Cert: CertDigest e IssuerSerial) es la de
	 * un certificado.
	 *
	 * @param certEl Elemento Cert
	 * @param cert Certificado
	 * @param ns Espacio de nombres de XAdES
	 * @return <code>true</code> si el resumen (y, si se indican, el emisor y el n&uacute;mero de serie) son los del certificado
	 */
	public static boolean matchesCertificate(Element certEl, X509Certificate cert, String ns) {
		try {
			if (!digestMatches(child(certEl, ns, "CertDigest"), cert.getEncoded()))
				return false;
		} catch (Exception e) {
			return false;
		}
		Element issuerSerial = child(certEl, ns, "IssuerSerial");
		if (issuerSerial == null)
			return true;
		String serial = text(child(issuerSerial, XMLDSIG_NS, "X509SerialNumber"));
		try {
			if (serial == null || !new BigInteger(serial).equals(cert.getSerialNumber()))
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		String issuer = text(child(issuerSerial, XMLDSIG_NS, "X509IssuerName"));
		if (issuer == null)
			return false;
		try {
			X500Principal name = new X500Principal(issuer);
			return name.equals(cert.getIssuerX500Principal()) || new X500Principal(reverseRdns(issuer)).equals(cert.getIssuerX500Principal());
		} catch (IllegalArgumentException e) {
			log.writeTrace(20, "Nombre de emisor no legible en la referencia al certificado: " + issuer);
			return true;
		}
	}

	/**
	 * Nombre con los RDN en el orden inverso (nombres escritos en orden X.500 en vez de RFC 2253).
	 */
	private static String reverseRdns(String name) {
		String[] rdns = name.split("(?<!\\\\),");
		StringBuffer sb = new StringBuffer();
		for (int i = rdns.length - 1; i >= 0; i--) {
			sb.append(rdns[i].trim());
			if (i > 0)
				sb.append(',');
		}
		return sb.toString();
	}

	/**
	 * A&ntilde;ade una referencia a un certificado (Cert con CertDigest e IssuerSerial).
	 *
	 * @param parent Elemento al que se a&ntilde;ade (CertRefs, SigningCertificate)
	 * @param ns Espacio de nombres de XAdES
	 * @param prefix Prefijo de XAdES
	 * @param dsPrefix Prefijo de XMLDSig
	 * @param cert Certificado
	 * @throws Exception Si no se puede codificar el certificado
	 */
	public static void appendCertificateReference(Element parent, String ns, String prefix, String dsPrefix, X509Certificate cert) throws Exception {
		Element certEl = appendElement(parent, ns, prefix, "Cert");
		appendDigest(appendElement(certEl, ns, prefix, "CertDigest"), dsPrefix, cert.getEncoded());
		Element issuerSerial = appendElement(certEl, ns, prefix, "IssuerSerial");
		appendText(issuerSerial, XMLDSIG_NS, dsPrefix, "X509IssuerName", cert.getIssuerX500Principal().getName());
		appendText(issuerSerial, XMLDSIG_NS, dsPrefix, "X509SerialNumber", cert.getSerialNumber().toString());
	}

	/**
	 * Decodifica un certificado X.509.
	 */
	public static X509Certificate toCertificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Decodifica una CRL.
	 */
	public static X509CRL toCRL(byte[] der) throws Exception {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
	}

	/**
	 * Certificados de los <code>ds:X509Certificate</code> del KeyInfo de una firma.
	 *
	 * @param sigEl Firma
	 * @return Certificados (<code>X509Certificate</code>) que se pueden decodificar
	 */
	public static List getKeyInfoCertificates(Element sigEl) {
		List certs = new ArrayList();
		for (Iterator d = children(child(sigEl, XMLDSIG_NS, "KeyInfo"), XMLDSIG_NS, "X509Data").iterator(); d.hasNext();) {
			for (Iterator c = children((Element) d.next(), XMLDSIG_NS, "X509Certificate").iterator(); c.hasNext();) {
				try {
					certs.add(toCertificate(base64((Element) c.next())));
				} catch (Exception e) {
					log.writeTrace(20, "Certificado del KeyInfo no valido: " + e.getMessage());
				}
			}
		}
		return certs;
	}

	/**
	 * Busca el certificado del firmante de una firma (en la firma o con el motor de b&uacute;squeda de
	 * certificados).
	 *
	 * @param sig Firma
	 * @param sigDoc Documento firmado
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Certificado o <code>null</code>
	 */
	public static X509Certificate findSignerCertificate(SignatureType sig, SignedDoc sigDoc, long dataType) {
		return UtilXMLDSig.findSignersCertificate(sig, CommonComponent.getCertSearchEngineDAO(), sigDoc, Long.valueOf(dataType));
	}

	//----------------------------------------------------------------------------------------------------------
	//	F e c h a s   y   m e n s a j e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Lee una fecha xs:dateTime.
	 *
	 * @param text Fecha
	 * @return Fecha
	 * @throws Exception Si no es una fecha v&aacute;lida
	 */
	public static Date parseDateTime(String text) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
	}

	/**
	 * Escribe una fecha como xs:dateTime en UTC, sin fracciones de segundo.
	 *
	 * @param date Fecha
	 * @return Texto
	 * @throws Exception Si no se dispone de la factor&iacute;a de fechas
	 */
	public static String formatDateTime(Date date) throws Exception {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		XMLGregorianCalendar xml = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
		xml.setFractionalSecond(null);
		return xml.toXMLFormat();
	}

	/**
	 * Texto de un mensaje del componente, o el dado si el paquete de mensajes no lo tiene.
	 *
	 * @param key Clave
	 * @param fallback Texto si no se encuentra la clave
	 * @return Mensaje
	 */
	public static String message(String key, String fallback) {
		try {
			return Util.getMesssage(key);
		} catch (Throwable e) {
			return fallback;
		}
	}
}
