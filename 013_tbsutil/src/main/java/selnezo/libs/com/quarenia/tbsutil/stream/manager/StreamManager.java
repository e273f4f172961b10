package selnezo.libs.com.quarenia.tbsutil.stream.manager;

import java.io.Closeable;

/**
 * Gestor de streams: lleva la cuenta de los streams abiertos para poder cerrarlos
 * todos al terminar una operacion.
 */
public interface StreamManager {

	/**
	 * Registrar un stream abierto
	 */
	public void register(Closeable stream);

	/**
	 * Dar de baja un stream (ya cerrado)
	 */
	public void unregister(Closeable stream);

	/**
	 * Cerrar todos los streams registrados que sigan abiertos
	 */
	public void closeAll();
}
