package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.iface.ProviderEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.factory.ResourceFetcherFactory;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util.UtilXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ObjectFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.JaxbObjectWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.SignaturePolicyIdentifierWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESCommitmentInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESDataObjectFormatInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESLocationInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESPolicyInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy.ParamsXAdESPolicyQualifier;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy.ParamsXAdESUserNoticeInfo;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.ResultAddXAdES;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESUpdates;

/**
 * Documento XAdES (XAdES 1.2.2 o 1.3.2): el documento original (DOM), los datos que se firman, las
 * firmas (en el modelo JAXB, en el orden del documento, con las contrafirmas) y el estado de cada
 * firma tras verificarla. Genera las firmas (SignedInfo, propiedades firmadas XAdES, KeyInfo y valor de
 * la firma) y detecta su subtipo XAdES.
 * <p>
 * Los res&uacute;menes y el valor de cada firma se calculan sobre la firma tal como la escribe el modelo
 * ({@link JaxbObjectWrapper}) y en el lugar que va a ocupar en el documento firmado, de modo que el
 * documento que se entrega verifica con cualquier implementaci&oacute;n de XMLDSig.
 * </p>
 */
public class SignedDoc {

	/** Log */
	private static Log log = UtilLogs.getLog(SignedDoc.class);

	/** Formato de documento admitido */
	public static final String FORMAT_DIGIDOC_XML = "DIGIDOC-XML";

	/** Versiones del formato admitidas */
	private static final String[] VERSIONS = { "1.1", "1.2", "1.3" };

	/** Espacio de nombres de XMLDSig */
	public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";

	/** Tipo de la referencia de una contrafirma a la firma que refrenda */
	public static final String COUNTERSIGNED_SIGNATURE_TYPE = "http://uri.etsi.org/01903#CountersignedSignature";

	/** Tipo de la referencia a un ds:Object */
	private static final String OBJECT_TYPE = "http://www.w3.org/2000/09/xmldsig#Object";

	/** Forma can&oacute;nica del SignedInfo */
	private static final String C14N = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;

	/** Transformaci&oacute;n enveloped-signature */
	private static final String TRANSFORM_ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

	/** Transformaci&oacute;n XPath */
	private static final String TRANSFORM_XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";

	/** Transformaci&oacute;n base64 */
	private static final String TRANSFORM_BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";

	/** Codificaci&oacute;n base64 de un ds:Object */
	private static final String ENCODING_BASE64 = "http://www.w3.org/2000/09/xmldsig#base64";

	/**
	 * Expresi&oacute;n XPath que deja fuera de los datos firmados todas las firmas del documento (as&iacute;
	 * las firmas que se a&ntilde;adan despu&eacute;s no invalidan las anteriores). No usa prefijos.
	 */
	private static final String XPATH_WITHOUT_SIGNATURES = "not(ancestor-or-self::*[local-name()='Signature' and namespace-uri()='"
			+ XMLDSIG_NS + "'])";

	/** Espacio de nombres de XAdES 1.4.1 (sellos de archivo y datos de validaci&oacute;n de sellos) */
	private static final String XADES_141_NS = "http://uri.etsi.org/01903/v1.4.1#";

	/** Error: formato de documento no admitido */
	public static final int ERR_DIGIDOC_FORMAT = 15;

	/** Error: versi&oacute;n del formato no admitida */
	public static final int ERR_DIGIDOC_VERSION = 16;

	/** Error: tipo de datos (versi&oacute;n de XAdES) no admitido */
	public static final int ERR_DATA_TYPE = 17;

	/** Error: no se pueden generar los datos a firmar */
	public static final int ERR_DATA_FILE = 20;

	/** Error: estructura de la firma incorrecta */
	public static final int ERR_SIGNATURE_STRUCTURE = 40;

	/** Error: una referencia de la firma no coincide con los datos */
	public static final int ERR_DIGEST_COMPARE = 45;

	/** Error: no se puede generar la firma */
	public static final int ERR_SIGN = 50;

	/** Error: no se puede pasar la firma al modelo o escribirla */
	public static final int ERR_XML_MODEL = 75;

	/** Error: documento no firmado */
	public static final int ERR_NOT_SIGNED = 98;

	/** Tipo de los datos a firmar: el documento entero (enveloped) */
	private static final int KIND_ENVELOPED = 0;

	/** Tipo de los datos a firmar: un nodo del documento por identificador (detached interna) */
	private static final int KIND_INTERNAL = 1;

	/** Tipo de los datos a firmar: XML en un ds:Object de la firma (enveloping) */
	private static final int KIND_OBJECT_XML = 2;

	/** Tipo de los datos a firmar: datos binarios en base64 en un ds:Object de la firma (enveloping) */
	private static final int KIND_OBJECT_BINARY = 3;

	/** Tipo de los datos a firmar: datos externos (detached externa) */
	private static final int KIND_EXTERNAL = 4;

	/** Tipo de los datos a firmar: referencia con el resumen ya calculado */
	private static final int KIND_DIGEST = 5;

	/** Tipo de los datos a firmar: referencia copiada de la primera firma del documento (cofirma) */
	private static final int KIND_COPIED = 6;

	/** Generador de identificadores */
	private static final Random random = new Random();

	/** Formato del documento */
	private String format;

	/** Versi&oacute;n de XAdES: 5 XAdES 1.2.2, 10 XAdES 1.3.2 */
	private long dataType;

	/** Documento original (o firmado, si se ha le&iacute;do una firma) */
	private Document originalDocument;

	/** Datos a firmar cuando no son XML */
	private byte[] binaryData;

	/** Codificaci&oacute;n del documento */
	private String encoding;

	/** Prefijo de XMLDSig del documento */
	private String prefixXMLSig = SignatureTypeImpl.DEFAULT_PREFIX_XMLDSIG;

	/** Prefijo de XAdES del documento */
	private String prefixXades = SignatureTypeImpl.DEFAULT_PREFIX_XADES;

	/** Algoritmo de resumen (URI) para las firmas nuevas si los par&aacute;metros no lo indican */
	private String digestAlgorithmNameSpace;

	/** Datos firmados externos (firmas detached) proporcionados para la verificaci&oacute;n */
	private byte[] originallySignedData;

	/** Firmas, en el orden del documento (las contrafirmas tras la firma que refrendan) */
	private ArrayList signatures = new ArrayList();

	/** Nivel de anidamiento de cada firma (0 las de primer nivel) */
	private ArrayList levels = new ArrayList();

	/** Firma de primer nivel de cada contrafirma generada (las generadas quedan al final de la lista) */
	private Hashtable generatedTops = new Hashtable();

	/** Estado de cada firma tras verificarla (0 v&aacute;lida, otro valor el error) */
	private Vector states = new Vector();

	/** Certificado firmante v&aacute;lido de cada firma */
	private Vector validCertificates = new Vector();

	/** Datos a firmar */
	private ArrayList dataFiles = new ArrayList();

	/** Documento con las firmas generadas en su sitio, sobre el que se calculan las firmas nuevas */
	private Document workingDocument;

	/** Identificadores de las firmas generadas con este documento */
	private Set generatedIds = new HashSet();

	/**
	 * Datos que firma una referencia.
	 */
	private static class DataReference {

		/** Tipo de datos (KIND_*) */
		int kind;

		/** URI de la referencia */
		String uri;

		/** Tipo de la referencia */
		String type;

		/** Identificador de la referencia */
		String id;

		/** Contenido XML del ds:Object (enveloping) */
		Node objectContent;

		/** Datos binarios del ds:Object (enveloping) */
		byte[] binary;

		/** Tipo MIME del ds:Object */
		String mimeType;

		/** URL de la que se obtienen los datos externos */
		String fetchUri;

		/** Transformaciones (algoritmos) */
		String[] transforms;

		/** Par&aacute;metro de cada transformaci&oacute;n (expresi&oacute;n XPath) */
		String[] transformParams;

		/** ds:Transforms copiado de otra firma */
		Element transformsElement;

		/** Algoritmo de resumen propio de la referencia (URI) */
		String digestMethod;

		/** Resumen ya calculado */
		byte[] digestValue;
	}

	/**
	 * Crea un documento XAdES vac&iacute;o.
	 *
	 * @param format Formato ("DIGIDOC-XML")
	 * @param version Versi&oacute;n del formato ("1.1", "1.2" o "1.3")
	 * @param docType Tipo de documento (1 XAdES)
	 * @param dataType Versi&oacute;n de XAdES: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @throws DigiDocException Si el formato, la versi&oacute;n o la versi&oacute;n de XAdES no se admiten
	 */
	public SignedDoc(String format, String version, int docType, Long dataType) throws DigiDocException {
		if (!FORMAT_DIGIDOC_XML.equals(format))
			throw new DigiDocException(ERR_DIGIDOC_FORMAT, "Formato de documento no admitido: " + format, null);
		boolean known = false;
		for (int i = 0; i < VERSIONS.length; i++)
			known |= VERSIONS[i].equals(version);
		if (!known)
			throw new DigiDocException(ERR_DIGIDOC_VERSION, "Version del formato no admitida: " + version, null);
		// Only 5 (1.2.2) and 10 (1.3.2) are accepted. A null value is rejected.
		if (dataType == null || (dataType.longValue() != 5L && dataType.longValue() != 10L))
			throw new DigiDocException(ERR_DATA_TYPE, "Version de XAdES no admitida: " + dataType, null);
		this.format = format;
		this.dataType = dataType.longValue();
	}

	//----------------------------------------------------------------------------------------------------------
	//	D o c u m e n t o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * @return Documento original (o el firmado, si se ha le&iacute;do una firma)
	 */
	public Document getOriginalDocument() {
		return originalDocument;
	}

	/**
	 * @param originalDocument Documento original (o firmado)
	 */
	public void setOriginalDocument(Document originalDocument) {
		this.originalDocument = originalDocument;
		// The working document is rebuilt from the new document when it is next needed.
		this.workingDocument = null;
	}

	/**
	 * Fija los datos a firmar cuando no son XML (se firman dentro de la firma, en base64).
	 *
	 * @param data Datos
	 */
	public void setDocumentAsBinaryData(byte[] data) {
		this.binaryData = data;
	}

	/**
	 * @return Codificaci&oacute;n del documento
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding Codificaci&oacute;n del documento
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return Prefijo de XMLDSig del documento ("" sin prefijo)
	 */
	public String getPrefixXMLSig() {
		return prefixXMLSig;
	}

	/**
	 * @param prefixXMLSig Prefijo de XMLDSig del documento ("" sin prefijo)
	 */
	public void setPrefixXMLSig(String prefixXMLSig) {
		// Null is stored as "", which means no prefix.
		this.prefixXMLSig = (prefixXMLSig == null) ? "" : prefixXMLSig;
	}

	/**
	 * @return Prefijo de XAdES del documento ("" sin prefijo)
	 */
	public String getPrefixXades() {
		return prefixXades;
	}

	/**
	 * @param prefixXades Prefijo de XAdES del documento ("" sin prefijo)
	 */
	public void setPrefixXades(String prefixXades) {
		this.prefixXades = (prefixXades == null) ? "" : prefixXades;
	}

	/**
	 * @return Espacio de nombres de XAdES del documento
	 */
	public String getNsPrefixXades() {
		return XMLUtil.getXAdESEtsiNamespace(dataType);
	}

	/**
	 * @param digestAlgorithmNameSpace Algoritmo de resumen (URI) para las firmas nuevas si los par&aacute;metros
	 *            no lo indican
	 */
	public void setDigestAlgorithmNameSpace(String digestAlgorithmNameSpace) {
		this.digestAlgorithmNameSpace = digestAlgorithmNameSpace;
	}

	/**
	 * @param originallySignedData Datos firmados externos (firmas detached) para comprobar sus referencias
	 */
	public void setOriginallySignedData(byte[] originallySignedData) {
		this.originallySignedData = originallySignedData;
	}

	//----------------------------------------------------------------------------------------------------------
	//	F i r m a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade una firma le&iacute;da del documento (en el orden del documento).
	 *
	 * @param signature Firma
	 * @param nestedLevel Nivel de anidamiento (0 primer nivel, 1 contrafirma de una de primer nivel...)
	 */
	public void addSignature(SignatureType signature, int nestedLevel) {
		signatures.add(signature);
		levels.add(Integer.valueOf(nestedLevel));
	}

	/**
	 * @return N&uacute;mero de firmas (con las contrafirmas)
	 */
	public int countSignatures() {
		return signatures.size();
	}

	/**
	 * @param index &Iacute;ndice de la firma
	 * @return Firma (<code>null</code> si no existe)
	 */
	public SignatureType getSignature(int index) {
		if (index < 0 || index >= signatures.size())
			return null;
		return (SignatureType) signatures.get(index);
	}

	/**
	 * @return &Uacute;ltima firma a&ntilde;adida (<code>null</code> si no hay)
	 */
	public SignatureType getLastSignature() {
		return getSignature(signatures.size() - 1);
	}

	/**
	 * @return Firmas de primer nivel (las que no son contrafirmas)
	 */
	public ArrayList getTopSignatures() {
		ArrayList tops = new ArrayList();
		for (int i = 0; i < signatures.size(); i++) {
			if (((Integer) levels.get(i)).intValue() == 0)
				tops.add(signatures.get(i));
		}
		return tops;
	}

	/**
	 * Busca la firma cuyo SignatureValue tiene un identificador (la que refrenda una contrafirma).
	 *
	 * @param signatureValueId Identificador del SignatureValue
	 * @return Firma o <code>null</code>
	 */
	public SignatureType getSignatureBySigValId(String signatureValueId) {
		if (signatureValueId == null)
			return null;
		for (int i = 0; i < signatures.size(); i++) {
			SignatureType sig = (SignatureType) signatures.get(i);
			if (sig.getSignatureValue() != null && signatureValueId.equals(sig.getSignatureValue().getId()))
				return sig;
		}
		return null;
	}

	/**
	 * Obtiene el elemento ds:Signature de una firma en el documento en que est&aacute;: el documento
	 * original (firmas le&iacute;das o ya a&ntilde;adidas a &eacute;l) o, para las firmas que se est&aacute;n generando, el
	 * documento de trabajo, donde cada firma est&aacute; en el sitio y con el contexto que tendr&aacute; en el
	 * documento firmado.
	 *
	 * @param sig Firma
	 * @return Elemento de la firma o <code>null</code> si no est&aacute; en ninguno de ellos
	 */
	public Element getSignatureElement(SignatureType sig) {
		if (sig == null || sig.getId() == null)
			return null;
		// The original document is searched first. Signatures being generated exist only in the
		// working document.
		Element el = (originalDocument == null) ? null : XMLUtil.getElementById(originalDocument, sig.getId());
		if (el == null && workingDocument != null)
			el = XMLUtil.getElementById(workingDocument, sig.getId());
		return el;
	}

	/**
	 * @return N&uacute;mero de datos firmados (referencias a datos de la primera firma, o de las firmas a generar)
	 */
	public int countDataFiles() {
		// Prepared data wins. Otherwise the data references of the first signature are counted,
		// and with no signatures the count is 0.
		if (!dataFiles.isEmpty() || signatures.isEmpty())
			return dataFiles.size();
		int count = 0;
		List refs = getSignature(0).getSignedInfo().getReference();
		for (int i = 0; i < refs.size(); i++) {
			if (isDataReference((ReferenceType) refs.get(i), getSignature(0)))
				count++;
		}
		return count;
	}

	/**
	 * Indica si una referencia es a los datos firmados (no a las propiedades firmadas, al KeyInfo o a
	 * la firma que refrenda).
	 */
	private boolean isDataReference(ReferenceType ref, SignatureType sig) {
		String type = ref.getType();
		// A type ending in "#SignedProperties" covers the SignedProperties type of both XAdES
		// versions.
		if (type != null && (type.endsWith("#SignedProperties") || COUNTERSIGNED_SIGNATURE_TYPE.equals(type)))
			return false;
		String uri = ref.getURI();
		if (uri != null && sig.getKeyInfo() != null && sig.getKeyInfo().getId() != null && uri.equals("#" + sig.getKeyInfo().getId()))
			return false;
		return true;
	}

	//----------------------------------------------------------------------------------------------------------
	//	E s t a d o   d e   l a s   f i r m a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade el estado de la siguiente firma verificada.
	 *
	 * @param state Estado (0 v&aacute;lida)
	 */
	public void addElementToInvalidSignatures(Integer state) {
		states.addElement(state);
	}

	/**
	 * Marca una firma con un estado de error.
	 *
	 * @param state Estado (1 firma no v&aacute;lida, 11 sin certificado, 12 sin KeyInfo, 16 sellos no
	 *            v&aacute;lidos, 17 sin sello de tiempo, 19 pol&iacute;tica no v&aacute;lida, 22 no actualizada, 24
	 *            fecha de firma no v&aacute;lida...)
	 * @param index &Iacute;ndice de la firma
	 */
	public void setInvalidSignature(Integer state, int index) {
		if (index < 0)
			return;
		// The list is padded with null so states can be set out of order. For example, size 1 and
		// index 3 leave indices 1 and 2 as null.
		while (states.size() <= index)
			states.addElement(null);
		states.setElementAt(state, index);
	}

	/**
	 * @param index &Iacute;ndice de la firma
	 * @return Estado de la firma (Integer, 0 v&aacute;lida) o <code>null</code> si no se ha verificado
	 */
	public Object getStateSignature(int index) {
		if (index < 0 || index >= states.size())
			return null;
		return states.elementAt(index);
	}

	/**
	 * @param index &Iacute;ndice de la firma
	 * @return <code>true</code> si la firma no est&aacute; marcada con un error
	 */
	public boolean isValidSignature(int index) {
		Object state = getStateSignature(index);
		// An unverified signature (null state) counts as valid.
		return state == null || ((Integer) state).intValue() == 0;
	}

	/**
	 * Guarda el certificado del firmante de una firma v&aacute;lida.
	 *
	 * @param cert Certificado
	 * @param index &Iacute;ndice de la firma
	 */
	public void setValidCertificate(X509Certificate cert, int index) {
		if (index < 0)
			return;
		while (validCertificates.size() <= index)
			validCertificates.addElement(null);
		validCertificates.setElementAt(cert, index);
		// State 0 is written only if no state exists yet, so an earlier error is never
		// overwritten.
		if (getStateSignature(index) == null)
			setInvalidSignature(Integer.valueOf(0), index);
	}

	//----------------------------------------------------------------------------------------------------------
	//	S u b t i p o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene el subtipo XAdES 1.3.2 de una firma.
	 *
	 * @param sig Firma
	 * @return 1 BES, 2 EPES, 3 T, 4 C, 6 X tipo 1, 7 X tipo 2, 8 XL, 9 XL tipo 1, 10 XL tipo 2, 11 A; 0 si no es XAdES 1.3.2
	 */
	public int getSignatureSubType132(SignatureType sig) {
		return getSignatureSubType(sig, 10L);
	}

	/**
	 * Obtiene el subtipo XAdES 1.2.2 de una firma.
	 *
	 * @param sig Firma
	 * @return 1 BES, 2 EPES, 3 T, 4 C, 6 X tipo 1, 7 X tipo 2, 8 XL, 9 XL tipo 1, 10 XL tipo 2, 11 A; 0 si no es XAdES 1.2.2
	 */
	public int getSignatureSubType122(SignatureType sig) {
		return getSignatureSubType(sig, 5L);
	}

	/**
	 * Obtiene el subtipo XAdES de las firmas de primer nivel del documento.
	 *
	 * @return Subtipo com&uacute;n, 0 si no hay firmas o -1 si son de subtipos distintos
	 */
	public int getXadesSubType() {
		int subType = 0;
		ArrayList tops = getTopSignatures();
		for (int i = 0; i < tops.size(); i++) {
			int s = getSignatureSubType((SignatureType) tops.get(i), dataType);
			// The first signature sets the subtype. Any difference returns -1, and with no
			// signatures the result is 0.
			if (i == 0)
				subType = s;
			else if (s != subType)
				return -1;
		}
		return subType;
	}

	/**
	 * Obtiene el subtipo XAdES de una firma.
	 */
	private int getSignatureSubType(SignatureType sig, long xadesDataType) {
		if (sig == null)
			return 0;
		try {
			// A marshalling failure is logged and treated as subtype 0.
			Element sigEl = toElement(sig, xadesDataType);
			return getSignatureSubType(sigEl, XMLUtil.getXAdESEtsiNamespace(xadesDataType), xadesDataType);
		} catch (DigiDocException e) {
			log.writeTrace(10, "No se puede obtener el subtipo de la firma " + sig.getId() + ": " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Obtiene el subtipo XAdES de una firma (elemento ds:Signature).
	 *
	 * @param sigEl Firma
	 * @param xadesNs Espacio de nombres de XAdES
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Subtipo (0 si no tiene propiedades XAdES de esa versi&oacute;n)
	 */
	static int getSignatureSubType(Element sigEl, String xadesNs, long xadesDataType) {
		Element qp = getQualifyingProperties(sigEl, xadesNs);
		if (qp == null)
			return 0;
		Element ssp = child(child(qp, xadesNs, "SignedProperties"), xadesNs, "SignedSignatureProperties");
		Element spi = child(ssp, xadesNs, "SignaturePolicyIdentifier");
		// In 1.3.2 any SignaturePolicyIdentifier, even an implied one, makes the signature EPES.
		// In 1.2.2 only an explicit SignaturePolicyId counts, because there the identifier is
		// always written (implied by default).
		boolean epes = (xadesDataType == 10L) ? spi != null : child(spi, xadesNs, "SignaturePolicyId") != null;
		Element usp = child(child(qp, xadesNs, "UnsignedProperties"), xadesNs, "UnsignedSignatureProperties");

		boolean t = false, c1 = false, c2 = false, x1 = false, x2 = false, xl1 = false, xl2 = false, a = false;
		for (Node n = (usp == null) ? null : usp.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String ns = n.getNamespaceURI();
			// Elements in the XAdES 1.4.1 namespace also count, such as a 1.4.1 ArchiveTimeStamp.
			if (!xadesNs.equals(ns) && !XADES_141_NS.equals(ns))
				continue;
			String name = n.getLocalName();
			if ("SignatureTimeStamp".equals(name))
				t = true;
			else if ("CompleteCertificateRefs".equals(name) || "CompleteCertificateRefsV2".equals(name))
				c1 = true;
			else if ("CompleteRevocationRefs".equals(name))
				c2 = true;
			else if ("SigAndRefsTimeStamp".equals(name) || "SigAndRefsTimeStampV2".equals(name))
				x1 = true;
			else if ("RefsOnlyTimeStamp".equals(name) || "RefsOnlyTimeStampV2".equals(name))
				x2 = true;
			else if ("CertificateValues".equals(name))
				xl1 = true;
			else if ("RevocationValues".equals(name))
				xl2 = true;
			else if ("ArchiveTimeStamp".equals(name) || "ArchiveTimeStampV2".equals(name))
				a = true;
		}
		// Checks run from the highest subtype down, so the first match wins. Code 5 is never
		// returned.
		if (a)
			return 11;
		// XL needs both CertificateValues and RevocationValues. Its variant depends on which X
		// time-stamp is present, type 1 taking priority.
		if (xl1 && xl2)
			return x1 ? 9 : (x2 ? 10 : 8);
		if (x1)
			return 6;
		if (x2)
			return 7;
		// C needs both CompleteCertificateRefs and CompleteRevocationRefs. One of the two alone
		// falls back to T or BES/EPES.
		if (c1 && c2)
			return 4;
		if (t)
			return 3;
		return epes ? 2 : 1;
	}

	//----------------------------------------------------------------------------------------------------------
	//	D a t o s   a   f i r m a r
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Prepara los datos que firmar&aacute;n las firmas nuevas seg&uacute;n el tipo de firma: el documento
	 * (enveloped), los nodos indicados por identificador (detached interna), el documento o los datos
	 * binarios dentro de la firma (enveloping) o los datos externos (detached externa).
	 *
	 * @param params Par&aacute;metros de la firma
	 * @param db Analizador XML
	 * @return Resultado (con error si los datos no corresponden al tipo de firma)
	 * @throws TransformerException Si no se pueden buscar los nodos a firmar
	 * @throws IOException Si no se pueden leer los datos
	 * @throws SAXException Si los datos no son XML bien formado
	 * @throws DigiDocException Si no se pueden preparar los datos
	 */
	public ResultSignInfo generateDataFiles(ParamsSignXAdESParsedInfo params, DocumentBuilder db) throws TransformerException, IOException,
			SAXException, DigiDocException {
		log.writeTrace(20, "Entrando en generateDataFiles");
		ResultSignInfo result = new ResultSignInfo();
		result.setSignedDataType(params.getDataType());
		result.setResultInfo(new ResultInfo(false, "", ""));
		// Data from any earlier call is discarded first.
		dataFiles.clear();

		// signType 0 is enveloped, 1 enveloping, 2 detached internal and 3 detached external. A
		// null value means 0.
		int signType = (params.getSignType() == null) ? 0 : params.getSignType().intValue();
		switch (signType) {
		case 0:
			if (originalDocument == null) {
				log.writeTrace(10, "Una firma enveloped necesita datos XML");
				return error(result, "XMLCOMPONENT_PVS_EGDF", "los datos a firmar no son XML");
			}
			DataReference enveloped = new DataReference();
			enveloped.kind = KIND_ENVELOPED;
			enveloped.uri = "";
			dataFiles.add(enveloped);
			break;

		case 1:
			DataReference object = new DataReference();
			if (originalDocument != null) {
				object.kind = KIND_OBJECT_XML;
				object.objectContent = originalDocument.getDocumentElement();
				object.mimeType = "text/xml";
			} else {
				object.kind = KIND_OBJECT_BINARY;
				// Binary data set on the document wins over the DER data in the params.
				object.binary = (binaryData != null) ? binaryData : params.getDataInDEREncoding();
				if (object.binary == null) {
					log.writeTrace(10, "No hay datos que firmar");
					return error(result, "XMLCOMPONENT_PVS_EGDF", "no hay datos que firmar");
				}
				object.mimeType = "application/octet-stream";
				ParamsXAdESDataObjectFormatInfo[] formats = params.getDataObjectFormatInfo();
				// The first DataObjectFormat's MIME type, when non-empty, overrides
				// application/octet-stream.
				if (formats != null && formats.length > 0 && formats[0] != null && formats[0].getDataObjectFormatMimeType() != null
						&& formats[0].getDataObjectFormatMimeType().length() > 0)
					object.mimeType = formats[0].getDataObjectFormatMimeType();
			}
			object.type = OBJECT_TYPE;
			dataFiles.add(object);
			break;

		case 2:
			String[] ids = params.getIdsToSign();
			if (originalDocument == null || ids == null || ids.length == 0) {
				log.writeTrace(10, "Una firma detached interna necesita datos XML e identificadores de los nodos a firmar");
				return error(result, "XMLCOMPONENT_PVS_EGDF", "faltan los datos XML o los nodos a firmar");
			}
			for (int i = 0; i < ids.length; i++) {
				if (XMLUtil.getNodeById(originalDocument, ids[i]) == null) {
					log.writeTrace(10, "No se encuentra en el documento el nodo a firmar " + ids[i]);
					return error(result, "XMLCOMPONENT_PVS_EGDF", "no existe el nodo " + ids[i]);
				}
				DataReference internal = new DataReference();
				internal.kind = KIND_INTERNAL;
				internal.uri = "#" + ids[i];
				dataFiles.add(internal);
			}
			break;

		case 3:
			ParamsReferenceInfo[] refs = params.getReferenceToSign();
			ArrayList urls = params.getExternalURLData();
			// Precedence is precomputed digests, then external URLs, then references. Every digest
			// reference must carry its digest.
			if (params.getUseDigestValue() && refs != null && refs.length > 0) {
				for (int i = 0; i < refs.length; i++) {
					if (refs[i].getDigestValueInDEREncoding() == null) {
						log.writeTrace(10, "Referencia sin resumen en una firma por resumen");
						return error(result, "XMLCOMPONENT_PVS_EGDF", "referencia sin resumen");
					}
					DataReference digest = referenceFromParams(refs[i]);
					digest.kind = KIND_DIGEST;
					digest.digestValue = refs[i].getDigestValueInDEREncoding();
					dataFiles.add(digest);
				}
			} else if (urls != null && !urls.isEmpty()) {
				for (int i = 0; i < urls.size(); i++) {
					DataReference external = new DataReference();
					external.kind = KIND_EXTERNAL;
					external.fetchUri = (String) urls.get(i);
					// The override URI is written only when there is exactly one URL. The data is
					// still fetched from the URL.
					external.uri = (urls.size() == 1 && params.getOverrideUri() != null && params.getOverrideUri().length() > 0) ? params
							.getOverrideUri() : external.fetchUri;
					dataFiles.add(external);
				}
			} else if (refs != null && refs.length > 0) {
				for (int i = 0; i < refs.length; i++) {
					DataReference external = referenceFromParams(refs[i]);
					external.kind = KIND_EXTERNAL;
					// Without URLs, the reference URI is also where the data is fetched from.
					external.fetchUri = external.uri;
					dataFiles.add(external);
				}
			} else {
				log.writeTrace(10, "Firma detached externa sin datos externos");
				return error(result, "XMLCOMPONENT_PVS_EGDF", "no se han indicado los datos externos");
			}
			break;

		default:
			log.writeTrace(10, "Tipo de firma desconocido: " + signType);
			return error(result, "XMLCOMPONENT_PVS_EGDF", "tipo de firma desconocido " + signType);
		}
		log.writeTrace(20, "Saliendo de generateDataFiles: " + dataFiles.size() + " datos a firmar");
		return result;
	}

	/**
	 * Crea los datos de una referencia indicada en los par&aacute;metros.
	 */
	private static DataReference referenceFromParams(ParamsReferenceInfo ref) {
		DataReference data = new DataReference();
		data.uri = ref.getReferenceUri();
		data.id = ref.getReferenceID();
		data.type = ref.getReferenceType();
		data.transforms = ref.getTransforms();
		data.transformParams = ref.getTransformsParams();
		if (ref.getDigestAlgorithm() != null)
			data.digestMethod = XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId(ref.getDigestAlgorithm());
		return data;
	}

	//----------------------------------------------------------------------------------------------------------
	//	G e n e r a c i &oacute; n   d e   f i r m a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Genera una firma XAdES y la a&ntilde;ade al documento (al final de la lista de firmas): SignedInfo con
	 * las referencias a los datos (o a la firma que refrenda, si es contrafirma), a las propiedades
	 * firmadas y, si se pide, al KeyInfo; propiedades firmadas (SigningTime, SigningCertificate,
	 * SignaturePolicyIdentifier, lugar de firma, roles, DataObjectFormat, compromisos); KeyInfo seg&uacute;n la
	 * combinaci&oacute;n pedida y el valor de la firma. Si el subtipo pedido es XAdES-T o superior, a&ntilde;ade
	 * las propiedades no firmadas con {@link XAdESUpdates}.
	 *
	 * @param params Par&aacute;metros de la firma
	 * @param certsToInsert Certificados a incluir en el KeyInfo (X509Certificate)
	 * @param signCert Certificado del firmante
	 * @param privateKey Clave privada del firmante
	 * @param revocationResponse Validaci&oacute;n del certificado del firmante (para los subtipos con datos de
	 *            revocaci&oacute;n)
	 * @param counterSignature Firma secuencial: refrenda (contrafirma) la firma superior indicada o, si no se
	 *            indica, la &uacute;ltima del documento
	 * @param topSignatures Firmas superiores del documento a las que se a&ntilde;ade la contrafirma
	 *            (<code>null</code> la &uacute;ltima firma; vac&iacute;a, no hay y la firma es de primer nivel)
	 * @param namespaces Espacios de nombres en vigor en el lugar de la firma
	 * @param resultAddXAdES Sellos y validaciones de los firmantes
	 * @param index &Iacute;ndice del firmante en la operaci&oacute;n
	 * @param boolVerify Si la firma se va a conservar y a ella se a&ntilde;adir&aacute;n m&aacute;s firmas: las
	 *            referencias al documento dejan fuera todas las firmas (transformaci&oacute;n XPath)
	 * @param idNode Identificador para la firma (<code>null</code> se genera uno)
	 * @return Resultado de la firma
	 */
	public ResultSignInfo generateSignature(ParamsSignXAdESParsedInfo params, ArrayList certsToInsert, X509Certificate signCert,
			PrivateKey privateKey, ResultVerifyCertInfo revocationResponse, boolean counterSignature, ArrayList topSignatures,
			Hashtable namespaces, ResultAddXAdES resultAddXAdES, int index, boolean boolVerify, String idNode) {
		log.writeTrace(20, "Entrando en generateSignature");
		ResultSignInfo result = new ResultSignInfo();
		result.setSignedDataType(Long.valueOf(dataType));
		result.setResultInfo(new ResultInfo(false, "", ""));
		// Firma de primer nivel en la que queda una contrafirma y sus ds:Object sin ella (se restauran si falla)
		SignatureType top = null;
		List savedTopObjects = null;
		boolean done = false;
		try {
			initXMLSecurity();
			if (encoding == null || encoding.length() == 0)
				encoding = "UTF-8";

			// Firma que se refrenda (contrafirma)
			SignatureType parent = null;
			// A non-empty list makes its first element the parent. A null list makes the last
			// signature the parent. An empty list leaves no parent, so the signature is
			// first-level even when counterSignature is true.
			if (counterSignature) {
				if (topSignatures != null && !topSignatures.isEmpty())
					parent = (SignatureType) topSignatures.get(0);
				else if (topSignatures == null)
					parent = getLastSignature();
			}
			// The countersignature reference URI is "#" plus the SignatureValue Id, so a parent
			// without that Id cannot be refereed.
			if (parent != null && (parent.getSignatureValue() == null || parent.getSignatureValue().getId() == null)) {
				log.writeTrace(10, "La firma a refrendar no tiene identificador en su SignatureValue");
				return error(result, "XMLCOMPONENT_SIG_FRFCSNE", null);
			}

			// Algoritmos
			String digestUri = XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId(params.getDigestAlgorithm());
			// The fallback order is the digest from the params, then the configured default, then
			// SHA-1.
			if (digestUri == null)
				digestUri = (digestAlgorithmNameSpace != null) ? digestAlgorithmNameSpace : "http://www.w3.org/2000/09/xmldsig#sha1";
			String digestName = getDigestName(digestUri);
			if (digestName == null) {
				log.writeTrace(10, "Algoritmo de resumen no soportado: " + digestUri);
				return error(result, "XMLCOMPONENT_SIG_NHS", null);
			}
			String keyAlgorithm = getKeyAlgorithm(params, privateKey, signCert);
			String[] signatureMethod = getSignatureMethod(keyAlgorithm, digestName);
			if (signatureMethod == null) {
				log.writeTrace(10, "Algoritmo de firma no soportado: " + keyAlgorithm + " con " + digestName);
				return error(result, "XMLCOMPONENT_SIG_NSA", null);
			}

			// Datos que firma
			ArrayList refs = new ArrayList();
			// Precedence is the refereed SignatureValue, then the prepared data, then the data
			// references copied from the first signature (parallel cosignature).
			if (parent != null) {
				DataReference cs = new DataReference();
				cs.kind = KIND_INTERNAL;
				cs.uri = "#" + parent.getSignatureValue().getId();
				cs.type = COUNTERSIGNED_SIGNATURE_TYPE;
				refs.add(cs);
			} else if (!dataFiles.isEmpty()) {
				refs.addAll(dataFiles);
			} else if (!signatures.isEmpty()) {
				refs.addAll(copyDataReferences(getSignature(0), digestUri));
			}
			if (refs.isEmpty()) {
				log.writeTrace(10, "No hay datos que firmar");
				return error(result, "XMLCOMPONENT_PVS_EGDF", null);
			}

			// Plantilla de la firma
			String sigId = newId((idNode != null && idNode.length() > 0) ? idNode : "Signature");
			int signType = (params.getSignType() == null) ? 0 : params.getSignType().intValue();
			// The XPath exclusion of signatures applies only to first-level signatures. A
			// countersignature reference carries no document transforms.
			Element template = buildSignatureTemplate(params, refs, sigId, signCert, certsToInsert, digestUri, digestName, signatureMethod[0],
					parent != null, boolVerify && parent == null);
			SignatureType sig = unmarshalSignature(template);
			SignatureTypeImpl sigImpl = (SignatureTypeImpl) sig;
			sigImpl.setPrefixXMLDSig(prefixXMLSig);
			sigImpl.setPrefixXades(prefixXades);
			int level = 0;
			// A countersignature sits one level below the signature it referees, for example 0 →
			// 1.
			if (parent != null)
				level = levelOf(parent) + 1;
			sigImpl.setNestedLevel(level);

			// Firma de primer nivel en la que queda una contrafirma
			top = (parent == null) ? null : topOf(parent);
			// This is a snapshot of the top signature's ds:Object list before the countersignature
			// goes in. Each place() rebuilds from it, so repeated placements never stack several
			// countersignatures.
			savedTopObjects = (top == null) ? null : new ArrayList(top.getObject());
			// The path is computed against the original document and resolved later in clones.
			// Countersignatures need no path because they go into the refereed signature.
			int[] parentPath = (parent == null) ? getParentPath(params, index, signType) : null;

			// Resumenes de las referencias, calculados en el sitio de la firma
			Element placed = place(sig, top, savedTopObjects, parent, signType, parentPath, false);
			XMLSignature xmlSig = new XMLSignature(placed, "");
			xmlSig.addResourceResolver(XMLUtil.getResourceResolver());
			SignedInfo si = xmlSig.getSignedInfo();
			List jaxbRefs = sig.getSignedInfo().getReference();
			// The SignedInfo loop also covers the SignedProperties and KeyInfo references, which
			// come after the data references. Those have no entry in refs, so data is null and
			// xmlsec computes their digest.
			for (int i = 0; i < si.getLength(); i++) {
				DataReference data = (i < refs.size()) ? (DataReference) refs.get(i) : null;
				byte[] digest;
				if (data != null && data.digestValue != null) {
					digest = data.digestValue;
				} else if (data != null && data.kind == KIND_EXTERNAL && data.transforms == null) {
					digest = MessageDigest.getInstance(getDigestName(data.digestMethod != null ? data.digestMethod : digestUri)).digest(
							fetch(data.fetchUri));
				} else {
					Reference ref = si.item(i);
					ref.generateDigestValue();
					digest = ref.getDigestValue();
				}
				((ReferenceType) jaxbRefs.get(i)).setDigestValue(digest);
			}

			// Valor de la firma sobre el SignedInfo, tambien en su sitio
			placed = place(sig, top, savedTopObjects, parent, signType, parentPath, false);
			byte[] signedInfo = new XMLSignature(placed, "").getSignedInfo().getCanonicalizedOctetStream();
			byte[] value = sign(signedInfo, privateKey, signatureMethod[1], keyAlgorithm);
			sig.getSignatureValue().setValue(value);

			// Comprobacion: la firma escrita tiene ese SignedInfo y su valor verifica
			placed = place(sig, top, savedTopObjects, parent, signType, parentPath, false);
			byte[] written = new XMLSignature(placed, "").getSignedInfo().getCanonicalizedOctetStream();
			if (!MessageDigest.isEqual(written, signedInfo) || !verifyValue(signedInfo, value, signCert.getPublicKey(), signatureMethod[1], keyAlgorithm)) {
				log.writeTrace(10, "La firma generada no verifica");
				return error(result, "XMLCOMPONENT_SIG_EMF", "la firma generada no verifica");
			}

			// La firma queda en su sitio en el documento de trabajo
			int subType = (params.getSignSubType() == null) ? 1 : params.getSignSubType().intValue();
			// Without namespaces from the caller, the ones in scope at the placed parent node are
			// used, so the model writes prefixes that match its position.
			sigImpl.setPrefixNamespaceHashtable((namespaces != null) ? namespaces : XMLUtil.getHierachyNamespaces(placed.getOwnerDocument(),
					placed.getParentNode()));
			generatedIds.add(sigId);
			addSignature(sig, level);
			// Generated countersignatures are appended at the end of the list, so scanning
			// backwards for level 0 would find the wrong top signature. The top is recorded here
			// instead.
			if (top != null)
				generatedTops.put(sig, top);
			// Only this placement changes the working document. All earlier placements used
			// throwaway copies.
			place(sig, top, savedTopObjects, parent, signType, parentPath, true);

			// Subtipos con propiedades no firmadas (XAdES-T y superiores), calculadas con la firma en su sitio
			if (subType >= 3) {
				// Unsigned properties are computed with the signature already in place. On failure
				// the signature is taken off the lists again, and the result carries the upgrade
				// error.
				ResultInfo upgrade = upgradeSignature(sig, params, subType, revocationResponse, resultAddXAdES, index);
				if (upgrade.getError()) {
					signatures.remove(signatures.size() - 1);
					levels.remove(levels.size() - 1);
					generatedIds.remove(sigId);
					result.setResultInfo(upgrade);
					return result;
				}
				// The signature is re-placed so the working document gets the unsigned properties
				// the upgrade added to the model.
				place(sig, top, savedTopObjects, parent, signType, parentPath, true);
			}
			done = true;
			log.writeTrace(20, "Generada la firma " + sigId);
			return result;
		} catch (Throwable e) {
			log.writeTrace(10, "Error generando la firma: " + e.getMessage() + " " + TBSException.getStackTrace(e));
			return error(result, "XMLCOMPONENT_SIG_EMF", e.getMessage());
		} finally {
			// Any failure before completion restores the top signature's objects, so no half-built
			// countersignature stays in its model.
			if (!done && top != null && savedTopObjects != null) {
				top.getObject().clear();
				top.getObject().addAll(savedTopObjects);
			}
			log.writeTrace(20, "Saliendo de generateSignature");
		}
	}

	/**
	 * A&ntilde;ade a una firma reci&eacute;n generada las propiedades no firmadas del subtipo pedido.
	 */
	private ResultInfo upgradeSignature(SignatureType sig, ParamsSignXAdESParsedInfo params, int subType, ResultVerifyCertInfo revocationResponse,
			ResultAddXAdES resultAddXAdES, int index) throws DigiDocException {
		ParamsVerifyXAdESInfo update = new ParamsVerifyXAdESInfo();
		update.setDataType(Long.valueOf(dataType));
		update.setSubtypeToUpdate(Integer.valueOf(subType));
		// Revocation checks are requested only from subtype 4 (C) up.
		update.setCheckRevocation(subType >= 4);
		update.setVerifyCertPathRevocation(Boolean.valueOf(subType >= 4));
		update.setVerifyTimeStamp(Boolean.TRUE);
		update.setReturnSignUpdated(true);
		update.setIgnoreVerificationCaches(params.getIgnoreVerificationCaches());
		ResultInfo resultInfo = new ResultInfo(false, "", "");
		// The current subtype is measured before the upgrade, so the update adds only what is
		// missing.
		int baseSubType = getSignatureSubType(sig, dataType);
		String added = XAdESUpdates.composeXADESOutputFormat(sig, baseSubType, update, revocationResponse, resultAddXAdES, index, resultInfo, this,
				Long.valueOf(dataType));
		if (resultInfo.getError())
			return resultInfo;
		if (added != null && added.length() > 0)
			addUnsignedSignatureProperties(sig, added, dataType);
		int reached = getSignatureSubType(sig, dataType);
		// Subtype codes are compared numerically, so reaching a code at or above the requested one
		// passes. For example, asking for 3 (T) and reaching 4 (C) is accepted.
		if (reached < subType && !(subType == 8 && (reached == 9 || reached == 10))) {
			log.writeTrace(10, "La firma no alcanza el subtipo pedido " + subType + ": " + reached);
			return new ResultInfo(true, "XMLCOMPONENT_SIG_SUBT2", message("XMLCOMPONENT_SIG_SUBT2") + " "
					+ Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(reached));
		}
		return resultInfo;
	}

	/**
	 * Copia las referencias a datos de una firma del documento (cofirma en paralelo de los mismos datos).
	 */
	private ArrayList copyDataReferences(SignatureType first, String digestUri) throws DigiDocException {
		ArrayList copied = new ArrayList();
		Element sigEl = toElement(first, dataType);
		Element si = child(sigEl, XMLDSIG_NS, "SignedInfo");
		for (Node n = (si == null) ? null : si.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !"Reference".equals(n.getLocalName()))
				continue;
			Element ref = (Element) n;
			String type = ref.hasAttribute("Type") ? ref.getAttribute("Type") : null;
			String uri = ref.hasAttribute("URI") ? ref.getAttribute("URI") : null;
			// SignedProperties references (any type ending in "#SignedProperties"),
			// countersignature references and the KeyInfo reference are not copied. Only data
			// references are.
			if (type != null && (type.endsWith("#SignedProperties") || COUNTERSIGNED_SIGNATURE_TYPE.equals(type)))
				continue;
			if (uri != null && first.getKeyInfo() != null && first.getKeyInfo().getId() != null && uri.equals("#" + first.getKeyInfo().getId()))
				continue;
			DataReference data = new DataReference();
			data.kind = KIND_COPIED;
			data.uri = uri;
			data.type = type;
			// The Transforms element is copied as it is, so the cosignature transforms the data
			// exactly like the first signature did.
			data.transformsElement = child(ref, XMLDSIG_NS, "Transforms");
			Element dm = child(ref, XMLDSIG_NS, "DigestMethod");
			data.digestMethod = (dm == null) ? digestUri : dm.getAttribute("Algorithm");
			// Los datos fuera del documento no se vuelven a obtener: mismo resumen
			if (uri != null && uri.length() > 0 && !uri.startsWith("#")) {
				Element dv = child(ref, XMLDSIG_NS, "DigestValue");
				if (dv != null)
					data.digestValue = Base64.getMimeDecoder().decode(dv.getTextContent());
			}
			copied.add(data);
		}
		return copied;
	}

	/**
	 * Crea la firma (sin res&uacute;menes ni valor) como elemento DOM.
	 */
	private Element buildSignatureTemplate(ParamsSignXAdESParsedInfo params, ArrayList refs, String sigId, X509Certificate signCert,
			ArrayList certsToInsert, String digestUri, String digestName, String signatureMethodUri, boolean isCounterSignature,
			boolean excludeSignatures) throws DigiDocException, ParserConfigurationException, CertificateException, NoSuchAlgorithmException,
			IOException {
		String xadesNs = getNsPrefixXades();
		Document d = XMLUtil.getDOMParser().newDocument();
		String ds = prefixXMLSig;
		String xa = prefixXades;

		// Combinacion de SigningCertificate y KeyInfo: [0] SigningCertificate, [1] KeyInfo firmado, [2] X509IssuerSerial,
		// [3] X509SKI, [4] X509Certificate, [5] KeyInfo. Sin KeyInfo, el SigningCertificate identifica al firmante
		// (y en XAdES 1.2.2 es obligatorio).
		boolean[] mask = UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(params.getSigningCertificateAndKeyInfoCombination());
		boolean includeKeyInfo = mask[5];
		// SigningCertificate is forced when there is no KeyInfo (otherwise the signer would not be
		// identified) and always in 1.2.2.
		boolean includeSigningCertificate = mask[0] || !includeKeyInfo || dataType == 5L;
		boolean signKeyInfo = includeKeyInfo && mask[1];
		boolean includeIssuerSerial = mask[2];
		// Without an explicit combination, the legacy IncludeSubjectKeyIdentifier flag can still
		// request X509SKI.
		boolean includeSki = mask[3] || (params.getSigningCertificateAndKeyInfoCombination() == null && params.getIncludeSubjectKeyIdentifier());
		boolean includeCertificates = mask[4];

		Element signature = element(d, XMLDSIG_NS, ds, "Signature");
		declare(signature, ds, XMLDSIG_NS);
		signature.setAttribute("Id", sigId);
		d.appendChild(signature);

		// SignedInfo
		Element signedInfo = append(signature, XMLDSIG_NS, ds, "SignedInfo");
		signedInfo.setAttribute("Id", sigId + "-SignedInfo");
		append(signedInfo, XMLDSIG_NS, ds, "CanonicalizationMethod").setAttribute("Algorithm", C14N);
		append(signedInfo, XMLDSIG_NS, ds, "SignatureMethod").setAttribute("Algorithm", signatureMethodUri);

		ArrayList objects = new ArrayList();
		String[] refIds = new String[refs.size()];
		for (int i = 0; i < refs.size(); i++) {
			DataReference data = (DataReference) refs.get(i);
			Element ref = append(signedInfo, XMLDSIG_NS, ds, "Reference");
			// Default Reference Ids follow the pattern sigId-Reference-i. DataObjectFormat and
			// CommitmentTypeIndication point at these Ids by index.
			refIds[i] = (data.id != null && data.id.length() > 0) ? data.id : sigId + "-Reference-" + i;
			ref.setAttribute("Id", refIds[i]);
			if (data.type != null && data.type.length() > 0)
				ref.setAttribute("Type", data.type);
			String uri = data.uri;
			// Enveloping data goes in its own ds:Object with Id sigId-Object-i. The reference URI
			// is replaced by "#" plus that Id.
			if (data.kind == KIND_OBJECT_XML || data.kind == KIND_OBJECT_BINARY) {
				String objectId = sigId + "-Object-" + i;
				uri = "#" + objectId;
				Element object = element(d, XMLDSIG_NS, ds, "Object");
				object.setAttribute("Id", objectId);
				if (data.mimeType != null)
					object.setAttribute("MimeType", data.mimeType);
				if (data.kind == KIND_OBJECT_BINARY) {
					object.setAttribute("Encoding", ENCODING_BASE64);
					object.appendChild(d.createTextNode(Base64.getEncoder().encodeToString(data.binary)));
				} else {
					object.appendChild(d.importNode(data.objectContent, true));
				}
				objects.add(object);
			}
			if (uri != null)
				ref.setAttribute("URI", uri);

			// Transformaciones
			if (data.transformsElement != null) {
				ref.appendChild(d.importNode(data.transformsElement, true));
			} else if (data.kind == KIND_ENVELOPED || (data.kind == KIND_INTERNAL && !isCounterSignature)) {
				Element transforms = append(ref, XMLDSIG_NS, ds, "Transforms");
				append(transforms, XMLDSIG_NS, ds, "Transform").setAttribute("Algorithm", TRANSFORM_ENVELOPED);
				// The XPath transform drops every ds:Signature subtree, so signatures added to the
				// document later do not change this digest.
				if (excludeSignatures) {
					Element xpath = append(transforms, XMLDSIG_NS, ds, "Transform");
					xpath.setAttribute("Algorithm", TRANSFORM_XPATH);
					append(xpath, XMLDSIG_NS, ds, "XPath").appendChild(d.createTextNode(XPATH_WITHOUT_SIGNATURES));
				}
			} else if (data.kind == KIND_OBJECT_BINARY) {
				append(append(ref, XMLDSIG_NS, ds, "Transforms"), XMLDSIG_NS, ds, "Transform").setAttribute("Algorithm", TRANSFORM_BASE64);
			} else if (data.transforms != null && data.transforms.length > 0) {
				Element transforms = append(ref, XMLDSIG_NS, ds, "Transforms");
				for (int t = 0; t < data.transforms.length; t++) {
					Element transform = append(transforms, XMLDSIG_NS, ds, "Transform");
					transform.setAttribute("Algorithm", data.transforms[t]);
					// Transform parameters pair with transforms by index. Only XPath transforms
					// use them, and a missing or empty parameter writes no XPath element.
					String param = (data.transformParams != null && t < data.transformParams.length) ? data.transformParams[t] : null;
					if (param != null && param.length() > 0 && TRANSFORM_XPATH.equals(data.transforms[t]))
						append(transform, XMLDSIG_NS, ds, "XPath").appendChild(d.createTextNode(param));
				}
			}
			append(ref, XMLDSIG_NS, ds, "DigestMethod").setAttribute("Algorithm", (data.digestMethod != null) ? data.digestMethod : digestUri);
			append(ref, XMLDSIG_NS, ds, "DigestValue");
		}

		// Reference order in SignedInfo is data, then SignedProperties, then KeyInfo. The digest
		// loop in generateSignature depends on this order.
		String signedPropertiesId = sigId + "-SignedProperties";
		Element spRef = append(signedInfo, XMLDSIG_NS, ds, "Reference");
		spRef.setAttribute("Id", sigId + "-SignedProperties-Reference");
		spRef.setAttribute("Type", XMLUtil.getXAdESSPEtsiNamespace(Long.valueOf(dataType)));
		spRef.setAttribute("URI", "#" + signedPropertiesId);
		append(spRef, XMLDSIG_NS, ds, "DigestMethod").setAttribute("Algorithm", digestUri);
		append(spRef, XMLDSIG_NS, ds, "DigestValue");

		String keyInfoId = sigId + "-KeyInfo";
		// The KeyInfo is signed only when it is both included and requested as signed.
		if (signKeyInfo) {
			Element kiRef = append(signedInfo, XMLDSIG_NS, ds, "Reference");
			kiRef.setAttribute("Id", sigId + "-KeyInfo-Reference");
			kiRef.setAttribute("URI", "#" + keyInfoId);
			append(kiRef, XMLDSIG_NS, ds, "DigestMethod").setAttribute("Algorithm", digestUri);
			append(kiRef, XMLDSIG_NS, ds, "DigestValue");
		}

		// SignatureValue
		append(signature, XMLDSIG_NS, ds, "SignatureValue").setAttribute("Id", sigId + "-SignatureValue");

		// KeyInfo: los certificados a incluir (el del firmante el primero), su emisor y numero de serie, su SKI
		if (includeKeyInfo) {
			Element keyInfo = append(signature, XMLDSIG_NS, ds, "KeyInfo");
			keyInfo.setAttribute("Id", keyInfoId);
			Element x509Data = append(keyInfo, XMLDSIG_NS, ds, "X509Data");
			if (includeIssuerSerial)
				appendIssuerSerial(x509Data, XMLDSIG_NS, ds, "X509IssuerSerial", signCert);
			if (includeSki) {
				byte[] ski = getSubjectKeyIdentifier(signCert);
				append(x509Data, XMLDSIG_NS, ds, "X509SKI").appendChild(d.createTextNode(Base64.getEncoder().encodeToString(ski)));
			}
			ArrayList certs = new ArrayList();
			if (includeCertificates && certsToInsert != null)
				certs.addAll(certsToInsert);
			// When nothing else was written into X509Data, the signer's certificate is added so
			// the element is never empty.
			if (certs.isEmpty() && x509Data.getFirstChild() == null)
				certs.add(signCert);
			for (int i = 0; i < certs.size(); i++) {
				X509Certificate cert = (X509Certificate) certs.get(i);
				append(x509Data, XMLDSIG_NS, ds, "X509Certificate").appendChild(
						d.createTextNode(Base64.getEncoder().encodeToString(cert.getEncoded())));
			}
		}

		// Datos (enveloping)
		for (int i = 0; i < objects.size(); i++)
			signature.appendChild((Element) objects.get(i));

		// Propiedades XAdES
		Element object = append(signature, XMLDSIG_NS, ds, "Object");
		Element qp = append(object, xadesNs, xa, "QualifyingProperties");
		declare(qp, xa, xadesNs);
		qp.setAttribute("Target", "#" + sigId);
		Element sp = append(qp, xadesNs, xa, "SignedProperties");
		sp.setAttribute("Id", signedPropertiesId);
		Element ssp = append(sp, xadesNs, xa, "SignedSignatureProperties");

		// The signing time is written in UTC with whole seconds.
		append(ssp, xadesNs, xa, "SigningTime").appendChild(d.createTextNode(now().toXMLFormat()));

		if (includeSigningCertificate) {
			Element cert = append(append(ssp, xadesNs, xa, "SigningCertificate"), xadesNs, xa, "Cert");
			Element certDigest = append(cert, xadesNs, xa, "CertDigest");
			append(certDigest, XMLDSIG_NS, ds, "DigestMethod").setAttribute("Algorithm", digestUri);
			append(certDigest, XMLDSIG_NS, ds, "DigestValue").appendChild(
					d.createTextNode(Base64.getEncoder().encodeToString(MessageDigest.getInstance(digestName).digest(signCert.getEncoded()))));
			appendIssuerSerial(cert, xadesNs, xa, "IssuerSerial", signCert);
		}

		appendPolicy(ssp, params, xadesNs, digestUri);

		ParamsXAdESLocationInfo location = params.getLocationInfo();
		if (location != null
				&& (notEmpty(location.getCity()) || notEmpty(location.getStateOrProvince()) || notEmpty(location.getPostalCode()) || notEmpty(location
						.getCountryName()))) {
			Element place = append(ssp, xadesNs, xa, "SignatureProductionPlace");
			appendText(place, xadesNs, xa, "City", location.getCity());
			appendText(place, xadesNs, xa, "StateOrProvince", location.getStateOrProvince());
			appendText(place, xadesNs, xa, "PostalCode", location.getPostalCode());
			appendText(place, xadesNs, xa, "CountryName", location.getCountryName());
		}

		String[] roles = params.getClaimedRoles();
		if (params.getIncludeSignerRole() && roles != null && roles.length > 0) {
			Element claimed = append(append(ssp, xadesNs, xa, "SignerRole"), xadesNs, xa, "ClaimedRoles");
			for (int i = 0; i < roles.length; i++) {
				if (notEmpty(roles[i]))
					appendText(claimed, xadesNs, xa, "ClaimedRole", roles[i]);
			}
		}

		// Propiedades de los datos (no en las contrafirmas)
		Element sdop = element(d, xadesNs, xa, "SignedDataObjectProperties");
		ParamsXAdESDataObjectFormatInfo[] formats = params.getDataObjectFormatInfo();
		// Countersignatures get no DataObjectFormat. formats[i] pairs with refs[i], and surplus
		// formats are ignored.
		if (!isCounterSignature && formats != null) {
			for (int i = 0; i < refs.size() && i < formats.length; i++) {
				ParamsXAdESDataObjectFormatInfo format = formats[i];
				if (format == null)
					continue;
				Element dof = append(sdop, xadesNs, xa, "DataObjectFormat");
				dof.setAttribute("ObjectReference", "#" + refIds[i]);
				appendText(dof, xadesNs, xa, "Description", format.getDataObjectFormatDescription());
				if (notEmpty(format.getDataObjectFormatOID())) {
					Element oid = append(dof, xadesNs, xa, "ObjectIdentifier");
					appendIdentifier(oid, xadesNs, xa, format.getDataObjectFormatOID());
				}
				String mime = format.getDataObjectFormatMimeType();
				// With no MIME type in the format, the MIME type chosen for the reference's
				// ds:Object is used.
				if (!notEmpty(mime) && refs.get(i) instanceof DataReference)
					mime = ((DataReference) refs.get(i)).mimeType;
				appendText(dof, xadesNs, xa, "MimeType", mime);
				appendText(dof, xadesNs, xa, "Encoding", format.getDataObjectFormatEncoding());
			}
		}
		ParamsXAdESCommitmentInfo[] commitments = params.getCommitmentInfo();
		if (commitments != null) {
			for (int i = 0; i < commitments.length; i++) {
				ParamsXAdESCommitmentInfo commitment = commitments[i];
				if (commitment == null || !notEmpty(commitment.getSelectedCommitmentTypeId()))
					continue;
				Element cti = append(sdop, xadesNs, xa, "CommitmentTypeIndication");
				Element ctId = append(cti, xadesNs, xa, "CommitmentTypeId");
				appendIdentifier(ctId, xadesNs, xa, commitment.getSelectedCommitmentTypeId());
				appendText(ctId, xadesNs, xa, "Description", commitment.getSelectedCommitmentTypeDescription());
				boolean[] included = commitment.getIncludeObjectReference();
				// A null inclusion array means all signed objects. Otherwise flag r selects
				// reference r, and flags past the last reference are ignored.
				if (commitment.getAllSignedDataObjects() || included == null) {
					append(cti, xadesNs, xa, "AllSignedDataObjects");
				} else {
					for (int r = 0; r < included.length && r < refIds.length; r++) {
						if (included[r])
							appendText(cti, xadesNs, xa, "ObjectReference", "#" + refIds[r]);
					}
				}
			}
		}
		// SignedDataObjectProperties is attached only when it has children, so an empty element is
		// never written.
		if (sdop.getFirstChild() != null)
			sp.appendChild(sdop);
		return signature;
	}

	/**
	 * A&ntilde;ade la pol&iacute;tica de firma (XAdES-EPES), la pol&iacute;tica impl&iacute;cita o, en XAdES 1.2.2
	 * (donde es obligatoria), la pol&iacute;tica impl&iacute;cita si no se pide ninguna.
	 */
	private void appendPolicy(Element ssp, ParamsSignXAdESParsedInfo params, String xadesNs, String digestUri) throws DigiDocException,
			NoSuchAlgorithmException {
		Document d = ssp.getOwnerDocument();
		String xa = prefixXades;
		String ds = prefixXMLSig;
		ParamsXAdESPolicyInfo policy = params.getPolicyInfo();
		// A policy object implies inclusion even when the IncludePolicy flag is not set.
		boolean include = (params.getIncludePolicy() != null && params.getIncludePolicy().booleanValue()) || policy != null;
		// With no policy, or with the implied-policy identifier, SignaturePolicyImplied is written
		// when inclusion was asked. In 1.2.2 it is written regardless.
		if (!include || policy == null || SignaturePolicyIdentifierWrapper.POLICY_IMPLIED.equals(policy.getPolicyIdentifier())) {
			if (include || dataType == 5L)
				append(append(ssp, xadesNs, xa, "SignaturePolicyIdentifier"), xadesNs, xa, "SignaturePolicyImplied");
			return;
		}
		// The policy identifier falls back to the policy URI. Without either the signature fails.
		String identifier = notEmpty(policy.getPolicyIdentifier()) ? policy.getPolicyIdentifier() : policy.getPolicyURI();
		if (!notEmpty(identifier))
			throw new DigiDocException(ERR_SIGN, "La politica de firma no tiene identificador", null);

		Element policyId = append(append(ssp, xadesNs, xa, "SignaturePolicyIdentifier"), xadesNs, xa, "SignaturePolicyId");
		Element sigPolicyId = append(policyId, xadesNs, xa, "SigPolicyId");
		appendIdentifier(sigPolicyId, xadesNs, xa, identifier);
		appendText(sigPolicyId, xadesNs, xa, "Description", policy.getPolicyDescription());

		// Resumen de la politica: el proporcionado o el del documento de la politica
		String hashUri = notEmpty(policy.getPrecalculatedPolicyHashAlgorithm()) ? policy.getPrecalculatedPolicyHashAlgorithm() : digestUri;
		byte[] hash = policy.getPrecalculatedPolicyHash();
		if (hash == null) {
			// Documento de la politica: su URI o el identificador si es una URL
			String location = policy.getPolicyURI();
			// If there is no policy URI, an identifier starting with file:, http: or https: is
			// fetched instead.
			if (!notEmpty(location) && (identifier.startsWith("file:") || identifier.startsWith("http:") || identifier.startsWith("https:")))
				location = identifier;
			if (!notEmpty(location))
				throw new DigiDocException(ERR_SIGN, "La politica de firma no tiene resumen ni URI para calcularlo", null);
			String hashName = getDigestName(hashUri);
			if (hashName == null)
				throw new DigiDocException(ERR_SIGN, "Algoritmo de resumen de la politica no soportado: " + hashUri, null);
			// Se resume su forma canonica si es XML (IsHashFromXml) y si no, sus bytes
			hash = MessageDigest.getInstance(hashName).digest(canonicalize(fetch(location)));
		}
		Element policyHash = append(policyId, xadesNs, xa, "SigPolicyHash");
		append(policyHash, XMLDSIG_NS, ds, "DigestMethod").setAttribute("Algorithm", hashUri);
		append(policyHash, XMLDSIG_NS, ds, "DigestValue").appendChild(d.createTextNode(Base64.getEncoder().encodeToString(hash)));

		// Calificadores: URI del documento y avisos al usuario
		Element qualifiers = element(d, xadesNs, xa, "SigPolicyQualifiers");
		if (notEmpty(policy.getPolicyURI()))
			appendText(append(qualifiers, xadesNs, xa, "SigPolicyQualifier"), xadesNs, xa, "SPURI", policy.getPolicyURI());
		List policyQualifiers = policy.getSigPolicyQualifiers();
		for (int i = 0; policyQualifiers != null && i < policyQualifiers.size(); i++) {
			ParamsXAdESPolicyQualifier qualifier = (ParamsXAdESPolicyQualifier) policyQualifiers.get(i);
			if (!(qualifier instanceof ParamsXAdESUserNoticeInfo))
				continue;
			ParamsXAdESUserNoticeInfo notice = (ParamsXAdESUserNoticeInfo) qualifier;
			Element userNotice = append(append(qualifiers, xadesNs, xa, "SigPolicyQualifier"), xadesNs, xa, "SPUserNotice");
			List numbers = notice.getNoticeNumbers();
			// NoticeRef is written only when both the organization and at least one notice number
			// are present.
			if (notEmpty(notice.getOrganization()) && numbers != null && !numbers.isEmpty()) {
				Element noticeRef = append(userNotice, xadesNs, xa, "NoticeRef");
				appendText(noticeRef, xadesNs, xa, "Organization", notice.getOrganization());
				Element noticeNumbers = append(noticeRef, xadesNs, xa, "NoticeNumbers");
				for (int n = 0; n < numbers.size(); n++)
					appendText(noticeNumbers, xadesNs, xa, "int", String.valueOf(numbers.get(n)));
			}
			appendText(userNotice, xadesNs, xa, "ExplicitText", notice.getExplicitText());
		}
		// SigPolicyQualifiers is attached only when it has at least one qualifier.
		if (qualifiers.getFirstChild() != null)
			policyId.appendChild(qualifiers);
	}

	/**
	 * A&ntilde;ade un identificador XAdES (Identifier): los OID se escriben como URN.
	 */
	private static void appendIdentifier(Element parent, String xadesNs, String xa, String identifier) {
		Element id = append(parent, xadesNs, xa, "Identifier");
		String value = identifier;
		// Dotted decimal text with at least one dot becomes a URN. For example, "1.2.3" is written
		// as "urn:oid:1.2.3" with Qualifier OIDAsURN. A single number such as "7" stays as it is.
		if (identifier.matches("[0-9]+(\\.[0-9]+)+")) {
			value = "urn:oid:" + identifier;
			id.setAttribute("Qualifier", "OIDAsURN");
		} else if (identifier.startsWith("urn:oid:")) {
			id.setAttribute("Qualifier", "OIDAsURN");
		}
		id.appendChild(parent.getOwnerDocument().createTextNode(value));
	}

	/**
	 * A&ntilde;ade el emisor y n&uacute;mero de serie de un certificado (X509IssuerSerial o IssuerSerial).
	 */
	private void appendIssuerSerial(Element parent, String ns, String prefix, String name, X509Certificate cert) {
		Element issuerSerial = append(parent, ns, prefix, name);
		// The name and serial stay in the XMLDSig namespace even inside xades:IssuerSerial. The
		// issuer is an RFC 2253 string and the serial is written in decimal.
		appendText(issuerSerial, XMLDSIG_NS, prefixXMLSig, "X509IssuerName", cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
		appendText(issuerSerial, XMLDSIG_NS, prefixXMLSig, "X509SerialNumber", cert.getSerialNumber().toString());
	}

	//----------------------------------------------------------------------------------------------------------
	//	S i t i o   d e   l a   f i r m a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pone la firma tal como la escribe el modelo en el lugar que va a ocupar: ra&iacute;z de su documento
	 * (enveloping, detached externa), bajo el nodo destino del documento (enveloped, detached interna) o
	 * en las propiedades no firmadas de la firma que refrenda (contrafirma), como se a&ntilde;ade luego al
	 * documento firmado.
	 *
	 * @param sig Firma
	 * @param top Firma de primer nivel que tiene la contrafirma (<code>null</code> si no es contrafirma)
	 * @param savedTopObjects ds:Object de esa firma sin la contrafirma
	 * @param parent Firma refrendada (<code>null</code> si no es contrafirma)
	 * @param signType Tipo de firma
	 * @param parentPath Camino del nodo destino desde la ra&iacute;z (firmas enveloped)
	 * @param keep Si se deja en el documento de trabajo (si no, se usa una copia)
	 * @return Firma en su sitio
	 */
	private Element place(SignatureType sig, SignatureType top, List savedTopObjects, SignatureType parent, int signType, int[] parentPath,
			boolean keep) throws DigiDocException {
		// A first-level signature is written from the model and put in place. A countersignature
		// is inserted into its top signature's document.
		if (parent == null) {
			Document marshalled = marshal(sig, dataType);
			// Enveloping (1) and detached external (3) signatures, and signatures over non-XML
			// data, are the root of their own document. With keep set, that document becomes the
			// working document.
			if (signType == 1 || signType == 3 || originalDocument == null) {
				if (keep)
					workingDocument = marshalled;
				return marshalled.getDocumentElement();
			}
			// With keep unset, a deep copy of the working document is used, so trial placements
			// leave it unchanged.
			Document d = keep ? getWorkingDocument() : (Document) getWorkingDocument().cloneNode(true);
			Element placed = (Element) d.importNode(marshalled.getDocumentElement(), true);
			// An earlier placement of the same signature is replaced, not duplicated. This matters
			// on the second and third placement and after an upgrade.
			Element existing = XMLUtil.getElementById(d, sig.getId());
			if (existing != null)
				existing.getParentNode().replaceChild(placed, existing);
			else
				nodeAt(d, parentPath).appendChild(placed);
			// Imported attributes are not registered as IDs, so they are marked again for "#id"
			// references to resolve.
			markIds(d);
			return placed;
		}

		// Contrafirma: se pone en la firma de primer nivel (modelo) y esta en el documento
		setCounterSignature(top, parent.getId(), sig, savedTopObjects);
		Document topDoc = marshal(top, dataType);
		Document d = keep ? getWorkingDocument() : (Document) getWorkingDocument().cloneNode(true);
		Element topEl = XMLUtil.getElementById(d, top.getId());
		if (topEl == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "No se encuentra en el documento la firma " + top.getId(), null);
		// A top signature generated in this session is written whole from the model.
		if (generatedIds.contains(top.getId())) {
			// Firma nueva: se escribe entera
			Node imported = d.importNode(topDoc.getDocumentElement(), true);
			topEl.getParentNode().replaceChild(imported, topEl);
		} else {
			// Firma del documento: se le anade la contrafirma
			Element marshalledSig = XMLUtil.getElementById(topDoc, sig.getId());
			Element parentEl = XMLUtil.getElementById(d, parent.getId());
			Element existingSig = XMLUtil.getElementById(d, sig.getId());
			Node importedCs = d.importNode(marshalledSig.getParentNode(), true);
			if (existingSig != null) {
				Node existingCs = existingSig.getParentNode();
				existingCs.getParentNode().replaceChild(importedCs, existingCs);
			} else {
				// A missing UnsignedProperties or UnsignedSignatureProperties is created in the
				// refereed signature.
				Element usp = getUnsignedSignatureProperties(parentEl, getNsPrefixXades(), true);
				usp.appendChild(importedCs);
			}
		}
		if (keep)
			workingDocument = d;
		markIds(d);
		// The lookup uses the marked IDs of d, so it returns the countersignature inside the
		// working document or inside the copy.
		return XMLUtil.getElementById(d, sig.getId());
	}

	/**
	 * Documento de trabajo: el original con las firmas generadas en su sitio.
	 */
	private Document getWorkingDocument() throws DigiDocException {
		if (workingDocument == null) {
			if (originalDocument == null)
				throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "No hay documento en el que situar la firma", null);
			workingDocument = (Document) originalDocument.cloneNode(true);
		}
		return workingDocument;
	}

	/**
	 * Obtiene el camino (&iacute;ndices de los hijos desde el elemento ra&iacute;z) del nodo bajo el que va la
	 * firma: el destino indicado para el firmante (o el primero) o el elemento ra&iacute;z.
	 */
	private int[] getParentPath(ParamsSignXAdESParsedInfo params, int index, int signType) {
		// The signer at index uses its own target node if it has one, otherwise the first target.
		// With no target, the empty path means the root element.
		Node target = null;
		Node[] parents = params.getParentNodeToInsert();
		if (parents != null && parents.length > 0)
			target = (index < parents.length && parents[index] != null) ? parents[index] : parents[0];
		if (target == null || originalDocument == null)
			return new int[0];
		ArrayList path = new ArrayList();
		Node root = originalDocument.getDocumentElement();
		// Child indices count every node type, text included. Signatures are appended as last
		// children, so they never shift the indices of earlier siblings. Example: root → 3rd child
		// → 1st child gives [2, 0].
		for (Node n = target; n != null && n != root; n = n.getParentNode()) {
			int i = 0;
			for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
				i++;
			path.add(0, Integer.valueOf(i));
		}
		int[] result = new int[path.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = ((Integer) path.get(i)).intValue();
		return result;
	}

	/**
	 * Obtiene el nodo de un camino desde el elemento ra&iacute;z.
	 */
	private static Node nodeAt(Document d, int[] path) {
		Node n = d.getDocumentElement();
		for (int i = 0; i < path.length && n != null; i++) {
			Node c = n.getFirstChild();
			for (int j = 0; j < path[i] && c != null; j++)
				c = c.getNextSibling();
			n = c;
		}
		// A path that does not resolve in the clone falls back to the root element, never to null.
		return (n == null) ? d.getDocumentElement() : n;
	}

	/**
	 * Marca como atributos de tipo ID los atributos Id, ID e id del documento (para resolver las
	 * referencias "#id").
	 */
	private static void markIds(Document d) {
		Node node = d.getDocumentElement();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) node;
				NamedNodeMap attrs = e.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					Attr a = (Attr) attrs.item(i);
					String name = (a.getLocalName() != null) ? a.getLocalName() : a.getName();
					// Only attributes with no namespace named Id, ID or id are marked as IDs.
					if (a.getNamespaceURI() == null && ("Id".equals(name) || "ID".equals(name) || "id".equals(name)))
						e.setIdAttributeNode(a, true);
				}
			}
			// This walk is iterative and pre-order. It climbs through parents until it finds a
			// next sibling and ends when it climbs past the document node.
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
	 * Nivel de anidamiento de una firma del documento.
	 */
	private int levelOf(SignatureType sig) {
		int i = signatures.indexOf(sig);
		// A signature not in the list counts as level 0.
		return (i < 0) ? 0 : ((Integer) levels.get(i)).intValue();
	}

	/**
	 * Firma de primer nivel de la que depende una firma (la misma si es de primer nivel).
	 */
	private SignatureType topOf(SignatureType sig) {
		// A generated countersignature uses the recorded top. Any other signature takes the
		// nearest level-0 signature before it in document order, or itself if there is none.
		if (generatedTops.containsKey(sig))
			return (SignatureType) generatedTops.get(sig);
		int i = signatures.indexOf(sig);
		for (; i >= 0; i--) {
			if (((Integer) levels.get(i)).intValue() == 0)
				return (SignatureType) signatures.get(i);
		}
		return sig;
	}

	/**
	 * Pone una contrafirma en las propiedades no firmadas de la firma que refrenda, dentro de la firma
	 * de primer nivel (modelo), partiendo de los ds:Object de esta sin la contrafirma.
	 */
	private void setCounterSignature(SignatureType top, String parentId, SignatureType counterSignature, List savedTopObjects)
			throws DigiDocException {
		// Resetting to the snapshot first keeps the method idempotent. Calling it several times
		// leaves exactly one instance of this countersignature.
		top.getObject().clear();
		top.getObject().addAll(savedTopObjects);
		addCounterSignature(top, parentId, counterSignature, dataType);
	}

	/**
	 * A&ntilde;ade una contrafirma (xades:CounterSignature) a las propiedades no firmadas de una firma que
	 * est&aacute; dentro de otra (o es la misma). La firma que la contiene se actualiza (sus ds:Object).
	 *
	 * @param holder Firma que contiene a la refrendada (o la misma)
	 * @param parentId Identificador de la firma refrendada
	 * @param counterSignature Contrafirma
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Contrafirmas (xades:CounterSignature) de la firma refrendada, como texto XML; la &uacute;ltima es la
	 *         a&ntilde;adida
	 * @throws DigiDocException Si no se puede a&ntilde;adir
	 */
	public static List addCounterSignature(SignatureType holder, String parentId, SignatureType counterSignature, long xadesDataType)
			throws DigiDocException {
		String xadesNs = XMLUtil.getXAdESEtsiNamespace(xadesDataType);
		Document holderDoc = marshal(holder, xadesDataType);
		Element parentEl = XMLUtil.getElementById(holderDoc, parentId);
		if (parentEl == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "No se encuentra la firma refrendada " + parentId, null);
		Element usp = getUnsignedSignatureProperties(parentEl, xadesNs, true);
		if (usp == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma refrendada no tiene QualifyingProperties", null);
		// The CounterSignature element uses the prefix of the UnsignedSignatureProperties it goes
		// into.
		Element cs = holderDoc.createElementNS(xadesNs, qualified(usp.getPrefix(), "CounterSignature"));
		cs.appendChild(holderDoc.importNode(marshal(counterSignature, xadesDataType).getDocumentElement(), true));
		usp.appendChild(cs);
		// Only the holder's ds:Object list is replaced. SignedInfo, SignatureValue and KeyInfo in
		// the model are left as they were.
		replaceObjects(holder, holderDoc.getDocumentElement());

		// All countersignatures of the refereed signature are returned in document order, so the
		// one just added is last.
		ArrayList xml = new ArrayList();
		for (Node n = usp.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "CounterSignature".equals(n.getLocalName()) && xadesNs.equals(n.getNamespaceURI()))
				xml.add(XMLUtil.nodeToStringExactly(n));
		}
		return xml;
	}

	/**
	 * Obtiene las contrafirmas directas de una firma.
	 *
	 * @param sig Firma
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Contrafirmas (SignatureType)
	 * @throws DigiDocException Si no se puede leer la firma
	 */
	public static List getCounterSignatures(SignatureType sig, long xadesDataType) throws DigiDocException {
		String xadesNs = XMLUtil.getXAdESEtsiNamespace(xadesDataType);
		ArrayList list = new ArrayList();
		Element usp = getUnsignedSignatureProperties(toElement(sig, xadesDataType), xadesNs, false);
		for (Node n = (usp == null) ? null : usp.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "CounterSignature".equals(n.getLocalName()) && xadesNs.equals(n.getNamespaceURI())) {
				Element cs = child((Element) n, XMLDSIG_NS, "Signature");
				if (cs != null)
					list.add(unmarshalSignature(cs));
			}
		}
		return list;
	}

	/**
	 * A&ntilde;ade propiedades no firmadas (fragmento XML con elementos hijos de
	 * UnsignedSignatureProperties) a una firma (modelo).
	 */
	private static void addUnsignedSignatureProperties(SignatureType sig, String fragment, long xadesDataType) throws DigiDocException {
		Document d = marshal(sig, xadesDataType);
		Element usp = getUnsignedSignatureProperties(d.getDocumentElement(), XMLUtil.getXAdESEtsiNamespace(xadesDataType), true);
		if (usp == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma no tiene QualifyingProperties", null);
		try {
			XMLUtil.appendFragmentToNode(d, usp, fragment);
		} catch (Exception e) {
			throw new DigiDocException(ERR_XML_MODEL, "No se pueden anadir las propiedades no firmadas: " + e.getMessage(), e);
		}
		replaceObjects(sig, d.getDocumentElement());
	}

	/**
	 * Sustituye los ds:Object de una firma (modelo) por los de un elemento ds:Signature.
	 */
	private static void replaceObjects(SignatureType sig, Element sigEl) throws DigiDocException {
		SignatureType fresh = unmarshalSignature(sigEl);
		sig.getObject().clear();
		sig.getObject().addAll(fresh.getObject());
	}

	/**
	 * Obtiene (o crea) las UnsignedSignatureProperties de una firma (elemento ds:Signature).
	 *
	 * @return UnsignedSignatureProperties o <code>null</code> si la firma no tiene QualifyingProperties
	 */
	private static Element getUnsignedSignatureProperties(Element sigEl, String xadesNs, boolean create) {
		Element qp = getQualifyingProperties(sigEl, xadesNs);
		if (qp == null)
			return null;
		// New elements take the prefix of the QualifyingProperties, so the signature stays
		// consistent.
		String prefix = qp.getPrefix();
		Element up = child(qp, xadesNs, "UnsignedProperties");
		if (up == null) {
			if (!create)
				return null;
			up = qp.getOwnerDocument().createElementNS(xadesNs, qualified(prefix, "UnsignedProperties"));
			qp.appendChild(up);
		}
		Element usp = child(up, xadesNs, "UnsignedSignatureProperties");
		if (usp == null) {
			if (!create)
				return null;
			usp = qp.getOwnerDocument().createElementNS(xadesNs, qualified(prefix, "UnsignedSignatureProperties"));
			// UnsignedSignatureProperties is inserted as the first child, ahead of any
			// UnsignedDataObjectProperties.
			up.insertBefore(usp, up.getFirstChild());
		}
		return usp;
	}

	/**
	 * Obtiene las QualifyingProperties de una firma (hijas de sus ds:Object).
	 */
	static Element getQualifyingProperties(Element sigEl, String xadesNs) {
		if (sigEl == null)
			return null;
		for (Node n = sigEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "Object".equals(n.getLocalName()) && XMLDSIG_NS.equals(n.getNamespaceURI())) {
				// The first ds:Object that has QualifyingProperties in this namespace wins.
				// Properties in another XAdES namespace are ignored.
				Element qp = child((Element) n, xadesNs, "QualifyingProperties");
				if (qp != null)
					return qp;
			}
		}
		return null;
	}

	//----------------------------------------------------------------------------------------------------------
	//	A c t u a l i z a c i &oacute; n   d e l   d o c u m e n t o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * A&ntilde;ade propiedades no firmadas (p.ej. sellos de tiempo o datos de validaci&oacute;n generados al
	 * actualizar el subtipo) a una firma del documento: en las UnsignedSignatureProperties de la firma
	 * en el documento (se crean si no existen) y en su modelo.
	 *
	 * @param sDoc Documento XAdES de la firma (<code>null</code> este)
	 * @param document Documento en el que est&aacute; la firma
	 * @param fragment Elementos a a&ntilde;adir (XML)
	 * @param sig Firma
	 * @return Documento actualizado
	 * @throws DigiDocException Si no se encuentra la firma en el documento o no se pueden a&ntilde;adir
	 */
	public Document insertDataToOriginalDoc(SignedDoc sDoc, Document document, String fragment, SignatureType sig) throws DigiDocException {
		SignedDoc target = (sDoc != null) ? sDoc : this;
		if (fragment == null || fragment.length() == 0)
			return document;
		Element sigEl;
		try {
			sigEl = (Element) XMLUtil.getNodeById(document, sig.getId());
		} catch (TransformerException e) {
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "No se puede buscar la firma " + sig.getId() + ": " + e.getMessage(), e);
		}
		if (sigEl == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "No se encuentra en el documento la firma " + sig.getId(), null);
		Element usp = getUnsignedSignatureProperties(sigEl, target.getNsPrefixXades(), true);
		if (usp == null)
			throw new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma " + sig.getId() + " no tiene QualifyingProperties", null);
		try {
			XMLUtil.appendFragmentToNode(document, usp, fragment);
		} catch (Exception e) {
			throw new DigiDocException(ERR_XML_MODEL, "No se pueden anadir las propiedades no firmadas: " + e.getMessage(), e);
		}

		// El modelo de la firma y el de las que la contienen se actualizan con el documento
		for (int i = 0; i < target.signatures.size(); i++) {
			SignatureType s = (SignatureType) target.signatures.get(i);
			if (s == sig || (s.getId() != null && s.getId().equals(sig.getId()))) {
				replaceObjects(s, sigEl);
				continue;
			}
			Element el = XMLUtil.getElementById(document, s.getId());
			if (el != null && XMLUtil.isNodeContained(sigEl, el))
				replaceObjects(s, el);
		}
		// A signature not held by the target document still gets its model refreshed.
		if (sig != null && !target.signatures.contains(sig))
			replaceObjects(sig, sigEl);
		// Dropping the working document makes the next clone include the added properties.
		if (target.originalDocument == document)
			target.workingDocument = null;
		return document;
	}

	//----------------------------------------------------------------------------------------------------------
	//	V a l i d a c i &oacute; n
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Comprueba la estructura de las firmas del documento: identificadores, referencia a las propiedades
	 * firmadas, QualifyingProperties dirigidas a la firma, identificaci&oacute;n del firmante
	 * (SigningCertificate o KeyInfo firmado) y, si se pide, los res&uacute;menes de las referencias a datos.
	 *
	 * @param checkReferences Si se comprueban los res&uacute;menes de las referencias a datos
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Errores encontrados (DigiDocException); vac&iacute;a si no hay
	 */
	public ArrayList validate(boolean checkReferences, long xadesDataType) {
		ArrayList errors = new ArrayList();
		if (!FORMAT_DIGIDOC_XML.equals(format))
			errors.add(new DigiDocException(ERR_DIGIDOC_FORMAT, "Formato de documento no admitido: " + format, null));
		if (signatures.isEmpty())
			errors.add(new DigiDocException(ERR_NOT_SIGNED, "This document is not signed!", null));
		String xadesNs = XMLUtil.getXAdESEtsiNamespace(xadesDataType);
		// An unsupported version ends the check early, with only the errors found so far.
		if (xadesNs == null) {
			errors.add(new DigiDocException(ERR_DATA_TYPE, "Version de XAdES no admitida: " + xadesDataType, null));
			return errors;
		}
		initXMLSecurity();
		for (int i = 0; i < signatures.size(); i++) {
			SignatureType sig = (SignatureType) signatures.get(i);
			String id = sig.getId();
			try {
				if (id == null || id.length() == 0) {
					errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "Firma " + i + " sin identificador", null));
					continue;
				}
				Element sigEl = toElement(sig, xadesDataType);
				Element qp = getQualifyingProperties(sigEl, xadesNs);
				if (qp == null) {
					errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma " + id + " no tiene QualifyingProperties", null));
					continue;
				}
				// The QualifyingProperties Target must be exactly "#" plus the signature Id.
				if (!("#" + id).equals(qp.getAttribute("Target")))
					errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "Las QualifyingProperties no son de la firma " + id, null));
				Element sp = child(qp, xadesNs, "SignedProperties");
				String spId = (sp == null) ? null : sp.getAttribute("Id");
				boolean spReferenced = false;
				boolean keyInfoSigned = false;
				List refs = sig.getSignedInfo().getReference();
				for (int r = 0; r < refs.size(); r++) {
					String uri = ((ReferenceType) refs.get(r)).getURI();
					if (spId != null && spId.length() > 0 && ("#" + spId).equals(uri))
						spReferenced = true;
					if (uri != null && sig.getKeyInfo() != null && sig.getKeyInfo().getId() != null && uri.equals("#" + sig.getKeyInfo().getId()))
						keyInfoSigned = true;
				}
				if (!spReferenced)
					errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma " + id + " no firma sus SignedProperties", null));
				Element ssp = child(sp, xadesNs, "SignedSignatureProperties");
				// The signer must be identified by SigningCertificate or by a reference to the
				// KeyInfo.
				if (child(ssp, xadesNs, "SigningCertificate") == null && !keyInfoSigned)
					errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "La firma " + id
							+ " no identifica al firmante (ni SigningCertificate ni KeyInfo firmado)", null));
				if (checkReferences)
					checkDataReferences(sig, errors);
			} catch (Exception e) {
				errors.add(new DigiDocException(ERR_SIGNATURE_STRUCTURE, "Error comprobando la firma " + id + ": " + e.getMessage(), e));
			}
		}
		return errors;
	}

	/**
	 * Comprueba los res&uacute;menes de las referencias a datos de una firma en el documento (las externas,
	 * con los datos firmados proporcionados).
	 */
	private void checkDataReferences(SignatureType sig, ArrayList errors) throws Exception {
		if (originalDocument == null)
			return;
		// References are checked on a copy of the original document with IDs marked. Signatures
		// not found there are skipped.
		Document d = (Document) originalDocument.cloneNode(true);
		markIds(d);
		Element sigEl = XMLUtil.getElementById(d, sig.getId());
		if (sigEl == null)
			return;
		XMLSignature xmlSig = new XMLSignature(sigEl, "");
		SignedInfo si = xmlSig.getSignedInfo();
		List refs = sig.getSignedInfo().getReference();
		// Model references and xmlsec references are paired by index.
		for (int r = 0; r < si.getLength() && r < refs.size(); r++) {
			ReferenceType ref = (ReferenceType) refs.get(r);
			if (!isDataReference(ref, sig))
				continue;
			String uri = ref.getURI();
			boolean ok;
			// Every external reference is compared against the whole originallySignedData, and
			// skipped when no data was supplied.
			if (uri != null && uri.length() > 0 && !uri.startsWith("#")) {
				if (originallySignedData == null)
					continue;
				String name = getDigestName(ref.getDigestMethod().getAlgorithm());
				ok = name != null && MessageDigest.isEqual(MessageDigest.getInstance(name).digest(originallySignedData), ref.getDigestValue());
			} else {
				ok = si.item(r).verify();
			}
			if (!ok)
				errors.add(new DigiDocException(ERR_DIGEST_COMPARE, "La referencia " + uri + " de la firma " + sig.getId()
						+ " no coincide con los datos", null));
		}
	}

	//----------------------------------------------------------------------------------------------------------
	//	C e r t i f i c a d o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene el camino de certificaci&oacute;n del firmante: el certificado y sus emisores, tomados de los
	 * certificados de la firma (KeyInfo, CertificateValues) y, si faltan, del motor de b&uacute;squeda de
	 * certificados.
	 *
	 * @param cert Certificado del firmante
	 * @param sig Firma
	 * @return Certificados (X509Certificate), el del firmante el primero
	 */
	public Vector getCertificatePath(X509Certificate cert, SignatureType sig) {
		Vector path = new Vector();
		if (cert == null)
			return path;
		path.addElement(cert);
		ArrayList candidates = new ArrayList();
		try {
			Element sigEl = toElement(sig, dataType);
			collectCertificates(sigEl, candidates);
		} catch (Exception e) {
			log.writeTrace(20, "No se pueden leer los certificados de la firma: " + e.getMessage());
		}
		X509Certificate current = cert;
		// The walk stops at a self-issued certificate, at 20 entries, when no issuer is found, or
		// when the issuer is already in the path (a cycle).
		while (!isSelfIssued(current) && path.size() < 20) {
			X509Certificate issuer = findIssuer(current, candidates);
			if (issuer == null || path.contains(issuer))
				break;
			path.addElement(issuer);
			current = issuer;
		}
		// Only an incomplete chain is completed from the search engine. Certificates already in
		// the path are skipped, and errors are only logged.
		if (!isSelfIssued(current)) {
			try {
				CertSearchEngineDAO dao = CommonComponent.getCertSearchEngineDAO();
				X509Certificate[] chain = (dao == null) ? null : dao.getCertificateChain(current, -1);
				for (int i = 0; chain != null && i < chain.length; i++) {
					if (chain[i] != null && !path.contains(chain[i]))
						path.addElement(chain[i]);
				}
			} catch (Throwable e) {
				log.writeTrace(20, "No se puede completar la cadena del certificado: " + e.getMessage());
			}
		}
		return path;
	}

	/**
	 * Re&uacute;ne los certificados X509Certificate y EncapsulatedX509Certificate de una firma.
	 */
	private static void collectCertificates(Element el, ArrayList certs) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = n.getLocalName();
			if ("X509Certificate".equals(name) || "EncapsulatedX509Certificate".equals(name)) {
				try {
					byte[] der = Base64.getMimeDecoder().decode(n.getTextContent().trim());
					certs.add(cf.generateCertificate(new ByteArrayInputStream(der)));
				} catch (Exception e) {
					log.writeTrace(20, "Certificado de la firma no valido: " + e.getMessage());
				}
			} else if (!"Signature".equals(name) || !XMLDSIG_NS.equals(n.getNamespaceURI())) {
				collectCertificates((Element) n, certs);
			}
		}
	}

	/**
	 * Busca el emisor de un certificado entre otros (por nombre y firma).
	 */
	private static X509Certificate findIssuer(X509Certificate cert, ArrayList candidates) {
		for (int i = 0; i < candidates.size(); i++) {
			X509Certificate c = (X509Certificate) candidates.get(i);
			// A candidate must have the issuer's subject name and must verify the certificate's
			// signature. The certificate itself is skipped.
			if (!c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) || c.equals(cert))
				continue;
			try {
				cert.verify(c.getPublicKey());
				return c;
			} catch (Exception e) {
				// no es el emisor
			}
		}
		return null;
	}

	/**
	 * Indica si un certificado est&aacute; emitido por s&iacute; mismo.
	 */
	private static boolean isSelfIssued(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	/**
	 * Obtiene el identificador de clave (SubjectKeyIdentifier) de un certificado o, si no tiene la
	 * extensi&oacute;n, el SHA-1 de su clave p&uacute;blica.
	 */
	private static byte[] getSubjectKeyIdentifier(X509Certificate cert) throws IOException, NoSuchAlgorithmException {
		// getExtensionValue returns the extension value wrapped in an OCTET STRING, and the SKI
		// inside it is another OCTET STRING, so it is unwrapped twice.
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		if (ext != null) {
			byte[] inner = ASN1OctetString.getInstance(new ASN1InputStream(ext).readObject()).getOctets();
			return ASN1OctetString.getInstance(new ASN1InputStream(inner).readObject()).getOctets();
		}
		// Without the extension, the SHA-1 is taken over the subjectPublicKey bit string contents
		// (element 1 of SubjectPublicKeyInfo), not over the whole encoded key.
		ASN1Sequence spki = ASN1Sequence.getInstance(new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());
		byte[] key = org.bouncycastle.asn1.DERBitString.getInstance(spki.getObjectAt(1)).getBytes();
		return MessageDigest.getInstance("SHA-1").digest(key);
	}

	//----------------------------------------------------------------------------------------------------------
	//	A l g o r i t m o s   y   f i r m a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Nombre Java de un algoritmo de resumen de XMLDSig.
	 *
	 * @param uri URI del algoritmo
	 * @return Nombre ("SHA-256"...) o <code>null</code> si no se soporta
	 */
	public static String getDigestName(String uri) {
		if (uri == null)
			return null;
		// Matching is by URI suffix, so the xmldsig, xmlenc and xmldsig-more forms of the same
		// algorithm map to one name. Any other suffix gives null.
		if (uri.endsWith("#sha1"))
			return "SHA-1";
		if (uri.endsWith("#md5"))
			return "MD5";
		if (uri.endsWith("#sha224"))
			return "SHA-224";
		if (uri.endsWith("#sha256"))
			return "SHA-256";
		if (uri.endsWith("#sha384"))
			return "SHA-384";
		if (uri.endsWith("#sha512"))
			return "SHA-512";
		return null;
	}

	/**
	 * Algoritmo de la clave del firmante: el indicado en los par&aacute;metros (7 RSA, 8 DSA) o el de la clave.
	 */
	private static String getKeyAlgorithm(ParamsSignXAdESParsedInfo params, PrivateKey key, X509Certificate cert) {
		// Code 7 means RSA and code 8 means DSA. Otherwise the key's algorithm is used, or the
		// certificate's when the key is null. "ECDSA" is normalized to "EC".
		Long alg = params.getSignatureAlgorithm();
		if (alg != null && alg.longValue() == 7L)
			return "RSA";
		if (alg != null && alg.longValue() == 8L)
			return "DSA";
		String name = (key != null && key.getAlgorithm() != null) ? key.getAlgorithm() : cert.getPublicKey().getAlgorithm();
		return "ECDSA".equalsIgnoreCase(name) ? "EC" : name.toUpperCase();
	}

	/**
	 * Obtiene el algoritmo de firma: URI de XMLDSig y nombre Java.
	 */
	private static String[] getSignatureMethod(String keyAlgorithm, String digestName) {
		// "SHA-256" becomes "SHA256" so it can be compared.
		String digest = digestName.replace("-", "");
		if ("RSA".equals(keyAlgorithm)) {
			if ("SHA1".equals(digest))
				return new String[] { XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1, "SHA1withRSA" };
			if ("MD5".equals(digest))
				return new String[] { XMLSignature.ALGO_ID_SIGNATURE_NOT_RECOMMENDED_RSA_MD5, "MD5withRSA" };
			if ("SHA256".equals(digest))
				return new String[] { XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, "SHA256withRSA" };
			if ("SHA384".equals(digest))
				return new String[] { XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384, "SHA384withRSA" };
			if ("SHA512".equals(digest))
				return new String[] { XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512, "SHA512withRSA" };
		} else if ("DSA".equals(keyAlgorithm) && "SHA1".equals(digest)) {
			return new String[] { XMLSignature.ALGO_ID_SIGNATURE_DSA, "SHA1withDSA" };
		} else if ("EC".equals(keyAlgorithm) && "SHA1".equals(digest)) {
			return new String[] { XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA1, "SHA1withECDSA" };
		}
		return null;
	}

	/**
	 * Firma el SignedInfo can&oacute;nico con la clave del firmante (del proveedor del almac&eacute;n de la
	 * clave si el componente tiene motor de proveedores). DSA y ECDSA se escriben como r||s.
	 */
	private static byte[] sign(byte[] data, PrivateKey key, String algorithm, String keyAlgorithm) throws Exception {
		Signature signature = null;
		try {
			// The provider engine is tried first. Any failure getting or initializing its instance
			// falls back to the default provider.
			ProviderEngineIface engine = CommonComponent.getProviderEngineIface();
			if (engine != null)
				signature = engine.getSignatureInstance(algorithm, null);
			if (signature != null)
				signature.initSign(key);
		} catch (Throwable e) {
			log.writeTrace(30, "Se usa el proveedor por defecto para " + algorithm + ": " + e.getMessage());
			signature = null;
		}
		if (signature == null) {
			signature = Signature.getInstance(algorithm);
			signature.initSign(key);
		}
		signature.update(data);
		byte[] value = signature.sign();
		// DSA and ECDSA values are written as r||s instead of DER.
		if ("DSA".equals(keyAlgorithm) || "EC".equals(keyAlgorithm))
			value = derToRaw(value, rawLength(key));
		return value;
	}

	/**
	 * Comprueba un valor de firma.
	 */
	private static boolean verifyValue(byte[] data, byte[] value, PublicKey key, String algorithm, String keyAlgorithm) throws Exception {
		Signature signature = Signature.getInstance(algorithm);
		signature.initVerify(key);
		signature.update(data);
		// The r||s value is turned back into DER for the JCA verifier. Verification always uses
		// the default provider.
		if ("DSA".equals(keyAlgorithm) || "EC".equals(keyAlgorithm))
			value = rawToDer(value);
		return signature.verify(value);
	}

	/**
	 * Longitud de cada entero de una firma DSA o ECDSA.
	 */
	private static int rawLength(PrivateKey key) {
		// Each integer's length is the byte size of q or of the curve order. For example, 160 bits
		// gives (160+7)/8 = 20 and a 40-byte value, and 256 bits gives 32 and 64 bytes. Any other
		// key falls back to 20.
		if (key instanceof DSAKey)
			return (((DSAKey) key).getParams().getQ().bitLength() + 7) / 8;
		if (key instanceof ECKey)
			return (((ECKey) key).getParams().getOrder().bitLength() + 7) / 8;
		return 20;
	}

	/**
	 * Pasa una firma DSA/ECDSA de DER (SEQUENCE de dos INTEGER) a r||s.
	 */
	private static byte[] derToRaw(byte[] der, int length) throws IOException {
		ASN1Sequence seq = ASN1Sequence.getInstance(new ASN1InputStream(der).readObject());
		byte[] raw = new byte[2 * length];
		for (int i = 0; i < 2; i++) {
			byte[] v = DERInteger.getInstance(seq.getObjectAt(i)).getValue().toByteArray();
			// A 21-byte integer with a leading 0x00 sign byte loses that byte. A 19-byte integer
			// is copied right-aligned, leaving one leading zero byte.
			int from = Math.max(0, v.length - length);
			System.arraycopy(v, from, raw, (i + 1) * length - (v.length - from), v.length - from);
		}
		return raw;
	}

	/**
	 * Pasa una firma DSA/ECDSA de r||s a DER.
	 */
	private static byte[] rawToDer(byte[] raw) throws IOException {
		int length = raw.length / 2;
		byte[] r = new byte[length];
		byte[] s = new byte[length];
		System.arraycopy(raw, 0, r, 0, length);
		System.arraycopy(raw, length, s, 0, length);
		org.bouncycastle.asn1.ASN1EncodableVector v = new org.bouncycastle.asn1.ASN1EncodableVector();
		// The signum 1 keeps halves whose high bit is set from being read as negative.
		v.add(new DERInteger(new BigInteger(1, r)));
		v.add(new DERInteger(new BigInteger(1, s)));
		return new org.bouncycastle.asn1.DERSequence(v).getEncoded();
	}

	//----------------------------------------------------------------------------------------------------------
	//	M o d e l o   J A X B
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Pasa una firma (elemento ds:Signature) al modelo.
	 *
	 * @param sigEl Firma
	 * @return Firma en el modelo (SignatureTypeImpl)
	 * @throws DigiDocException Si no se puede pasar al modelo
	 */
	public static SignatureType unmarshalSignature(Element sigEl) throws DigiDocException {
		try {
			// The result may come wrapped in a JAXBElement, so it is unwrapped before the cast.
			Object o = JaxbObjectWrapper.getJAXBContext().createUnmarshaller().unmarshal(sigEl);
			if (o instanceof JAXBElement)
				o = ((JAXBElement) o).getValue();
			return (SignatureType) o;
		} catch (JAXBException e) {
			throw new DigiDocException(ERR_XML_MODEL, "No se puede leer la firma: " + e.getMessage(), e);
		} catch (ClassCastException e) {
			throw new DigiDocException(ERR_XML_MODEL, "El elemento no es una firma: " + e.getMessage(), e);
		}
	}

	/**
	 * Escribe una firma como la escribe el modelo y la analiza.
	 *
	 * @param sig Firma
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Documento cuya ra&iacute;z es la firma
	 * @throws DigiDocException Si no se puede escribir
	 */
	public static Document marshal(SignatureType sig, long xadesDataType) throws DigiDocException {
		try {
			SignatureTypeImpl impl = (SignatureTypeImpl) sig;
			byte[] bytes = JaxbObjectWrapper.getBytes(new ObjectFactory().createSignature(sig), impl.getPrefixXMLDSig(), impl.getPrefixXades(),
					"UTF-8", xadesDataType);
			Document d = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(bytes), "UTF-8");
			// IDs are marked so getElementById works on the parsed signature.
			markIds(d);
			return d;
		} catch (Exception e) {
			throw new DigiDocException(ERR_XML_MODEL, "No se puede escribir la firma " + sig.getId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Obtiene una firma como elemento DOM (tal como la escribe el modelo).
	 *
	 * @param sig Firma
	 * @param xadesDataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Elemento ds:Signature
	 * @throws DigiDocException Si no se puede escribir
	 */
	public static Element toElement(SignatureType sig, long xadesDataType) throws DigiDocException {
		return marshal(sig, xadesDataType).getDocumentElement();
	}

	//----------------------------------------------------------------------------------------------------------
	//	U t i l i d a d e s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Inicializa xmlsec.
	 */
	private static void initXMLSecurity() {
		if (!Init.isInitialized())
			Init.init();
	}

	/**
	 * Nuevo identificador que no est&aacute; en el documento.
	 */
	private String newId(String base) throws DigiDocException {
		String id = base;
		// The default base always gets a random base-36 suffix, such as "Signature-1k3x9a". A
		// caller's base is tried as it is first and gets a suffix only if already used.
		boolean generated = "Signature".equals(base);
		for (int i = 0; i < 100; i++) {
			if (generated)
				id = base + "-" + Integer.toString(random.nextInt(Integer.MAX_VALUE), 36);
			if (!idExists(id))
				return id;
			// The loop gives up after 100 tries.
			generated = true;
		}
		throw new DigiDocException(ERR_SIGN, "No se puede generar un identificador para la firma", null);
	}

	/**
	 * Indica si un identificador ya est&aacute; en uso.
	 */
	private boolean idExists(String id) {
		for (int i = 0; i < signatures.size(); i++) {
			if (id.equals(((SignatureType) signatures.get(i)).getId()))
				return true;
		}
		// Ids are unique across the model list, the original document and the working document.
		return (originalDocument != null && XMLUtil.getElementById(originalDocument, id) != null)
				|| (workingDocument != null && XMLUtil.getElementById(workingDocument, id) != null);
	}

	/**
	 * Obtiene un recurso (pol&iacute;tica, datos externos) con el obtenedor de recursos del componente.
	 */
	private static byte[] fetch(String uri) throws DigiDocException {
		try {
			return ResourceFetcherFactory.createResourceFetcher(XMLUtilProperties.getXMLComponentProperties()).getResource(uri);
		} catch (Throwable e) {
			throw new DigiDocException(ERR_DATA_FILE, "No se pueden obtener los datos de " + uri + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Forma can&oacute;nica de un documento XML (o los mismos datos si no es XML).
	 */
	private static byte[] canonicalize(byte[] data) {
		try {
			initXMLSecurity();
			Document d = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(data), null);
			return Canonicalizer.getInstance(C14N).canonicalizeSubtree(d);
		} catch (Exception e) {
			log.writeTrace(20, "La politica no es XML, se resume tal cual: " + e.getMessage());
			return data;
		}
	}

	/**
	 * Instante actual en UTC, sin fracciones de segundo.
	 */
	private static XMLGregorianCalendar now() throws DigiDocException {
		try {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			XMLGregorianCalendar xml = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
			// With fractional seconds cleared and timezone 0, the text ends like "…T10:15:30Z".
			xml.setFractionalSecond(null);
			xml.setTimezone(0);
			return xml;
		} catch (DatatypeConfigurationException e) {
			throw new DigiDocException(ERR_SIGN, "No se puede obtener la fecha de firma: " + e.getMessage(), e);
		}
	}

	/**
	 * Resultado con error.
	 */
	private static ResultSignInfo error(ResultSignInfo result, String subCode, String detail) {
		String msg = message(subCode);
		if (detail != null)
			msg = msg + ": " + detail;
		result.setResultInfo(new ResultInfo(true, subCode, msg));
		return result;
	}

	/**
	 * Texto de un mensaje del componente (la clave si no se encuentra).
	 */
	private static String message(String key) {
		try {
			return Util.getMesssage(key);
		} catch (Throwable e) {
			return key;
		}
	}

	/**
	 * Indica si un texto tiene contenido.
	 */
	private static boolean notEmpty(String s) {
		// Both null and "" count as empty.
		return s != null && s.length() > 0;
	}

	/**
	 * Nombre cualificado con un prefijo ("" sin prefijo).
	 */
	private static String qualified(String prefix, String local) {
		return (prefix == null || prefix.length() == 0) ? local : prefix + ":" + local;
	}

	/**
	 * Crea un elemento.
	 */
	private static Element element(Document d, String ns, String prefix, String local) {
		return d.createElementNS(ns, qualified(prefix, local));
	}

	/**
	 * Crea un elemento hijo al final.
	 */
	private static Element append(Element parent, String ns, String prefix, String local) {
		Element e = element(parent.getOwnerDocument(), ns, prefix, local);
		parent.appendChild(e);
		return e;
	}

	/**
	 * Crea un elemento hijo con texto, si hay texto.
	 */
	private static void appendText(Element parent, String ns, String prefix, String local, String text) {
		if (notEmpty(text))
			append(parent, ns, prefix, local).appendChild(parent.getOwnerDocument().createTextNode(text));
	}

	/**
	 * Declara un espacio de nombres en un elemento.
	 */
	private static void declare(Element e, String prefix, String ns) {
		e.setAttributeNS("http://www.w3.org/2000/xmlns/", (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix, ns);
	}

	/**
	 * Primer hijo de un elemento con un nombre.
	 */
	static Element child(Element parent, String ns, String local) {
		// A null parent gives null, so chained child() calls never throw.
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && local.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				return (Element) n;
		}
		return null;
	}
}
