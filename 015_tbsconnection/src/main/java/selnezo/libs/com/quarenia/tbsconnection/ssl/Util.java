package selnezo.libs.com.quarenia.tbsconnection.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Utilidades SSL
 */
public class Util {

	/**
	 * Obtener un almacen vacio, sin cargar, del tipo indicado
	 * @param type String tipo de almacen (JKS, JCEKS, PKCS12...); null el tipo por defecto
	 * @return KeyStore
	 * @throws KeyStoreException si ningun proveedor tiene ese tipo
	 */
	public static KeyStore getKeyStore(String type) throws KeyStoreException {
		return KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
	}
}
