package selnezo.libs.com.quarenia.tbsutil.stream.manager;

import java.io.Closeable;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gestor de streams de TBS: guarda los streams abiertos con referencias debiles
 * (un stream que ya nadie usa no queda retenido) y closeAll() cierra los que
 * siguen abiertos.
 */
public class TBSStreamManagerGeneratorImpl implements StreamManager {

	private static TBSStreamManagerGeneratorImpl manager = null;

	/** Streams abiertos (claves debiles) con su orden de registro */
	private final Map<Closeable, Long> streams = new WeakHashMap<Closeable, Long>();

	private long sequence = 0L;

	/**
	 * Obtener el gestor de streams, creandolo y estableciendolo en
	 * StreamManagerFactory la primera vez
	 *
	 * @return Gestor de streams
	 */
	public static synchronized StreamManager getStreamManager() {
		if (manager == null) {
			manager = new TBSStreamManagerGeneratorImpl();
			StreamManagerFactory.setInstance(manager);
		}
		return manager;
	}

	public synchronized void register(Closeable stream) {
		if (stream != null)
			streams.put(stream, Long.valueOf(sequence++));
	}

	public synchronized void unregister(Closeable stream) {
		if (stream != null)
			streams.remove(stream);
	}

	public void closeAll() {
		List<Map.Entry<Closeable, Long>> open;
		synchronized (this) {
			open = new ArrayList<Map.Entry<Closeable, Long>>();
			for (Map.Entry<Closeable, Long> entry : streams.entrySet()) {
				if (entry.getKey() != null)
					open.add(new AbstractMap.SimpleEntry<Closeable, Long>(entry.getKey(), entry.getValue()));
			}
			streams.clear();
		}
		// Primero los ultimos registrados: un envoltorio (Buffered...) se crea despues
		// del stream que envuelve y debe cerrarse (y vaciarse) antes que el
		open.sort(new Comparator<Map.Entry<Closeable, Long>>() {
			public int compare(Map.Entry<Closeable, Long> a, Map.Entry<Closeable, Long> b) {
				return b.getValue().compareTo(a.getValue());
			}
		});
		for (Map.Entry<Closeable, Long> entry : open) {
			try {
				entry.getKey().close();
			} catch (IOException e) {
				// El stream ya no se puede cerrar: nada que hacer
			}
		}
	}
}
