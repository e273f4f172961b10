package selnezo.libs.com.quarenia.tbsconnection.handlers;

import selnezo.libs.com.quarenia.tbsconnection.ssl.HostnameVerifier;

/**
 * Modo de comprobacion del nombre del servidor SSL/TLS. Sin este handler HttpConnection exige que el
 * nombre o la IP de la URL figuren en el certificado del servidor (HostnameVerifier.STRICT).
 */
public class HostnameTypeHandler {

	/**
	 * Verificador que decide cuando el nombre no coincide con el certificado
	 */
	private HostnameVerifier typeHostname = HostnameVerifier.STRICT;

	public HostnameVerifier getTypeHostname() {
		return typeHostname;
	}

	/**
	 * @param typeHostname HostnameVerifier p.ej. HostnameVerifier.ALLOW_ALL para admitir cualquier nombre
	 */
	public void setTypeHostname(HostnameVerifier typeHostname) {
		this.typeHostname = typeHostname == null ? HostnameVerifier.STRICT : typeHostname;
	}
}
