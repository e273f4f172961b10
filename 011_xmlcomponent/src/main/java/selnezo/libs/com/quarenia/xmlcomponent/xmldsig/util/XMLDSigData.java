package selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignatureProperties;
import org.apache.xml.security.signature.SignatureProperty;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.InclusiveNamespaces;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultSignatureWithTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.impl.XMLDsigDALImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.DetachedDataResolver;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.SignatureFragmentResolver;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;

/**
 * Documento XMLDSig: un nivel de firmas y los datos que firman, el estado de cada firma en la
 * verificaci&oacute;n, y la generaci&oacute;n de firmas con Apache Santuario (xmlsec).
 * <p>
 * Un nivel son las firmas <code>ds:Signature</code> del documento que no est&aacute;n dentro de otra
 * firma. Los datos ({@link #getData()}) son:
 * <ul>
 * <li>Firma enveloped (el elemento ra&iacute;z no es una firma): el documento sin las firmas del nivel.</li>
 * <li>Firma enveloping (la ra&iacute;z es una firma cuyas referencias apuntan a un <code>ds:Object</code>
 * suyo): el contenido del <code>ds:Object</code>; si es a su vez una firma (firma secuencial o
 * anidada), es el siguiente nivel.</li>
 * <li>Firma detached (la ra&iacute;z es una firma de datos externos): los datos originales si se dan.</li>
 * </ul>
 * <p>
 * Las firmas que se generan tienen:
 * <ul>
 * <li>Enveloped: referencias a <code>""</code> (todo el documento) o a los <code>#Id</code> a firmar, con la
 * transformaci&oacute;n XPath <code>not(ancestor-or-self::ds:Signature)</code>, que deja fuera todas las
 * firmas, de modo que se pueden a&ntilde;adir firmas en paralelo sin invalidar las anteriores.</li>
 * <li>Enveloping: referencia al <code>ds:Object</code> que contiene los datos (el elemento ra&iacute;z si son
 * XML, o en Base64 con la transformaci&oacute;n base64).</li>
 * <li>Detached: referencias a datos externos (la URI que se indique, con los datos dados o los
 * obtenidos de la URI) o con res&uacute;menes calculados por quien llama.</li>
 * <li>Fecha de firma, si se pide: propiedad firmada <code>#TimeStamp</code> (<code>#TimeStamp-Id de la firma</code> si
 * el documento ya tiene ese identificador; ver {@link XMLDsigDAL}).</li>
 * <li>XMLDSig-T, si se pide: sello de tiempo de la forma can&oacute;nica del <code>ds:SignatureValue</code>
 * en una propiedad no firmada.</li>
 * <li><code>KeyInfo</code> con los certificados a incluir o, sin ellos, el emisor y n&uacute;mero de serie
 * del certificado del firmante, y su identificador de clave si se pide.</li>
 * </ul>
 */
public class XMLDSigData {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLDSigData.class);

	static {
		// xmlsec has to be initialised before any XMLSignature, Transforms or Canonicalizer is
		// created. The check skips the init when another class has already run it.
		if (!Init.isInitialized())
			Init.init();
	}

	/** Transformaci&oacute;n XPath de las firmas enveloped: excluye todas las firmas del documento */
	public static final String XPATH_EXCLUDE_SIGNATURES = "not(ancestor-or-self::ds:Signature)";

	/** Codificaci&oacute;n Base64 de los datos de un <code>ds:Object</code> */
	public static final String BASE64_ENCODING = "http://www.w3.org/2000/09/xmldsig#base64";

	/** Tipo de las referencias a un <code>ds:Object</code> */
	public static final String OBJECT_TYPE = "http://www.w3.org/2000/09/xmldsig#Object";

	/** Tipo de los sellos de tiempo de XMLDSig-T en los resultados */
	public static final String TIME_STAMP_TYPE = "XMLDSIG_WITH_TIMESTAMP";

	/** Error al analizar el documento */
	public static final String ERR_PARSE = "XMLCOMPONENT_XDD_EPX";

	/** Generador de identificadores */
	private static final SecureRandom random = new SecureRandom();

	/** Documento */
	private Document document;

	/** Datos firmados (<code>String</code>) */
	private Object data;

	/** Firmas del nivel */
	private Vector signatures = new Vector();

	/** Estado de cada firma (<code>null</code> sin comprobar, 0 v&aacute;lida) */
	private Vector states = new Vector();

	/** Certificado del firmante de cada firma */
	private Vector certs = new Vector();

	/** Fecha de cada firma */
	private Vector signDates = new Vector();

	/** CRL de cada firma */
	private Vector crls = new Vector();

	/** Resultado del an&aacute;lisis */
	private ResultInfo resultInfo = new ResultInfo(false, "", "");

	/** Datos originales de las firmas detached */
	private byte[] originallySignedData;

	/**
	 * Constructor de un documento vac&iacute;o (para generar firmas con {@link #signXml}).
	 */
	public XMLDSigData() {
		super();
	}

	//----------------------------------------------------------------------------------------------------------
	//	A n &aacute; l i s i s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Analiza un documento XMLDSig.
	 *
	 * @param xml Documento
	 * @param component Componente (el an&aacute;lisis no depende de &eacute;l)
	 * @return Documento analizado (con error en {@link #getResultInfo()} si no es XML)
	 */
	public static XMLDSigData getInstance(byte[] xml, XMLComponent component) {
		// This never throws: any failure, including a null document, ends up as an error in
		// getResultInfo().
		XMLDSigData result = new XMLDSigData();
		try {
			if (xml == null)
				throw new IOException("No hay documento");
			result.load(XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(xml), null));
		} catch (Exception e) {
			result.setParseError(e);
		}
		return result;
	}

	/**
	 * Analiza un documento XMLDSig de un stream. Si el stream lo permite
	 * (<code>markSupported</code>), se deja en la posici&oacute;n en que estaba.
	 *
	 * @param xml Stream con el documento
	 * @param component Componente
	 * @return Documento analizado
	 */
	public static XMLDSigData getInstance(InputStream xml, XMLComponent component) {
		if (xml == null)
			return getInstance((byte[]) null, component);
		try {
			boolean mark = xml.markSupported();
			if (mark)
				xml.mark(Integer.MAX_VALUE);
			byte[] bytes = readAll(xml);
			if (mark)
				xml.reset();
			return getInstance(bytes, component);
		} catch (IOException e) {
			XMLDSigData result = new XMLDSigData();
				result.setParseError(e);
			return result;
		}
	}

	/**
	 * Analiza un documento XMLDSig que ya es texto.
	 *
	 * @param xml Documento
	 * @param component Componente
	 * @return Documento analizado
	 */
	public static XMLDSigData getInstance(String xml, XMLComponent component) {
		return getInstance(xml, component, null);
	}

	/**
	 * Analiza un documento XMLDSig que ya es texto, con los datos originales de sus firmas detached.
	 *
	 * @param xml Documento
	 * @param component Componente
	 * @param originallySignedData Datos firmados de las firmas detached (puede ser <code>null</code>)
	 * @return Documento analizado
	 */
	public static XMLDSigData getInstance(String xml, XMLComponent component, byte[] originallySignedData) {
		XMLDSigData result = new XMLDSigData();
		// This must be set before load(), because extractData uses it for detached signatures.
		result.originallySignedData = originallySignedData;
		try {
			if (xml == null)
				throw new IOException("No hay documento");
			// The text is parsed through a Reader, so the encoding named in any XML declaration is
			// not used to decode it.
			result.load(XMLUtil.getDOMParser().parse(new InputSource(new StringReader(xml))));
		} catch (Exception e) {
			result.setParseError(e);
		}
		return result;
	}

	/**
	 * Error de an&aacute;lisis.
	 */
	private void setParseError(Exception e) {
		log.writeTrace(30, "El documento no es un XML valido: " + e.getMessage());
		// message() falls back to the key itself, so the text is never null even without a message
		// file.
		resultInfo = new ResultInfo(true, ERR_PARSE, message(ERR_PARSE) + ": " + e.getMessage());
		// After a parse error, getDocument() and getData() return null.
		document = null;
		data = null;
	}

	/**
	 * Toma un documento: busca las firmas del nivel y obtiene los datos firmados.
	 */
	private void load(Document doc) throws Exception {
		// Each per-signature vector gets one null slot per signature. Index i in states, certs,
		// signDates and crls therefore always refers to signatures.get(i).
		document = doc;
		signatures = findSignatures(doc);
		states = new Vector();
		certs = new Vector();
		signDates = new Vector();
		crls = new Vector();
		for (int i = 0; i < signatures.size(); i++) {
			states.add(null);
			certs.add(null);
			signDates.add(null);
			crls.add(null);
		}
		resultInfo = new ResultInfo(false, "", "");
		// Data are extracted last. For detached signatures extractData relies on
		// originallySignedData.
		data = extractData(doc);
	}

	/**
	 * Firmas de un documento que no est&aacute;n dentro de otra firma, en el orden del documento.
	 */
	private static Vector findSignatures(Document doc) {
		Vector result = new Vector();
		collectSignatures(doc.getDocumentElement(), result);
		return result;
	}

	private static void collectSignatures(Element element, Vector result) {
		// The descent stops at a ds:Signature, so signatures inside another signature (in its
		// ds:Object or as countersignatures) are not part of this level. For example, a document
		// whose root is an enveloping signature has a level of exactly one signature.
		if (XMLDsigDALImpl.isDsElement(element, "Signature")) {
			result.add(element);
			return;
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				collectSignatures((Element) child, result);
		}
	}

	/**
	 * Datos firmados del nivel.
	 */
	private String extractData(Document doc) throws Exception {
		Element root = doc.getDocumentElement();
		if (!XMLDsigDALImpl.isDsElement(root, "Signature")) {
			// Enveloped: el documento sin las firmas
			Document copy = (Document) doc.cloneNode(true);
			// Every signature of the level is removed, matching what the
			// not(ancestor-or-self::ds:Signature) transform of generated enveloped signatures
			// excludes.
			Vector copySignatures = findSignatures(copy);
			for (int i = 0; i < copySignatures.size(); i++) {
				Node signature = (Node) copySignatures.get(i);
				signature.getParentNode().removeChild(signature);
			}
			return XMLUtil.nodeToStringExactly(copy.getDocumentElement());
		}
		// When the root is a signature, it counts as enveloping only if one of its references
		// points to its own ds:Object. Otherwise it is treated as detached.
		Element object = findSignedObject(root);
		if (object != null) {
			// Enveloping: el contenido del ds:Object
			if (BASE64_ENCODING.equals(object.getAttribute("Encoding"))) {
				// The MIME decoder skips line breaks and any other characters outside the Base64
				// alphabet in the object text.
				byte[] decoded = java.util.Base64.getMimeDecoder().decode(object.getTextContent().trim());
				// The charset is taken from the decoded bytes, with UTF-8 as the fallback.
				return new String(decoded, XMLUtil.getEncoding(decoded, "UTF-8"));
			}
			Node single = XMLUtil.getFirstChildValid(object);
			// A single element, ignoring whitespace, comments and processing instructions, is
			// returned on its own. Anything else, such as two elements or mixed text, is returned
			// as the concatenation of all child nodes.
			if (single != null && single.getNodeType() == Node.ELEMENT_NODE && onlyElement(object, single))
				return XMLUtil.nodeToStringExactly(single);
			StringBuffer sb = new StringBuffer();
			for (Node child = object.getFirstChild(); child != null; child = child.getNextSibling())
				sb.append(XMLUtil.nodeToStringExactly(child));
			return sb.toString();
		}
		// Detached: los datos no estan en el documento
		if (originallySignedData != null)
			return new String(originallySignedData, XMLUtil.getEncoding(originallySignedData, "UTF-8"));
		return null;
	}

	/**
	 * <code>ds:Object</code> de una firma al que apunta una de sus referencias.
	 */
	private static Element findSignedObject(Element signature) {
		Element signedInfo = firstDsChild(signature, "SignedInfo");
		if (signedInfo == null)
			return null;
		for (Node ref = signedInfo.getFirstChild(); ref != null; ref = ref.getNextSibling()) {
			if (!XMLDsigDALImpl.isDsElement(ref, "Reference"))
				continue;
			String uri = ((Element) ref).getAttribute("URI");
			// Only same-document fragments of the form "#x" are considered. "", "#" and external
			// URIs are skipped.
			if (!uri.startsWith("#") || uri.length() < 2)
				continue;
			Element target = SignatureFragmentResolver.findById(signature, uri.substring(1));
			// The target must be a direct ds:Object child of this signature. A ds:Object of an
			// inner signature does not count, even if it has the referenced Id.
			if (target != null && XMLDsigDALImpl.isDsElement(target, "Object") && target.getParentNode() == signature)
				return target;
		}
		return null;
	}

	/**
	 * Indica si un nodo es el &uacute;nico contenido de un elemento (aparte de espacios, comentarios e
	 * instrucciones de procesamiento).
	 */
	private static boolean onlyElement(Element parent, Node node) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child == node)
				continue;
			if (child.getNodeType() == Node.ELEMENT_NODE)
				return false;
			// Text and CDATA made only of whitespace are ignored, and comments and processing
			// instructions never make this false.
			if ((child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) && child.getNodeValue().trim().length() > 0)
				return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------------------
	//	D a t o s   y   e s t a d o   d e   l a s   f i r m a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * @return Datos firmados del nivel (<code>String</code>) o <code>null</code> si no est&aacute;n en el documento
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data Datos firmados del nivel
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return Documento
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Cambia el documento (p.ej. tras a&ntilde;adir sellos de tiempo). Si las firmas no son de
	 * &eacute;l, se vuelven a buscar manteniendo su estado.
	 *
	 * @param document Documento
	 */
	public void setDocument(Document document) {
		this.document = document;
		// The signatures are searched again only when there are none yet or the first one belongs
		// to another document, for example after the document has been re-parsed or cloned.
		if (document != null && (signatures.isEmpty() || ((Node) signatures.get(0)).getOwnerDocument() != document)) {
			Vector found = findSignatures(document);
			// The new nodes replace the old ones only when their number is the same, so states
			// stay matched by position, or when none were stored. For example, with 2 stored and 2
			// found, the state of old signature 0 now belongs to new node 0. Otherwise the old
			// nodes are kept.
			if (found.size() == signatures.size() || signatures.isEmpty()) {
				signatures = found;
				// The four per-signature vectors are padded to the length of signatures. Entries
				// are never removed.
				while (states.size() < found.size()) {
					states.add(null);
					certs.add(null);
					signDates.add(null);
					crls.add(null);
				}
			}
		}
	}

	/**
	 * @return Resultado del an&aacute;lisis del documento
	 */
	public ResultInfo getResultInfo() {
		return resultInfo;
	}

	/**
	 * @return N&uacute;mero de firmas del nivel
	 */
	public int numeroFirmas() {
		return signatures.size();
	}

	/**
	 * @return Firmas del nivel (nodos <code>ds:Signature</code>)
	 */
	public Vector getSignatures() {
		return signatures;
	}

	/**
	 * @param index Firma
	 * @return Nodo <code>ds:Signature</code> de la firma
	 */
	public Object getSignature(int index) {
		return signatures.get(index);
	}

	/**
	 * Marca una firma como no v&aacute;lida.
	 *
	 * @param code C&oacute;digo del resultado de la verificaci&oacute;n
	 * @param index Firma
	 */
	public void setInvalidSignature(Integer code, int index) {
		// This overwrites any previous state, including a 0 set by setValidCertificate.
		states.set(index, code);
	}

	/**
	 * Marca una firma como v&aacute;lida con el certificado de su firmante (si no se ha marcado antes
	 * como no v&aacute;lida).
	 *
	 * @param cert Certificado del firmante
	 * @param index Firma
	 */
	public void setValidCertificate(X509Certificate cert, int index) {
		certs.set(index, cert);
		// A state already set by setInvalidSignature is kept. Only a signature that has not been
		// checked becomes 0 (valid).
		if (states.get(index) == null)
			states.set(index, Integer.valueOf(0));
	}

	/**
	 * @param index Firma
	 * @return <code>true</code> si la firma no se ha marcado como no v&aacute;lida
	 */
	public boolean isValidSignature(int index) {
		Integer state = (Integer) states.get(index);
		// A signature that has not been checked (null state) counts as valid.
		return state == null || state.intValue() == 0;
	}

	/**
	 * @param index Firma
	 * @return Estado de la firma (<code>Integer</code>: 0 v&aacute;lida u otro c&oacute;digo de resultado;
	 *         <code>null</code> sin comprobar)
	 */
	public Object getStateSignature(int index) {
		return states.get(index);
	}

	/**
	 * @param cert Certificado del firmante
	 * @param index Firma
	 */
	public void setCert(X509Certificate cert, int index) {
		certs.set(index, cert);
	}

	/**
	 * @param index Firma
	 * @return Certificado del firmante
	 */
	public X509Certificate getCert(int index) {
		return (X509Certificate) certs.get(index);
	}

	/**
	 * @param date Fecha de la firma
	 * @param index Firma
	 */
	public void setSignDate(Date date, int index) {
		signDates.set(index, date);
	}

	/**
	 * @param index Firma
	 * @return Fecha de la firma
	 */
	public Date getSignDate(int index) {
		return (Date) signDates.get(index);
	}

	/**
	 * @param crl CRL que lleva la firma
	 * @param index Firma
	 */
	public void setCRL(X509CRL crl, int index) {
		crls.set(index, crl);
	}

	//----------------------------------------------------------------------------------------------------------
	//	F i r m a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Genera las firmas de los firmantes: en paralelo en el mismo documento (enveloped) o
	 * secuencialmente, cada una envolviendo la anterior (enveloping). Tras la firma este objeto
	 * representa el documento firmado.
	 *
	 * @param content Documento a firmar como texto (se usa si no hay stream ni datos en los par&aacute;metros)
	 * @param doc Stream con el documento a firmar (puede ser <code>null</code>)
	 * @param enc Codificaci&oacute;n del documento
	 * @param certificates Certificados de los firmantes
	 * @param included Certificados a incluir en el <code>KeyInfo</code> de cada firmante (<code>X509Certificate[]</code>; puede no tenerlos)
	 * @param keys Claves privadas de los firmantes
	 * @param digestAlgDescription Algoritmo de resumen (SHA1, SHA-256, SHA-384, SHA-512, MD5)
	 * @param params Par&aacute;metros de la firma
	 * @param resultAdd Sellos de tiempo de cada firmante (se rellenan en XMLDSig-T)
	 * @return Resultado con el documento firmado en Base64, sin declaraci&oacute;n XML, en la codificaci&oacute;n <code>enc</code>
	 * @throws Exception Si no se puede firmar
	 */
	public ResultSignInfo signXml(String content, BufferedInputStream doc, String enc, X509Certificate[] certificates, Vector included,
			PrivateKey[] keys, String digestAlgDescription, ParamsSignXMLInfo params, ResultAddXMLDSig resultAdd) throws Exception {
		log.writeTrace(20, "Entrando en signXml");
		// Keys pair with certificates by position: signer k uses certificates[k] and keys[k].
		if (certificates == null || keys == null || certificates.length == 0 || certificates.length != keys.length)
			throw new Exception("No se han proporcionado los certificados y claves de los firmantes");
		// The same encoding turns the text content into bytes and is used for the output.
		String encoding = (enc != null && enc.length() > 0) ? enc : "UTF-8";
		String digestUri = getDigestUri(digestAlgDescription);

		byte[] input;
		// Input is taken from, in order: the stream (read to its end), the signed data, the data,
		// and then the text. Empty byte arrays count as absent.
		if (doc != null)
			input = readAll(doc);
		else if (params.getSignedDataInDEREncoding() != null && params.getSignedDataInDEREncoding().length > 0)
			input = params.getSignedDataInDEREncoding();
		else if (params.getDataInDEREncoding() != null && params.getDataInDEREncoding().length > 0)
			input = params.getDataInDEREncoding();
		else
			input = (content != null) ? content.getBytes(encoding) : null;

		// Signing by digest value forces detached, and detached overrides enveloped. Anything else
		// is enveloping.
		boolean detached = params.getDetached() || params.getUseDigestValue();
		boolean enveloped = !detached && params.getEnveloped();
		// Ids that are null or empty are dropped. With none left, the whole document or ds:Object
		// is signed.
		String[] ids = normalizeIds(params.getIdsToSign());

		Document result;
		// The caller's stamp array is filled in place, one entry per signer index.
		RemoteSignatureStampInfoSet[] stamps = (resultAdd != null) ? resultAdd.getRemoteSignatureStampInfoSetArray() : null;
		if (enveloped) {
			log.writeTrace(30, "Firma enveloped" + ((certificates.length > 1) ? " de " + certificates.length + " firmantes en paralelo" : ""));
			if (input == null)
				throw new Exception("No se han proporcionado los datos a firmar");
			result = parse(input);
			Element parent = null;
			if (params.getXMLParentElement() != null && params.getXMLParentElement().length() > 0) {
				parent = findParentElement(result, params.getXMLParentElement());
				if (parent == null)
					throw new Exception("No se encuentra el elemento padre de la firma: " + params.getXMLParentElement());
			}
			// Parallel signatures are added to the same document one after another. The XPath
			// transform of each signature excludes every ds:Signature, so adding the next one does
			// not invalidate the earlier ones.
			for (int k = 0; k < certificates.length; k++) {
				Element signature = createEnvelopedSignature(result, parent, ids, certificates[k], includedFor(included, k), keys[k], digestUri, params);
				addTimeStampIfRequested(signature, params, stamps, k);
			}
		} else if (detached) {
			log.writeTrace(30, "Firma detached");
			if (certificates.length > 1)
				throw new Exception("Una firma detached admite un unico firmante");
			result = XMLUtil.getDOMParser().newDocument();
			Element signature = createDetachedSignature(result, input, certificates[0], includedFor(included, 0), keys[0], digestUri, params);
			addTimeStampIfRequested(signature, params, stamps, 0);
		} else {
			log.writeTrace(30, "Firma enveloping" + ((certificates.length > 1) ? " de " + certificates.length + " firmantes secuenciales" : ""));
			if (input == null)
				throw new Exception("No se han proporcionado los datos a firmar");
			byte[] current = input;
			result = null;
			// Sequential signing: signer k+1 wraps the serialized signature document of signer k.
			// With 3 signers, the root signature's ds:Object holds signer 2's signature, which
			// holds signer 1's.
			for (int k = 0; k < certificates.length; k++) {
				result = XMLUtil.getDOMParser().newDocument();
				Element signature = createEnvelopingSignature(result, current, ids, certificates[k], includedFor(included, k), keys[k], digestUri, params);
				addTimeStampIfRequested(signature, params, stamps, k);
				if (k + 1 < certificates.length)
					current = XMLUtil.nodeToBytesExactly(result.getDocumentElement(), "UTF-8");
			}
		}

		// This object is reloaded from the signed result, so signatures, data and states describe
		// the new document. States held from before are reset.
		load(result);
		ResultSignInfo signInfo = new ResultSignInfo();
		signInfo.setSignedDataType(params.getDataType());
		signInfo.setSignedDataInBase64(BASE64Encoder.encode(XMLUtil.nodeToBytesExactly(result.getDocumentElement(), encoding)));
		// Stamps are returned only when XMLDSig-T was requested and the caller supplied a
		// ResultAddXMLDSig.
		if (params.getTimeStamp() && stamps != null)
			signInfo.setSignatureStamps(stamps);
		signInfo.setResultInfo(new ResultInfo(false, "", ""));
		log.writeTrace(20, "Saliendo de signXml");
		return signInfo;
	}

	/**
	 * Firma enveloped: se a&ntilde;ade al elemento padre, tras las firmas que ya tenga el documento o
	 * al final del elemento ra&iacute;z.
	 */
	private static Element createEnvelopedSignature(Document doc, Element parent, String[] ids, X509Certificate cert, X509Certificate[] included,
			PrivateKey key, String digestUri, ParamsSignXMLInfo params) throws Exception {
		XMLSignature signature = newSignature(doc, key, cert, digestUri);
		Element element = signature.getElement();
		// With an explicit parent, the signature is appended last in it. Otherwise it goes right
		// after the last signature of the level, or at the end of the root when there is none, so
		// parallel signatures stay together.
		if (parent != null) {
			parent.appendChild(element);
		} else {
			Vector existing = findSignatures(doc);
			if (existing.isEmpty()) {
				doc.getDocumentElement().appendChild(element);
			} else {
				Node last = (Node) existing.lastElement();
				last.getParentNode().insertBefore(element, last.getNextSibling());
			}
		}

		// "" signs the whole document. The exclusion transform is applied to every reference,
		// including "#Id" ones, so a signature placed inside a signed element is left out as well.
		String[] uris = (ids == null) ? new String[] { "" } : toFragments(ids, doc);
		for (int i = 0; i < uris.length; i++) {
			Transforms transforms = new Transforms(doc);
			XPathContainer xpath = new XPathContainer(doc);
			// The ds prefix must be bound in the XPath namespace context, or ds:Signature in the
			// expression cannot be resolved.
			xpath.setXPathNamespaceContext("ds", Constants.SignatureSpecNS);
			xpath.setXPath(XPATH_EXCLUDE_SIGNATURES);
			transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath.getElementPlusReturns());
			signature.addDocument(uris[i], transforms, digestUri);
		}
		finishSignature(signature, doc, cert, included, key, digestUri, params, null, null);
		return element;
	}

	/**
	 * Firma enveloping: los datos en un <code>ds:Object</code> de la firma, que es la ra&iacute;z del documento.
	 */
	private static Element createEnvelopingSignature(Document doc, byte[] input, String[] ids, X509Certificate cert, X509Certificate[] included,
			PrivateKey key, String digestUri, ParamsSignXMLInfo params) throws Exception {
		XMLSignature signature = newSignature(doc, key, cert, digestUri);
		// The signature is the document root. It is attached before the object and references are
		// added, so "#Object-..." resolves within doc.
		doc.appendChild(signature.getElement());

		ObjectContainer object = new ObjectContainer(doc);
		// The Object Id derives from the signature Id: "Signature-a1b2" gives
		// "Object-Signature-a1b2". This keeps it unique across nested enveloping signatures.
		object.setId("Object-" + signature.getId());
		Document content = null;
		try {
			// Data that do not parse as XML are not an error; they are embedded as Base64 instead.
			content = parse(input);
		} catch (Exception e) {
			log.writeTrace(30, "Los datos a firmar no son XML: se incluyen en Base64");
		}
		Transforms transforms = null;
		if (content != null) {
			object.appendChild(doc.importNode(content.getDocumentElement(), true));
		} else {
			// The Encoding attribute and the base64 transform make the digest cover the original
			// bytes rather than the Base64 text. extractData decodes the object the same way.
			object.setEncoding(BASE64_ENCODING);
			object.appendChild(doc.createTextNode(Base64.encode(input)));
			transforms = new Transforms(doc);
			transforms.addTransform(Transforms.TRANSFORM_BASE64_DECODE);
		}
		signature.appendObject(object);

		if (ids == null) {
			signature.addDocument("#" + object.getId(), transforms, digestUri, null, OBJECT_TYPE);
		} else {
			// With ids, each referenced element must be found in doc, which now holds the imported
			// content. Base64 content has no ids, so in that case toFragments throws.
			String[] uris = toFragments(ids, doc);
			for (int i = 0; i < uris.length; i++)
				signature.addDocument(uris[i], null, digestUri);
		}
		finishSignature(signature, doc, cert, included, key, digestUri, params, null, null);
		return signature.getElement();
	}

	/**
	 * Firma detached: referencias a datos externos, con los datos dados, los de las URIs o los res&uacute;menes dados.
	 */
	private static Element createDetachedSignature(Document doc, byte[] input, X509Certificate cert, X509Certificate[] included, PrivateKey key,
			String digestUri, ParamsSignXMLInfo params) throws Exception {
		XMLSignature signature = newSignature(doc, key, cert, digestUri);
		doc.appendChild(signature.getElement());

		ParamsReferenceInfo[] references = params.getReferenceToSign();
		List precomputed = new ArrayList();
		// With digest values, the references are not resolved now. finishSignature adds them after
		// signing, with the caller's digests.
		if (params.getUseDigestValue()) {
			for (int i = 0; references != null && i < references.length; i++)
				precomputed.add(references[i]);
			if (precomputed.isEmpty())
				throw new Exception("La firma por resumen necesita las referencias con sus resumenes");
		} else if (references != null && references.length > 0) {
			// Given data answer every reference URI. Without data, the URIs are fetched through
			// the component's resolver.
			if (input != null)
				signature.addResourceResolver(new DetachedDataResolver(input));
			else
				signature.addResourceResolver(XMLUtil.getResourceResolver());
			for (int i = 0; i < references.length; i++) {
				ParamsReferenceInfo ref = references[i];
				// Each reference may name its own digest algorithm. When it names none, or an id
				// with no known URI, the signature's digest is used.
				String refDigest = (ref.getDigestAlgorithm() != null) ? getDigestUriById(ref.getDigestAlgorithm(), digestUri) : digestUri;
				String uri = (ref.getReferenceUri() != null) ? ref.getReferenceUri() : params.getOverrideUri();
				signature.addDocument(uri, buildTransforms(doc, ref.getTransforms(), ref.getTransformsParams()), refDigest, ref.getReferenceID(),
						ref.getReferenceType());
			}
		} else {
			if (input == null)
				throw new Exception("No se han proporcionado los datos a firmar");
			signature.addResourceResolver(new DetachedDataResolver(input));
			// An empty override URI is treated as no URI. The detached resolver supplies the given
			// data for the reference.
			String uri = (params.getOverrideUri() != null && params.getOverrideUri().length() > 0) ? params.getOverrideUri() : null;
			signature.addDocument(uri, null, digestUri);
		}
		// precomputed is empty unless signing by digest value; in that case finishSignature skips
		// its second pass.
		finishSignature(signature, doc, cert, included, key, digestUri, params, precomputed, digestUri);
		return signature.getElement();
	}

	/**
	 * Crea la firma (sin referencias) con el algoritmo de firma que corresponde a la clave y al resumen.
	 */
	private static XMLSignature newSignature(Document doc, PrivateKey key, X509Certificate cert, String digestUri) throws Exception {
		String keyAlgorithm = key.getAlgorithm();
		// A key whose algorithm name is not RSA, DSA or EC falls back to the algorithm of the
		// certificate's public key.
		if (keyAlgorithm == null || (!"RSA".equals(keyAlgorithm) && !"DSA".equals(keyAlgorithm) && !"EC".equals(keyAlgorithm)))
			keyAlgorithm = cert.getPublicKey().getAlgorithm();
		XMLSignature signature = new XMLSignature(doc, "", getSignatureUri(keyAlgorithm, digestUri), Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		// One random id names both elements, e.g. "a1b2" gives "Signature-a1b2" and
		// "SignatureValue-a1b2".
		String id = newId();
		signature.setId("Signature-" + id);
		Element signatureValue = firstDsChild(signature.getElement(), "SignatureValue");
		if (signatureValue != null)
			signatureValue.setAttributeNS(null, "Id", "SignatureValue-" + id);
		// Same-document "#Id" references of the signature, such as its ds:Object and signing-time
		// property, are resolved through SignatureFragmentResolver.
		signature.addResourceResolver(new SignatureFragmentResolver());
		return signature;
	}

	/**
	 * Completa la firma (fecha de firma, <code>KeyInfo</code>) y la firma; a&ntilde;ade despu&eacute;s las
	 * referencias con res&uacute;menes calculados por quien llama y vuelve a firmar <code>SignedInfo</code>.
	 */
	private static void finishSignature(XMLSignature signature, Document doc, X509Certificate cert, X509Certificate[] included, PrivateKey key,
			String digestUri, ParamsSignXMLInfo params, List precomputed, String defaultDigestUri) throws Exception {
		// The signing-time reference has to be added before sign() so that SignedInfo covers it.
		// KeyInfo is not referenced, so it is not signed.
		if (params.getIncludeSignDate())
			addSigningTime(signature, doc, digestUri);
		addKeyInfo(signature, doc, cert, included, params.getIncludeSubjectKeyIdentifier());

		signature.sign(key);

		// sign() computes every digest itself, so references with given digests cannot go through
		// addDocument. They are appended to SignedInfo afterwards, and SignedInfo is signed again,
		// replacing the first SignatureValue.
		if (precomputed != null && !precomputed.isEmpty()) {
			Element signedInfo = signature.getSignedInfo().getElement();
			for (int i = 0; i < precomputed.size(); i++) {
				ParamsReferenceInfo ref = (ParamsReferenceInfo) precomputed.get(i);
				String refDigest = (ref.getDigestAlgorithm() != null) ? getDigestUriById(ref.getDigestAlgorithm(), defaultDigestUri) : defaultDigestUri;
				String uri = (ref.getReferenceUri() != null) ? ref.getReferenceUri() : params.getOverrideUri();
				signedInfo.appendChild(createReference(doc, uri, ref.getReferenceID(), ref.getReferenceType(),
						buildTransforms(doc, ref.getTransforms(), ref.getTransformsParams()), refDigest, ref.getDigestValueInDEREncoding()));
				// Line breaks are added before resigning, so they are part of the canonical
				// SignedInfo that resignSignedInfo signs.
				XMLUtils.addReturnToElement(signedInfo);
			}
			resignSignedInfo(signature.getElement(), key);
		}
	}

	/**
	 * A&ntilde;ade la fecha de firma como propiedad firmada <code>#TimeStamp</code>.
	 */
	private static void addSigningTime(XMLSignature signature, Document doc, String digestUri) throws Exception {
		// The time is written as xsd:dateTime in UTC, with whole seconds and a literal Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Element time = doc.createElementNS(XMLDsigDAL.PROPERTIES_NAMESPACE, "xc:" + XMLDsigDAL.SIGNING_TIME_ELEMENT);
		// The prefix is declared on the element itself, so it serializes with its namespace
		// wherever it ends up.
		time.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:xc", XMLDsigDAL.PROPERTIES_NAMESPACE);
		time.appendChild(doc.createTextNode(format.format(new Date())));

		// Identificador "TimeStamp" si el documento no lo tiene ya (p.ej. otra firma); si no, uno propio de la firma
		String propertyId = XMLDsigDAL.SIGNING_TIME_PROPERTY_ID;
		// Another signature in the document may already use Id "TimeStamp". In that case the Id
		// becomes, e.g., "TimeStamp-Signature-a1b2". XMLDsigDAL reads both forms.
		if (XMLUtil.getElementById(doc, propertyId) != null)
			propertyId = XMLDsigDAL.SIGNING_TIME_PROPERTY_ID + "-" + signature.getId();
		SignatureProperty property = new SignatureProperty(doc, "#" + signature.getId(), propertyId);
		property.appendChild(time);
		SignatureProperties properties = new SignatureProperties(doc);
		properties.addSignatureProperty(property);
		ObjectContainer object = new ObjectContainer(doc);
		object.appendChild(properties.getElement());
		signature.appendObject(object);
		// This reference brings the signing time under the signature; the property's Target points
		// back to the signature.
		signature.addDocument("#" + propertyId, null, digestUri, null, XMLDsigDAL.SIGNATURE_PROPERTIES_TYPE);
	}

	/**
	 * <code>KeyInfo</code>: certificados a incluir o emisor y n&uacute;mero de serie, e identificador de clave.
	 */
	private static void addKeyInfo(XMLSignature signature, Document doc, X509Certificate cert, X509Certificate[] included, boolean includeSki)
			throws Exception {
		X509Data x509Data = new X509Data(doc);
		// Included certificates replace the issuer and serial. Without them, the issuer is written
		// in the RFC 2253 form of X500Principal.getName().
		if (included != null && included.length > 0) {
			for (int i = 0; i < included.length; i++)
				x509Data.addCertificate(included[i]);
		} else {
			x509Data.addIssuerSerial(cert.getIssuerX500Principal().getName(), cert.getSerialNumber());
		}
		if (includeSki) {
			byte[] ski = XMLDsigDALImpl.getSubjectKeyIdentifier(cert);
			// A certificate without a subject key identifier simply gets no X509SKI.
			if (ski != null)
				x509Data.addSKI(ski);
		}
		signature.getKeyInfo().add(x509Data);
	}

	/**
	 * Elemento <code>ds:Reference</code> con un resumen ya calculado.
	 */
	private static Element createReference(Document doc, String uri, String id, String type, Transforms transforms, String digestUri, byte[] digest) {
		Element reference = XMLUtils.createElementInSignatureSpace(doc, Constants._TAG_REFERENCE);
		// A null URI leaves the attribute out; a null or empty Id or Type is omitted.
		if (uri != null)
			reference.setAttributeNS(null, Constants._ATT_URI, uri);
		if (id != null && id.length() > 0)
			reference.setAttributeNS(null, Constants._ATT_ID, id);
		if (type != null && type.length() > 0)
			reference.setAttributeNS(null, Constants._ATT_TYPE, type);
		XMLUtils.addReturnToElement(reference);
		if (transforms != null) {
			reference.appendChild(transforms.getElement());
			XMLUtils.addReturnToElement(reference);
		}
		Element digestMethod = XMLUtils.createElementInSignatureSpace(doc, Constants._TAG_DIGESTMETHOD);
		digestMethod.setAttributeNS(null, Constants._ATT_ALGORITHM, digestUri);
		reference.appendChild(digestMethod);
		XMLUtils.addReturnToElement(reference);
		Element digestValue = XMLUtils.createElementInSignatureSpace(doc, Constants._TAG_DIGESTVALUE);
		// The caller's digest bytes are written as given, only Base64-encoded.
		digestValue.appendChild(doc.createTextNode(Base64.encode(digest)));
		reference.appendChild(digestValue);
		XMLUtils.addReturnToElement(reference);
		return reference;
	}

	/**
	 * Vuelve a firmar <code>SignedInfo</code> (tras cambiar sus referencias).
	 */
	private static void resignSignedInfo(Element signatureElement, PrivateKey key) throws Exception {
		// An XMLSignature is rebuilt from the element to get a SignedInfo that includes the
		// references appended by hand.
		SignedInfo signedInfo = new XMLSignature(signatureElement, "").getSignedInfo();
		SignatureAlgorithm algorithm = new SignatureAlgorithm(signedInfo.getSignatureMethodElement(), "");
		algorithm.initSign(key);
		// SignedInfo is signed in the canonical form and with the algorithm that SignedInfo itself
		// declares.
		algorithm.update(signedInfo.getCanonicalizedOctetStream());
		byte[] value = algorithm.sign();
		Element signatureValue = firstDsChild(signatureElement, "SignatureValue");
		while (signatureValue.getFirstChild() != null)
			signatureValue.removeChild(signatureValue.getFirstChild());
		signatureValue.appendChild(signatureElement.getOwnerDocument().createTextNode(Base64.encode(value)));
	}

	/**
	 * Transformaciones de una referencia: algoritmos y sus par&aacute;metros (expresi&oacute;n XPath, lista de
	 * prefijos de la canonicalizaci&oacute;n exclusiva u hoja de estilo XSLT).
	 */
	private static Transforms buildTransforms(Document doc, String[] algorithms, String[] parameters) throws Exception {
		if (algorithms == null || algorithms.length == 0)
			return null;
		Transforms transforms = new Transforms(doc);
		for (int i = 0; i < algorithms.length; i++) {
			String algorithm = algorithms[i];
			// Parameters match algorithms by position. A missing or empty parameter adds the
			// transform with no parameter.
			String parameter = (parameters != null && i < parameters.length) ? parameters[i] : null;
			if (parameter == null || parameter.length() == 0) {
				transforms.addTransform(algorithm);
			} else if (Transforms.TRANSFORM_XPATH.equals(algorithm)) {
				XPathContainer xpath = new XPathContainer(doc);
				xpath.setXPathNamespaceContext("ds", Constants.SignatureSpecNS);
				xpath.setXPath(parameter);
				transforms.addTransform(algorithm, xpath.getElementPlusReturns());
			} else if (Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS.equals(algorithm) || Transforms.TRANSFORM_C14N_EXCL_WITH_COMMENTS.equals(algorithm)) {
				// The parameter is the exclusive canonicalization prefix list, e.g. "ds xsi".
				transforms.addTransform(algorithm, new InclusiveNamespaces(doc, parameter).getElement());
			} else if (Transforms.TRANSFORM_XSLT.equals(algorithm)) {
				// The parameter is a complete XSLT stylesheet as UTF-8 text; its root element is
				// imported.
				transforms.addTransform(algorithm, (Element) doc.importNode(parse(parameter.getBytes("UTF-8")).getDocumentElement(), true));
			} else {
				// Other algorithms take no parameter here; the parameter is logged and dropped.
				log.writeTrace(30, "Se ignora el parametro de la transformacion " + algorithm);
				transforms.addTransform(algorithm);
			}
		}
		return transforms;
	}

	//----------------------------------------------------------------------------------------------------------
	//	X M L D S i g - T
	//----------------------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade el sello de tiempo de XMLDSig-T a una firma reci&eacute;n generada si se ha pedido.
	 */
	private static void addTimeStampIfRequested(Element signature, ParamsSignXMLInfo params, RemoteSignatureStampInfoSet[] stamps, int index)
			throws Exception {
		if (!params.getTimeStamp())
			return;
		// A null TSA means the configured one is used. A signature that is already stamped returns
		// null and leaves its stamp entry untouched.
		SignatureStampInfo stamp = addTimeStamp(signature, null);
		// Signers beyond the length of the stamp array get no entry.
		if (stamp != null && stamps != null && index < stamps.length) {
			if (stamps[index] == null)
				stamps[index] = new RemoteSignatureStampInfoSet();
			stamps[index].setArray(new SignatureStampInfo[] { stamp });
		}
	}

	/**
	 * A&ntilde;ade el sello de tiempo de XMLDSig-T a las firmas que se han verificado (las que
	 * siguen siendo v&aacute;lidas) y que no lo tienen ya.
	 *
	 * @param doc Documento de las firmas
	 * @param dals Acceso a las firmas verificadas
	 * @param resultAdd Sellos de tiempo de cada firma (se rellenan)
	 * @return Documento con los sellos
	 * @throws Exception Si no se puede obtener un sello
	 */
	public Document addTimeStampToAllSignatures(Document doc, Vector dals, ResultAddXMLDSig resultAdd) throws Exception {
		if (doc == null || dals == null)
			return doc;
		// When doc is another document, setDocument realigns signatures with it and keeps states
		// by position.
		setDocument(doc);
		RemoteSignatureStampInfoSet[] stamps = (resultAdd != null) ? resultAdd.getRemoteSignatureStampInfoSetArray() : null;
		// The array grows to one entry per signature and keeps the existing entries. For example,
		// 1 entry and 3 signatures give [old, new, new].
		if (resultAdd != null && (stamps == null || stamps.length < signatures.size())) {
			RemoteSignatureStampInfoSet[] grown = new RemoteSignatureStampInfoSet[signatures.size()];
			for (int i = 0; i < grown.length; i++)
				grown[i] = (stamps != null && i < stamps.length && stamps[i] != null) ? stamps[i] : new RemoteSignatureStampInfoSet();
			resultAdd.setRemoteSignatureStampInfoSetArray(grown);
			stamps = grown;
		}
		for (int d = 0; d < dals.size(); d++) {
			// Signatures are matched by their canonical SignatureValue bytes rather than by node,
			// so a DAL built over another copy of the document still finds its signature.
			byte[] value = ((XMLDsigDAL) dals.get(d)).getSignatureValueTagCannonicalized();
			int index = indexOfSignature(value);
			if (index < 0) {
				log.writeTrace(10, "No se encuentra en el documento la firma a la que anadir el sello de tiempo");
				continue;
			}
			// Signatures with a non-zero state get no stamp; unchecked ones count as valid and are
			// stamped.
			if (!isValidSignature(index)) {
				log.writeTrace(30, "La firma " + index + " no es valida: no se le anade sello de tiempo");
				continue;
			}
			SignatureStampInfo stamp = addTimeStamp((Element) signatures.get(index), null);
			if (stamp != null && stamps != null) {
				if (stamps[index] == null)
					stamps[index] = new RemoteSignatureStampInfoSet();
				stamps[index].setArray(new SignatureStampInfo[] { stamp });
			}
		}
		return doc;
	}

	/**
	 * Firma del nivel con una forma can&oacute;nica del <code>ds:SignatureValue</code>.
	 */
	private int indexOfSignature(byte[] signatureValue) throws Exception {
		for (int i = 0; i < signatures.size(); i++) {
			// A fresh DAL is built for each candidate, so every call canonicalizes each signature
			// of the level.
			XMLDsigDALImpl dal = new XMLDsigDALImpl();
			dal.obtainContext(document);
			dal.setNode((Node) signatures.get(i));
			if (java.util.Arrays.equals(signatureValue, dal.getSignatureValueTagCannonicalized()))
				return i;
		}
		return -1;
	}

	/**
	 * A&ntilde;ade el sello de tiempo de XMLDSig-T a todas las firmas de un documento.
	 *
	 * @param params Documento firmado en Base64 (<code>dataToStampEncodedInBase64</code>) y datos de la TSA
	 *        (URL, pol&iacute;tica, algoritmo de resumen, si se piden sus certificados)
	 * @return Documento con los sellos en Base64
	 */
	public static ResultSignatureWithTimeStampInfo addTimeStampToSignature(ParamsGenerateTimeStampInfo params) {
		log.writeTrace(20, "Entrando en addTimeStampToSignature");
		ResultSignatureWithTimeStampInfo result = new ResultSignatureWithTimeStampInfo();
		try {
			if (params == null || params.getDataToStampEncodedInBase64() == null)
				throw new Exception("No se ha proporcionado la firma");
			byte[] xml = BASE64Decoder.decode(params.getDataToStampEncodedInBase64());
			XMLDSigData data = getInstance(xml, XMLComponent.getInstance());
			if (data.getResultInfo().getError()) {
				result.setResultInfo(data.getResultInfo());
				return result;
			}
			if (data.numeroFirmas() == 0)
				throw new Exception("El documento no tiene firmas");
			// Every signature of the level is stamped unless it already has a stamp. Signatures
			// nested inside another one are not stamped.
			for (int i = 0; i < data.numeroFirmas(); i++)
				addTimeStamp((Element) data.getSignature(i), params);
			// Unlike signXml, the output keeps the charset detected in the input and has an XML
			// declaration prepended.
			String encoding = XMLUtil.getEncoding(xml, "UTF-8");
			String declaration = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>";
			byte[] body = XMLUtil.nodeToBytesExactly(data.getDocument().getDocumentElement(), encoding);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(declaration.getBytes(encoding));
			out.write(body);
			result.setSignatureWithTimeStampEncodedInBase64(BASE64Encoder.encode(out.toByteArray()));
			result.setResultInfo(new ResultInfo(false, "", ""));
		} catch (Exception e) {
			log.writeTrace(10, "Error anadiendo el sello de tiempo a la firma: " + TBSException.getStackTrace(e));
			result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SSTS_ETS", message("XMLCOMPONENT_SSTS_ETS") + ": " + e.getMessage()));
		}
		log.writeTrace(20, "Saliendo de addTimeStampToSignature");
		return result;
	}

	/**
	 * Pide a la TSA el sello de tiempo de la forma can&oacute;nica del <code>ds:SignatureValue</code> de
	 * una firma y lo a&ntilde;ade a la firma como propiedad no firmada.
	 *
	 * @param signature Firma
	 * @param tsa Datos de la TSA (<code>null</code> los de la configuraci&oacute;n)
	 * @return Sello obtenido o <code>null</code> si la firma ya lo ten&iacute;a
	 */
	private static SignatureStampInfo addTimeStamp(Element signature, ParamsGenerateTimeStampInfo tsa) throws Exception {
		XMLDsigDALImpl dal = new XMLDsigDALImpl();
		dal.obtainContext(signature.getOwnerDocument());
		dal.setNode(signature);
		// A signature holds at most one XMLDSig-T stamp.
		if (dal.getTimestampB64() != null) {
			log.writeTrace(30, "La firma ya tiene sello de tiempo");
			return null;
		}
		TimeStampEngineIface engine = CommonComponent.getTimeStampEngineIface();
		if (engine == null)
			throw new Exception("No hay motor de sellos de tiempo configurado");
		ParamsGenerateTimeStampInfo request = new ParamsGenerateTimeStampInfo();
		// The stamp covers the canonical ds:SignatureValue, the same bytes that verifyTimeStamp
		// checks. The ds:Object appended later does not change them.
		request.setDataToStampEncodedInBase64(BASE64Encoder.encode(dal.getSignatureValueTagCannonicalized()));
		// From the caller's TSA data, only URL, policy, digest algorithm and certReq are copied.
		// Without TSA data, certificates are always requested.
		if (tsa != null) {
			request.setTsaUrl(tsa.getTsaUrl());
			request.setTsaPolicy(tsa.getTsaPolicy());
			request.setDigestAlgorithm(tsa.getDigestAlgorithm());
			request.setCertReq(tsa.getCertReq());
		} else {
			request.setCertReq(true);
		}
		ResultGenerateTimeStampInfo response = engine.generateTimeStampS(request);
		if (response == null || response.getResultInfo() == null || response.getResultInfo().getError() || response.getTimeStamp() == null)
			throw new Exception("No se ha obtenido el sello de tiempo: " + ((response != null && response.getResultInfo() != null) ? response.getResultInfo().getMessage() : ""));

		Document doc = signature.getOwnerDocument();
		String signatureId = signature.getAttribute("Id");
		// The Id is needed for the property's Target and Id, so a signature without one gets a
		// fresh "Signature-..." Id.
		if (signatureId.length() == 0) {
			signatureId = "Signature-" + newId();
			signature.setAttributeNS(null, "Id", signatureId);
		}
		Element token = doc.createElementNS(XMLDsigDAL.PROPERTIES_NAMESPACE, "xc:" + XMLDsigDAL.ENCAPSULATED_TIME_STAMP_ELEMENT);
		token.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:xc", XMLDsigDAL.PROPERTIES_NAMESPACE);
		token.appendChild(doc.createTextNode(response.getTimeStamp()));
		// The property Id is, e.g., "SignatureTimeStamp-Signature-a1b2". SignedInfo does not
		// reference it, so adding it leaves the signature value valid.
		SignatureProperty property = new SignatureProperty(doc, "#" + signatureId, XMLDsigDAL.TIME_STAMP_PROPERTY_ID_PREFIX + signatureId);
		property.appendChild(token);
		SignatureProperties properties = new SignatureProperties(doc);
		properties.addSignatureProperty(property);
		ObjectContainer object = new ObjectContainer(doc);
		object.appendChild(properties.getElement());
		// The object goes last in the signature, after any existing ds:Object.
		signature.appendChild(object.getElement());
		XMLUtils.addReturnToElement(signature);
		log.writeTrace(30, "Anadido el sello de tiempo a la firma " + signatureId);

		SignatureStampInfo stamp = new SignatureStampInfo(response.getResultVerifyTimeStampInfo());
		// Order 0, because a signature holds a single XMLDSig-T stamp.
		stamp.setOrder(Integer.valueOf(0));
		stamp.setTipo(TIME_STAMP_TYPE);
		return stamp;
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * URI del algoritmo de resumen a partir de su nombre.
	 */
	private static String getDigestUri(String description) throws Exception {
		// Case, "-" and "_" are ignored: "sha-256", "SHA_256" and "SHA256" all map to SHA-256, and
		// "SHA" maps to SHA-1. A null name becomes "" and throws.
		String name = (description != null) ? description.toUpperCase().replace("-", "").replace("_", "") : "";
		if (name.equals("SHA1") || name.equals("SHA"))
			return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1;
		if (name.equals("SHA256"))
			return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256;
		if (name.equals("SHA384"))
			return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384;
		if (name.equals("SHA512"))
			return MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512;
		if (name.equals("MD5"))
			return MessageDigestAlgorithm.ALGO_ID_DIGEST_NOT_RECOMMENDED_MD5;
		throw new Exception("Algoritmo de resumen no soportado: " + description);
	}

	/**
	 * URI del algoritmo de resumen a partir de su identificador en el componente.
	 */
	private static String getDigestUriById(Long id, String defaultUri) {
		String uri = XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId(id);
		return (uri != null) ? uri : defaultUri;
	}

	/**
	 * URI del algoritmo de firma para el tipo de clave y el resumen.
	 */
	private static String getSignatureUri(String keyAlgorithm, String digestUri) throws Exception {
		// Only RSA covers every digest; DSA and EC are accepted with SHA-1 alone. Any other
		// combination throws.
		if ("RSA".equals(keyAlgorithm)) {
			if (MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1.equals(digestUri))
				return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1;
			if (MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256.equals(digestUri))
				return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256;
			if (MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384.equals(digestUri))
				return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384;
			if (MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512.equals(digestUri))
				return XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512;
			if (MessageDigestAlgorithm.ALGO_ID_DIGEST_NOT_RECOMMENDED_MD5.equals(digestUri))
				return XMLSignature.ALGO_ID_SIGNATURE_NOT_RECOMMENDED_RSA_MD5;
		} else if ("DSA".equals(keyAlgorithm) && MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1.equals(digestUri)) {
			return XMLSignature.ALGO_ID_SIGNATURE_DSA;
		} else if ("EC".equals(keyAlgorithm) && MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1.equals(digestUri)) {
			return XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA1;
		}
		throw new Exception("No se puede firmar con una clave " + keyAlgorithm + " y el resumen " + digestUri);
	}

	/**
	 * Busca el elemento padre de una firma enveloped: por identificador, por expresi&oacute;n XPath (si
	 * empieza por <code>/</code>) o por nombre (el primero con ese nombre cualificado o local).
	 */
	private static Element findParentElement(Document doc, String spec) throws Exception {
		// The Id is tried first, so an Id starting with "/" takes precedence over XPath. Name
		// matches take the first in document order, by qualified name and then by local name in
		// any namespace.
		Element byId = XMLUtil.getElementById(doc, spec);
		if (byId != null)
			return byId;
		if (spec.startsWith("/")) {
			// Prefixes in the expression resolve against the declarations of the root element.
			Node node = XPathAPI.selectSingleNode(doc, spec, doc.getDocumentElement());
			return (node instanceof Element) ? (Element) node : null;
		}
		NodeList byName = doc.getElementsByTagName(spec);
		if (byName.getLength() > 0)
			return (Element) byName.item(0);
		byName = doc.getElementsByTagNameNS("*", spec);
		return (byName.getLength() > 0) ? (Element) byName.item(0) : null;
	}

	/**
	 * URIs <code>#Id</code> de los identificadores a firmar (que deben estar en el documento).
	 */
	private static String[] toFragments(String[] ids, Document doc) throws Exception {
		String[] uris = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// A leading "#" is accepted, so "#a" and "a" both give "#a". A missing id fails the
			// whole signature before anything is signed.
			String id = ids[i].startsWith("#") ? ids[i].substring(1) : ids[i];
			if (XMLUtil.getElementById(doc, id) == null)
				throw new Exception("No se encuentra en el documento el nodo a firmar con identificador " + id);
			uris[i] = "#" + id;
		}
		return uris;
	}

	/**
	 * Identificadores a firmar sin los vac&iacute;os (<code>null</code> si no queda ninguno).
	 */
	private static String[] normalizeIds(String[] ids) {
		if (ids == null)
			return null;
		List result = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != null && ids[i].length() > 0)
				result.add(ids[i]);
		}
		// For example, {"", null} gives null, which means the whole document is signed.
		return result.isEmpty() ? null : (String[]) result.toArray(new String[result.size()]);
	}

	/**
	 * Certificados a incluir del firmante <code>k</code>.
	 */
	private static X509Certificate[] includedFor(Vector included, int k) {
		// A signer with no entry gets null, so its KeyInfo carries issuer and serial.
		if (included == null || k >= included.size())
			return null;
		return (X509Certificate[]) included.get(k);
	}

	private static Document parse(byte[] xml) throws Exception {
		return XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(xml), null);
	}

	private static Element firstDsChild(Element parent, String localName) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (XMLDsigDALImpl.isDsElement(child, localName))
				return (Element) child;
		}
		return null;
	}

	private static String newId() {
		// 64 random bits in hex, at most 16 characters. Leading zeros are dropped, so the length
		// varies.
		return new BigInteger(64, random).toString(16);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads to the end of the stream without closing it.
		while ((n = is.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * Mensaje de una clave (la propia clave si el fichero de mensajes no la tiene).
	 */
	private static String message(String key) {
		try {
			return Util.getMesssage(key);
		} catch (RuntimeException e) {
			// Sin el mensaje (o sin fichero de mensajes) se usa la clave
			return key;
		}
	}
}
