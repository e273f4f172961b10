/*
 * In-memory output stream tracked by the active stream manager from creation until close.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.IOException;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.ByteArrayOutputStream registrado en el gestor de streams
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public ByteArrayOutputStream() {
		super();
		StreamManagerFactory.register(this);
	}

	public ByteArrayOutputStream(int size) {
		super(size);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Closing java.io's version has no effect, so only the manager entry changes and
			// toByteArray() still works afterwards.
			StreamManagerFactory.unregister(this);
		}
	}
}
