package selnezo.libs.com.quarenia.commoncomponent.iface;

import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultGenerateTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;

/**
 * Motor de sellos de tiempo (RFC 3161).
 */
public interface TimeStampEngineIface {

	/**
	 * Solicita un sello de tiempo sobre unos datos a la TSA.
	 *
	 * @param params Datos a sellar y opciones de la petici&oacute;n
	 * @return Sello obtenido (Base64) y su verificaci&oacute;n; los errores se informan en el <code>ResultInfo</code>
	 */
	public ResultGenerateTimeStampInfo generateTimeStampS(ParamsGenerateTimeStampInfo params);

	/**
	 * Verifica un sello de tiempo.
	 *
	 * @param params Sello (Base64) y opciones de la verificaci&oacute;n
	 * @return Resultado de la verificaci&oacute;n y datos del sello; los errores se informan en el <code>ResultInfo</code>
	 */
	public ResultVerifyTimeStampInfo verifyTimeStampS(ParamsVerifyTimeStampInfo params);
}
