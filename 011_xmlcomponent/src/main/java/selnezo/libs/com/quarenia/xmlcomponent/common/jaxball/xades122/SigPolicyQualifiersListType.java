package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.util.List;

/**
 * Calificadores de la pol&iacute;tica (<code>SigPolicyQualifiers</code>).
 */
public interface SigPolicyQualifiersListType {

	/**
	 * @return Elementos <code>SigPolicyQualifier</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getSigPolicyQualifier();
}
