package com.quarenia.asf.websigner64.nographic;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.core.WebSignerSecurityManager;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.common.SecurityEventResponse;
import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.InitializationInfo;
import com.quarenia.asf.websigner64.bl.util.integration.JavaKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.FirefoxUnificatedKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Servicios de interfaz de WebSigner sin ventanas, para ejecuciones
 * desatendidas (websigner.ui.services.impl.class =
 * com.quarenia.asf.websigner64.nographic.WebSignerNoGraphicServicesImpl).
 * <p>
 * Ninguna llamada espera a una persona: cada respuesta sale de lo que el
 * llamante dejo configurado al crear el nucleo:
 * <ul>
 * <li>passwords y PIN: el password del {@link KeyStoreInfo} de los
 * CoreParameters (create*ParamsWithDefaultPassword) cuyo nombre o fichero cita
 * la peticion, o el del unico almacen configurado. Si no hay password, o el
 * mismo ya se dio y se vuelve a pedir (luego no valia), la operacion se cancela
 * con {@link Util#OPERATION_CANCELED};</li>
 * <li>perfil de Firefox: el primero;</li>
 * <li>eventos de seguridad del modo seguro: se permiten si el nucleo se creo con
 * acceso local permitido, y se deniegan en otro caso;</li>
 * <li>rutas de fichero: la ruta que proponga el propio llamante (en modo seguro,
 * si el {@link WebSignerSecurityManager} permite leerla o escribirla);</li>
 * <li>mensajes y progreso: solo trazas.</li>
 * </ul>
 */
public class WebSignerNoGraphicServicesImpl implements WebSignerUIServicesIface {

	private static Log log = UtilLogs.getLog(WebSignerNoGraphicServicesImpl.class);

	/** Ultima peticion de password respondida (titulo + mensaje) */
	private String lastPasswordRequest = null;

	public WebSignerNoGraphicServicesImpl() {
	}

	/**
	 * Ruta de fichero sin dialogo: la que el llamante propone en uno de los dos
	 * textos. Para abrir (mode 0) debe ser un fichero existente; para guardar
	 * (mode 1) basta con que sea una ruta.
	 * @return la ruta, o null si el llamante no propuso ninguna
	 */
	public String getPathFile(String title, String filter, int mode) throws Exception {
		String[] candidates = new String[] { title, filter };
		for (int i = 0; i < candidates.length; i++) {
			String path = candidates[i];
			if (!isPath(path)) {
				continue;
			}
			File file = new File(path);
			if ((mode == 1 || file.isFile()) && !isAccessAllowed(file.getAbsolutePath(), mode)) {
				log.writeTrace(20, "No se permitio el acceso a " + file.getAbsolutePath());
				continue;
			}
			if (mode == 1 || file.isFile()) {
				log.writeTrace(20, "Ruta de fichero sin dialogo: " + file.getAbsolutePath());
				return file.getAbsolutePath();
			}
		}
		log.writeTrace(20, "Sin ruta de fichero que proponer (" + title + ")");
		return null;
	}

	/**
	 * Elige el primer perfil.
	 */
	public void selectProfile(String[] names, String[] values) throws Exception {
		if (values == null || values.length == 0) {
			log.writeTrace(10, "No hay perfiles entre los que elegir");
			return;
		}
		log.writeTrace(20, "Perfil elegido sin dialogo: " + values[0]);
		FirefoxUnificatedKeyStoreManager.setDirBase(values[0]);
	}

	public CallbackHandler getCallBCallbackHandler(String title, String message) {
		return getCallBCallbackHandler(title, message, 1);
	}

	/**
	 * @param type numero de intento: a partir del segundo el password
	 *            configurado ya fallo y la peticion se cancela
	 */
	public CallbackHandler getCallBCallbackHandler(final String title, final String message, final int type) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (int i = 0; i < callbacks.length; i++) {
					if (callbacks[i] instanceof PasswordCallback) {
						String password = type > 1 ? null : findPassword(title, message);
						if (password == null) {
							log.writeTrace(20, "Sin password para '" + title + "' (intento " + type + ")");
							throw new IOException(Util.OPERATION_CANCELED);
						}
						((PasswordCallback) callbacks[i]).setPassword(password.toCharArray());
					} else if (callbacks[i] instanceof TextOutputCallback) {
						log.writeTrace(20, ((TextOutputCallback) callbacks[i]).getMessage());
					} else {
						throw new UnsupportedCallbackException(callbacks[i]);
					}
				}
			}
		};
	}

	/**
	 * @throws CancellationException con {@link Util#OPERATION_CANCELED} si no
	 *             hay password configurado o si el mismo ya se dio en la
	 *             peticion anterior
	 */
	public synchronized char[] getPasswordFromCallbackHandler(String title, String message) {
		String request = title + "\n" + message;
		String password = findPassword(title, message);
		if (password == null || request.equals(lastPasswordRequest)) {
			lastPasswordRequest = null;
			log.writeTrace(20, "Sin password para '" + title + "' (" + message + "): se cancela");
			throw new CancellationException(Util.OPERATION_CANCELED);
		}
		lastPasswordRequest = request;
		return password.toCharArray();
	}

	/**
	 * Los mensajes solo se trazan. Los llamantes pasan primero el texto y
	 * despues el titulo.
	 */
	public void showMessage(String text, String caption, int type) {
		log.writeTrace(type == 0 ? 10 : 20, caption + ": " + text);
	}

	public SecurityEventResponse launchCertificateStoreAccessEvent(String host) {
		return answer("acceso al almacen de certificados", host, null);
	}

	public SecurityEventResponse launchReadFileEvent(String host, String path) {
		return answer("lectura de ficheros", host, path);
	}

	public SecurityEventResponse launchWriteFileEvent(String host, String path) {
		return answer("escritura de ficheros", host, path);
	}

	public SecurityEventResponse launchCertificateOperationEvent(String host, String certificate) {
		return answer("operacion con certificado", host, certificate);
	}

	public synchronized void initProgressFrame(String title, String message, int value) {
		// Empieza una carga de almacenes: las peticiones de password vuelven a ser nuevas
		lastPasswordRequest = null;
		log.writeTrace(20, "Progreso: " + title + " - " + message);
	}

	public void startProgressFrameAnimation() {
		log.writeTrace(30, "Inicio de progreso");
	}

	public void stopProgressFrameAnimation() {
		log.writeTrace(30, "Fin de progreso");
	}

	public void setProgressFrameAlwaysOnTop(boolean alwaysOnTop) {
		// Sin ventana
	}

	/**
	 * Respuesta a un evento de seguridad segun el acceso local con que se creo
	 * el nucleo. No se recuerda: cada evento recibe la misma respuesta.
	 */
	private SecurityEventResponse answer(String event, String host, String detail) {
		WebSignerCore core = WebSignerCore.getInstance();
		boolean allowed = core != null && core.isAllowLocalAccessEnabled();
		log.writeTrace(20, (allowed ? "Se permite " : "Se deniega ") + event + " a " + host
				+ (detail != null ? " (" + detail + ")" : ""));
		return new SecurityEventResponse(allowed, false);
	}

	/**
	 * Password configurado para la peticion: el del almacen cuyo nombre o
	 * fichero aparece en el titulo o el mensaje; si solo hay un almacen
	 * configurado, el suyo.
	 */
	private static String findPassword(String title, String message) {
		InitializationInfo info = WebSignerCore.initializationInfo;
		if (info == null || info.getKeyStoreInfos() == null) {
			return null;
		}
		KeyStoreInfo[] infos = info.getKeyStoreInfos();
		String request = (title != null ? title : "") + "\n" + (message != null ? message : "");
		for (int i = 0; i < infos.length; i++) {
			if (infos[i] == null || infos[i].getKeyStorePassword() == null) {
				continue;
			}
			String[] names = namesOf(infos[i]);
			for (int j = 0; j < names.length; j++) {
				if (names[j] != null && names[j].length() > 0 && request.indexOf(names[j]) != -1) {
					return infos[i].getKeyStorePassword();
				}
			}
		}
		if (infos.length == 1 && infos[0] != null) {
			return infos[0].getKeyStorePassword();
		}
		return null;
	}

	/**
	 * Nombres con los que los almacenes piden su password: su nombre y, en los
	 * de fichero, el nombre del fichero con y sin extension.
	 */
	private static String[] namesOf(KeyStoreInfo ksi) {
		String name = null;
		String path = null;
		if (ksi instanceof PKCS11KeyStoreInfo) {
			name = ((PKCS11KeyStoreInfo) ksi).getName();
		} else if (ksi instanceof FirefoxPKCS11KeyStoreInfo) {
			name = ((FirefoxPKCS11KeyStoreInfo) ksi).getName();
		} else if (ksi instanceof P12KeyStoreInfo) {
			name = ((P12KeyStoreInfo) ksi).getName();
			path = ((P12KeyStoreInfo) ksi).getKeyStoreSourcePath();
		} else if (ksi instanceof JavaKeyStoreInfo) {
			name = ((JavaKeyStoreInfo) ksi).getName();
			path = ((JavaKeyStoreInfo) ksi).getKeyStoreSourcePath();
		}
		if (path == null) {
			return new String[] { name };
		}
		String file = new File(path).getName();
		int dot = file.lastIndexOf('.');
		return new String[] { name, file, dot > 0 ? file.substring(0, dot) : file };
	}

	/**
	 * En modo seguro la ruta que propone el llamante no vale por la eleccion de
	 * una persona en el dialogo: pasa la pregunta de lectura (mode 0) o de
	 * escritura (mode 1) del {@link WebSignerSecurityManager}.
	 */
	private static boolean isAccessAllowed(String path, int mode) {
		if (WebSignerCore.getInstance() == null) {
			return true;
		}
		return mode == 1 ? WebSignerSecurityManager.checkWriteFilePrivilege(path)
				: WebSignerSecurityManager.checkReadFilePrivilege(path);
	}

	/**
	 * Indica si el texto es una ruta de fichero (y no un titulo).
	 */
	private static boolean isPath(String text) {
		return text != null && text.trim().length() > 0 && !"undefined".equalsIgnoreCase(text)
				&& (text.indexOf('/') != -1 || text.indexOf('\\') != -1 || new File(text).isFile());
	}
}
