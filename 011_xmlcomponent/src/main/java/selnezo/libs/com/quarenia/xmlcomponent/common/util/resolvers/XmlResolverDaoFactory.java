package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;

/**
 * Crea las listas de {@link XmlResolverDao} configuradas. Cada lista se indica en la propiedad
 * {@link #RESOLVER_LIST_KEY_PREFIX}<code>&lt;nombre de la lista&gt;</code> de la configuraci&oacute;n del
 * componente, con los nombres de las clases separados por comas, en el orden en que se prueban
 * (p.ej. las listas <code>before</code> y <code>after</code> de {@link AsfExternalResolver}).
 */
public class XmlResolverDaoFactory {

	/** Prefijo de las claves de las listas */
	public static final String RESOLVER_LIST_KEY_PREFIX = "selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.";

	/** Log */
	private static Log log = UtilLogs.getLog(XmlResolverDaoFactory.class);

	/**
	 * Crea los resolvedores de una lista. Las clases que no se pueden crear se dejan fuera.
	 *
	 * @param listName Nombre de la lista
	 * @return Resolvedores (vac&iacute;o si la lista no est&aacute; configurada)
	 */
	public static XmlResolverDao[] getResolverList(String listName) {
		String value = null;
		try {
			Properties properties = XMLUtilProperties.getXMLComponentProperties();
			value = CommonUtilProperties.getPropertyAsString(properties, RESOLVER_LIST_KEY_PREFIX + listName);
		} catch (Exception e) {
			log.writeTrace(20, "Sin configuracion del componente: la lista de resolvedores '" + listName + "' queda vacia");
		}
		List daos = new ArrayList();
		if (value != null) {
			for (StringTokenizer st = new StringTokenizer(value, ", \t"); st.hasMoreTokens();) {
				String className = st.nextToken();
				try {
					Object dao = Class.forName(className).getConstructor(new Class[0]).newInstance(new Object[0]);
					if (dao instanceof XmlResolverDao)
						daos.add(dao);
					else
						log.writeTrace(10, "La clase " + className + " de la lista de resolvedores '" + listName + "' no implementa XmlResolverDao");
				} catch (Throwable e) {
					log.writeTrace(10, "No se ha podido crear el resolvedor " + className + " de la lista '" + listName + "': " + TBSException.getStackTrace(e));
				}
			}
		}
		return (XmlResolverDao[]) daos.toArray(new XmlResolverDao[daos.size()]);
	}
}
