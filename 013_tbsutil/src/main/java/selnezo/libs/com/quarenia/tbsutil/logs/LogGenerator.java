package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Generador de logs: crea los Log de cada clase y escribe sus trazas.
 */
public interface LogGenerator {

	/**
	 * Obtener el Log de una clase
	 *
	 * @param clazz Clase que escribe las trazas
	 * @return Log que escribe a traves de este generador
	 */
	public Log getLog(Class clazz);

	/**
	 * Escribir una traza
	 *
	 * @param level Nivel de la traza (10 error, 20 traza, 30 depuracion)
	 * @param className Clase que escribe la traza
	 * @param message Texto de la traza
	 */
	public void write(int level, String className, String message);
}
