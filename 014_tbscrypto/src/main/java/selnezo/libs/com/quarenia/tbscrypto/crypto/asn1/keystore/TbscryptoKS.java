package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Almacen de certificados de confianza sobre un java.security.KeyStore ya cargado
 */
public class TbscryptoKS {

	private static final Log log = Util.getLog(TbscryptoKS.class);

	private final KeyStore keyStore;

	/**
	 * @param keyStore Almacen cargado con los certificados de confianza
	 */
	public TbscryptoKS(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Todos los certificados X.509 del almacen (entradas de certificado y certificados de las
	 * entradas de clave), en el orden de los alias
	 *
	 * @throws KeyStoreException si el almacen no esta cargado
	 */
	public X509Certificate[] getCertificates() throws KeyStoreException {
		List result = new ArrayList();
		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
			Certificate c = keyStore.getCertificate((String) e.nextElement());
			if (c instanceof X509Certificate && !result.contains(c))
				result.add(c);
		}
		return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
	}

	/**
	 * Certificados con un identificador de clave: el de su extension SubjectKeyIdentifier o,
	 * si no la tienen, el SHA-1 de su clave publica (RFC 5280, metodo 1)
	 *
	 * @param ski Identificador de clave buscado
	 * @return Los certificados encontrados (vacio si ninguno)
	 * @throws KeyStoreException si el almacen no esta cargado
	 */
	public X509Certificate[] findAllCertificatesWihtSKI(byte[] ski) throws KeyStoreException {
		List result = new ArrayList();
		X509Certificate[] all = getCertificates();
		for (int i = 0; i < all.length; i++) {
			byte[] certSki = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.getSubjectKeyIdentifier(all[i]);
			if (Util.equalsBlock(ski, certSki)
					|| Util.equalsBlock(ski, selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.calculateKeyIdentifier(all[i].getPublicKey())))
				result.add(all[i]);
		}
		log.writeTrace(30, "Certificados con identificador de clave " + Util.toString(ski, "") + ": " + result.size());
		return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
	}

	/**
	 * Alias de un certificado del almacen
	 *
	 * @param cert Certificado buscado
	 * @param index Cual de los alias con ese certificado (0 el primero)
	 * @return El alias, o null si el certificado no esta (o no tantas veces)
	 * @throws KeyStoreException si el almacen no esta cargado
	 */
	public String getAlias(X509Certificate cert, int index) throws KeyStoreException {
		int found = 0;
		for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			if (cert.equals(keyStore.getCertificate(alias))) {
				if (found == index)
					return alias;
				found++;
			}
		}
		return null;
	}
}
