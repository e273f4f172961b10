package selnezo.libs.eu.incita.nativeconnection.bean;

import selnezo.libs.eu.incita.nativeconnection.util.Constants;

/**
 * It is a bean for transport information used in a HTTPS/HTTP connection
 *
 */
public class HTTPResponseBean {

	// HTTP Code
	private Integer iResponseCode = null;
	// HTTP Message
	private String sResponseMessage = null;
	// HTTP / Header Location
	private String sHeaderLocation = null;
	// HTTP / Header Content-Length
	private Integer iHeaderContentLength = null;
	// HTTP / Header Content-Encoding (gzip, compress or x-gzip)
	private String sHeaderContentEncoding = null;
	// HTTP / Header Content-Type
	private String sHeaderContentType = null;
	// Body Response Content
	private byte[] abBodyContent = null;

	/**
	 * Default constructor. Construct and initialize
	 */
	public HTTPResponseBean() {
		// Nothing is set here beyond the field declarations, so every field stays null until its
		// setter runs.
		super();
  }

	/**
	 * It gets the HTTP Response Code
	 * @return The HTTP Response Code
	 */
	public Integer getResponseCode() {
      return this.iResponseCode;
  }
	/**
	 * It sets the HTTP Response Code
	 * @param iResponseCode The HTTP Response Code
	 */
	public void setResponseCode(final Integer iResponseCode) {
		this.iResponseCode = iResponseCode;
  }

	/**
	 * It gets the HTTP Response Message
	 * @return The HTTP Response Message
	 */
	public String getResponseMessage() {
      return this.sResponseMessage;
  }
	/**
	 * It sets the HTTP Response Message
	 * @param sResponseMessage The HTTP Response Message
	 */
	public void setResponseMessage(final String sResponseMessage) {
		this.sResponseMessage = sResponseMessage;
  }

	/**
	 * It gets the HTTP Header Response Location
	 * @return The HTTP Header Response Location
	 */
	public String getHeaderLocation() {
      return this.sHeaderLocation;
  }
	/**
	 * It sets the HTTP Header Response Location
	 * @param sHeaderLocation The HTTP Header Response Location
	 */
	public void setHeaderLocation(final String sHeaderLocation) {
		this.sHeaderLocation = sHeaderLocation;
  }

	/**
	 * It gets the HTTP Header Response Content-Length
	 * @return The HTTP Header Response Content-Length
	 */
	public Integer getHeaderContentLength() {
      return this.iHeaderContentLength;
  }
	/**
	 * It sets the HTTP Header Response Content-Length
	 * @param iHeaderContentLength The HTTP Header Response Content-Length
	 */
	public void setHeaderContentLength(final Integer iHeaderContentLength) {
		this.iHeaderContentLength = iHeaderContentLength;
  }

	/**
	 * It gets the HTTP Header Response Content-Encoding
	 * @return The HTTP Header Response Content-Encoding
	 */
	public String getHeaderContentEncoding() {
      return this.sHeaderContentEncoding;
  }
	/**
	 * It sets the HTTP Header Response Content-Encoding
	 * @param sHeaderContentEncoding The HTTP Header Response Content-Encoding
	 */
	public void setHeaderContentEncoding(final String sHeaderContentEncoding) {
		this.sHeaderContentEncoding = sHeaderContentEncoding;
  }

	/**
	 * It gets the HTTP Header Response Content-Type
	 * @return The HTTP Header Response Content-Type
	 */
	public String getHeaderContentType() {
      return this.sHeaderContentType;
  }
	/**
	 * It sets the HTTP Header Response Content-Type
	 * @param sHeaderContentType The HTTP Header Response Content-Type
	 */
	public void setHeaderContentType(final String sHeaderContentType) {
		this.sHeaderContentType = sHeaderContentType;
  }

	/**
	 * It gets the HTTP Response Body Content
	 * @return The HTTP Response Body Content
	 */
	public byte[] getBodyContent() {
      return this.abBodyContent;
  }
	/**
	 * It sets the HTTP Response Body Content
	 * @param abBodyContent The HTTP Response Body Content
	 */
	public void setBodyContent(final byte[] abBodyContent) {
		this.abBodyContent = abBodyContent;
  }

	/**
	 * It gets a string contains the content of this bean
	 * @return A string contains the content of this bean
	 */
  @Override
	public String toString () {

		// A null body and an empty body both print as length 0.
		int iBodyContentLength;
		if (this.abBodyContent == null) {
			iBodyContentLength = 0;
		} else {
			iBodyContentLength = this.abBodyContent.length;
		}

		String sToString = "";

		// The code is an Integer, so null means none has been set, and it prints as "null".
		sToString += "ResponseCode: " + this.iResponseCode + Constants.LINE_SEPARATOR;
		sToString += "ResponseMessage: " + this.sResponseMessage + Constants.LINE_SEPARATOR;

		sToString += "HeaderLocation: " + this.sHeaderLocation + Constants.LINE_SEPARATOR;
		// Content-Length is printed as stored and is not compared with the body length below; null
		// prints as "null".
		sToString += "HeaderContentLength: " + this.iHeaderContentLength + Constants.LINE_SEPARATOR;
		sToString += "HeaderContentEncoding: " + this.sHeaderContentEncoding + Constants.LINE_SEPARATOR;
		sToString += "HeaderContentType: " + this.sHeaderContentType + Constants.LINE_SEPARATOR;

		// The last entry has no trailing line separator.
		sToString += "BodyContent(length): " + iBodyContentLength;

		return sToString;
	}
}
