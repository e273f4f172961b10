package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.X509Name;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util;

/**
 * GeneralName de X.509 (RFC 5280, 4.2.1.6)
 */
public class GeneralName {

	/**
	 * Nombres de cada tipo, por numero de etiqueta
	 */
	private static final String[] TYPE_NAMES = { "Other-Name", "rfc822Name", "dNSName", "x400Address", "directoryName",
			"ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	private final org.bouncycastle.asn1.x509.GeneralName generalName;

	/**
	 * Nombre de directorio (directoryName)
	 *
	 * @param name Nombre X.500
	 * @param reverse true para codificar los RDN en orden inverso al que tiene el Name
	 */
	public GeneralName(Name name, boolean reverse) {
		X509Name x509Name = name.toX509Name();
		if (reverse) {
			ASN1Sequence rdns = (ASN1Sequence) x509Name.getDERObject();
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (int i = rdns.size() - 1; i >= 0; i--)
				v.add(rdns.getObjectAt(i));
			x509Name = X509Name.getInstance(new DERSequence(v));
		}
		this.generalName = new org.bouncycastle.asn1.x509.GeneralName(x509Name);
	}

	/**
	 * @param generalName GeneralName decodificado
	 */
	public GeneralName(org.bouncycastle.asn1.x509.GeneralName generalName) {
		this.generalName = generalName;
	}

	/**
	 * @return Numero de etiqueta del tipo: 0 otherName, 1 rfc822Name, 2 dNSName, 3 x400Address,
	 *         4 directoryName, 5 ediPartyName, 6 uniformResourceIdentifier, 7 iPAddress, 8 registeredID
	 */
	public int getType() {
		return generalName.getTagNo();
	}

	/**
	 * @return Nombre del tipo: "Other-Name", "rfc822Name", "dNSName", "x400Address", "directoryName",
	 *         "ediPartyName", "uniformResourceIdentifier", "iPAddress" o "registeredID"
	 */
	public String getStringType() {
		int type = getType();
		return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "[" + type + "]";
	}

	/**
	 * @return El valor: un Name para directoryName; el texto (ver toString) para los demas tipos
	 */
	public Object getName() {
		if (getType() == org.bouncycastle.asn1.x509.GeneralName.directoryName)
			return new Name(X509Name.getInstance(generalName.getName()));
		return toString();
	}

	/**
	 * @return El valor en texto: la direccion, el nombre DNS o la URI; la IP en su forma habitual;
	 *         el nombre de directorio en formato RFC 1779; el OID del registeredID; para otherName
	 *         "OID: valor"; el hexadecimal de la codificacion para los demas
	 */
	public String toString() {
		DEREncodable value = generalName.getName();
		switch (getType()) {
		case org.bouncycastle.asn1.x509.GeneralName.rfc822Name:
		case org.bouncycastle.asn1.x509.GeneralName.dNSName:
		case org.bouncycastle.asn1.x509.GeneralName.uniformResourceIdentifier:
			return ((DERString) value).getString();
		case org.bouncycastle.asn1.x509.GeneralName.directoryName:
			return ((Name) getName()).getName();
		case org.bouncycastle.asn1.x509.GeneralName.registeredID:
			return DERObjectIdentifier.getInstance(value).getId();
		case org.bouncycastle.asn1.x509.GeneralName.iPAddress:
			byte[] address = ASN1OctetString.getInstance(value).getOctets();
			try {
				return InetAddress.getByAddress(address).getHostAddress();
			} catch (UnknownHostException e) {
				return Util.toString(address, "");
			}
		case org.bouncycastle.asn1.x509.GeneralName.otherName:
			ASN1Sequence other = ASN1Sequence.getInstance(value);
			String typeId = DERObjectIdentifier.getInstance(other.getObjectAt(0)).getId();
			DEREncodable otherValue = ((ASN1TaggedObject) other.getObjectAt(1)).getObject();
			if (otherValue instanceof DERString)
				return typeId + ": " + ((DERString) otherValue).getString();
			return typeId + ": " + Util.toString(otherValue.getDERObject().getDEREncoded(), "");
		default:
			return Util.toString(value.getDERObject().getDEREncoded(), "");
		}
	}

	org.bouncycastle.asn1.x509.GeneralName toASN1() {
		return generalName;
	}
}
