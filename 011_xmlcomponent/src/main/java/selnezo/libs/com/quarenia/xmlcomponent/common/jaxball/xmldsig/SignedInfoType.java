package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Informaci&oacute;n firmada (<code>ds:SignedInfo</code>).
 */
public interface SignedInfoType {

	/**
	 * @return Elementos <code>Reference</code> (lista viva: se modifica directamente)
	 */
	public List<ReferenceType> getReference();
}
