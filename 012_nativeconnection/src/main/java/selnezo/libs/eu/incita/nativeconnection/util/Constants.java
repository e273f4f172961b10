/*
 * Holds shared constants: the platform line separator, HTTP method and protocol names, and enums
 * whose toString gives the exact header names and values to send or read.
 */
package selnezo.libs.eu.incita.nativeconnection.util;

public class Constants
{

	// -------------
	// GLOBAL
	// -------------

	public final static String LINE_SEPARATOR = System.getProperty
	(
		"line.separator"
	);

	// -------------
	// HTTP
	// -------------

	public enum HttpMethod{ GET, POST, PUT, DELETE };

	public enum HttpProtocol{ http, https };

	/**
	 * Java identifiers cannot contain '-', so each constant stores the literal header text in
	 * sName and toString returns it; for example, Accept_Encoding prints as Accept-Encoding.
	 */
	public enum HttpPropertyKeys
	{
		//REQUEST
		Accept
		("Accept"),
		Accept_Encoding
		("Accept-Encoding"),
		Authorization
		("Authorization"),
		Basic
		("Basic"),
		Digest
		("Digest"),
		Content_Type
		("Content-Type"),
		Proxy_Authorization
		("Proxy-Authorization"),
		User_Agent
		("User-Agent"),
		//RESPONSE
		Location
		("Location");

		private final String sName;

		private HttpPropertyKeys
		(
			String sName
		)
		{
			this.sName = sName;
		}

		@Override
		public String toString
		(
		)
		{
			return this.sName;
		}

	}

	public enum HttpPropertyValues
	{
		//REQUEST
		gzip
		("gzip"),
		/**
		 * Works like HttpPropertyKeys: x_gzip.toString() gives x-gzip.
		 */
		x_gzip
		("x-gzip"),
		Mozilla_4_0_compatible_MSIE_6_0_Windows_XP
		("Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)"),
		//RESPONSE
		charset
		("charset");

		private final String sName;

		private HttpPropertyValues
		(
			String sName
		)
		{
			this.sName = sName;
		}

		@Override
		public String toString
		(
		)
		{
			return this.sName;
		}

	}

}
