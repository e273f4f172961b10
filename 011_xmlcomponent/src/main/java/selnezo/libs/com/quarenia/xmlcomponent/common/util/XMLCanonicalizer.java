package selnezo.libs.com.quarenia.xmlcomponent.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;

import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;

/**
 * Forma can&oacute;nica de documentos XML.
 */
public class XMLCanonicalizer {

	/**
	 * Obtiene el documento en forma can&oacute;nica (Canonical XML 1.0 con comentarios). Si se indica la
	 * codificaci&oacute;n en la que se va a guardar el texto, se antepone la declaraci&oacute;n XML con
	 * ella (la forma can&oacute;nica no la tiene y, sin ella, el documento se leer&iacute;a como UTF-8).
	 *
	 * @param document Documento
	 * @param encoding Codificaci&oacute;n con la que se va a guardar el texto (<code>null</code> UTF-8, sin declaraci&oacute;n)
	 * @return Documento en forma can&oacute;nica
	 * @throws XMLComponentException Si no se puede obtener la forma can&oacute;nica
	 */
	public static String canonicalizeXML(Document document, String encoding) {
		if (!Init.isInitialized())
			Init.init();
		byte[] c14n;
		try {
			c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS).canonicalizeSubtree(document);
		} catch (Exception e) {
			throw new XMLComponentException("Error obteniendo la forma canonica del documento: " + e.getMessage(), e);
		}
		String text = new String(c14n, StandardCharsets.UTF_8);
		if (encoding == null || encoding.length() == 0)
			return text;
		return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + text;
	}
}
