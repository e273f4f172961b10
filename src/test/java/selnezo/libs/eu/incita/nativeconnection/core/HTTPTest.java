/*
 * Starts a local HTTP server that answers only Digest-authenticated GET requests (RFC 2617, no
 * qop), then checks that HTTP.doGET, given digest credentials, gets through. The handler replies
 * 401 with a realm and nonce challenge until the Authorization header carries the matching
 * response. So the client must first take the challenge, then retry with the computed digest, and
 * it passes only if it reads 200 and the body "hola".
 */
package selnezo.libs.eu.incita.nativeconnection.core;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.bean.HTTPResponseBean;

/**
 * Peticiones HTTP contra un servidor de la prueba (127.0.0.1).
 */
public class HTTPTest {

	/**
	 * Hashes the ISO-8859-1 bytes and returns lowercase hex; masking with 0xff keeps two digits
	 * per byte, so -1 prints as ff.
	 */
	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/** Servidor con autenticacion Digest (RFC 2617, sin qop): reto y comprobacion de la respuesta */
	@Test
	public void digestAuthenticationAnswersTheChallenge() throws Exception {
		// Port 0 lets the system pick a free port, which the request URL reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/doc", exchange -> {
			try {
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				Map<String, String> p = new HashMap<String, String>();
				// A missing or non-Digest header is matched against the empty string, so the map
				// stays empty, the username check fails and the server sends the challenge.
				Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth == null || !auth.startsWith("Digest ") ? "" : auth);
				while (m.find())
					p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
				// Digest without qop is MD5(HA1:nonce:HA2), where HA1 is MD5(user:realm:password)
				// and HA2 is MD5(method:uri), with the uri taken from the client's own header.
				String expected = md5(md5("ana:pruebas:secreto") + ":n0nce:" + md5("GET:" + p.get("uri")));
				if ("ana".equals(p.get("username")) && expected.equals(p.get("response"))) {
					byte[] body = "hola".getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"pruebas\", nonce=\"n0nce\"");
					// A length of -1 sends no body.
					exchange.sendResponseHeaders(401, -1);
					exchange.close();
				}
			} catch (Exception e) {
				// A failure in parsing or hashing answers 500, so the test fails on the status
				// code.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			HTTPRequestBean request = new HTTPRequestBean();
			request.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/doc");
			request.setUseHttpDigestAuthentication(true);
			request.setHttpBasicOrDigestAuthenticationUser("ana");
			request.setHttpBasicOrDigestAuthenticationPassword("secreto");
			HTTPResponseBean response = HTTP.doGET(request);
			assertEquals(200, response.getResponseCode().intValue());
			assertEquals("hola", new String(response.getBodyContent(), "UTF-8"));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
