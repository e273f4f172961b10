package selnezo.libs.com.quarenia.commoncomponent.util;

import java.util.Properties;

/**
 * Lectura de valores de la configuraci&oacute;n del componente.
 */
public class CommonUtilProperties {

	/**
	 * Obtiene el valor de una propiedad, sin espacios al principio ni al final.
	 *
	 * @param properties Configuraci&oacute;n
	 * @param key Clave
	 * @return Valor o <code>null</code> si no est&aacute; (o no hay configuraci&oacute;n)
	 */
	public static String getPropertyAsString(Properties properties, String key) {
		if (properties == null || key == null)
			return null;
		String value = properties.getProperty(key);
		return (value == null) ? null : value.trim();
	}

	/**
	 * Obtiene el valor entero de una propiedad.
	 *
	 * @param properties Configuraci&oacute;n
	 * @param key Clave
	 * @param defaultValue Valor si la propiedad no est&aacute; o no es un n&uacute;mero
	 * @return Valor
	 */
	public static int getPropertyAsInt(Properties properties, String key, int defaultValue) {
		String value = getPropertyAsString(properties, key);
		if (value == null || value.length() == 0)
			return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
