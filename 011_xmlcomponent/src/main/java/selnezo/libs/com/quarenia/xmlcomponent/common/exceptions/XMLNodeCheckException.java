package selnezo.libs.com.quarenia.xmlcomponent.common.exceptions;

/**
 * Error al comprobar que un nodo de un documento firmado corresponde a los datos que firma.
 */
public class XMLNodeCheckException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 */
	public XMLNodeCheckException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 * @param cause Excepci&oacute;n que lo provoca
	 */
	public XMLNodeCheckException(String message, Throwable cause) {
		super(message, cause);
	}
}
