package selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers;

import java.io.InputStream;

/**
 * Obtenci&oacute;n de los datos de las referencias de una firma definida por quien usa el componente
 * (la usa {@link AsfExternalResolver}). Las implementaciones se configuran en listas con
 * {@link XmlResolverDaoFactory}.
 */
public interface XmlResolverDao {

	/**
	 * Indica si obtiene los datos de una URI.
	 *
	 * @param uri URI de la referencia
	 * @param info Datos de la referencia
	 * @return <code>true</code> si los obtiene
	 */
	public boolean canResolve(String uri, XmlResolverInfo info);

	/**
	 * Obtiene los datos de una URI.
	 *
	 * @param uri URI de la referencia
	 * @param info Datos de la referencia
	 * @return Datos
	 * @throws Exception Si no se pueden obtener
	 */
	public InputStream resolve(String uri, XmlResolverInfo info) throws Exception;
}
