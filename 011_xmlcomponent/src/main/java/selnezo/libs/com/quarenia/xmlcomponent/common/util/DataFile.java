package selnezo.libs.com.quarenia.xmlcomponent.common.util;

/**
 * Datos firmados de un documento XAdES.
 */
public class DataFile {

	/** Codificaci&oacute;n de los datos */
	private String codepage;

	/**
	 * @return Codificaci&oacute;n de los datos
	 */
	public String getCodepage() {
		return codepage;
	}

	/**
	 * @param codepage Codificaci&oacute;n de los datos
	 */
	public void setCodepage(String codepage) {
		this.codepage = codepage;
	}
}
