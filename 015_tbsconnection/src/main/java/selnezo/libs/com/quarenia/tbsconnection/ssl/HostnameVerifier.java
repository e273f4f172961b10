package selnezo.libs.com.quarenia.tbsconnection.ssl;

import javax.net.ssl.SSLSession;

/**
 * Modos de comprobacion del nombre del servidor. HttpsURLConnection compara primero el nombre o la IP de
 * la URL con el certificado (RFC 2818) y solo consulta al verificador cuando no coinciden.
 */
public interface HostnameVerifier extends javax.net.ssl.HostnameVerifier {

	/**
	 * Admite cualquier nombre de servidor
	 */
	public static final HostnameVerifier ALLOW_ALL = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Rechaza el servidor cuando su certificado no corresponde al nombre de la URL
	 */
	public static final HostnameVerifier STRICT = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return false;
		}
	};
}
