package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support.IssuingDistributionPoint;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Validacion y lectura de extensiones de listas de revocacion X.509 (java.security.cert.X509CRL)
 */
public class X509CRL {

	private static final Log log = Util.getLog(X509CRL.class);

	private static final String ISSUING_DISTRIBUTION_POINT = "2.5.29.28";

	/**
	 * Comprueba que una CRL esta vigente en una fecha y que su firma es de un certificado del
	 * almacen de confianza cuyo asunto es el emisor de la CRL
	 *
	 * @param crl CRL a comprobar
	 * @param trust Almacen de confianza
	 * @param date Fecha en que debe estar vigente (thisUpdate &lt;= fecha &lt;= nextUpdate); null: ahora
	 * @param watchRevoked true para exigir ademas que el certificado firmante sea valido en esa fecha
	 *        y no figure como revocado en la propia CRL
	 * @return true si la CRL es valida
	 */
	public static boolean chequeaValidezYverifica(java.security.cert.X509CRL crl, TbscryptoKS trust, Date date, boolean watchRevoked) {
		if (crl == null || trust == null) {
			log.writeTrace(10, "CRL o almacen de confianza no indicados");
			return false;
		}
		Date when = date != null ? date : new Date();
		if (crl.getThisUpdate() != null && when.before(crl.getThisUpdate())) {
			log.writeTrace(20, "CRL aun no vigente: thisUpdate " + crl.getThisUpdate() + " posterior a " + when);
			return false;
		}
		if (crl.getNextUpdate() != null && when.after(crl.getNextUpdate())) {
			log.writeTrace(20, "CRL caducada: nextUpdate " + crl.getNextUpdate() + " anterior a " + when);
			return false;
		}
		java.security.cert.X509Certificate[] candidates;
		try {
			candidates = trust.getCertificates();
		} catch (Exception e) {
			log.writeTrace(10, "Error leyendo el almacen de confianza: " + TBSException.getStackTrace(e));
			return false;
		}
		for (int i = 0; i < candidates.length; i++) {
			java.security.cert.X509Certificate cert = candidates[i];
			if (!cert.getSubjectX500Principal().equals(crl.getIssuerX500Principal()))
				continue;
			try {
				crl.verify(cert.getPublicKey());
			} catch (Exception e) {
				log.writeTrace(30, "La CRL no verifica con " + cert.getSubjectX500Principal() + " (" + cert.getSerialNumber() + "): " + e.getMessage());
				continue;
			}
			if (watchRevoked) {
				try {
					cert.checkValidity(when);
				} catch (CertificateExpiredException e) {
					log.writeTrace(20, "El firmante de la CRL estaba caducado en " + when);
					continue;
				} catch (CertificateNotYetValidException e) {
					log.writeTrace(20, "El firmante de la CRL no era aun valido en " + when);
					continue;
				}
				if (crl.isRevoked(cert)) {
					log.writeTrace(20, "El firmante de la CRL figura como revocado en ella");
					continue;
				}
			}
			log.writeTrace(30, "CRL valida, firmada por " + cert.getSubjectX500Principal());
			return true;
		}
		log.writeTrace(20, "Ningun certificado de confianza de " + crl.getIssuerX500Principal() + " verifica la CRL");
		return false;
	}

	/**
	 * @return La extension IssuingDistributionPoint de la CRL, o null si no la tiene
	 */
	public static IssuingDistributionPoint getIssuingDistributionPoints(java.security.cert.X509CRL crl) {
		try {
			ASN1Object ext = X509Certificate.extension(crl, ISSUING_DISTRIBUTION_POINT);
			if (ext == null)
				return null;
			return new IssuingDistributionPoint(org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(ext));
		} catch (Exception e) {
			log.writeTrace(10, "Extension IssuingDistributionPoint no valida: " + TBSException.getStackTrace(e));
			return null;
		}
	}
}
