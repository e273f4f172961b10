package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.util.ResourceBundle;

/**
 * Motor de recursos del componente.
 */
public interface CommonResourcesIface {

	/**
	 * @return Mensajes del componente (claves XMLCOMPONENT_* y COMMONCOMPONENT_*)
	 */
	public ResourceBundle getResourceBundle();
}
