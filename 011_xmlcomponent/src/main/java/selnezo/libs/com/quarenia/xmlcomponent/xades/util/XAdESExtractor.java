package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultDataObjectFormatInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.JaxbObjectWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESExtractor122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESExtractor132;

/**
 * Extrae de una firma XAdES sus propiedades: hora de firma, avisos de la pol&iacute;tica, formatos de los
 * datos firmados, sellos de tiempo (del modelo JAXB de su versi&oacute;n) y los identificadores de las
 * referencias completas. {@link #getInstance(long)} da el de cada versi&oacute;n de XAdES.
 */
public abstract class XAdESExtractor {

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESExtractor.class);

	/** Espacio de nombres de XAdES 1.4.1 (sellos de archivo) */
	private static final String XADES_141_NS = "http://uri.etsi.org/01903/v1.4.1#";

	/** Extractor de XAdES 1.3.2 */
	private static final XAdESExtractor XADES_132 = new XAdESExtractor132();

	/** Extractor de XAdES 1.2.2 */
	private static final XAdESExtractor XADES_122 = new XAdESExtractor122();

	/**
	 * Obtiene el extractor de una versi&oacute;n de XAdES.
	 *
	 * @param dataType 10 XAdES 1.3.2; 5 (u otro) XAdES 1.2.2
	 * @return Extractor
	 */
	public static XAdESExtractor getInstance(long dataType) {
		return (dataType == 10L) ? XADES_132 : XADES_122;
	}

	/**
	 * @return Tipo de datos de la versi&oacute;n (5 XAdES 1.2.2, 10 XAdES 1.3.2)
	 */
	protected abstract long getDataType();

	/**
	 * @return Espacio de nombres de la versi&oacute;n
	 */
	protected abstract String getNamespace();

	/**
	 * @return Clase del modelo JAXB de los sellos de tiempo de la versi&oacute;n
	 */
	protected abstract Class getTimeStampClass();

	/**
	 * @param timeStamp Sello de tiempo del modelo JAXB de la versi&oacute;n
	 * @return Sus Include (modelo JAXB)
	 */
	protected abstract List getIncludes(Object timeStamp);

	/**
	 * @param include Include del modelo JAXB de la versi&oacute;n
	 * @return Su URI
	 */
	protected abstract String getIncludeURI(Object include);

	/**
	 * @param timeStamp Sello de tiempo del modelo JAXB de la versi&oacute;n
	 * @return Su identificador
	 */
	protected abstract String getTimeStampId(Object timeStamp);

	//----------------------------------------------------------------------------------------------------------
	//	P r o p i e d a d e s   f i r m a d a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * Obtiene la hora de firma (SigningTime).
	 *
	 * @param sig Firma
	 * @return Hora de firma o <code>null</code> si no la tiene
	 */
	public XMLGregorianCalendar getSigningTime(SignatureType sig) {
		Element signingTime = child(getSignedSignatureProperties(sig), "SigningTime");
		if (signingTime == null)
			return null;
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(signingTime.getTextContent().trim());
		} catch (Exception e) {
			log.writeTrace(10, "Hora de firma no valida en la firma " + sig.getId() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Obtiene los avisos al usuario de la pol&iacute;tica de firma (SPUserNotice): el texto explícito y la
	 * organizaci&oacute;n con los n&uacute;meros de aviso.
	 *
	 * @param sig Firma
	 * @return Avisos o <code>null</code> si no tiene
	 */
	public String[] getUserNotices(SignatureType sig) {
		Element policyId = child(child(getSignedSignatureProperties(sig), "SignaturePolicyIdentifier"), "SignaturePolicyId");
		Element qualifiers = child(policyId, "SigPolicyQualifiers");
		ArrayList notices = new ArrayList();
		for (Node q = (qualifiers == null) ? null : qualifiers.getFirstChild(); q != null; q = q.getNextSibling()) {
			Element notice = child(isElement(q, "SigPolicyQualifier") ? (Element) q : null, "SPUserNotice");
			if (notice == null)
				continue;
			StringBuffer text = new StringBuffer();
			Element noticeRef = child(notice, "NoticeRef");
			if (noticeRef != null) {
				Element organization = child(noticeRef, "Organization");
				if (organization != null)
					text.append(organization.getTextContent().trim());
				Element numbers = child(noticeRef, "NoticeNumbers");
				String separator = ": ";
				for (Node n = (numbers == null) ? null : numbers.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						text.append(separator).append(n.getTextContent().trim());
						separator = ", ";
					}
				}
			}
			Element explicit = child(notice, "ExplicitText");
			if (explicit != null) {
				if (text.length() > 0)
					text.append(". ");
				text.append(explicit.getTextContent().trim());
			}
			if (text.length() > 0)
				notices.add(text.toString());
		}
		return notices.isEmpty() ? null : (String[]) notices.toArray(new String[notices.size()]);
	}

	/**
	 * Obtiene los formatos de los datos firmados (DataObjectFormat).
	 *
	 * @param sig Firma
	 * @return Formatos (para {@link #getDataObjectFormat(Object)}) o <code>null</code> si no tiene
	 */
	public List getDataObjectFormatList(SignatureType sig) {
		Element qp = getQualifyingProperties(sig);
		Element sdop = child(child(qp, "SignedProperties"), "SignedDataObjectProperties");
		ArrayList formats = new ArrayList();
		for (Node n = (sdop == null) ? null : sdop.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isElement(n, "DataObjectFormat"))
				formats.add(n);
		}
		return formats.isEmpty() ? null : formats;
	}

	/**
	 * Obtiene la informaci&oacute;n de un formato de los datos firmados.
	 *
	 * @param dataObjectFormat Formato (de {@link #getDataObjectFormatList(SignatureType)})
	 * @return Informaci&oacute;n del formato
	 */
	public ResultDataObjectFormatInfo getDataObjectFormat(Object dataObjectFormat) {
		ResultDataObjectFormatInfo info = new ResultDataObjectFormatInfo();
		if (!(dataObjectFormat instanceof Element))
			return info;
		Element dof = (Element) dataObjectFormat;
		if (dof.hasAttribute("ObjectReference"))
			info.setObjectReference(dof.getAttribute("ObjectReference"));
		info.setDescription(text(child(dof, "Description")));
		info.setObjectIdentifier(text(child(child(dof, "ObjectIdentifier"), "Identifier")));
		info.setMimeType(text(child(dof, "MimeType")));
		info.setEncoding(text(child(dof, "Encoding")));
		return info;
	}

	//----------------------------------------------------------------------------------------------------------
	//	P r o p i e d a d e s   n o   f i r m a d a s
	//----------------------------------------------------------------------------------------------------------
	/**
	 * @param sig Firma
	 * @return Sellos de tiempo de la firma (SignatureTimeStamp; JAXBElement del modelo), vac&iacute;a si no tiene
	 */
	public List getSignatureTimeStampList(SignatureType sig) {
		return getTimeStamps(sig, "SignatureTimeStamp", false);
	}

	/**
	 * @param sig Firma
	 * @return Sellos de la firma y sus referencias (SigAndRefsTimeStamp, XAdES-X tipo 1), vac&iacute;a si no tiene
	 */
	public List getSigAndRefsTimeStampList(SignatureType sig) {
		return getTimeStamps(sig, "SigAndRefsTimeStamp", false);
	}

	/**
	 * @param sig Firma
	 * @return Sellos de la firma y sus referencias (SigAndRefsTimeStamp, XAdES-X tipo 1), vac&iacute;a si no tiene
	 */
	public ArrayList getSigAndRefsTimeStampArrayList(SignatureType sig) {
		return getTimeStamps(sig, "SigAndRefsTimeStamp", false);
	}

	/**
	 * @param sig Firma
	 * @return Sellos de las referencias (RefsOnlyTimeStamp, XAdES-X tipo 2), vac&iacute;a si no tiene
	 */
	public List getRefsOnlyTimeStampList(SignatureType sig) {
		return getTimeStamps(sig, "RefsOnlyTimeStamp", false);
	}

	/**
	 * @param sig Firma
	 * @return Sellos de las referencias (RefsOnlyTimeStamp, XAdES-X tipo 2), vac&iacute;a si no tiene
	 */
	public ArrayList getRefsOnlyTimeStampArrayList(SignatureType sig) {
		return getTimeStamps(sig, "RefsOnlyTimeStamp", false);
	}

	/**
	 * @param sig Firma
	 * @return Sellos de archivo (ArchiveTimeStamp, tambi&eacute;n los de XAdES 1.4.1) en orden, vac&iacute;a si no tiene
	 */
	public List getArchiveTimeStampList(SignatureType sig) {
		return getTimeStamps(sig, "ArchiveTimeStamp", true);
	}

	/**
	 * @param sig Firma
	 * @return Identificador de CompleteCertificateRefs o <code>null</code>
	 */
	public String getCompleteCertificateRefsId(SignatureType sig) {
		return id(child(getUnsignedSignatureProperties(sig), "CompleteCertificateRefs"));
	}

	/**
	 * @param sig Firma
	 * @return Identificador de CompleteRevocationRefs o <code>null</code>
	 */
	public String getCompleteRevocationRefsTypeId(SignatureType sig) {
		return id(child(getUnsignedSignatureProperties(sig), "CompleteRevocationRefs"));
	}

	//----------------------------------------------------------------------------------------------------------
	//	S e l l o s   d e   t i e m p o
	//----------------------------------------------------------------------------------------------------------
	/**
	 * @param timeStamp Sello de tiempo (de las listas de este extractor)
	 * @return Sus Include (modelo JAXB), vac&iacute;a si no tiene
	 */
	public List getTimeStampTypeInclude(Object timeStamp) {
		Object value = value(timeStamp);
		List includes = (value == null) ? null : getIncludes(value);
		return (includes == null) ? new ArrayList() : includes;
	}

	/**
	 * @param includes Include de un sello
	 * @param index &Iacute;ndice
	 * @return URI del Include
	 */
	public String getIncludeTypeURI(List includes, int index) {
		return getIncludeURI(includes.get(index));
	}

	/**
	 * @param timeStamp Sello de tiempo
	 * @return N&uacute;mero de Include del sello
	 */
	public int getIncludeSize(Object timeStamp) {
		return getTimeStampTypeInclude(timeStamp).size();
	}

	/**
	 * @param timeStamp Sello de tiempo
	 * @return URI del primer Include del sello o <code>null</code>
	 */
	public String getUriInInclude(Object timeStamp) {
		List includes = getTimeStampTypeInclude(timeStamp);
		return includes.isEmpty() ? null : getIncludeURI(includes.get(0));
	}

	/**
	 * @param timeStamp Sello de tiempo
	 * @return Identificador del sello o <code>null</code>
	 */
	public String getTimeStampTypeId(Object timeStamp) {
		Object value = value(timeStamp);
		return (value == null) ? null : getTimeStampId(value);
	}

	/**
	 * Obtiene los sellos de tiempo de un tipo de las propiedades no firmadas, en el modelo JAXB de la
	 * versi&oacute;n (JAXBElement con el nombre del elemento).
	 */
	private ArrayList getTimeStamps(SignatureType sig, String name, boolean withV141) {
		ArrayList list = new ArrayList();
		Element usp = getUnsignedSignatureProperties(sig);
		for (Node n = (usp == null) ? null : usp.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !name.equals(n.getLocalName()))
				continue;
			if (!getNamespace().equals(n.getNamespaceURI()) && !(withV141 && XADES_141_NS.equals(n.getNamespaceURI())))
				continue;
			try {
				list.add(JaxbObjectWrapper.getJAXBContext().createUnmarshaller().unmarshal(n, getTimeStampClass()));
			} catch (JAXBException e) {
				log.writeTrace(10, "Sello de tiempo " + name + " no valido en la firma " + sig.getId() + ": " + e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Valor de un sello de tiempo (el del JAXBElement).
	 */
	private Object value(Object timeStamp) {
		if (timeStamp instanceof JAXBElement)
			return ((JAXBElement) timeStamp).getValue();
		return timeStamp;
	}

	//----------------------------------------------------------------------------------------------------------
	//	E s t r u c t u r a
	//----------------------------------------------------------------------------------------------------------
	/**
	 * QualifyingProperties de la firma (de la versi&oacute;n) o <code>null</code>.
	 */
	private Element getQualifyingProperties(SignatureType sig) {
		if (sig == null)
			return null;
		Element sigEl;
		try {
			sigEl = SignedDoc.toElement(sig, getDataType());
		} catch (DigiDocException e) {
			log.writeTrace(10, "No se puede leer la firma " + sig.getId() + ": " + e.getMessage());
			return null;
		}
		for (Node n = sigEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "Object".equals(n.getLocalName()) && SignedDoc.XMLDSIG_NS.equals(n.getNamespaceURI())) {
				Element qp = child((Element) n, "QualifyingProperties");
				if (qp != null)
					return qp;
			}
		}
		return null;
	}

	/**
	 * SignedSignatureProperties de la firma o <code>null</code>.
	 */
	private Element getSignedSignatureProperties(SignatureType sig) {
		return child(child(getQualifyingProperties(sig), "SignedProperties"), "SignedSignatureProperties");
	}

	/**
	 * UnsignedSignatureProperties de la firma o <code>null</code>.
	 */
	private Element getUnsignedSignatureProperties(SignatureType sig) {
		return child(child(getQualifyingProperties(sig), "UnsignedProperties"), "UnsignedSignatureProperties");
	}

	/**
	 * Primer hijo de la versi&oacute;n con un nombre.
	 */
	private Element child(Element parent, String local) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (isElement(n, local))
				return (Element) n;
		}
		return null;
	}

	/**
	 * Indica si un nodo es un elemento de la versi&oacute;n con un nombre.
	 */
	private boolean isElement(Node n, String local) {
		return n != null && n.getNodeType() == Node.ELEMENT_NODE && local.equals(n.getLocalName()) && getNamespace().equals(n.getNamespaceURI());
	}

	/**
	 * Texto de un elemento o <code>null</code>.
	 */
	private static String text(Element e) {
		return (e == null) ? null : e.getTextContent().trim();
	}

	/**
	 * Identificador (Id) de un elemento o <code>null</code>.
	 */
	private static String id(Element e) {
		return (e == null || !e.hasAttribute("Id")) ? null : e.getAttribute("Id");
	}
}
