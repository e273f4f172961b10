/*
 * Exercises the non-interactive UI services, which answer password and PIN prompts from the key
 * stores held in the static WebSignerCore.initializationInfo instead of asking a person. Each test
 * fills that shared static through configure, and the @After method clears it so no test sees
 * another's stores. A prompt that cannot be answered ends as a cancellation whose message is
 * Util.OPERATION_CANCELED. Safe-mode events and file choices are answered without anyone to ask.
 */
package com.quarenia.asf.websigner64.nographic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;
import com.quarenia.asf.websigner64.bl.util.integration.InitializationInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.After;
import org.junit.Test;

public class WebSignerNoGraphicServicesImplTest {

	private final WebSignerNoGraphicServicesImpl ui = new WebSignerNoGraphicServicesImpl();

	@After
	public void clear() {
		WebSignerCore.initializationInfo = null;
	}

	private static void configure(KeyStoreInfo... infos) {
		InitializationInfo info = new InitializationInfo();
		info.setKeyStoreInfos(infos);
		WebSignerCore.initializationInfo = info;
	}

	/**
	 * Passes only if the call throws CancellationException with exactly Util.OPERATION_CANCELED; a
	 * normal return or any other exception fails the test.
	 */
	private static void assertCanceled(Runnable call) {
		try {
			call.run();
			fail("no cancel");
		} catch (CancellationException e) {
			assertEquals(Util.OPERATION_CANCELED, e.getMessage());
		}
	}

	/** Passwords come from the store the prompt names; a repeated prompt (wrong password) cancels. */
	@Test
	public void passwordsFromTheConfiguredStores() throws Exception {
		P12KeyStoreInfo p12 = new P12KeyStoreInfo();
		p12.setName("PKCS12");
		p12.setKeyStoreSourcePath("/data/certs/user.p12");
		p12.setKeyStorePassword("secret");
		PKCS11KeyStoreInfo token = new PKCS11KeyStoreInfo();
		token.setName("SoftHSM");
		token.setKeyStorePassword("1234");
		configure(p12, token);

		// The first prompt for "almacen" gets the PKCS12 store's password, and the same prompt
		// again cancels. With two stores configured, the prompt for "other" and "certificado"
		// cancels too.
		assertArrayEquals("secret".toCharArray(), ui.getPasswordFromCallbackHandler("user", "almacen"));
		assertCanceled(() -> ui.getPasswordFromCallbackHandler("user", "almacen"));
		assertCanceled(() -> ui.getPasswordFromCallbackHandler("other", "certificado"));

		PasswordCallback pin = new PasswordCallback("PIN: ", false);
		// The PIN filled in is the one set on the store named SoftHSM, the name that the title
		// contains.
		ui.getCallBCallbackHandler("Acceso a SoftHSM", "Introduzca la contraseña de SoftHSM").handle(new Callback[] { pin });
		assertArrayEquals("1234".toCharArray(), pin.getPassword());
		try {
			// second login attempt: the configured PIN was wrong
			ui.getCallBCallbackHandler("Acceso a SoftHSM", "x", 2).handle(new Callback[] { new PasswordCallback("PIN: ", false) });
			fail("no cancel");
		} catch (IOException e) {
			// This handler signals the cancellation as an IOException, not as the
			// CancellationException thrown by getPasswordFromCallbackHandler.
			assertEquals(Util.OPERATION_CANCELED, e.getMessage());
		}
	}

	@Test
	public void singleStoreAnswersAndNothingConfiguredCancels() {
		P12KeyStoreInfo p12 = new P12KeyStoreInfo();
		p12.setKeyStoreSourcePath("/data/a.p12");
		p12.setKeyStorePassword("pw");
		configure(p12);
		// With one store configured, its password answers a prompt naming an alias and kind that
		// match nothing.
		assertArrayEquals("pw".toCharArray(), ui.getPasswordFromCallbackHandler("mykey", "certificado"));
		WebSignerCore.initializationInfo = null;
		// With no initialization info there is nothing to answer from, so the same prompt now
		// cancels.
		assertCanceled(() -> ui.getPasswordFromCallbackHandler("mykey", "certificado"));
	}

	/** Without a core that allows local access every safe-mode event is denied, never remembered. */
	@Test
	public void eventsAndPathsWithoutAPerson() throws Exception {
		SecurityEventResponse r = ui.launchReadFileEvent("https://example.org", "/tmp");
		assertFalse(r.acepted());
		assertFalse(r.remember());
		assertFalse(ui.launchCertificateStoreAccessEvent("https://example.org").acepted());

		File existing = File.createTempFile("nographic", ".txt");
		existing.deleteOnExit();
		// An existing file's path comes back in absolute form.
		assertEquals(existing.getAbsolutePath(), ui.getPathFile(existing.getPath(), null, 0));
		// A prompt text that is not a file, with no default path, gives null.
		assertNull(ui.getPathFile("Choose document to sign", null, 0));
		// In mode 1 with a save prompt, the default path is returned in absolute form.
		assertEquals(new File("/tmp/out/signed.p7s").getAbsolutePath(),
				ui.getPathFile("Choose document to save signed document", "/tmp/out/signed.p7s", 1));
		// The relative default "datos" under the generic prompt gives null.
		assertNull(ui.getPathFile("Choose a file ...", "datos", 1));
		// These calls only have to return without throwing.
		ui.selectProfile(new String[0], null);
		ui.initProgressFrame("t", "m", 0);
		ui.startProgressFrameAnimation();
		ui.stopProgressFrameAnimation();
	}
}
