/*
 * Buffered output stream registered with the active stream manager from construction until close.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.IOException;
import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.BufferedOutputStream registrado en el gestor de streams
 */
public class BufferedOutputStream extends java.io.BufferedOutputStream {

	public BufferedOutputStream(OutputStream out) {
		super(out);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Unregisters even when flushing or closing the wrapped stream throws during
			// super.close().
			StreamManagerFactory.unregister(this);
		}
	}
}
