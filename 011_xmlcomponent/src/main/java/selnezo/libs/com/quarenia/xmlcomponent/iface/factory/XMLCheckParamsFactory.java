package selnezo.libs.com.quarenia.xmlcomponent.iface.factory;

import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface;
import selnezo.libs.com.quarenia.xmlcomponent.iface.impl.DefaultXMLCheckParamsImpl;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;

/**
 * Crea la comprobaci&oacute;n de par&aacute;metros definida por quien usa el componente.
 * <p>
 * La clase se indica en la propiedad {@link #CHECK_PARAMS_KEY} del fichero de configuraci&oacute;n;
 * se crea con un constructor que recibe las <code>Properties</code> si lo tiene y, si no, con el
 * constructor sin argumentos. Sin la propiedad se usa {@link DefaultXMLCheckParamsImpl}.
 */
public class XMLCheckParamsFactory {

	/** Clave de la implementaci&oacute;n de {@link XMLCheckParamsIface} */
	public static final String CHECK_PARAMS_KEY = "selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface";

	/** Log */
	private static Log log = UtilLogs.getLog(XMLCheckParamsFactory.class);

	/**
	 * Crea la comprobaci&oacute;n de par&aacute;metros configurada.
	 *
	 * @return Comprobaci&oacute;n de par&aacute;metros
	 * @throws Exception Si no se puede leer la configuraci&oacute;n o la clase indicada no existe, no
	 * implementa {@link XMLCheckParamsIface} o no se puede crear
	 */
	public static XMLCheckParamsIface createCheckParamsImpl() throws Exception {
		Properties properties = XMLUtilProperties.getXMLComponentProperties();
		String className = CommonUtilProperties.getPropertyAsString(properties, CHECK_PARAMS_KEY);
		if (className == null || className.length() == 0) {
			log.writeTrace(20, "No se ha configurado la comprobacion de parametros del usuario; se usa " + DefaultXMLCheckParamsImpl.class.getName());
			return new DefaultXMLCheckParamsImpl();
		}

		Class implClass;
		try {
			implClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("No se encuentra la clase '" + className + "' indicada en la propiedad '" + CHECK_PARAMS_KEY + "'", e);
		}
		if (!XMLCheckParamsIface.class.isAssignableFrom(implClass))
			throw new Exception("La clase '" + className + "' indicada en la propiedad '" + CHECK_PARAMS_KEY + "' no implementa " + XMLCheckParamsIface.class.getName());

		try {
			try {
				return (XMLCheckParamsIface) implClass.getConstructor(new Class[] { Properties.class }).newInstance(new Object[] { properties });
			} catch (NoSuchMethodException e) {
				return (XMLCheckParamsIface) implClass.getConstructor(new Class[0]).newInstance(new Object[0]);
			}
		} catch (Exception e) {
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			throw new Exception("No se ha podido crear la clase '" + className + "' indicada en la propiedad '" + CHECK_PARAMS_KEY + "': " + cause, cause);
		}
	}
}
