package selnezo.libs.com.quarenia.commoncomponent.util;

import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Comprobaciones de los certificados de firma y de verificaci&oacute;n.
 * <p>
 * El estado de los certificados se informa con los c&oacute;digos de resultado de la
 * verificaci&oacute;n ({@link Util#getValidationErrorMessageDescription(int)}): 0 v&aacute;lido, 2
 * caducado o todav&iacute;a no vigente, 3 no es de confianza (la firma de la cadena no se
 * verifica), 7 uso de clave no v&aacute;lido.
 */
public class CommonCertValidationUtilities {

	/** Certificado v&aacute;lido */
	public static final int STATE_OK = 0;

	/** Certificado caducado o todav&iacute;a no vigente */
	public static final int STATE_OUT_OF_VALIDITY = 2;

	/** Certificado que no es de confianza */
	public static final int STATE_NOT_TRUSTED = 3;

	/** Log */
	private static Log log = UtilLogs.getLog(CommonCertValidationUtilities.class);

	/**
	 * Busca en el almac&eacute;n de confianza el firmante de una CRL (indirecta): el certificado cuyo
	 * sujeto es el emisor de la CRL y cuya clave verifica su firma.
	 *
	 * @param trustKS Almac&eacute;n de confianza
	 * @param crl CRL
	 * @return Certificado del firmante o <code>null</code> si no se encuentra
	 */
	public static X509Certificate findCRLSignerCertificateInTrustKSBySubjectName(TbscryptoKS trustKS, X509CRL crl) {
		if (trustKS == null || crl == null)
			return null;
		X509Certificate[] candidates;
		try {
			candidates = trustKS.getCertificates();
		} catch (Exception e) {
			log.writeTrace(10, "Error leyendo el almacen de confianza: " + TBSException.getStackTrace(e));
			return null;
		}
		for (int i = 0; candidates != null && i < candidates.length; i++) {
			X509Certificate candidate = candidates[i];
			if (candidate == null || !candidate.getSubjectX500Principal().equals(crl.getIssuerX500Principal()))
				continue;
			try {
				crl.verify(candidate.getPublicKey());
				return candidate;
			} catch (Exception e) {
				log.writeTrace(30, "El certificado " + candidate.getSubjectX500Principal().getName() + " no verifica la CRL");
			}
		}
		log.writeTrace(30, "No se encuentra en el almacen de confianza el firmante de la CRL de " + crl.getIssuerX500Principal().getName());
		return null;
	}

	/**
	 * Indica si un certificado llega al almac&eacute;n de confianza: &eacute;l o uno de sus emisores
	 * (buscados entre <code>others</code>, cada uno firmado por el siguiente) est&aacute; en el
	 * almac&eacute;n o est&aacute; firmado por un certificado del almac&eacute;n.
	 *
	 * @param trustKS Almac&eacute;n de confianza (sin almac&eacute;n ninguno es de confianza)
	 * @param cert Certificado
	 * @param others Certificados con los que completar la cadena (puede ser <code>null</code>)
	 * @return <code>true</code> si la cadena del certificado termina en el almac&eacute;n de confianza
	 */
	public static boolean chainsToTrustKS(TbscryptoKS trustKS, X509Certificate cert, X509Certificate[] others) {
		if (trustKS == null || cert == null)
			return false;
		List anchors;
		try {
			anchors = Arrays.asList(trustKS.getCertificates());
		} catch (Exception e) {
			log.writeTrace(10, "Error leyendo el almacen de confianza: " + TBSException.getStackTrace(e));
			return false;
		}
		List pending = (others == null) ? new ArrayList() : new ArrayList(Arrays.asList(others));
		for (X509Certificate current = cert; current != null; current = findIssuer(current, pending)) {
			pending.remove(current);
			if (anchors.contains(current) || findIssuer(current, anchors) != null)
				return true;
		}
		log.writeTrace(30, "La cadena de " + cert.getSubjectX500Principal().getName() + " no llega al almacen de confianza");
		return false;
	}

	/**
	 * Emisor de un certificado entre unos candidatos: el que tiene por sujeto su emisor y verifica su firma.
	 */
	private static X509Certificate findIssuer(X509Certificate cert, List candidates) {
		for (int i = 0; i < candidates.size(); i++) {
			X509Certificate candidate = (X509Certificate) candidates.get(i);
			if (candidate == null || !candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				cert.verify(candidate.getPublicKey());
				return candidate;
			} catch (Exception e) {
				// no es su emisor
			}
		}
		return null;
	}

	/**
	 * Comprueba los certificados con los que se va a firmar: que cada uno tenga clave privada, est&eacute;
	 * vigente, permita firmar y corresponda al algoritmo de firma; y, seg&uacute;n
	 * <code>getVerifySigningCerts()</code> (0 nada m&aacute;s, 1 el estado del certificado, 2 el de toda
	 * la cadena), su estado en el motor de informaci&oacute;n de certificados.
	 * <p>
	 * El resultado de la comprobaci&oacute;n se deja en el <code>ResultInfo</code> de <code>result</code>.
	 *
	 * @param params Par&aacute;metros de la firma
	 * @param certs Certificados de firma
	 * @param keys Claves privadas de firma
	 * @param algorithm Algoritmo de firma (<code>null</code> el de la clave)
	 * @param result Resultado de la firma, donde se informa el error
	 * @return Estado de los certificados de cada firmante, o <code>null</code> si hay error
	 */
	public static ResultVerifyCertInfo[] verifiCertsForSign(ParamsSignInfo params, X509Certificate[] certs, PrivateKey[] keys, AlgorithmInfo algorithm, ResultSignInfo result) {
		log.writeTrace(20, "Entrando en verifiCertsForSign");
		if (certs == null || certs.length == 0) {
			result.setResultInfo(error("COMMONCOMPONENT_VCFS_NCF", null, null));
			return null;
		}
		Date now = new Date();
		int verifySigningCerts = (params != null && params.getVerifySigningCerts() != null) ? params.getVerifySigningCerts().intValue() : 0;
		ResultVerifyCertInfo[] verified = new ResultVerifyCertInfo[certs.length];
		try {
			for (int i = 0; i < certs.length; i++) {
				X509Certificate cert = certs[i];
				if (cert == null || keys == null || keys.length <= i || keys[i] == null) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_NPK", "<NUM_FIRMANTE>", Integer.toString(i)));
					return null;
				}
				String subject = cert.getSubjectX500Principal().getName();
				try {
					cert.checkValidity(now);
				} catch (CertificateExpiredException e) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_CAD", "<SUBJECT>", subject));
					return null;
				} catch (CertificateNotYetValidException e) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_NVIG", "<SUBJECT>", subject));
					return null;
				}
				if (Util.verifyCertLightly(cert, now) != 6) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_USO", "<SUBJECT>", subject));
					return null;
				}
				if (algorithm != null && algorithm.getAlgType() == 1 && algorithm.getAlgName() != null
						&& !algorithm.getAlgName().equalsIgnoreCase(keys[i].getAlgorithm())
						&& !algorithm.getAlgName().toUpperCase().startsWith(String.valueOf(keys[i].getAlgorithm()).toUpperCase() + "/")) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_ALG", "<SUBJECT>", subject));
					return null;
				}

				if (verifySigningCerts <= 0) {
					verified[i] = new ResultVerifyCertInfo();
					verified[i].setState(new Integer[][] { { Integer.valueOf(STATE_OK) } });
					verified[i].setResultInfo(new ResultInfo(false, "", ""));
					continue;
				}

				// Certificado (1) o certificado y cadena (2)
				Vector path = new Vector();
				path.add(cert);
				if (verifySigningCerts >= 2)
					path.addAll(Util.getCertificatePath(cert, -1));
				Integer[][] local = checkPath(path, now);
				for (int j = 0; j < local.length; j++) {
					if (local[j][0].intValue() != STATE_OK) {
						result.setResultInfo(error("COMMONCOMPONENT_VCFS_EST", "<SUBJECT>",
								((X509Certificate) path.get(j)).getSubjectX500Principal().getName() + ": " + Util.getValidationErrorMessageDescription(local[j][0].intValue())));
						return null;
					}
				}
				ParamsX509Info paramsX509Info = new ParamsX509Info();
				paramsX509Info.setCertArray(encode(path));
				paramsX509Info.setIncludeRevocationInfo(verifySigningCerts >= 2);
				ResultVerifyCertInfo status = CommonComponent.getCertInfoEngineIface().verificaCertsStatus(paramsX509Info, now, verifySigningCerts >= 2);
				if (status == null || status.getResultInfo() == null) {
					result.setResultInfo(error("COMMONCOMPONENT_VCFS_ERR", null, null));
					return null;
				}
				if (status.getResultInfo().getError()) {
					result.setResultInfo(status.getResultInfo());
					return null;
				}
				Integer[][] state = status.getState();
				for (int j = 0; state != null && j < state.length; j++) {
					if (state[j] != null && state[j].length > 0 && state[j][0] != null && state[j][0].intValue() != STATE_OK) {
						String name = (j < path.size()) ? ((X509Certificate) path.get(j)).getSubjectX500Principal().getName() : subject;
						result.setResultInfo(error("COMMONCOMPONENT_VCFS_EST", "<SUBJECT>", name + ": " + Util.getValidationErrorMessageDescription(state[j][0].intValue())));
						return null;
					}
				}
				verified[i] = status;
			}
		} catch (Exception e) {
			log.writeTrace(10, "Error verificando los certificados de firma: " + TBSException.getStackTrace(e));
			result.setResultInfo(error("COMMONCOMPONENT_VCFS_ERR", null, null));
			return null;
		}
		if (result.getResultInfo() == null)
			result.setResultInfo(new ResultInfo(false, "", ""));
		log.writeTrace(20, "Saliendo de verifiCertsForSign");
		return verified;
	}

	/**
	 * Comprueba el certificado de un firmante y su cadena (hasta donde indique el motor de
	 * informaci&oacute;n de certificados) en la fecha de la verificaci&oacute;n.
	 * <p>
	 * Con <code>checkStatus</code> el estado (revocaci&oacute;n incluida) lo da el motor de
	 * informaci&oacute;n de certificados; sin &eacute;l se comprueba la vigencia de cada certificado y
	 * la firma de cada uno por el siguiente de la cadena. El estado de cada certificado queda en
	 * <code>getState()[i][0]</code> (0 el del firmante); un <code>ResultInfo</code> con error indica
	 * que no se pudo hacer la comprobaci&oacute;n.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @param checkStatus Indica si se comprueba el estado en el motor de certificados
	 * @param cert Certificado del firmante
	 * @param date Fecha de la comprobaci&oacute;n (<code>null</code> la de los par&aacute;metros o la actual)
	 * @return Estado de los certificados
	 */
	public static ResultVerifyCertInfo verifyCertStatusForVerify(ParamsVerifyInfo params, boolean checkStatus, X509Certificate cert, Date date) {
		log.writeTrace(20, "Entrando en verifyCertStatusForVerify");
		ResultVerifyCertInfo result = new ResultVerifyCertInfo();
		if (cert == null) {
			result.setResultInfo(error("COMMONCOMPONENT_VCSV_NC", null, null));
			return result;
		}
		Date when = date;
		if (when == null && params != null)
			when = params.getValidationDate();
		if (when == null)
			when = new Date();

		Vector path = new Vector();
		path.add(cert);
		try {
			path.addAll(Util.getCertificatePathByAppOp(cert));
		} catch (Exception e) {
			log.writeTrace(10, "Error obteniendo la cadena de certificacion: " + TBSException.getStackTrace(e));
			result.setResultInfo(error("COMMONCOMPONENT_VCSV_PATH", null, null));
			return result;
		}

		if (checkStatus) {
			try {
				ParamsX509Info paramsX509Info = new ParamsX509Info();
				paramsX509Info.setCertArray(encode(path));
				paramsX509Info.setIncludeRevocationInfo(true);
				log.writeTrace(20, "Saliendo de verifyCertStatusForVerify (estado del motor de certificados)");
				return CommonComponent.getCertInfoEngineIface().verificaCertsStatus(paramsX509Info, when, true);
			} catch (Exception e) {
				log.writeTrace(10, "Error comprobando el estado de los certificados: " + TBSException.getStackTrace(e));
				result.setResultInfo(error("COMMONCOMPONENT_VCFS_ERR", null, null));
				return result;
			}
		}

		result.setState(checkPath(path, when));
		result.setResultInfo(new ResultInfo(false, "", ""));
		log.writeTrace(20, "Saliendo de verifyCertStatusForVerify");
		return result;
	}

	/**
	 * Estado local de cada certificado de un camino: vigencia en la fecha y firma por el siguiente.
	 */
	private static Integer[][] checkPath(Vector path, Date when) {
		Integer[][] state = new Integer[path.size()][];
		for (int i = 0; i < path.size(); i++) {
			X509Certificate c = (X509Certificate) path.get(i);
			int code = STATE_OK;
			try {
				c.checkValidity(when);
			} catch (Exception e) {
				code = STATE_OUT_OF_VALIDITY;
			}
			if (code == STATE_OK && i + 1 < path.size()) {
				try {
					c.verify(((X509Certificate) path.get(i + 1)).getPublicKey());
				} catch (Exception e) {
					code = STATE_NOT_TRUSTED;
				}
			}
			state[i] = new Integer[] { Integer.valueOf(code) };
		}
		return state;
	}

	/**
	 * Certificados en Base64.
	 */
	private static String[] encode(Vector path) throws Exception {
		String[] encoded = new String[path.size()];
		for (int i = 0; i < encoded.length; i++)
			encoded[i] = Base64.getEncoder().encodeToString(((X509Certificate) path.get(i)).getEncoded());
		return encoded;
	}

	/**
	 * Resultado con error con el mensaje de la clave, sustituyendo el marcador si lo hay.
	 */
	private static ResultInfo error(String key, String marker, String value) {
		String message = Util.getMesssage(key);
		if (marker != null)
			message = message.replace(marker, value);
		log.writeTrace(10, message);
		return new ResultInfo(true, key, message);
	}
}
