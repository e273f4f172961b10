package com.quarenia.asf.websigner64.theme;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.plaf.synth.SynthLookAndFeel;

/**
 * Gestor del tema de WebSigner: textos de la interfaz en el idioma elegido,
 * imagenes y Look&Feel Synth.
 * <p>
 * Los recursos (messages_XX.properties, imagenes y ficheros Synth) se buscan en
 * el paquete de esta clase, de modo que el tema funciona tambien desde el
 * instalador, antes de que el resto de jars de WebSigner esten instalados; por
 * ello esta clase no depende de ninguna otra de WebSigner.
 */
public class ThemeManager {

	/** Idioma por defecto */
	public static final String DEFAULT_LANGUAGE = "es";

	/** Nombre base de los ficheros de mensajes */
	private static final String MESSAGES_BASE_NAME = "com.quarenia.asf.websigner64.theme.messages";

	/** Instancia actual */
	private static ThemeManager instance = null;

	/** Idioma de la instancia */
	private final String language;

	/** Textos en el idioma de la instancia */
	private final ResourceBundle messages;

	private ThemeManager(String language) {
		String lang = normalizeLanguage(language);
		ResourceBundle bundle = loadBundle(lang);
		if (bundle == null) {
			// Idioma sin fichero de mensajes: se usa el idioma por defecto
			lang = DEFAULT_LANGUAGE;
			bundle = loadBundle(lang);
		}
		if (bundle == null) {
			throw new MissingResourceException("No se encuentran los mensajes de WebSigner",
					MESSAGES_BASE_NAME, DEFAULT_LANGUAGE);
		}
		this.language = lang;
		this.messages = bundle;
	}

	/**
	 * Crea la instancia del tema en el idioma por defecto ("es").
	 * @return la instancia creada
	 */
	public static ThemeManager createInstance() {
		return createInstance(DEFAULT_LANGUAGE);
	}

	/**
	 * Crea (o sustituye) la instancia del tema en el idioma indicado.
	 * @param lang idioma ("es", "en", "es_ES", "en-GB"...); null, vacio o sin
	 *            mensajes propios: idioma por defecto
	 * @return la instancia creada
	 */
	public static synchronized ThemeManager createInstance(String lang) {
		instance = new ThemeManager(lang);
		return instance;
	}

	/**
	 * Devuelve la instancia actual; si aun no se ha creado ninguna se crea en el
	 * idioma por defecto.
	 * @return instancia del tema
	 */
	public static synchronized ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager(DEFAULT_LANGUAGE);
		}
		return instance;
	}

	/**
	 * @return idioma con el que se muestran los textos
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Texto de la interfaz identificado por la clave.
	 * @param key clave del texto
	 * @return el texto en el idioma de la instancia, o la propia clave si no
	 *         existe
	 */
	public String getMessage(String key) {
		if (key == null) {
			return null;
		}
		try {
			return messages.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Imagen del tema.
	 * @param name nombre del fichero de imagen
	 * @return la imagen, o null si el tema no la contiene
	 */
	public ImageIcon getImageIcon(String name) {
		URL url = ThemeManager.class.getResource(name);
		if (url == null) {
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * Look&Feel Synth descrito en un fichero XML del tema. Las imagenes que
	 * cite el fichero se buscan tambien en el tema.
	 * @param xmlName nombre del fichero Synth
	 * @return el Look&Feel cargado
	 * @throws IOException si el tema no contiene el fichero
	 * @throws ParseException si el fichero no es un fichero Synth valido
	 */
	public SynthLookAndFeel getLookAndFeel(String xmlName) throws IOException, ParseException {
		InputStream is = ThemeManager.class.getResourceAsStream(xmlName);
		if (is == null) {
			throw new FileNotFoundException("El tema no contiene " + xmlName);
		}
		try {
			SynthLookAndFeel lookAndFeel = new SynthLookAndFeel();
			lookAndFeel.load(is, ThemeManager.class);
			return lookAndFeel;
		} finally {
			is.close();
		}
	}

	/**
	 * Idioma de dos letras a partir de un valor como "es", "es_ES" o "en-GB".
	 */
	private static String normalizeLanguage(String lang) {
		if (lang == null || lang.trim().length() == 0 || "undefined".equalsIgnoreCase(lang.trim())) {
			return DEFAULT_LANGUAGE;
		}
		String l = lang.trim();
		int sep = l.indexOf('_');
		if (sep < 0) {
			sep = l.indexOf('-');
		}
		if (sep > 0) {
			l = l.substring(0, sep);
		}
		return l.toLowerCase(Locale.ROOT);
	}

	/**
	 * Mensajes del idioma exacto (sin recurrir al idioma del sistema).
	 * @return los mensajes, o null si no hay fichero para ese idioma
	 */
	private static ResourceBundle loadBundle(String lang) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES_BASE_NAME, new Locale(lang),
					ThemeManager.class.getClassLoader(),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			if (!lang.equals(bundle.getLocale().getLanguage())) {
				return null;
			}
			return bundle;
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
