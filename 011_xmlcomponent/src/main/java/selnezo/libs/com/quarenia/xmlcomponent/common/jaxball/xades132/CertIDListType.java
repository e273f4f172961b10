package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Lista de referencias a certificados (<code>SigningCertificate</code>, <code>CertRefs</code>).
 */
public interface CertIDListType {

	/**
	 * @return Elementos <code>Cert</code> (lista viva: se modifica directamente)
	 */
	public List<CertIDType> getCert();
}
