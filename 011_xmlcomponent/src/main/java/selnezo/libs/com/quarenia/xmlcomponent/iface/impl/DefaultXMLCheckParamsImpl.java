/*
 * Serves as the parameter check that XMLCheckParamsFactory returns when its configuration names no
 * class. Each of the four checks ignores its arguments and builds a fresh ResultInfo with false
 * and two empty strings. No state is read or kept, so instances are interchangeable.
 */
package selnezo.libs.com.quarenia.xmlcomponent.iface.impl;

import java.io.InputStream;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

/**
 * Comprobaci&oacute;n de par&aacute;metros que se usa cuando quien usa el componente no define la
 * suya: no a&ntilde;ade restricciones a las comprobaciones propias del componente.
 */
public class DefaultXMLCheckParamsImpl implements XMLCheckParamsIface {

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface#checkXMLDSigSignatureParams(selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo)
	 */
	public ResultInfo checkXMLDSigSignatureParams(ParamsSignXMLInfo params) {
		// params is never read, so a null argument passes without error; a new result object is
		// built on every call.
		return new ResultInfo(false, "", "");
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface#checkXMLDSigVerifyParams(selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo)
	 */
	public ResultInfo checkXMLDSigVerifyParams(ParamsVerifyXmlInfo params) {
		// Same fixed result as the signature check; no verify parameter is inspected.
		return new ResultInfo(false, "", "");
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface#checkXAdESSignatureParams(selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo, java.io.InputStream, java.io.InputStream)
	 */
	public ResultInfo checkXAdESSignatureParams(ParamsSignXAdESInfo params, InputStream data, InputStream signedData) {
		// Neither stream is read or closed here, so their position and closing stay with the
		// caller.
		return new ResultInfo(false, "", "");
	}

	/*
	 * @see selnezo.libs.com.quarenia.xmlcomponent.iface.XMLCheckParamsIface#checkXAdESVerifyParams(selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo)
	 */
	public ResultInfo checkXAdESVerifyParams(ParamsVerifyXAdESInfo params) {
		// Returns the same fixed result as the other three checks, whatever params holds.
		return new ResultInfo(false, "", "");
	}
}
