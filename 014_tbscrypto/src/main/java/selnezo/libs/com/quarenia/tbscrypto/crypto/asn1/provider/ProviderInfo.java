package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider;

import java.security.Provider;
import java.security.Security;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Proveedor JCA identificado por su nombre y, si no esta instalado, por la clase que lo implementa.
 */
public class ProviderInfo {

	private static final Log log = Util.getLog(ProviderInfo.class);

	private String providerName = null;

	private String providerClassName = null;

	/**
	 * Instancia creada por nombre de clase (cuando el proveedor no esta instalado)
	 */
	private Provider loaded = null;

	public ProviderInfo() {
	}

	public String getProviderName() {
		return providerName;
	}

	/**
	 * @param providerName Nombre con el que el proveedor se registra en java.security.Security
	 */
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getProviderClassName() {
		return providerClassName;
	}

	/**
	 * @param providerClassName Clase del proveedor, para crearlo si no esta instalado
	 */
	public void setProviderClassName(String providerClassName) {
		this.providerClassName = providerClassName;
		this.loaded = null;
	}

	/**
	 * Proveedor JCA descrito: el instalado con ese nombre; si no lo hay, una instancia de la clase
	 * indicada (sin instalarla).
	 *
	 * @return El proveedor, o null si no esta instalado ni se puede crear
	 */
	public synchronized Provider getProvider() {
		if (providerName != null) {
			Provider installed = Security.getProvider(providerName);
			if (installed != null)
				return installed;
		}
		if (loaded != null)
			return loaded;
		if (providerClassName != null) {
			try {
				loaded = (Provider) Class.forName(providerClassName).getDeclaredConstructor().newInstance();
				return loaded;
			} catch (Throwable t) {
				log.writeTrace(30, "No se puede crear el proveedor " + providerClassName + ": " + t);
			}
		}
		log.writeTrace(30, "Proveedor no disponible: " + providerName + " (" + providerClassName + ")");
		return null;
	}

	public String toString() {
		return providerName + (providerClassName != null ? " (" + providerClassName + ")" : "");
	}
}
