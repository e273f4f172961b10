package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs10;

import java.util.Hashtable;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Nombre X.500 para peticiones PKCS#10 que, ademas de las palabras clave de X509Name, admite
 * title, dnq/dnqualifier/dn_qualifier, s (provincia) y email. El texto se lee como en RFC 2253:
 * el primer RDN escrito (p.ej. CN) es el ultimo de la codificacion, el ultimo escrito (p.ej. C) el primero.
 */
public class X509NameExt extends X509Name {

	/**
	 * Tabla de palabras clave (en minusculas) a OID
	 */
	public static final Hashtable LOOKUP = buildLookUp();

	/**
	 * @param dirName Nombre en texto, p.ej. "CN=Nombre, OU=Unidad, O=Organizacion, C=ES"
	 * @throws IllegalArgumentException si el texto no es un nombre valido
	 */
	public X509NameExt(String dirName) {
		super(true, LOOKUP, dirName);
	}

	private static Hashtable buildLookUp() {
		Hashtable table = (Hashtable) X509Name.DefaultLookUp.clone();
		DERObjectIdentifier dnq = new DERObjectIdentifier("2.5.4.46");
		table.put("dn_qualifier", dnq);
		table.put("dnqualifier", dnq);
		table.put("dnq", dnq);
		table.put("title", X509Name.T);
		table.put("s", X509Name.ST);
		table.put("email", X509Name.E);
		return table;
	}
}
