package selnezo.libs.eu.incita.nativeconnection.ssl;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.util.Constants;
import selnezo.libs.eu.incita.nativeconnection.util.UtilCertificate;
import selnezo.libs.eu.incita.nativeconnection.util.log.Log;

/**
 * Componente nativo para obtener un array de objetos KeyManager
 * validos para las posibilidades de JSSE
 * 
 * @see javax.net.ssl.KeyManagerFactory
 * @see javax.net.ssl.KeyManager
 * 
 */

public class NativeKeyManager {

	/**
	 * Objeto de tipo Logger, para las trazas
	 */
	private static final Logger objLogger = Log.getLogger(NativeKeyManager.class);

	/**
	 * Obtiene un array de objetos KeyManager validos para JSE con la informacion obtenida desde el objeto de tipo
	 * HTTPRequestBean
	 * 
	 * @param objHTTPRequestBean
	 *            objeto de tipo HTTPRequestBean con la informacion para el establecimiento de una conexion SSL (ambas
	 *            variantes), concretamente, el KeyStore de la propia aplicacion el cliente que se enviara al servidor
	 *            SSL y la password para acceder al mismo
	 * @return KeyManager[] Coleccion de objetos KeyManager utilizada para JSSE
	 * @throws CertificateException
	 * @see javax.net.ssl.KeyManager
	 * @see javax.net.ssl.KeyManagerFactory
	 * @see javax.net.ssl.KeyManagerFactorySpi
	 */
	public static KeyManager[] getKeyManagerForSSLClient (HTTPRequestBean objHTTPRequestBean) throws CertificateException {

		objLogger.log(Level.FINEST, "Entering to \"getKeyManagerForSSLClient\" method from \"NativeKeyManager\" class");

		try {
			// If the provider does not offer "SUNX509", this throws NoSuchAlgorithmException,
			// which is rethrown below as CertificateException.
			KeyManagerFactory objKeyManagerFactory = KeyManagerFactory.getInstance("SUNX509");
			// The factory is initialised before any logging, so the returned managers do not
			// depend on the loop below. A wrong password surfaces as UnrecoverableKeyException.
			objKeyManagerFactory.init(objHTTPRequestBean.getKeyStoreSSLClient(), objHTTPRequestBean.getKeyStoreSSLClientPassword());

			// Ahora se muestran por consola metadatos sobre los certificados cliente que se van a enviar al SSL server
			Enumeration<String> objEnumerationAliases = objHTTPRequestBean.getKeyStoreSSLClient().aliases();

			X509Certificate objX509Certificate;
			String sAlias;
			Certificate[] objCertificateChain;
			int i = 0;

			objLogger.log(Level.FINEST, "Client certificates from SSL authentication:");

			// This loop only writes traces. A KeyStoreException raised here still aborts the whole
			// call, even though the factory is already initialised.
			while (objEnumerationAliases.hasMoreElements()) {
				sAlias = objEnumerationAliases.nextElement();
				// Every entry is assumed to hold an X.509 certificate. The cast is not guarded,
				// and the counter i also counts entries without a private key.
				objX509Certificate = (X509Certificate) objHTTPRequestBean.getKeyStoreSSLClient().getCertificate(sAlias);
				objLogger.log(Level.FINEST, Constants.LINE_SEPARATOR + Log.logInRawFormatToLogInPrettyFormat("Certificate[" + i + "]:" + Constants.LINE_SEPARATOR + "Alias: " + sAlias + Constants.LINE_SEPARATOR + UtilCertificate.getBasicInfoFromCertificate(objX509Certificate)));
				objLogger.log(Level.FINEST, "Cadena de certificacion asociada al Certificado[" + i + "]:");
				objCertificateChain = objHTTPRequestBean.getKeyStoreSSLClient().getCertificateChain(sAlias);
				// Las entradas sin clave privada no tienen cadena de certificacion
				if (objCertificateChain != null) {
					for (int j = 0; j < objCertificateChain.length; j++) {
						objLogger.log(Level.FINEST, Constants.LINE_SEPARATOR + Log.logInRawFormatToLogInPrettyFormat("Certificate[" + i + "," + j + "]:" + Constants.LINE_SEPARATOR + UtilCertificate.getBasicInfoFromCertificate((X509Certificate) objCertificateChain[j])));
					}
				}
				i++;
			}

			// Both this return and every exception path pass through the finally block, so the
			// exit trace is always written.
			return objKeyManagerFactory.getKeyManagers();

		} catch (NoSuchAlgorithmException objNoSuchAlgorithmException) {
			throw new CertificateException(objNoSuchAlgorithmException);
		} catch (UnrecoverableKeyException objUnrecoverableKeyException) {
			throw new CertificateException(objUnrecoverableKeyException);
		} catch (KeyStoreException objKeyStoreException) {
			throw new CertificateException(objKeyStoreException);
		} finally {
			objLogger.log(Level.FINEST, "Out to \"getKeyManagerForSSLClient\" method from \"NativeKeyManager\" class");
		}

	}

}
