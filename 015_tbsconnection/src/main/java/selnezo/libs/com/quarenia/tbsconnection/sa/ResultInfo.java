package selnezo.libs.com.quarenia.tbsconnection.sa;

/**
 * Resultado de la ejecucion de una conexion HTTP
 */
public class ResultInfo {

	/**
	 * Indica si la conexion ha terminado con error
	 */
	private final boolean error;

	/**
	 * Mensaje del resultado (respuesta del servidor o causa del error)
	 */
	private final String message;

	/**
	 * Constructor
	 * @param error boolean indica si ha habido error
	 * @param message String mensaje del resultado
	 */
	public ResultInfo(boolean error, String message) {
		this.error = error;
		this.message = message;
	}

	/**
	 * Indica si la conexion ha terminado con error
	 * @return boolean
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * Mensaje del resultado: la linea de estado del servidor o la causa del error
	 * @return String
	 */
	public String getMessage() {
		return message;
	}
}
