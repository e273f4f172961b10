package selnezo.libs.eu.incita.nativeconnection.util;

import java.util.Base64;

/**
 * Base64 encoding (RFC 4648 standard alphabet, padded) on a single line, as
 * needed for HTTP header values (Authorization, Proxy-Authorization).
 */
public class BASE64Encoder
{

	/**
	 * @param abData bytes to encode
	 * @return Base64 text without line breaks
	 */
	public static String encode
	(
		byte[] abData
	)
	{
		return Base64.getEncoder
		(
		).encodeToString
		(
			abData
		);
	}

}
