package selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.DigiDocFactory;

/**
 * Lee documentos firmados con XAdES (1.2.2 o 1.3.2) en el modelo {@link SignedDoc}: el documento
 * (DOM), sus firmas en el orden del documento (las contrafirmas tras la firma que refrendan, con su
 * nivel de anidamiento) pasadas al modelo JAXB, los prefijos que usa y su codificaci&oacute;n.
 */
public class SAXDigiDocFactory implements DigiDocFactory {

	/** Log */
	private static Log log = UtilLogs.getLog(SAXDigiDocFactory.class);

	/** Error: no se puede analizar el documento */
	public static final int ERR_PARSE_XML = 75;

	/**
	 * Si se comprueba la integridad de la estructura de las firmas al leerlas (identificadores
	 * &uacute;nicos, propiedades dirigidas a su firma y firmadas)
	 */
	private boolean checkIntegrity;

	/**
	 * Crea el lector sin comprobaci&oacute;n de la estructura de las firmas.
	 */
	public SAXDigiDocFactory() {
		this(false);
	}

	/**
	 * Crea el lector.
	 *
	 * @param checkIntegrity Si se comprueba la estructura de las firmas al leerlas (un documento con
	 *            firmas mal formadas da error)
	 */
	public SAXDigiDocFactory(boolean checkIntegrity) {
		this.checkIntegrity = checkIntegrity;
	}

	/**
	 * Lee un documento firmado.
	 *
	 * @param data Documento firmado
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2 (otro valor, el del espacio de nombres del documento)
	 * @param originallySignedData Datos firmados externos (firmas detached) o <code>null</code>
	 * @return Documento le&iacute;do
	 * @throws DigiDocException Si el documento no se puede leer o sus firmas no son correctas
	 * @throws JAXBException Si las firmas no se pueden pasar al modelo
	 */
	public SignedDoc readSignedDoc(byte[] data, long dataType, byte[] originallySignedData) throws DigiDocException, JAXBException {
		return read(null, data, null, dataType, originallySignedData);
	}

	/**
	 * Lee un documento firmado de un stream (se lee hasta el final).
	 *
	 * @param is Stream con el documento firmado
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2 (otro valor, el del espacio de nombres del documento)
	 * @return Documento le&iacute;do
	 * @throws DigiDocException Si el documento no se puede leer o sus firmas no son correctas
	 * @throws JAXBException Si las firmas no se pueden pasar al modelo
	 */
	public SignedDoc readSignedDoc(InputStream is, long dataType) throws DigiDocException, JAXBException {
		return read(null, readAll(is), null, dataType, null);
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.DigiDocFactory#readSignedDoc(byte[], java.lang.String, long)
	 */
	public SignedDoc readSignedDoc(byte[] data, String digestAlgorithmNameSpace, long dataType) throws DigiDocException, JAXBException {
		return read(null, data, digestAlgorithmNameSpace, dataType, null);
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.DigiDocFactory#readSignedDoc(selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc, java.lang.String, java.io.InputStream, long)
	 */
	public SignedDoc readSignedDoc(SignedDoc signedDoc, String digestAlgorithmNameSpace, InputStream is, long dataType) throws DigiDocException,
			JAXBException {
		return read(signedDoc, readAll(is), digestAlgorithmNameSpace, dataType, null);
	}

	/**
	 * Lee un documento firmado.
	 */
	private SignedDoc read(SignedDoc target, byte[] data, String digestAlgorithmNameSpace, long dataType, byte[] originallySignedData)
			throws DigiDocException {
		log.writeTrace(20, "Entrando en readSignedDoc");
		if (data == null || data.length == 0)
			throw new DigiDocException(ERR_PARSE_XML, "No hay documento firmado que leer", null);

		String encoding = XMLUtil.getEncoding(data, "UTF-8");
		Document doc;
		try {
			doc = XMLUtil.doInputSourceParse(XMLUtil.getDOMParser(), new ByteArrayInputStream(data), encoding);
		} catch (Exception e) {
			throw new DigiDocException(ERR_PARSE_XML, "Error analizando el documento firmado: " + e.getMessage(), e);
		}

		// Version de XAdES: la pedida o la del documento
		if (dataType != 5L && dataType != 10L) {
			String text;
			try {
				text = new String(data, encoding);
			} catch (IOException e) {
				text = new String(data);
			}
			dataType = (text.indexOf(XMLConstants.XADES_1_3_2_NAMESPACE) >= 0) ? 10L : 5L;
		}
		String xadesNs = XMLUtil.getXAdESEtsiNamespace(dataType);

		SignedDoc signedDoc = (target != null) ? target : new SignedDoc(SignedDoc.FORMAT_DIGIDOC_XML, "1.3", 1, Long.valueOf(dataType));
		signedDoc.setEncoding(encoding);
		signedDoc.setOriginalDocument(doc);
		signedDoc.setDigestAlgorithmNameSpace(digestAlgorithmNameSpace);
		signedDoc.setOriginallySignedData(originallySignedData);

		NodeList nodes = doc.getElementsByTagNameNS(SignedDoc.XMLDSIG_NS, "Signature");
		Set ids = new HashSet();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element sigEl = (Element) nodes.item(i);
			int level = 0;
			for (Node n = sigEl.getParentNode(); n != null; n = n.getParentNode()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && "Signature".equals(n.getLocalName()) && SignedDoc.XMLDSIG_NS.equals(n.getNamespaceURI()))
					level++;
			}
			SignatureType sig = SignedDoc.unmarshalSignature(sigEl);
			SignatureTypeImpl impl = (SignatureTypeImpl) sig;
			String prefixXMLSig = (sigEl.getPrefix() == null) ? "" : sigEl.getPrefix();
			Element qp = findQualifyingProperties(sigEl, xadesNs);
			String prefixXades = (qp == null) ? signedDoc.getPrefixXades() : ((qp.getPrefix() == null) ? "" : qp.getPrefix());
			impl.setPrefixXMLDSig(prefixXMLSig);
			impl.setPrefixXades(prefixXades);
			impl.setNestedLevel(level);
			impl.setPrefixNamespaceHashtable(XMLUtil.getHierachyNamespaces(doc, sigEl));
			if (i == 0) {
				signedDoc.setPrefixXMLSig(prefixXMLSig);
				signedDoc.setPrefixXades(prefixXades);
			}
			if (checkIntegrity)
				checkSignature(sig, qp, ids);
			signedDoc.addSignature(sig, level);
			log.writeTrace(30, "Firma leida: " + sig.getId() + " (nivel " + level + ")");
		}
		log.writeTrace(20, "Saliendo de readSignedDoc: " + signedDoc.countSignatures() + " firmas");
		return signedDoc;
	}

	/**
	 * Comprueba la estructura de una firma: identificador &uacute;nico, SignatureValue y propiedades XAdES
	 * dirigidas a la firma y firmadas (los datos firmados no se comprueban: pueden no estar en el
	 * documento, como en las firmas por bloques).
	 */
	private static void checkSignature(SignatureType sig, Element qp, Set ids) throws DigiDocException {
		String id = sig.getId();
		if (id == null || id.length() == 0)
			throw new DigiDocException(SignedDoc.ERR_SIGNATURE_STRUCTURE, "Firma sin identificador", null);
		if (!ids.add(id))
			throw new DigiDocException(SignedDoc.ERR_SIGNATURE_STRUCTURE, "Identificador de firma repetido: " + id, null);
		if (sig.getSignedInfo() == null || sig.getSignatureValue() == null)
			throw new DigiDocException(SignedDoc.ERR_SIGNATURE_STRUCTURE, "La firma " + id + " no tiene SignedInfo o SignatureValue", null);
		List refs = sig.getSignedInfo().getReference();
		if (qp == null)
			return;
		if (!("#" + id).equals(qp.getAttribute("Target")))
			throw new DigiDocException(SignedDoc.ERR_SIGNATURE_STRUCTURE, "Las QualifyingProperties no son de la firma " + id, null);
		Element sp = null;
		for (Node n = qp.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && "SignedProperties".equals(n.getLocalName()))
				sp = (Element) n;
		}
		boolean signed = false;
		for (int r = 0; sp != null && r < refs.size(); r++)
			signed |= ("#" + sp.getAttribute("Id")).equals(((ReferenceType) refs.get(r)).getURI());
		if (!signed)
			throw new DigiDocException(SignedDoc.ERR_SIGNATURE_STRUCTURE, "La firma " + id + " no firma sus SignedProperties", null);
	}

	/**
	 * Busca las QualifyingProperties de una firma (hijas de sus ds:Object).
	 */
	private static Element findQualifyingProperties(Element sigEl, String xadesNs) {
		for (Node n = sigEl.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE || !"Object".equals(n.getLocalName()) || !SignedDoc.XMLDSIG_NS.equals(n.getNamespaceURI()))
				continue;
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE && "QualifyingProperties".equals(c.getLocalName()) && xadesNs.equals(c.getNamespaceURI()))
					return (Element) c;
			}
		}
		return null;
	}

	/**
	 * Lee un stream hasta el final.
	 */
	private static byte[] readAll(InputStream is) throws DigiDocException {
		if (is == null)
			throw new DigiDocException(ERR_PARSE_XML, "No hay documento firmado que leer", null);
		try {
			return is.readAllBytes();
		} catch (IOException e) {
			throw new DigiDocException(ERR_PARSE_XML, "Error leyendo el documento firmado: " + e.getMessage(), e);
		}
	}
}
