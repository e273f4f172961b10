/*
 * Turns a throwable's printed stack trace, including causes, into a String by printing it through
 * a PrintWriter onto an in-memory StringWriter.
 */
package selnezo.libs.eu.incita.nativeconnection.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UtilException
{

	public UtilException
	(
	)
	{
	}

	public static String getStackTrace
	(
		Throwable objThrowable
	)
	{
		StringWriter objStringWriter = new StringWriter
		(
		);
		objThrowable.printStackTrace
		(
			new PrintWriter
			(
				objStringWriter
			)
		);

		return objStringWriter.toString
		(
		);
	}

}
