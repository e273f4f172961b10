/*
 * File input stream registered with the active stream manager while open, so the manager's
 * closeAll can close it.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.FileInputStream registrado en el gestor de streams
 */
public class FileInputStream extends java.io.FileInputStream {

	public FileInputStream(File file) throws FileNotFoundException {
		super(file);
		// Reached only after the file has opened; a FileNotFoundException from super leaves
		// nothing registered.
		StreamManagerFactory.register(this);
	}

	public FileInputStream(String name) throws FileNotFoundException {
		super(name);
		StreamManagerFactory.register(this);
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			StreamManagerFactory.unregister(this);
		}
	}
}
