package selnezo.libs.com.quarenia.tbsconnection.handlers;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Exige que toda la cadena del servidor enlace, firma a firma, con una de las CAs de confianza:
 * cada certificado debe estar firmado por el siguiente (que ha de ser CA) hasta llegar a uno que
 * sea una CA de confianza o este firmado por ella. Sin CAs de confianza se rechaza cualquier servidor.
 */
public class VerifyHandlerNeedAllChainTrustCAsImpl implements VerifyHandler {

	/**
	 * CAs de confianza
	 */
	private final List<X509Certificate> trustCAs = new ArrayList<X509Certificate>();

	/**
	 * Tomar como CAs de confianza los certificados de un almacen (entradas de certificado y de clave)
	 * @param ks KeyStore almacen ya cargado
	 * @throws KeyStoreException si no se puede leer el almacen
	 */
	public void setTrustCAs(KeyStore ks) throws KeyStoreException {
		List<X509Certificate> cas = new ArrayList<X509Certificate>();
		for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
			Certificate cert = ks.getCertificate(aliases.nextElement());
			if (cert instanceof X509Certificate)
				cas.add((X509Certificate) cert);
		}
		trustCAs.clear();
		trustCAs.addAll(cas);
	}

	/**
	 * Tomar como CAs de confianza los certificados dados
	 * @param cas X509Certificate[]
	 */
	public void setTrustCAs(X509Certificate[] cas) {
		trustCAs.clear();
		if (cas != null) {
			for (int i = 0; i < cas.length; i++) {
				if (cas[i] != null)
					trustCAs.add(cas[i]);
			}
		}
	}

	public void verify(X509Certificate[] chain) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("El servidor no ha presentado certificado");
		for (int i = 0; i < chain.length; i++) {
			X509Certificate cert = chain[i];
			if (trustCAs.contains(cert) || signedByTrustCA(cert))
				return;
			if (i + 1 == chain.length)
				break;
			X509Certificate issuer = chain[i + 1];
			if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) || issuer.getBasicConstraints() < 0)
				throw new CertificateException("Cadena del servidor no valida: el certificado " + (i + 1)
						+ " (" + issuer.getSubjectX500Principal() + ") no es la CA emisora de " + cert.getSubjectX500Principal());
			try {
				cert.verify(issuer.getPublicKey());
			} catch (GeneralSecurityException e) {
				throw new CertificateException("Cadena del servidor no valida: la firma del certificado " + i
						+ " (" + cert.getSubjectX500Principal() + ") no es de su emisor", e);
			}
		}
		throw new CertificateException("La cadena del servidor (" + chain[0].getSubjectX500Principal()
				+ ") no termina en ninguna CA de confianza");
	}

	/**
	 * Indica si alguna CA de confianza es el emisor del certificado y verifica su firma
	 */
	private boolean signedByTrustCA(X509Certificate cert) {
		for (X509Certificate ca : trustCAs) {
			if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
				continue;
			try {
				cert.verify(ca.getPublicKey());
				return true;
			} catch (GeneralSecurityException e) {
				// Otra CA con el mismo nombre: se sigue buscando
			}
		}
		return false;
	}
}
