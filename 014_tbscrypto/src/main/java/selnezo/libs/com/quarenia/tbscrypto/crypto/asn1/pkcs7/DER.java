package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Piezas de la codificacion DER (longitud definida) de las estructuras PKCS#7/CMS.
 */
final class DER {

	private DER() {
	}

	/** Cabecera DER de un elemento de identificador tag (un byte) y longitud length. */
	static byte[] header(int tag, long length) {
		if (length < 0)
			throw new IllegalArgumentException("Longitud negativa: " + length);
		if (length < 0x80)
			return new byte[] { (byte) tag, (byte) length };
		int n = 0;
		for (long v = length; v != 0; v >>>= 8)
			n++;
		byte[] h = new byte[2 + n];
		h[0] = (byte) tag;
		h[1] = (byte) (0x80 | n);
		for (int i = 0; i < n; i++)
			h[h.length - 1 - i] = (byte) (length >>> (8 * i));
		return h;
	}

	/** OBJECT IDENTIFIER codificado. */
	static byte[] oid(String oid) throws IOException {
		return new DERObjectIdentifier(oid).getEncoded("DER");
	}

	/** Concatena los trozos; los null se saltan. */
	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			if (p != null)
				out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** Longitud total de los trozos; los null cuentan 0. */
	static long length(byte[]... parts) {
		long n = 0;
		for (byte[] p : parts)
			if (p != null)
				n += p.length;
		return n;
	}
}
