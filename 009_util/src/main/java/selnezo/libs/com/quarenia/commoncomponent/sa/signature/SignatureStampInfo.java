package selnezo.libs.com.quarenia.commoncomponent.sa.signature;

import java.util.Date;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;

/**
 * Sello de tiempo de una firma.
 */
public class SignatureStampInfo {

	/** Verificaci&oacute;n del sello */
	private ResultVerifyTimeStampInfo resultVerifyTimeStampInfo;

	/** Tipo del sello (p.ej. XADES-T, XADES-A, XMLDSIG_WITH_TIMESTAMP) */
	private String tipo;

	/** Orden del sello en la firma */
	private Integer order;

	/** Fecha de caducidad del sello */
	private Date caducity;

	/**
	 * Constructor. La caducidad del sello es la del certificado de la TSA.
	 *
	 * @param resultVerifyTimeStampInfo Verificaci&oacute;n del sello
	 */
	public SignatureStampInfo(ResultVerifyTimeStampInfo resultVerifyTimeStampInfo) {
		this.resultVerifyTimeStampInfo = resultVerifyTimeStampInfo;
		this.caducity = Util.calculaCaducidadSello(resultVerifyTimeStampInfo);
	}

	/**
	 * @return Verificaci&oacute;n del sello
	 */
	public ResultVerifyTimeStampInfo getResultVerifyTimeStampInfo() {
		return resultVerifyTimeStampInfo;
	}

	/**
	 * @param resultVerifyTimeStampInfo Verificaci&oacute;n del sello
	 */
	public void setResultVerifyTimeStampInfo(ResultVerifyTimeStampInfo resultVerifyTimeStampInfo) {
		this.resultVerifyTimeStampInfo = resultVerifyTimeStampInfo;
	}

	/**
	 * @return Tipo del sello (p.ej. XADES-T, XADES-A, XMLDSIG_WITH_TIMESTAMP)
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * @param tipo Tipo del sello (p.ej. XADES-T, XADES-A, XMLDSIG_WITH_TIMESTAMP)
	 */
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * @return Orden del sello en la firma
	 */
	public Integer getOrder() {
		return order;
	}

	/**
	 * @param order Orden del sello en la firma
	 */
	public void setOrder(Integer order) {
		this.order = order;
	}

	/**
	 * @return Fecha de caducidad del sello
	 */
	public Date getCaducity() {
		return caducity;
	}

	/**
	 * @param caducity Fecha de caducidad del sello
	 */
	public void setCaducity(Date caducity) {
		this.caducity = caducity;
	}
}
