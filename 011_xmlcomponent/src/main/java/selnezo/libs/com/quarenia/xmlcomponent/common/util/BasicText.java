package selnezo.libs.com.quarenia.xmlcomponent.common.util;

/**
 * Tratamiento de textos.
 */
public class BasicText {

	/**
	 * Sustituye todas las apariciones literales (no es una expresi&oacute;n regular) de un texto.
	 *
	 * @param text Texto en el que se sustituye
	 * @param search Texto a buscar
	 * @param replacement Texto que se pone en su lugar
	 * @param ignoreCase Indica si no se distinguen may&uacute;sculas y min&uacute;sculas al buscar
	 * @param fromIndex Posici&oacute;n desde la que se sustituye (lo anterior queda igual)
	 * @return Texto con las sustituciones, o <code>text</code> si es <code>null</code> o no hay qu&eacute; buscar
	 */
	public static String replaceAllSubstring(String text, String search, String replacement, boolean ignoreCase, int fromIndex) {
		if (text == null || search == null || search.length() == 0)
			return text;
		if (replacement == null)
			replacement = "";
		int pos = Math.max(0, fromIndex);
		if (pos >= text.length())
			return text;

		StringBuffer sb = new StringBuffer(text.length());
		sb.append(text, 0, pos);
		while (pos < text.length()) {
			int found = find(text, search, pos, ignoreCase);
			if (found < 0)
				break;
			sb.append(text, pos, found).append(replacement);
			pos = found + search.length();
		}
		sb.append(text, pos, text.length());
		return sb.toString();
	}

	/**
	 * Posici&oacute;n de la primera aparici&oacute;n de <code>search</code> desde <code>from</code>, o -1.
	 */
	private static int find(String text, String search, int from, boolean ignoreCase) {
		if (!ignoreCase)
			return text.indexOf(search, from);
		for (int i = from; i <= text.length() - search.length(); i++) {
			if (text.regionMatches(true, i, search, 0, search.length()))
				return i;
		}
		return -1;
	}
}
