/*
 * Chooses which logging backend the library's loggers use. initialize stores the choice in the
 * static sLoggerName, which each later getLogger call reads, so it should run before loggers are
 * created; loggers created earlier keep their backend. logInRawFormatToLogInPrettyFormat works on
 * its own and draws a '#' box around multi-line text.
 */
package selnezo.libs.eu.incita.nativeconnection.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

import selnezo.libs.eu.incita.nativeconnection.util.Constants;
import selnezo.libs.eu.incita.nativeconnection.util.UtilException;

public class Log
{

	// -------------
	// GLOBAL
	// -------------

	private static final String JAVA_UTIL_LOGGING_LOGGER="java.util.logging.Logger";

	private static final String ORG_APACHE_LOG4J_LOGGER="org.apache.log4j.Logger";

	private static final String NATIVECONNECTION_LOG_IMPL_ADAPTER_ORG_APACHE_LOG4J_LOGGER="selnezo.libs.eu.incita.nativeconnection.util.log.OrgApacheLog4jLogger";

	/**
	 * Defaults to java.util.logging when initialize is never called.
	 */
	private static String sLoggerName=Log.JAVA_UTIL_LOGGING_LOGGER;

	public Log
	(
	)
	{
	}

	public static void initialize
	(
		String sLoggerName
	)
	{
		// Null or empty resets the choice to java.util.logging. Only the two exact class names are
		// accepted; any other name throws and leaves the previous choice unchanged.
		if
		(
			sLoggerName!=null&&!sLoggerName.equals
			(
				""
			)
		)
		{
			if
			(
				sLoggerName.equals
				(
					Log.JAVA_UTIL_LOGGING_LOGGER
				)
			)
			{
				Log.sLoggerName=sLoggerName;
			}
			else
			{
				if
				(
					sLoggerName.equals
					(
						Log.ORG_APACHE_LOG4J_LOGGER
					)
				)
				{
					Log.sLoggerName=sLoggerName;
				}
				else
				{
					throw new IllegalArgumentException
					(
						"IllegalArgument: LoggerName = "+
						sLoggerName+
						" (LoggerName must be: "+
						Log.JAVA_UTIL_LOGGING_LOGGER+
						" or "+
						Log.ORG_APACHE_LOG4J_LOGGER+
						")"
					);
				}
			}
		}
		else
		{
			Log.sLoggerName=Log.JAVA_UTIL_LOGGING_LOGGER;
		}
	}

	public static Logger getLogger
	(
		Class<?> objClass
	)
	{
		Logger objLogger;

		// Catching Throwable also covers errors such as NoClassDefFoundError while creating the
		// log4j adapter, so the call falls back to java.util.logging with a stack-trace warning
		// instead of failing.
		try
		{
			//CHECK_LOGGER
			if
			(
				sLoggerName.equals
				(
					Log.JAVA_UTIL_LOGGING_LOGGER
				)
			)
			{
				objLogger=Logger.getLogger
				(
					objClass
					.getName()
				);
			}
			else
			{
				if
				(
					sLoggerName.equals
					(
						Log.ORG_APACHE_LOG4J_LOGGER
					)
				)
				{
					objLogger=new OrgApacheLog4jLogger
					(
						objClass
					);
				}
				else
				{
					objLogger=Logger.getLogger
					(
						objClass
						.getName()
					);
				}
			}
		}
		catch
		(
			Throwable objThrowable
		)
		{
			// Fall back to java.util.logging if the configured logger cannot be created
			objLogger=Logger.getLogger
			(
				objClass
				.getName()
			);

			objLogger.log
			(
				Level.WARNING,
				UtilException.getStackTrace
				(
					objThrowable
				)
			);
		}

		return objLogger;
	}

	public static String logInRawFormatToLogInPrettyFormat
	(
		String sLogInRawFormat
	)
	{
		String sLogInPrettyFormat="";

		// split treats the separator as a regular expression and drops trailing empty strings, so
		// a trailing newline adds no boxed row.
		String[] asLines=sLogInRawFormat.split
		(
			Constants.LINE_SEPARATOR
		);

		// Each line is padded to the longest one. Border rows are that length plus 8 '#', which
		// matches the '### ' prefix and ' ###' suffix. For lines ab and abcd, the rows are 12
		// characters wide, such as '### ab   ###'.
		int iBiggestLenght=0;
		for
		(
			int iLine=0;
			iLine<asLines.length;
			iLine++
		)
		{
			if
			(
				asLines[iLine].length
				(
				)>iBiggestLenght
			)
			{
				iBiggestLenght=asLines[iLine].length
				(
				);
			}
		}

		String sHorizontalSeparatorLine="########";
		String sHorizontalWhiteLine="";
		for
		(
			int iLine=0;
			iLine<iBiggestLenght;
			iLine++
		)
		{
			sHorizontalSeparatorLine+="#";
			sHorizontalWhiteLine+=" ";
		}
		// Two border rows frame the content above and two below; the final row has no trailing
		// separator.
		sLogInPrettyFormat+=sHorizontalSeparatorLine+Constants.LINE_SEPARATOR;
		sLogInPrettyFormat+=sHorizontalSeparatorLine+Constants.LINE_SEPARATOR;
		for
		(
			int iLine=0;
			iLine<asLines.length;
			iLine++
		)
		{
			sLogInPrettyFormat+="### "+asLines[iLine]+sHorizontalWhiteLine.subSequence
			(
				0,
				sHorizontalWhiteLine.length
				(
				)-asLines[iLine].length
				(
				)
			)+" ###"+Constants.LINE_SEPARATOR;
		}
		sLogInPrettyFormat+=sHorizontalSeparatorLine+Constants.LINE_SEPARATOR;
		sLogInPrettyFormat+=sHorizontalSeparatorLine;

		return sLogInPrettyFormat;
	}

}
