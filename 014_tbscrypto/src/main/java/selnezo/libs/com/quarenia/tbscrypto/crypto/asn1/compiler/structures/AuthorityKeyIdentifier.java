package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Extension AuthorityKeyIdentifier (RFC 5280, 4.2.1.1):
 * keyIdentifier [0], authorityCertIssuer [1] y authorityCertSerialNumber [2]
 */
public class AuthorityKeyIdentifier {

	private byte[] keyIdentifier = null;

	private Vector<GeneralName> authorityCertIssuer = null;

	private BigInteger authorityCertSerialNumber = null;

	/**
	 * @param keyIdentifier Identificador de la clave de la autoridad
	 */
	public AuthorityKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	/**
	 * @param authorityCertSerialNumber Numero de serie del certificado de la autoridad
	 *        (acompanado de su emisor, ver setAuthorityCertIssuer)
	 */
	public AuthorityKeyIdentifier(BigInteger authorityCertSerialNumber) {
		this.authorityCertSerialNumber = authorityCertSerialNumber;
	}

	/**
	 * @param authorityCertIssuer Nombres del emisor del certificado de la autoridad
	 */
	public void setAuthorityCertIssuer(Vector<GeneralName> authorityCertIssuer) {
		this.authorityCertIssuer = authorityCertIssuer;
	}

	/**
	 * @param authorityCertSerialNumber Numero de serie del certificado de la autoridad
	 */
	public void setAuthorityCertSerialNumber(BigInteger authorityCertSerialNumber) {
		this.authorityCertSerialNumber = authorityCertSerialNumber;
	}

	/**
	 * Valor de la extension (extnValue): un OCTET STRING que contiene la codificacion DER
	 * del SEQUENCE AuthorityKeyIdentifier
	 *
	 * @return Codificacion DER del OCTET STRING
	 * @throws IOException si no se puede codificar
	 */
	public byte[] getEncodedValue() throws IOException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (keyIdentifier != null)
			v.add(new DERTaggedObject(false, 0, new DEROctetString(keyIdentifier)));
		if (authorityCertIssuer != null && authorityCertIssuer.size() > 0) {
			ASN1EncodableVector names = new ASN1EncodableVector();
			for (int i = 0; i < authorityCertIssuer.size(); i++)
				names.add(authorityCertIssuer.elementAt(i).toASN1());
			v.add(new DERTaggedObject(false, 1, new DERSequence(names)));
		}
		if (authorityCertSerialNumber != null)
			v.add(new DERTaggedObject(false, 2, new DERInteger(authorityCertSerialNumber)));
		byte[] aki = new DERSequence(v).getEncoded("DER");
		return new DEROctetString(aki).getEncoded("DER");
	}
}
