package selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler;

/**
 * Guarda el manejador de par&aacute;metros adicionales registrado por la aplicaci&oacute;n.
 */
public class ExtraParamsHandlersManager {

	/** Manejador registrado */
	private static volatile ExtraParamsHandlerIface extraParamsHandler;

	/**
	 * @param handler Manejador de par&aacute;metros adicionales
	 */
	public static void setExtraParamsHandler(ExtraParamsHandlerIface handler) {
		extraParamsHandler = handler;
	}

	/**
	 * @return Manejador de par&aacute;metros adicionales registrado o <code>null</code>
	 */
	public static ExtraParamsHandlerIface getExtraParamsHandler() {
		return extraParamsHandler;
	}
}
