package selnezo.libs.com.quarenia.tbscrypto.security.X509;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.Name;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs10.X509NameExt;

/**
 * Nombre X.500 como Principal. getName() da el formato RFC 1779/1485: los RDN del mas
 * especifico al menos especifico separados por ", " (p.ej. "CN=Juan, O=Empresa, C=ES"),
 * con los valores que contienen caracteres especiales entre comillas.
 */
public class X500Name implements Principal {

	private static final Hashtable SYMBOLS = buildSymbols();

	private final X509Name name;

	/**
	 * @param name Nombre: un Name, un X500Principal, un X509Name, la codificacion DER (byte[]),
	 *        o su texto (como en Name(String)); cualquier otro Principal se toma por su getName()
	 * @throws IOException si el nombre no se puede decodificar
	 */
	public X500Name(Object name) throws IOException {
		if (name instanceof Name)
			this.name = decode(((Name) name).getEncoded());
		else if (name instanceof X500Principal)
			this.name = decode(((X500Principal) name).getEncoded());
		else if (name instanceof X509Name)
			this.name = (X509Name) name;
		else if (name instanceof byte[])
			this.name = decode((byte[]) name);
		else if (name instanceof String || name instanceof Principal) {
			String text = name instanceof String ? (String) name : ((Principal) name).getName();
			try {
				this.name = new X509NameExt(text);
			} catch (IllegalArgumentException e) {
				throw new IOException("Nombre X.500 no valido: " + text, e);
			}
		} else
			throw new IOException("No es un nombre X.500: " + (name == null ? "null" : name.getClass().getName()));
	}

	private static X509Name decode(byte[] der) throws IOException {
		try {
			return X509Name.getInstance(ASN1Object.fromByteArray(der));
		} catch (IllegalArgumentException e) {
			throw new IOException("Nombre X.500 no valido", e);
		}
	}

	/**
	 * @return El nombre en formato RFC 1779 ("CN=..., O=..., C=...")
	 */
	public String getName() {
		Vector oids = name.getOIDs();
		Vector values = name.getValues();
		StringBuilder sb = new StringBuilder();
		for (int i = oids.size() - 1; i >= 0; i--) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.elementAt(i);
			String symbol = (String) SYMBOLS.get(oid);
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(symbol != null ? symbol : "OID." + oid.getId());
			sb.append('=');
			sb.append(quote((String) values.elementAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Entre comillas los valores con caracteres especiales de RFC 1779 (no los "#hex")
	 */
	private static String quote(String value) {
		if (value.length() == 0 || value.charAt(0) == '#')
			return value;
		boolean special = value.charAt(0) == ' ' || value.charAt(value.length() - 1) == ' ';
		for (int i = 0; i < value.length() && !special; i++)
			special = ",+=\"\\<>;\n\r".indexOf(value.charAt(i)) >= 0;
		if (!special)
			return value;
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}

	private static Hashtable buildSymbols() {
		Hashtable table = (Hashtable) X509Name.DefaultSymbols.clone();
		table.put(X509Name.T, "T");
		return table;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof X500Name))
			return false;
		return name.equals(((X500Name) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return getName();
	}
}
