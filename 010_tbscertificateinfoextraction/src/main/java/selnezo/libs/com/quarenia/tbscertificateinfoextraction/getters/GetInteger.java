package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;

/**
 * Extracción de enteros.
 */
public class GetInteger implements Getter {
    /**
     * Obtiene el valor final del campo extraído del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        // With no field, the value is always rendered in hex with padding.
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
        return null;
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
        BigInteger integer = null;
        boolean pad = true;
        int radix = 16;
        String[] out = { "" };
        // Anything other than a BigInteger gives null.
        if (child == null || !(child instanceof BigInteger)) {
            return null;
        }
        else {
            integer = (BigInteger) child;
        }
        // A numeric field selects the radix and turns padding off. A non-numeric field falls back
        // to padded hex.
        if (field != null && !"".equals(field)) {
            try {
                radix = Integer.parseInt(field);
                pad = false;
            } catch (NumberFormatException ex) {
                pad = true;
                radix = 16;
            }
        }
        // BigInteger.toString uses radix 10 when the radix is outside 2..36.
        out[0] = integer.toString(radix);
        // Odd-length hex is padded to whole bytes, so 255 gives "ff" and 4095 gives "0fff".
        if (pad && (out[0].length() % 2 == 1)) {
            out[0] = "0" + out[0];
        }
        return out;
    }
}
