package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;

/**
 * Identificador del firmante de una respuesta OCSP: por nombre o por el SHA-1 de su clave publica
 */
public class ResponderID {

	private final X500Principal name;

	private final byte[] keyHash;

	/**
	 * @param responderID Identificador decodificado
	 * @throws IOException si el nombre no es valido
	 */
	public ResponderID(org.bouncycastle.asn1.ocsp.ResponderID responderID) throws IOException {
		if (responderID.getName() != null) {
			this.name = new X500Principal(responderID.getName().getEncoded("DER"));
			this.keyHash = null;
		} else {
			this.name = null;
			this.keyHash = responderID.getKeyHash();
		}
	}

	/**
	 * @param cert Certificado candidato
	 * @return true si el asunto del certificado es el nombre del firmante, o el SHA-1 de su
	 *         clave publica es el identificador de clave del firmante
	 */
	public boolean isResponderIdFor(X509Certificate cert) {
		if (cert == null)
			return false;
		if (name != null)
			return name.equals(cert.getSubjectX500Principal());
		return Util.equalsBlock(keyHash, selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.calculateKeyIdentifier(cert.getPublicKey()));
	}

	public String toString() {
		return name != null ? "byName: " + name.getName() : "byKey: " + Util.toString(keyHash, "");
	}
}
