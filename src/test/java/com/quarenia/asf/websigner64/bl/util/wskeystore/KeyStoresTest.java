package com.quarenia.asf.websigner64.bl.util.wskeystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner.bl.core.Starts;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.CoreParameters;

import standin.security.apple.Apple;
import standin.security.mscapi.SunMSCAPI;

/**
 * Each key store kind a Java caller can name through CoreParameters' helpers, from the start: a JKS file, a PKCS#11
 * token (Debian's softhsm2), a Firefox NSS profile (Debian's libnss3 softokn, made with certutil/pk12util); each
 * lists Starts' certificate and signs a PKCS#7 that verifies. Then the error paths: wrong PIN, missing library, no
 * Windows store here.
 */
public class KeyStoresTest {

	/**
	 * This is the token's user PIN and the password the core is given. The wrong-PIN case uses
	 * "9999" instead.
	 */
	static final String PIN = "1234";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each test starts the core from its own parameters. Forgetting it afterwards keeps one test's
	 * store out of the next.
	 */
	@After
	public void forgetTheCore() throws Exception {
		Starts.forgetCore();
	}

	@Test
	public void aJksFileListsItsCertificateAndSigns() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.services(CoreParameters.createJKSParamsWithDefaultPassword("JKS", "SUN",
				jks("secreto", "secreto").getPath(), "secreto"));
		signsAndVerifies(webSigner);
		// After a reload the same store must still list and sign.
		assertTrue(webSigner.reloadKeyStore());
		signsAndVerifies(webSigner);
	}

	@Test
	public void aWrongPasswordEndsCanceledOrListsNothing() throws Throwable {
		// the key's password is not the store's: the no-graphic prompt answers the configured one once, then cancels
		File file = jks("secreto", "clave");
		WebSignerServicesWithInfosIface webSigner = Starts.services(CoreParameters.createJKSParamsWithDefaultPassword("JKS", "SUN", file.getPath(), "secreto"));
		String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], "PRI", false, "", "");
		// The store password is right, so listing works. Only the key, stored under "clave",
		// cannot be recovered.
		assertEquals(1, certificates.length);
		try {
			sign(webSigner, certificates[0]);
			fail("signed with a key whose password was never given");
		} catch (Throwable e) {
			// The cancel reaches the caller as a throwable whose text carries OPERATION_CANCELED.
			assertTrue(String.valueOf(e), String.valueOf(e).indexOf(Util.OPERATION_CANCELED) >= 0);
		}
		// Forget the first core before starting one on another store.
		Starts.forgetCore();
		// a wrong store password: the store is not opened and nothing is listed
		webSigner = Starts.services(CoreParameters.createJKSParamsWithDefaultPassword("JKS", "SUN", jks("secreto", "secreto").getPath(), "otra"));
		// A wrong store password is not an init error. It shows only as a null certificate list.
		assertFalse(webSigner.getExceptionOnInit(), webSigner.isInitWithError());
		assertNull(webSigner.getCertificates(false, new String[0], new String[0], new String[0], "ALL", false, "", ""));
	}

	@Test
	public void aSoftHsmTokenListsItsCertificateAndSignsAndAWrongPinEndsCanceled() throws Throwable {
		// The test is skipped, not failed, when the softhsm2 library or softhsm2-util is absent.
		assumeTrue("softhsm2 not installed", new File(SOFTHSM).isFile() && tool("softhsm2-util"));
		File dir = tmp.newFolder("softhsm");
		// The token folder must exist before softhsm2-util initialises a token in it.
		new File(dir, "tokens").mkdir();
		File conf = new File(dir, "softhsm2.conf");
		// The token lives under the temporary folder, stored as files, so the system's own tokens
		// are not touched.
		Files.write(conf.toPath(), ("directories.tokendir = " + dir + "/tokens\nobjectstore.backend = file\n").getBytes());
		String out = run(conf, "softhsm2-util", "--init-token", "--free", "--label", "ws64", "--pin", PIN, "--so-pin", "5678");
		// With --free the token gets a new slot number, which is read from the "reassigned to slot
		// N" line of the output.
		String slot = out.replaceAll("(?s).*reassigned to slot (\\d+).*", "$1");
		File cfg = new File(dir, "pkcs11.cfg");
		Files.write(cfg.toPath(), ("name = ws64\nlibrary = " + SOFTHSM + "\nslot = " + slot + "\n").getBytes());
		// keytool copies Starts' PKCS#12 into the token through SunPKCS11 and this cfg. It runs
		// with SOFTHSM2_CONF set, and the PIN is the destination store password.
		run(conf, System.getProperty("java.home") + "/bin/keytool", "-importkeystore", "-noprompt", "-srckeystore",
				Starts.p12("secreto").getPath(), "-srcstoretype", "PKCS12", "-srcstorepass", "secreto", "-destkeystore", "NONE",
				"-deststoretype", "PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", cfg.getPath(),
				"-deststorepass", PIN);
		// softhsm2 reads SOFTHSM2_CONF in the process that loads it: the core runs in a JVM with the token's configuration
		verifies(Base64.getMimeDecoder().decode(inJvm(conf, cfg.getPath(), PIN).trim()));
		// A wrong PIN does not fail the init. The token lists no private certificate, so the child
		// prints "LISTED 0".
		assertEquals("LISTED 0", inJvm(conf, cfg.getPath(), "9999").trim());
	}

	@Test
	public void aFirefoxNssProfileListsItsCertificateAndSigns() throws Throwable {
		String softokn = softokn();
		// The test is skipped where NSS or its tools are not installed.
		assumeTrue("libnss3 or libnss3-tools not installed", softokn != null && tool("certutil") && tool("pk12util"));
		File profile = tmp.newFolder("profile"), libs = tmp.newFolder("nsslibs");
		// The library folder holds only a link to softokn, the file the Mozilla parameters look
		// for by name.
		Files.createSymbolicLink(new File(libs, "libsoftokn3.so").toPath(), new File(softokn).toPath());
		File pw = tmp.newFile("pw");
		// "maestra" is the profile's master password. certutil reads it through -f, pk12util
		// through -k, and the core is given the same value.
		Files.write(pw.toPath(), "maestra\n".getBytes());
		// "dbm:" makes NSS create the profile in the legacy DBM database format.
		run(null, "certutil", "-N", "-d", "dbm:" + profile, "-f", pw.getPath());
		// -W is the PKCS#12 file's own password.
		run(null, "pk12util", "-i", Starts.p12("secreto").getPath(), "-d", "dbm:" + profile, "-k", pw.getPath(), "-W", "secreto");
		signsAndVerifies(Starts.services(CoreParameters.createMozillaPKCS11ParamsWithDefaultPassword("maestra", profile.getPath(), libs.getPath())));
	}

	@Test
	public void aFirefoxProfileWithoutTheNssLibraryEndsTheInitNamingIt() throws Throwable {
		File libs = tmp.newFolder("sinnss");
		// The folder is not empty but has no libsoftokn3.so. The init error must name that
		// library.
		tmp.newFile("sinnss/README");
		WebSignerServicesWithInfosIface webSigner = Starts.services(CoreParameters.createMozillaPKCS11Params(tmp.newFolder("perfil").getPath(), libs.getPath()));
		assertTrue(webSigner.isInitWithError());
		assertTrue(webSigner.getExceptionOnInit(), webSigner.getExceptionOnInit().indexOf("libsoftokn3.so") >= 0);
	}

	@Test
	public void aPkcs11ProviderThatIsNotRegisteredEndsTheInitNamingIt() throws Throwable {
		// No provider of this name is registered, so the init fails and its message names the
		// provider.
		WebSignerServicesWithInfosIface webSigner = Starts.services(CoreParameters.createPKCS11ParamsWithDefaultPassword("SunPKCS11-ausente", "ausente", PIN));
		assertTrue(webSigner.isInitWithError());
		assertTrue(webSigner.getExceptionOnInit(), webSigner.getExceptionOnInit().indexOf("SunPKCS11-ausente") >= 0);
	}

	@Test
	public void theWindowsStoreIsNotHere() throws Throwable {
		// The test expects to run off Windows, where asking for the Windows store ends the init
		// with this message.
		WebSignerServicesWithInfosIface webSigner = Starts.services(CoreParameters.createWindowsParams());
		assertTrue(webSigner.isInitWithError());
		assertTrue(webSigner.getExceptionOnInit(), webSigner.getExceptionOnInit().indexOf("uncompatible with SO") >= 0);
	}

	@Test
	public void theWindowsMyStoreStandInListsItsCertificateAndSigns() throws Throwable {
		// os.name is overridden only in the child JVM, since the code picks the system store by
		// it. The store folder and its password reach the provider through these properties.
		List<String> properties = Arrays.asList("-Dos.name=Windows 10", "-D" + SunMSCAPI.DIR_PROPERTY + "=" + storeFolder(),
				"-D" + SunMSCAPI.PASSWORD_PROPERTY + "=secreto");
		// A null conf means no SOFTHSM2_CONF is set for the child.
		verifies(Base64.getMimeDecoder().decode(inJvm(null, properties, OnItsOs.class, "IEXPLORER").trim()));
	}

	@Test
	public void theKeychainStandInListsItsCertificateAndSigns() throws Throwable {
		List<String> properties = Arrays.asList("-Dos.name=Mac OS X", "-D" + Apple.DIR_PROPERTY + "=" + storeFolder(),
				"-D" + Apple.PASSWORD_PROPERTY + "=secreto");
		verifies(Base64.getMimeDecoder().decode(inJvm(null, properties, OnItsOs.class, "SAFARI").trim()));
	}

	@Test
	public void eachKindOfCertificateIsListedByItsFilter() throws Throwable {
		// Starts' key entry, its CA as a certificate entry and someone else's certificate (from another CA)
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(Files.newInputStream(Starts.p12("secreto").toPath()), "secreto".toCharArray());
		KeyStore other = KeyStore.getInstance("PKCS12");
		other.load(Files.newInputStream(Starts.p12("otra").toPath()), "otra".toCharArray());
		java.security.cert.Certificate[] chain = p12.getCertificateChain("ana");
		// chain[1] is the CA. It is added as a certificate entry without a key.
		p12.setCertificateEntry("ca", chain[1]);
		// This is a certificate from another CA, with no key in this store.
		p12.setCertificateEntry("otra", other.getCertificate("ana"));
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		p12.store(out, "secreto".toCharArray());
		out.close();
		WebSignerServicesWithInfosIface webSigner = Starts.services(Starts.p12Parameters(file, "secreto"));
		assertFalse(webSigner.getExceptionOnInit(), webSigner.isInitWithError());
		String[] types = { "PRI", "PUB", "ALL", "ALLWITHCAS", "CAS" };
		// PRI lists the key entry (1) and PUB the other CA's certificate (1). ALL is both (2),
		// ALLWITHCAS adds the CA (3), and CAS is the CA alone (1).
		int[] counts = { 1, 1, 2, 3, 1 };
		for (int i = 0; i < types.length; i++) {
			String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], types[i], false, "", "");
			assertEquals(types[i], counts[i], certificates.length);
		}
	}

	/**
	 * In a JVM whose os.name says Windows or macOS (the code chooses the system store by it), with the system store's
	 * provider registered as the JDK of that system lists it: starts the core for IEXPLORER or SAFARI as a Java caller
	 * does and prints the PKCS#7 made with the store's key, or "LISTED n".
	 */
	public static class OnItsOs {
		public static void main(String[] args) throws Throwable {
			// Only IEXPLORER_S selects Windows. Any other argument selects macOS.
			boolean windows = CoreParameters.IEXPLORER_S.equals(args[0]);
			// The provider is registered before the core starts, so the core finds the system
			// store.
			Security.addProvider(windows ? new SunMSCAPI() : new Apple());
			WebSignerServicesWithInfosIface webSigner = Starts.services(windows ? CoreParameters.createWindowsParams()
					: CoreParameters.createMacOSParams());
			System.out.println(signedOrListed(webSigner));
			// exit(0) ends the JVM even if threads remain. inJvm checks that the exit value is 0.
			System.exit(0);
		}
	}

	/** A system store's folder: Starts' PKCS#12 (password "secreto") and its CA's certificate as a file. */
	private File storeFolder() throws Exception {
		File dir = tmp.newFolder();
		Files.copy(Starts.p12("secreto").toPath(), new File(dir, "ana.p12").toPath());
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(Files.newInputStream(new File(dir, "ana.p12").toPath()), "secreto".toCharArray());
		java.security.cert.Certificate[] chain = p12.getCertificateChain("ana");
		// The last certificate of the chain is the CA. It is written as its DER encoding.
		Files.write(new File(dir, "ca.cer").toPath(), chain[chain.length - 1].getEncoded());
		return dir;
	}

	// --- the token's JVM -------------------------------------------------------------------------------

	static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

	/**
	 * In the token's JVM: registers the token's provider and starts the core on it as a Java caller does; prints the
	 * PKCS#7 made with its key, or "LISTED n" when no private certificate is listed.
	 */
	public static void main(String[] args) throws Throwable {
		// args[0] is the cfg path and args[1] the PIN. The core is given the provider name this
		// call returns.
		String provider = CoreParameters.addPKCS11Provider(args[0]);
		System.out.println(signedOrListed(Starts.services(CoreParameters.createPKCS11ParamsWithDefaultPassword(provider, "ws64", args[1]))));
		System.exit(0);
	}

	private static String signedOrListed(WebSignerServicesWithInfosIface webSigner) throws Throwable {
		// An uncaught throwable from main gives a non-zero exit, which inJvm reports together with
		// the printed output.
		if (webSigner.isInitWithError()) {
			throw new AssertionError(webSigner.getExceptionOnInit());
		}
		// Only exactly one private certificate is signed with. Any other count is printed as
		// LISTED.
		String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], "PRI", false, "", "");
		// no certificate at all is listed as null, as the page script gets it
		return certificates != null && certificates.length == 1 ? sign(webSigner, certificates[0])
				: "LISTED " + (certificates == null ? 0 : certificates.length);
	}

	private String inJvm(File conf, String cfg, String pin) throws Exception {
		// No extra properties are passed. The child runs this class's main with the cfg path and
		// the PIN.
		return inJvm(conf, new ArrayList<String>(), KeyStoresTest.class, cfg, pin);
	}

	/** Runs main's main in a JVM with this one's flags and class path, the system properties given and args. */
	private String inJvm(File conf, List<String> properties, Class<?> main, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// Agent flags are left out, so the child does not load this JVM's debugging or coverage
		// agents a second time.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (!arg.startsWith("-agentlib") && !arg.startsWith("-javaagent")) {
				cmd.add(arg);
			}
		}
		cmd.addAll(properties);
		// A fresh user.home keeps the child away from anything in this user's home.
		cmd.add("-Duser.home=" + tmp.newFolder().getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		cmd.addAll(Arrays.asList(args));
		// Output goes to a file rather than a pipe, so the child cannot stall on a full pipe while
		// this JVM waits.
		File output = tmp.newFile();
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output);
		if (conf != null) {
			pb.environment().put("SOFTHSM2_CONF", conf.getPath());
		}
		Process p = pb.start();
		// The child gets at most 120 seconds.
		assertTrue("the token's JVM did not end", p.waitFor(120, TimeUnit.SECONDS));
		String printed = new String(Files.readAllBytes(output.toPath()));
		assertEquals(printed, 0, p.exitValue());
		// stderr is merged into the output, so earlier lines may be logs. Only the last line is
		// the result.
		String[] lines = printed.trim().split("\n");
		return lines[lines.length - 1];
	}

	// --- helpers ---------------------------------------------------------------------------------------

	/** Lists Starts' certificate as the one private certificate and signs a PKCS#7 with it, which verifies. */
	private static void signsAndVerifies(WebSignerServicesWithInfosIface webSigner) throws Throwable {
		assertFalse(webSigner.getExceptionOnInit(), webSigner.isInitWithError());
		String[][] certificates = webSigner.getCertificates(false, new String[0], new String[0], new String[0], "PRI", false, "", "");
		// Column 0 of a listed certificate is its index and column 1 its subject.
		assertEquals(1, certificates.length);
		assertEquals(Starts.SUBJECT, certificates[0][1]);
		verifies(Base64.getMimeDecoder().decode(sign(webSigner, certificates[0])));
	}

	private static String sign(WebSignerServicesWithInfosIface webSigner, String[] certificate) throws Throwable {
		WSPKCS7SignInfo info = new WSPKCS7SignInfo();
		// The listed index is a decimal string.
		info.setCertSeleccionado(Integer.parseInt(certificate[0]));
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setIdCert("1");
		info.setDataBytes("Contrato firmado con el almacen".getBytes());
		return webSigner.signByIndex(info);
	}

	/** The PKCS#7 has one signer, Starts' certificate, and its signature verifies. */
	private static void verifies(byte[] pkcs7) throws Exception {
		CMSSignedData signed = new CMSSignedData(pkcs7);
		Collection<?> signers = signed.getSignerInfos().getSigners();
		assertEquals(1, signers.size());
		SignerInformation signer = (SignerInformation) signers.iterator().next();
		// The certificate is the one the signer's SID names among those the PKCS#7 carries.
		X509Certificate cert = (X509Certificate) signed.getCertificatesAndCRLs("Collection", new BouncyCastleProvider())
				.getCertificates(signer.getSID()).iterator().next();
		// getName gives RFC 2253 text with bare commas, while SUBJECT is written with ", ".
		assertEquals(Starts.SUBJECT, cert.getSubjectX500Principal().getName().replace(",", ", "));
		assertTrue(signer.verify(cert.getPublicKey(), new BouncyCastleProvider()));
	}

	/** A JKS with Starts' key entry under keyPassword, stored under storePassword. */
	private File jks(String storePassword, String keyPassword) throws Exception {
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(Files.newInputStream(Starts.p12("secreto").toPath()), "secreto".toCharArray());
		KeyStore jks = KeyStore.getInstance("JKS");
		// Loading from null makes an empty store.
		jks.load(null, null);
		// When keyPassword differs from storePassword, the store opens but the key does not.
		jks.setKeyEntry("ana", p12.getKey("ana", "secreto".toCharArray()), keyPassword.toCharArray(), p12.getCertificateChain("ana"));
		File file = tmp.newFile();
		FileOutputStream out = new FileOutputStream(file);
		jks.store(out, storePassword.toCharArray());
		out.close();
		return file;
	}

	/** libsoftokn3.so as Debian's libnss3 installs it. */
	private static String softokn() throws Exception {
		// Without dpkg this returns null, and the NSS test is skipped.
		if (!tool("dpkg")) {
			return null;
		}
		for (String line : run(null, "dpkg", "-L", "libnss3").split("\n")) {
			if (line.endsWith("/libsoftokn3.so") && new File(line).isFile()) {
				return line;
			}
		}
		return null;
	}

	private static boolean tool(String name) {
		// Returns true when any PATH folder holds an executable of that name.
		for (String dir : System.getenv("PATH").split(":")) {
			if (new File(dir, name).canExecute()) {
				return true;
			}
		}
		return false;
	}

	private static String run(File softhsmConf, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (softhsmConf != null) {
			Map<String, String> env = pb.environment();
			env.put("SOFTHSM2_CONF", softhsmConf.getPath());
		}
		Process p = pb.start();
		// All output is read before waitFor, so a full pipe cannot stall the command.
		String out = new String(p.getInputStream().readAllBytes());
		// A non-zero exit fails the test, naming the command and showing its output.
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
		return out;
	}
}
