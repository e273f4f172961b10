package selnezo.libs.com.quarenia.commoncomponent.iface.factory;

import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;

/**
 * Crea el obtenedor de recursos configurado.
 */
public class ResourceFetcherFactory {

	/** Clave de la implementaci&oacute;n de {@link ResourceFetcherIface} */
	public static final String RESOURCE_FETCHER_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface";

	/**
	 * Crea el obtenedor de recursos que indica la configuraci&oacute;n y le pasa las properties.
	 *
	 * @param properties Configuraci&oacute;n
	 * @return Obtenedor de recursos
	 * @throws Throwable Si no est&aacute; configurado o no se puede crear
	 */
	public static ResourceFetcherIface createResourceFetcher(Properties properties) throws Throwable {
		String className = CommonUtilProperties.getPropertyAsString(properties, RESOURCE_FETCHER_KEY);
		if (className == null || className.length() == 0)
			throw new Exception("Falta la propiedad '" + RESOURCE_FETCHER_KEY + "' con la clase que obtiene los recursos");

		Object fetcher = Class.forName(className).getConstructor(new Class[0]).newInstance(new Object[0]);
		if (!(fetcher instanceof ResourceFetcherIface))
			throw new Exception("La clase '" + className + "' no implementa " + ResourceFetcherIface.class.getName());

		ResourceFetcherIface resourceFetcher = (ResourceFetcherIface) fetcher;
		resourceFetcher.setProperties(properties);
		return resourceFetcher;
	}
}
