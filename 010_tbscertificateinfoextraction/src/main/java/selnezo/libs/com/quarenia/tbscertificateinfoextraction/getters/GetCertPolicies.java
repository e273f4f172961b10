package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.util.ArrayList;
import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.smimeattributes.PolicyInformation;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate;

/**
 * Extracción de un array con todas las políticas
 */
public class GetCertPolicies implements Getter {
    /**
     * Constante que indica la extensión de políticas del certificado
     */
    public static final String CERT_POLICIES_EXT = "2.5.29.32";

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        ArrayList polizas = null;
        // The result is one string with all policy identifiers joined by commas, so an empty list
        // gives one empty string rather than an empty array.
        String[] polizasValues = { "" };
        if (extract != null && extract instanceof ArrayList) {
            polizas = (ArrayList) extract;

            for (int i = 0; i < polizas.size(); i++) {
                if (i > 0) {
                    polizasValues[0] += ",";
                }
                // Every element must be a PolicyInformation; any other element type throws
                // ClassCastException.
                polizasValues[0] += ((PolicyInformation) polizas.get(i)).getPolicyIdentifier();
            }
        }
        else {
            // Null or non-ArrayList input gives null, not an empty array.
            return null;
        }
        return polizasValues;
    }

    /**
     * Función de extracción de extensión del certificado
     *
     * @param cert Certificado de donde extraer la información
     * @param extName Nombre de la extensión a extraer
     * @return Extensión del certificado extraida
     */
    public Object extractExtension(java.security.cert.X509Certificate cert, String extName) {
        // Only the policies OID is decoded; any other OID returns the raw DER bytes from
        // getExtensionValue, or null when the extension is absent.
        if (CERT_POLICIES_EXT.equals(extName)) {
            return X509Certificate.getCertificatePolicies(cert);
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
        // Policies have no sub-fields, so navigation always stops here.
        return null;
    }
}
