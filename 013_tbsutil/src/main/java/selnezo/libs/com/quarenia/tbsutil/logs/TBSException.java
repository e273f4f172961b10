package selnezo.libs.com.quarenia.tbsutil.logs;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utilidades de excepciones para las trazas
 */
public class TBSException {

	/**
	 * Obtener la traza de pila de una excepcion como texto
	 */
	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
