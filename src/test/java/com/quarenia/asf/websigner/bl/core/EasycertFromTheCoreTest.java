/*
 * Tests the core's certificate-request services as a Java caller uses them. A PKCS#10 is generated
 * with its key kept in a store on disk, then checked and issued by a throwaway CA in issue. The
 * issued certificate is handed back to complete that store, which is reopened and compared with
 * the request. Other tests round-trip RSA encryption with a fresh key pair, read the provider
 * lists, and drive the modal password dialog from a second thread through answer and collect. Each
 * test gets its core from core(), and forgetTheCore runs after every test.
 */
package com.quarenia.asf.websigner.bl.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;
import javax.swing.JDialog;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.CoreParameters;

/**
 * Easycert as a Java caller reaches it through the core: a PKCS#10 whose key waits in a key store on disk or on a
 * PKCS#11 token, completed with the certificate issued for it, the providers offered, and RSA encryption of data.
 * The core hands its arguments to EasycertServices in the same positions (subject DN, key store folder, provider,
 * key size, ...).
 */
public class EasycertFromTheCoreTest {

	/**
	 * Subject DN of every request and the holder name given to generateP12. The short form derives
	 * the key store file name from its CN, with the space turned into an underscore, as the
	 * assertion in that test expects.
	 */
	private static final String USER = "CN=Luis Perez, OU=Altas, O=Quarenia, C=ES";

	/**
	 * JUnit gives each test fresh folders under this rule and deletes them after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void forgetTheCore() throws Exception {
		// JUnit runs this after every test, even a failing one, so forgetCore is always reached.
		Starts.forgetCore();
	}

	private static WebSignerServicesWithInfosIface core() throws Exception {
		// Init errors are not thrown here: the core reports them through isInitWithError, and the
		// assertion message carries the exception text, or "null" when there is none.
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(Starts.p12("secreto"), "secreto"));
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		return webSigner;
	}

	private static String b64(byte[] data) {
		// Plain Base64 with no line breaks. Text coming back from the core is read with the MIME
		// decoder, which also skips line breaks.
		return Base64.getEncoder().encodeToString(data);
	}

	@Test
	public void aRequestIsMadeThenItsIssuedCertificateCompletesThePkcs12() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = core();
		File dir = tmp.newFolder();
		// Extension triple of OID, criticality as text and the DER value in Base64. Here it is a
		// critical key usage for digital signature and key encipherment.
		String[] extensions = { "2.5.29.15", "true", b64(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment).getDEREncoded()) };
		// The key size goes in as text. The alias, request name, password and store type chosen
		// here must be passed again, unchanged, to generateP12.
		String p10 = webSigner.generateP10(USER, dir.getPath(), "SunJSSE", "1024", "RSA", "SHA256withRSA", extensions,
				"luis", "clave", "solicitud", "clave", "PKCS12", false);

		// The MIME decoder tolerates line breaks in the request text.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10));
		// The self-signature check shows the request was signed with the private key that matches
		// its public key.
		assertTrue(request.verify("SunRsaSign"));
		// Both DNs are compared as X500Principal, so differences in spacing or encoding of the
		// same name do not fail the test.
		assertEquals(new X500Principal(USER), new X500Principal(request.getCertificationRequestInfo().getSubject().getEncoded()));

		X509Certificate issued = issue(request);

		// Completes the pending key with the issued certificate, using the same folder, alias,
		// request name, password and store type as the request.
		String path = webSigner.generateP12(b64(issued.getEncoded()), dir.getPath(), "SunJSSE", USER, "luis", "clave",
				"solicitud", "clave", "PKCS12", false);
		// The store is written to the request folder and named after the request name, with a .p12
		// suffix.
		assertEquals(new File(dir, "solicitud.p12").getPath(), path);
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(path)) {
			p12.load(in, "clave".toCharArray());
		}
		Certificate[] chain = p12.getCertificateChain("luis");
		// The issued certificate leads the chain, and the critical key usage added by issue
		// survives into the stored certificate.
		assertEquals(issued, chain[0]);
		assertTrue(((X509Certificate) chain[0]).getCriticalExtensionOIDs().contains("2.5.29.15"));
		// A matching public key shows the certificate landed on the entry holding the key
		// generated for the request.
		assertEquals(request.getPublicKey("SunRsaSign"), p12.getCertificate("luis").getPublicKey());
		assertTrue(p12.isKeyEntry("luis"));
	}

	/** The CA issues the certificate with the key usage asked for */
	private static X509Certificate issue(PKCS10CertificationRequest request) throws Exception {
		// A new CA key pair is made on every call; only its private key is used to sign, and no CA
		// certificate is built.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair caKeys = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial comes from nanoTime, so two calls in one run get different serials.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X500Principal(Starts.ISSUER));
		gen.setSubjectDN(request.getCertificationRequestInfo().getSubject());
		// Validity starts one minute in the past, so the certificate is valid when checked at
		// once, and ends 86400000 ms (24 hours) after now.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		// Taking the key from the request binds the certificate to the private key waiting in the
		// store.
		gen.setPublicKey(request.getPublicKey("SunRsaSign"));
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		return gen.generate(caKeys.getPrivate());
	}

	/** The short forms: the key waits in a JCEKS named after the holder, and the certificate joins it there. */
	@Test
	public void theShortFormsKeepTheKeyInAJceksNamedAfterItsHolder() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = core();
		File dir = tmp.newFolder();
		// Short form that takes only a password and an empty extension array; the store type and
		// file name are chosen by the core.
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
				webSigner.generateP10(USER, dir.getPath(), "SunJCE", "1024", "RSA", "SHA256withRSA", new String[0], "clave")));
		assertTrue(request.verify("SunRsaSign"));
		X509Certificate issued = issue(request);
		// Short form of the completion step: folder, password, provider and holder DN.
		String path = webSigner.generateP12(b64(issued.getEncoded()), dir.getPath(), "clave", "SunJCE", USER);
		assertEquals(new File(dir, "Luis_Perez.jceks").getPath(), path);
		KeyStore jceks = KeyStore.getInstance("JCEKS");
		try (FileInputStream in = new FileInputStream(path)) {
			jceks.load(in, "clave".toCharArray());
		}
		// This form gives no alias, so the test takes the first alias the store lists.
		String alias = jceks.aliases().nextElement();
		assertEquals(issued, jceks.getCertificateChain(alias)[0]);
		assertTrue(jceks.isKeyEntry(alias));
	}

	@Test
	public void dataEncryptedForAKeyIsDecryptedWithIt() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = core();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair keys = kpg.generateKeyPair();
		byte[] data = "Solicitud 2026/0042: datos del titular, más de un bloque RSA de 117 bytes para que se encadenen dos bloques.".getBytes("UTF-8");
		// The public key goes in as its X.509 SubjectPublicKeyInfo encoding, and the private key
		// below as PKCS#8, both in Base64.
		String encrypted = webSigner.encryptRSA(b64(data), b64(keys.getPublic().getEncoded()));
		assertFalse(Arrays.equals(data, Base64.getMimeDecoder().decode(encrypted)));
		// Round trip: decrypting with the matching private key must give the original bytes
		// exactly.
		assertArrayEquals(data, Base64.getMimeDecoder().decode(webSigner.decryptRSA(encrypted, b64(keys.getPrivate().getEncoded()))));
	}

	@Test
	public void theProvidersOfferedAreTheJdkOnesAndNoneIsAToken() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = core();
		List<String> generators = Arrays.asList(webSigner.getProviders("RSA"));
		// Each entry here joins two names with "$$$", and the test looks for the SunRsaSign one.
		assertTrue(generators.toString(), generators.contains("SunRsaSign$$$SunRsaSign"));
		List<String> stores = Arrays.asList(webSigner.getProvidersWithPropertiesKeyPairGeneratorAndKeyStore("RSA"));
		// If SunJSSE is absent, indexOf gives -1 and subList throws instead of failing the
		// assertion.
		int jsse = stores.indexOf("SunJSSE");
		// From the provider name on, the next three entries must be the store type, the file
		// extension and "false".
		assertEquals(Arrays.asList("SunJSSE", "PKCS12", ".p12", "false"), stores.subList(jsse, jsse + 4));
		assertFalse(webSigner.isToken("SunJSSE"));
	}

	/** The holder types the p12 password twice in the modal dialog and accepts it; on Cancel the core gives null. */
	@Test
	public void thePasswordTypedTwiceIsReturnedAndCancelGivesNull() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = core();
		// Matching texts give the password, mismatched texts give null, and Cancel gives null even
		// when the texts match.
		assertEquals("clave2026", answer(webSigner, "OK", "clave2026", "clave2026"));
		assertNull(answer(webSigner, "OK", "clave2026", "clave2027"));
		assertNull(answer(webSigner, "Cancel", "clave2026", "clave2026"));
	}

	/** Asks the core for the passwords and answers its dialog on the event thread: each text in its field, then the button. */
	private static String answer(final WebSignerServicesWithInfosIface webSigner, final String button, final String... texts) throws Throwable {
		// getPasswords blocks until the modal dialog closes, so it runs on its own thread.
		// Throwables are wrapped because a Callable may only throw Exception.
		FutureTask<String> asked = new FutureTask<String>(() -> {
			try {
				return webSigner.getPasswords("true");
			} catch (Throwable t) {
				throw new Exception(t);
			}
		});
		new Thread(asked).start();
		JDialog dialog = null;
		// Polls up to 100 times, with a 100 ms sleep after each pass (about 10 seconds), for a
		// showing JDialog with that title.
		for (int i = 0; i < 100 && dialog == null; i++, Thread.sleep(100)) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && "Password del p12".equals(((JDialog) w).getTitle())) {
					dialog = (JDialog) w;
				}
			}
		}
		assertTrue("no dialog", dialog != null);
		final List<Component> parts = new java.util.ArrayList<Component>();
		collect(dialog, parts);
		// A one-element array serves as a counter the lambda can change, since captured locals
		// must be effectively final.
		final int[] field = { 0 };
		// AWT components are changed on the event dispatch thread, and invokeAndWait returns only
		// after both loops have run.
		EventQueue.invokeAndWait(() -> {
			for (Component c : parts) {
				if (c instanceof TextField) {
					((TextField) c).setText(texts[field[0]++]);
				}
			}
			for (Component c : parts) {
				if (c instanceof Button && button.equals(((Button) c).getLabel())) {
					// The ActionEvent is dispatched directly to the matching button rather than
					// simulating a mouse click.
					c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, button));
				}
			}
		});
		// Checks that the dialog had exactly as many text fields as texts given.
		assertEquals(texts.length, field[0]);
		// Waits up to 10 seconds for getPasswords. If it threw, get throws an ExecutionException
		// that wraps it.
		return asked.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Depth-first walk that adds each component before its children, which gives answer its field
	 * order.
	 */
	private static void collect(Container container, List<Component> parts) {
		for (Component c : container.getComponents()) {
			parts.add(c);
			if (c instanceof Container) {
				collect((Container) c, parts);
			}
		}
	}
}
