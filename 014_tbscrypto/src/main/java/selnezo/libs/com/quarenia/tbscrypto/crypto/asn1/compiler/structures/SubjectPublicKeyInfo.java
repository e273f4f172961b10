package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

/**
 * SubjectPublicKeyInfo de X.509: algoritmo y clave publica
 */
public class SubjectPublicKeyInfo {

	private final org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info;

	/**
	 * @param info Estructura decodificada
	 */
	public SubjectPublicKeyInfo(org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info) {
		this.info = info;
	}

	/**
	 * @return La clave publica (subjectPublicKey) como cadena de bits; su SHA-1 es el
	 *         identificador de clave del metodo 1 de RFC 5280
	 */
	public BitString getSubjectPublicKey() {
		return new BitString(info.getPublicKeyData().getBytes());
	}
}
