package com.quarenia.asf.websigner64.bl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner.bl.core.Starts;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import com.quarenia.asf.websigner64.services.util.Constants;

/**
 * Safe mode from the applet start (SAFE_MODE=true, host of the page): the questions WebSignerSecurityManager puts to
 * the UI services before a file read, a file write and a certificate operation, and what it does with the answers.
 */
public class WebSignerSecurityManagerTest {

	/**
	 * Each test gets a fresh folder, and its canonical path is the directory named in the read and
	 * write questions.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The person at the screen: answers each kind of question as told and writes down what was asked. */
	static class RecordingUI implements WebSignerUIServicesIface {
		/**
		 * This is read when the recorder is built, before person() replaces the static field, so
		 * the delegating methods below reach the UI the applet started with and not this recorder.
		 */
		final WebSignerUIServicesIface started = WebSignerCore.objWebSignerUIServicesImplementation;
		final Map<String, SecurityEventResponse> answers = new HashMap<String, SecurityEventResponse>();
		final List<String> asked = new ArrayList<String>();

		/**
		 * Returns this so answers can be chained; a kind with no answer set makes ask() return
		 * null.
		 */
		RecordingUI answer(String kind, boolean accepted, boolean remembered) {
			answers.put(kind, new SecurityEventResponse(accepted, remembered));
			return this;
		}

		private SecurityEventResponse ask(String kind, String host, String detail) {
			// The question is logged before the answer is looked up, so it is recorded even when
			// no answer was set.
			asked.add(kind + " " + host + " " + detail);
			return answers.get(kind);
		}

		public SecurityEventResponse launchCertificateStoreAccessEvent(String host) { return ask("store", host, ""); }
		public SecurityEventResponse launchReadFileEvent(String host, String path) { return ask("read", host, path); }
		public SecurityEventResponse launchWriteFileEvent(String host, String path) { return ask("write", host, path); }
		public SecurityEventResponse launchCertificateOperationEvent(String host, String cert) { return ask("certificate", host, cert); }
		/** The save dialog the core falls back on: the person cancels it. */
		public String getPathFile(String title, String filter, int mode) { asked.add("file dialog"); return null; }
		public void selectProfile(String[] names, String[] values) throws Exception { started.selectProfile(names, values); }
		public CallbackHandler getCallBCallbackHandler(String title, String message) { return started.getCallBCallbackHandler(title, message); }
		public CallbackHandler getCallBCallbackHandler(String title, String message, int type) { return started.getCallBCallbackHandler(title, message, type); }
		public char[] getPasswordFromCallbackHandler(String title, String message) { return started.getPasswordFromCallbackHandler(title, message); }
		public void showMessage(String title, String message, int type) { }
		public void initProgressFrame(String title, String message, int value) { started.initProgressFrame(title, message, value); }
		public void startProgressFrameAnimation() { }
		public void stopProgressFrameAnimation() { }
		public void setProgressFrameAlwaysOnTop(boolean alwaysOnTop) { }
	}

	@After
	public void forget() throws Exception {
		// The manager keeps its remembered decisions in static maps keyed by host, so they outlive
		// a test; without clearing, an allowance from one test would stop the next one from
		// asking.
		Starts.forgetCore();
		for (Map remembered : Arrays.asList(WebSignerSecurityManager.readFileAllowed, WebSignerSecurityManager.readFileRejected,
				WebSignerSecurityManager.writeFileAllowed, WebSignerSecurityManager.writeFileRejected,
				WebSignerSecurityManager.certificateOperationAllowed, WebSignerSecurityManager.certificateOperationRejected))
			remembered.clear();
	}

	private File document;

	/** The applet in safe mode from http://localhost/..., with a PKCS#12 and a document to sign. */
	private WebSignerServicesWithInfosIface start() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = Starts.applet(Starts.p12Parameters(Starts.p12("secreto"), "secreto"),
				Collections.singletonMap("SAFE_MODE", "true")).getWebSigner();
		// The message is the init exception, so a failed start shows its cause and not just
		// "false".
		assertFalse(String.valueOf(webSigner.getExceptionOnInit()), webSigner.isInitWithError());
		document = folder.newFile("contrato.txt");
		Files.write(document.toPath(), "Contrato de prueba".getBytes());
		return webSigner;
	}

	private RecordingUI person() {
		RecordingUI ui = new RecordingUI();
		// This must run after start(), because the recorder captures the UI the start left in this
		// static field.
		WebSignerCore.objWebSignerUIServicesImplementation = ui;
		return ui;
	}

	private WSSignInfo signInfo(File to) {
		WSSignInfo info = new WSPKCS7SignInfo();
		info.setCertSeleccionado(0);
		info.setAlgoritmo(WSSignInfo.SHA256_Algorithm);
		info.setIdCert("1");
		info.setPathDocument(document.getPath());
		info.setPathFileToReturn(to.getPath());
		return info;
	}

	/** Allowed and remembered: the first sign from a file to a file asks for the read and the write, the next asks nothing. */
	@Test
	public void aSafeModeSignFileToFileAsksEachQuestionOnce() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		assertTrue(WebSignerCore.getInstance().isSafeMode());
		// Safe mode moves the user home to its own directory; the constant is that directory plus
		// a trailing separator.
		File home = new File(System.getProperty("user.home"), ".WebSigner" + File.separator + "6.4_SecureMode");
		assertEquals(home.getPath() + File.separator, Constants.WEBSIGNER_USER_HOME);
		assertTrue(new File(home, "SystemLibs").isDirectory());
		RecordingUI ui = person().answer("read", true, true).answer("write", true, true);
		// Questions carry the canonical directory of the file, not the file itself, so both
		// signatures below fall under one remembered answer.
		String dir = folder.getRoot().getCanonicalPath();
		for (String name : new String[] { "uno.p7s", "dos.p7s" }) {
			File signed = new File(folder.getRoot(), name);
			assertEquals(signed.getPath(), webSigner.signFileToFileByIndexOneStep(signInfo(signed)));
			assertTrue(signed.length() > 0);
		}
		// There is exactly one read and one write question across the two signs; the second sign
		// is answered from what was remembered for localhost and this directory.
		assertEquals(Arrays.asList("read localhost " + dir, "write localhost " + dir), ui.asked);
	}

	/** A denied write leaves nothing at the path and falls back on the save dialog; remembered, it is not asked again. */
	@Test
	public void aDeniedWriteIsRefusedAndARememberedDenialNotAskedAgain() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		RecordingUI ui = person().answer("read", true, true).answer("write", false, true);
		File signed = new File(folder.newFolder("salida"), "firma.p7s");
		String dir = signed.getParentFile().getCanonicalPath();
		// With the write denied, the core falls back on the save dialog, which the recorder
		// cancels, so the result is null. The second call takes the denial from memory and asks no
		// write question, but it still opens the dialog.
		assertNull(webSigner.signFileToFileByIndexOneStep(signInfo(signed)));
		assertNull(webSigner.signFileToFileByIndexOneStep(signInfo(signed)));
		assertFalse(signed.exists());
		assertEquals(Arrays.asList("read localhost " + folder.getRoot().getCanonicalPath(), "write localhost " + dir, "file dialog",
				"file dialog"), ui.asked);
	}

	/** A denied read: the document is not read, nothing is signed or written. */
	@Test
	public void aDeniedReadIsRefused() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		// The write is allowed, so a null result and no file can only come from the refused read.
		person().answer("read", false, false).answer("write", true, false);
		File signed = new File(folder.getRoot(), "firma.p7s");
		assertNull(webSigner.signFileToFileByIndexOneStep(signInfo(signed)));
		assertFalse(signed.exists());
	}

	/** The no-graphic UI answers from allowLocalAccess, but a denial the manager remembers still holds: its stand-in
	 * for the save dialog does not hand back the refused path. */
	@Test
	public void theNoGraphicUIKeepsADenialTheManagerRemembers() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		File signed = new File(folder.newFolder("salida"), "firma.p7s");
		// This stores a denial the way the manager keeps it: per host, as a set of canonical
		// directories. No recorder is installed, so the no-graphic UI set up by the start answers.
		WebSignerSecurityManager.writeFileRejected.put("localhost", new HashSet(Arrays.asList(signed.getParentFile().getCanonicalPath())));
		assertNull(webSigner.signFileToFileByIndexOneStep(signInfo(signed)));
		assertFalse(signed.exists());
		File allowed = new File(folder.getRoot(), "firma.p7s");
		// The same host with another directory is not covered by the denial, so that file is
		// signed.
		assertEquals(allowed.getPath(), webSigner.signFileToFileByIndexOneStep(signInfo(allowed)));
	}

	/** Signing by block asks for the certificate operation: allowed and remembered once, denied it ends with the refusal. */
	@Test
	public void theCertificateOperationIsAskedOnceAndADenialRefused() throws Throwable {
		WebSignerServicesWithInfosIface webSigner = start();
		RecordingUI ui = person().answer("certificate", true, true);
		File one = new File(folder.getRoot(), "uno.p7s"), two = new File(folder.getRoot(), "dos.p7s");
		assertEquals(one.getPath(), webSigner.signFileByBlockByIndexOneStep(signInfo(one)));
		assertEquals(two.getPath(), webSigner.signFileByBlockByIndexOneStep(signInfo(two)));
		// The second sign is answered from the remembered allowance, so only one question is
		// logged.
		assertEquals(1, ui.asked.size());
		assertTrue(ui.asked.get(0), ui.asked.get(0).startsWith("certificate localhost CN=Ana Lopez"));
		// Clearing only the allowance makes the next sign ask again; the new answer is not
		// remembered.
		WebSignerSecurityManager.certificateOperationAllowed.clear();
		ui.answer("certificate", false, false);
		File three = new File(folder.getRoot(), "tres.p7s");
		String result;
		try {
			result = webSigner.signFileByBlockByIndexOneStep(signInfo(three));
		} catch (Throwable t) {
			result = String.valueOf(t.getMessage());
		}
		assertEquals("Se denegó la operación de certificado", result);
	}
}
