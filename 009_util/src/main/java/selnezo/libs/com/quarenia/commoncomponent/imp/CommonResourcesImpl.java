package selnezo.libs.com.quarenia.commoncomponent.imp;

import java.util.Properties;
import java.util.ResourceBundle;

import selnezo.libs.com.quarenia.commoncomponent.iface.CommonResourcesIface;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;

/**
 * Recursos del componente: los mensajes (claves XMLCOMPONENT_* y COMMONCOMPONENT_*) se leen del
 * <code>ResourceBundle</code> que indica la configuraci&oacute;n o, si no indica ninguno, del que
 * acompa&ntilde;a al componente.
 */
public class CommonResourcesImpl implements CommonResourcesIface {

	/** Clave del nombre base del ResourceBundle de mensajes */
	public static final String BUNDLE_KEY = "selnezo.libs.com.quarenia.commoncomponent.resources.bundle";

	/** ResourceBundle de mensajes del componente */
	public static final String DEFAULT_BUNDLE = "selnezo.libs.com.quarenia.commoncomponent.resources.CommonComponentMessages";

	/** Mensajes */
	private final ResourceBundle resourceBundle;

	/**
	 * Constructor.
	 *
	 * @param properties Configuraci&oacute;n del componente
	 */
	public CommonResourcesImpl(Properties properties) {
		String bundleName = CommonUtilProperties.getPropertyAsString(properties, BUNDLE_KEY);
		if (bundleName == null || bundleName.length() == 0)
			bundleName = DEFAULT_BUNDLE;
		resourceBundle = ResourceBundle.getBundle(bundleName);
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}
}
