package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades122;

import java.util.List;

/**
 * Propiedades no firmadas de la firma (<code>UnsignedSignatureProperties</code>): contrafirmas, sellos de tiempo, referencias y valores de validaci&oacute;n, en el orden en que se a&ntilde;aden.
 */
public interface UnsignedSignaturePropertiesType {

	/**
	 * @return Elementos, en su orden, como <code>JAXBElement</code> de <code>CounterSignature</code>, <code>SignatureTimeStamp</code>, <code>CompleteCertificateRefs</code>, <code>CompleteRevocationRefs</code>, <code>AttributeCertificateRefs</code>, <code>AttributeRevocationRefs</code>, <code>SigAndRefsTimeStamp</code>, <code>RefsOnlyTimeStamp</code>, <code>CertificateValues</code>, <code>RevocationValues</code>, <code>AttrAuthoritiesCertValues</code>, <code>AttributeRevocationValues</code>, <code>ArchiveTimeStamp</code> u otros (<code>org.w3c.dom.Element</code>)
	 */
	public List<Object> getCounterSignatureOrSignatureTimeStampOrCompleteCertificateRefs();
}
