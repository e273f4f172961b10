package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate;

/**
 * Extracción de los usos extendidos de clave
 */
public class GetExtendedKeyUsage implements Getter {
    /**
     * OID de la extensión Extended Key Usage.
     */
    public static final String EXTENDED_KEY_USAGE_EXT = "2.5.29.37";

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        String[] eku = null;
        String[] ekuValues = { "" };
        // extract must be a String[]. Null or empty input gives an empty array rather than null.
        if ((eku = (String[]) extract) != null && eku.length > 0) {
            for (int i = 0; i < eku.length; i++) {
                if (i > 0) {
                    ekuValues[0] += ",";
                }
                // Values are joined with bare commas, so {"x","y"} becomes "x,y".
                ekuValues[0] += eku[i];
            }
        }
        else {
            return new String[0];
        }
        return ekuValues;
    }

    /**
     * Función de extracción de extensión del certificado
     *
     * @param cert Certificado de donde extraer la información
     * @param extName Nombre de la extensión a extraer
     * @return Extensión del certificado extraida
     */
    public Object extractExtension(java.security.cert.X509Certificate cert, String extName) {
        // Only the extended key usage OID is decoded; other OIDs return the raw extension bytes.
        if (EXTENDED_KEY_USAGE_EXT.equals(extName)) {
            return X509Certificate.getExtendedKeyUsage(cert);
        }
        else {
            return cert.getExtensionValue(extName);
        }
    }

    /**
     * Función de busqueda de un campo en un certificado
     *
     * @param child Información extraida de certificado
     * @param field Nombre del campo a extraer
     * @param campExpr Expresión del campo
     * @return Extracción realizada y tratada, puede ser null
     */
    public Object next(Object child, String field, StringTokenizer campExpr) {
        // Extended key usage has no sub-fields to navigate.
        return null;
    }
}
