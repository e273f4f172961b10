package selnezo.libs.com.quarenia.commoncomponent.iface;

import java.net.URI;
import java.util.Properties;

/**
 * Obtenci&oacute;n de recursos externos (p.ej. los datos de las firmas detached) por su URI.
 */
public interface ResourceFetcherIface {

	/**
	 * @return Configuraci&oacute;n del obtenedor
	 * @throws Throwable Si se produce un error
	 */
	public Properties getProperties() throws Throwable;

	/**
	 * @param properties Configuraci&oacute;n del obtenedor
	 * @throws Throwable Si se produce un error
	 */
	public void setProperties(Properties properties) throws Throwable;

	/**
	 * @param uri URI del recurso
	 * @return Contenido del recurso
	 * @throws Throwable Si no se puede obtener
	 */
	public byte[] getResource(URI uri) throws Throwable;

	/**
	 * @param uri URI del recurso
	 * @return Contenido del recurso
	 * @throws Throwable Si no se puede obtener
	 */
	public byte[] getResource(String uri) throws Throwable;

	/**
	 * @param uri URI del recurso
	 * @return Contenido del recurso como texto
	 * @throws Throwable Si no se puede obtener
	 */
	public String getResourceAsString(URI uri) throws Throwable;

	/**
	 * @param uri URI del recurso
	 * @return Contenido del recurso como texto
	 * @throws Throwable Si no se puede obtener
	 */
	public String getResourceAsString(String uri) throws Throwable;
}
