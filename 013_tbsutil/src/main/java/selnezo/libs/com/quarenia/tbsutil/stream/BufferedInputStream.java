/*
 * Buffered input stream that is registered with the active stream manager while open.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.IOException;
import java.io.InputStream;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.BufferedInputStream registrado en el gestor de streams
 */
public class BufferedInputStream extends java.io.BufferedInputStream {

	public BufferedInputStream(InputStream in) {
		super(in);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// In finally, so the entry is dropped even if closing the wrapped stream throws.
			StreamManagerFactory.unregister(this);
		}
	}
}
