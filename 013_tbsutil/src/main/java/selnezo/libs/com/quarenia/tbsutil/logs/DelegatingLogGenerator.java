package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Generador de logs que reenvia cada traza al generador destino actual.
 * <p>
 * Los Log que entrega quedan ligados a este objeto y no al destino, de modo que
 * los Log obtenidos antes de configurar los logs (p.ej. en inicializadores
 * estaticos) escriben a traves del generador que se establezca despues.
 */
public class DelegatingLogGenerator implements LogGenerator {

	private volatile LogGenerator target;

	/**
	 * @param target Generador destino inicial (puede ser null: no se escribe nada)
	 */
	public DelegatingLogGenerator(LogGenerator target) {
		this.target = target;
	}

	/**
	 * Cambiar el generador al que se reenvian las trazas
	 */
	public void setTarget(LogGenerator target) {
		// Evitar ciclos si se recibe a si mismo
		if (target != this)
			this.target = target;
	}

	public Log getLog(Class clazz) {
		return new Log(clazz, this);
	}

	public void write(int level, String className, String message) {
		LogGenerator current = target;
		if (current != null)
			current.write(level, className, message);
	}
}
