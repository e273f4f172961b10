package selnezo.libs.com.quarenia.commoncomponent.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.iface.OCSPEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Motor OCSP: almac&eacute;n de claves con los certificados de firma de las respuestas.
 * <p>
 * El almac&eacute;n se lee del fichero (o recurso del classpath) que indica la configuraci&oacute;n; la
 * contrase&ntilde;a de la clave de cada alias es la propiedad
 * <code>...ocsp.certificate.password.&lt;alias&gt;</code> o, si no est&aacute;, la del almac&eacute;n.
 * Sin almac&eacute;n configurado se entrega uno vac&iacute;o.
 */
public class OCSPEngineImpl implements OCSPEngineIface {

	/** Clave de la ruta del almac&eacute;n */
	public static final String KEYSTORE_PATH_KEY = "selnezo.libs.com.quarenia.commoncomponent.ocsp.keystore.path";

	/** Clave del tipo del almac&eacute;n (por defecto PKCS12) */
	public static final String KEYSTORE_TYPE_KEY = "selnezo.libs.com.quarenia.commoncomponent.ocsp.keystore.type";

	/** Clave de la contrase&ntilde;a del almac&eacute;n */
	public static final String KEYSTORE_PASSWORD_KEY = "selnezo.libs.com.quarenia.commoncomponent.ocsp.keystore.password";

	/** Prefijo de la contrase&ntilde;a de la clave de un alias */
	public static final String CERTIFICATE_PASSWORD_PREFIX = "selnezo.libs.com.quarenia.commoncomponent.ocsp.certificate.password.";

	/** Log */
	private static Log log = UtilLogs.getLog(OCSPEngineImpl.class);

	/** Configuraci&oacute;n */
	private final Properties properties;

	/** Almac&eacute;n cargado */
	private KeyStore keyStore;

	/**
	 * Constructor.
	 *
	 * @param properties Configuraci&oacute;n del componente
	 */
	public OCSPEngineImpl(Properties properties) {
		this.properties = (properties != null) ? properties : new Properties();
	}

	public synchronized KeyStore getOcspKeyStore() {
		if (keyStore == null)
			keyStore = loadKeyStore();
		return keyStore;
	}

	public String getOCSPCertificatePassword(String alias) {
		String password = null;
		if (alias != null)
			password = CommonUtilProperties.getPropertyAsString(properties, CERTIFICATE_PASSWORD_PREFIX + alias);
		if (password == null)
			password = CommonUtilProperties.getPropertyAsString(properties, KEYSTORE_PASSWORD_KEY);
		return password;
	}

	/**
	 * Carga el almac&eacute;n configurado (vac&iacute;o si no hay ninguno).
	 */
	private KeyStore loadKeyStore() {
		String path = CommonUtilProperties.getPropertyAsString(properties, KEYSTORE_PATH_KEY);
		String type = CommonUtilProperties.getPropertyAsString(properties, KEYSTORE_TYPE_KEY);
		String password = CommonUtilProperties.getPropertyAsString(properties, KEYSTORE_PASSWORD_KEY);
		if (type == null || type.length() == 0)
			type = "PKCS12";
		try {
			KeyStore ks = KeyStore.getInstance(type);
			if (path == null || path.length() == 0) {
				log.writeTrace(20, "No se ha configurado el almacen de claves OCSP: se usa uno vacio");
				ks.load(null, null);
				return ks;
			}
			InputStream in = null;
			try {
				File file = new File(path);
				if (file.isFile())
					in = new FileInputStream(file);
				else
					in = OCSPEngineImpl.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
				if (in == null)
					throw new IllegalStateException("No se encuentra el almacen de claves OCSP " + path);
				ks.load(in, (password == null) ? null : password.toCharArray());
			} finally {
				if (in != null)
					in.close();
			}
			log.writeTrace(20, "Cargado el almacen de claves OCSP " + path);
			return ks;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("No se ha podido cargar el almacen de claves OCSP " + path + ": " + e.getMessage(), e);
		}
	}
}
