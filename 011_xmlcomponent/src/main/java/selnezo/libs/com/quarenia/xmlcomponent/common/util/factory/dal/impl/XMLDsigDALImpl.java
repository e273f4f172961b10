package selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.impl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.datatype.DatatypeFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Name;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLNodeCheckException;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.DetachedDataResolver;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.SignatureFragmentResolver;

/**
 * Acceso a una firma XMLDSig con Apache Santuario (xmlsec).
 * <p>
 * Los datos del firmante se leen del <code>ds:KeyInfo/ds:X509Data</code>: certificados
 * (<code>X509Certificate</code>; el del firmante es el que indica <code>X509IssuerSerial</code> o
 * <code>X509SKI</code>, o el primero), <code>X509IssuerSerial</code>, <code>X509SKI</code> y
 * <code>X509CRL</code>. Si el <code>KeyInfo</code> no lleva el certificado, la clave para comprobar
 * la firma se busca con el buscador de certificados del componente o se toma del
 * <code>KeyValue</code>.
 */
public class XMLDsigDALImpl implements XMLDsigDAL {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLDsigDALImpl.class);

	static {
		if (!Init.isInitialized())
			Init.init();
	}

	/** Canonicalizaci&oacute;n del <code>ds:SignatureValue</code> que se sella en XMLDSig-T */
	public static final String TIME_STAMP_C14N = Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;

	/** Documento */
	private Document document;

	/** Firma */
	private Element signature;

	/** Resumen de los datos externos (firma por resumen) */
	private byte[] hashValue;

	/** Datos externos (firma detached) */
	private byte[] dataDetached;

	/** Certificados del <code>KeyInfo</code> (se leen una vez) */
	private List certificates;

	/*
	 * @see XMLDsigDAL#obtainContext(org.w3c.dom.Document)
	 */
	public void obtainContext(Document document) {
		this.document = document;
	}

	/*
	 * @see XMLDsigDAL#setNode(org.w3c.dom.Node)
	 */
	public void setNode(Node node) {
		this.signature = (node instanceof Element) ? (Element) node : null;
		if (this.document == null && node != null)
			this.document = node.getOwnerDocument();
		this.certificates = null;
	}

	/*
	 * @see XMLDsigDAL#existKeyInfo()
	 */
	public boolean existKeyInfo() {
		Element keyInfo = getDsChild(signature, "KeyInfo");
		return keyInfo != null && firstElement(keyInfo) != null;
	}

	/*
	 * @see XMLDsigDAL#existCertificate()
	 */
	public boolean existCertificate() {
		return !getCertificates().isEmpty();
	}

	/*
	 * @see XMLDsigDAL#getCertificate()
	 */
	public X509Certificate getCertificate() {
		List certs = getCertificates();
		if (certs.isEmpty())
			return null;
		String issuer = getX509IssuerName();
		BigInteger serial = getX509SerialNumber();
		byte[] ski = getX509SKI();
		for (int i = 0; i < certs.size(); i++) {
			X509Certificate cert = (X509Certificate) certs.get(i);
			if (issuer != null && serial != null && serial.equals(cert.getSerialNumber()) && sameName(issuer, cert.getIssuerX500Principal()))
				return cert;
			if (ski != null && Arrays.equals(ski, getSubjectKeyIdentifier(cert)))
				return cert;
		}
		return (X509Certificate) certs.get(0);
	}

	/*
	 * @see XMLDsigDAL#getIssuer()
	 */
	public String getIssuer() {
		String issuer = getX509IssuerName();
		if (issuer == null && existCertificate())
			issuer = getCertificate().getIssuerX500Principal().getName();
		return issuer;
	}

	/*
	 * @see XMLDsigDAL#getSerialNumber()
	 */
	public BigInteger getSerialNumber() {
		BigInteger serial = getX509SerialNumber();
		if (serial == null && existCertificate())
			serial = getCertificate().getSerialNumber();
		return serial;
	}

	/*
	 * @see XMLDsigDAL#getSubjecKeyIdentifier()
	 */
	public byte[] getSubjecKeyIdentifier() {
		byte[] ski = getX509SKI();
		if (ski == null && existCertificate())
			ski = getSubjectKeyIdentifier(getCertificate());
		return ski;
	}

	/*
	 * @see XMLDsigDAL#getSignatureDate()
	 */
	public Date getSignatureDate() {
		Element property = findSignatureProperty(signature, SIGNING_TIME_PROPERTY_ID, false);
		if (property == null)
			property = findSignatureProperty(signature, SIGNING_TIME_PROPERTY_ID + "-", true);
		Element time = (property != null) ? findDescendant(property, SIGNING_TIME_ELEMENT) : null;
		if (time == null)
			return null;
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(time.getTextContent().trim()).toGregorianCalendar().getTime();
		} catch (Exception e) {
			log.writeTrace(10, "La fecha de firma no es valida: " + time.getTextContent());
			return null;
		}
	}

	/*
	 * @see XMLDsigDAL#existCRL()
	 */
	public boolean existCRL() {
		return getCRL() != null;
	}

	/*
	 * @see XMLDsigDAL#getCRL()
	 */
	public X509CRL getCRL() {
		Element[] crls = getX509DataChildren("X509CRL");
		for (int i = 0; i < crls.length; i++) {
			try {
				return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(decode(crls[i])));
			} catch (Exception e) {
				log.writeTrace(10, "La CRL del KeyInfo no es valida: " + e.getMessage());
			}
		}
		return null;
	}

	/*
	 * @see XMLDsigDAL#getTimestampB64()
	 */
	public String getTimestampB64() {
		Element property = findSignatureProperty(signature, TIME_STAMP_PROPERTY_ID_PREFIX, true);
		Element token = (property != null) ? findDescendant(property, ENCAPSULATED_TIME_STAMP_ELEMENT) : null;
		if (token == null)
			return null;
		String value = token.getTextContent().replaceAll("\\s", "");
		return (value.length() > 0) ? value : null;
	}

	/*
	 * @see XMLDsigDAL#getSignatureValueTagCannonicalized()
	 */
	public byte[] getSignatureValueTagCannonicalized() throws Exception {
		Element signatureValue = getDsChild(signature, "SignatureValue");
		if (signatureValue == null)
			throw new Exception("La firma no tiene SignatureValue");
		return Canonicalizer.getInstance(TIME_STAMP_C14N).canonicalizeSubtree(signatureValue);
	}

	/*
	 * @see XMLDsigDAL#verifyTimeStamp()
	 */
	public boolean verifyTimeStamp() {
		String token = getTimestampB64();
		if (token == null)
			return false;
		try {
			TimeStampEngineIface engine = CommonComponent.getTimeStampEngineIface();
			if (engine == null) {
				log.writeTrace(10, "No hay motor de sellos de tiempo para verificar el sello de la firma");
				return false;
			}
			ParamsVerifyTimeStampInfo params = new ParamsVerifyTimeStampInfo();
			params.setTimeStamp(token);
			params.setOriginalDataSentToTimeStampEncodedInBase64(Base64.getEncoder().encodeToString(getSignatureValueTagCannonicalized()));
			params.setCheckIntegrity(true);
			params.setVerifyAgainstTsaClientPolicy(false);
			ResultVerifyTimeStampInfo result = engine.verifyTimeStampS(params);
			return result != null && result.getResultInfo() != null && !result.getResultInfo().getError();
		} catch (Throwable e) {
			log.writeTrace(10, "Error verificando el sello de tiempo de la firma: " + TBSException.getStackTrace(e));
			return false;
		}
	}

	/*
	 * @see XMLDsigDAL#setHashValue(byte[])
	 */
	public void setHashValue(byte[] hash) {
		this.hashValue = hash;
	}

	/*
	 * @see XMLDsigDAL#setDataDetached(byte[])
	 */
	public void setDataDetached(byte[] data) {
		this.dataDetached = data;
	}

	/*
	 * @see XMLDsigDAL#checkSignatureWithKeyInfo(boolean)
	 */
	public boolean checkSignatureWithKeyInfo(boolean onlySignatureValue) {
		if (signature == null)
			return false;
		try {
			PublicKey key = getVerificationKey();
			if (key == null) {
				log.writeTrace(10, "No se encuentra la clave del firmante para comprobar la firma");
				return false;
			}
			XMLSignature xmlSignature = newXMLSignature(signature, dataDetached);
			if (!checkSignedInfo(xmlSignature, key)) {
				log.writeTrace(30, "El valor de la firma no corresponde a SignedInfo");
				return false;
			}
			if (onlySignatureValue) {
				log.writeTrace(30, "Se comprueba solo el valor de la firma (sin la integridad de los datos)");
				return true;
			}
			SignedInfo signedInfo = xmlSignature.getSignedInfo();
			for (int i = 0; i < signedInfo.getLength(); i++) {
				Reference reference = signedInfo.item(i);
				boolean ok;
				if (hashValue != null && isExternal(reference)) {
					ok = Arrays.equals(hashValue, reference.getDigestValue());
				} else {
					ok = reference.verify();
				}
				if (!ok) {
					log.writeTrace(30, "El resumen de la referencia " + reference.getURI() + " no corresponde a los datos");
					return false;
				}
			}
			return true;
		} catch (Throwable e) {
			log.writeTrace(10, "Error comprobando la firma: " + TBSException.getStackTrace(e));
			return false;
		}
	}

	/*
	 * @see XMLDsigDAL#checkNode(org.w3c.dom.Node, byte[], java.lang.String)
	 */
	public boolean checkNode(Node signatureNode, byte[] signedData, String documentType) throws XMLNodeCheckException {
		if (!isDsElement(signatureNode, "Signature"))
			throw new XMLNodeCheckException("El nodo no es una firma XMLDSig");
		if (signedData == null)
			return false;
		try {
			List candidates = new ArrayList();
			candidates.add(signedData);
			byte[] c14nData = canonicalizeDocument(signedData);
			if (c14nData != null)
				candidates.add(c14nData);

			SignedInfo signedInfo = newXMLSignature((Element) signatureNode, dataDetached).getSignedInfo();
			for (int i = 0; i < signedInfo.getLength(); i++) {
				Reference reference = signedInfo.item(i);
				if (!isDataReference(reference, documentType))
					continue;
				if (isExternal(reference)) {
					// Los datos externos no estan en el documento: se compara el resumen
					MessageDigest md = MessageDigest.getInstance(reference.getMessageDigestAlgorithm().getJCEAlgorithmString());
					if (reference.getTransforms() == null || reference.getTransforms().getLength() == 0) {
						if (Arrays.equals(md.digest(signedData), reference.getDigestValue()))
							return true;
					}
					continue;
				}
				XMLSignatureInput content = signedInfo.getReferencedContentAfterTransformsItem(i);
				if (matches(content.getBytes(), candidates))
					return true;
				Node subNode = content.getSubNode();
				if (isDsElement(subNode, "Object")) {
					for (Node child = subNode.getFirstChild(); child != null; child = child.getNextSibling()) {
						if (child.getNodeType() == Node.ELEMENT_NODE
								&& matches(Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(child), candidates))
							return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			throw new XMLNodeCheckException("Error comprobando los datos firmados: " + e.getMessage(), e);
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s   d e   l a s   f i r m a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Crea el objeto xmlsec de una firma con los resolvedores del componente: los elementos de la
	 * propia firma y, para los datos externos, los datos dados o el obtenedor de recursos del componente.
	 *
	 * @param signature Firma
	 * @param detachedData Datos externos (<code>null</code> se obtienen de su URI)
	 * @return Firma
	 * @throws Exception Si no es una firma v&aacute;lida
	 */
	public static XMLSignature newXMLSignature(Element signature, byte[] detachedData) throws Exception {
		XMLSignature xmlSignature = new XMLSignature(signature, "");
		xmlSignature.addResourceResolver(new SignatureFragmentResolver());
		if (detachedData != null)
			xmlSignature.addResourceResolver(new DetachedDataResolver(detachedData));
		else
			xmlSignature.addResourceResolver(XMLUtil.getResourceResolver());
		return xmlSignature;
	}

	/**
	 * Comprueba el valor de la firma de <code>SignedInfo</code> (sin comprobar las referencias).
	 *
	 * @param xmlSignature Firma
	 * @param key Clave p&uacute;blica del firmante
	 * @return <code>true</code> si el valor de la firma es correcto
	 * @throws Exception Si no se puede comprobar
	 */
	public static boolean checkSignedInfo(XMLSignature xmlSignature, PublicKey key) throws Exception {
		SignedInfo signedInfo = xmlSignature.getSignedInfo();
		SignatureAlgorithm algorithm = new SignatureAlgorithm(signedInfo.getSignatureMethodElement(), "");
		algorithm.initVerify(key);
		algorithm.update(signedInfo.getCanonicalizedOctetStream());
		return algorithm.verify(xmlSignature.getSignatureValue());
	}

	/**
	 * Busca una <code>ds:SignatureProperty</code> de una firma que tenga como destino la propia firma.
	 *
	 * @param signature Firma
	 * @param id Identificador de la propiedad (o su principio)
	 * @param prefix Indica si <code>id</code> es el principio del identificador
	 * @return Propiedad o <code>null</code>
	 */
	public static Element findSignatureProperty(Element signature, String id, boolean prefix) {
		if (signature == null)
			return null;
		String target = signature.getAttribute("Id");
		for (Node object = signature.getFirstChild(); object != null; object = object.getNextSibling()) {
			if (!isDsElement(object, "Object"))
				continue;
			for (Node properties = object.getFirstChild(); properties != null; properties = properties.getNextSibling()) {
				if (!isDsElement(properties, "SignatureProperties"))
					continue;
				for (Node property = properties.getFirstChild(); property != null; property = property.getNextSibling()) {
					if (!isDsElement(property, "SignatureProperty"))
						continue;
					Element element = (Element) property;
					String propertyId = element.getAttribute("Id");
					boolean idMatches = prefix ? propertyId.startsWith(id) : propertyId.equals(id);
					String propertyTarget = element.getAttribute("Target");
					if (idMatches && (target.length() == 0 || propertyTarget.length() == 0 || propertyTarget.equals("#" + target)))
						return element;
				}
			}
		}
		return null;
	}

	/**
	 * Obtiene el identificador de la clave del sujeto de un certificado: el de su extensi&oacute;n
	 * <code>SubjectKeyIdentifier</code> o, si no la tiene, el SHA-1 de la clave p&uacute;blica (RFC 5280, 4.2.1.2).
	 *
	 * @param cert Certificado
	 * @return Identificador o <code>null</code> si no se puede obtener
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate cert) {
		try {
			byte[] extension = cert.getExtensionValue("2.5.29.14");
			if (extension != null) {
				// OCTET STRING (extnValue) que contiene el OCTET STRING con el identificador
				byte[] inner = octetStringContent(extension);
				return octetStringContent(inner);
			}
			byte[] spki = cert.getPublicKey().getEncoded();
			org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = new org.bouncycastle.asn1.x509.SubjectPublicKeyInfo(
					(org.bouncycastle.asn1.ASN1Sequence) new org.bouncycastle.asn1.ASN1InputStream(spki).readObject());
			return MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes());
		} catch (Exception e) {
			log.writeTrace(10, "No se ha podido obtener el identificador de la clave del certificado: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Contenido de un OCTET STRING DER.
	 */
	private static byte[] octetStringContent(byte[] der) throws Exception {
		return ((org.bouncycastle.asn1.ASN1OctetString) new org.bouncycastle.asn1.ASN1InputStream(der).readObject()).getOctets();
	}

	/**
	 * Indica si un nodo es un elemento de XMLDSig con un nombre.
	 *
	 * @param node Nodo
	 * @param localName Nombre local
	 * @return <code>true</code> si lo es
	 */
	public static boolean isDsElement(Node node, String localName) {
		return node != null && node.getNodeType() == Node.ELEMENT_NODE && XMLConstants.XMLDSIG_NAMESPACE.equals(node.getNamespaceURI())
				&& localName.equals(node.getLocalName());
	}

	//----------------------------------------------------------------------------------------------------------
	//	M &eacute; t o d o s   i n t e r n o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Clave para comprobar la firma: la del certificado del <code>KeyInfo</code>, la del certificado
	 * que encuentra el buscador de certificados o la del <code>KeyValue</code>.
	 */
	private PublicKey getVerificationKey() throws Exception {
		X509Certificate cert = getCertificate();
		CertSearchEngineDAO searcher = CommonComponent.getCertSearchEngineDAO();
		if (cert == null && searcher != null) {
			String issuer = getX509IssuerName();
			BigInteger serial = getX509SerialNumber();
			byte[] ski = getX509SKI();
			if (issuer != null && serial != null)
				cert = searcher.getCertificate(new Name(issuer).getName(), serial);
			if (cert == null && ski != null)
				cert = searcher.getCertificate(ski);
		}
		if (cert != null)
			return cert.getPublicKey();
		Element keyInfo = getDsChild(signature, "KeyInfo");
		if (keyInfo != null && getDsChild(keyInfo, "KeyValue") != null)
			return new KeyInfo(keyInfo, "").getPublicKey();
		return null;
	}

	/**
	 * Indica si una referencia es a datos externos al documento.
	 */
	private static boolean isExternal(Reference reference) {
		return DetachedDataResolver.isExternal(reference.getElement().getAttributeNodeNS(null, "URI"));
	}

	/**
	 * Indica si una referencia es a datos (no a propiedades de la firma ni a su <code>KeyInfo</code>)
	 * y, si se indica, del tipo o identificador dados.
	 */
	private boolean isDataReference(Reference reference, String documentType) {
		if (XMLDsigDAL.SIGNATURE_PROPERTIES_TYPE.equals(reference.getType()))
			return false;
		String uri = reference.getURI();
		if (uri != null && uri.startsWith("#")) {
			Element target = SignatureFragmentResolver.findById((Element) reference.getElement().getParentNode().getParentNode(), uri.substring(1));
			if (target != null && (isDsElement(target, "SignatureProperty") || isDsElement(target, "SignatureProperties") || isDsElement(target, "KeyInfo")))
				return false;
		}
		if (documentType == null || documentType.length() == 0)
			return true;
		return documentType.equals(reference.getType()) || documentType.equals(reference.getId());
	}

	/**
	 * Forma can&oacute;nica de unos datos si son XML, o <code>null</code>.
	 */
	private static byte[] canonicalizeDocument(byte[] data) {
		try {
			Document doc = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(data), null);
			return Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(doc.getDocumentElement());
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean matches(byte[] content, List candidates) {
		for (int i = 0; i < candidates.size(); i++) {
			if (Arrays.equals(content, (byte[]) candidates.get(i)))
				return true;
		}
		return false;
	}

	/**
	 * Certificados del <code>KeyInfo</code>.
	 */
	private List getCertificates() {
		if (certificates == null) {
			certificates = new ArrayList();
			Element[] certs = getX509DataChildren("X509Certificate");
			for (int i = 0; i < certs.length; i++) {
				try {
					certificates.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(decode(certs[i]))));
				} catch (Exception e) {
					log.writeTrace(10, "Un certificado del KeyInfo no es valido: " + e.getMessage());
				}
			}
		}
		return certificates;
	}

	private String getX509IssuerName() {
		Element[] issuerSerials = getX509DataChildren("X509IssuerSerial");
		Element name = (issuerSerials.length > 0) ? getDsChild(issuerSerials[0], "X509IssuerName") : null;
		return (name != null) ? name.getTextContent().trim() : null;
	}

	private BigInteger getX509SerialNumber() {
		Element[] issuerSerials = getX509DataChildren("X509IssuerSerial");
		Element serial = (issuerSerials.length > 0) ? getDsChild(issuerSerials[0], "X509SerialNumber") : null;
		try {
			return (serial != null) ? new BigInteger(serial.getTextContent().trim()) : null;
		} catch (NumberFormatException e) {
			log.writeTrace(10, "El numero de serie del KeyInfo no es valido: " + serial.getTextContent());
			return null;
		}
	}

	private byte[] getX509SKI() {
		Element[] skis = getX509DataChildren("X509SKI");
		try {
			return (skis.length > 0) ? decode(skis[0]) : null;
		} catch (IllegalArgumentException e) {
			log.writeTrace(10, "El X509SKI del KeyInfo no es valido");
			return null;
		}
	}

	/**
	 * Elementos con un nombre de los <code>ds:X509Data</code> del <code>KeyInfo</code>.
	 */
	private Element[] getX509DataChildren(String localName) {
		List result = new ArrayList();
		Element keyInfo = getDsChild(signature, "KeyInfo");
		if (keyInfo != null) {
			for (Node data = keyInfo.getFirstChild(); data != null; data = data.getNextSibling()) {
				if (!isDsElement(data, "X509Data"))
					continue;
				for (Node child = data.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (isDsElement(child, localName))
						result.add(child);
				}
			}
		}
		return (Element[]) result.toArray(new Element[result.size()]);
	}

	private static boolean sameName(String name, X500Principal principal) {
		try {
			return new X500Principal(name).equals(principal);
		} catch (IllegalArgumentException e) {
			return name.equals(principal.getName());
		}
	}

	private static byte[] decode(Element element) {
		return Base64.getMimeDecoder().decode(element.getTextContent().trim());
	}

	/**
	 * Primer hijo de XMLDSig con un nombre.
	 */
	private static Element getDsChild(Element parent, String localName) {
		if (parent == null)
			return null;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (isDsElement(child, localName))
				return (Element) child;
		}
		return null;
	}

	private static Element firstElement(Element parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return (Element) child;
		}
		return null;
	}

	/**
	 * Primer descendiente con un nombre local (de cualquier espacio de nombres).
	 */
	private static Element findDescendant(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (localName.equals(child.getLocalName()))
				return (Element) child;
			Element found = findDescendant((Element) child, localName);
			if (found != null)
				return found;
		}
		return null;
	}
}
