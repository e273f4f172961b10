package selnezo.libs.com.quarenia.commoncomponent;

import java.lang.reflect.Constructor;
import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertInfoEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.iface.CommonResourcesIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.OCSPEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.ProviderEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Base de los componentes de firma (p.ej. XMLComponent): mantiene las implementaciones de los
 * motores comunes (informaci&oacute;n de certificados, b&uacute;squeda de certificados, proveedores,
 * OCSP, sellos de tiempo y recursos) que se configuran por nombre de clase en las properties.
 * <p>
 * Cada propiedad tiene como clave el nombre completo del interfaz y como valor el nombre de la
 * clase que lo implementa. La clase se crea con un constructor que recibe las
 * <code>Properties</code> si lo tiene y, si no, con el constructor sin argumentos.
 */
public class CommonComponent {

	/** Clave de la implementaci&oacute;n de {@link CertInfoEngineIface} */
	public static final String CERT_INFO_ENGINE_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.CertInfoEngineIface";

	/** Clave de la implementaci&oacute;n de {@link CertSearchEngineDAO} */
	public static final String CERT_SEARCH_ENGINE_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO";

	/** Clave de la implementaci&oacute;n de {@link ProviderEngineIface} */
	public static final String PROVIDER_ENGINE_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.ProviderEngineIface";

	/** Clave de la implementaci&oacute;n de {@link OCSPEngineIface} */
	public static final String OCSP_ENGINE_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.OCSPEngineIface";

	/** Clave de la implementaci&oacute;n de {@link TimeStampEngineIface} */
	public static final String TIMESTAMP_ENGINE_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.TimeStampEngineIface";

	/** Clave de la implementaci&oacute;n de {@link CommonResourcesIface} */
	public static final String COMMON_RESOURCES_KEY = "selnezo.libs.com.quarenia.commoncomponent.iface.CommonResourcesIface";

	/** Log */
	private static Log log = UtilLogs.getLog(CommonComponent.class);

	private static CertInfoEngineIface certInfoEngineIface;

	private static CertSearchEngineDAO certSearchEngineDAO;

	private static ProviderEngineIface providerEngineIface;

	private static OCSPEngineIface ocspEngineIface;

	private static TimeStampEngineIface timeStampEngineIface;

	private static CommonResourcesIface commonResourcesIface;

	/**
	 * Constructor.
	 */
	public CommonComponent() {
		super();
	}

	/**
	 * Crea las implementaciones de los motores comunes con los nombres de clase que dan las properties.
	 * Si falta alguna o no se puede crear, no se cambia ninguna de las cargadas antes.
	 *
	 * @param properties Configuraci&oacute;n del componente
	 * @throws Exception Si falta una clave, la clase no existe, no implementa el interfaz o no se puede crear
	 */
	public void loadCommonComponentImplementations(Properties properties) throws Exception {
		if (properties == null)
			throw new Exception("No se han proporcionado las propiedades con las implementaciones de los motores comunes");

		CertInfoEngineIface certInfo = (CertInfoEngineIface) createImplementation(properties, CERT_INFO_ENGINE_KEY, CertInfoEngineIface.class);
		CertSearchEngineDAO certSearch = (CertSearchEngineDAO) createImplementation(properties, CERT_SEARCH_ENGINE_KEY, CertSearchEngineDAO.class);
		ProviderEngineIface provider = (ProviderEngineIface) createImplementation(properties, PROVIDER_ENGINE_KEY, ProviderEngineIface.class);
		OCSPEngineIface ocsp = (OCSPEngineIface) createImplementation(properties, OCSP_ENGINE_KEY, OCSPEngineIface.class);
		TimeStampEngineIface timeStamp = (TimeStampEngineIface) createImplementation(properties, TIMESTAMP_ENGINE_KEY, TimeStampEngineIface.class);
		CommonResourcesIface resources = (CommonResourcesIface) createImplementation(properties, COMMON_RESOURCES_KEY, CommonResourcesIface.class);

		synchronized (CommonComponent.class) {
			certInfoEngineIface = certInfo;
			certSearchEngineDAO = certSearch;
			providerEngineIface = provider;
			ocspEngineIface = ocsp;
			timeStampEngineIface = timeStamp;
			commonResourcesIface = resources;
		}
		log.writeTrace(20, "Cargadas las implementaciones de los motores comunes");
	}

	/**
	 * Crea la implementaci&oacute;n que indica la propiedad <code>key</code>.
	 */
	private static Object createImplementation(Properties properties, String key, Class iface) throws Exception {
		String className = CommonUtilProperties.getPropertyAsString(properties, key);
		if (className == null || className.length() == 0)
			throw new Exception("Falta la propiedad '" + key + "' con la clase que implementa " + iface.getName());

		Class implClass;
		try {
			implClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("No se encuentra la clase '" + className + "' indicada en la propiedad '" + key + "'", e);
		}
		if (!iface.isAssignableFrom(implClass))
			throw new Exception("La clase '" + className + "' indicada en la propiedad '" + key + "' no implementa " + iface.getName());

		try {
			Constructor constructor;
			try {
				constructor = implClass.getConstructor(new Class[] { Properties.class });
				return constructor.newInstance(new Object[] { properties });
			} catch (NoSuchMethodException e) {
				constructor = implClass.getConstructor(new Class[0]);
				return constructor.newInstance(new Object[0]);
			}
		} catch (Exception e) {
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			throw new Exception("No se ha podido crear la clase '" + className + "' indicada en la propiedad '" + key + "': " + cause, cause);
		}
	}

	/**
	 * @return Motor de informaci&oacute;n de certificados
	 */
	public static CertInfoEngineIface getCertInfoEngineIface() {
		return certInfoEngineIface;
	}

	/**
	 * @return Motor de b&uacute;squeda de certificados
	 */
	public static CertSearchEngineDAO getCertSearchEngineDAO() {
		return certSearchEngineDAO;
	}

	/**
	 * @return Motor de proveedores y algoritmos
	 */
	public static ProviderEngineIface getProviderEngineIface() {
		return providerEngineIface;
	}

	/**
	 * @return Motor OCSP (almac&eacute;n de claves de respuesta)
	 */
	public static OCSPEngineIface getOCSPEngineIface() {
		return ocspEngineIface;
	}

	/**
	 * @return Motor de sellos de tiempo
	 */
	public static TimeStampEngineIface getTimeStampEngineIface() {
		return timeStampEngineIface;
	}

	/**
	 * @return Motor de recursos (mensajes)
	 */
	public static CommonResourcesIface getCommonResourcesIface() {
		return commonResourcesIface;
	}
}
