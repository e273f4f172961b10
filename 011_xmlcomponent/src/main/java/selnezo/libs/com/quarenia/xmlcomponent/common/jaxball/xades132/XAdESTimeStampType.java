package selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132;

import java.util.List;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.CanonicalizationMethodType;

/**
 * Sello de tiempo XAdES (<code>SignatureTimeStamp</code>, <code>SigAndRefsTimeStamp</code>, <code>RefsOnlyTimeStamp</code>, <code>ArchiveTimeStamp</code>, ...).
 */
public interface XAdESTimeStampType {

	/**
	 * @return Elementos <code>Include</code> (lista viva: se modifica directamente)
	 */
	public List<IncludeType> getInclude();

	/**
	 * @return Elemento <code>ds:CanonicalizationMethod</code>
	 */
	public CanonicalizationMethodType getCanonicalizationMethod();

	/**
	 * @return Elementos, en su orden: <code>EncapsulatedTimeStamp</code> (EncapsulatedPKIDataType), <code>XMLTimeStamp</code> (AnyType)
	 */
	public List<Object> getEncapsulatedTimeStampOrXMLTimeStamp();

	/**
	 * @return Atributo <code>Id</code>
	 */
	public String getId();
}
