package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.GeneralNames;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Attribute;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.GeneralName;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.smimeattributes.PolicyInformation;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Lectura de extensiones de certificados X.509 (java.security.cert.X509Certificate)
 */
public class X509Certificate {

	private static final Log log = Util.getLog(X509Certificate.class);

	private static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
	private static final String SUBJECT_ALT_NAME = "2.5.29.17";
	private static final String OLD_SUBJECT_ALT_NAME = "2.5.29.7";
	private static final String SUBJECT_DIRECTORY_ATTRIBUTES = "2.5.29.9";
	private static final String CERTIFICATE_POLICIES = "2.5.29.32";

	/**
	 * Valor de una extension (el contenido del OCTET STRING extnValue) decodificado
	 *
	 * @return La extension, o null si el certificado no la tiene
	 */
	static ASN1Object extension(java.security.cert.X509Extension holder, String oid) throws IOException {
		byte[] value = holder.getExtensionValue(oid);
		if (value == null)
			return null;
		ASN1OctetString octets = ASN1OctetString.getInstance(ASN1Object.fromByteArray(value));
		return ASN1Object.fromByteArray(octets.getOctets());
	}

	/**
	 * @return El keyIdentifier de la extension SubjectKeyIdentifier, o null si no la tiene
	 */
	public static byte[] getSubjectKeyIdentifier(java.security.cert.X509Certificate cert) {
		try {
			ASN1Object ski = extension(cert, SUBJECT_KEY_IDENTIFIER);
			if (ski == null)
				return null;
			return ASN1OctetString.getInstance(ski).getOctets();
		} catch (Exception e) {
			log.writeTrace(10, "Extension SubjectKeyIdentifier no valida: " + TBSException.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Identificador de una clave publica segun el metodo 1 de RFC 5280: SHA-1 de la cadena
	 * de bits subjectPublicKey
	 *
	 * @return El identificador, o null si la clave no tiene codificacion X.509
	 */
	public static byte[] calculateKeyIdentifier(PublicKey key) {
		try {
			org.bouncycastle.asn1.x509.SubjectPublicKeyInfo spki = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
					.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
			return MessageDigest.getInstance("SHA-1").digest(spki.getPublicKeyData().getBytes());
		} catch (IOException e) {
			log.writeTrace(10, "Clave publica no valida: " + e.getMessage());
			return null;
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, "SHA-1 no disponible: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return Las politicas (PolicyInformation) de la extension CertificatePolicies, o null si no la tiene
	 */
	public static ArrayList getCertificatePolicies(java.security.cert.X509Certificate cert) {
		try {
			ASN1Object ext = extension(cert, CERTIFICATE_POLICIES);
			if (ext == null)
				return null;
			ASN1Sequence seq = ASN1Sequence.getInstance(ext);
			ArrayList result = new ArrayList();
			for (int i = 0; i < seq.size(); i++) {
				org.bouncycastle.asn1.x509.PolicyInformation pi = org.bouncycastle.asn1.x509.PolicyInformation.getInstance(seq.getObjectAt(i));
				result.add(new PolicyInformation(pi.getPolicyIdentifier().getId()));
			}
			return result;
		} catch (Exception e) {
			log.writeTrace(10, "Extension CertificatePolicies no valida: " + TBSException.getStackTrace(e));
			return null;
		}
	}

	/**
	 * @return Los atributos (Attribute) de la extension SubjectDirectoryAttributes, o null si no la tiene
	 */
	public static ArrayList getDirectoryAttributes(java.security.cert.X509Certificate cert) {
		try {
			ASN1Object ext = extension(cert, SUBJECT_DIRECTORY_ATTRIBUTES);
			if (ext == null)
				return null;
			ASN1Sequence seq = ASN1Sequence.getInstance(ext);
			ArrayList result = new ArrayList();
			for (int i = 0; i < seq.size(); i++)
				result.add(new Attribute(org.bouncycastle.asn1.x509.Attribute.getInstance(seq.getObjectAt(i))));
			return result;
		} catch (Exception e) {
			log.writeTrace(10, "Extension SubjectDirectoryAttributes no valida: " + TBSException.getStackTrace(e));
			return null;
		}
	}

	/**
	 * @return Los OID de la extension ExtendedKeyUsage, o null si no la tiene
	 */
	public static String[] getExtendedKeyUsage(java.security.cert.X509Certificate cert) {
		try {
			List usages = cert.getExtendedKeyUsage();
			if (usages == null)
				return null;
			return (String[]) usages.toArray(new String[usages.size()]);
		} catch (CertificateParsingException e) {
			log.writeTrace(10, "Extension ExtendedKeyUsage no valida: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @return Los nombres (GeneralName) de la extension SubjectAltName (o, si no esta, de la antigua
	 *         2.5.29.7), o null si no tiene ninguna
	 */
	public static Vector getSubjectAlternativeName(java.security.cert.X509Certificate cert) {
		try {
			ASN1Object ext = extension(cert, SUBJECT_ALT_NAME);
			if (ext == null)
				ext = extension(cert, OLD_SUBJECT_ALT_NAME);
			if (ext == null)
				return null;
			org.bouncycastle.asn1.x509.GeneralName[] names = GeneralNames.getInstance(ext).getNames();
			Vector result = new Vector();
			for (int i = 0; i < names.length; i++)
				result.add(new GeneralName(names[i]));
			return result;
		} catch (Exception e) {
			log.writeTrace(10, "Extension SubjectAltName no valida: " + TBSException.getStackTrace(e));
			return null;
		}
	}
}
