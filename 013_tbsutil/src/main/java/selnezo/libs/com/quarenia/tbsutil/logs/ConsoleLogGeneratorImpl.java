package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Generador de logs que escribe en System.out las trazas de nivel de error y de traza.
 */
public class ConsoleLogGeneratorImpl implements LogGenerator {

	private int level = LogConstants.TRACE;

	public ConsoleLogGeneratorImpl() {
	}

	public ConsoleLogGeneratorImpl(int level) {
		this.level = level;
	}

	public Log getLog(Class clazz) {
		return new Log(clazz, this);
	}

	public void write(int level, String className, String message) {
		if (level <= this.level)
			System.out.println("[" + level + "] " + className + ": " + message);
	}
}
