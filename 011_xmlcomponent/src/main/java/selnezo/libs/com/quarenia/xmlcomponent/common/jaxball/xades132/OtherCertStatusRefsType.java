package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Referencias a otros datos de revocaci&oacute;n.
 */
public interface OtherCertStatusRefsType {

	/**
	 * @return Elementos <code>OtherRef</code> (lista viva: se modifica directamente)
	 */
	public List<AnyType> getOtherRef();
}
