package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Referencias a CRLs.
 */
public interface CRLRefsType {

	/**
	 * @return Elementos <code>CRLRef</code> (lista viva: se modifica directamente)
	 */
	public List<CRLRefType> getCRLRef();
}
