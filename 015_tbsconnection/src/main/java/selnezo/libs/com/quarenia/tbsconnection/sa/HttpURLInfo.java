package selnezo.libs.com.quarenia.tbsconnection.sa;

import java.util.HashMap;

/**
 * Datos de una peticion HTTP: URL, metodo, parametros y destino de la respuesta.
 * Tipos de metodo: 0 (o sin indicar) GET, con los parametros en la query; 1 POST, con los parametros
 * como formulario application/x-www-form-urlencoded o, si hay parametros multipart, un cuerpo
 * multipart/form-data (y los parametros de formulario en la query).
 */
public class HttpURLInfo {

	/**
	 * URL sin query
	 */
	private String url;

	/**
	 * Tipo de metodo (0 GET, 1 POST)
	 */
	private Integer methodType;

	/**
	 * Parametros de formulario (nombre, valor)
	 */
	private HashMap<String, String> params;

	/**
	 * Parametros multipart (nombre, dato)
	 */
	private HashMap<String, MultipartParamData> multipartParams;

	/**
	 * Fichero donde se guarda el cuerpo de la respuesta
	 */
	private String destPath;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getMethodType() {
		return methodType;
	}

	/**
	 * @param methodType Integer 0 GET, 1 POST
	 */
	public void setMethodType(Integer methodType) {
		this.methodType = methodType;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public HashMap<String, MultipartParamData> getMultipartParams() {
		return multipartParams;
	}

	public void setMultipartParams(HashMap<String, MultipartParamData> multipartParams) {
		this.multipartParams = multipartParams;
	}

	public String getDestPath() {
		return destPath;
	}

	/**
	 * @param destPath String fichero donde se guarda el cuerpo de la respuesta (null: se descarta)
	 */
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
}
