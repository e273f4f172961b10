/*
 * Supplies the XAdES 1.3.2 details that the XAdESExtractor hooks ask for: the format code, the
 * 1.3.2 namespace, the JAXB time-stamp class, and readers for a time stamp's Include list and Id
 * and for an Include's URI. Each reader checks the object's type first and returns null for any
 * other object, so callers must handle null.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132;

import java.util.List;

import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.IncludeType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.impl.XAdESTimeStampTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor;

/**
 * Extractor de las propiedades de las firmas XAdES 1.3.2.
 */
public class XAdESExtractor132 extends XAdESExtractor {

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getDataType()
	 */
	protected long getDataType() {
		// 10 is the 1.3.2 format code also used by XAdESServer132 and XAdESServerVerifier132;
		// XAdES 1.2.2 uses 5.
		return 10L;
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getNamespace()
	 */
	protected String getNamespace() {
		return XMLConstants.XADES_1_3_2_NAMESPACE;
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getTimeStampClass()
	 */
	protected Class getTimeStampClass() {
		return XAdESTimeStampTypeImpl.class;
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getIncludes(java.lang.Object)
	 */
	protected List getIncludes(Object timeStamp) {
		// Any object that is not an XAdESTimeStampType, such as a DOM element, gives null rather
		// than an empty list.
		return (timeStamp instanceof XAdESTimeStampType) ? ((XAdESTimeStampType) timeStamp).getInclude() : null;
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getIncludeURI(java.lang.Object)
	 */
	protected String getIncludeURI(Object include) {
		return (include instanceof IncludeType) ? ((IncludeType) include).getURI() : null;
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor#getTimeStampId(java.lang.Object)
	 */
	protected String getTimeStampId(Object timeStamp) {
		return (timeStamp instanceof XAdESTimeStampType) ? ((XAdESTimeStampType) timeStamp).getId() : null;
	}
}
