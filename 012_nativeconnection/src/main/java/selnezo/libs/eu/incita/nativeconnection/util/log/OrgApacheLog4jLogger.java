/*
 * Adapts the java.util.logging Logger API to a log4j Logger, so callers that hold a
 * java.util.logging Logger write through log4j. The record, parameter, array and throwable
 * overloads all pass into log(Level, String), which picks the log4j method for the level. Extra
 * arguments are dropped after a warning, and the overridden methods do not use the inherited
 * java.util.logging handlers.
 */
package selnezo.libs.eu.incita.nativeconnection.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class OrgApacheLog4jLogger extends Logger
{

	// -------------
	// GLOBAL
	// -------------

	private org.apache.log4j.Logger objLogger;

	public OrgApacheLog4jLogger
	(
		Class<?> objClass
	)
	{
		// Passes no resource bundle; the wrapped log4j logger is looked up for the same class.
		super
		(
			objClass
			.getName()
			,
			null
		);
		objLogger=org.apache.log4j.Logger.getLogger
		(
			objClass
		);
	}

	protected OrgApacheLog4jLogger
	(
		String name,
		String resourceBundleName
	)
	{
		super
		(
			name,
			resourceBundleName
		);
	}

	/**
	 * Forwards only the level and message; the record's parameters, exception, source and
	 * timestamp are discarded.
	 */
	@Override
	public void log
	(
		LogRecord record
	)
	{
		this.log
		(
			record.getLevel
			(
			),
			record.getMessage
			(
			)
		);
	}

	// Maps java.util.logging levels onto log4j levels
	@Override
	public void log
	(
		Level level,
		String msg
	)
	{
		// Level.OFF logs nothing. Level.equals compares numeric values, so a custom level with
		// value 800 counts as INFO. A value that matches no listed level gets a warning and is
		// then logged as trace. A null level throws NullPointerException here.
		if
		(
			!level.equals
			(
				Level.OFF
			)
		)
		{
			if
			(
				level.equals
				(
					Level.SEVERE
				)
			)
			{
				this.objLogger.error
				(
					msg
				);
			}
			else
			{
				if
				(
					level.equals
					(
						Level.WARNING
					)
				)
				{
					this.objLogger.warn
					(
						msg
					);
				}
				else
				{
					if
					(
						level.equals
						(
							Level.INFO
						)
					)
					{
						this.objLogger.info
						(
							msg
						);
					}
					else
					{
						if
						(
							level.equals
							(
								Level.CONFIG
							)
						||
							level.equals
							(
								Level.FINE
							)
						||
							level.equals
							(
								Level.FINER
							)
						)
						{
							this.objLogger.debug
							(
								msg
							);
						}
						else
						{
							if
							(
								level.equals
								(
									Level.FINEST
								)
							||
								level.equals
								(
									Level.ALL
								)
							)
							{
								this.objLogger.trace
								(
									msg
								);
							}
							else
							{
								this.objLogger.warn
								(
									"Log Level unknown: "+
									level.getName
									(
									)+
									" this level will be ignored and will be use trace level"
								);
								this.objLogger.trace
								(
									msg
								);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void log
	(
		Level level,
		String msg,
		Object param1
	)
	{
		// Warns on each call, then logs msg unformatted, so a placeholder such as {0} appears
		// literally.
		this.objLogger.warn
		(
			"Log method not implemented: log(Level level, String msg, Object param1). param1 will be ignored"
		);
		this.log
		(
			level,
			msg
		);
	}

	@Override
	public void log
	(
		Level level,
		String msg,
		Object[] params
	)
	{
		this.objLogger.warn
		(
			"Log method not implemented: log(Level level, String msg, Object[] params). params will be ignored"
		);
		this.log
		(
			level,
			msg
		);
	}

	@Override
	public void log
	(
		Level level,
		String msg,
		Throwable thrown
	)
	{
		this.objLogger.warn
		(
			"Log method not implemented: log(Level level, String msg, Throwable thrown). thrown will be ignored"
		);
		this.log
		(
			level,
			msg
		);
	}

}
