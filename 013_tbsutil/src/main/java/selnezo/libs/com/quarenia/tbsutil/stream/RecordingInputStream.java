package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * Stream de entrada que, mientras esta grabando, copia a la salida los bytes que
 * se leen de el. Pensado para pasarlo a un parser SAX: el ultimo bloque leido queda
 * en tempBuf sin copiar, de modo que el handler puede decidir, con los eventos de ese
 * bloque, que parte de el se copia. Al leer el bloque siguiente (o al llegar al final)
 * el contenido de tempBuf se copia a output si la grabacion esta activa.
 */
public class RecordingInputStream extends FilterInputStream {

	/** Salida a la que se copian los bytes leidos mientras se graba */
	public OutputStream output;

	/** Ultimo bloque leido (aun no copiado a la salida) */
	public byte[] tempBuf;

	private boolean isRecording = true;

	/**
	 * @param in Stream del que se lee
	 * @param output Salida a la que se copian los bytes leidos
	 */
	public RecordingInputStream(InputStream in, OutputStream output) {
		super(in);
		this.output = output;
		this.tempBuf = new byte[0];
		StreamManagerFactory.register(this);
	}

	/**
	 * @return true si los bytes leidos se copian a la salida
	 */
	public boolean getIsRecording() {
		return isRecording;
	}

	/**
	 * Activar o desactivar la copia a la salida
	 */
	public void setIsRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b == -1)
			flushPending();
		else
			newBlock(new byte[] { (byte) b });
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n == -1)
			flushPending();
		else if (n > 0)
			newBlock(Arrays.copyOfRange(b, off, off + n));
		return n;
	}

	public long skip(long n) throws IOException {
		// Se lee lo saltado para que tambien pase por la grabacion
		byte[] buf = new byte[(int) Math.min(Math.max(n, 0), 8192)];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (r <= 0)
				break;
			skipped += r;
		}
		return skipped;
	}

	public boolean markSupported() {
		return false;
	}

	public void close() throws IOException {
		try {
			flushPending();
			super.close();
		} finally {
			StreamManagerFactory.unregister(this);
		}
	}

	/** Copia el bloque pendiente (si se graba) y deja el nuevo como pendiente */
	private void newBlock(byte[] block) throws IOException {
		if (isRecording)
			write(tempBuf);
		tempBuf = block;
	}

	/** Final del stream: si se graba, se copia el bloque pendiente */
	private void flushPending() throws IOException {
		if (isRecording) {
			write(tempBuf);
			tempBuf = new byte[0];
		}
	}

	private void write(byte[] block) throws IOException {
		if (output != null && block != null && block.length > 0)
			output.write(block);
	}
}
