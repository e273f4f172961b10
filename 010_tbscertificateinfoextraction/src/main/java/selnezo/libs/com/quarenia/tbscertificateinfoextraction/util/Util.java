package selnezo.libs.com.quarenia.tbscertificateinfoextraction.util;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGeneratorFactory;

/**
 * Utilidades para el paquete
 * 
 * 
 */
public class Util {
	/**
	 * Generador de Logs
	 */
	private static LogGenerator logGenerator = null;
	
	/**
	 * Nombre de la clase que genera el log actual
	 */
	private static String logClassName = "selnezo.libs.com.quarenia.tbsutil.logs.ConsoleLogGeneratorImpl";

	/**
	 * Obtener Classname del Log
	 * 
	 * @return Nombre de la clase que implementa al LogGenerator a usar
	 */
	public static String getLogClass() {
		return logClassName;
	}

	/**
	 * Establecer el Logger
	 * 
	 * @param logClass Nombre de la clase que implementa al LogGenerator a usar
	 */
	public static void setLogClass(String logClass) {
		logClassName = logClass;
	}

	/**
	 * Establecer el Generador de Logs
	 * 
	 * @param logGenerator Objeto que implementa al LogGenerator a usar
	 */
	public static void setLogGenerator(LogGenerator logGenerator){
		Util.logGenerator = logGenerator;
	}
	
	/**
	 * Obtener nuevo generador de Logs con la clase especificada
	 * 
	 * @param clazz Clase para la cual se genera el Generador de Log
	 * @return Objeto de tipo Log para uso especifico de la clase
	 */
	public static Log getLog(Class clazz){
		// The generator is built once, on the first call. A later setLogClass has no effect unless
		// setLogGenerator(null) is called first. Constants asks for its log while loading, so the
		// log class must be set before Constants is first used.
		if (logGenerator == null){
			logGenerator = LogGeneratorFactory.createLogGeneral(logClassName);
			// Only this path passes the generator to the crypto Util; setLogGenerator does not.
			selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.setLogGenerator(logGenerator);
		}
		
		Log log = logGenerator.getLog(clazz);
		return log;	
	}


}
