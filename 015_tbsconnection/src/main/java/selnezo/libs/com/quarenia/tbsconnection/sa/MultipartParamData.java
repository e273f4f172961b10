package selnezo.libs.com.quarenia.tbsconnection.sa;

/**
 * Parametro de una peticion multipart/form-data: un texto o un fichero
 */
public class MultipartParamData {

	/**
	 * El valor es la ruta de un fichero que se envia como parte binaria
	 */
	public static final int FILE_TYPE = 0;

	/**
	 * El valor es un texto que se envia como parte de formulario
	 */
	public static final int STRING_TYPE = 1;

	/**
	 * Tipo del parametro (FILE_TYPE o STRING_TYPE)
	 */
	private final int type;

	/**
	 * Ruta del fichero o texto
	 */
	private final String value;

	/**
	 * Constructor
	 * @param type int FILE_TYPE o STRING_TYPE
	 * @param value String ruta del fichero (FILE_TYPE) o texto (STRING_TYPE)
	 */
	public MultipartParamData(int type, String value) {
		if (type != FILE_TYPE && type != STRING_TYPE)
			throw new IllegalArgumentException("Tipo de parametro multipart no valido: " + type);
		this.type = type;
		this.value = value;
	}

	/**
	 * Tipo del parametro
	 * @return int FILE_TYPE o STRING_TYPE
	 */
	public int getType() {
		return type;
	}

	/**
	 * Ruta del fichero o texto del parametro
	 * @return String
	 */
	public String getValue() {
		return value;
	}
}
