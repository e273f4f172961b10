package selnezo.libs.com.quarenia.tbsconnection.handlers;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Rechaza la conexion si algun certificado de la cadena del servidor esta caducado o aun no es valido
 * en la fecha actual.
 */
public class VerifyHandlerValidityImpl implements VerifyHandler {

	public void verify(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("El servidor no ha presentado certificado");
		Date now = new Date();
		for (int i = 0; i < chain.length; i++) {
			// Lanza CertificateExpiredException o CertificateNotYetValidException
			chain[i].checkValidity(now);
		}
	}
}
