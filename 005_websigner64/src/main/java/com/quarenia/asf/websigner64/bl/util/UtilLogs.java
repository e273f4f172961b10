package com.quarenia.asf.websigner64.bl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.ConsoleLogGeneratorImpl;
import selnezo.libs.com.quarenia.tbsutil.logs.DelegatingLogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGenerator;

/**
 * Logs de WebSigner: configuracion (nivel, tipo, separador de linea, generador) y
 * obtencion del Log de cada clase.
 * <p>
 * Los Log se piden en inicializadores estaticos, antes de que el core configure los
 * logs; por eso escriben a traves de un generador intermedio que reenvia cada traza
 * al generador establecido en cada momento (hasta entonces, la consola).
 */
public class UtilLogs {

	/** Componente TBSCrypto */
	private static final int TBSCRYPTO_COMPONENT = 2;
	/** Componente TBSConnection */
	private static final int TBSCONNECTION_COMPONENT = 3;
	/** Componente de extraccion de informacion de certificados */
	private static final int CERTIFICATEINFOEXTRACTION_COMPONENT = 4;
	/** Componente CommonComponent */
	private static final int COMMONCOMPONENT_COMPONENT = 5;
	/** Componente XMLComponent */
	private static final int XMLCOMPONENT_COMPONENT = 6;

	/** Tipo de log: fichero (CoreParameters.FILE_LOG) */
	private static final int FILE_LOG = 0;
	/** Tipo de log: System.out (CoreParameters.SYSTEMOUT_LOG) */
	private static final int SYSTEMOUT_LOG = 1;

	/** Generador por el que escriben todos los Log entregados */
	private static final DelegatingLogGenerator logGenerator = new DelegatingLogGenerator(new ConsoleLogGeneratorImpl());

	private static int logLevel = LogConstants.TRACE;

	private static int logType = SYSTEMOUT_LOG;

	private static String lineSeparator = LogConstants.LS;

	/** Fichero de log abierto (tipo fichero) y su ruta */
	private static FileOutputStream logFOS = null;
	private static String logFOSPath = null;

	/**
	 * Obtener el Log de una clase
	 *
	 * @param clazz Clase que escribe las trazas
	 * @return Log que escribe a traves del generador de WebSigner actual
	 */
	public static Log getLog(Class clazz) {
		return logGenerator.getLog(clazz);
	}

	/**
	 * Establecer el generador de logs de WebSigner: los Log ya entregados pasan a escribir en el
	 */
	public static void setLogGenerator(LogGenerator generator) {
		logGenerator.setTarget(generator);
	}

	/**
	 * Establecer el generador de logs de un componente
	 *
	 * @param component Componente (TBSCRYPTO_COMPONENT ... XMLCOMPONENT_COMPONENT)
	 * @param generator Generador de logs
	 */
	public static void setComponentLogGenerator(int component, LogGenerator generator) {
		switch (component) {
		case TBSCRYPTO_COMPONENT:
			selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.setLogGenerator(generator);
			break;
		case TBSCONNECTION_COMPONENT:
			// TBSConnection no escribe trazas a traves de un generador propio
			break;
		case CERTIFICATEINFOEXTRACTION_COMPONENT:
			selnezo.libs.com.quarenia.tbscertificateinfoextraction.util.Util.setLogGenerator(generator);
			break;
		case COMMONCOMPONENT_COMPONENT:
		case XMLCOMPONENT_COMPONENT:
			// XMLComponent escribe sus trazas a traves de los logs de CommonComponent
			selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs.setLogGenerator(generator);
			break;
		default:
			getLog(UtilLogs.class).writeTrace(10, "Componente de logs desconocido: " + component);
		}
	}

	/**
	 * @param level Nivel de log (10 error, 20 traza, 30 depuracion)
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}

	public static int getLogLevel() {
		return logLevel;
	}

	/**
	 * @param type Tipo de log (0 fichero, 1 System.out, 2 fichero diario, -1 sin log)
	 */
	public static void setLogType(int type) {
		logType = type;
	}

	public static int getLogType() {
		return logType;
	}

	public static void setLineSeparator(String separator) {
		lineSeparator = separator;
	}

	public static String getLineSeparator() {
		return lineSeparator;
	}

	/**
	 * Obtener el fichero de log (Constants.WEBSIGNER_USER_LOGS) abierto para anyadir, si el
	 * tipo de log es fichero. Se abre una sola vez por ruta: los generadores que se creen
	 * despues escriben en el mismo stream.
	 *
	 * @return Stream del fichero de log, o null si el tipo no es fichero o no se puede abrir
	 */
	public static synchronized FileOutputStream getLogFOS() {
		if (logType != FILE_LOG || Constants.WEBSIGNER_USER_LOGS == null)
			return null;
		if (logFOS != null && Constants.WEBSIGNER_USER_LOGS.equals(logFOSPath))
			return logFOS;
		try {
			File file = new File(Constants.WEBSIGNER_USER_LOGS);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			FileOutputStream fos = new FileOutputStream(file, true);
			logFOS = fos;
			logFOSPath = Constants.WEBSIGNER_USER_LOGS;
		} catch (IOException e) {
			System.err.println("UtilLogs: no se puede abrir el fichero de log " + Constants.WEBSIGNER_USER_LOGS + ": " + e);
			return null;
		}
		return logFOS;
	}
}
