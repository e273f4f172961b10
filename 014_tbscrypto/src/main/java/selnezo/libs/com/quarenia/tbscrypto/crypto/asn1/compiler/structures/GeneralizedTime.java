package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures;

import java.util.Date;

/**
 * Valor GeneralizedTime decodificado
 */
public class GeneralizedTime {

	private final Date date;

	/**
	 * @param date Instante representado
	 */
	public GeneralizedTime(Date date) {
		this.date = date == null ? null : new Date(date.getTime());
	}

	/**
	 * @return El instante representado
	 */
	public Date getDate() {
		return date == null ? null : new Date(date.getTime());
	}

	public String toString() {
		return String.valueOf(date);
	}
}
