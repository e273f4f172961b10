package selnezo.libs.com.quarenia.xmlcomponent.common.util.factory;

import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.impl.XMLDsigDALImpl;

/**
 * Crea el acceso a las firmas XMLDSig ({@link XMLDsigDAL}).
 * <p>
 * La clase se indica en la propiedad {@link #XMLDSIG_DAL_KEY} de la configuraci&oacute;n del
 * componente; sin ella se usa {@link XMLDsigDALImpl} (Apache Santuario). Se crea un objeto por
 * firma.
 */
public class XMLDsigDalFactory {

	/** Clave de la implementaci&oacute;n de {@link XMLDsigDAL} */
	public static final String XMLDSIG_DAL_KEY = "selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL";

	/**
	 * Crea el acceso a una firma.
	 *
	 * @param properties Configuraci&oacute;n del componente (puede ser <code>null</code>)
	 * @return Acceso a una firma
	 * @throws Exception Si la clase indicada no existe, no implementa {@link XMLDsigDAL} o no se puede crear
	 */
	public static XMLDsigDAL createXMLDsigDal(Properties properties) throws Exception {
		String className = (properties != null) ? CommonUtilProperties.getPropertyAsString(properties, XMLDSIG_DAL_KEY) : null;
		if (className == null || className.length() == 0)
			return new XMLDsigDALImpl();

		Class implClass;
		try {
			implClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new Exception("No se encuentra la clase '" + className + "' indicada en la propiedad '" + XMLDSIG_DAL_KEY + "'", e);
		}
		if (!XMLDsigDAL.class.isAssignableFrom(implClass))
			throw new Exception("La clase '" + className + "' indicada en la propiedad '" + XMLDSIG_DAL_KEY + "' no implementa " + XMLDsigDAL.class.getName());
		try {
			return (XMLDsigDAL) implClass.getConstructor(new Class[0]).newInstance(new Object[0]);
		} catch (Exception e) {
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			throw new Exception("No se ha podido crear la clase '" + className + "' indicada en la propiedad '" + XMLDSIG_DAL_KEY + "': " + cause, cause);
		}
	}
}
