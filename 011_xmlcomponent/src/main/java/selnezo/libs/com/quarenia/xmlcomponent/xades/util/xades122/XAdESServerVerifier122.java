package selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.TimeStampWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServerVerifier132;

/**
 * Comprobaciones de los niveles de una firma XAdES 1.2.2 (BES, EPES, C, XL y sellos de archivo): las
 * de {@link XAdESServerVerifier132} con el espacio de nombres de XAdES 1.2.2
 * (<code>http://uri.etsi.org/01903/v1.2.2#</code>), cuyos elementos tienen los mismos nombres.
 */
public class XAdESServerVerifier122 {

	/** Formato XAdES 1.2.2 */
	private static final long XADES_1_2_2 = 5L;

	/**
	 * Comprueba las propiedades XAdES-BES de una firma.
	 *
	 * @see XAdESServerVerifier132#verifyXadesBes(SignatureType, Boolean, int, X509Certificate, Date, SignedDoc, Boolean)
	 */
	public static ResultInfo verifyXadesBes(SignatureType sig, Boolean verifyTimeStamp, int signerIndex, X509Certificate signerCert,
			Date validationDate, SignedDoc sigDoc, Boolean disableSigningTimeCheck) {
		return XAdESServerVerifier132.verifyXadesBes(XADES_1_2_2, sig, verifyTimeStamp, signerIndex, signerCert, validationDate, sigDoc,
				disableSigningTimeCheck);
	}

	/**
	 * Comprueba la pol&iacute;tica de una firma XAdES-EPES.
	 *
	 * @see XAdESServerVerifier132#verifyXadesEPES(SignatureType, String)
	 */
	public static boolean verifyXadesEPES(SignatureType sig, String encoding) {
		return XAdESServerVerifier132.verifyXadesEPES(XADES_1_2_2, sig, encoding);
	}

	/**
	 * Comprueba las referencias a los datos de validaci&oacute;n (XAdES-C).
	 *
	 * @see XAdESServerVerifier132#verifyXadesC(SignatureType, List, SignedDoc)
	 */
	public static boolean verifyXadesC(SignatureType sig, List completePath, SignedDoc sigDoc) {
		return XAdESServerVerifier132.verifyXadesC(XADES_1_2_2, sig, completePath, sigDoc);
	}

	/**
	 * Comprueba los datos de validaci&oacute;n (XAdES-XL).
	 *
	 * @see XAdESServerVerifier132#verifyXadesXL(SignatureType, SignedDoc)
	 */
	public static ResultInfo verifyXadesXL(SignatureType sig, SignedDoc sigDoc) {
		return XAdESServerVerifier132.verifyXadesXL(XADES_1_2_2, sig, sigDoc);
	}

	/**
	 * Verifica un sello de archivo (ArchiveTimeStamp) de una firma.
	 *
	 * @see XAdESServerVerifier132#verifyArchiveTimeStamp(int, Object, SignedDoc, boolean)
	 */
	public static ResultVerifyTimeStampInfo verifyArchiveTimeStamp(int signerIndex, Object timeStamp, SignedDoc sigDoc, boolean checkTimeStamp) {
		return TimeStampWrapper.verifyTimeStamp(TimeStampWrapper.ARCHIVE_TIME_STAMP, timeStamp, sigDoc, signerIndex, XADES_1_2_2, checkTimeStamp);
	}
}
