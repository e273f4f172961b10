/*
 * Tests HttpConnection end to end against a JDK HttpServer or HttpsServer bound to a free loopback
 * port. The server's single handler records the request method, Content-Type and body into
 * instance fields, and answers with a fixed 70000-byte payload. Key pairs and two self-signed CAs
 * with the same DN but different keys are built once per class. Each HTTPS test then issues a
 * server certificate with a chosen issuer, validity window and alternative name, and starts a
 * server with it. The assertions check the saved file, the request the server saw, and whether a
 * TLS refusal happened before any request reached the handler.
 */
package selnezo.libs.com.quarenia.tbsconnection;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.activation.DataSource;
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
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import selnezo.libs.com.quarenia.tbsconnection.handlers.HostnameTypeHandler;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerNeedAllChainTrustCAsImpl;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerValidityImpl;
import selnezo.libs.com.quarenia.tbsconnection.sa.HttpURLInfo;
import selnezo.libs.com.quarenia.tbsconnection.sa.MultipartParamData;
import selnezo.libs.com.quarenia.tbsconnection.sa.ResultInfo;
import selnezo.libs.com.quarenia.tbsconnection.ssl.HostnameVerifier;
import selnezo.libs.com.quarenia.tbsconnection.ssl.Util;

/**
 * Descarga, subida multipart y politica TLS de HttpConnection contra servidores JDK en 127.0.0.1,
 * configurada como lo hacen saveDataFromURL / sendDataToURL de WebSignerCore.
 */
public class HttpConnectionTest {

	/**
	 * Milliseconds in one day, used by cert to turn its day offsets into validity dates.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Created once in keys() and shared by all tests. caKeys and otherCaKeys sign CAs that share a
	 * DN, and serverKeys is the key that every server certificate carries and the HTTPS server
	 * presents.
	 */
	private static KeyPair caKeys, otherCaKeys, serverKeys;
	private static X509Certificate ca, otherCa;
	/**
	 * Body of every non-404 response and also the uploaded file content; keys() fills it from a
	 * seeded Random, so the bytes are the same on each run.
	 */
	private static byte[] payload = new byte[70000];

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Per-test state: JUnit creates a new instance for each test, so these start null, and a null
	 * method after a request means the handler was never reached.
	 */
	private HttpServer server;
	private String method, contentType;
	private byte[] received;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		otherCaKeys = kpg.generateKeyPair();
		serverKeys = kpg.generateKeyPair();
		ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate(), 0, 10, null);
		// Same subject and issuer DN as ca but a different key, so only a check based on the
		// signature can tell the two apart.
		otherCa = cert("CN=Test CA", otherCaKeys, "CN=Test CA", otherCaKeys.getPrivate(), 0, 10, null);
		new Random(7).nextBytes(payload);
	}

	/** Certificado de CA (san null) o de servidor con el nombre alternativo dado, valido entre from y to dias desde hoy */
	private static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey issuerKey, int from, int to, GeneralName san) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial comes from nanoTime, so certificates made in one run normally get different
		// serials.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(issuer));
		gen.setSubjectDN(new X500Principal(subject));
		long now = System.currentTimeMillis();
		// Validity starts one day before the from offset. For example, from=0 starts yesterday,
		// and from=-10 with to=-1 runs from eleven days ago to one day ago, which is already
		// expired.
		gen.setNotBefore(new Date(now + from * DAY - DAY));
		gen.setNotAfter(new Date(now + to * DAY));
		gen.setPublicKey(subjectKeys.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		// Critical BasicConstraints whose cA flag is set only when no alternative name is given,
		// so every server or leaf certificate built here is marked as not allowed to issue.
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(san == null));
		if (san != null)
			gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(san));
		return gen.generate(issuerKey);
	}

	/**
	 * Builds a server certificate for serverKeys with subject CN=server; it always names CN=Test
	 * CA as issuer but is signed with the private key of the pair passed in.
	 */
	private static X509Certificate serverCert(KeyPair issuer, int from, int to, GeneralName san) throws Exception {
		return cert("CN=server", serverKeys, "CN=Test CA", issuer.getPrivate(), from, to, san);
	}

	/**
	 * IP-address alternative name that matches the loopback address the servers bind to and the
	 * URLs use.
	 */
	private static GeneralName ip() {
		return new GeneralName(GeneralName.iPAddress, "127.0.0.1");
	}

	/** Servidor que guarda lo recibido y devuelve payload (404 en /missing) */
	private String start(HttpServer s, String scheme) throws Exception {
		// Kept in the field so that stop() can shut it down after the test.
		server = s;
		server.createContext("/", (HttpExchange ex) -> {
			method = ex.getRequestMethod();
			contentType = ex.getRequestHeaders().getFirst("Content-Type");
			// The body is read fully before answering; the upload test later parses these bytes as
			// MIME.
			received = ex.getRequestBody().readAllBytes();
			boolean missing = ex.getRequestURI().getPath().equals("/missing");
			// For the JDK server a length of -1 means no response body, so the 404 carries none,
			// while 200 declares the exact payload length.
			ex.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : payload.length);
			if (!missing)
				ex.getResponseBody().write(payload);
			ex.close();
		});
		server.start();
		return scheme + "://127.0.0.1:" + server.getAddress().getPort();
	}

	private String startHttps(X509Certificate leaf, X509Certificate issuer) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The chain order is leaf then issuer, so the client also receives the CA certificate to
		// check against its own trusted CAs.
		ks.setKeyEntry("server", serverKeys.getPrivate(), "pw".toCharArray(), new X509Certificate[] { leaf, issuer });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers matter on the server side; null trust managers and a null random
		// select the JSSE defaults.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx));
		return start(s, "https");
	}

	@After
	public void stop() {
		// Null when the test never started a server, as in chainThroughNonCAIsRefused.
		if (server != null)
			server.stop(0);
	}

	/** Descarga como saveDataFromURL: POST con los parametros de la query y destino en fichero */
	private ResultInfo download(String url, File dest, ArrayList handlers) {
		HttpConnection conn = new HttpConnection();
		HttpURLInfo info = new HttpURLInfo();
		// The server receives this as POST, which downloadsByteForByte asserts.
		info.setMethodType(Integer.valueOf(1));
		info.setUrl(url);
		HashMap<String, String> params = new HashMap<String, String>();
		// A value with a space and an ampersand exercises form encoding; it must reach the server
		// as id=7+%26+8.
		params.put("id", "7 & 8");
		info.setParams(params);
		// Null leaves the handlers unset, as the plain http tests do.
		if (handlers != null)
			conn.setHandlers(handlers);
		info.setDestPath(dest.getAbsolutePath());
		conn.setHttpURLInfo(info);
		return conn.execute();
	}

	/** Handlers como los de WebSignerCore para https, con las CAs de un JCEKS en fichero */
	private ArrayList handlers(X509Certificate trusted, boolean verifyHostname) throws Exception {
		// The trusted CA is written to a password-protected JCEKS file and loaded back, so the
		// handler gets a store that has gone through a file round trip.
		KeyStore store = KeyStore.getInstance("JCEKS");
		store.load(null, null);
		store.setCertificateEntry("ca", trusted);
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			store.store(out, "changeit".toCharArray());
		}
		// Util.getKeyStore supplies the empty JCEKS instance that the file is then loaded into.
		KeyStore ks = Util.getKeyStore("JCEKS");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, "changeit".toCharArray());
		}
		VerifyHandlerNeedAllChainTrustCAsImpl trust = new VerifyHandlerNeedAllChainTrustCAsImpl();
		trust.setTrustCAs(ks);
		// Order is the validity check, then chain trust, then the optional hostname override.
		ArrayList handlers = new ArrayList();
		handlers.add(new VerifyHandlerValidityImpl());
		handlers.add(trust);
		// Hostname checking stays in force unless a HostnameTypeHandler set to ALLOW_ALL is
		// appended.
		if (!verifyHostname) {
			HostnameTypeHandler h = new HostnameTypeHandler();
			h.setTypeHostname(HostnameVerifier.ALLOW_ALL);
			handlers.add(h);
		}
		return handlers;
	}

	@Test
	public void downloadsByteForByte() throws Exception {
		String base = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		File dest = new File(tmp.getRoot(), "out.bin");
		ResultInfo r = download(base + "/file", dest, null);
		// Passing the message makes a failure show the connection's own error text.
		assertFalse(r.getMessage(), r.isError());
		assertArrayEquals(payload, Files.readAllBytes(dest.toPath()));
		assertEquals("POST", method);
		// The request body is the URL-encoded parameter map: the space becomes + and the & becomes
		// %26.
		assertEquals("id=7+%26+8", new String(received, "US-ASCII"));

		File missing = new File(tmp.getRoot(), "missing.bin");
		r = download(base + "/missing", missing, null);
		assertTrue(r.isError());
		// HTTP errors come back through ResultInfo rather than as exceptions, with the status code
		// in the message.
		assertTrue(r.getMessage(), r.getMessage().contains("404"));
		// A failed download must not leave a destination file behind.
		assertFalse(missing.exists());
	}

	@Test
	public void uploadsFileWithParams() throws Exception {
		String base = start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		File file = tmp.newFile("cert.p10");
		Files.write(file.toPath(), payload);
		HashMap<String, MultipartParamData> multi = new HashMap<String, MultipartParamData>();
		// Two string fields and one file field. The file field's key is the file name, so name and
		// filename agree in its Content-Disposition.
		multi.put("user", new MultipartParamData(MultipartParamData.STRING_TYPE, "ana"));
		multi.put("op", new MultipartParamData(MultipartParamData.STRING_TYPE, "save"));
		multi.put(file.getName(), new MultipartParamData(MultipartParamData.FILE_TYPE, file.getAbsolutePath()));
		HttpConnection conn = new HttpConnection();
		HttpURLInfo info = new HttpURLInfo();
		info.setMethodType(Integer.valueOf(1));
		info.setUrl(base + "/upload");
		info.setMultipartParams(multi);
		conn.setHttpURLInfo(info);
		ResultInfo r = conn.execute();
		assertFalse(r.getMessage(), r.isError());

		// The captured Content-Type carries the multipart boundary that MimeMultipart needs to
		// split the body.
		DataSource ds = new ByteArrayDataSource(received, contentType);
		MimeMultipart mp = new MimeMultipart(ds);
		HashMap<String, byte[]> parts = new HashMap<String, byte[]>();
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart part = mp.getBodyPart(i);
			String disposition = part.getHeader("Content-Disposition")[0];
			// The greedy .* makes the regex take the last name="..." in the header, which for the
			// file part is the one inside filename=. Both hold cert.p10 here, so the key is the
			// same either way.
			String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			part.getDataHandler().getInputStream().transferTo(bytes);
			parts.put(name, bytes.toByteArray());
			if (name.equals("cert.p10"))
				assertTrue(disposition, disposition.contains("filename=\"cert.p10\""));
		}
		// Exactly three parts means no field was lost or duplicated.
		assertEquals(3, parts.size());
		assertEquals("ana", new String(parts.get("user"), "UTF-8"));
		assertEquals("save", new String(parts.get("op"), "UTF-8"));
		assertArrayEquals(payload, parts.get("cert.p10"));
	}

	@Test
	public void httpsAcceptsServerOfTrustedCA() throws Exception {
		// Server certificate valid from yesterday to five days ahead, carrying the IP name and
		// issued by the trusted CA.
		String base = startHttps(serverCert(caKeys, 0, 5, ip()), ca);
		File dest = new File(tmp.getRoot(), "tls.bin");
		ResultInfo r = download(base + "/file", dest, handlers(ca, true));
		assertFalse(r.getMessage(), r.isError());
		assertArrayEquals(payload, Files.readAllBytes(dest.toPath()));
	}

	@Test
	public void httpsRefusesExpiredServer() throws Exception {
		// Expired server certificate from the trusted CA; hostname checking is off, so only
		// validity can cause the refusal.
		String base = startHttps(serverCert(caKeys, -10, -1, ip()), ca);
		ResultInfo r = download(base + "/file", new File(tmp.getRoot(), "x"), handlers(ca, false));
		assertTrue(r.isError());
		// The refusal happens during the TLS handshake, before any request reaches the handler.
		assertNull(method);
	}

	@Test
	public void httpsRefusesUnknownCA() throws Exception {
		// Misma DN de emisor que la CA de confianza, otra clave
		String base = startHttps(serverCert(otherCaKeys, 0, 5, ip()), otherCa);
		// Only ca is trusted, so the chain signed with otherCaKeys must fail despite the identical
		// issuer DN.
		ResultInfo r = download(base + "/file", new File(tmp.getRoot(), "x"), handlers(ca, false));
		assertTrue(r.isError());
		assertNull(method);
	}

	@Test
	public void wrongHostRefusedUnlessCheckOff() throws Exception {
		// Trusted and in date, but its only alternative name is a DNS name that does not match
		// 127.0.0.1.
		String base = startHttps(serverCert(caKeys, 0, 5, new GeneralName(GeneralName.dNSName, "other.example")), ca);
		// With hostname verification on, the name mismatch alone makes the download fail.
		ResultInfo r = download(base + "/file", new File(tmp.getRoot(), "x"), handlers(ca, true));
		assertTrue(r.isError());
		assertNull(method);

		// Sin comprobacion de nombre, con las CAs dadas como certificados (CAs del navegador)
		VerifyHandlerNeedAllChainTrustCAsImpl trust = new VerifyHandlerNeedAllChainTrustCAsImpl();
		// otherCa comes first and has the same DN as ca. The test expects success, so a DN match
		// on otherCa must not end the search for the real issuer.
		trust.setTrustCAs(new X509Certificate[] { otherCa, ca });
		HostnameTypeHandler host = new HostnameTypeHandler();
		host.setTypeHostname(HostnameVerifier.ALLOW_ALL);
		ArrayList handlers = new ArrayList();
		handlers.add(new VerifyHandlerValidityImpl());
		handlers.add(trust);
		handlers.add(host);
		File dest = new File(tmp.getRoot(), "any.bin");
		r = download(base + "/file", dest, handlers);
		assertFalse(r.getMessage(), r.isError());
		assertArrayEquals(payload, Files.readAllBytes(dest.toPath()));
	}

	@Test(expected = CertificateException.class)
	public void chainThroughNonCAIsRefused() throws Exception {
		// Un certificado final no puede emitir otro aunque el suyo sea de la CA de confianza
		X509Certificate leafIssuer = cert("CN=leaf", otherCaKeys, "CN=Test CA", caKeys.getPrivate(), 0, 5, ip());
		// forged is signed with otherCaKeys, the key that leafIssuer certifies, so the signatures
		// line up along the chain. leafIssuer's cA=false BasicConstraints is what must reject it.
		X509Certificate forged = cert("CN=server", serverKeys, "CN=leaf", otherCaKeys.getPrivate(), 0, 5, ip());
		VerifyHandlerNeedAllChainTrustCAsImpl trust = new VerifyHandlerNeedAllChainTrustCAsImpl();
		trust.setTrustCAs(new X509Certificate[] { ca });
		// Calls the trust handler directly with the leaf first and no TLS connection; the
		// CertificateException declared on the test is its pass condition.
		trust.verify(new X509Certificate[] { forged, leafIssuer });
	}
}
