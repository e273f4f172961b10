package selnezo.libs.com.quarenia.commoncomponent.sa.x509validator;

import java.util.Date;

/**
 * Respuesta de revocaci&oacute;n de un certificado.
 */
public class RevocationResponseInfo {

	/** Estado: 0 v&aacute;lido, 1 revocado, 2 desconocido */
	private Integer status;

	/** Origen de la respuesta (CRL u OCSP) */
	private String source;

	/** Fecha de la respuesta */
	private Date thisUpdate;

	/** Fecha de la siguiente actualizaci&oacute;n */
	private Date nextUpdate;

	/** Fecha de revocaci&oacute;n */
	private Date revocationDate;

	/**
	 * @return Estado: 0 v&aacute;lido, 1 revocado, 2 desconocido
	 */
	public Integer getStatus() {
		return status;
	}

	/**
	 * @param status Estado: 0 v&aacute;lido, 1 revocado, 2 desconocido
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}

	/**
	 * @return Origen de la respuesta (CRL u OCSP)
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source Origen de la respuesta (CRL u OCSP)
	 */
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * @return Fecha de la respuesta
	 */
	public Date getThisUpdate() {
		return thisUpdate;
	}

	/**
	 * @param thisUpdate Fecha de la respuesta
	 */
	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	/**
	 * @return Fecha de la siguiente actualizaci&oacute;n
	 */
	public Date getNextUpdate() {
		return nextUpdate;
	}

	/**
	 * @param nextUpdate Fecha de la siguiente actualizaci&oacute;n
	 */
	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	/**
	 * @return Fecha de revocaci&oacute;n
	 */
	public Date getRevocationDate() {
		return revocationDate;
	}

	/**
	 * @param revocationDate Fecha de revocaci&oacute;n
	 */
	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}
}
