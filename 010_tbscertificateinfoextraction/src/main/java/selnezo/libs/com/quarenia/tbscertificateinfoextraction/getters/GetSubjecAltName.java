package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.util.StringTokenizer;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Util;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate;
import selnezo.libs.com.quarenia.tbscrypto.security.X509.X500Name;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Extracción de campos de SubjectAltName
 */

public class GetSubjecAltName implements Getter {
    /**
     * Constante de extension SubjectAltName
     */
    public static final String SubAltNames = "2.5.29.17";

    /**
     * Constante de la extension SubjectAltName antigua
     */
    public static final String OldSubAltNames = "2.5.29.7";

    /** Manejador del log */
    private static final Log log = Util.getLog(GetSubjecAltName.class);

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        String[] returnValue = { "" };
        if (extract == null) {
            return null;
        }
        // Each GeneralName is rendered as type=value, and entries are joined with ", ".
        if (extract instanceof java.util.Vector) {
            // Un Vector con varios nombres
            Vector names = (Vector) extract;
            for (int i = 0; i < names.size(); i++) {
                GeneralName name = (GeneralName) names.elementAt(i);
                if (i > 0) {
                    returnValue[0] += ", ";
                }
                returnValue[0] += name.getStringType() + "=" + name.toString();
            }
        }
        else {
            // Any input other than a Vector gives null.
            return null;
        }
        return returnValue;
    }

    /**
     * Función de extracción de extensión del certificado
     *
     * @param cert Certificado de donde extraer la información
     * @param extName Nombre de la extensión a extraer
     * @return Extensión del certificado extraida
     */
    public Object extractExtension(java.security.cert.X509Certificate cert, String extName) {
        // The current and the old SubjectAltName OIDs are decoded the same way.
        if (SubAltNames.equals(extName) || OldSubAltNames.equals(extName)) {
            return X509Certificate.getSubjectAlternativeName(cert);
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
    public Object next(Object child, String field, StringTokenizer campExpr) {
        if (child == null) {
            return null;
        }
        // child must be a Vector of GeneralName.
        Vector extractn = (Vector) child;

        for (int i = 0; i < extractn.size(); i++) {
            GeneralName name = (GeneralName) extractn.get(i);
            // Only the first entry whose type string equals field exactly is used; later entries
            // of the same type are ignored. A null field never matches.
            if (name.getStringType().equals(field)) {
                try {
                    // Tipo 4: directoryName
                    if (name.getType() == 4) {
                        // A directoryName is returned as an X500Name built from its value.
                        return new X500Name(name.getName());
                    }
                } catch (Exception e) {
                    // No ha sido posible obtener el GeneralName como un X500Name
                    log.writeTrace(10,
                                   "Error obteniendo GeneralName: " +
                                   e.getMessage());
                    log.writeTrace(20,
                                   TBSException.getStackTrace(e));
                }
                // Other types, or a directoryName that failed to convert, return the raw getName()
                // value.
                return name.getName();
            }
        }
        // No entry of the requested type gives null.
        return null;
    }
}
