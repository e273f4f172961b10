package selnezo.libs.eu.incita.nativeconnection.ssl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.util.log.Log;

/**
 * Implementacion nativa de la interfaz HostnameVerifier
 * 
 */
public class NativeHostnameVerifier implements HostnameVerifier {

	/**
	 * Objeto de tipo Logger, para las trazas
	 */
	private static final Logger objLogger = Log.getLogger(NativeHostnameVerifier.class);

	/**
	 * Objeto de tipo HTTPRequestBean que indica si se debe comprobar el hostname del SSL server
	 * 
	 * @see HTTPRequestBean
	 */
	private HTTPRequestBean objHTTPRequestBean;

	/**
	 * Constructor que recibe el objeto HTTPRequestBean con la configuracion de la conexion
	 */
	public NativeHostnameVerifier(HTTPRequestBean objHTTPRequestBean) {
		super();
		// The bean is held by reference, so verify reads the flag at each call and sees any change
		// made after construction.
		this.objHTTPRequestBean = objHTTPRequestBean;
	}

	/**
	 * Acepta cualquier hostname salvo que el objeto HTTPRequestBean indique que se debe comprobar, en cuyo caso lo
	 * rechaza
	 * 
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify (String sHostname, SSLSession objSSLSession) {

		objLogger.log(Level.FINEST, "Entering to \"verify\" method from \"HostnameVerifier\" class, param Hostname = " + sHostname);

		// The result depends only on the bean flag. Neither the host name nor the session is
		// consulted, so every host gets the same answer for a given flag value.
		boolean bSSLHostnameGood = !objHTTPRequestBean.isCheckSSLHostname();

		// No se hace caso del objSSLSession

		objLogger.log(Level.FINEST, "Out to \"verify\" method from \"HostnameVerifier\" class, return SSLHostnameGood = " + bSSLHostnameGood);

		return bSSLHostnameGood;

	}

}
