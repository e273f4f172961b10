package selnezo.libs.com.quarenia.commoncomponent.util;

import selnezo.libs.com.quarenia.tbsutil.logs.DelegatingLogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGeneratorFactory;

/**
 * Logs del componente com&uacute;n y de los componentes que lo extienden.
 * <p>
 * Los Log que se entregan escriben a trav&eacute;s del generador que est&eacute; establecido en cada
 * momento, tambi&eacute;n los obtenidos antes de llamar a {@link #setLogGenerator(LogGenerator)}.
 */
public class UtilLogs {

	/** Generador por defecto (consola) */
	private static final String DEFAULT_LOG_CLASS = "selnezo.libs.com.quarenia.tbsutil.logs.ConsoleLogGeneratorImpl";

	/** Generador a trav&eacute;s del que escriben todos los Log del componente */
	private static final DelegatingLogGenerator logGenerator = new DelegatingLogGenerator(LogGeneratorFactory.createLogGeneral(DEFAULT_LOG_CLASS));

	/**
	 * Obtiene el Log de una clase.
	 *
	 * @param clazz Clase que escribe las trazas
	 * @return Log de la clase
	 */
	public static Log getLog(Class clazz) {
		return logGenerator.getLog(clazz);
	}

	/**
	 * Establece el generador de logs del componente (p.ej. el de la aplicaci&oacute;n que lo usa).
	 *
	 * @param generator Generador de logs
	 */
	public static void setLogGenerator(LogGenerator generator) {
		logGenerator.setTarget(generator);
	}
}
