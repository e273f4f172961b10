package com.quarenia.asf.websigner64.xmlcipher;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.sun.mail.util.BASE64EncoderStream;

/**
 * Stream que escribe en Base64, sin saltos de linea, los datos cifrados que
 * recibe: es el contenido del CipherValue de los datos. <code>flush()</code>
 * termina el valor en curso (con su relleno '=') sin cerrar la salida, de modo
 * que la salida puede seguir con el resto de la plantilla y un
 * <code>write</code> posterior empieza un valor nuevo.
 */
public class EncryptedOutputStream extends OutputStream {

	/** Salida donde se escribe el texto en Base64 */
	private final OutputStream output;

	/** Codificador del valor en curso, null si no hay ninguno empezado */
	private BASE64EncoderStream encoder = null;

	/**
	 * @param output salida donde se escribe el texto en Base64
	 */
	public EncryptedOutputStream(OutputStream output) {
		this.output = output;
	}

	public void write(int b) throws IOException {
		encoder().write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		encoder().write(b, off, len);
	}

	/**
	 * Termina el valor Base64 en curso y vacia la salida.
	 */
	public void flush() throws IOException {
		if (encoder != null) {
			// close() del codificador escribe los ultimos bytes con su relleno;
			// el segmento no cierra la salida
			encoder.close();
			encoder = null;
		}
		output.flush();
	}

	/**
	 * Termina el valor Base64 en curso y cierra la salida.
	 */
	public void close() throws IOException {
		flush();
		output.close();
	}

	private BASE64EncoderStream encoder() {
		if (encoder == null) {
			// Integer.MAX_VALUE: sin saltos de linea
			encoder = new BASE64EncoderStream(new Segment(output), Integer.MAX_VALUE);
		}
		return encoder;
	}

	/**
	 * Vista de la salida para un valor: escribe por bloques y al cerrarse solo
	 * vacia la salida.
	 */
	private static final class Segment extends FilterOutputStream {

		Segment(OutputStream out) {
			super(out);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void close() throws IOException {
			out.flush();
		}
	}
}
