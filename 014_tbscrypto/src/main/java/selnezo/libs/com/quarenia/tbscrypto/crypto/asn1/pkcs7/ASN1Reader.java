package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Lector BER/DER sobre un stream para las estructuras PKCS#7/CMS.
 * Lee cabeceras (identificador y longitud), elementos completos tal como vienen
 * y el contenido de los OCTET STRING (simples o troceados) sin tenerlo entero
 * en memoria. Lleva la cuenta de los bytes consumidos.
 */
final class ASN1Reader {

	static final int SEQUENCE = 0x30;
	static final int SET = 0x31;
	static final int OCTET_STRING = 0x04;
	static final int OID = 0x06;
	static final int CONTEXT_0 = 0xA0;
	static final int CONTEXT_1 = 0xA1;

	/** Cabecera de un elemento. */
	static final class Header {
		/** Primer byte del identificador. */
		int tag;
		/** Longitud del contenido; -1 si es indefinida. */
		long length;
		/** Posicion tras el contenido (solo longitud definida). */
		long end;
		/** Ya se leyo la marca de fin (longitud indefinida). */
		boolean ended;
		/** Bytes de la cabecera tal como se leyeron. */
		final ByteArrayOutputStream raw = new ByteArrayOutputStream(8);

		/**
		 * Bit 6 of the first identifier byte marks a constructed encoding.
		 */
		boolean constructed() {
			return (tag & 0x20) != 0;
		}
	}

	private final InputStream in;
	private long pos;
	/** Byte adelantado; -2 si no hay. */
	private int next = -2;

	ASN1Reader(InputStream in) {
		this.in = in;
	}

	/** Bytes consumidos hasta ahora. */
	long position() {
		return pos;
	}

	/**
	 * One-byte lookahead. -2 means empty, and -1 (end of stream) is kept so repeated peeks do not
	 * read past the end.
	 */
	private int peek() throws IOException {
		if (next == -2)
			next = in.read();
		return next;
	}

	/**
	 * pos counts only consumed bytes, never a byte that was only peeked.
	 */
	private int read() throws IOException {
		int b = peek();
		if (b < 0)
			throw new EOFException("Fin de datos inesperado en la estructura ASN.1 (posicion " + pos + ")");
		next = -2;
		pos++;
		return b;
	}

	/** Lee hasta len bytes; -1 al final del stream. */
	private int readSome(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		// A peeked byte must be handed out before reading further, or stream order breaks. Only
		// that one byte is returned, so callers must loop.
		if (next != -2) {
			if (next < 0)
				return -1;
			b[off] = (byte) next;
			next = -2;
			pos++;
			return 1;
		}
		int n = in.read(b, off, len);
		if (n > 0)
			pos += n;
		return n;
	}

	/** Lee la cabecera del siguiente elemento. */
	Header readHeader() throws IOException {
		Header h = new Header();
		int b = read();
		h.raw.write(b);
		h.tag = b;
		// High-tag-number form: when the low five bits are all set, more identifier bytes follow
		// for as long as bit 8 is set. Only the first byte is kept in tag, so expect() compares
		// just that byte.
		if ((b & 0x1f) == 0x1f) {
			do {
				b = read();
				h.raw.write(b);
			} while ((b & 0x80) != 0);
		}
		int l = read();
		h.raw.write(l);
		if (l == 0x80) {
			if (!h.constructed())
				throw new IOException("Longitud indefinida en un elemento simple (posicion " + pos + ")");
			h.length = -1;
		} else if (l > 0x80) {
			int n = l & 0x7f;
			// At most 7 length bytes (56 bits) so the shifted value never reaches the sign bit of
			// a long. For example, 82 01 00 gives 256.
			if (n > 7)
				throw new IOException("Longitud ASN.1 demasiado grande (posicion " + pos + ")");
			long v = 0;
			for (int i = 0; i < n; i++) {
				b = read();
				h.raw.write(b);
				v = (v << 8) | b;
			}
			h.length = v;
		} else {
			h.length = l;
		}
		// end is absolute, counted from pos just after the header. For example, 30 82 01 00 read
		// from position 0 leaves pos 4, so end is 260.
		h.end = h.length < 0 ? -1 : pos + h.length;
		return h;
	}

	/** Lee la cabecera del siguiente elemento y comprueba su identificador. */
	Header expect(int tag, String what) throws IOException {
		Header h = readHeader();
		if (h.tag != tag)
			throw new IOException("Se esperaba " + what + " y se encontro el tag 0x" + Integer.toHexString(h.tag)
					+ " (posicion " + pos + ")");
		return h;
	}

	/**
	 * Indica si quedan elementos dentro del elemento construido h. Con longitud
	 * indefinida consume la marca de fin (00 00) cuando llega a ella.
	 */
	boolean hasMore(Header h) throws IOException {
		if (h.length >= 0) {
			// A child whose content ran beyond the parent's end.
			if (pos > h.end)
				throw new IOException("Elemento ASN.1 mas largo que su contenedor (posicion " + pos + ")");
			return pos < h.end;
		}
		if (h.ended)
			return false;
		// With indefinite length a zero byte where the next child's tag would be starts the
		// end-of-contents mark (00 00). Any nonzero byte means another child, and it is left in
		// the lookahead.
		if (peek() != 0)
			return true;
		read();
		if (read() != 0)
			throw new IOException("Marca de fin de contenido no valida (posicion " + pos + ")");
		h.ended = true;
		return false;
	}

	/** Comprueba que el elemento construido h ha terminado exactamente. */
	void close(Header h) throws IOException {
		if (hasMore(h))
			throw new IOException("Elementos inesperados al final de la estructura (posicion " + pos + ")");
	}

	/** Lee el siguiente elemento completo. */
	byte[] readElement() throws IOException {
		return readElement(readHeader());
	}

	/**
	 * Devuelve el elemento completo cuya cabecera ya se ha leido. Si viene con
	 * longitud indefinida se pasa a DER.
	 */
	byte[] readElement(Header h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyElement(h, out);
		byte[] raw = out.toByteArray();
		if (h.length >= 0)
			return raw;
		// Only the indefinite form is re-encoded. A definite-length element is returned byte for
		// byte as read, not normalised.
		return ASN1Object.fromByteArray(raw).getEncoded("DER");
	}

	private void copyElement(Header h, OutputStream out) throws IOException {
		h.raw.writeTo(out);
		if (h.length >= 0) {
			copy(h.length, out);
			return;
		}
		while (hasMore(h))
			copyElement(readHeader(), out);
		// The end mark was consumed by hasMore, so it is written back to keep the copy a complete
		// element.
		out.write(0);
		out.write(0);
	}

	/** Copia exactamente n bytes del stream a out. */
	void copy(long n, OutputStream out) throws IOException {
		// The buffer is capped at 64 KiB. With n == 0 the buffer is empty and the loop never runs.
		byte[] buf = new byte[(int) Math.min(n, 65536)];
		while (n > 0) {
			int r = readSome(buf, 0, (int) Math.min(n, buf.length));
			if (r < 0)
				throw new EOFException("Fin de datos inesperado en la estructura ASN.1 (posicion " + pos + ")");
			out.write(buf, 0, r);
			n -= r;
		}
	}

	/** Lee un OBJECT IDENTIFIER y lo devuelve en forma de puntos. */
	String readOID() throws IOException {
		Header h = expect(OID, "un OBJECT IDENTIFIER");
		return DERObjectIdentifier.getInstance(ASN1Object.fromByteArray(readElement(h))).getId();
	}

	/**
	 * Stream con los octetos del OCTET STRING (o [0] IMPLICIT OCTET STRING) cuya
	 * cabecera ya se ha leido, simple o construido en trozos. Se lee del stream
	 * de origen a medida que se pide.
	 */
	InputStream octets(final Header h) {
		return new InputStream() {
			private long left = h.constructed() ? 0 : h.length;
			private InputStream piece;
			private boolean done;

			public int read() throws IOException {
				byte[] b = new byte[1];
				int n;
				// Loops in case a read returns 0, so the result is always a byte or -1.
				while ((n = read(b, 0, 1)) == 0)
					;
				return n < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				while (!done) {
					if (!h.constructed()) {
						if (left == 0) {
							done = true;
							break;
						}
						int n = readSome(b, off, (int) Math.min(len, left));
						if (n < 0)
							throw new EOFException("Fin de datos inesperado dentro de un OCTET STRING");
						left -= n;
						return n;
					}
					if (piece != null) {
						int n = piece.read(b, off, len);
						if (n >= 0)
							return n;
						piece = null;
					}
					// For an indefinite-length string this also consumes the 00 00 end mark.
					if (!hasMore(h)) {
						done = true;
						break;
					}
					Header c = readHeader();
					// Masking 0x20 accepts both primitive (0x04) and constructed (0x24) chunks. A
					// constructed chunk is read recursively through its own octets().
					if ((c.tag & 0xdf) != OCTET_STRING)
						throw new IOException("Trozo de OCTET STRING no valido: tag 0x" + Integer.toHexString(c.tag));
					piece = octets(c);
				}
				return -1;
			}
		};
	}

	/** Lee entero un stream de octetos. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyAll(in, out);
		return out.toByteArray();
	}

	/** Copia un stream de octetos a out y devuelve los bytes copiados. */
	static long copyAll(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		long total = 0;
		int n;
		// The input stream is not closed here.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
			total += n;
		}
		return total;
	}
}
