package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Referencias a respuestas OCSP.
 */
public interface OCSPRefsType {

	/**
	 * @return Elementos <code>OCSPRef</code> (lista viva: se modifica directamente)
	 */
	public List<OCSPRefType> getOCSPRef();
}
