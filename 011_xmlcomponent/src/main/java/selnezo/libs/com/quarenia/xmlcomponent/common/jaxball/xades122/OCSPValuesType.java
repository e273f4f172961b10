package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.util.List;

/**
 * Respuestas OCSP codificadas.
 */
public interface OCSPValuesType {

	/**
	 * @return Elementos <code>EncapsulatedOCSPValue</code> (lista viva: se modifica directamente)
	 */
	public List<EncapsulatedPKIDataType> getEncapsulatedOCSPValue();
}
