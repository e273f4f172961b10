package selnezo.libs.com.quarenia.tbsconnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import selnezo.libs.com.quarenia.tbsconnection.handlers.HostnameTypeHandler;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandler;
import selnezo.libs.com.quarenia.tbsconnection.sa.HttpURLInfo;
import selnezo.libs.com.quarenia.tbsconnection.sa.MultipartParamData;
import selnezo.libs.com.quarenia.tbsconnection.sa.ResultInfo;
import selnezo.libs.com.quarenia.tbsconnection.ssl.HostnameVerifier;

/**
 * Conexion HTTP/HTTPS sobre HttpURLConnection: descarga a fichero, formulario y subida multipart/form-data.
 * En HTTPS la cadena del servidor se comprueba con los VerifyHandler recibidos (sin ninguno, con los
 * almacenes de confianza de la JVM) y el nombre del servidor segun el HostnameTypeHandler (sin el, estricto).
 */
public class HttpConnection {

	/**
	 * Tipos de metodo de HttpURLInfo
	 */
	private static final int METHOD_GET = 0;
	private static final int METHOD_POST = 1;

	private static final String CRLF = "\r\n";

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Datos de la peticion
	 */
	private HttpURLInfo httpURLInfo;

	/**
	 * Handlers SSL (VerifyHandler, HostnameTypeHandler)
	 */
	private List handlers = new ArrayList();

	/**
	 * Handlers de la conexion SSL: VerifyHandler (comprobacion de la cadena del servidor, en el orden dado)
	 * y HostnameTypeHandler (comprobacion del nombre del servidor)
	 * @param handlers ArrayList
	 */
	public void setHandlers(ArrayList handlers) {
		this.handlers = handlers == null ? new ArrayList() : handlers;
	}

	/**
	 * Datos de la peticion
	 * @param httpURLInfo HttpURLInfo
	 */
	public void setHttpURLInfo(HttpURLInfo httpURLInfo) {
		this.httpURLInfo = httpURLInfo;
	}

	/**
	 * Ejecutar la peticion. Una respuesta 2xx se guarda en el fichero de destino, si lo hay.
	 * @return ResultInfo con error si la peticion no se ha podido hacer o la respuesta no es 2xx
	 */
	public ResultInfo execute() {
		if (httpURLInfo == null || httpURLInfo.getUrl() == null || httpURLInfo.getUrl().length() == 0)
			return new ResultInfo(true, "URL no indicada");

		int method = httpURLInfo.getMethodType() == null ? METHOD_GET : httpURLInfo.getMethodType().intValue();
		Map<String, MultipartParamData> multipart = httpURLInfo.getMultipartParams();
		boolean isMultipart = multipart != null && !multipart.isEmpty();
		if (method != METHOD_GET && method != METHOD_POST)
			return new ResultInfo(true, "Tipo de metodo no valido: " + method);
		if (isMultipart && method != METHOD_POST)
			return new ResultInfo(true, "Los parametros multipart necesitan el metodo POST");

		HttpURLConnection conn = null;
		File dest = httpURLInfo.getDestPath() == null ? null : new File(httpURLInfo.getDestPath());
		boolean written = false;
		try {
			String form = encodeParams(httpURLInfo.getParams());
			String url = httpURLInfo.getUrl();
			// Los parametros van en la query si el cuerpo no es el formulario
			if ((method == METHOD_GET || isMultipart) && form.length() > 0)
				url += (url.indexOf('?') == -1 ? "?" : "&") + form;

			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn instanceof HttpsURLConnection)
				configureSSL((HttpsURLConnection) conn);

			if (method == METHOD_POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				if (isMultipart)
					writeMultipart(conn, multipart);
				else
					writeBody(conn, "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes(StandardCharsets.US_ASCII));
			}

			int code = conn.getResponseCode();
			String status = "HTTP " + code + (conn.getResponseMessage() == null ? "" : " " + conn.getResponseMessage());
			if (code < 200 || code > 299) {
				try {
					discard(conn.getErrorStream());
				}
				catch (IOException e) {
					// Lo que importa es el codigo de la respuesta
				}
				return new ResultInfo(true, "Error del servidor: " + status);
			}

			InputStream in = conn.getInputStream();
			if (dest != null) {
				OutputStream out = new FileOutputStream(dest);
				written = true;
				copy(in, out);
			}
			else
				discard(in);
			return new ResultInfo(false, status);
		}
		catch (Exception e) {
			// Un fichero de destino a medias no se deja
			if (written)
				dest.delete();
			return new ResultInfo(true, e.getClass().getName() + ": " + e.getMessage());
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Configurar la comprobacion del certificado y del nombre del servidor segun los handlers
	 */
	private void configureSSL(HttpsURLConnection conn) throws Exception {
		List<VerifyHandler> verifyHandlers = new ArrayList<VerifyHandler>();
		HostnameVerifier hostnameVerifier = HostnameVerifier.STRICT;
		for (Object handler : handlers) {
			if (handler instanceof VerifyHandler)
				verifyHandlers.add((VerifyHandler) handler);
			else if (handler instanceof HostnameTypeHandler)
				hostnameVerifier = ((HostnameTypeHandler) handler).getTypeHostname();
			else if (handler != null)
				throw new IllegalArgumentException("Handler no soportado: " + handler.getClass().getName());
		}
		if (!verifyHandlers.isEmpty()) {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new VerifyHandlersTrustManager(verifyHandlers) }, new SecureRandom());
			conn.setSSLSocketFactory(context.getSocketFactory());
		}
		conn.setHostnameVerifier(hostnameVerifier);
	}

	/**
	 * Parametros como application/x-www-form-urlencoded (UTF-8)
	 */
	private static String encodeParams(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null)
			return "";
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8));
			sb.append('=');
			sb.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static void writeBody(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
		conn.setRequestProperty("Content-Type", contentType);
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		}
		finally {
			out.close();
		}
	}

	/**
	 * Cuerpo multipart/form-data: primero los textos y despues los ficheros, con longitud conocida
	 */
	private static void writeMultipart(HttpURLConnection conn, Map<String, MultipartParamData> params) throws IOException {
		String boundary = "----TBSConnection" + Long.toHexString(new SecureRandom().nextLong()) + Long.toHexString(System.currentTimeMillis());
		List<byte[]> heads = new ArrayList<byte[]>();
		List<File> files = new ArrayList<File>();
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		long length = 0;
		for (Map.Entry<String, MultipartParamData> param : params.entrySet()) {
			MultipartParamData data = param.getValue();
			String name = quote(param.getKey());
			if (data.getType() == MultipartParamData.STRING_TYPE) {
				byte[] part = ("--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
						+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
						+ (data.getValue() == null ? "" : data.getValue()) + CRLF).getBytes(StandardCharsets.UTF_8);
				texts.write(part);
				length += part.length;
			}
			else {
				File file = new File(data.getValue());
				if (!file.isFile())
					throw new IOException("No existe el fichero a enviar: " + data.getValue());
				byte[] head = ("--" + boundary + CRLF
						+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + quote(file.getName()) + "\"" + CRLF
						+ "Content-Type: application/octet-stream" + CRLF
						+ "Content-Transfer-Encoding: binary" + CRLF + CRLF).getBytes(StandardCharsets.UTF_8);
				heads.add(head);
				files.add(file);
				length += head.length + file.length() + CRLF.length();
			}
		}
		byte[] end = ("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.US_ASCII);
		length += end.length;

		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setFixedLengthStreamingMode(length);
		OutputStream out = conn.getOutputStream();
		try {
			texts.writeTo(out);
			for (int i = 0; i < files.size(); i++) {
				out.write(heads.get(i));
				InputStream in = new FileInputStream(files.get(i));
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					for (int n; (n = in.read(buffer)) != -1;)
						out.write(buffer, 0, n);
				}
				finally {
					in.close();
				}
				out.write(CRLF.getBytes(StandardCharsets.US_ASCII));
			}
			out.write(end);
		}
		finally {
			out.close();
		}
	}

	/**
	 * Nombre apto para Content-Disposition: comillas y saltos de linea escapados
	 */
	private static String quote(String name) {
		return name.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		}
		finally {
			try {
				in.close();
			}
			finally {
				out.close();
			}
		}
	}

	private static void discard(InputStream in) throws IOException {
		if (in == null)
			return;
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			while (in.read(buffer) != -1)
				;
		}
		finally {
			in.close();
		}
	}

	/**
	 * TrustManager que acepta el servidor solo si pasan todos los VerifyHandler
	 */
	private static class VerifyHandlersTrustManager implements X509TrustManager {

		private final List<VerifyHandler> verifyHandlers;

		VerifyHandlersTrustManager(List<VerifyHandler> verifyHandlers) {
			this.verifyHandlers = verifyHandlers;
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			for (VerifyHandler handler : verifyHandlers)
				handler.verify(chain);
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new CertificateException("Conexion cliente: no se autentican clientes");
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
