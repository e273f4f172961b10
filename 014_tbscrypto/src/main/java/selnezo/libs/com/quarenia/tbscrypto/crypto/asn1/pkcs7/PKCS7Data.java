package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.IOException;

/**
 * Contenido de tipo data (1.2.840.113549.1.7.1), o el contenido en octetos de
 * otro tipo encapsulado en una firma CMS. Puede ir dentro de la firma
 * (attached) o fuera (detached).
 */
public class PKCS7Data extends PKCS7 {

	/** OID del tipo data. */
	public static final String oid = "1.2.840.113549.1.7.1";

	/** Tipo del contenido. */
	final String type;
	/** Octetos del contenido; null si no se tienen en memoria. */
	byte[] data;
	/**
	 * true si el contenido va en un OCTET STRING; false si es otro valor ASN.1
	 * (PKCS#7 v1.5 admite cualquier tipo) y data guarda su codificacion.
	 */
	final boolean octets;

	/**
	 * Datos que van dentro de la firma.
	 *
	 * @param data los octetos del contenido.
	 */
	public PKCS7Data(byte[] data) {
		this(oid, data, true);
	}

	PKCS7Data(String type, byte[] data, boolean octets) {
		this.type = type;
		this.data = data;
		this.octets = octets;
	}

	public String getObjectID() {
		return type;
	}

	public boolean hasContent() {
		return !detached && data != null;
	}

	/**
	 * Los octetos del contenido, o null si no se tienen (firma separada o
	 * contenido extraido a un stream).
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Pone el contenido y lo lleva dentro de la firma.
	 *
	 * @param data los octetos del contenido.
	 */
	public void setData(byte[] data) {
		this.data = data;
		this.detached = false;
	}

	/** Deja el contenido fuera de la firma (detached). */
	public void setDetachedContent() {
		this.detached = true;
	}

	/**
	 * ContentInfo DER de este contenido: el tipo y, si va dentro, el contenido
	 * en [0] EXPLICIT.
	 */
	public byte[] getEncoded() throws IOException {
		byte[] type = DER.oid(this.type);
		byte[] content = null;
		if (hasContent()) {
			content = octets ? DER.concat(DER.header(ASN1Reader.OCTET_STRING, data.length), data) : data;
			content = DER.concat(DER.header(ASN1Reader.CONTEXT_0, content.length), content);
		}
		return DER.concat(DER.header(ASN1Reader.SEQUENCE, DER.length(type, content)), type, content);
	}
}
