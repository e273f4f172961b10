package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;

/**
 * Extracción del Key Usage.
 */
public class GetKeyUsage implements Getter {
    /**
     * Extensión OID del KeyUsage
     */
    public static final String KEY_USAGE_EXT = "2.5.29.15";

    /**
     * Key Usages sin traducir
     */
    public static final String[] KEY_USAGES =
        { "digitalSignature", "nonRepudiation", "keyEncipherment",
                "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
                "encipherOnly", "decipherOnly" };

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {

        return (String[]) next(extract, null, null);
    }

    /**
     * Función de extracción de extensión del certificado
     *
     * @param cert Certificado de donde extraer la información
     * @param extName Nombre de la extensión a extraer
     * @return Extensión del certificado extraida
     */
    public Object extractExtension(X509Certificate cert, String extName) {
        if (KEY_USAGE_EXT.equals(extName)) {
            // getKeyUsage returns null when the certificate has no key usage extension.
            return cert.getKeyUsage();
        }
        else {
            return cert.getExtensionValue(extName);
        }
    }

    /**
     * Función de búsqueda de un campo en un certificado
     *
     * @param child Información extraida de certificado
     * @param field Nombre del campo a extraer
     * @param campExpr Expresión del campo
     * @return Extracción realizada y tratada, puede ser null
     */
    public Object next(Object child, String field, StringTokenizer campExpr)
    {
        String sep = ",";
        // "MAP" switches the separator to " | ". Any other field, including the null passed from
        // end, keeps ",".
        if ("MAP".equals(field)) {
            sep = " | ";
        }
        String[] keyUsagesValues = { "" };
    	boolean[] keyUsages = null;
        // Null or empty input gives an empty array, not null.
        if ((keyUsages = (boolean[]) child) != null && keyUsages.length > 0) {
            for (int i = 0; i < keyUsages.length; i++) {
                if (keyUsages[i]) {
                    // Separators go only between set bits, so {true,false,true} gives
                    // "digitalSignature,keyEncipherment". With no bits set, the result is one
                    // empty string.
                    if (!keyUsagesValues[0].equals("")) {
                        keyUsagesValues[0] += sep;
                    }
                    // Index i of the array maps to KEY_USAGES[i], following the bit order returned
                    // by getKeyUsage.
                    keyUsagesValues[0] += KEY_USAGES[i];
                }
            }
        }
        else {
            return new String[0];
        }
        return keyUsagesValues;
    }
}
