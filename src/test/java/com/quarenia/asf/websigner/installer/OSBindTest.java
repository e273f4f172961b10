package com.quarenia.asf.websigner.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quarenia.asf.websigner64.services.util.Constants;
import com.quarenia.asf.websigner64.theme.ThemeManager;
import com.sun.net.httpserver.HttpServer;

/**
 * The installer's count of installed jars (only a jar whose manifest section "Websigner" carries the version counts)
 * and its uninstall, on a WebSigner home made for the test.
 */
public class OSBindTest {

	/**
	 * Taken once for each test instance and put back after the test, because the test points the
	 * static home elsewhere.
	 */
	private final String savedHome = Constants.WEBSIGNER_USER_HOME;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreHome() {
		Constants.WEBSIGNER_USER_HOME = savedHome;
	}

	@Test
	public void countsInstalledVersionAndUninstalls() throws Exception {
		ThemeManager.createInstance();
		File home = File.createTempFile("wshome", "");
		// The temporary file only reserves a fresh name; it is deleted so a directory can be built
		// there.
		home.delete();
		// The "_SecureMode" sibling is outside the version folder and must survive the uninstall.
		File version = new File(home, "6.4"), lib = new File(version, "lib"), secure = new File(home, "6.4_SecureMode");
		lib.mkdirs();
		secure.mkdirs();
		// The home must end in a separator.
		Constants.WEBSIGNER_USER_HOME = version.getPath() + File.separator;
		// An empty lib counts as nothing installed.
		assertEquals("COMPONENT_NOT_INSTALLED", new OSBind().installFromURL(null, false, "ONLY_TEST"));

		String[] names = com.quarenia.asf.websigner.installer.Constants.extJarNames;
		// Starts at 1: the first jar is written separately below, first with a manifest that does
		// not count.
		for (int i = 1; i < names.length; i++)
			jar(new File(lib, names[i]), "Websigner", "6.4.0.4");
		// the version in the main attributes, not in the "Websigner" section: the jar does not count
		jar(new File(lib, names[0]), null, "6.4.0.4");
		OSBind incomplete = new OSBind();
		assertEquals("COMPONENT_NOT_INSTALLED", incomplete.installFromURL(null, false, "ONLY_TEST"));
		// One jar that does not count while the others do marks the installation as incomplete.
		assertTrue(incomplete.isIncompleted());

		jar(new File(lib, names[0]), "Websigner", "6.4.0.4");
		assertEquals("SUCCESSFULL_TEST", new OSBind().installFromURL(null, false, "ONLY_TEST"));
		jar(new File(lib, names[0]), "Websigner", "6.4.0.3");
		// an older 6.4 build: not counted, and flagged for the installation frame's update question
		OSBind older = new OSBind();
		assertEquals("COMPONENT_NOT_INSTALLED", older.installFromURL(null, false, "ONLY_TEST"));
		assertTrue(older.olderMinorVersionDetected());

		// A one-element array, so the anonymous thread can hand back the message.
		final String[] shown = new String[1];
		Thread closer = new Thread() {
			public void run() {
				while (shown[0] == null) {
					for (final Window w : Window.getWindows()) {
						// another test's window may be showing too: only the message box counts
						Component[] shownIn = w instanceof JDialog ? ((JDialog) w).getContentPane().getComponents() : new Component[0];
						if (w.isShowing() && shownIn.length > 0 && shownIn[0] instanceof JOptionPane) {
							JOptionPane pane = (JOptionPane) shownIn[0];
							shown[0] = String.valueOf(pane.getMessage());
							// Disposed on the event thread so the modal dialog returns and the
							// uninstall can go on.
							SwingUtilities.invokeLater(new Runnable() { public void run() { w.dispose(); } });
						}
					}
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		// A daemon, so a message box that never appears cannot keep the JVM alive.
		closer.setDaemon(true);
		closer.start();
		try {
			new OSBind().unistall();
			assertEquals("Desinstalacion finalizada", shown[0]);
		} catch (HeadlessException e) {
			// without a display the closing message can't be shown; the files are gone by then
			assertTrue(GraphicsEnvironment.isHeadless());
		}
		// Ends the polling loop if no box was ever found, as happens without a display.
		closer.interrupt();
		assertFalse(version.exists());
		assertTrue(secure.isDirectory());
		assertEquals("COMPONENT_NOT_INSTALLED", new OSBind().installFromURL(null, false, "ONLY_TEST"));
		// File.delete removes only empty directories, so the home goes only after secure does.
		secure.delete();
		home.delete();
	}

	/** LauncherInstall with a code base: the non-graphic install downloads the 33 jars, then ONLY_TEST finds them. */
	@Test
	public void installsFromURL() throws Exception {
		final File served = tmp.newFolder(), home = tmp.newFolder();
		String[] names = com.quarenia.asf.websigner.installer.Constants.extJarNames;
		for (String name : names)
			jar(new File(served, name), "Websigner", "6.4.0.4");
		// Port 0 picks a free port; binding to loopback keeps the server local.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path maps directly onto a file in the served folder.
			byte[] body = Files.readAllBytes(new File(served, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String codeBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			// LauncherInstall ends its own JVM, so it runs in a child process.
			launch(home, codeBase, "false", "TEST_AND_INSTALL");
			for (String name : names)
				assertEquals(name, -1, Files.mismatch(new File(served, name).toPath(), new File(home, ".WebSigner/6.4/lib/" + name).toPath()));
			assertEquals("SUCCESSFULL_TEST", launch(home, codeBase, "false", "ONLY_TEST"));
		} finally {
			server.stop(0);
		}
	}

	/** Runs LauncherInstall (it ends its JVM) with this JVM's flags and class path in the home given; its last line. */
	private static String launch(File home, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		// The same JVM flags, so the child runs under the same options as the test.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
				LauncherInstall.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot stall the child; reading ends
		// when the child closes its output.
		String printed = new String(p.getInputStream().readAllBytes());
		assertTrue(printed, p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0);
		String[] lines = printed.trim().split("\n");
		// The installer's result is its last printed line.
		return lines[lines.length - 1];
	}

	/** A jar of one entry of its own bytes whose manifest carries the version in the named section (or in the main attributes). */
	private static void jar(File file, String section, String version) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Attributes attributes = manifest.getMainAttributes();
		if (section != null) {
			// With a section, the version goes only into that named section and the main
			// attributes carry none.
			attributes = new Attributes();
			manifest.getEntries().put(section, attributes);
		}
		attributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
		// a few download buffers long, different for each name
		byte[] content = new byte[10000 + file.getName().length()];
		// Seeded from the name, so each name gives the same bytes on every run.
		new Random(file.getName().hashCode()).nextBytes(content);
		out.putNextEntry(new JarEntry(file.getName()));
		out.write(content);
		out.close();
	}
}
