/*
 * Print stream tracked by the active stream manager until closed.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.PrintStream registrado en el gestor de streams
 */
public class PrintStream extends java.io.PrintStream {

	public PrintStream(OutputStream out) {
		super(out);
		StreamManagerFactory.register(this);
	}

	/**
	 * Declares no IOException: java.io.PrintStream reports failures through checkError() instead.
	 */
	public void close() {
		try {
			super.close();
		} finally {
			StreamManagerFactory.unregister(this);
		}
	}
}
