package selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cms.CMSSignedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.TimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESNodeUtil;

/**
 * Sellos de tiempo RFC 3161 de las firmas XAdES: calcula los datos que cubre cada sello
 * (SignatureTimeStamp, SigAndRefsTimeStamp, RefsOnlyTimeStamp, ArchiveTimeStamp, impl&iacute;citos o con
 * Include expl&iacute;citos) a partir de la firma en su documento, y pide o verifica los sellos con el motor
 * de sellos de tiempo del componente.
 * <p>
 * Los datos de un sello impl&iacute;cito son los de ETSI TS 101 903 1.3.2: la forma can&oacute;nica (la
 * <code>ds:CanonicalizationMethod</code> del sello o Canonical XML 1.0) del <code>ds:SignatureValue</code>;
 * la de este, los SignatureTimeStamp, CompleteCertificateRefs, CompleteRevocationRefs,
 * AttributeCertificateRefs y AttributeRevocationRefs (SigAndRefs); la de los cuatro &uacute;ltimos
 * (RefsOnly); y para el de archivo, los datos de cada referencia tras sus transformaciones,
 * <code>ds:SignedInfo</code>, <code>ds:SignatureValue</code>, <code>ds:KeyInfo</code>, las propiedades no
 * firmadas anteriores al sello y los <code>ds:Object</code> que no tienen las QualifyingProperties. Con
 * Include, los elementos a los que apuntan en su orden (y los datos de la referencia si es
 * <code>referencedData</code>).
 */
public class TimeStampWrapper {

	/** Sello de la firma (SignatureTimeStamp) */
	public static final int SIGNATURE_TIME_STAMP = 1;

	/** Sello de la firma y las referencias (SigAndRefsTimeStamp) */
	public static final int SIG_AND_REFS_TIME_STAMP = 2;

	/** Sello de las referencias (RefsOnlyTimeStamp) */
	public static final int REFS_ONLY_TIME_STAMP = 3;

	/** Sello de archivo (ArchiveTimeStamp) */
	public static final int ARCHIVE_TIME_STAMP = 4;

	/** Log */
	private static Log log = UtilLogs.getLog(TimeStampWrapper.class);

	/**
	 * Verifica un SignatureTimeStamp (XAdES 1.3.2).
	 *
	 * @param timeStamp Sello
	 * @param sigDoc Documento firmado
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello, sin verificarlo
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifySignatureTimeStamp(XAdESTimeStampType timeStamp, SignedDoc sigDoc, int signerIndex, boolean checkTimeStamp) {
		return verifyTimeStamp(SIGNATURE_TIME_STAMP, timeStamp, sigDoc, signerIndex, 10L, checkTimeStamp);
	}

	/**
	 * Verifica un RefsOnlyTimeStamp (XAdES-X tipo 2, XAdES 1.3.2).
	 *
	 * @param timeStamp Sello
	 * @param sigDoc Documento firmado
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello, sin verificarlo
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifyRefsOnlyTimeStamp(XAdESTimeStampType timeStamp, SignedDoc sigDoc, int signerIndex, boolean checkTimeStamp) {
		return verifyTimeStamp(REFS_ONLY_TIME_STAMP, timeStamp, sigDoc, signerIndex, 10L, checkTimeStamp);
	}

	/**
	 * Verifica un SigAndRefsTimeStamp (XAdES-X tipo 1, XAdES 1.3.2).
	 *
	 * @param timeStamp Sello
	 * @param sigDoc Documento firmado
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello, sin verificarlo
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifySigAndRefsTimeStamp(XAdESTimeStampType timeStamp, SignedDoc sigDoc, int signerIndex, boolean checkTimeStamp) {
		return verifyTimeStamp(SIG_AND_REFS_TIME_STAMP, timeStamp, sigDoc, signerIndex, 10L, checkTimeStamp);
	}

	/**
	 * Verifica un sello con Include expl&iacute;citos (XAdES 1.2.2, o 1.3.2 con Include): los datos son los
	 * de los elementos a los que apuntan, en su orden.
	 *
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param timeStamp Sello (elemento DOM, <code>JAXBElement</code> o XAdESTimeStampType)
	 * @param sigDoc Documento firmado
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello, sin verificarlo
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifyTimeStampGeneralized(int signerIndex, Object timeStamp, SignedDoc sigDoc, long dataType, boolean checkTimeStamp) {
		return verifyTimeStamp(SIGNATURE_TIME_STAMP, timeStamp, sigDoc, signerIndex, dataType, checkTimeStamp);
	}

	/**
	 * Verifica un sello de una firma: obtiene su elemento en el documento, los datos que cubre (los de
	 * sus Include o, sin ellos, los de su tipo) y lo verifica con el motor de sellos de tiempo.
	 *
	 * @param kind Tipo del sello si no tiene Include: {@link #SIGNATURE_TIME_STAMP}, {@link #SIG_AND_REFS_TIME_STAMP},
	 *            {@link #REFS_ONLY_TIME_STAMP} o {@link #ARCHIVE_TIME_STAMP}
	 * @param timeStamp Sello (elemento DOM, <code>JAXBElement</code> o XAdESTimeStampType)
	 * @param sigDoc Documento firmado
	 * @param signerIndex Posici&oacute;n de la firma en el documento
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @param checkTimeStamp <code>false</code> s&oacute;lo se leen los datos del sello, sin verificarlo
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifyTimeStamp(int kind, Object timeStamp, SignedDoc sigDoc, int signerIndex, long dataType,
			boolean checkTimeStamp) {
		log.writeTrace(20, "Entrando en verifyTimeStamp (" + kind + ") de la firma " + signerIndex);
		try {
			SignatureType sig = sigDoc.getSignature(signerIndex);
			String ns = XAdESNodeUtil.getXAdESNamespace(dataType);
			Element sigEl = XAdESNodeUtil.getSignatureElement(sig, sigDoc, dataType);
			Element tsEl = findTimeStampElement(timeStamp, sigEl, ns);
			byte[] token = (tsEl != null) ? getToken(tsEl, ns) : getToken(timeStamp);
			if (!checkTimeStamp)
				return readToken(token);
			if (token == null)
				return error("XMLCOMPONENT_TSW_NTOK", "El sello de tiempo no contiene un EncapsulatedTimeStamp", null);

			byte[] data;
			List includes = (tsEl != null) ? getIncludes(tsEl, ns) : getIncludes(timeStamp);
			String c14n = (tsEl != null) ? getCanonicalizationMethod(tsEl) : getCanonicalizationMethod(timeStamp);
			if (!includes.isEmpty()) {
				data = getIncludedData(sigEl, includes, c14n);
			} else {
				if (tsEl == null && kind == ARCHIVE_TIME_STAMP)
					return error("XMLCOMPONENT_TSW_NEL", "No se encuentra el sello de archivo en la firma", null);
				data = getTimeStampedData(kind, sigEl, tsEl, ns, c14n);
			}
			return verifyToken(token, data);
		} catch (Exception e) {
			log.writeTrace(10, "Error verificando el sello de tiempo de la firma " + signerIndex + ": " + TBSException.getStackTrace(e));
			return error("XMLCOMPONENT_TSW_ERR", "Error verificando el sello de tiempo", e.toString());
		} finally {
			log.writeTrace(20, "Saliendo de verifyTimeStamp");
		}
	}

	/**
	 * Pide un sello de tiempo sobre unos datos al motor de sellos de tiempo del componente.
	 *
	 * @param data Datos que cubre el sello
	 * @return Resultado (sello en Base64 y su verificaci&oacute;n); los errores se informan en su <code>ResultInfo</code>
	 */
	public static ResultGenerateTimeStampInfo generateTimeStamp(byte[] data) {
		ParamsGenerateTimeStampInfo params = new ParamsGenerateTimeStampInfo();
		params.setDataToStampEncodedInBase64(Base64.getEncoder().encodeToString(data));
		ResultGenerateTimeStampInfo result = CommonComponent.getTimeStampEngineIface().generateTimeStampS(params);
		if (result.getResultVerifyTimeStampInfo() == null) {
			ResultVerifyTimeStampInfo verify = new ResultVerifyTimeStampInfo();
			verify.setResultInfo(result.getResultInfo());
			result.setResultVerifyTimeStampInfo(verify);
		}
		return result;
	}

	//----------------------------------------------------------------------------------------------------------
	//	D a t o s   s e l l a d o s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Datos que cubre un sello impl&iacute;cito (sin Include) de una firma.
	 *
	 * @param kind Tipo del sello
	 * @param sigEl Firma en su documento
	 * @param tsEl Sello de archivo que se verifica (s&oacute;lo se cubren las propiedades no firmadas anteriores
	 *            a &eacute;l); <code>null</code> para uno nuevo, que cubre todas
	 * @param ns Espacio de nombres de XAdES
	 * @param c14n Algoritmo de forma can&oacute;nica (<code>null</code> Canonical XML 1.0)
	 * @return Datos
	 * @throws Exception Si falta un elemento o no se pueden obtener los datos
	 */
	public static byte[] getTimeStampedData(int kind, Element sigEl, Element tsEl, String ns, String c14n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Element signatureValue = XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignatureValue");
		if (signatureValue == null)
			throw new Exception("La firma no tiene SignatureValue");
		Element usp = XAdESNodeUtil.getUnsignedSignatureProperties(sigEl, ns);
		switch (kind) {
		case SIGNATURE_TIME_STAMP:
			out.write(XAdESNodeUtil.canonicalize(signatureValue, c14n));
			break;
		case SIG_AND_REFS_TIME_STAMP:
			out.write(XAdESNodeUtil.canonicalize(signatureValue, c14n));
			writeAll(out, XAdESNodeUtil.children(usp, ns, "SignatureTimeStamp"), c14n);
			writeRefs(out, usp, ns, c14n);
			break;
		case REFS_ONLY_TIME_STAMP:
			writeRefs(out, usp, ns, c14n);
			break;
		case ARCHIVE_TIME_STAMP:
			writeArchiveData(out, sigEl, usp, tsEl, ns, c14n);
			break;
		default:
			throw new IllegalArgumentException("Tipo de sello desconocido: " + kind);
		}
		return out.toByteArray();
	}

	/**
	 * Datos que cubre un sello con Include: los elementos a los que apuntan (o, con
	 * <code>referencedData</code>, los datos de la <code>ds:Reference</code>), en su orden.
	 *
	 * @param sigEl Firma en su documento
	 * @param includes Include: <code>String[]</code> con la URI (<code>#Id</code>) y el valor de referencedData (o <code>null</code>)
	 * @param c14n Algoritmo de forma can&oacute;nica (<code>null</code> Canonical XML 1.0)
	 * @return Datos
	 * @throws Exception Si alg&uacute;n Include no apunta a un elemento del documento
	 */
	public static byte[] getIncludedData(Element sigEl, List includes, String c14n) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document doc = sigEl.getOwnerDocument();
		for (Iterator it = includes.iterator(); it.hasNext();) {
			String[] include = (String[]) it.next();
			Element el = XAdESNodeUtil.getElementByUri(doc, include[0]);
			if (el == null)
				throw new Exception("El Include " + include[0] + " no apunta a un elemento del documento");
			if ("true".equals(include[1]) && "Reference".equals(el.getLocalName()) && XAdESNodeUtil.XMLDSIG_NS.equals(el.getNamespaceURI()))
				out.write(getReferencedData(sigEl, el));
			else
				out.write(XAdESNodeUtil.canonicalize(el, c14n));
		}
		return out.toByteArray();
	}

	/**
	 * Escribe la forma can&oacute;nica de varios elementos.
	 */
	private static void writeAll(ByteArrayOutputStream out, List elements, String c14n) throws Exception {
		for (Iterator it = elements.iterator(); it.hasNext();)
			out.write(XAdESNodeUtil.canonicalize((Element) it.next(), c14n));
	}

	/**
	 * Escribe las referencias a los datos de validaci&oacute;n (XAdES-C) de una firma.
	 */
	private static void writeRefs(ByteArrayOutputStream out, Element usp, String ns, String c14n) throws Exception {
		if (XAdESNodeUtil.child(usp, ns, "CompleteCertificateRefs") == null || XAdESNodeUtil.child(usp, ns, "CompleteRevocationRefs") == null)
			throw new Exception("La firma no tiene CompleteCertificateRefs y CompleteRevocationRefs");
		writeAll(out, XAdESNodeUtil.children(usp, ns, "CompleteCertificateRefs"), c14n);
		writeAll(out, XAdESNodeUtil.children(usp, ns, "CompleteRevocationRefs"), c14n);
		writeAll(out, XAdESNodeUtil.children(usp, ns, "AttributeCertificateRefs"), c14n);
		writeAll(out, XAdESNodeUtil.children(usp, ns, "AttributeRevocationRefs"), c14n);
	}

	/**
	 * Escribe los datos de un sello de archivo.
	 */
	private static void writeArchiveData(ByteArrayOutputStream out, Element sigEl, Element usp, Element tsEl, String ns, String c14n)
			throws Exception {
		// Datos de cada referencia tras sus transformaciones
		XMLSignature xmlSig = newXMLSignature(sigEl);
		SignedInfo si = xmlSig.getSignedInfo();
		for (int i = 0; i < si.getLength(); i++)
			out.write(si.item(i).getContentsAfterTransformation().getBytes());

		// SignedInfo, SignatureValue y KeyInfo
		out.write(XAdESNodeUtil.canonicalize(XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignedInfo"), c14n));
		out.write(XAdESNodeUtil.canonicalize(XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignatureValue"), c14n));
		Element keyInfo = XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "KeyInfo");
		if (keyInfo != null)
			out.write(XAdESNodeUtil.canonicalize(keyInfo, c14n));

		// Propiedades no firmadas anteriores al sello
		for (Iterator it = XAdESNodeUtil.children(usp, ns, null).iterator(); it.hasNext();) {
			Element property = (Element) it.next();
			if (property == tsEl)
				break;
			out.write(XAdESNodeUtil.canonicalize(property, c14n));
		}

		// ds:Object distintos del de las QualifyingProperties
		Element qp = XAdESNodeUtil.getQualifyingProperties(sigEl, ns);
		for (Iterator it = XAdESNodeUtil.children(sigEl, XAdESNodeUtil.XMLDSIG_NS, "Object").iterator(); it.hasNext();) {
			Element object = (Element) it.next();
			if (qp == null || qp.getParentNode() != object)
				out.write(XAdESNodeUtil.canonicalize(object, c14n));
		}
	}

	/**
	 * Datos de una <code>ds:Reference</code> de la firma tras sus transformaciones.
	 */
	private static byte[] getReferencedData(Element sigEl, Element refEl) throws Exception {
		List refs = XAdESNodeUtil.children(XAdESNodeUtil.child(sigEl, XAdESNodeUtil.XMLDSIG_NS, "SignedInfo"), XAdESNodeUtil.XMLDSIG_NS, "Reference");
		int index = refs.indexOf(refEl);
		if (index < 0)
			throw new Exception("La referencia " + refEl.getAttribute("Id") + " no es de la firma");
		return newXMLSignature(sigEl).getSignedInfo().item(index).getContentsAfterTransformation().getBytes();
	}

	/**
	 * Firma xmlsec sobre una copia del documento de la firma (xmlsec 1.4 declara los espacios de nombres
	 * en todos los elementos del documento al obtener los nodos de una referencia), con el resolvedor de
	 * datos externos del componente.
	 */
	private static XMLSignature newXMLSignature(Element sigEl) throws Exception {
		XAdESNodeUtil.initXMLSecurity();
		Document copy = (Document) sigEl.getOwnerDocument().cloneNode(true);
		XAdESNodeUtil.markIds(copy);
		XMLSignature xmlSig = new XMLSignature(XAdESNodeUtil.getCopyOf(copy, sigEl), "");
		xmlSig.addResourceResolver(XMLUtil.getResourceResolver());
		return xmlSig;
	}

	//----------------------------------------------------------------------------------------------------------
	//	E l e m e n t o   d e l   s e l l o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Busca el elemento de un sello en las propiedades no firmadas de una firma: el mismo si es un
	 * elemento y, si es del modelo, el que tiene el mismo sello.
	 *
	 * @param timeStamp Sello (elemento DOM, <code>JAXBElement</code> o XAdESTimeStampType)
	 * @param sigEl Firma en su documento
	 * @param ns Espacio de nombres de XAdES
	 * @return Elemento o <code>null</code> si no se encuentra
	 */
	public static Element findTimeStampElement(Object timeStamp, Element sigEl, String ns) {
		if (timeStamp instanceof Element)
			return (Element) timeStamp;
		byte[] token = getToken(timeStamp);
		if (token == null)
			return null;
		for (Iterator it = XAdESNodeUtil.children(XAdESNodeUtil.getUnsignedSignatureProperties(sigEl, ns), ns, null).iterator(); it.hasNext();) {
			Element el = (Element) it.next();
			try {
				if (java.util.Arrays.equals(token, getToken(el, ns)))
					return el;
			} catch (IllegalArgumentException e) {
				log.writeTrace(30, "Sello no legible en " + el.getLocalName());
			}
		}
		return null;
	}

	/**
	 * Sello (TimeStampToken) de un elemento de sello XAdES.
	 *
	 * @param tsEl Elemento del sello
	 * @param ns Espacio de nombres de XAdES
	 * @return Sello o <code>null</code> si no tiene EncapsulatedTimeStamp
	 */
	public static byte[] getToken(Element tsEl, String ns) {
		return XAdESNodeUtil.base64(XAdESNodeUtil.child(tsEl, ns, "EncapsulatedTimeStamp"));
	}

	/**
	 * Sello (TimeStampToken) de un sello del modelo.
	 */
	private static byte[] getToken(Object timeStamp) {
		Object value = unwrap(timeStamp);
		List encapsulated = null;
		if (value instanceof XAdESTimeStampType)
			encapsulated = ((XAdESTimeStampType) value).getEncapsulatedTimeStampOrXMLTimeStamp();
		else if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType)
			encapsulated = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType) value).getEncapsulatedTimeStampOrXMLTimeStamp();
		for (int i = 0; encapsulated != null && i < encapsulated.size(); i++) {
			Object item = unwrap(encapsulated.get(i));
			if (item instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType)
				return ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.EncapsulatedPKIDataType) item).getValue();
			if (item instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType)
				return ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.EncapsulatedPKIDataType) item).getValue();
		}
		return null;
	}

	/**
	 * Include de un elemento de sello.
	 */
	private static List getIncludes(Element tsEl, String ns) {
		List includes = new ArrayList();
		for (Iterator it = XAdESNodeUtil.children(tsEl, ns, "Include").iterator(); it.hasNext();) {
			Element include = (Element) it.next();
			includes.add(new String[] { include.getAttribute("URI"), include.hasAttribute("referencedData") ? include.getAttribute("referencedData") : null });
		}
		return includes;
	}

	/**
	 * Include de un sello del modelo.
	 */
	private static List getIncludes(Object timeStamp) {
		List includes = new ArrayList();
		Object value = unwrap(timeStamp);
		if (value instanceof XAdESTimeStampType) {
			for (Iterator it = ((XAdESTimeStampType) value).getInclude().iterator(); it.hasNext();) {
				selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.IncludeType include = (selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.IncludeType) it.next();
				includes.add(new String[] { include.getURI(), (include.isReferencedData() == null) ? null : include.isReferencedData().toString() });
			}
		} else if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType) {
			for (Iterator it = ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType) value).getInclude().iterator(); it.hasNext();) {
				selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IncludeType include = (selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.IncludeType) it.next();
				includes.add(new String[] { include.getURI(), (include.isReferencedData() == null) ? null : include.isReferencedData().toString() });
			}
		}
		return includes;
	}

	/**
	 * Algoritmo de forma can&oacute;nica de un elemento de sello (<code>null</code> el de por defecto).
	 */
	private static String getCanonicalizationMethod(Element tsEl) {
		Element method = XAdESNodeUtil.child(tsEl, XAdESNodeUtil.XMLDSIG_NS, "CanonicalizationMethod");
		return (method == null) ? null : method.getAttribute("Algorithm");
	}

	/**
	 * Algoritmo de forma can&oacute;nica de un sello del modelo (<code>null</code> el de por defecto).
	 */
	private static String getCanonicalizationMethod(Object timeStamp) {
		Object value = unwrap(timeStamp);
		if (value instanceof XAdESTimeStampType && ((XAdESTimeStampType) value).getCanonicalizationMethod() != null)
			return ((XAdESTimeStampType) value).getCanonicalizationMethod().getAlgorithm();
		if (value instanceof selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType
				&& ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType) value).getCanonicalizationMethod() != null)
			return ((selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122.XAdESTimeStampType) value).getCanonicalizationMethod().getAlgorithm();
		return null;
	}

	/**
	 * Valor de un <code>JAXBElement</code>.
	 */
	private static Object unwrap(Object o) {
		return (o instanceof JAXBElement) ? ((JAXBElement) o).getValue() : o;
	}

	//----------------------------------------------------------------------------------------------------------
	//	S e l l o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Verifica un sello sobre unos datos con el motor de sellos de tiempo.
	 *
	 * @param token Sello (TimeStampToken)
	 * @param data Datos que cubre
	 * @return Resultado con los datos del sello
	 */
	public static ResultVerifyTimeStampInfo verifyToken(byte[] token, byte[] data) {
		ParamsVerifyTimeStampInfo params = new ParamsVerifyTimeStampInfo();
		params.setTimeStamp(Base64.getEncoder().encodeToString(token));
		params.setOriginalDataSentToTimeStampEncodedInBase64(Base64.getEncoder().encodeToString(data));
		params.setCheckIntegrity(true);
		params.setVerifyAgainstTsaClientPolicy(false);
		ResultVerifyTimeStampInfo result = CommonComponent.getTimeStampEngineIface().verifyTimeStampS(params);
		if (result.getResultInfo() != null && result.getResultInfo().getError())
			log.writeTrace(10, "Sello de tiempo no valido: " + result.getResultInfo().getMessage());
		return result;
	}

	/**
	 * Lee los datos de un sello sin verificarlo; si no se pueden leer, el resultado no tiene datos del
	 * sello (no es un error: no se ha pedido verificarlo).
	 */
	private static ResultVerifyTimeStampInfo readToken(byte[] token) {
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		result.setResultInfo(new ResultInfo(false, "", ""));
		try {
			result.setTimeStampInfo(parseToken(token));
		} catch (Exception e) {
			log.writeTrace(20, "No se pueden leer los datos del sello de tiempo: " + e);
		}
		return result;
	}

	/**
	 * Datos (TSTInfo) de un sello.
	 */
	private static TimeStampInfo parseToken(byte[] token) throws Exception {
		ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Object.fromByteArray(token));
		ContentInfo contentInfo = (seq.size() > 0 && seq.getObjectAt(0) instanceof DERObjectIdentifier) ? ContentInfo.getInstance(seq)
				: TimeStampResp.getInstance(seq).getTimeStampToken();
		CMSSignedData signedData = new CMSSignedData(contentInfo);
		TSTInfo tst = TSTInfo.getInstance(ASN1Object.fromByteArray((byte[]) signedData.getSignedContent().getContent()));
		TimeStampInfo info = new TimeStampInfo();
		info.setTimeStampGenerationDate(tst.getGenTime().getDate());
		info.setSerialNumber(tst.getSerialNumber().getValue());
		info.setPolicy(tst.getPolicy().getId());
		if (tst.getTsa() != null)
			info.setTsaName(tst.getTsa().getName().toString());
		info.setDigestAlgorithm(tst.getMessageImprint().getHashAlgorithm().getObjectId().getId());
		info.setDigestValue(tst.getMessageImprint().getHashedMessage());
		if (tst.getNonce() != null)
			info.setNonce(tst.getNonce().getValue());
		return info;
	}

	/**
	 * Resultado con error.
	 */
	private static ResultVerifyTimeStampInfo error(String key, String fallback, String detail) {
		String message = XAdESNodeUtil.message(key, fallback);
		if (detail != null)
			message += ": " + detail;
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		result.setResultInfo(new ResultInfo(true, key, message));
		return result;
	}
}
