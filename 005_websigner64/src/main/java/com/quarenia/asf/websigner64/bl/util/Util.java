package com.quarenia.asf.websigner64.bl.util;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.primitive.Name;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Utilidades comunes de WebSigner: textos de error de las operaciones, conversiones entre
 * certificados JSS y JDK, busqueda de certificados, usos de clave, algoritmos, codificaciones,
 * formato de DN y ficheros.
 */
public class Util {

	private static Log log = UtilLogs.getLog(Util.class);

	/* Textos de las excepciones de las operaciones */

	/** El usuario cancelo la operacion (dialogo de PIN o contrasena, login del token...). */
	public static final String OPERATION_CANCELED = "Operation canceled by the user";
	/** El acceso a ficheros locales no esta permitido. */
	public static final String LOCAL_ACCESS_DENIED = "Local access denied: access to local files is not allowed";
	public static final String NULL_DATA_TO_SIGN = "There is no data to sign";
	public static final String NULL_DATA_TO_VERIFY = "There is no data to verify";
	public static final String NULL_DATA_TO_DECRYPT = "There is no data to decrypt";
	public static final String NULL_DETACHED_DATA = "There is no detached data";
	public static final String NULL_DETACHED_DATA_PATH = "There is no path to the detached data";
	public static final String INVALID_FORMAT = "Invalid or unsupported format";
	public static final String CERTIFICATE_NOT_FOUND = "Certificate not found";
	/** Mismo texto que AbstractKeyStore.TOKEN_REMOVED. */
	public static final String TOKEN_REMOVED = "TOKEN REMOVED";
	public static final String NO_SUCH_ALGORITHM_EXCEPTION = "Algorithm not supported";
	public static final String INVALID_KEY_EXCEPTION = "Invalid key";
	public static final String BAD_PADDING_EXCEPTION = "Bad padding in the encrypted data";
	public static final String ILLEGAL_BLOCK_SIZE_EXCEPTION = "Illegal block size of the encrypted data";
	public static final String ILLEGAL_STATE_EXCEPTION = "The cipher is in an illegal state";
	public static final String INVALID_ALGORITHM_PARAMETER_EXCEPTION = "Invalid algorithm parameters";
	public static final String IO_EXCEPTION = "Input/output error";
	public static final String SIGNATURE_EXCEPTION = "Error computing the signature";

	/** Campo de certificado que se devuelve por defecto: el DN del sujeto. */
	public static final String CERTIFICATE_SUBJECT = "Subject";

	private static final String CERTIFICATE_USE_NOT_ALLOWED =
			"The key usage of the certificate does not allow signing";

	/* Formatos de DN (services.util.Constants OUT_*) */
	private static final String DN_JAVA = "Java";
	private static final String DN_MS = "Ms";
	private static final String DN_MS_SP3 = "MsSP3";
	private static final String DN_DEFAULT = "Default";

	private static final String DEFAULT_ENCODING = "ISO-8859-1";
	private static final String DEFAULT_XML_ENCODING = "UTF-8";

	private static final String OID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

	/* OIDs de algoritmos */
	private static final String OID_MD2 = "1.2.840.113549.2.2";
	private static final String OID_MD5 = "1.2.840.113549.2.5";
	private static final String OID_SHA1 = "1.3.14.3.2.26";
	private static final String OID_SHA224 = "2.16.840.1.101.3.4.2.4";
	private static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";
	private static final String OID_SHA384 = "2.16.840.1.101.3.4.2.2";
	private static final String OID_SHA512 = "2.16.840.1.101.3.4.2.3";
	private static final String OID_RSA = "1.2.840.113549.1.1.1";
	private static final String OID_DSA = "1.2.840.10040.4.1";
	private static final String OID_EC = "1.2.840.10045.2.1";

	private static final SecureRandom random = new SecureRandom();

	/** OID de resumen -> nombre JCA del resumen */
	private static final Map<String, String> DIGEST_NAMES = new HashMap<String, String>();
	/** OID de firma -> {nombre JCA, OID del resumen, OID del algoritmo de clave} */
	private static final Map<String, String[]> SIGNATURE_ALGS = new HashMap<String, String[]>();
	/** OID -> nombre natural (cifrado simetrico, resumenes, claves) */
	private static final Map<String, String> NATURAL_NAMES = new HashMap<String, String>();
	/** OID de cifrado simetrico -> tamano de bloque (0: cifrado en flujo, sin IV) */
	private static final Map<String, Integer> BLOCK_SIZES = new HashMap<String, Integer>();
	/** Palabra clave de un atributo de DN (mayusculas) -> OID */
	private static final Map<String, String> DN_KEYWORDS = new HashMap<String, String>();
	/** OID -> palabra clave del formato Java (sun.security.x509.X500Name.toString) */
	private static final Map<String, String> DN_JAVA_KEYWORDS = new HashMap<String, String>();
	/** OID -> palabra clave del formato Microsoft (CryptoAPI, CertNameToStr) */
	private static final Map<String, String> DN_MS_KEYWORDS = new HashMap<String, String>();

	private static final String[] KEY_USAGE_NAMES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	static {
		DIGEST_NAMES.put(OID_MD2, "MD2");
		DIGEST_NAMES.put(OID_MD5, "MD5");
		DIGEST_NAMES.put(OID_SHA1, "SHA1");
		DIGEST_NAMES.put(OID_SHA224, "SHA224");
		DIGEST_NAMES.put(OID_SHA256, "SHA256");
		DIGEST_NAMES.put(OID_SHA384, "SHA384");
		DIGEST_NAMES.put(OID_SHA512, "SHA512");

		SIGNATURE_ALGS.put("1.2.840.113549.1.1.2", new String[] { "MD2withRSA", OID_MD2, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.4", new String[] { "MD5withRSA", OID_MD5, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.5", new String[] { "SHA1withRSA", OID_SHA1, OID_RSA });
		SIGNATURE_ALGS.put("1.3.14.3.2.29", new String[] { "SHA1withRSA", OID_SHA1, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.14", new String[] { "SHA224withRSA", OID_SHA224, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.11", new String[] { "SHA256withRSA", OID_SHA256, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.12", new String[] { "SHA384withRSA", OID_SHA384, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.113549.1.1.13", new String[] { "SHA512withRSA", OID_SHA512, OID_RSA });
		SIGNATURE_ALGS.put("1.2.840.10040.4.3", new String[] { "SHA1withDSA", OID_SHA1, OID_DSA });
		SIGNATURE_ALGS.put("2.16.840.1.101.3.4.3.1", new String[] { "SHA224withDSA", OID_SHA224, OID_DSA });
		SIGNATURE_ALGS.put("2.16.840.1.101.3.4.3.2", new String[] { "SHA256withDSA", OID_SHA256, OID_DSA });
		SIGNATURE_ALGS.put("1.2.840.10045.4.1", new String[] { "SHA1withECDSA", OID_SHA1, OID_EC });
		SIGNATURE_ALGS.put("1.2.840.10045.4.3.1", new String[] { "SHA224withECDSA", OID_SHA224, OID_EC });
		SIGNATURE_ALGS.put("1.2.840.10045.4.3.2", new String[] { "SHA256withECDSA", OID_SHA256, OID_EC });
		SIGNATURE_ALGS.put("1.2.840.10045.4.3.3", new String[] { "SHA384withECDSA", OID_SHA384, OID_EC });
		SIGNATURE_ALGS.put("1.2.840.10045.4.3.4", new String[] { "SHA512withECDSA", OID_SHA512, OID_EC });

		NATURAL_NAMES.put("1.2.840.113549.3.7", "3DES");
		NATURAL_NAMES.put("1.3.14.3.2.7", "DES");
		NATURAL_NAMES.put("1.2.840.113549.3.2", "RC2");
		NATURAL_NAMES.put("1.2.840.113549.3.4", "RC4");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.1", "AES128");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.2", "AES128");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.21", "AES192");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.22", "AES192");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.41", "AES256");
		NATURAL_NAMES.put("2.16.840.1.101.3.4.1.42", "AES256");
		NATURAL_NAMES.put(OID_RSA, "RSA");
		NATURAL_NAMES.put(OID_DSA, "DSA");
		NATURAL_NAMES.put(OID_EC, "EC");
		NATURAL_NAMES.putAll(DIGEST_NAMES);

		BLOCK_SIZES.put("1.2.840.113549.3.7", 8);
		BLOCK_SIZES.put("1.3.14.3.2.7", 8);
		BLOCK_SIZES.put("1.2.840.113549.3.2", 8);
		BLOCK_SIZES.put("1.2.840.113549.3.4", 0);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.1", 16);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.2", 16);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.21", 16);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.22", 16);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.41", 16);
		BLOCK_SIZES.put("2.16.840.1.101.3.4.1.42", 16);

		String[][] keywords = {
				{ "2.5.4.3", "CN" }, { "2.5.4.6", "C" }, { "2.5.4.7", "L" }, { "2.5.4.8", "ST", "S" },
				{ "2.5.4.9", "STREET" }, { "2.5.4.10", "O" }, { "2.5.4.11", "OU" }, { "2.5.4.12", "T", "TITLE" },
				{ "2.5.4.4", "SURNAME", "SN" }, { "2.5.4.5", "SERIALNUMBER" }, { "2.5.4.42", "GIVENNAME", "G", "GN" },
				{ "2.5.4.43", "INITIALS", "I" }, { "2.5.4.44", "GENERATION" }, { "2.5.4.46", "DNQ", "DNQUALIFIER" },
				{ "2.5.4.17", "POSTALCODE" }, { "1.2.840.113549.1.9.1", "EMAILADDRESS", "E", "EMAIL" },
				{ "0.9.2342.19200300.100.1.25", "DC" }, { "0.9.2342.19200300.100.1.1", "UID" },
				{ "1.3.6.1.4.1.42.2.11.2.1", "IP" } };
		for (int i = 0; i < keywords.length; i++) {
			for (int j = 1; j < keywords[i].length; j++) {
				DN_KEYWORDS.put(keywords[i][j], keywords[i][0]);
			}
		}
		String[][] java = { { "2.5.4.3", "CN" }, { "2.5.4.6", "C" }, { "2.5.4.7", "L" }, { "2.5.4.8", "ST" },
				{ "2.5.4.9", "STREET" }, { "2.5.4.10", "O" }, { "2.5.4.11", "OU" }, { "2.5.4.12", "T" },
				{ "2.5.4.4", "SURNAME" }, { "2.5.4.5", "SERIALNUMBER" }, { "2.5.4.42", "GIVENNAME" },
				{ "2.5.4.43", "INITIALS" }, { "2.5.4.44", "GENERATION" }, { "2.5.4.46", "DNQ" },
				{ "1.2.840.113549.1.9.1", "EMAILADDRESS" }, { "0.9.2342.19200300.100.1.25", "DC" },
				{ "0.9.2342.19200300.100.1.1", "UID" }, { "1.3.6.1.4.1.42.2.11.2.1", "IP" } };
		for (int i = 0; i < java.length; i++) {
			DN_JAVA_KEYWORDS.put(java[i][0], java[i][1]);
		}
		String[][] ms = { { "2.5.4.3", "CN" }, { "2.5.4.6", "C" }, { "2.5.4.7", "L" }, { "2.5.4.8", "S" },
				{ "2.5.4.9", "STREET" }, { "2.5.4.10", "O" }, { "2.5.4.11", "OU" }, { "2.5.4.12", "T" },
				{ "2.5.4.4", "SN" }, { "2.5.4.5", "SERIALNUMBER" }, { "2.5.4.42", "G" }, { "2.5.4.43", "I" },
				{ "2.5.4.17", "PostalCode" }, { "1.2.840.113549.1.9.1", "E" }, { "0.9.2342.19200300.100.1.25", "DC" } };
		for (int i = 0; i < ms.length; i++) {
			DN_MS_KEYWORDS.put(ms[i][0], ms[i][1]);
		}
	}

	/**
	 * Indica si el texto de una excepcion corresponde a una operacion cancelada por el usuario:
	 * {@link #OPERATION_CANCELED}, el login cancelado de un almacen (LOGIN CANCELED,
	 * TOKEN LOGIN CANCELED), CKR_FUNCTION_CANCELED de PKCS#11 o los errores de cancelacion de
	 * CryptoAPI (ERROR_CANCELLED, SCARD_W_CANCELLED_BY_USER).
	 * @param message texto de la excepcion, puede ser null
	 * @return true si la operacion fue cancelada
	 */
	public static boolean isCanceledOperation(String message) {
		if (message == null) {
			return false;
		}
		String m = message.toUpperCase();
		return m.indexOf(OPERATION_CANCELED.toUpperCase()) != -1
				|| m.indexOf("LOGIN CANCELED") != -1
				|| m.indexOf("CKR_FUNCTION_CANCELED") != -1
				|| m.indexOf("0X800704C7") != -1
				|| m.indexOf("0X8010006E") != -1;
	}

	/* ------------------------------------------------------------------ */
	/* Conversiones entre certificados JSS y JDK                          */
	/* ------------------------------------------------------------------ */

	/**
	 * Convierte un certificado JSS en un X509Certificate del JDK a traves de su codificacion.
	 * @param certificate certificado JSS
	 * @return el certificado X509, o null si no se pudo convertir
	 */
	public static X509Certificate CertificateToX509(Certificate certificate) {
		if (certificate == null) {
			return null;
		}
		try {
			return toX509(ASN1Util.encode(certificate));
		} catch (Exception e) {
			log.writeTrace(10, "Error convirtiendo el certificado JSS a X509: " + e.getMessage());
			log.writeTrace(30, TBSException.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Convierte un X509Certificate del JDK en un certificado JSS a traves de su codificacion.
	 * @param certificate certificado X509
	 * @return el certificado JSS, o null si no se pudo convertir
	 */
	public static Certificate X509CertToMozillaCert(X509Certificate certificate) {
		if (certificate == null) {
			return null;
		}
		try {
			return (Certificate) ASN1Util.decode(Certificate.getTemplate(), certificate.getEncoded());
		} catch (Exception e) {
			log.writeTrace(10, "Error convirtiendo el certificado X509 a JSS: " + e.getMessage());
			log.writeTrace(30, TBSException.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Decodifica un certificado en Base64 (con o sin cabeceras PEM).
	 * @param certificate certificado en Base64
	 * @return el certificado X509
	 * @throws CertificateException si el texto no es un certificado
	 */
	public static X509Certificate decodificaCert(String certificate) throws CertificateException {
		if (certificate == null) {
			throw new CertificateException(CERTIFICATE_NOT_FOUND);
		}
		String b64 = certificate.replaceAll("-----[A-Z0-9 ]+-----", "").replaceAll("\\s", "");
		byte[] der;
		try {
			der = Base64.getDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new CertificateException("The certificate is not in Base64: " + e.getMessage(), e);
		}
		return toX509(der);
	}

	/* ------------------------------------------------------------------ */
	/* Busqueda de certificados                                           */
	/* ------------------------------------------------------------------ */

	/**
	 * Busca en el SET de certificados de una firma PKCS#7 el del firmante indicado.
	 * @param issuerAndSerialNumber emisor y numero de serie del firmante
	 * @param certificates certificados de la firma
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(org.mozilla.jss.pkcs7.IssuerAndSerialNumber issuerAndSerialNumber, SET certificates) {
		if (issuerAndSerialNumber == null) {
			return null;
		}
		return findByIssuerAndSerial(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber(), toList(certificates));
	}

	/**
	 * Busca en un Vector de certificados (estructuras de certificados del almacen) el del firmante
	 * de una firma PKCS#7.
	 * @param issuerAndSerialNumber emisor y numero de serie del firmante
	 * @param certificates CertificateStructureInfo, StructureCertificates o certificados
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(org.mozilla.jss.pkcs7.IssuerAndSerialNumber issuerAndSerialNumber, Vector certificates) {
		if (issuerAndSerialNumber == null) {
			return null;
		}
		return findByIssuerAndSerial(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber(), certificates);
	}

	/**
	 * Busca en el SET de certificados de una firma CMS el del firmante indicado.
	 * @param issuerAndSerialNumber emisor y numero de serie del firmante
	 * @param certificates certificados de la firma
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(org.mozilla.jss.pkix.cms.IssuerAndSerialNumber issuerAndSerialNumber, SET certificates) {
		if (issuerAndSerialNumber == null) {
			return null;
		}
		return findByIssuerAndSerial(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber(), toList(certificates));
	}

	/**
	 * Busca en un Vector de certificados el del firmante de una firma CMS.
	 * @param issuerAndSerialNumber emisor y numero de serie del firmante
	 * @param certificates CertificateStructureInfo, StructureCertificates o certificados
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(org.mozilla.jss.pkix.cms.IssuerAndSerialNumber issuerAndSerialNumber, Vector certificates) {
		if (issuerAndSerialNumber == null) {
			return null;
		}
		return findByIssuerAndSerial(issuerAndSerialNumber.getIssuer(), issuerAndSerialNumber.getSerialNumber(), certificates);
	}

	/**
	 * Busca en el SET de certificados de una firma el que tiene el identificador de clave del sujeto dado.
	 * @param subjectKeyIdentifier identificador de clave del firmante
	 * @param certificates certificados de la firma
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(OCTET_STRING subjectKeyIdentifier, SET certificates) {
		return findBySubjectKeyIdentifier(subjectKeyIdentifier, toList(certificates));
	}

	/**
	 * Busca en un Vector de certificados el que tiene el identificador de clave del sujeto dado.
	 * @param subjectKeyIdentifier identificador de clave del firmante
	 * @param certificates CertificateStructureInfo, StructureCertificates o certificados
	 * @return el certificado, o null si no esta
	 */
	public static Certificate findCertificate(OCTET_STRING subjectKeyIdentifier, Vector certificates) {
		return findBySubjectKeyIdentifier(subjectKeyIdentifier, certificates);
	}

	/**
	 * Busca la estructura del certificado dado en un Vector de estructuras.
	 * @param certificate certificado buscado
	 * @param structures CertificateStructureInfo o StructureCertificates
	 * @return la estructura, o null si no esta
	 */
	public static StructureCertificates findStructure(X509Certificate certificate, Vector structures) {
		if (certificate == null || structures == null) {
			return null;
		}
		for (int i = 0; i < structures.size(); i++) {
			Object element = structures.elementAt(i);
			StructureCertificates structure = null;
			if (element instanceof CertificateStructureInfo) {
				structure = ((CertificateStructureInfo) element).getStructureCertificate();
			} else if (element instanceof StructureCertificates) {
				structure = (StructureCertificates) element;
			}
			if (structure != null && sameCertificate(certificate, structure.getCertificate())) {
				return structure;
			}
		}
		log.writeTrace(30, "No se encontro la estructura del certificado " + certificate.getSubjectDN());
		return null;
	}

	/* ------------------------------------------------------------------ */
	/* Usos de clave y validez                                            */
	/* ------------------------------------------------------------------ */

	/**
	 * Indica si el uso de clave del certificado permite firmar (digitalSignature o nonRepudiation).
	 * Un certificado sin extension de uso de clave no tiene restricciones.
	 * @param certificate certificado JSS
	 * @return true si puede firmar
	 */
	public static boolean certificateSignUse(Certificate certificate) {
		return signUse(CertificateToX509(certificate));
	}

	/**
	 * Indica si el uso de clave del certificado permite cifrar la clave de sesion (keyEncipherment).
	 * Un certificado sin extension de uso de clave no tiene restricciones.
	 * @param certificate certificado JSS
	 * @return true si puede usarse para el transporte de claves
	 */
	public static boolean certificateCipherUse(Certificate certificate) {
		X509Certificate x509 = CertificateToX509(certificate);
		if (x509 == null) {
			return false;
		}
		boolean[] keyUsage = x509.getKeyUsage();
		return keyUsage == null || (keyUsage.length > 2 && keyUsage[2]);
	}

	/**
	 * Indica si el certificado esta en su periodo de validez en la fecha actual.
	 * @param certificate certificado JSS
	 * @return false si esta caducado o aun no es valido
	 */
	public static boolean certificateValidity(Certificate certificate) {
		if (certificate == null) {
			return false;
		}
		Date now = new Date();
		Date notBefore = certificate.getInfo().getNotBefore();
		Date notAfter = certificate.getInfo().getNotAfter();
		boolean valid = !now.before(notBefore) && !now.after(notAfter);
		log.writeTrace(30, "Validez del certificado [" + notBefore + " - " + notAfter + "]: " + valid);
		return valid;
	}

	/**
	 * Verifica que el uso de clave del certificado de la estructura permite realizar la firma.
	 * @param structure estructura del certificado firmante
	 * @throws Exception si no hay certificado o su uso de clave no permite firmar
	 */
	public static void verificaUsoCert(StructureCertificates structure) throws Exception {
		if (structure == null || structure.getCertificate() == null) {
			log.writeTrace(10, CERTIFICATE_NOT_FOUND);
			throw new Exception(CERTIFICATE_NOT_FOUND);
		}
		if (!signUse(structure.getCertificate())) {
			log.writeTrace(10, CERTIFICATE_USE_NOT_ALLOWED + ": " + structure.getCertificate().getSubjectDN());
			throw new Exception(CERTIFICATE_USE_NOT_ALLOWED);
		}
	}

	/* ------------------------------------------------------------------ */
	/* Campos de certificados                                             */
	/* ------------------------------------------------------------------ */

	/**
	 * Comprueba los campos de una restriccion de CA sobre un certificado. Los campos se separan
	 * con "$$$" ("Subject|OU$$$Extension|2.5.29.32"); el valor puede ser uno para todos los campos
	 * o uno por campo, separados igual.
	 * @param certificate certificado
	 * @param field campos (ver {@link #getFieldName(Vector, String)})
	 * @param value valor o valores esperados
	 * @return los valores que cumplen, uno por campo cumplido, o null si no cumple ninguno
	 */
	public static String[] getField(X509Certificate certificate, String field, String value) {
		if (certificate == null || field == null || value == null) {
			return null;
		}
		String[] fields = field.split("[$][$][$]");
		String[] values = value.split("[$][$][$]");
		List<String> matches = new ArrayList<String>();
		for (int i = 0; i < fields.length; i++) {
			String expected = (values.length == fields.length) ? values[i] : value;
			String[] actual = getFieldValues(certificate, fields[i]);
			if (actual == null) {
				continue;
			}
			for (int j = 0; j < actual.length; j++) {
				if (actual[j] != null && actual[j].trim().equalsIgnoreCase(expected.trim())) {
					matches.add(actual[j]);
					break;
				}
			}
		}
		log.writeTrace(30, "Restriccion " + field + " = " + value + ": " + matches.size() + " de " + fields.length);
		return matches.isEmpty() ? null : matches.toArray(new String[matches.size()]);
	}

	/**
	 * Obtiene un campo de cada certificado. Campos: "Subject", "Issuer", "Subject|CN" (cualquier
	 * atributo del DN por nombre u OID), "Issuer|O", "SerialNumber", "NotBefore", "NotAfter",
	 * "Extension|2.5.29.15" (uso de clave), "Extension|2.5.29.37", "Extension|2.5.29.32" (politicas),
	 * "Extension|2.5.29.17|rfc822Name" (y dNSName, iPAddress, directoryName, uniformResourceIdentifier).
	 * @param certificates CertificateStructureInfo o StructureCertificates
	 * @param fieldName campo a obtener
	 * @return filas {indice del certificado en el almacen, valor del campo}
	 */
	public static String[][] getFieldName(Vector certificates, String fieldName) {
		if (certificates == null) {
			return new String[0][];
		}
		String[][] result = new String[certificates.size()][];
		for (int i = 0; i < certificates.size(); i++) {
			Object element = certificates.elementAt(i);
			String position = String.valueOf(i);
			X509Certificate certificate = null;
			if (element instanceof CertificateStructureInfo) {
				CertificateStructureInfo info = (CertificateStructureInfo) element;
				if (info.getPosition() != null) {
					position = info.getPosition().toString();
				}
				certificate = info.getStructureCertificate().getCertificate();
			} else if (element instanceof StructureCertificates) {
				certificate = ((StructureCertificates) element).getCertificate();
			} else if (element instanceof X509Certificate) {
				certificate = (X509Certificate) element;
			}
			String[] values = certificate == null ? null : getFieldValues(certificate, fieldName);
			result[i] = new String[] { position, join(values, ", ") };
		}
		return result;
	}

	/**
	 * Devuelve el valor de un atributo de un DN ("CN", "OU", "SERIALNUMBER", "E", un OID...).
	 * @param fieldPart atributo
	 * @param dn DN
	 * @return el valor (el primero si hay varios), o cadena vacia si no esta
	 */
	public static String getSubjectFieldPart(String fieldPart, String dn) {
		if (fieldPart == null || dn == null) {
			return "";
		}
		List<List<String[]>> rdns = parseDN(dn);
		if (rdns == null) {
			return "";
		}
		String oid = keywordToOid(fieldPart.trim());
		for (int i = 0; i < rdns.size(); i++) {
			List<String[]> avas = rdns.get(i);
			for (int j = 0; j < avas.size(); j++) {
				String[] ava = avas.get(j);
				String avaOid = keywordToOid(ava[0]);
				if ((oid != null && oid.equals(avaOid)) || ava[0].equalsIgnoreCase(fieldPart.trim())) {
					return unquote(ava[1]);
				}
			}
		}
		return "";
	}

	/**
	 * Escribe un DN en el formato indicado: "Java" (como java.security.cert.X509Certificate),
	 * "Ms" (CryptoAPI: S, E, G, SN, OID.2.5.4.5) o "MsSP3" (CryptoAPI desde Windows XP SP3, con
	 * SERIALNUMBER). Un texto que no es un DN se devuelve tal cual.
	 * @param format formato de salida
	 * @param dn DN en formato Java o Microsoft
	 * @return el DN en el formato pedido
	 */
	public static String transformDN(String format, String dn) {
		if (dn == null || format == null) {
			return dn;
		}
		boolean ms = DN_MS.equalsIgnoreCase(format);
		boolean msSP3 = DN_MS_SP3.equalsIgnoreCase(format);
		if (!ms && !msSP3 && !DN_JAVA.equalsIgnoreCase(format) && !DN_DEFAULT.equalsIgnoreCase(format)) {
			log.writeTrace(20, "Formato de DN desconocido (" + format + "), se deja el DN sin cambios");
			return dn;
		}
		List<List<String[]>> rdns = parseDN(dn);
		if (rdns == null || rdns.isEmpty()) {
			return dn;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rdns.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			List<String[]> avas = rdns.get(i);
			for (int j = 0; j < avas.size(); j++) {
				if (j > 0) {
					sb.append(" + ");
				}
				String oid = keywordToOid(avas.get(j)[0]);
				String value = avas.get(j)[1];
				String keyword;
				if (oid == null) {
					keyword = avas.get(j)[0];
				} else if (ms || msSP3) {
					keyword = DN_MS_KEYWORDS.get(oid);
					if (ms && "2.5.4.5".equals(oid)) {
						keyword = null;
					}
					if (value.startsWith("#")) {
						value = hexValueToString(value);
					}
				} else {
					keyword = DN_JAVA_KEYWORDS.get(oid);
				}
				sb.append(keyword != null ? keyword : "OID." + oid).append('=').append(value);
			}
		}
		return sb.toString();
	}

	/* ------------------------------------------------------------------ */
	/* Algoritmos                                                         */
	/* ------------------------------------------------------------------ */

	/**
	 * Devuelve el OID del resumen de un algoritmo dado por su OID de resumen, su OID de firma o su
	 * nombre ("SHA1", "SHA-256", "SHA256withRSA"...).
	 * @param algorithm algoritmo
	 * @return OID del resumen
	 * @throws NoSuchAlgorithmException si el algoritmo no se conoce
	 */
	public static String getDigestAlgOid(String algorithm) throws NoSuchAlgorithmException {
		if (algorithm == null) {
			throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_EXCEPTION + ": null");
		}
		String alg = mozillaOID2naturalOID(algorithm.trim());
		if (DIGEST_NAMES.containsKey(alg)) {
			return alg;
		}
		if (SIGNATURE_ALGS.containsKey(alg)) {
			return SIGNATURE_ALGS.get(alg)[1];
		}
		String name = alg.toUpperCase().replace("-", "");
		int with = name.indexOf("WITH");
		if (with > 0) {
			name = name.substring(0, with);
		}
		Iterator<Map.Entry<String, String>> it = DIGEST_NAMES.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}
		throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_EXCEPTION + ": " + algorithm);
	}

	/**
	 * Devuelve el algoritmo de firma JSS que corresponde al tipo de la clave privada (RSA, DSA, EC)
	 * y al algoritmo de resumen o de firma indicado.
	 * @param key clave privada; si es null o de tipo desconocido se toma RSA
	 * @param algorithm OID o nombre del resumen o de la firma
	 * @return algoritmo de firma con resumen
	 * @throws NoSuchAlgorithmException si la combinacion no existe
	 */
	public static SignatureAlgorithm getSignatureAlgorithm(PrivateKey key, String algorithm) throws NoSuchAlgorithmException {
		String keyAlg = key == null ? null : key.getAlgorithm();
		String keyOid = OID_RSA;
		if (keyAlg != null) {
			String k = keyAlg.toUpperCase();
			if (k.startsWith("DSA")) {
				keyOid = OID_DSA;
			} else if (k.startsWith("EC")) {
				keyOid = OID_EC;
			}
		}
		return signatureAlgorithm(keyOid, getDigestAlgOid(algorithm));
	}

	/**
	 * Devuelve el algoritmo de firma (con resumen) de un firmante de una firma PKCS#7 o CMS.
	 * @param signerInfo org.mozilla.jss.pkcs7.SignerInfo, org.mozilla.jss.pkix.cms.SignerInfo o
	 * sun.security.pkcs.SignerInfo
	 * @return algoritmo de firma
	 * @throws NoSuchAlgorithmException si el algoritmo no se conoce
	 */
	public static SignatureAlgorithm getSignatureAlgorithm(Object signerInfo) throws NoSuchAlgorithmException {
		String digestOid;
		String encryptionOid;
		if (signerInfo instanceof org.mozilla.jss.pkcs7.SignerInfo) {
			org.mozilla.jss.pkcs7.SignerInfo si = (org.mozilla.jss.pkcs7.SignerInfo) signerInfo;
			digestOid = si.getDigestAlgorithmIdentifer().getOID().toDottedString();
			encryptionOid = si.getDigestEncryptionAlgorithmIdentifier().getOID().toDottedString();
		} else if (signerInfo instanceof org.mozilla.jss.pkix.cms.SignerInfo) {
			org.mozilla.jss.pkix.cms.SignerInfo si = (org.mozilla.jss.pkix.cms.SignerInfo) signerInfo;
			digestOid = si.getDigestAlgorithmIdentifer().getOID().toDottedString();
			encryptionOid = si.getDigestEncryptionAlgorithmIdentifier().getOID().toDottedString();
		} else if (signerInfo instanceof sun.security.pkcs.SignerInfo) {
			sun.security.pkcs.SignerInfo si = (sun.security.pkcs.SignerInfo) signerInfo;
			digestOid = si.getDigestAlgorithmId().getOID().toString();
			encryptionOid = si.getDigestEncryptionAlgorithmId().getOID().toString();
		} else {
			throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_EXCEPTION + ": "
					+ (signerInfo == null ? "null" : signerInfo.getClass().getName()));
		}
		String[] sig = SIGNATURE_ALGS.get(encryptionOid);
		if (sig != null) {
			// El firmante indica el algoritmo de firma completo (p. ej. sha256WithRSAEncryption)
			return signatureAlgorithm(sig[2], sig[1]);
		}
		return signatureAlgorithm(encryptionOid, digestOid);
	}

	/**
	 * Devuelve los atributos autenticados (firmados) de un firmante.
	 * @param signerInfo org.mozilla.jss.pkcs7.SignerInfo, org.mozilla.jss.pkix.cms.SignerInfo o
	 * sun.security.pkcs.SignerInfo
	 * @return los atributos, o null si el firmante no tiene
	 * @throws IOException si los atributos no se pueden codificar
	 * @throws InvalidBERException si los atributos no se pueden decodificar
	 */
	public static SET getAtributes(Object signerInfo) throws IOException, InvalidBERException {
		if (signerInfo instanceof org.mozilla.jss.pkcs7.SignerInfo) {
			org.mozilla.jss.pkcs7.SignerInfo si = (org.mozilla.jss.pkcs7.SignerInfo) signerInfo;
			return si.hasAuthenticatedAttributes() ? si.getAuthenticatedAttributes() : null;
		} else if (signerInfo instanceof org.mozilla.jss.pkix.cms.SignerInfo) {
			org.mozilla.jss.pkix.cms.SignerInfo si = (org.mozilla.jss.pkix.cms.SignerInfo) signerInfo;
			return si.hasSignedAttributes() ? si.getSignedAttributes() : null;
		} else if (signerInfo instanceof sun.security.pkcs.SignerInfo) {
			sun.security.pkcs.PKCS9Attributes attributes =
					((sun.security.pkcs.SignerInfo) signerInfo).getAuthenticatedAttributes();
			if (attributes == null) {
				return null;
			}
			return (SET) ASN1Util.decode(new SET.OF_Template(new ANY.Template()), attributes.getDerEncoding());
		}
		return null;
	}

	/**
	 * Codifica el DigestInfo (PKCS#1) de un resumen para el algoritmo de firma dado.
	 * @param digest resumen de los datos
	 * @param signatureAlgorithm algoritmo de firma, del que se toma el resumen
	 * @return DigestInfo en DER
	 * @throws NoSuchAlgorithmException si el algoritmo no tiene resumen
	 * @throws IOException si falla la codificacion
	 */
	public static byte[] createDigestInfo(byte[] digest, SignatureAlgorithm signatureAlgorithm)
			throws NoSuchAlgorithmException, IOException {
		String digestOid = signatureAlgorithm.getDigestAlg().toOID().toDottedString();
		DigestInfo digestInfo = new DigestInfo(
				new AlgorithmIdentifier(new DERObjectIdentifier(digestOid), DERNull.INSTANCE), digest);
		return digestInfo.getEncoded("DER");
	}

	/**
	 * Devuelve el nombre JCA de un algoritmo de firma dado por su OID ("SHA1withRSA"...).
	 * @param oid OID del algoritmo de firma
	 * @return nombre JCA, o el propio OID si no se conoce
	 */
	public static String signatureAlgorithmNameFromOID(String oid) {
		if (oid == null) {
			return null;
		}
		String[] sig = SIGNATURE_ALGS.get(mozillaOID2naturalOID(oid.trim()));
		if (sig == null) {
			log.writeTrace(20, "Algoritmo de firma no conocido: " + oid);
			return oid;
		}
		return sig[0];
	}

	/**
	 * Devuelve el nombre natural de un algoritmo dado por su OID ("3DES", "AES128", "RC2", "SHA1"...).
	 * @param oid OID del algoritmo
	 * @return nombre, o null si no se conoce
	 */
	public static String oid2naturalName(String oid) {
		if (oid == null) {
			return null;
		}
		String natural = mozillaOID2naturalOID(oid.trim());
		String name = NATURAL_NAMES.get(natural);
		if (name == null && SIGNATURE_ALGS.containsKey(natural)) {
			name = SIGNATURE_ALGS.get(natural)[0];
		}
		if (name == null) {
			log.writeTrace(20, "Algoritmo no conocido: " + oid);
		}
		return name;
	}

	/**
	 * Convierte un OID escrito por JSS ("{1 2 840 113549 1 1 5}") a la notacion con puntos.
	 * @param oid OID en notacion JSS o con puntos
	 * @return OID con puntos
	 */
	public static String mozillaOID2naturalOID(String oid) {
		if (oid == null) {
			return null;
		}
		String s = oid.trim();
		if (s.startsWith("{") && s.endsWith("}")) {
			s = s.substring(1, s.length() - 1).trim();
		}
		return s.replaceAll("\\s+", ".");
	}

	/**
	 * Genera un vector de inicializacion aleatorio del tamano de bloque del algoritmo.
	 * @param algorithm nombre o transformacion del algoritmo ("DESede/CBC/PKCS5Padding", "AES256"...)
	 * @param oid OID del algoritmo
	 * @return el IV, o null si el algoritmo no usa IV (RC4) o no se conoce
	 */
	public static byte[] generateIV(String algorithm, String oid) {
		int blockSize = -1;
		if (oid != null && BLOCK_SIZES.containsKey(mozillaOID2naturalOID(oid))) {
			blockSize = BLOCK_SIZES.get(mozillaOID2naturalOID(oid)).intValue();
		} else if (algorithm != null) {
			String name = algorithm.toUpperCase();
			if (name.indexOf("RC4") != -1 || name.indexOf("ARCFOUR") != -1) {
				blockSize = 0;
			} else if (name.indexOf("AES") != -1) {
				blockSize = 16;
			} else if (name.indexOf("DES") != -1 || name.indexOf("RC2") != -1) {
				blockSize = 8;
			} else {
				try {
					blockSize = Cipher.getInstance(algorithm).getBlockSize();
				} catch (Exception e) {
					log.writeTrace(10, "No se conoce el tamano de bloque de " + algorithm + ": " + e.getMessage());
				}
			}
		}
		if (blockSize <= 0) {
			log.writeTrace(20, "El algoritmo " + algorithm + " (" + oid + ") no usa IV");
			return null;
		}
		byte[] iv = new byte[blockSize];
		random.nextBytes(iv);
		return iv;
	}

	/* ------------------------------------------------------------------ */
	/* Codificaciones                                                     */
	/* ------------------------------------------------------------------ */

	/**
	 * Devuelve el nombre Java de la codificacion de caracteres indicada (ISO-8859-1 si no se indica).
	 * Un nombre que Java no soporta se devuelve tal cual, para que el llamante lo trate.
	 * @param encoding codificacion
	 * @return nombre de la codificacion
	 */
	public static String checkEncoding(String encoding) {
		if (encoding == null || encoding.trim().length() == 0) {
			return DEFAULT_ENCODING;
		}
		String enc = encoding.trim();
		try {
			if (Charset.isSupported(enc)) {
				return Charset.forName(enc).name();
			}
		} catch (IllegalArgumentException e) {
			log.writeTrace(20, "Nombre de codificacion no valido: " + enc);
		}
		log.writeTrace(20, "Codificacion no soportada: " + enc);
		return enc;
	}

	/**
	 * Devuelve el nombre IANA de la codificacion para un documento XML (UTF-8 si no se indica o
	 * no se soporta).
	 * @param encoding codificacion
	 * @return nombre de la codificacion
	 */
	public static String checkEncodingXML(String encoding) {
		if (encoding == null || encoding.trim().length() == 0) {
			return DEFAULT_XML_ENCODING;
		}
		try {
			return Charset.forName(encoding.trim()).name();
		} catch (IllegalArgumentException e) {
			log.writeTrace(20, "Codificacion XML no soportada (" + encoding + "), se usa " + DEFAULT_XML_ENCODING);
			return DEFAULT_XML_ENCODING;
		}
	}

	/**
	 * Obtiene la codificacion declarada en la cabecera XML de los datos.
	 * @param data documento
	 * @param defaultEncoding codificacion si el documento no la declara
	 * @return la codificacion del documento
	 */
	public static String getEncoding(String data, String defaultEncoding) {
		if (data != null) {
			Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']+)[\"']").matcher(
					data.startsWith("\uFEFF") ? data.substring(1) : data);
			if (m.find()) {
				String declared = m.group(1).trim();
				if (Charset.isSupported(declared)) {
					return Charset.forName(declared).name();
				}
				log.writeTrace(20, "Codificacion declarada no soportada: " + declared);
			}
		}
		return checkEncoding(defaultEncoding);
	}

	/**
	 * Codifica en Base64 (sin saltos de linea).
	 * @param data datos
	 * @return texto Base64, o null si no hay datos
	 */
	public static String encode64(byte[] data) {
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Escribe los bytes en hexadecimal, sin separadores.
	 * @param data datos
	 * @return texto hexadecimal en mayusculas
	 */
	public static String toHexadecimal(byte[] data) {
		return toHex(data, "");
	}

	/**
	 * Escribe los bytes en hexadecimal separados por ":" (para trazas).
	 * @param data datos
	 * @return texto hexadecimal
	 */
	public static String toString(byte[] data) {
		return toHex(data, ":");
	}

	/**
	 * Compara dos bloques de bytes.
	 * @param block1 bloque
	 * @param block2 bloque
	 * @return true si los dos existen y son iguales
	 */
	public static boolean equalsBlock(byte[] block1, byte[] block2) {
		return block1 != null && block2 != null && Arrays.equals(block1, block2);
	}

	/* ------------------------------------------------------------------ */
	/* Ficheros y entorno                                                 */
	/* ------------------------------------------------------------------ */

	/**
	 * Lee un fichero completo.
	 * @param path ruta del fichero
	 * @return contenido
	 * @throws IOException si no se puede leer
	 */
	public static byte[] readFile(String path) throws IOException {
		log.writeTrace(20, "Leyendo fichero " + path);
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Escribe los datos en un fichero, creando las carpetas que falten.
	 * @param path ruta del fichero
	 * @param data datos
	 * @return ruta absoluta del fichero escrito
	 * @throws IOException si no se puede escribir
	 */
	public static String writeFile(String path, byte[] data) throws IOException {
		File file = new File(path).getAbsoluteFile();
		File parent = file.getParentFile();
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new IOException("Cannot create the folder " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (data != null) {
				out.write(data);
			}
		} finally {
			out.close();
		}
		log.writeTrace(20, "Fichero escrito: " + file.getPath());
		return file.getPath();
	}

	/**
	 * Crea un fichero temporal con el texto dado y devuelve su ruta.
	 * @param prefix prefijo del nombre
	 * @param suffix extension
	 * @param data texto a escribir
	 * @param encoding codificacion del texto
	 * @return ruta absoluta del fichero temporal
	 * @throws IOException si no se puede crear
	 */
	public static String createTempAndGetTempFilePath4Test(String prefix, String suffix, String data, String encoding)
			throws IOException {
		String p = prefix == null ? "" : prefix;
		while (p.length() < 3) {
			p = p + "_";
		}
		File file = File.createTempFile(p, suffix);
		file.deleteOnExit();
		try {
			return writeFile(file.getPath(), data == null ? new byte[0] : data.getBytes(checkEncoding(encoding)));
		} catch (UnsupportedEncodingException e) {
			file.delete();
			throw e;
		}
	}

	/**
	 * Indica si una ruta no sirve para las librerias nativas y los perfiles NSS: vacia o con
	 * caracteres fuera de ASCII imprimible.
	 * @param path ruta
	 * @return true si la ruta no es valida
	 */
	public static boolean invalidPath(String path) {
		if (path == null || path.trim().length() == 0) {
			return true;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c < 0x20 || c > 0x7E) {
				log.writeTrace(20, "Ruta no valida (caracter no ASCII): " + path);
				return true;
			}
		}
		return false;
	}

	/**
	 * Busca la carpeta que contiene una libreria: la ruta dada, sus subcarpetas, las de
	 * java.library.path y las carpetas de librerias del sistema.
	 * @param path carpeta donde buscar primero
	 * @param libName nombre del fichero de la libreria
	 * @return la carpeta que contiene la libreria, o null si no se encuentra
	 */
	public static String searchLib(String path, String libName) {
		log.writeTrace(20, "Buscando " + libName + " desde " + path);
		List<String> dirs = new ArrayList<String>();
		if (path != null) {
			dirs.add(path);
		}
		String libraryPath = System.getProperty("java.library.path");
		if (libraryPath != null) {
			StringTokenizer st = new StringTokenizer(libraryPath, File.pathSeparator + ";");
			while (st.hasMoreTokens()) {
				dirs.add(st.nextToken());
			}
		}
		dirs.addAll(Arrays.asList("/usr/lib/x86_64-linux-gnu", "/usr/lib/i386-linux-gnu", "/usr/lib64", "/usr/lib",
				"/lib/x86_64-linux-gnu", "/lib64", "/lib", "/usr/local/lib"));
		for (int i = 0; i < dirs.size(); i++) {
			File dir = new File(dirs.get(i));
			if (new File(dir, libName).isFile()) {
				log.writeTrace(20, libName + " encontrada en " + dir.getAbsolutePath());
				return dir.getAbsolutePath();
			}
			// Un nivel de subcarpetas (p. ej. firefox, nss, App/Firefox)
			File[] subdirs = dir.listFiles();
			if (subdirs == null) {
				continue;
			}
			for (int j = 0; j < subdirs.length; j++) {
				if (subdirs[j].isDirectory() && new File(subdirs[j], libName).isFile()) {
					log.writeTrace(20, libName + " encontrada en " + subdirs[j].getAbsolutePath());
					return subdirs[j].getAbsolutePath();
				}
			}
		}
		log.writeTrace(10, "No se ha encontrado la libreria " + libName);
		return null;
	}

	/**
	 * Escribe en la traza los proveedores criptograficos instalados.
	 */
	public static void writeProviders() {
		Provider[] providers = Security.getProviders();
		log.writeTrace(30, "Proveedores instalados: " + providers.length);
		for (int i = 0; i < providers.length; i++) {
			log.writeTrace(30, "Proveedor " + (i + 1) + ": " + providers[i].getName() + " "
					+ providers[i].getVersionStr() + " (" + providers[i].getInfo() + ")");
		}
	}

	/* ------------------------------------------------------------------ */
	/* Auxiliares                                                         */
	/* ------------------------------------------------------------------ */

	private static X509Certificate toX509(byte[] der) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	/** Pasa los elementos de un SET a una lista. */
	private static List<Object> toList(SET set) {
		List<Object> list = new ArrayList<Object>();
		if (set != null) {
			for (int i = 0; i < set.size(); i++) {
				list.add(set.elementAt(i));
			}
		}
		return list;
	}

	/** Obtiene el X509Certificate de un elemento de un SET o un Vector de certificados. */
	private static X509Certificate asX509(Object element) {
		try {
			if (element instanceof X509Certificate) {
				return (X509Certificate) element;
			} else if (element instanceof CertificateStructureInfo) {
				StructureCertificates sc = ((CertificateStructureInfo) element).getStructureCertificate();
				return sc == null ? null : sc.getCertificate();
			} else if (element instanceof StructureCertificates) {
				return ((StructureCertificates) element).getCertificate();
			} else if (element instanceof ANY) {
				return toX509(((ANY) element).getEncoded());
			} else if (element instanceof ASN1Value) {
				// Certificate de JSS u otro valor ASN.1 que codifica un certificado
				return toX509(ASN1Util.encode((ASN1Value) element));
			} else if (element instanceof byte[]) {
				return toX509((byte[]) element);
			}
		} catch (CertificateException e) {
			log.writeTrace(30, "Elemento que no es un certificado: " + e.getMessage());
		}
		return null;
	}

	private static Certificate findByIssuerAndSerial(Name issuer, BigInteger serialNumber, List certificates) {
		if (issuer == null || serialNumber == null || certificates == null) {
			return null;
		}
		X500Principal issuerPrincipal;
		try {
			issuerPrincipal = new X500Principal(ASN1Util.encode(issuer));
		} catch (IllegalArgumentException e) {
			log.writeTrace(10, "Emisor no valido: " + e.getMessage());
			return null;
		}
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificate x509 = asX509(certificates.get(i));
			if (x509 != null && serialNumber.equals(x509.getSerialNumber())
					&& issuerPrincipal.equals(x509.getIssuerX500Principal())) {
				log.writeTrace(30, "Certificado encontrado por emisor y numero de serie: " + x509.getSubjectDN());
				return X509CertToMozillaCert(x509);
			}
		}
		log.writeTrace(30, "Certificado no encontrado por emisor y numero de serie: " + issuerPrincipal + " / " + serialNumber);
		return null;
	}

	private static Certificate findBySubjectKeyIdentifier(OCTET_STRING subjectKeyIdentifier, List certificates) {
		if (subjectKeyIdentifier == null || certificates == null) {
			return null;
		}
		byte[] wanted = subjectKeyIdentifier.toByteArray();
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificate x509 = asX509(certificates.get(i));
			if (x509 != null && equalsBlock(wanted, getSubjectKeyIdentifier(x509))) {
				log.writeTrace(30, "Certificado encontrado por identificador de clave: " + x509.getSubjectDN());
				return X509CertToMozillaCert(x509);
			}
		}
		log.writeTrace(30, "Certificado no encontrado por identificador de clave: " + toString(wanted));
		return null;
	}

	/** Valor de la extension SubjectKeyIdentifier, o null si no esta. */
	private static byte[] getSubjectKeyIdentifier(X509Certificate certificate) {
		byte[] ext = certificate.getExtensionValue(OID_SUBJECT_KEY_IDENTIFIER);
		if (ext == null) {
			return null;
		}
		try {
			return ASN1OctetString.getInstance(X509ExtensionUtil.fromExtensionValue(ext)).getOctets();
		} catch (Exception e) {
			log.writeTrace(10, "SubjectKeyIdentifier no valido: " + e.getMessage());
			return null;
		}
	}

	private static boolean sameCertificate(X509Certificate c1, X509Certificate c2) {
		if (c1 == null || c2 == null) {
			return false;
		}
		try {
			return Arrays.equals(c1.getEncoded(), c2.getEncoded());
		} catch (CertificateException e) {
			return c1.getSerialNumber().equals(c2.getSerialNumber())
					&& c1.getIssuerX500Principal().equals(c2.getIssuerX500Principal());
		}
	}

	private static boolean signUse(X509Certificate certificate) {
		if (certificate == null) {
			return false;
		}
		boolean[] keyUsage = certificate.getKeyUsage();
		return keyUsage == null || (keyUsage.length > 0 && keyUsage[0]) || (keyUsage.length > 1 && keyUsage[1]);
	}

	/** Algoritmo de firma JSS para un tipo de clave (OID) y un resumen (OID). */
	private static SignatureAlgorithm signatureAlgorithm(String keyOid, String digestOid) throws NoSuchAlgorithmException {
		SignatureAlgorithm alg = null;
		if (OID_RSA.equals(keyOid)) {
			if (OID_SHA1.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithSHA1Digest;
			} else if (OID_SHA256.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithSHA256Digest;
			} else if (OID_SHA384.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithSHA384Digest;
			} else if (OID_SHA512.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithSHA512Digest;
			} else if (OID_MD5.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithMD5Digest;
			} else if (OID_MD2.equals(digestOid)) {
				alg = SignatureAlgorithm.RSASignatureWithMD2Digest;
			}
		} else if (OID_DSA.equals(keyOid)) {
			if (OID_SHA1.equals(digestOid)) {
				alg = SignatureAlgorithm.DSASignatureWithSHA1Digest;
			}
		} else if (OID_EC.equals(keyOid)) {
			if (OID_SHA1.equals(digestOid)) {
				alg = SignatureAlgorithm.ECSignatureWithSHA1Digest;
			} else if (OID_SHA256.equals(digestOid)) {
				alg = SignatureAlgorithm.ECSignatureWithSHA256Digest;
			} else if (OID_SHA384.equals(digestOid)) {
				alg = SignatureAlgorithm.ECSignatureWithSHA384Digest;
			} else if (OID_SHA512.equals(digestOid)) {
				alg = SignatureAlgorithm.ECSignatureWithSHA512Digest;
			}
		}
		if (alg == null) {
			throw new NoSuchAlgorithmException(NO_SUCH_ALGORITHM_EXCEPTION + ": " + keyOid + " / " + digestOid);
		}
		return alg;
	}

	/** Valores de un campo del certificado (ver getFieldName), o null si el campo no esta. */
	private static String[] getFieldValues(X509Certificate certificate, String fieldName) {
		if (fieldName == null) {
			return null;
		}
		String[] path = fieldName.trim().split("\\|");
		String root = path[0].trim();
		try {
			if (root.equalsIgnoreCase("Subject") || root.equalsIgnoreCase("Issuer")) {
				boolean subject = root.equalsIgnoreCase("Subject");
				if (path.length == 1) {
					return new String[] { (subject ? certificate.getSubjectDN() : certificate.getIssuerDN()).toString() };
				}
				String oid = keywordToOid(path[1].trim());
				if (oid == null) {
					return null;
				}
				X500Principal principal = subject ? certificate.getSubjectX500Principal() : certificate.getIssuerX500Principal();
				X509Name name = new X509Name((ASN1Sequence) ASN1Object.fromByteArray(principal.getEncoded()));
				Vector values = name.getValues(new DERObjectIdentifier(oid));
				return values.isEmpty() ? null : (String[]) values.toArray(new String[values.size()]);
			} else if (root.equalsIgnoreCase("SerialNumber")) {
				String serial = certificate.getSerialNumber().toString(16);
				return new String[] { serial.length() % 2 == 1 ? "0" + serial : serial };
			} else if (root.equalsIgnoreCase("NotBefore") || root.equalsIgnoreCase("NotAfter")) {
				Date date = root.equalsIgnoreCase("NotBefore") ? certificate.getNotBefore() : certificate.getNotAfter();
				return new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) };
			} else if (root.equalsIgnoreCase("Extension") && path.length > 1) {
				return getExtensionValues(certificate, path);
			}
		} catch (Exception e) {
			log.writeTrace(10, "Error obteniendo el campo " + fieldName + ": " + e.getMessage());
			return null;
		}
		log.writeTrace(20, "Campo de certificado no conocido: " + fieldName);
		return null;
	}

	private static String[] getExtensionValues(X509Certificate certificate, String[] path) throws Exception {
		String oid = path[1].trim();
		if ("2.5.29.15".equals(oid)) {
			boolean[] keyUsage = certificate.getKeyUsage();
			if (keyUsage == null) {
				return null;
			}
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < keyUsage.length && i < KEY_USAGE_NAMES.length; i++) {
				if (keyUsage[i]) {
					names.add(KEY_USAGE_NAMES[i]);
				}
			}
			return names.toArray(new String[names.size()]);
		} else if ("2.5.29.37".equals(oid)) {
			List<String> eku = certificate.getExtendedKeyUsage();
			return eku == null ? null : eku.toArray(new String[eku.size()]);
		} else if ("2.5.29.32".equals(oid)) {
			byte[] ext = certificate.getExtensionValue(oid);
			if (ext == null) {
				return null;
			}
			ASN1Sequence policies = (ASN1Sequence) X509ExtensionUtil.fromExtensionValue(ext);
			String[] result = new String[policies.size()];
			for (int i = 0; i < policies.size(); i++) {
				result[i] = PolicyInformation.getInstance(policies.getObjectAt(i)).getPolicyIdentifier().getId();
			}
			return result;
		} else if ("2.5.29.17".equals(oid)) {
			Collection<List<?>> names = certificate.getSubjectAlternativeNames();
			if (names == null) {
				return null;
			}
			String[] types = { "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
					"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };
			List<String> values = new ArrayList<String>();
			for (Iterator<List<?>> it = names.iterator(); it.hasNext();) {
				List<?> entry = it.next();
				int type = ((Integer) entry.get(0)).intValue();
				if (entry.get(1) instanceof String
						&& (path.length < 3 || (type < types.length && types[type].equalsIgnoreCase(path[2].trim())))) {
					values.add((String) entry.get(1));
				}
			}
			return values.toArray(new String[values.size()]);
		}
		byte[] ext = certificate.getExtensionValue(oid);
		return ext == null ? null : new String[] { toHexadecimal(ext) };
	}

	/**
	 * Divide un DN en RDNs y cada RDN en pares {palabra clave, valor}; los valores quedan tal cual
	 * (con comillas y escapes). Devuelve null si el texto no es un DN.
	 */
	private static List<List<String[]>> parseDN(String dn) {
		List<List<String[]>> rdns = new ArrayList<List<String[]>>();
		if (dn.trim().length() == 0) {
			return rdns;
		}
		List<String[]> avas = new ArrayList<String[]>();
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < dn.length(); i++) {
			char c = dn.charAt(i);
			if (c == '\\' && i + 1 < dn.length()) {
				current.append(c).append(dn.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
				current.append(c);
			} else if (!quoted && (c == ',' || c == ';' || c == '+')) {
				String[] ava = splitAva(current.toString());
				if (ava == null) {
					return null;
				}
				avas.add(ava);
				current.setLength(0);
				if (c != '+') {
					rdns.add(avas);
					avas = new ArrayList<String[]>();
				}
			} else {
				current.append(c);
			}
		}
		if (quoted) {
			return null;
		}
		String[] ava = splitAva(current.toString());
		if (ava == null) {
			return null;
		}
		avas.add(ava);
		rdns.add(avas);
		return rdns;
	}

	private static final Pattern KEYWORD = Pattern.compile("([A-Za-z][A-Za-z0-9-]*|(OID\\.|oid\\.)?[0-9]+(\\.[0-9]+)+)");

	private static String[] splitAva(String ava) {
		int eq = ava.indexOf('=');
		if (eq <= 0) {
			return null;
		}
		String keyword = ava.substring(0, eq).trim();
		if (!KEYWORD.matcher(keyword).matches()) {
			return null;
		}
		return new String[] { keyword, ava.substring(eq + 1).trim() };
	}

	/** OID de una palabra clave de DN ("CN", "E", "OID.2.5.4.5", "2.5.4.5"), o null si no se conoce. */
	private static String keywordToOid(String keyword) {
		String k = keyword.toUpperCase();
		if (k.startsWith("OID.")) {
			k = k.substring(4);
		}
		if (k.length() > 0 && Character.isDigit(k.charAt(0))) {
			return k;
		}
		return DN_KEYWORDS.get(k);
	}

	/** Quita las comillas y los escapes de un valor de DN. */
	private static String unquote(String value) {
		String v = value;
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
			v = v.substring(1, v.length() - 1);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' && i + 1 < v.length()) {
				c = v.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Valor "#hex" (DER) de un DN como texto; si no es una cadena se deja igual. */
	private static String hexValueToString(String value) {
		try {
			String hex = value.substring(1);
			byte[] der = new byte[hex.length() / 2];
			for (int i = 0; i < der.length; i++) {
				der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			ASN1Object obj = ASN1Object.fromByteArray(der);
			if (obj instanceof DERString) {
				return ((DERString) obj).getString();
			}
		} catch (Exception e) {
			log.writeTrace(30, "Valor hexadecimal no decodificable: " + value);
		}
		return value;
	}

	private static String toHex(byte[] data, String separator) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(data.length * (2 + separator.length()));
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0F, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0F, 16)));
		}
		return sb.toString();
	}

	private static String join(String[] values, String separator) {
		if (values == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
