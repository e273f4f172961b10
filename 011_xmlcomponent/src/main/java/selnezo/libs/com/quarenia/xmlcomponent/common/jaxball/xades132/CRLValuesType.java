package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * CRLs codificadas.
 */
public interface CRLValuesType {

	/**
	 * @return Elementos <code>EncapsulatedCRLValue</code> (lista viva: se modifica directamente)
	 */
	public List<EncapsulatedPKIDataType> getEncapsulatedCRLValue();
}
