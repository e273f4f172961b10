package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

/**
 * Datos de revocaci&oacute;n (<code>RevocationValues</code>).
 */
public interface RevocationValuesType {
}
