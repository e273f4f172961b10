/*
 * Reads two streams one after the other and is registered with the active stream manager until
 * closed.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.IOException;
import java.io.InputStream;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.SequenceInputStream registrado en el gestor de streams
 */
public class SequenceInputStream extends java.io.SequenceInputStream {

	public SequenceInputStream(InputStream s1, InputStream s2) {
		super(s1, s2);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Inner streams that are registered wrappers unregister themselves when super.close()
			// closes them.
			StreamManagerFactory.unregister(this);
		}
	}
}
