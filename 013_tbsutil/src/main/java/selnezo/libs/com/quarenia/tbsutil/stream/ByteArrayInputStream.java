/*
 * In-memory input stream tracked by the active stream manager until closed.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.IOException;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.ByteArrayInputStream registrado en el gestor de streams
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {

	public ByteArrayInputStream(byte[] buf) {
		super(buf);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Closing java.io's version has no effect, so unregistering is the only real work.
			StreamManagerFactory.unregister(this);
		}
	}
}
