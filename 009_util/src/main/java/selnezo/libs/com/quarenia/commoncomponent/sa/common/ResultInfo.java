package selnezo.libs.com.quarenia.commoncomponent.sa.common;

/**
 * Resultado de una operaci&oacute;n: indicador de error, c&oacute;digo (subc&oacute;digo) y mensaje.
 */
public class ResultInfo {

	/** Indica si la operaci&oacute;n termin&oacute; con error */
	private boolean error;

	/** C&oacute;digo del error (clave del mensaje) */
	private String subCode;

	/** Mensaje */
	private String message;

	/**
	 * Constructor de un resultado sin error.
	 */
	public ResultInfo() {
		this(false, "", "");
	}

	/**
	 * @param error Indica si hubo error
	 */
	public ResultInfo(boolean error) {
		this(error, "", "");
	}

	/**
	 * @param error Indica si hubo error
	 * @param subCode C&oacute;digo del error
	 * @param message Mensaje
	 */
	public ResultInfo(boolean error, String subCode, String message) {
		this.error = error;
		this.subCode = subCode;
		this.message = message;
	}

	/**
	 * @return <code>true</code> si la operaci&oacute;n termin&oacute; con error
	 */
	public boolean getError() {
		return error;
	}

	/**
	 * @return <code>true</code> si la operaci&oacute;n termin&oacute; con error
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * @param error Indica si hubo error
	 */
	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * @return C&oacute;digo del error
	 */
	public String getSubCode() {
		return subCode;
	}

	/**
	 * @param subCode C&oacute;digo del error
	 */
	public void setSubCode(String subCode) {
		this.subCode = subCode;
	}

	/**
	 * @return Mensaje
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message Mensaje
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public String toString() {
		return "error=" + error + ", subCode=" + subCode + ", message=" + message;
	}
}
