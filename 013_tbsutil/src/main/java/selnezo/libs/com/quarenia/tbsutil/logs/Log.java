package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Log de una clase: cada traza se escribe a traves del generador actual.
 */
public class Log {

	private final String className;

	private volatile LogGenerator generator;

	public Log(Class clazz, LogGenerator generator) {
		this.className = clazz == null ? "" : clazz.getName();
		this.generator = generator;
	}

	/**
	 * Cambiar el generador a traves del que se escriben las trazas
	 */
	public void setLogGenerator(LogGenerator generator) {
		this.generator = generator;
	}

	/**
	 * Escribir una traza
	 *
	 * @param level Nivel de la traza (10 error, 20 traza, 30 depuracion)
	 * @param message Texto de la traza
	 */
	public void writeTrace(int level, String message) {
		LogGenerator current = generator;
		if (current != null)
			current.write(level, className, message);
	}
}
