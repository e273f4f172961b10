package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.DataFile;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;

/**
 * Composici&oacute;n del documento firmado con una firma XAdES generada por {@link SignedDoc}, com&uacute;n a
 * XAdES 1.2.2 y 1.3.2 (las clases XAdESServer122 y XAdESServer132 indican la versi&oacute;n).
 */
public final class XAdESServerCommon {

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESServerCommon.class);

	/**
	 * No se instancia.
	 */
	private XAdESServerCommon() {
	}

	/**
	 * Comprueba una firma enveloped o detached interna reci&eacute;n generada: sus referencias internas
	 * apuntan a nodos del documento original y no firma datos dentro de la firma.
	 *
	 * @param sig Firma
	 * @param sDoc Documento XAdES
	 * @param resultSignInfo Resultado de la firma (se le pone el error)
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return La firma o <code>null</code> si hay error
	 */
	public static SignatureType checkEnvelopedOrDetachedInternal(SignatureType sig, SignedDoc sDoc, ResultSignInfo resultSignInfo, long dataType) {
		if (sig == null || sDoc.getOriginalDocument() == null) {
			log.writeTrace(10, "Firma enveloped o detached interna sin documento XML");
			resultSignInfo.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_INERO", message("XMLCOMPONENT_SIG_INERO")));
			return null;
		}
		List refs = sig.getSignedInfo().getReference();
		for (int i = 0; i < refs.size(); i++) {
			ReferenceType ref = (ReferenceType) refs.get(i);
			if (!isDataReference(ref, sig, dataType))
				continue;
			String uri = ref.getURI();
			if (uri == null || (uri.length() > 0 && !uri.startsWith("#")) || (uri.length() > 1 && "http://www.w3.org/2000/09/xmldsig#Object".equals(ref.getType()))
					|| (uri.length() > 1 && XMLUtil.getElementById(sDoc.getOriginalDocument(), uri.substring(1)) == null)) {
				log.writeTrace(10, "La referencia " + uri + " no es a un nodo del documento");
				resultSignInfo.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_INERO", message("XMLCOMPONENT_SIG_INERO")));
				return null;
			}
		}
		return sig;
	}

	/**
	 * Construye el documento de una firma enveloping o detached externa (la firma es la ra&iacute;z) y
	 * comprueba que firma sus datos: en una enveloping, un ds:Object de la firma; en una detached
	 * externa, datos fuera del documento.
	 *
	 * @param sig Firma
	 * @param db Analizador XML
	 * @param signType 1 enveloping, 3 detached externa
	 * @param encoding Codificaci&oacute;n
	 * @param resultSignInfo Resultado de la firma (se le pone el error)
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Documento con la firma o <code>null</code> si hay error
	 * @throws DigiDocException Si la firma no se puede escribir
	 */
	public static Document buildEnvelopingOrDetachedExternal(SignatureType sig, DocumentBuilder db, int signType, String encoding,
			ResultSignInfo resultSignInfo, long dataType) throws DigiDocException {
		Document doc;
		try {
			byte[] bytes = XMLUtil.nodeToBytesExactly(SignedDoc.toElement(sig, dataType), encoding);
			doc = XMLUtil.doInputSourceParse(db, new ByteArrayInputStream(bytes), encoding);
		} catch (Exception e) {
			throw new DigiDocException(SignedDoc.ERR_XML_MODEL, "No se puede escribir la firma: " + e.getMessage(), e);
		}
		boolean found = false;
		List refs = sig.getSignedInfo().getReference();
		for (int i = 0; i < refs.size() && !found; i++) {
			ReferenceType ref = (ReferenceType) refs.get(i);
			if (!isDataReference(ref, sig, dataType) || ref.getURI() == null)
				continue;
			String uri = ref.getURI();
			if (signType == 3) {
				found = !uri.startsWith("#");
			} else if (uri.startsWith("#")) {
				Element target = XMLUtil.getElementById(doc, uri.substring(1));
				found = target != null && "Object".equals(target.getLocalName()) && target.getParentNode() == doc.getDocumentElement();
			}
		}
		if (!found) {
			log.writeTrace(10, "Incompatibilidad: no se encuentra la referencia a los datos firmados");
			resultSignInfo.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_INERO", message("XMLCOMPONENT_SIG_INERO")));
			return null;
		}
		return doc;
	}

	/**
	 * Escribe el documento firmado con una firma (con sus contrafirmas): la firma sola si es enveloping
	 * o detached externa (o los datos no son XML); si no, el documento original con la firma en su sitio
	 * (la sustituye si ya est&aacute; o la a&ntilde;ade al nodo destino o al elemento ra&iacute;z).
	 *
	 * @param parsed Par&aacute;metros de la firma
	 * @param df Datos del documento (codificaci&oacute;n)
	 * @param sDoc Documento XAdES
	 * @param sig Firma
	 * @param encoding Codificaci&oacute;n si df no la indica
	 * @param dataType 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Documento firmado, sin declaraci&oacute;n XML
	 * @throws IOException Si no se puede escribir
	 * @throws DigiDocException Si la firma no se puede escribir
	 */
	public static String writeSignedDocument(ParamsSignXAdESParsedInfo parsed, DataFile df, SignedDoc sDoc, SignatureType sig, String encoding,
			long dataType) throws IOException, DigiDocException {
		Element sigEl = SignedDoc.toElement(sig, dataType);
		int signType = (parsed.getSignType() == null) ? 0 : parsed.getSignType().intValue();
		Document doc = sDoc.getOriginalDocument();
		if (signType == 1 || signType == 3 || doc == null) {
			log.writeTrace(30, "Documento firmado: la firma " + sig.getId());
			return XMLUtil.nodeToStringExactly(sigEl);
		}
		Node imported = doc.importNode(sigEl, true);
		Element existing = XMLUtil.getElementById(doc, sig.getId());
		if (existing != null) {
			existing.getParentNode().replaceChild(imported, existing);
		} else {
			Node[] parents = parsed.getParentNodeToInsert();
			Node parent = (parents != null && parents.length > 0 && parents[0] != null) ? parents[0] : doc.getDocumentElement();
			parent.appendChild(imported);
		}
		String codepage = (df != null && df.getCodepage() != null) ? df.getCodepage() : encoding;
		log.writeTrace(30, "Documento firmado (" + codepage + ") con la firma " + sig.getId());
		return XMLUtil.nodeToStringExactly(doc);
	}

	/**
	 * Indica si una referencia es a los datos firmados (no a las propiedades firmadas, al KeyInfo ni a
	 * la firma refrendada).
	 */
	private static boolean isDataReference(ReferenceType ref, SignatureType sig, long dataType) {
		String type = ref.getType();
		if (ref.getURI() != null && sig.getKeyInfo() != null && sig.getKeyInfo().getId() != null && ref.getURI().equals("#" + sig.getKeyInfo().getId()))
			return false;
		return type == null
				|| !(type.equals(XMLUtil.getXAdESSPEtsiNamespace(Long.valueOf(dataType))) || type.endsWith("#SignedProperties") || SignedDoc.COUNTERSIGNED_SIGNATURE_TYPE
						.equals(type));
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
}
