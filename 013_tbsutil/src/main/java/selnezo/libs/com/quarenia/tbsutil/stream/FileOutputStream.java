/*
 * File output stream registered with the active stream manager from opening until close.
 */
package selnezo.libs.com.quarenia.tbsutil.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import selnezo.libs.com.quarenia.tbsutil.stream.manager.StreamManagerFactory;

/**
 * java.io.FileOutputStream registrado en el gestor de streams
 */
public class FileOutputStream extends java.io.FileOutputStream {

	public FileOutputStream(File file) throws FileNotFoundException {
		super(file);
		// Registration follows super, so a path that cannot be opened or created throws before
		// anything is registered.
		StreamManagerFactory.register(this);
	}

	public FileOutputStream(String name) throws FileNotFoundException {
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
