/*
 * Tests SunPKCS11Configurator.configure. One test creates a new SoftHSM2 token with softhsm2-util,
 * configures a provider for that token's slot from an in-memory config, registers the provider and
 * logs in with the PIN. The other test checks that a library path that does not exist fails as a
 * ProviderException naming the library.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.Security;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import sun.security.pkcs11.SunPKCS11;

/**
 * SunPKCS11 configurado desde un stream (como lo hacen FirefoxUnificatedKeyStoreManager y
 * MacOSKeyStore) sobre un token de SoftHSM2 (paquete softhsm2 de Debian, configuraci&oacute;n por defecto).
 */
public class SunPKCS11ConfiguratorTest {

	private static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

	private static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Returns stdout and stderr together, or null on a non-zero exit; the output is read fully
		// before waitFor so a full pipe cannot stall the child.
		return p.waitFor() == 0 ? out : null;
	}

	@Test
	public void configuresATokenFromAStreamAndLogsInWithItsPin() throws Exception {
		assumeTrue("softhsm2 no instalado", new File(LIB).isFile());
		// The nanoTime suffix keeps the label unique, so the token deleted in finally is the one
		// made here.
		String label = "ws64-" + System.nanoTime();
		String out = run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", "1234", "--so-pin", "5678");
		// Skips rather than fails where no token can be created.
		assumeTrue("no se puede crear un token SoftHSM2", out != null);
		// The digits after "reassigned to slot" are the slot the freed token moved to, and they go
		// into the config's slot line.
		Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(out);
		assertTrue(out, m.find());
		String name = "WS64Test" + System.nanoTime();
		SunPKCS11 prov = null;
		try {
			String cfg = "name = " + name + "\nlibrary = " + LIB + "\nslot = " + m.group(1) + "\n";
			prov = SunPKCS11Configurator.configure(new ByteArrayInputStream(cfg.getBytes()));
			// The provider's name is the configured name prefixed with "SunPKCS11-", and that full
			// name is what KeyStore.getInstance is given.
			assertEquals("SunPKCS11-" + name, prov.getName());
			Security.addProvider(prov);
			KeyStore ks = KeyStore.getInstance("PKCS11", prov.getName());
			ks.load(null, "1234".toCharArray());
			// A newly initialised token holds no objects, so a successful login sees size 0.
			assertEquals(0, ks.size());
		} finally {
			if (prov != null) {
				Security.removeProvider(prov.getName());
			}
			// Runs even when an assertion fails; a failed delete only returns null.
			run("softhsm2-util", "--delete-token", "--token", label);
		}
	}

	@Test
	public void aBadModuleEndsAsProviderExceptionAsTheOldConstructorDid() {
		// los llamantes (loginExternalToken) reintentan o diagnostican capturando ProviderException
		String cfg = "name = WS64Missing\nlibrary = /nonexistent/libmissing-pkcs11.so\n";
		try {
			SunPKCS11Configurator.configure(new ByteArrayInputStream(cfg.getBytes()));
			fail("configurado un modulo inexistente");
		} catch (ProviderException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("libmissing-pkcs11.so"));
		}
	}
}
