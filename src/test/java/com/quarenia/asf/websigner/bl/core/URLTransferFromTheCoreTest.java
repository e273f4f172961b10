package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * saveDataFromURL and sendDataToURL as a page calls them on the applet's core, with the progress frame, against
 * JDK servers on 127.0.0.1: the six forms, the query of the URL carried as form or multipart parameters, and the
 * CA store given for HTTPS. The TLS rules themselves are in tbsconnection's HttpConnectionTest.
 */
public class URLTransferFromTheCoreTest {

	/**
	 * Destination and upload files live under a folder JUnit creates for each test and removes
	 * after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The body of every response; start fills it from a Random seeded with 3, so its bytes are the
	 * same in each run and in both tests.
	 */
	private final byte[] payload = new byte[50000];
	private HttpServer server;
	/**
	 * Overwritten by the handler on each request, so after a call they describe the latest one;
	 * the HTTPS test nulls method so that it stays null only if no later request reaches the
	 * handler.
	 */
	private String method, contentType;
	/**
	 * Whole body of the latest request, read before the response is sent; form and parts parse it.
	 */
	private byte[] received;

	/**
	 * Runs after each test even when it fails; server is still null when a test failed before
	 * start, and forgetCore clears the core the applet created so the next test starts its own.
	 */
	@After
	public void stop() throws Exception {
		if (server != null)
			server.stop(0);
		Starts.forgetCore();
	}

	/**
	 * Each call makes a new PKCS#12 with password "secreto" and starts the applet over it with no
	 * page parameters; the assert uses the init exception as its message, so a broken start is
	 * reported before any transfer is tried.
	 */
	private WebSignerServicesWithInfosIface core() throws Exception {
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.<String, String>emptyMap()).getWebSigner();
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		return webSigner;
	}

	/**
	 * Port 0 in the given server lets the system pick a free port, which getAddress reports once
	 * bound; the returned base URL takes "https" only for an HttpsServer.
	 */
	private String start(HttpServer s) {
		new Random(3).nextBytes(payload);
		server = s;
		// The body is read fully before the reply, and the length given to sendResponseHeaders is
		// payload.length, so the response is sent with a fixed length.
		server.createContext("/", (HttpExchange ex) -> {
			method = ex.getRequestMethod();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			received = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, payload.length);
			ex.getResponseBody().write(payload);
			ex.close();
		});
		server.start();
		return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Parses a form-encoded body: pairs are split on '&' and each on its first '=' only, so
	 * "t=YWJj==" keeps "YWJj=="; URL-decoding turns "7+y+8" or "7%20y%208" into "7 y 8".
	 */
	private static Map<String, String> form(byte[] body) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(body, "US-ASCII").split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return params;
	}

	/**
	 * Reads received as MIME multipart, using the boundary in the recorded Content-Type, and keys
	 * each part by the value quoted after "; name=" in its Content-Disposition; the asserts expect
	 * the file part under the upload's own file name.
	 */
	private Map<String, byte[]> parts() throws Exception {
		MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(received, contentType));
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart part = mp.getBodyPart(i);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			part.getDataHandler().getInputStream().transferTo(bytes);
			parts.put(part.getHeader("Content-Disposition")[0].replaceAll(".*; name=\"([^\"]*)\".*", "$1"), bytes.toByteArray());
		}
		return parts;
	}

	@Test
	public void aFileIsDownloadedAndOneUploadedWithTheQueryOfTheUrl() throws Exception {
		WebSignerServicesWithInfosIface webSigner = core();
		String base = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));

		File dest = new File(tmp.getRoot(), "descargas/certificado.cer");
		// saveDataFromURL returns the destination path; "descargas" does not exist under the
		// temporary root, so the core must create it. The query is expected in the POST body as a
		// form, not on the request line.
		assertEquals(dest.getPath(), webSigner.saveDataFromURL(base + "/bajar?id=7%20y%208&tipo=cer&t=YWJj==", dest.getPath(), true));
		assertArrayEquals(payload, Files.readAllBytes(dest.toPath()));
		// The method the handler last recorded, that is, the download request.
		assertEquals("POST", method);
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("id", "7 y 8");
		expected.put("tipo", "cer");
		expected.put("t", "YWJj==");
		assertEquals(expected, form(received));

		// Its name, "solicitud.p10", is the key parts must give the file part.
		File upload = tmp.newFile("solicitud.p10");
		Files.write(upload.toPath(), payload);
		webSigner.sendDataToURL(base + "/subir?usuario=ana%40quarenia.es&op=alta", upload.getPath(), true);
		Map<String, byte[]> parts = parts();
		// Three parts: the two query parameters, with "%40" decoded to '@', and the file.
		assertEquals(3, parts.size());
		assertEquals("ana@quarenia.es", new String(parts.get("usuario"), "UTF-8"));
		assertEquals("alta", new String(parts.get("op"), "UTF-8"));
		assertArrayEquals(payload, parts.get("solicitud.p10"));
	}

	@Test
	public void overHttpsTheServerOfTheGivenCaStoreIsAcceptedAndAnotherRefused() throws Exception {
		WebSignerServicesWithInfosIface webSigner = core();
		// A CA key, a server key signed by it, and a third key for a self-signed CA with the same
		// name, used for the refused case.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair caKeys = kpg.generateKeyPair(), serverKeys = kpg.generateKeyPair(), otherKeys = kpg.generateKeyPair();
		X509Certificate ca = cert("CN=CA Servidores", caKeys, "CN=CA Servidores", caKeys, true);
		X509Certificate serverCert = cert("CN=127.0.0.1", serverKeys, "CN=CA Servidores", caKeys, false);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		// The server entry carries its chain up to the CA, which the client checks against the
		// given store.
		keys.setKeyEntry("server", serverKeys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { serverCert, ca });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "pw".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are set: the server presents serverCert and its chain.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		String base = start(https);

		// A JCEKS file holding just the CA certificate under password "almacen"; both calls below
		// take its path and that password as their last two arguments.
		String trusted = caStore(ca);
		File dest = new File(tmp.getRoot(), "tls/fichero.bin");
		// The download must land at dest with the same bytes as over plain HTTP.
		assertEquals(dest.getPath(), webSigner.saveDataFromURL(base + "/bajar", dest.getPath(), false, true, trusted, "almacen"));
		assertArrayEquals(payload, Files.readAllBytes(dest.toPath()));
		File upload = tmp.newFile("subida.bin");
		Files.write(upload.toPath(), payload);
		webSigner.sendDataToURL(base + "/subir?op=alta", upload.getPath(), true, "Enviando", 0, true, trusted, "almacen");
		// Only the file part is checked here, found by the upload's file name.
		assertArrayEquals(payload, parts().get("subida.bin"));

		// A store with another CA of the same name: nothing reaches the server
		method = null;
		// Same subject as the real CA but a different key, so the server certificate, signed with
		// caKeys, cannot be checked with it even though the names match.
		String unknown = caStore(cert("CN=CA Servidores", otherKeys, "CN=CA Servidores", otherKeys, true));
		try {
			// fail throws an AssertionError, which catch (Exception) does not catch, so a call
			// that returns makes the test fail.
			webSigner.saveDataFromURL(base + "/bajar", new File(tmp.getRoot(), "no/fichero.bin").getPath(), true, "Descargando", 0, false, unknown, "almacen");
			fail();
		} catch (Exception expected) {
		}
		try {
			webSigner.sendDataToURL(base + "/subir", upload.getPath(), false, false, unknown, "almacen");
			fail();
		} catch (Exception expected) {
		}
		// Still null means the handler never ran for either call: no request reached the server.
		assertNull(method);
	}

	/**
	 * Writes a store into a new file of the temporary folder and returns its path.
	 */
	private String caStore(X509Certificate ca) throws Exception {
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, null);
		store.setCertificateEntry("ca", ca);
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, "almacen".toCharArray());
		}
		return file.getPath();
	}

	private static X509Certificate cert(String dn, KeyPair keys, String issuerDn, KeyPair issuer, boolean ca) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuerDn));
		gen.setSubjectDN(new X500Principal(dn));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		if (!ca)
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		return gen.generate(issuer.getPrivate());
	}
}
