/*
 * Checks what ThemeManager serves. Every getMessage key found by scanning the project's main
 * sources must have a text in Spanish and in English. The language is taken from browser-style
 * values, with Spanish as the fallback. The installer's image and Synth theme load. createInstance
 * replaces the shared instance that getInstance returns, so the @After method restores the default
 * after each test.
 */
package com.quarenia.asf.websigner64.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

public class ThemeManagerTest {

	@After
	public void restoreDefault() {
		ThemeManager.createInstance();
	}

	/** Every key the sources ask for has a text in Spanish and in English. */
	@Test
	public void bundlesHoldEveryKeyTheCodeAsksFor() throws IOException {
		Set<String> keys = new TreeSet<String>();
		// Only calls whose key is a string literal are collected; a key built at run time is not
		// seen by this scan.
		Pattern call = Pattern.compile("getMessage\\(\\s*\"([^\"]+)\"\\s*\\)");
		File[] parts = new File(".").listFiles();
		for (int i = 0; i < parts.length; i++) {
			File src = new File(parts[i], "src/main/java");
			// Only working-directory folders whose name starts with three digits and an
			// underscore, or is "stubs", and that hold src/main/java, are scanned.
			if (!parts[i].getName().matches("\\d{3}_.*|stubs") || !src.isDirectory()) {
				continue;
			}
			try (Stream<Path> files = Files.walk(src.toPath())) {
				for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
					Matcher m = call.matcher(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
					while (m.find()) {
						keys.add(m.group(1));
					}
				}
			}
		}
		// the installer, the key stores, the core and the UI services all ask
		assertTrue("keys found: " + keys, keys.size() >= 34 && keys.contains("INIT_KEYSTORES")
				&& keys.contains("WINDOW_TITLE") && keys.contains("READ_FILE_QUESTION"));
		for (String lang : new String[] { "es", "en" }) {
			ThemeManager theme = ThemeManager.createInstance(lang);
			assertEquals(lang, theme.getLanguage());
			Set<String> missing = new TreeSet<String>();
			for (String key : keys) {
				// getMessage returns the key itself when the bundle lacks it, so an unchanged key
				// marks it as missing.
				if (key.equals(theme.getMessage(key))) {
					missing.add(key);
				}
			}
			assertTrue(lang + " lacks " + missing, missing.isEmpty());
		}
	}

	@Test
	public void languageFromBrowserValuesAndFallback() {
		// Region suffixes after "-" or "_" are dropped: "en-GB" gives en and "es_ES" gives es.
		assertEquals("en", ThemeManager.createInstance("en-GB").getLanguage());
		assertEquals("es", ThemeManager.createInstance("es_ES").getLanguage());
		ThemeManager fr = ThemeManager.createInstance("fr");
		// An unsupported language, like null below, falls back to Spanish.
		assertEquals("es", fr.getLanguage());
		assertEquals("Cancelar", fr.getMessage("CANCEL_BUTTON_TEXT"));
		assertEquals("NO_SUCH_KEY", fr.getMessage("NO_SUCH_KEY"));
		assertTrue(fr == ThemeManager.getInstance());
		assertEquals("es", ThemeManager.createInstance(null).getLanguage());
	}

	/** The installer frame's logo and Synth theme load. */
	@Test
	public void installerResourcesLoad() throws Exception {
		ThemeManager theme = ThemeManager.getInstance();
		assertTrue(theme.getImageIcon("websigner_logo_installer.gif").getIconWidth() > 0);
		assertNotNull(theme.getLookAndFeel("Installation_Theme.xml"));
		// A missing image gives null, while a missing Synth file throws IOException.
		assertFalse(theme.getImageIcon("missing.gif") != null);
		try {
			theme.getLookAndFeel("missing.xml");
			assertTrue("missing Synth file must fail", false);
		} catch (IOException expected) {
		}
	}
}
