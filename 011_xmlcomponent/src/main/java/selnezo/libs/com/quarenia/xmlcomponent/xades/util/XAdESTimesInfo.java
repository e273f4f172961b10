package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Fechas de una firma XAdES que se re&uacute;nen mientras se verifica: la hora de firma declarada
 * (SigningTime), las fechas de sus sellos de tiempo (de la firma, de tipo X y de archivo) y la fecha de
 * validaci&oacute;n pedida en los par&aacute;metros.
 * <p>
 * Los sellos dan el orden en el que la firma y sus datos de validaci&oacute;n existieron: la hora de
 * firma no puede ser posterior al sello de la firma, ni este a los sellos X, ni estos a los de
 * archivo, que van en el orden en el que se a&ntilde;adieron.
 */
public class XAdESTimesInfo {

	/** Margen (minutos) para la diferencia entre el reloj del firmante y el de la TSA */
	public static final int SIGNING_TIME_MARGIN_MINUTES = 2;

	/** Log */
	private static Log log = UtilLogs.getLog(XAdESTimesInfo.class);

	/** Hora de firma declarada (SigningTime) */
	private Date signingTime;

	/** Fecha del sello de la firma (SignatureTimeStamp) */
	private Date signatureTS;

	/** Fechas de los sellos SigAndRefsTimeStamp (XAdES-X tipo 1) */
	private List sigAndRefsTS = new ArrayList();

	/** Fechas de los sellos RefsOnlyTimeStamp (XAdES-X tipo 2) */
	private List refsOnlyTS = new ArrayList();

	/** Fechas de los sellos de archivo (ArchiveTimeStamp), en el orden del documento */
	private List archiveTS = new ArrayList();

	/** Fecha de validaci&oacute;n indicada en los par&aacute;metros de la verificaci&oacute;n */
	private Date validationTimeInParams;

	/**
	 * @return Hora de firma declarada (SigningTime) o <code>null</code>
	 */
	public Date getSigningTime() {
		return signingTime;
	}

	/**
	 * @param signingTime Hora de firma declarada (SigningTime)
	 */
	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	/**
	 * @return Fecha del sello de la firma o <code>null</code>
	 */
	public Date getSignatureTS() {
		return signatureTS;
	}

	/**
	 * @param signatureTS Fecha del sello de la firma
	 */
	public void setSignatureTS(Date signatureTS) {
		this.signatureTS = signatureTS;
	}

	/**
	 * @return Fechas (<code>Date</code>) de los sellos SigAndRefsTimeStamp
	 */
	public List getSigAndRefsTS() {
		return sigAndRefsTS;
	}

	/**
	 * @return Fechas (<code>Date</code>) de los sellos RefsOnlyTimeStamp
	 */
	public List getRefsOnlyTS() {
		return refsOnlyTS;
	}

	/**
	 * @return Fechas (<code>Date</code>) de los sellos de archivo, en el orden del documento
	 */
	public List getArchiveTS() {
		return archiveTS;
	}

	/**
	 * @param validationTimeInParams Fecha de validaci&oacute;n pedida (<code>null</code> ninguna)
	 */
	public void setValidationTimeInParams(Date validationTimeInParams) {
		this.validationTimeInParams = validationTimeInParams;
	}

	/**
	 * Obtiene la fecha en la que se comprueban los certificados de la firma: la pedida en los
	 * par&aacute;metros o, si no se pidi&oacute; ninguna, la del primer sello de tiempo que prueba que la
	 * firma exist&iacute;a (el de la firma o, sin &eacute;l, el m&aacute;s antiguo de los otros).
	 *
	 * @return Fecha o <code>null</code> para la fecha actual
	 */
	public Date getDateToVerifyWith() {
		if (validationTimeInParams != null)
			return validationTimeInParams;
		if (signatureTS != null)
			return signatureTS;
		Date earliest = earliest(sigAndRefsTS, null);
		earliest = earliest(refsOnlyTS, earliest);
		return earliest(archiveTS, earliest);
	}

	/**
	 * Comprueba que las fechas de la firma siguen el orden en el que se generan: hora de firma (con un
	 * margen de {@link #SIGNING_TIME_MARGIN_MINUTES} minutos para los relojes) &lt;= sello de la firma
	 * &lt;= sellos X &lt;= sellos de archivo, y cada sello de archivo no anterior al que le precede.
	 * Las fechas que faltan no se comprueban.
	 *
	 * @return <code>true</code> si el orden es el correcto
	 */
	public boolean verifyAllTimes() {
		long margin = SIGNING_TIME_MARGIN_MINUTES * 60000L;
		// Fecha mas reciente que ha de preceder a la siguiente comprobada
		Date previous;
		if (signingTime != null && signatureTS != null && signingTime.getTime() > signatureTS.getTime() + margin) {
			log.writeTrace(10, "La hora de firma (" + signingTime + ") es posterior al sello de la firma (" + signatureTS + ")");
			return false;
		}
		previous = signatureTS;
		Date latestX = null;
		List xStamps = new ArrayList(sigAndRefsTS);
		xStamps.addAll(refsOnlyTS);
		for (int i = 0; i < xStamps.size(); i++) {
			Date x = (Date) xStamps.get(i);
			if (x == null)
				continue;
			if (previous != null && x.before(previous)) {
				log.writeTrace(10, "El sello XAdES-X (" + x + ") es anterior al sello de la firma (" + previous + ")");
				return false;
			}
			if (previous == null && signingTime != null && signingTime.getTime() > x.getTime() + margin) {
				log.writeTrace(10, "La hora de firma (" + signingTime + ") es posterior al sello XAdES-X (" + x + ")");
				return false;
			}
			if (latestX == null || x.after(latestX))
				latestX = x;
		}
		if (latestX != null)
			previous = latestX;
		for (int i = 0; i < archiveTS.size(); i++) {
			Date a = (Date) archiveTS.get(i);
			if (a == null)
				continue;
			if (previous != null && a.before(previous)) {
				log.writeTrace(10, "El sello de archivo (" + a + ") es anterior al sello que le precede (" + previous + ")");
				return false;
			}
			if (previous == null && signingTime != null && signingTime.getTime() > a.getTime() + margin) {
				log.writeTrace(10, "La hora de firma (" + signingTime + ") es posterior al sello de archivo (" + a + ")");
				return false;
			}
			previous = a;
		}
		return true;
	}

	/**
	 * La fecha m&aacute;s antigua de una lista y otra fecha.
	 */
	private static Date earliest(List dates, Date other) {
		Date result = other;
		for (int i = 0; i < dates.size(); i++) {
			Date d = (Date) dates.get(i);
			if (d != null && (result == null || d.before(result)))
				result = d;
		}
		return result;
	}
}
