package selnezo.libs.com.quarenia.tbsconnection.handlers;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Comprobacion de la cadena de certificados que presenta un servidor SSL/TLS.
 * HttpConnection aplica en orden todos los que recibe en setHandlers.
 */
public interface VerifyHandler {

	/**
	 * Comprobar la cadena del servidor
	 * @param chain X509Certificate[] cadena recibida, empezando por el certificado del servidor
	 * @throws CertificateException si la cadena no se acepta
	 */
	public void verify(X509Certificate[] chain) throws CertificateException;
}
