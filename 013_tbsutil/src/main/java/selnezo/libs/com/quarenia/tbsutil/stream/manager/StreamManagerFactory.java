package selnezo.libs.com.quarenia.tbsutil.stream.manager;

import java.io.Closeable;

/**
 * Da acceso al gestor de streams en uso. Mientras no se haya generado ninguno
 * (TBSStreamManagerGeneratorImpl.getStreamManager()) no hay gestor: getInstance()
 * devuelve null y los streams no se registran.
 */
public class StreamManagerFactory {

	private static volatile StreamManager instance = null;

	/**
	 * @return Gestor de streams en uso, o null si no hay
	 */
	public static StreamManager getInstance() {
		return instance;
	}

	/**
	 * Establecer el gestor de streams en uso
	 */
	public static void setInstance(StreamManager manager) {
		instance = manager;
	}

	/**
	 * Registrar un stream en el gestor en uso (si lo hay)
	 */
	public static void register(Closeable stream) {
		StreamManager manager = instance;
		if (manager != null)
			manager.register(stream);
	}

	/**
	 * Dar de baja un stream del gestor en uso (si lo hay)
	 */
	public static void unregister(Closeable stream) {
		StreamManager manager = instance;
		if (manager != null)
			manager.unregister(stream);
	}
}
