package selnezo.libs.com.quarenia.commoncomponent.util.comparators;

import java.util.Comparator;
import java.util.Date;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;

/**
 * Ordena sellos de una firma por su fecha de generaci&oacute;n, del m&aacute;s antiguo al m&aacute;s
 * reciente. Los sellos sin fecha (y los elementos nulos) quedan al final.
 */
public class SignatureStampInfoComparatorByDate implements Comparator {

	public int compare(Object o1, Object o2) {
		Date d1 = getDate(o1);
		Date d2 = getDate(o2);
		if (d1 == null && d2 == null)
			return (o1 == null ? 1 : 0) - (o2 == null ? 1 : 0);
		if (d1 == null)
			return 1;
		if (d2 == null)
			return -1;
		return d1.compareTo(d2);
	}

	/**
	 * Fecha de generaci&oacute;n del sello o <code>null</code>.
	 */
	private static Date getDate(Object o) {
		if (!(o instanceof SignatureStampInfo))
			return null;
		SignatureStampInfo stamp = (SignatureStampInfo) o;
		if (stamp.getResultVerifyTimeStampInfo() == null || stamp.getResultVerifyTimeStampInfo().getTimeStampInfo() == null)
			return null;
		return stamp.getResultVerifyTimeStampInfo().getTimeStampInfo().getTimeStampGenerationDate();
	}
}
