package selnezo.libs.com.quarenia.tbsutil.logs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generador de logs de WebSigner: escribe las trazas cuyo nivel es menor o igual
 * que el nivel configurado en un fichero, en System.out o en un fichero diario,
 * segun el tipo de log (los valores de CoreParameters).
 */
public class WebSignerLogGeneratorImpl implements LogGenerator {

	/** Sin log */
	public static final int NO_LOG = -1;
	/** Log en un fichero */
	public static final int FILE_LOG = 0;
	/** Log en System.out */
	public static final int SYSTEMOUT_LOG = 1;
	/** Log en un fichero por dia */
	public static final int DAILY_FILE_LOG = 2;

	private final String lineSeparator;
	private final int logType;
	private final int logLevel;
	private final String path;

	/** Stream en el que se escribe (fichero); null mientras no se haya abierto */
	private OutputStream out;
	/** Indica si el stream lo ha abierto este generador (y puede cerrarlo) */
	private boolean ownStream;
	/** Dia (yyyyMMdd) del fichero abierto en el log diario */
	private String openDay;
	/** No se pudo abrir el fichero: se escribe en System.out */
	private boolean fileFailed;

	/**
	 * @param logFOS Stream del fichero de log ya abierto (FILE_LOG); si es null se abre el fichero path
	 * @param lineSeparator Separador de linea de cada traza (null: el del sistema)
	 * @param logType Tipo de log: FILE_LOG, SYSTEMOUT_LOG, DAILY_FILE_LOG o NO_LOG
	 * @param logLevel Nivel de log: se escriben las trazas de nivel menor o igual (10 error, 20 traza, 30 depuracion)
	 * @param path Ruta del fichero de log (en el log diario se le anyade la fecha)
	 */
	public WebSignerLogGeneratorImpl(OutputStream logFOS, String lineSeparator, int logType, int logLevel, String path) {
		this.lineSeparator = lineSeparator == null ? LogConstants.LS : lineSeparator;
		this.logType = logType;
		this.logLevel = logLevel;
		this.path = path;
		if (logType == FILE_LOG)
			this.out = logFOS;
	}

	public Log getLog(Class clazz) {
		return new Log(clazz, this);
	}

	public void write(int level, String className, String message) {
		if (logType == NO_LOG || level > logLevel)
			return;
		if (logType != FILE_LOG && logType != SYSTEMOUT_LOG && logType != DAILY_FILE_LOG)
			return;

		Date now = new Date();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " [" + levelName(level) + "] ["
				+ Thread.currentThread().getName() + "] " + className + ": " + message + lineSeparator;

		synchronized (this) {
			OutputStream os = logType == SYSTEMOUT_LOG ? null : fileStream(now);
			if (os == null) {
				System.out.print(line);
				System.out.flush();
				return;
			}
			try {
				os.write(line.getBytes(StandardCharsets.UTF_8));
				os.flush();
			} catch (IOException e) {
				// El fichero ya no admite escrituras: se continua por System.out
				fileFailed = true;
				System.out.print(line);
			}
		}
	}

	/**
	 * Stream del fichero de log para la fecha indicada (abre o rota el fichero si hace falta);
	 * null si se debe escribir en System.out
	 */
	private OutputStream fileStream(Date now) {
		if (fileFailed)
			return null;
		if (logType == DAILY_FILE_LOG) {
			String day = new SimpleDateFormat("yyyyMMdd").format(now);
			if (out != null && day.equals(openDay))
				return out;
			closeOwnStream();
			openDay = day;
			return open(dailyPath(day));
		}
		if (out != null)
			return out;
		return open(path);
	}

	private OutputStream open(String file) {
		if (file == null) {
			fileFailed = true;
			return null;
		}
		try {
			File f = new File(file);
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists())
				parent.mkdirs();
			out = new java.io.FileOutputStream(f, true);
			ownStream = true;
			return out;
		} catch (IOException e) {
			System.err.println("WebSignerLogGeneratorImpl: no se puede abrir el fichero de log " + file + ": " + e);
			fileFailed = true;
			return null;
		}
	}

	private void closeOwnStream() {
		if (out != null && ownStream) {
			try {
				out.close();
			} catch (IOException e) {
				// Nada que hacer
			}
		}
		out = null;
		ownStream = false;
	}

	/**
	 * Ruta del fichero diario: la fecha se inserta antes de la extension
	 * (Log_Websigner_6.4.0.4.txt -> Log_Websigner_6.4.0.4_20240131.txt)
	 */
	private String dailyPath(String day) {
		if (path == null)
			return null;
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		int dot = path.lastIndexOf('.');
		if (dot > sep + 1 && path.substring(dot + 1).matches("[A-Za-z]{1,4}"))
			return path.substring(0, dot) + "_" + day + path.substring(dot);
		return path + "_" + day;
	}

	private static String levelName(int level) {
		if (level <= LogConstants.ERROR)
			return "ERROR";
		if (level <= LogConstants.WARNING)
			return "WARNING";
		if (level <= LogConstants.TRACE)
			return "TRACE";
		return "DEBUG";
	}
}
