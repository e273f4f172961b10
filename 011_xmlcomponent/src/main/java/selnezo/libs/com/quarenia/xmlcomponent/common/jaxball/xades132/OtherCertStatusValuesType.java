package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusValuesType {

	/**
	 * @return Elementos <code>OtherValue</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getOtherValue();
}
