package selnezo.libs.com.quarenia.xmlcomponent.iface;

import java.io.InputStream;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;

/**
 * Comprobaci&oacute;n de los par&aacute;metros de las operaciones definida por quien usa el componente.
 * Se llama antes de las comprobaciones propias del componente; un resultado con error detiene
 * la operaci&oacute;n con ese resultado. La implementaci&oacute;n se configura en las properties del
 * componente ({@link selnezo.libs.com.quarenia.xmlcomponent.iface.factory.XMLCheckParamsFactory}).
 */
public interface XMLCheckParamsIface {

	/**
	 * Comprueba los par&aacute;metros de una firma XMLDSig.
	 *
	 * @param params Par&aacute;metros de la firma
	 * @return Resultado de la comprobaci&oacute;n
	 * @throws Exception Si no se puede realizar la comprobaci&oacute;n
	 */
	public ResultInfo checkXMLDSigSignatureParams(ParamsSignXMLInfo params) throws Exception;

	/**
	 * Comprueba los par&aacute;metros de una verificaci&oacute;n XMLDSig.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @return Resultado de la comprobaci&oacute;n
	 * @throws Exception Si no se puede realizar la comprobaci&oacute;n
	 */
	public ResultInfo checkXMLDSigVerifyParams(ParamsVerifyXmlInfo params) throws Exception;

	/**
	 * Comprueba los par&aacute;metros de una firma XAdES. Los streams no se deben consumir: el
	 * componente los lee despu&eacute;s.
	 *
	 * @param params Par&aacute;metros de la firma
	 * @param data Datos a firmar (puede ser <code>null</code>)
	 * @param signedData Documento firmado al que se a&ntilde;ade la firma (puede ser <code>null</code>)
	 * @return Resultado de la comprobaci&oacute;n
	 * @throws Exception Si no se puede realizar la comprobaci&oacute;n
	 */
	public ResultInfo checkXAdESSignatureParams(ParamsSignXAdESInfo params, InputStream data, InputStream signedData) throws Exception;

	/**
	 * Comprueba los par&aacute;metros de una verificaci&oacute;n XAdES.
	 *
	 * @param params Par&aacute;metros de la verificaci&oacute;n
	 * @return Resultado de la comprobaci&oacute;n
	 * @throws Exception Si no se puede realizar la comprobaci&oacute;n
	 */
	public ResultInfo checkXAdESVerifyParams(ParamsVerifyXAdESInfo params) throws Exception;
}
