package selnezo.libs.com.quarenia.tbscertificateinfoextraction;

import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * Extractor de un tipo de dato del certificado (DN, fecha, entero, extension...).
 *
 * CertificateInfoExtractor recorre la expresion de un campo (tokens separados por '|'):
 * obtiene el objeto inicial (o la extension con extractExtension), llama a next con cada
 * token siguiente y, cuando no quedan tokens, obtiene el valor final con end.
 */
public interface Getter {

	/**
	 * Obtiene el valor final del campo extraido del certificado
	 *
	 * @param extract Objeto extraido del campo del certificado
	 * @return Valor final del campo extraido, puede ser null
	 */
	public String[] end(Object extract);

	/**
	 * Función de extracción de extensión del certificado
	 *
	 * @param cert Certificado de donde extraer la información
	 * @param extName OID de la extensión a extraer
	 * @return Extensión del certificado extraida, puede ser null
	 */
	public Object extractExtension(X509Certificate cert, String extName);

	/**
	 * Función de búsqueda de un campo en la información extraida. Puede consumir más
	 * tokens de la expresión (por ejemplo el nº de aparición de un campo del DN). Si
	 * devuelve un String[] es ya el valor final del campo.
	 *
	 * @param child Información extraida de certificado
	 * @param field Nombre del campo a extraer (token actual de la expresión)
	 * @param campExpr Resto de la expresión del campo
	 * @return Extracción realizada y tratada, puede ser null
	 */
	public Object next(Object child, String field, StringTokenizer campExpr);
}
