package selnezo.libs.com.quarenia.xmlcomponent.common.exceptions;

/**
 * Error del componente que no se puede tratar donde se produce (p.ej. un servidor creado
 * sin el componente). No comprobada.
 */
public class XMLComponentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 */
	public XMLComponentException(String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message Descripci&oacute;n del error
	 * @param cause Excepci&oacute;n que lo provoca
	 */
	public XMLComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
