package com.quarenia.asf.websigner64.graphic;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.FirefoxUnificatedKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import com.quarenia.asf.websigner64.services.util.PublicProgressFrame;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Servicios de interfaz de WebSigner con ventanas Swing (implementacion por
 * defecto). Los textos salen del {@link ThemeManager}.
 * <p>
 * Cada dialogo es modal y se abre en el hilo de eventos; el llamante espera a
 * la respuesta. Cancelar una peticion de password termina la operacion con
 * {@link Util#OPERATION_CANCELED}.
 */
public class WebSignerGraphicServicesImpl implements WebSignerUIServicesIface {

	private static Log log = UtilLogs.getLog(WebSignerGraphicServicesImpl.class);

	/** Ventana de progreso de la carga de almacenes */
	private PublicProgressFrame progressFrame = null;

	public WebSignerGraphicServicesImpl() {
	}

	/**
	 * Selector de fichero.
	 * <p>
	 * Para abrir (mode 0) el primer texto es el titulo del dialogo (si es una
	 * ruta, la seleccion inicial) y el segundo un filtro de extensiones
	 * ("pdf;xml", "*.p7s"...). Para guardar (mode 1) uno de los dos textos puede
	 * ser la ruta propuesta y el otro el titulo, segun el llamante.
	 * @return la ruta elegida, o null si se cancela
	 */
	public String getPathFile(final String title, final String filter, final int mode) throws Exception {
		return onEventThread(new Callable<String>() {
			public String call() {
				ThemeManager theme = ThemeManager.getInstance();
				JFileChooser chooser = new JFileChooser();
				chooser.setLocale(new Locale(theme.getLanguage()));
				chooser.updateUI();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

				String dialogTitle = null;
				String suggested = null;
				if (mode == 1) {
					if (isPath(title)) {
						suggested = title;
						dialogTitle = filter;
					} else {
						dialogTitle = title;
						suggested = isPath(filter) ? filter : null;
					}
				} else {
					if (isPath(title)) {
						suggested = title;
					} else {
						dialogTitle = title;
					}
					FileNameExtensionFilter extensions = extensionFilter(filter);
					if (extensions != null) {
						chooser.setFileFilter(extensions);
					}
				}
				if (dialogTitle == null || dialogTitle.trim().length() == 0 || "undefined".equalsIgnoreCase(dialogTitle)) {
					dialogTitle = mode == 1 ? theme.getMessage("SAVE_FILE_TITLE") : theme.getMessage("OPEN_FILE_TITLE");
				}
				chooser.setDialogTitle(dialogTitle);
				chooser.setDialogType(mode == 1 ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
				chooser.setApproveButtonText(mode == 1 ? theme.getMessage("SAVE_BUTTON_TEXT") : theme.getMessage("OPEN_BUTTON_TEXT"));
				if (suggested != null) {
					File file = new File(suggested);
					if (file.isDirectory()) {
						chooser.setCurrentDirectory(file);
					} else {
						chooser.setSelectedFile(file);
					}
				}

				if (chooser.showDialog(null, null) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
					log.writeTrace(20, "Seleccion de fichero cancelada");
					return null;
				}
				String path = chooser.getSelectedFile().getAbsolutePath();
				log.writeTrace(20, "Fichero elegido: " + path);
				return path;
			}
		});
	}

	/**
	 * Pide al usuario el perfil de Firefox y lo fija con
	 * {@link FirefoxUnificatedKeyStoreManager#setDirBase(String)}. Si cancela,
	 * no se fija ninguno.
	 * @param names textos de los perfiles
	 * @param values rutas de los perfiles
	 */
	public void selectProfile(final String[] names, final String[] values) throws Exception {
		if (values == null || values.length == 0) {
			log.writeTrace(10, "No hay perfiles entre los que elegir");
			return;
		}
		Integer choice = onEventThread(new Callable<Integer>() {
			public Integer call() {
				ThemeManager theme = ThemeManager.getInstance();
				String[] labels = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					labels[i] = (names != null && i < names.length && names[i] != null) ? names[i] : values[i];
				}
				JComboBox<String> combo = new JComboBox<String>(labels);
				JPanel panel = new JPanel(new BorderLayout(0, 6));
				panel.add(new JLabel(theme.getMessage("SELECT_PROFILE_TEXT")), BorderLayout.NORTH);
				panel.add(combo, BorderLayout.CENTER);
				int option = showOptions(panel, theme.getMessage("SELECT_PROFILE_TITLE"), JOptionPane.QUESTION_MESSAGE,
						theme.getMessage("ACCEPT_BUTTON_TEXT"), theme.getMessage("CANCEL_BUTTON_TEXT"));
				return Integer.valueOf(option == 0 ? combo.getSelectedIndex() : -1);
			}
		});
		if (choice.intValue() < 0) {
			log.writeTrace(20, "Seleccion de perfil cancelada");
			return;
		}
		log.writeTrace(20, "Perfil elegido: " + values[choice.intValue()]);
		FirefoxUnificatedKeyStoreManager.setDirBase(values[choice.intValue()]);
	}

	public CallbackHandler getCallBCallbackHandler(String title, String message) {
		return getCallBCallbackHandler(title, message, 1);
	}

	/**
	 * Manejador que pide el PIN o password con un dialogo.
	 * @param type numero de intento (a partir del segundo se indica en el
	 *            dialogo)
	 */
	public CallbackHandler getCallBCallbackHandler(final String title, final String message, final int type) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (int i = 0; i < callbacks.length; i++) {
					if (callbacks[i] instanceof PasswordCallback) {
						char[] password;
						try {
							password = askPassword(title, message, type);
						} catch (CancellationException e) {
							throw new IOException(Util.OPERATION_CANCELED);
						}
						((PasswordCallback) callbacks[i]).setPassword(password);
					} else if (callbacks[i] instanceof TextOutputCallback) {
						TextOutputCallback text = (TextOutputCallback) callbacks[i];
						int messageType = text.getMessageType() == TextOutputCallback.ERROR ? JOptionPane.ERROR_MESSAGE
								: text.getMessageType() == TextOutputCallback.WARNING ? JOptionPane.WARNING_MESSAGE
										: JOptionPane.INFORMATION_MESSAGE;
						showMessage(text.getMessage(), title, messageType);
					} else {
						throw new UnsupportedCallbackException(callbacks[i]);
					}
				}
			}
		};
	}

	/**
	 * Pide un password.
	 * @return el password escrito
	 * @throws CancellationException con {@link Util#OPERATION_CANCELED} si el
	 *             usuario cancela
	 */
	public char[] getPasswordFromCallbackHandler(String title, String message) {
		return askPassword(title, message, 1);
	}

	/**
	 * Muestra un mensaje. Los llamantes pasan primero el texto y despues el
	 * titulo.
	 * @param type tipo de mensaje de JOptionPane (1 informacion)
	 */
	public void showMessage(final String text, final String caption, final int type) {
		log.writeTrace(20, "Mensaje: " + caption + ": " + text);
		try {
			onEventThread(new Callable<Object>() {
				public Object call() {
					JOptionPane.showMessageDialog(null, text, caption, type);
					return null;
				}
			});
		} catch (Exception e) {
			log.writeTrace(10, "No se pudo mostrar el mensaje: " + e.getMessage());
		}
	}

	public SecurityEventResponse launchCertificateStoreAccessEvent(String host) {
		return askSecurity(ThemeManager.getInstance().getMessage("CERTIFICATE_STORE_ACCESS_QUESTION"), host, null);
	}

	public SecurityEventResponse launchReadFileEvent(String host, String path) {
		return askSecurity(ThemeManager.getInstance().getMessage("READ_FILE_QUESTION"), host, path);
	}

	public SecurityEventResponse launchWriteFileEvent(String host, String path) {
		return askSecurity(ThemeManager.getInstance().getMessage("WRITE_FILE_QUESTION"), host, path);
	}

	public SecurityEventResponse launchCertificateOperationEvent(String host, String certificate) {
		return askSecurity(ThemeManager.getInstance().getMessage("CERTIFICATE_OPERATION_QUESTION"), host, certificate);
	}

	/**
	 * Prepara la ventana de progreso (se muestra con
	 * {@link #startProgressFrameAnimation()}).
	 */
	public synchronized void initProgressFrame(String title, String message, int value) {
		if (progressFrame != null) {
			progressFrame.stopAnimation();
		}
		progressFrame = new PublicProgressFrame(title, message, value, null);
	}

	public synchronized void startProgressFrameAnimation() {
		if (progressFrame != null) {
			progressFrame.startAnimation();
		}
	}

	public synchronized void stopProgressFrameAnimation() {
		if (progressFrame != null) {
			progressFrame.stopAnimation();
		}
	}

	public synchronized void setProgressFrameAlwaysOnTop(boolean alwaysOnTop) {
		if (progressFrame != null) {
			progressFrame.alwaysOnTop(alwaysOnTop);
		}
	}

	/**
	 * Dialogo de password.
	 * @param attempt numero de intento
	 * @throws CancellationException si se cancela
	 */
	private char[] askPassword(final String title, final String message, final int attempt) {
		char[] password;
		try {
			password = onEventThread(new Callable<char[]>() {
				public char[] call() {
					ThemeManager theme = ThemeManager.getInstance();
					final JPasswordField field = new JPasswordField(20);
					field.addAncestorListener(new FocusOnShow());
					JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
					if (attempt > 1) {
						panel.add(new JLabel(MessageFormat.format(theme.getMessage("ATTEMPT_TEXT"),
								new Object[] { Integer.valueOf(attempt) })));
					}
					panel.add(new JLabel(message != null ? message : theme.getMessage("PASSWORD_TEXT")));
					panel.add(field);
					int option = showOptions(panel, title != null ? title : theme.getMessage("PASSWORD_TEXT"),
							JOptionPane.PLAIN_MESSAGE, theme.getMessage("ACCEPT_BUTTON_TEXT"),
							theme.getMessage("CANCEL_BUTTON_TEXT"));
					return option == 0 ? field.getPassword() : null;
				}
			});
		} catch (Exception e) {
			log.writeTrace(10, "Error pidiendo password: " + e.getMessage());
			throw new CancellationException(Util.OPERATION_CANCELED);
		}
		if (password == null) {
			log.writeTrace(20, "Peticion de password cancelada: " + title);
			throw new CancellationException(Util.OPERATION_CANCELED);
		}
		return password;
	}

	/**
	 * Pregunta de seguridad del modo seguro, con opcion de recordar la
	 * respuesta.
	 */
	private SecurityEventResponse askSecurity(final String questionPattern, final String host, final String detail) {
		try {
			return onEventThread(new Callable<SecurityEventResponse>() {
				public SecurityEventResponse call() {
					ThemeManager theme = ThemeManager.getInstance();
					String question = MessageFormat.format(questionPattern,
							new Object[] { host, detail != null ? detail : "" });
					JCheckBox remember = new JCheckBox(theme.getMessage("REMEMBER_DECISION_TEXT"));
					JPanel panel = new JPanel(new BorderLayout(0, 8));
					panel.add(new JLabel("<html><body style='width:320px'>" + escape(question) + "</body></html>"),
							BorderLayout.CENTER);
					panel.add(remember, BorderLayout.SOUTH);
					int option = showOptions(panel, theme.getMessage("SECURITY_WARNING_TITLE"),
							JOptionPane.WARNING_MESSAGE, theme.getMessage("ALLOW_BUTTON_TEXT"),
							theme.getMessage("DENY_BUTTON_TEXT"));
					// Cerrar la ventana deniega sin recordar
					boolean accepted = option == 0;
					boolean remembered = option >= 0 && remember.isSelected();
					log.writeTrace(20, question + " -> " + (accepted ? "permitido" : "denegado")
							+ (remembered ? " (recordado)" : ""));
					return new SecurityEventResponse(accepted, remembered);
				}
			});
		} catch (Exception e) {
			log.writeTrace(10, "Error en la pregunta de seguridad: " + e.getMessage());
			return new SecurityEventResponse(false, false);
		}
	}

	/**
	 * Dialogo modal con dos botones.
	 * @return 0 primer boton, 1 segundo, -1 ventana cerrada
	 */
	private static int showOptions(JComponent content, String title, int messageType, String first, String second) {
		Object[] options = new Object[] { first, second };
		return JOptionPane.showOptionDialog(null, content, title, JOptionPane.YES_NO_OPTION, messageType, null,
				options, options[0]);
	}

	/**
	 * Filtro de extensiones a partir de "pdf;xml", "*.pdf, *.xml"...
	 * @return el filtro, o null si no hay ninguna extension
	 */
	private static FileNameExtensionFilter extensionFilter(String filter) {
		if (filter == null || "undefined".equalsIgnoreCase(filter)) {
			return null;
		}
		String[] parts = filter.split("[;,\\s|]+");
		ArrayList<String> extensions = new ArrayList<String>();
		for (int i = 0; i < parts.length; i++) {
			String ext = parts[i].trim();
			if (ext.startsWith("*")) {
				ext = ext.substring(1);
			}
			if (ext.startsWith(".")) {
				ext = ext.substring(1);
			}
			if (ext.length() > 0 && !ext.equals("*")) {
				extensions.add(ext);
			}
		}
		if (extensions.isEmpty()) {
			return null;
		}
		StringBuilder description = new StringBuilder();
		for (int i = 0; i < extensions.size(); i++) {
			description.append(i > 0 ? ", *." : "*.").append(extensions.get(i));
		}
		return new FileNameExtensionFilter(description.toString(), extensions.toArray(new String[extensions.size()]));
	}

	/**
	 * Indica si el texto es una ruta de fichero (y no un titulo).
	 */
	private static boolean isPath(String text) {
		return text != null && text.trim().length() > 0 && !"undefined".equalsIgnoreCase(text)
				&& (text.indexOf('/') != -1 || text.indexOf('\\') != -1 || new File(text).exists());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Ejecuta en el hilo de eventos y espera el resultado.
	 */
	private static <T> T onEventThread(final Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {
			return task.call();
		}
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						result[0] = task.call();
					} catch (Exception e) {
						error[0] = e;
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw e;
		}
		if (error[0] != null) {
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * Pone el foco en el campo al mostrarse el dialogo.
	 */
	private static class FocusOnShow implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			final JComponent component = event.getComponent();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					component.requestFocusInWindow();
				}
			});
		}

		public void ancestorRemoved(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}
	}
}
