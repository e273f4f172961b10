package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Util;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Attribute;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support.AttributeValue;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Extracción de un array con todos los atributos.
 */
public class GetSubjectDirAtts implements Getter {
    /**
     * Constante que indica la extensión de atributos
     */
    public static final String CERT_SUBJECTDIRATTS_EXT = "2.5.29.9";

    /** Manejador del Log */
    private static final Log log = Util.getLog(GetSubjectDirAtts.class);

    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Objeto extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        ArrayList extensiones = null;
        String[] returnValue = { "" };
        // The result lists the attribute types joined by commas; null or non-ArrayList input gives
        // null.
        if (extract != null && extract instanceof ArrayList) {
            extensiones = (ArrayList) extract;

            for (int i = 0; i < extensiones.size(); i++) {
                if (i > 0) {
                    returnValue[0] += ",";
                }
                returnValue[0] += ((Attribute) extensiones.get(i)).getType();
            }
        }
        else {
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
        // Only the subject directory attributes OID is decoded; other OIDs return the raw
        // extension bytes.
        if (CERT_SUBJECTDIRATTS_EXT.equals(extName)) {
            return X509Certificate.getDirectoryAttributes(cert);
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
        ArrayList attributes = null;
        Attribute att = null;
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler comp = null;
        if (child != null && child instanceof ArrayList) {
            attributes = (ArrayList) child;

            for (int i = 0; i < attributes.size(); i++) {
                Attribute attrib = (Attribute) attributes.get(i);
                // Only the first attribute whose type equals field is taken. A null field never
                // matches, which leaves att null.
                if (attrib.getType().equals(field)) {
                    att = attrib;
                    break;
                }
            }
        }
        else {
            return null;
        }
        // Only this attribute type is decoded further; any other match is returned as the
        // Attribute itself.
        if (att != null && att.getType().equals("1.3.6.1.5.5.7.9.1")) {
            // Only the first value of the attribute is read.
            AttributeValue attValue = (AttributeValue) att.getValues().get(0);
            if (attValue == null) {
                return null;
            }
            try {
                comp = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(
                        new ByteArrayInputStream(attValue.getEncoded()));

                // The value is parsed as a GeneralizedTime and returned as a Date.
                return comp.GeneralizedTime().getDate();
            } catch (IOException ex) {
                // Error al obtener la fecha.
                log.writeTrace(10,
                               "Error obteniendo fecha: " + ex.getMessage());
                // Read errors are logged before returning null, while a value that is not a
                // GeneralizedTime returns null silently.
                log.writeTrace(20, TBSException.getStackTrace(ex));

                return null;
            } catch (ParseError ex) {
                //No es una fecha
                return null;
            }
        }
        else {
            // This returns the matched Attribute, or null when no attribute matched.
            return att;
        }
    }
}
