package selnezo.libs.com.quarenia.xmlcomponent.common.exceptions;

/**
 * Error en el tratamiento de un documento XAdES (modelo <code>SignedDoc</code>), con un
 * c&oacute;digo que indica su causa (p.ej. 98: el documento no est&aacute; firmado).
 */
public class DigiDocException extends Exception {

	private static final long serialVersionUID = 1L;

	/** C&oacute;digo del error */
	private int code;

	/**
	 * Constructor.
	 *
	 * @param code C&oacute;digo del error
	 * @param message Descripci&oacute;n del error
	 * @param cause Excepci&oacute;n que lo provoca (puede ser <code>null</code>)
	 */
	public DigiDocException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * @return C&oacute;digo del error
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return Texto con el c&oacute;digo, la descripci&oacute;n y la causa del error
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("DigiDocException: [").append(code).append("] ").append(getMessage());
		if (getCause() != null)
			sb.append(" (").append(getCause()).append(")");
		return sb.toString();
	}
}
