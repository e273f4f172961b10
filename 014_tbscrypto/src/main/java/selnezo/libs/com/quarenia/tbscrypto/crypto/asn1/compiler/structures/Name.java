package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.io.IOException;

import org.bouncycastle.asn1.x509.X509Name;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs10.X509NameExt;
import selnezo.libs.com.quarenia.tbscrypto.security.X509.X500Name;

/**
 * Nombre X.500 (Name de X.509)
 */
public class Name {

	private final X509Name name;

	/**
	 * @param dn Nombre en texto ("CN=..., O=..., C=ES"); el primer RDN escrito es el mas especifico
	 *        (como en RFC 2253 y en los nombres de los certificados de Java)
	 * @throws IllegalArgumentException si el texto no es un nombre valido
	 */
	public Name(String dn) {
		this.name = new X509NameExt(dn);
	}

	/**
	 * @param name Nombre decodificado
	 */
	public Name(X509Name name) {
		this.name = name;
	}

	/**
	 * @return El nombre en formato RFC 1779 ("CN=..., O=..., C=ES")
	 */
	public String getName() {
		return getX500Name().getName();
	}

	/**
	 * @return El nombre como Principal X.500
	 */
	public X500Name getX500Name() {
		try {
			return new X500Name(name);
		} catch (IOException e) {
			// un X509Name siempre es un nombre valido
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return Codificacion DER del nombre
	 */
	public byte[] getEncoded() {
		return name.getDEREncoded();
	}

	X509Name toX509Name() {
		return name;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Name))
			return false;
		return name.equals(((Name) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return getName();
	}
}
