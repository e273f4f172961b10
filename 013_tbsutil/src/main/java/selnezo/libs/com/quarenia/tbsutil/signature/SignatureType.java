package selnezo.libs.com.quarenia.tbsutil.signature;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

/**
 * Deteccion del tipo de una firma XML a partir de sus datos
 */
public class SignatureType {

	/** Firma XMLDSig */
	private static final String XMLDSIG = "XMLDSIG";
	/** Firma XAdES */
	private static final String XADES = "XADES";
	/** Documento XML sin firmas */
	private static final String NOSIGNED = "NOSIGNED";
	/** Datos que no son Base64 o no son un documento XML */
	private static final String FAILED = "FAILED";

	/**
	 * Obtener el tipo de firma de unos datos: "XADES" si alguna de las firmas de
	 * primer nivel (ds:Signature no anidada en otra) es XAdES, "XMLDSIG" si las
	 * hay y ninguna es XAdES, "NOSIGNED" si el XML no contiene firmas y "FAILED"
	 * si los datos no son Base64 o no son un documento XML.
	 *
	 * @param signatureBase64 Datos (la firma) en Base64
	 * @return XMLDSIG, XADES, NOSIGNED o FAILED
	 */
	public static String getSignatureType(String signatureBase64) {
		byte[] data;
		try {
			data = BASE64Decoder.decode(signatureBase64);
		} catch (IllegalArgumentException e) {
			return FAILED;
		}
		if (data == null || data.length == 0)
			return FAILED;

		Document doc;
		try {
			doc = SignatureTypeGetter.parse(new InputSource(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			return FAILED;
		}

		NodeList signatures = doc.getElementsByTagNameNS(SignatureTypeGetter.XMLDSIG_NS, "Signature");
		boolean signed = false;
		for (int i = 0; i < signatures.getLength(); i++) {
			Element signature = (Element) signatures.item(i);
			if (SignatureTypeGetter.isNested(signature))
				continue;
			signed = true;
			if (SignatureTypeGetter.isXAdES(doc, signature))
				return XADES;
		}
		return signed ? XMLDSIG : NOSIGNED;
	}
}
