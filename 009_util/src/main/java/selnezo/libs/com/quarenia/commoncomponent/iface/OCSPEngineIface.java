package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.security.KeyStore;

/**
 * Motor OCSP: almac&eacute;n de claves con los certificados con los que el servidor firma sus
 * respuestas (modo "nick") y las contrase&ntilde;as de sus claves.
 */
public interface OCSPEngineIface {

	/**
	 * @return Almac&eacute;n de claves de respuesta (cargado)
	 */
	public KeyStore getOcspKeyStore();

	/**
	 * @param alias Alias del certificado en el almac&eacute;n
	 * @return Contrase&ntilde;a de la clave privada o <code>null</code> si no se conoce
	 */
	public String getOCSPCertificatePassword(String alias);
}
