package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler;

/**
 * Error de analisis de una codificacion DER/BER: etiqueta inesperada, longitud invalida
 * o fin de datos antes de tiempo.
 */
public class ParseError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Descripcion del error
	 */
	public ParseError(String message) {
		super(message);
	}

	/**
	 * @param message Descripcion del error
	 * @param cause Excepcion que lo provoco
	 */
	public ParseError(String message, Throwable cause) {
		super(message, cause);
	}
}
