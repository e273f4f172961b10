/*
 * Builds a multi-line text summary of an X.509 certificate: subject, issuer, serial number and
 * validity start and end, one field per line.
 */
package selnezo.libs.eu.incita.nativeconnection.util;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

public class UtilCertificate
{

	public UtilCertificate
	(
	)
	{
	}

	public static String getBasicInfoFromCertificate
	(
		X509Certificate objX509Certificate
	)
	{
		// Fields are joined with the platform separator, with none at the end. The serial is
		// printed in base 16, so 255 becomes ff. The line labelled Current date shows
		// getNotBefore, and both dates use the default time zone.
		return
		(
			"Subject: "+
			objX509Certificate.getSubjectDN
			(
			).getName
			(
			)+
			Constants.LINE_SEPARATOR+
			"Issuer: "+
			objX509Certificate.getIssuerDN
			(
			).getName
			(
			)+
			Constants.LINE_SEPARATOR+
			"SerialNumber: "+
			objX509Certificate.getSerialNumber
			(
			).toString
			(
				16
			)+
			Constants.LINE_SEPARATOR+
			"Current date: "+
			new SimpleDateFormat
			(
				"dd/MM/yyyy HH:mm:ss"
			).format
			(
				objX509Certificate.getNotBefore
				(
				)
			)+
			Constants.LINE_SEPARATOR+
			"Expiration date: "+
			new SimpleDateFormat
			(
				"dd/MM/yyyy HH:mm:ss"
			).format
			(
				objX509Certificate.getNotAfter
				(
				)
			)
		);
	}

}
