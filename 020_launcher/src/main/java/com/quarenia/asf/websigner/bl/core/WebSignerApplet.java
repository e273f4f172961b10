package com.quarenia.asf.websigner.bl.core;

import java.applet.Applet;
import java.lang.reflect.Proxy;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.services.iface.WebSignerInitializeIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.Constants;
import com.quarenia.asf.websigner64.services.util.CoreParameters;
import com.quarenia.asf.websigner64.services.util.handler.PrivillegedProxyHandler;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Applet de WebSigner: el arranque desde una pagina web.
 * Construye los CoreParameters con los parametros de la pagina, crea el ThemeManager y el nucleo.
 * El script de la pagina llama a las operaciones del nucleo a traves de getWebSigner(), que ejecuta
 * cada llamada en un bloque privilegiado y guarda el ultimo error (getLastErrorString()).
 */
public class WebSignerApplet extends Applet implements WebSignerInitializeIface {

	private static final long serialVersionUID = 1L;

	private static Log log = UtilLogs.getLog(WebSignerApplet.class);

	/**
	 * Parametro de la pagina que activa el modo seguro (por defecto false)
	 */
	public static final String SAFE_MODE_KEY_VALUE = "SAFE_MODE";

	/**
	 * Parametros de la pagina que lee el nucleo
	 */
	private static final String[] PAGE_PARAMETERS = { CoreParameters.LANG_KEY_VALUE,
			CoreParameters.WEBSIGNER_UI_SERVICES_IMPLEMENTATION_CLASS_KEY_VALUE, CoreParameters.GRAPHIC_PROGRESS_FRAME_KEY_VALUE,
			CoreParameters.NAVIGATOR_INFO_KEY_VALUE, CoreParameters.LOAD_MACOS_EXTERNAL_PKCS11_KEY_VALUE,
			CoreParameters.MACOS_EXTERNAL_PKCS11_NAMES_KEY_VALUE, CoreParameters.MACOS_EXTERNAL_PKCS11_LIBPATHS_KEY_VALUE,
			CoreParameters.TIPO_CARGA_KEY_VALUE, CoreParameters.KEYSTORE_TYPE_KEY_VALUE, CoreParameters.LOG_LEVEL_KEY_VALUE,
			CoreParameters.LOG_TYPE_KEY_VALUE, CoreParameters.EXTERNAL_NATIVE_LIBS_BLACK_LIST_KEY_VALUE,
			CoreParameters.CODE_BASE_KEY_VALUE, CoreParameters.ALTERNATIVE_USER_PATH_WIN_KEY_VALUE,
			CoreParameters.ALTERNATIVE_USER_PATH_UNIX_KEY_VALUE, CoreParameters.ALTERNATIVE_USER_PATH_MACOS_KEY_VALUE,
			SAFE_MODE_KEY_VALUE };

	private CoreParameters parameters;

	private PrivillegedProxyHandler handler;

	private WebSignerServicesWithInfosIface webSigner;

	public void init() {
		if (parameters == null)
			parameters = new CoreParameters();
		for (int i = 0; i < PAGE_PARAMETERS.length; i++) {
			String value = getParameter(PAGE_PARAMETERS[i]);
			if (value != null)
				parameters.setParameter(PAGE_PARAMETERS[i], value);
		}
		// El nucleo deja al applet la creacion del ThemeManager
		ThemeManager.createInstance(parameters.getParameter(CoreParameters.LANG_KEY_VALUE, "es"));
		boolean safeMode = Boolean.valueOf(parameters.getParameter(SAFE_MODE_KEY_VALUE, "false")).booleanValue();
		Constants.SAFE_MODE = safeMode;
		String host = getDocumentBase() != null ? getDocumentBase().getHost() : null;
		log.writeTrace(20, "Iniciando WebSigner desde " + host + (safeMode ? " en modo seguro" : ""));
		handler = new PrivillegedProxyHandler(new WebSignerCore(this, true, safeMode, host));
		webSigner = (WebSignerServicesWithInfosIface) Proxy.newProxyInstance(WebSignerServicesWithInfosIface.class.getClassLoader(),
				new Class[] { WebSignerServicesWithInfosIface.class }, handler);
	}

	public CoreParameters getImplementationParameters() {
		return parameters;
	}

	/**
	 * Parametros con los que arranca el applet; los de la pagina se anaden en init()
	 */
	public void setImplementationParameters(CoreParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Operaciones de WebSigner para el script de la pagina
	 */
	public WebSignerServicesWithInfosIface getWebSigner() {
		return webSigner;
	}

	public String getLastErrorString() {
		return handler == null ? "" : handler.getLastErrorString();
	}
}
