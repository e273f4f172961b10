package selnezo.libs.eu.incita.nativeconnection.ssl;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.util.Constants;
import selnezo.libs.eu.incita.nativeconnection.util.UtilCertificate;
import selnezo.libs.eu.incita.nativeconnection.util.log.Log;

/**
 * Implementacion nativa de la interfaz X509TrustManager
 * 
 * @see javax.net.ssl.X509TrustManager
 * 
 */
public class NativeTrustManager implements X509TrustManager {

	/**
	 * Objeto de tipo Logger, para las trazas
	 */
	private static final Logger objLogger = Log.getLogger(NativeTrustManager.class);

	/**
	 * Objeto de tipo HTTPRequestBean que contiene la informacion necesaria para validar los certificados del servidor
	 * SSL
	 * 
	 * @see HTTPRequestBean
	 */
	private HTTPRequestBean objHTTPRequestBean;

	/**
	 * Constructor que recibe un objeto de tipo HTTPRequestBean donde se recogen los certificados
	 * necesarios para validar los certificados del servidor SSL
	 * 
	 * @param objHTTPRequestBean
	 *            Informacion necesaria para validar la cadena de certificados del servidor SSL
	 */
	public NativeTrustManager(HTTPRequestBean objHTTPRequestBean) {
		super();
		this.objHTTPRequestBean = objHTTPRequestBean;
	}

	/**
	 * No se valida nada de certificados de cliente
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkClientTrusted (X509Certificate[] obX509Certificate, String sAuthenticationType) throws CertificateException {

	}

	/**
	 * Para la autenticacion del servidor SSL se comprueban, segun lo indicado en el objeto objHTTPRequestBean, la
	 * caducidad de los certificados y su firma, tanto entre ellos como contra la cadena de certificados del SSL server
	 * del repositorio local (sin repositorio local, contra las CA de confianza de la plataforma)
	 * 
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 * @param aobjX509CertificatesFromProtocol
	 *            cadena de certificados a validar (la que ofrece en cada conexion el servidor SSL al cliente usado para
	 *            hacer la conexion)
	 * @param sAuthenticationType
	 *            tipo de autenticacion, solo se traza
	 */
	public void checkServerTrusted (X509Certificate[] aobjX509CertificatesFromProtocol, String sAuthenticationType) throws CertificateException {

		objLogger.log(Level.FINEST, "Entering to \"checkServerTrusted\" method from \"NativeTrustManager\" class, param AuthenticationType = " + sAuthenticationType);

		// Si no llega ningun certificado solo se avisa en las trazas
		if (aobjX509CertificatesFromProtocol != null && aobjX509CertificatesFromProtocol.length > 0) {

			objLogger.log(Level.FINEST, "The certificate chain from the protocol has " + aobjX509CertificatesFromProtocol.length + " certificates:");
			for (int i = 0; i < aobjX509CertificatesFromProtocol.length; i++) {
				objLogger.log(Level.FINEST, Constants.LINE_SEPARATOR + Log.logInRawFormatToLogInPrettyFormat("Certificate[" + i + "] from the protocol (SSL certificate sent by the server):" + Constants.LINE_SEPARATOR + UtilCertificate.getBasicInfoFromCertificate(aobjX509CertificatesFromProtocol[i])));
			}

			// Se comprueba si se debe comprobar la caducidad de los certificados
			if (objHTTPRequestBean.isCheckCaducitySSLServerCertificates()) {
				objLogger.log(Level.FINEST, "It will check expiration date on certificates from the protocol");

				Date objDateToCheckCaducitySSLServerCertificates;

				objLogger.log(Level.FINEST, "Date against which to test expiration date:");

				if (objHTTPRequestBean.getDateToCheckCaducitySSLServerCertificates() != null) {
					objDateToCheckCaducitySSLServerCertificates = objHTTPRequestBean.getDateToCheckCaducitySSLServerCertificates();
					objLogger.log(Level.FINEST, "Date received as parameter: " + objDateToCheckCaducitySSLServerCertificates);
				}
				else {
					objDateToCheckCaducitySSLServerCertificates = new Date();
					objLogger.log(Level.FINEST, "System date: " + objDateToCheckCaducitySSLServerCertificates);
				}

				for (int i = 0; i < aobjX509CertificatesFromProtocol.length; i++) {
					if (objDateToCheckCaducitySSLServerCertificates.before(aobjX509CertificatesFromProtocol[i].getNotBefore())) {
						String sErrorMessage = "CertificateNotYetValidException: Certificate[" + i + "] from the protocol not yet valid (" + objDateToCheckCaducitySSLServerCertificates + " is before to " + aobjX509CertificatesFromProtocol[i].getNotBefore() + ")";
						objLogger.log(Level.SEVERE, sErrorMessage);
						throw new CertificateException(sErrorMessage);
					}
					if (objDateToCheckCaducitySSLServerCertificates.after(aobjX509CertificatesFromProtocol[i].getNotAfter())) {
						String sErrorMessage = "CertificateExpiredException: Certificate[" + i + "] from the protocol expired (" + objDateToCheckCaducitySSLServerCertificates + " is after to " + aobjX509CertificatesFromProtocol[i].getNotAfter() + ")";
						objLogger.log(Level.SEVERE, sErrorMessage);
						throw new CertificateException(sErrorMessage);
					}
					objLogger.log(Level.FINEST, "Certificate[" + i + "] from the protocol valid and not expired");
				}
			}
			else {
				objLogger.log(Level.WARNING, "NOT it will check expiration date on certificates from the protocol");
			}

			// Se comprueba si se debe comprobar que los certificados esten correctamente firmados
			if (objHTTPRequestBean.isCheckValiditySSLServerCertificates()) {
				objLogger.log(Level.FINEST, "It will check the validity (signature of certificates) on certificates from the protocol against themselves");

				// Caso especial en el que no se implemente la necesidad de construir una cadena de certificados en servidor y solo este el certificado SSL
				boolean bOnlyCertificateSSLServer = (aobjX509CertificatesFromProtocol.length == 1);

				// Se comprueba la consistencia de los certificados que llegan
				boolean bCertificateChainComplete = NativeTrustManager.validityCertificateChain(aobjX509CertificatesFromProtocol);

				// Para comprobar con el repositorio local
				X509Certificate[] aobjX509CertificatesToCheckValidityFromSSLServerCertificates = objHTTPRequestBean.getX509CertificatesToCheckValidityFromSSLServerCertificates();

				if (objHTTPRequestBean.isCheckValiditySSLServerCertificates() && aobjX509CertificatesToCheckValidityFromSSLServerCertificates != null && aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length > 0) {

					objLogger.log(Level.FINEST, "The certificate chain from the local keystore has " + aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length + " certificates:");

					for (int i = 0; i < aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length; i++) {
						objLogger.log(Level.FINEST, Constants.LINE_SEPARATOR + Log.logInRawFormatToLogInPrettyFormat("Certificate[" + i + "] from the local keystore:" + Constants.LINE_SEPARATOR + UtilCertificate.getBasicInfoFromCertificate(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[i])));
					}


					objLogger.log(Level.FINEST, "It will check the validity (signature of certificates) on certificates from the protocol against certificates from the local keystore");

					if (bOnlyCertificateSSLServer) {

						objLogger.log(Level.FINEST, "The certificate chain from the protocol is NOT complete (only includes the SSL server certificate)");

						// Si el certificado del servidor SSL coincide, basta con validar la cadena local
						if (aobjX509CertificatesFromProtocol[0].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[0])) {
							objLogger.log(Level.FINEST, "Certificate[0] from the protocol is equal to Certificate[0] from the local keystore");
							NativeTrustManager.validityCertificateChain(aobjX509CertificatesToCheckValidityFromSSLServerCertificates);
						} else {
							X509Certificate[] aobjX509CertificatesTemp = new X509Certificate[1 + aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length];
							aobjX509CertificatesTemp[0] = aobjX509CertificatesFromProtocol[0];
							System.arraycopy(aobjX509CertificatesToCheckValidityFromSSLServerCertificates, 0, aobjX509CertificatesTemp, 1, aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length);
							NativeTrustManager.validityCertificateChain(aobjX509CertificatesTemp);
						}

					} else if (!bCertificateChainComplete) {

						// La lista de los certificados enviados por el servidor SSL no contiene la CA raiz
						objLogger.log(Level.FINEST, "The certificate chain from the protocol is NOT complete (includes the SSL server certificate and some predecessors CAs but not the root CA)");

						// Descartando que sea el mismo certificado de servidor SSL en ambas situaciones
						if (aobjX509CertificatesFromProtocol[0].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[0])) {

							objLogger.log(Level.FINEST, "Certificate[0] from the protocol is equal to Certificate[0] from the local keystore");
							NativeTrustManager.validityCertificateChain(aobjX509CertificatesToCheckValidityFromSSLServerCertificates);

						} else {

							// Analisis de coincidencias
							boolean bCoincidence = false;
							for (int i = 1; i < aobjX509CertificatesFromProtocol.length && (!bCoincidence); i++) {

								for (int j = 0; j < aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length && (!bCoincidence); j++) {
									if (aobjX509CertificatesFromProtocol[i].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[j])) {
										bCoincidence = true;
										objLogger.log(Level.FINEST, "Certificate[" + i + "] from the protocol is equal to Certificate[" + j + "] from the local keystore");
										X509Certificate[] aobjX509CertificatesTemp = new X509Certificate[i + aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length - j];
										System.arraycopy(aobjX509CertificatesFromProtocol, 0, aobjX509CertificatesTemp, 0, i);
										System.arraycopy(aobjX509CertificatesToCheckValidityFromSSLServerCertificates, j, aobjX509CertificatesTemp, i, aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length - j);
										NativeTrustManager.validityCertificateChain(aobjX509CertificatesTemp);
									}
								}

							}
							if (!bCoincidence) {
								X509Certificate[] aobjX509CertificatesTemp = new X509Certificate[aobjX509CertificatesFromProtocol.length + aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length];
								System.arraycopy(aobjX509CertificatesFromProtocol, 0, aobjX509CertificatesTemp, 0, aobjX509CertificatesFromProtocol.length);
								System.arraycopy(aobjX509CertificatesToCheckValidityFromSSLServerCertificates, 0, aobjX509CertificatesTemp, aobjX509CertificatesFromProtocol.length, aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length);
								NativeTrustManager.validityCertificateChain(aobjX509CertificatesTemp);
							}

						}
					} else {

						// La lista de los certificados enviados por el servidor SSL si contiene la CA raiz
						objLogger.log(Level.FINEST, "The certificate chain from the protocol is complete (includes the SSL server certificate and all predecessors CAs including the root CA)");

						// Primeramente comprobacion fuerte del caso en el que la cadena incluida en el servidor y el local sean iguales
						if (aobjX509CertificatesFromProtocol.length == aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length) {
							// Se revisan certificado a certificado
							for (int i = 0; i < aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length; i++) {
								if (!aobjX509CertificatesFromProtocol[i].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[i])) {
									String sErrorMessage = "Certificate[" + i + "] from the protocol is NOT equal to Certificate[" + i + "] from the local keystore";
									objLogger.log(Level.SEVERE, sErrorMessage);
									throw new CertificateException(sErrorMessage);
								}
								objLogger.log(Level.FINEST, "Certificate[" + i + "] from the protocol is equal to Certificate[" + i + "] from the local keystore");
							}
						} else {

							// Analisis de coincidencias
							boolean bCoincidence = false;
							for (int i = 0; i < aobjX509CertificatesFromProtocol.length && (!bCoincidence); i++) {

								for (int j = 0; j < aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length && (!bCoincidence); j++) {
									if (aobjX509CertificatesFromProtocol[i].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[j])) {
										bCoincidence = true;
										objLogger.log(Level.FINEST, "Certificate[" + i + "] from the protocol is equal to Certificate[" + j + "] from the local keystore");
										// A partir de la coincidencia, los certificados siguientes deben ser iguales
										for (int k = i + 1, l = j + 1; k < aobjX509CertificatesFromProtocol.length; k++, l++) {
											if (l >= aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length || !aobjX509CertificatesFromProtocol[k].equals(aobjX509CertificatesToCheckValidityFromSSLServerCertificates[l])) {
												String sErrorMessage = "Certificate[" + k + "] from the protocol is NOT equal to Certificate[" + l + "] from the local keystore";
												objLogger.log(Level.SEVERE, sErrorMessage);
												throw new CertificateException(sErrorMessage);
											}
											objLogger.log(Level.FINEST, "Certificate[" + k + "] from the protocol is equal to Certificate[" + l + "] from the local keystore");
										}
									}
								}

							}
							if (!bCoincidence) {
								X509Certificate[] aobjX509CertificatesTemp = new X509Certificate[aobjX509CertificatesFromProtocol.length + aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length];
								System.arraycopy(aobjX509CertificatesFromProtocol, 0, aobjX509CertificatesTemp, 0, aobjX509CertificatesFromProtocol.length);
								System.arraycopy(aobjX509CertificatesToCheckValidityFromSSLServerCertificates, 0, aobjX509CertificatesTemp, aobjX509CertificatesFromProtocol.length, aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length);
								NativeTrustManager.validityCertificateChain(aobjX509CertificatesTemp);
							}

						}

					}
				} else {
					objLogger.log(Level.WARNING, "It will NOT check the validity (signature of certificates) on certificates from the protocol against certificates from the local keystore");
					// Sin repositorio local, la cadena tiene que llegar a una CA de confianza de la plataforma
					NativeTrustManager.trustedByPlatformCertificateChain(aobjX509CertificatesFromProtocol);
				}
			}
			else {
				objLogger.log(Level.WARNING, "It will NOT check the validity (signature of certificates) on certificates from the protocol");
			}

			// La revocacion solo se traza, no se comprueba
			if (objHTTPRequestBean.isCheckRevocationSSLServerCertificates()) {
				objLogger.log(Level.FINEST, "It will check the revocation on certificates from the protocol");
			}
			else {
				objLogger.log(Level.WARNING, "It will NOT check the revocation on certificates from the protocol");
			}

		} else {
			objLogger.log(Level.WARNING, "NOT exist any certificate from the protocol, this is impossible because you need at least the SSL server certificate");
		}

		objLogger.log(Level.FINEST, "Out to \"checkServerTrusted\" method from \"NativeTrustManager\" class");

	}

	/**
	 * Comprueba que cada certificado de la cadena este firmado por el siguiente y, si el ultimo esta autofirmado,
	 * tambien su propia firma
	 * 
	 * @param aobjX509CertificatesToValidity
	 *            cadena de certificados a comprobar
	 * @return boolean si la cadena de certificados esta completa o no (si termina en un certificado autofirmado)
	 * @throws CertificateException
	 */
	private static boolean validityCertificateChain (X509Certificate[] aobjX509CertificatesToValidity) throws CertificateException {
		boolean bCertificateChainComplete = false;
		try {
			for (int i = 0; i < aobjX509CertificatesToValidity.length; i++) {
				if (i + 1 != aobjX509CertificatesToValidity.length) {
					aobjX509CertificatesToValidity[i].verify(aobjX509CertificatesToValidity[i + 1].getPublicKey());
					objLogger.log(Level.FINEST, "Certificate[" + i + "] signed Ok by Certificate[" + (i + 1) + "]");
				} else if (aobjX509CertificatesToValidity[i].getSubjectDN().getName().equals(aobjX509CertificatesToValidity[i].getIssuerDN().getName())) {
					bCertificateChainComplete = true;
					aobjX509CertificatesToValidity[i].verify(aobjX509CertificatesToValidity[i].getPublicKey());
					objLogger.log(Level.FINEST, "Certificate[" + i + "] signed Ok by Certificate[" + i + "]");
				}
			}
		} catch (InvalidKeyException objInvalidKeyException) {
			throw new CertificateException(objInvalidKeyException);
		} catch (NoSuchAlgorithmException objNoSuchAlgorithmException) {
			throw new CertificateException(objNoSuchAlgorithmException);
		} catch (NoSuchProviderException objNoSuchProviderException) {
			throw new CertificateException(objNoSuchProviderException);
		} catch (SignatureException objSignatureException) {
			throw new CertificateException(objSignatureException);
		}
		return bCertificateChainComplete;
	}

	/**
	 * Comprueba que la cadena (ordenada y comprobada entre si) termine en una CA de confianza de la plataforma: su
	 * ultimo certificado es una de ellas o esta firmado por una de ellas
	 * 
	 * @param aobjX509CertificatesToTrust
	 *            cadena de certificados a comprobar
	 * @throws CertificateException
	 *             si la cadena no llega a ninguna CA de confianza
	 */
	private static void trustedByPlatformCertificateChain (X509Certificate[] aobjX509CertificatesToTrust) throws CertificateException {
		X509Certificate objX509CertificateLast = aobjX509CertificatesToTrust[aobjX509CertificatesToTrust.length - 1];
		try {
			TrustManagerFactory objTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			objTrustManagerFactory.init((KeyStore) null);
			TrustManager[] aobjTrustManagers = objTrustManagerFactory.getTrustManagers();
			for (int i = 0; i < aobjTrustManagers.length; i++) {
				X509Certificate[] aobjX509CertificatesCA = (aobjTrustManagers[i] instanceof X509TrustManager) ? ((X509TrustManager) aobjTrustManagers[i]).getAcceptedIssuers() : new X509Certificate[0];
				for (int j = 0; j < aobjX509CertificatesCA.length; j++) {
					if (aobjX509CertificatesCA[j].equals(objX509CertificateLast)) {
						return;
					}
					if (aobjX509CertificatesCA[j].getSubjectX500Principal().equals(objX509CertificateLast.getIssuerX500Principal())) {
						try {
							objX509CertificateLast.verify(aobjX509CertificatesCA[j].getPublicKey());
							objLogger.log(Level.FINEST, "Certificate[" + (aobjX509CertificatesToTrust.length - 1) + "] signed Ok by a trusted CA of the platform");
							return;
						} catch (GeneralSecurityException objGeneralSecurityException) {
							// No es su emisor
						}
					}
				}
			}
		} catch (GeneralSecurityException objGeneralSecurityException) {
			throw new CertificateException(objGeneralSecurityException);
		}
		String sErrorMessage = "The certificate chain from the protocol does not reach a trusted CA of the platform";
		objLogger.log(Level.SEVERE, sErrorMessage);
		throw new CertificateException(sErrorMessage);
	}

	/**
	 * Se devuelve vacio el array de certificados aceptados
	 * 
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers () {

		return new X509Certificate[0];

	}

}
