package selnezo.libs.com.quarenia.tbsutil.logs;

/**
 * Constantes de los logs
 */
public class LogConstants {

	/**
	 * Separador de linea
	 */
	public static final String LS = System.getProperty("line.separator", "\n");

	public static final int ERROR = 10;
	public static final int WARNING = 15;
	public static final int TRACE = 20;
	public static final int DEBUG = 30;
}
