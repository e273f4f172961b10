package selnezo.libs.com.quarenia.xmlcomponent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.util.CommonUtilProperties;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;

/**
 * Configuraci&oacute;n del componente: el fichero de properties con el que se ha creado el
 * <code>XMLComponent</code> ({@link XMLComponent#getPropertyFile()}).
 */
public class XMLUtilProperties {

	/** Log */
	private static Log log = UtilLogs.getLog(XMLUtilProperties.class);

	/** Fichero de la configuraci&oacute;n cargada */
	private static String loadedFile;

	/** Configuraci&oacute;n cargada */
	private static Properties loadedProperties;

	/**
	 * Obtiene la configuraci&oacute;n del componente. El fichero se busca primero como recurso del
	 * classpath y, si no est&aacute;, en el sistema de ficheros; se lee una vez por fichero.
	 *
	 * @return Copia de la configuraci&oacute;n
	 * @throws IOException Si no se ha indicado el fichero, no existe o no se puede leer
	 */
	public static Properties getXMLComponentProperties() throws IOException {
		String file = XMLComponent.getPropertyFile();
		if (file == null || file.length() == 0)
			throw new IOException("No se ha indicado el fichero de configuracion del componente XML");

		synchronized (XMLUtilProperties.class) {
			if (!file.equals(loadedFile)) {
				loadedProperties = load(file);
				loadedFile = file;
			}
			return (Properties) loadedProperties.clone();
		}
	}

	/**
	 * Lee un fichero de properties del classpath o, si no est&aacute; en &eacute;l, del sistema de ficheros.
	 */
	private static Properties load(String file) throws IOException {
		InputStream is = XMLUtilProperties.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file);
		if (is == null) {
			File f = new File(file);
			if (!f.isFile())
				throw new IOException("No se encuentra el fichero de configuracion del componente XML: " + file);
			is = new FileInputStream(f);
		}
		try {
			Properties properties = new Properties();
			properties.load(is);
			log.writeTrace(20, "Cargada la configuracion del componente XML de " + file);
			return properties;
		} finally {
			is.close();
		}
	}

	/**
	 * Obtiene el valor l&oacute;gico de una propiedad (<code>true</code> o <code>false</code>, sin distinguir
	 * may&uacute;sculas).
	 *
	 * @param properties Configuraci&oacute;n
	 * @param key Clave
	 * @param defaultValue Valor si la propiedad no est&aacute; o no es un valor l&oacute;gico
	 * @return Valor
	 */
	public static boolean getPropertyAsBoolean(Properties properties, String key, boolean defaultValue) {
		String value = CommonUtilProperties.getPropertyAsString(properties, key);
		if ("true".equalsIgnoreCase(value))
			return true;
		if ("false".equalsIgnoreCase(value))
			return false;
		return defaultValue;
	}
}
