package selnezo.libs.com.quarenia.tbscertificateinfoextraction;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetCertPolicies;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetDN;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetDate;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetExtendedKeyUsage;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetInteger;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetKeyUsage;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetSubjecAltName;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.getters.GetSubjectDirAtts;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Constants;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Extracción de campos de un certificado mediante expresiones de campo.
 *
 * Una expresión son tokens separados por '|' (ver util.Constants): el primero indica el
 * dato del certificado ("Subject", "Issuer", "SerialNumber", "NotBefore", "NotAfter" o
 * "Extension" seguido del OID de la extensión) y los siguientes se van pasando al Getter
 * correspondiente, p.ej. "Subject|OU|2" (segunda OU del sujeto), "NotAfter|UTC",
 * "Extension|2.5.29.15|MAP" o "Extension|2.5.29.9|1.3.6.1.5.5.7.9.1|UTC".
 */
public class CertificateInfoExtractor {

	/** Log */
	private static Log log = Util.getLog(CertificateInfoExtractor.class);

	/** Separador de los tokens de una expresión de campo */
	public static final String SEPARATOR = "|";

	/** Primer token: DN del sujeto */
	public static final String SUBJECT = "Subject";

	/** Primer token: DN del emisor */
	public static final String ISSUER = "Issuer";

	/** Primer token: número de serie del certificado */
	public static final String SERIAL_NUMBER = "SerialNumber";

	/** Primer token: inicio de validez */
	public static final String NOT_BEFORE = "NotBefore";

	/** Primer token: fin de validez */
	public static final String NOT_AFTER = "NotAfter";

	/** Primer token: extensión, el siguiente token es su OID */
	public static final String EXTENSION = "Extension";

	/**
	 * Palabras clave de los atributos del DN que no son de RFC 1779, con los nombres que
	 * usan las expresiones de campo (Subject|T, Subject|EmailAddress, ...)
	 */
	private static final Map DN_KEYWORDS = new HashMap();

	/** Getter de cada extensión, por OID */
	private static final Hashtable EXTENSION_GETTERS = new Hashtable();

	static {
		DN_KEYWORDS.put("2.5.4.12", "T");
		DN_KEYWORDS.put("2.5.4.5", "SERIALNUMBER");
		DN_KEYWORDS.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
		DN_KEYWORDS.put("2.5.4.42", "GIVENNAME");
		DN_KEYWORDS.put("2.5.4.4", "SURNAME");
		DN_KEYWORDS.put("2.5.4.43", "INITIALS");
		DN_KEYWORDS.put("2.5.4.44", "GENERATION");
		DN_KEYWORDS.put("2.5.4.46", "DNQUALIFIER");
		DN_KEYWORDS.put("0.9.2342.19200300.100.1.25", "DC");
		DN_KEYWORDS.put("0.9.2342.19200300.100.1.1", "UID");

		EXTENSION_GETTERS.put(GetKeyUsage.KEY_USAGE_EXT, new GetKeyUsage());
		EXTENSION_GETTERS.put(GetExtendedKeyUsage.EXTENDED_KEY_USAGE_EXT, new GetExtendedKeyUsage());
		EXTENSION_GETTERS.put(GetSubjecAltName.SubAltNames, new GetSubjecAltName());
		EXTENSION_GETTERS.put(GetSubjecAltName.OldSubAltNames, new GetSubjecAltName());
		EXTENSION_GETTERS.put(GetCertPolicies.CERT_POLICIES_EXT, new GetCertPolicies());
		EXTENSION_GETTERS.put(GetSubjectDirAtts.CERT_SUBJECTDIRATTS_EXT, new GetSubjectDirAtts());
	}

	/**
	 * Obtiene los valores de los campos indicados.
	 *
	 * @param cert Certificado del que se leen los campos
	 * @param fields Campos a leer, uno por fila: {descripción, expresión} (como las filas de
	 *        getFieldsDescriptions) o solo {expresión}
	 * @param options Opción de cada campo (misma posición que su fila en fields), añadida como
	 *        último token de su expresión: formato de fecha ("UTC" o patrón de SimpleDateFormat),
	 *        base del entero, "MAP", nº de aparición en el DN... Puede ser null, y cada opción
	 *        null o vacía
	 * @return Una fila por campo: [0] la descripción (String), [1] los valores (String[]), null
	 *         si el campo no se reconoce o no se encuentra en el certificado
	 */
	public Object[][] getField(X509Certificate cert, String[][] fields, String[] options) {
		if (cert == null) {
			throw new IllegalArgumentException("No se ha indicado el certificado");
		}
		if (fields == null) {
			return new Object[0][2];
		}
		Object[][] result = new Object[fields.length][2];
		for (int i = 0; i < fields.length; i++) {
			String[] row = fields[i];
			if (row == null || row.length == 0) {
				continue;
			}
			String expression = row.length > 1 ? row[1] : row[0];
			if (expression != null && options != null && i < options.length && options[i] != null
					&& options[i].length() > 0) {
				expression += SEPARATOR + options[i];
			}
			result[i][0] = row[0];
			result[i][1] = getField(cert, expression);
			log.writeTrace(30, "Campo " + expression + ": "
					+ (result[i][1] == null ? "null" : ((String[]) result[i][1]).length + " valores"));
		}
		return result;
	}

	/**
	 * Obtiene los valores de un campo.
	 *
	 * @param cert Certificado del que se lee el campo
	 * @param expression Expresión del campo
	 * @return Valores del campo, null si no se reconoce la expresión o el campo no está
	 */
	private String[] getField(X509Certificate cert, String expression) {
		if (expression == null) {
			return null;
		}
		StringTokenizer campExpr = new StringTokenizer(expression, SEPARATOR);
		if (!campExpr.hasMoreTokens()) {
			return null;
		}
		String first = campExpr.nextToken();
		Getter getter;
		Object value;
		if (SUBJECT.equalsIgnoreCase(first)) {
			getter = new GetDN();
			value = toPrincipal(cert.getSubjectX500Principal());
		}
		else if (ISSUER.equalsIgnoreCase(first)) {
			getter = new GetDN();
			value = toPrincipal(cert.getIssuerX500Principal());
		}
		else if (SERIAL_NUMBER.equalsIgnoreCase(first)) {
			getter = new GetInteger();
			value = cert.getSerialNumber();
		}
		else if (NOT_BEFORE.equalsIgnoreCase(first)) {
			getter = new GetDate();
			value = cert.getNotBefore();
		}
		else if (NOT_AFTER.equalsIgnoreCase(first)) {
			getter = new GetDate();
			value = cert.getNotAfter();
		}
		else if (EXTENSION.equalsIgnoreCase(first) && campExpr.hasMoreTokens()) {
			String oid = campExpr.nextToken();
			getter = (Getter) EXTENSION_GETTERS.get(oid);
			if (getter == null) {
				log.writeTrace(20, "Extension no soportada: " + oid);
				return null;
			}
			value = getter.extractExtension(cert, oid);
		}
		else {
			log.writeTrace(20, "Campo no reconocido: " + expression);
			return null;
		}

		while (campExpr.hasMoreTokens()) {
			value = getter.next(value, campExpr.nextToken(), campExpr);
			if (value == null || value instanceof String[]) {
				return (String[]) value;
			}
			if (value instanceof String) {
				return new String[] { (String) value };
			}
			getter = getGetter(value, getter);
		}
		return getter.end(value);
	}

	/**
	 * Getter que sigue con un valor intermedio, según su tipo (p.ej. el directoryName de
	 * SubjectAltName se trata como un DN y la fecha de nacimiento como una fecha)
	 *
	 * @param value Valor intermedio
	 * @param current Getter que lo ha obtenido, se sigue con él si el tipo no es otro
	 * @return Getter para el valor
	 */
	private static Getter getGetter(Object value, Getter current) {
		if (value instanceof Principal) {
			return new GetDN();
		}
		if (value instanceof Date) {
			return new GetDate();
		}
		if (value instanceof BigInteger) {
			return new GetInteger();
		}
		if (value instanceof boolean[]) {
			return new GetKeyUsage();
		}
		if (value instanceof Vector) {
			return new GetSubjecAltName();
		}
		return current;
	}

	/**
	 * DN en formato RFC 1779 ("CN=..., OU=..., C=..."), el que lee GetDN, sea cual sea la
	 * implementación del certificado
	 *
	 * @param name Nombre X.500
	 * @return Principal cuyo getName() es el DN
	 */
	private static Principal toPrincipal(X500Principal name) {
		final String dn = name.getName(X500Principal.RFC1779, DN_KEYWORDS);
		return new Principal() {
			public String getName() {
				return dn;
			}

			public String toString() {
				return dn;
			}
		};
	}

	/**
	 * Descripciones de los campos que se pueden leer
	 *
	 * @return Parejas {descripción, expresión del campo}
	 * @throws Throwable si no se pueden leer de util.Constants
	 */
	public static String[][] getFieldsDescriptions() throws Throwable {
		return Constants.getFieldsDescriptions();
	}
}
