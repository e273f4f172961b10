package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;

/**
 * Respuesta OCSP sobre un certificado (SingleResponse de RFC 6960)
 */
public class SingleResponse {

	private final Date nextUpdate;

	/**
	 * @param response Respuesta decodificada
	 * @throws ParseException si alguna fecha no es valida
	 */
	public SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse response) throws ParseException {
		DERGeneralizedTime next = response.getNextUpdate();
		this.nextUpdate = next == null ? null : next.getDate();
	}

	/**
	 * @return Fecha a partir de la que hay informacion mas reciente, o null si no se indica
	 */
	public Date getNextUpdate() {
		return nextUpdate == null ? null : new Date(nextUpdate.getTime());
	}
}
