package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

/**
 * Certificados de la cadena (<code>CertificateValues</code>).
 */
public interface CertificateValuesType {

	/**
	 * @return Elementos, en su orden: <code>EncapsulatedX509Certificate</code> (EncapsulatedPKIDataType), <code>OtherCertificate</code> (AnyType)
	 */
	public List<Object> getEncapsulatedX509CertificateOrOtherCertificate();
}
