package selnezo.libs.com.quarenia.xmlcomponent.common.exceptions;

/**
 * Error al comprobar el valor de una firma XML (no se ha podido realizar la
 * comprobaci&oacute;n, que es distinto de una firma no v&aacute;lida).
 */
public class XMLCheckSignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 */
	public XMLCheckSignatureException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 * @param cause Excepci&oacute;n que lo provoca
	 */
	public XMLCheckSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
