package selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.Getter;

/**
 * Extracción de fechas
 */
public class GetDate implements Getter {
    /**
     * Obtiene el valor final del campo extraido del certificado
     *
     * @param extract Valor extraido del campo del certificado
     * @return Valor final del campo extraido
     */
    public String[] end(Object extract) {
        Date date = null;
        // Null input gives null.
        if (extract == null) {
            return null;
        }
        else {
            date = (Date) extract;
        }
        return new String[] { formatDate(date) };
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
     * @param campExpr Expresion del campo
     * @return Extracción realizada y tratada, puede ser null
     */
    public Object next(Object child, String field, StringTokenizer campExpr) {
        Date date = null;
        DateFormat formatter = null;
        if (child == null) {
            return null;
        }
        else {
            date = (Date) child;
        }
        if (field != null && !field.equals("")) {
            // "UTC" is shorthand for a compact pattern ending in a literal Z.
            if ("UTC".equals(field)) {
                field = "yyyyMMddHHmmss'Z'";
            }
            formatter = new SimpleDateFormat(field);
            // Only patterns ending in a quoted 'Z' are formatted in UTC; any other pattern uses
            // the JVM default zone. An invalid pattern makes SimpleDateFormat throw
            // IllegalArgumentException.
            if (field.endsWith("'Z'")) formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new String[] { formatter.format(date) };
        }
        else {
            // A null or empty field falls back to the default format.
            return new String[] { formatDate(date) };
        }
    }

    /**
     * Formatea una fecha en UTC seguida del desfase horario local.
     *
     * @param date La fecha que se desea formatear.
     * @return La fecha transformada en string.
     */
    private static String formatDate(Date date) {
        String dateStr = "";
        SimpleDateFormat zoneSdf = new SimpleDateFormat("Z");
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date and time digits are printed in UTC.
        dateSdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
        dateStr = dateSdf.format(date);
        // The offset is taken from the JVM default zone at that instant, not from the UTC
        // formatter.
        String offset = zoneSdf.format(date);
        // The offset is split after the sign and hours, so "+0100" becomes "+01:00", giving
        // "yyyy-MM-dd HH:mm:ss+01:00".
        offset = (String) offset.subSequence(0, 3) + ":" +
            (String) offset.subSequence(3, offset.length());
        dateStr += offset;
        return dateStr;
    }
}
