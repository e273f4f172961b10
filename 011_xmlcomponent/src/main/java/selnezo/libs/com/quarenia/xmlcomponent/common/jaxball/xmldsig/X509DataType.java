package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig;

import java.util.List;

/**
 * Datos X.509 del firmante (<code>ds:X509Data</code>).
 */
public interface X509DataType {

	/**
	 * @return Elementos, en su orden, como <code>JAXBElement</code> de <code>X509IssuerSerial</code>, <code>X509SKI</code>, <code>X509SubjectName</code>, <code>X509Certificate</code>, <code>X509CRL</code> u otros (<code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getX509IssuerSerialOrX509SKIOrX509SubjectName();
}
