package selnezo.libs.eu.incita.nativeconnection.bean;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import selnezo.libs.eu.incita.nativeconnection.util.Constants;

/**
 * It is a bean for transport information used in a HTTPS/HTTP connection
 *
 */
public class HTTPRequestBean {

	// URL
	private String sURL = null;

	/**
	 * Set a specified timeout value, in milliseconds, to be used when opening a communications link to the resource referenced by
	 * this URLConnection
	 */
	private Integer iConnectTimeout = 0;

	/**
	 * Sets the read timeout to a specified timeout, in milliseconds. A non-zero value specifies the timeout when reading from
	 * Input stream when a connection is established to a resource. If the timeout expires before there is data available for read,
	 * a java.net.SocketTimeoutException is raised. A timeout of zero is interpreted as an infinite timeout. Defaults to 0.
	 */
	private Integer iReadTimeout = 0;

	/**
	 * Sets the value of the allowUserInteraction field for this URLConnection.
	 */
	private boolean bAllowUserInteraction = false;

	/**
	 * Sets whether or not a resource is used for caching to this URL connection.
	 */
	private boolean bUseCaches = false;

	/**
	 * Stores HTTP property keys and values to be stored and used in the connection
	 */
	private Hashtable<String, String> objHashtableHttpPropertyKeysValues =
			new Hashtable<String, String>();

	// SOCKS Proxy or HTTP Proxy(Proxy Host and Proxy Port provides socket address)
	private boolean bUseProxy;
	/**
	 * Host and port stay null until set and are not checked against the proxy flag; toString
	 * prints whatever is held.
	 */
	private String sProxyHost;
	private Integer iProxyPort;

	// Proxy Authentication (valid for Socks Proxy or HTTP Proxy)
	private boolean bUseProxyAuthentication;
	private String sProxyAuthenticationUser;
	private String sProxyAuthenticationPassword;

	// HTTP Basic or Digest Authentication
	private boolean bUseHttpBasicAuthentication;
	/**
	 * Basic and Digest are separate flags, and this bean does not keep them exclusive. Both may be
	 * true at once, and they share the one user and password below.
	 */
	private boolean bUseHttpDigestAuthentication;
	private String sHttpBasicOrDigestAuthenticationUser;
	private String sHttpBasicOrDigestAuthenticationPassword;

	// Native->OverrideXXXX->OptionXXXX
	private boolean bUseNativeOverrideSSLClientAuthentication;
	// Native->OverrideXXXX->X509KeyManager->KeyStoreXXXX
	private KeyStore objKeyStoreSSLClient;
	private char[] acKeyStoreSSLClientPassword;

	// Native->OverrideXXXX->OptionXXXX
	private boolean bUseNativeOverrideValiditySSLServerCertificates;
	private boolean bCheckCaducitySSLServerCertificates;
	/**
	 * Null by default. toString prints it in day/month/year form or as "null".
	 */
	private Date objDateToCheckCaducitySSLServerCertificates;
	private boolean bCheckValiditySSLServerCertificates;
	private X509Certificate[] aobjX509CertificatesToCheckValidityFromSSLServerCertificates;
	private boolean bCheckRevocationSSLServerCertificates;

	// Native->OverrideXXXX->OptionXXXX
	private boolean bUseNativeOverrideCheckSSLHostname;
	private boolean bCheckSSLHostname;

	// POST Request Content
	private byte[] abPOSTRequestContent;
	private String sPOSTRequestContentType;
	private String sPOSTRequestContentCharset;

	/**
	 * Default constructor. Construct and initialize
	 */
	public HTTPRequestBean() {
		// The three default headers are in place before any setter runs. Putting an entry into the
		// returned table adds or overwrites a header, while setHttpPropertyKeysValues replaces all
		// of them. Accept-Encoding is the two constants joined by a comma with no space. Every
		// other option starts off or null.
		super();
		// Initialization of HttpPropertyKeysValues fields
		// In this case by default Accept: */*
		this.objHashtableHttpPropertyKeysValues.put (Constants.HttpPropertyKeys.Accept.toString (),
          "*/*");
		// By default the gzip and x-gzip encodings are accepted
		this.objHashtableHttpPropertyKeysValues.put (Constants.HttpPropertyKeys.Accept_Encoding.toString (),
          Constants.HttpPropertyValues.gzip.toString () + "," + Constants.HttpPropertyValues.x_gzip.toString ());
		// In this case by default User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)
		this.objHashtableHttpPropertyKeysValues.put (Constants.HttpPropertyKeys.User_Agent.toString (),
          Constants.HttpPropertyValues.Mozilla_4_0_compatible_MSIE_6_0_Windows_XP.toString ());

		// Proxy
		this.bUseProxy = false;
		this.sProxyHost = null;
		this.iProxyPort = null;

		// Proxy Authentication (valid for Socks Proxy or HTTP Proxy)
		this.bUseProxyAuthentication = false;
		this.sProxyAuthenticationUser = null;
		this.sProxyAuthenticationPassword = null;

		// HTTP Basic or Digest Authentication
		this.bUseHttpBasicAuthentication = false;
		this.bUseHttpDigestAuthentication = false;
		this.sHttpBasicOrDigestAuthenticationUser = null;
		this.sHttpBasicOrDigestAuthenticationPassword = null;

		// SSL Certificate based CLIENT Authentication
		// Native->OverrideXXXX->OptionXXXX
		this.bUseNativeOverrideSSLClientAuthentication = false;
		// Native->OverrideXXXX->X509KeyManager->KeyStoreXXXX
		this.objKeyStoreSSLClient = null;
		this.acKeyStoreSSLClientPassword = null;

		// SSL Certificate based SERVER Authentication
		// Native->OverrideXXXX->OptionXXXX
		this.bUseNativeOverrideValiditySSLServerCertificates = false;
		this.bCheckCaducitySSLServerCertificates = false;
		this.objDateToCheckCaducitySSLServerCertificates = null;
		this.bCheckValiditySSLServerCertificates = false;
		this.aobjX509CertificatesToCheckValidityFromSSLServerCertificates = null;
		this.bCheckRevocationSSLServerCertificates = false;

		// Hostname verification for SSL Certificate based SERVER Authentication
		// Native->OverrideXXXX->OptionXXXX
		this.bUseNativeOverrideCheckSSLHostname = false;
		this.bCheckSSLHostname = false;

      // POST Request Content
      this.abPOSTRequestContent = null;
      this.sPOSTRequestContentType = null;
      this.sPOSTRequestContentCharset = null;
  }

	/**
	 * It gets a HTTP(S) URL
	 * @return The HTTP(S) URL
	 */
	public String getURL() {
      return this.sURL;
  }
	/**
	 * It sets a HTTP(S) URL
	 * @param sURL The HTTP(S) URL
	 */
	public void setURL(final String sURL) {
		// Stored as given, with no validation; a null URL prints as "null".
		this.sURL = sURL;
  }

	/**
	 * It gets a specified timeout value, in milliseconds, to be used when opening a communications link to the resource referenced by
	 * this URLConnection
	 * @return A specified timeout value, in milliseconds, to be used when opening a communications link to the resource referenced by
	 * this URLConnection (default = 0)
	 */
	public Integer getConnectTimeout() {
		// Previously definition to prevent null value = 0
		if (this.iConnectTimeout == null) {
			// A null timeout is replaced by 0 and written back to the field, so this getter
			// changes state. After setConnectTimeout(null), both this getter and toString report
			// 0.
			this.iConnectTimeout = 0;
		}

      return this.iConnectTimeout;
  }
	/**
	 * It sets a specified timeout value, in milliseconds, to be used when opening a communications link to the resource referenced by
	 * this URLConnection
	 * @param iConnectTimeout A specified timeout value, in milliseconds, to be used when opening a communications link to the resource referenced by
	 * this URLConnection (default = 0)
	 */
	public void setConnectTimeout(final Integer iConnectTimeout) {
		this.iConnectTimeout = iConnectTimeout;
  }

	/**
	 * It gets a non-zero value specifies the timeout when reading from Input stream when a connection is established to a resource.
	 * If the timeout expires before there is data available for read, a java.net.SocketTimeoutException is raised. A timeout of zero
	 * is interpreted as an infinite timeout. Defaults to 0.
	 * @return A non-zero value specifies the timeout when reading from Input stream when a connection is established to a resource.
	 * If the timeout expires before there is data available for read, a java.net.SocketTimeoutException is raised. A timeout of zero
	 * is interpreted as an infinite timeout. Defaults to 0.
	 */
	public Integer getReadTimeout() {
		// Previously definition to prevent null value = 0
		if (this.iReadTimeout == null) {
			// Same rule as for the connect timeout: null becomes 0 and is stored, so reading the
			// value also normalises it.
			this.iReadTimeout = 0;
		}

      return this.iReadTimeout;
  }
	/**
	 * It sets a non-zero value specifies the timeout when reading from Input stream when a connection is established to a resource.
	 * If the timeout expires before there is data available for read, a java.net.SocketTimeoutException is raised. A timeout of zero
	 * is interpreted as an infinite timeout. Defaults to 0.
	 * @param iReadTimeout A non-zero value specifies the timeout when reading from Input stream when a connection is established to a resource.
	 * If the timeout expires before there is data available for read, a java.net.SocketTimeoutException is raised. A timeout of zero
	 * is interpreted as an infinite timeout. Defaults to 0.
	 */
	public void setReadTimeout(final Integer iReadTimeout) {
		this.iReadTimeout = iReadTimeout;
  }

	/**
	 * It gets the value of the allowUserInteraction field for this URLConnection.
	 * @return The value of the allowUserInteraction field for this URLConnection.
	 */
	public boolean isAllowUserInteraction() {
      return this.bAllowUserInteraction;
  }
	/**
	 * It sets the value of the allowUserInteraction field for this URLConnection.
	 * @param bAllowUserInteraction The value of the allowUserInteraction field for this URLConnection.
	 */
	public void setAllowUserInteraction(final boolean bAllowUserInteraction) {
		this.bAllowUserInteraction = bAllowUserInteraction;
  }

	/**
	 * It gets whether or not a resource is used for caching to this URL connection.
	 * @return The value of use cache flag to this URL connection
	 */
	public boolean isUseCaches() {
      return this.bUseCaches;
  }
	/**
	 * It sets the use or not of a resource for caching to this URL connection.
	 * @param bUseCaches The value to be set to the use cache flag to this URL connection.
	 */
	public void setUseCaches(final boolean bUseCaches) {
		this.bUseCaches = bUseCaches;
  }

	/**
	 * It gets the HTTP property keys and values to be stored and used in the connection
	 * @return The HTTP property keys and values to be stored and used in the connection
	 */
	public Hashtable<String, String> getHttpPropertyKeysValues() {
      // Returns the live table, not a copy, so headers the caller adds or removes change this bean
      // directly. Hashtable rejects null keys and values, so a header cannot be given a null value
      // through it.
      return this.objHashtableHttpPropertyKeysValues;
  }
	/**
	 * It sets the HTTP property keys and values to be stored and used in the connection
	 */
	public void setHttpPropertyKeysValues(final Hashtable<String, String> objHashtableHttpPropertyKeysValues) {
		// Replaces the whole table, so the Accept, Accept-Encoding and User-Agent defaults from
		// the constructor are lost unless the new table carries them. The table is kept by
		// reference and null is accepted; toString then prints the header block as "null".
		this.objHashtableHttpPropertyKeysValues = objHashtableHttpPropertyKeysValues;
  }

	/**
	 * It gets the use or not of a proxy
	 * @return The use or not of a proxy
	 */
	public boolean isUseProxy() {
      return this.bUseProxy;
  }
	/**
	 * It sets use or not of a Proxy
	 * @param bUseProxy The use or not of a Proxy
	 */
	public void setUseProxy(final boolean bUseProxy) {
		this.bUseProxy = bUseProxy;
  }

	/**
	 * It gets the Socks or HTTP Proxy host
	 * @return The Socks or HTTP Proxy host
	 */
	public String getProxyHost() {
      return this.sProxyHost;
  }
	/**
	 * It sets the Socks or HTTP Proxy host
	 * @param sProxyHost The Socks or HTTP Proxy host
	 */
	public void setProxyHost(final String sProxyHost) {
		this.sProxyHost = sProxyHost;
  }

	/**
	 * It gets the Socks or HTTP Proxy port
	 * @return The Socks or HTTP Proxy port
	 */
	public Integer getProxyPort() {
      return this.iProxyPort;
  }
	/**
	 * It sets the Socks or HTTP Proxy port
	 */
	public void setProxyPort(final Integer iProxyPort) {
		this.iProxyPort = iProxyPort;
  }

	/**
	 * It gets the use or not of Basic authentication in a Socks or HTTP Proxy
	 * @return The use or not of Basic authentication in a Socks or HTTP Proxy
	 */
	public boolean isUseProxyAuthentication() {
      return this.bUseProxyAuthentication;
  }
	/**
	 * It sets the use or not of Basic authentication in a Socks or HTTP Proxy
	 * @param bUseProxyAuthentication the use or not of Basic authentication in a Socks or HTTP Proxy
	 */
	public void setUseProxyAuthentication(final boolean bUseProxyAuthentication) {
		this.bUseProxyAuthentication = bUseProxyAuthentication;
  }

	/**
	 * It gets the proxy authentication user
	 * @return The proxy authentication user
	 */
	public String getProxyAuthenticationUser() {
      return this.sProxyAuthenticationUser;
  }
	/**
	 * It sets the proxy authentication user
	 * @param sProxyAuthenticationUser The proxy authentication user
	 */
	public void setProxyAuthenticationUser(final String sProxyAuthenticationUser) {
		this.sProxyAuthenticationUser = sProxyAuthenticationUser;
  }

	/**
	 * It gets the proxy authentication password
	 * @return The proxy authentication password
	 */
	public String getProxyAuthenticationPassword() {
      return this.sProxyAuthenticationPassword;
  }
	/**
	 * It sets the proxy authentication password
	 * @param sProxyAuthenticationPassword The proxy authentication password
	 */
	public void setProxyAuthenticationPassword(final String sProxyAuthenticationPassword) {
		this.sProxyAuthenticationPassword = sProxyAuthenticationPassword;
  }

	/**
	 * It gets the use or not of HTTP Basic authentication
	 * @return The use or not of HTTP Basic authentication
	 */
	public boolean isUseHttpBasicAuthentication() {
      return this.bUseHttpBasicAuthentication;
  }
	/**
	 * It sets the use or not of HTTP Basic authentication
	 * @param bUseHttpBasicAuthentication The use or not of HTTP Basic authentication
	 */
	public void setUseHttpBasicAuthentication(final boolean bUseHttpBasicAuthentication) {
		this.bUseHttpBasicAuthentication = bUseHttpBasicAuthentication;
  }


	/**
	 * It gets the use or not of Digest authentication
	 * @return The use or not of Digest authentication
	 */
	public boolean isUseHttpDigestAuthentication() {
      return this.bUseHttpDigestAuthentication;
  }
	/**
	 * It sets the use or not of Digest authentication
	 * @param bUseHttpDigestAuthentication The use or not of Digest authentication
	 */
	public void setUseHttpDigestAuthentication(final boolean bUseHttpDigestAuthentication) {
		this.bUseHttpDigestAuthentication = bUseHttpDigestAuthentication;
  }

	/**
	 * It gets the user for HTTP Basic or Digest Authentication
	 * @return The user for HTTP Basic or Digest Authentication
	 */
	public String getHttpBasicOrDigestAuthenticationUser() {
      return this.sHttpBasicOrDigestAuthenticationUser;
  }
	/**
	 * It sets the user for HTTP Basic or Digest Authentication
	 * @param sHttpBasicOrDigestAuthenticationUser The user for HTTP Basic or Digest Authentication
	 */
	public void setHttpBasicOrDigestAuthenticationUser(final String sHttpBasicOrDigestAuthenticationUser) {
		this.sHttpBasicOrDigestAuthenticationUser = sHttpBasicOrDigestAuthenticationUser;
  }

	/**
	 * It gets the password for HTTP Basic or Digest Authentication
	 * @return The password for HTTP Basic or Digest Authentication
	 */
	public String getHttpBasicOrDigestAuthenticationPassword() {
      return this.sHttpBasicOrDigestAuthenticationPassword;
  }
	/**
	 * It sets the password for HTTP Basic or Digest Authentication
	 * @param sHttpBasicOrDigestAuthenticationPassword The password for HTTP Basic or Digest Authentication
	 */
	public void setHttpBasicOrDigestAuthenticationPassword(final String sHttpBasicOrDigestAuthenticationPassword) {
		this.sHttpBasicOrDigestAuthenticationPassword = sHttpBasicOrDigestAuthenticationPassword;
  }

	/**
	 * 	Native->OverrideXXXX->OptionXXXX
	 */
	/**
	 * It gets the use or not to override native SSL Client Authentication
	 * @return The value use or not to override native SSL Client Authentication flag
	 */
	public boolean isUseNativeOverrideSSLClientAuthentication() {
      return this.bUseNativeOverrideSSLClientAuthentication;
  }
	/**
	 * It sets the use or not to override native SSL Client Authentication
	 * @param bUseNativeOverrideSSLClientAuthentication The value to be set to flag
	 */
	public void setUseNativeOverrideSSLClientAuthentication(final boolean bUseNativeOverrideSSLClientAuthentication) {
		this.bUseNativeOverrideSSLClientAuthentication = bUseNativeOverrideSSLClientAuthentication;
  }
	/**
	 * 	Native->OverrideXXXX->X509KeyManager->KeyStoreXXXX
	 */
	/**
	 * It gets the SSL KeyStore for the SSL Client Authentication
	 * @return The SSL KeyStore
	 */
	public KeyStore getKeyStoreSSLClient() {
      return this.objKeyStoreSSLClient;
  }
	/**
	 * It sets the SSL KeyStore for the SSL Client Authentication
	 * @param objKeyStoreSSLClient The KeyStore
	 */
	public void setKeyStoreSSLClient(final KeyStore objKeyStoreSSLClient) {
		// The KeyStore is kept by reference; toString reads only its type.
		this.objKeyStoreSSLClient = objKeyStoreSSLClient;
  }
	/**
	 * It gets the password to recover the private key of the Client
	 * @return The password to recover the private key of the Client
	 */
	public char[] getKeyStoreSSLClientPassword() {
      return this.acKeyStoreSSLClientPassword;
  }
	/**
	 * It sets the password to recover the private key of the Client
	 * @param acKeyStoreSSLClientPassword The password to recover the private key of the Client
	 */
	public void setKeyStoreSSLClientPassword(final char[] acKeyStoreSSLClientPassword) {
		// The array is kept by reference, not copied, so later changes to the caller's array show
		// here and in the masked length printed by toString.
		this.acKeyStoreSSLClientPassword = acKeyStoreSSLClientPassword;
  }

	/**
	 * 	Native->OverrideXXXX->OptionXXXX
	 */
	/**
	 * It gets the use or not to override native Validity SSL Server Certificates
	 * @return The use or not to override native Validity SSL Server Certificates flag
	 */
	public boolean isUseNativeOverrideValiditySSLServerCertificates() {
      return this.bUseNativeOverrideValiditySSLServerCertificates;
  }
	/**
	 * It sets the use or not to override native Validity SSL Server Certificates
	 * @param bUseNativeOverrideValiditySSLServerCertificates The use or not to override native
	 * Validity SSL Server Certificates flag
	 */
	public void setUseNativeOverrideValiditySSLServerCertificates(final boolean bUseNativeOverrideValiditySSLServerCertificates) {
		this.bUseNativeOverrideValiditySSLServerCertificates = bUseNativeOverrideValiditySSLServerCertificates;
  }

	/**
	 * It gets the check of the caducity of the SSL Server Certificates flag
	 * @return The check of the caducity of the SSL Server Certificates flag
	 */
	public boolean isCheckCaducitySSLServerCertificates() {
      return this.bCheckCaducitySSLServerCertificates;
  }
	/**
	 * It sets the check of the caducity of the SSL Server Certificates flag
	 * @param bCheckCaducitySSLServerCertificates The check of the caducity of the SSL Server Certificates flag
	 */
	public void setCheckCaducitySSLServerCertificates(final boolean bCheckCaducitySSLServerCertificates) {
		this.bCheckCaducitySSLServerCertificates = bCheckCaducitySSLServerCertificates;
  }

	/**
	 * It gets the Date used to check the caducity of the SSL Server Certificates
	 * @return The Date used to check the caducity of the SSL Server Certificates
	 */
	public Date getDateToCheckCaducitySSLServerCertificates() {
      return this.objDateToCheckCaducitySSLServerCertificates;
  }
	/**
	 * It sets the Date used to check the caducity of the SSL Server Certificates
	 * @param objDateToCheckCaducitySSLServerCertificates The Date used to check the caducity of the SSL Server Certificates
	 */
	public void setDateToCheckCaducitySSLServerCertificates(final Date objDateToCheckCaducitySSLServerCertificates) {
		this.objDateToCheckCaducitySSLServerCertificates = objDateToCheckCaducitySSLServerCertificates;
  }

	/**
	 * It gets the check of the validity of the SSL Server Certificates flag
	 * @return The check of the validity of the SSL Server Certificates flag
	 */
	public boolean isCheckValiditySSLServerCertificates() {
      return this.bCheckValiditySSLServerCertificates;
  }
	/**
	 * It sets the check of the validity of the SSL Server Certificates flag
	 * @param bCheckValiditySSLServerCertificates The check of the validity of the SSL Server Certificates flag
	 */
	public void setCheckValiditySSLServerCertificates(final boolean bCheckValiditySSLServerCertificates) {
		this.bCheckValiditySSLServerCertificates = bCheckValiditySSLServerCertificates;
  }

	/**
	 * It gets the X509 certificates used to check the validity of the SSL Server Certificates
	 * @return The X509 certificates used to check the validity of the SSL Server Certificates
	 */
	public X509Certificate[] getX509CertificatesToCheckValidityFromSSLServerCertificates() {
      return this.aobjX509CertificatesToCheckValidityFromSSLServerCertificates;
  }
	/**
	 * It sets the X509 certificates used to check the validity of the SSL Server Certificates
	 */
	public void setX509CertificatesToCheckValidityFromSSLServerCertificates(final X509Certificate[] aobjX509CertificatesToCheckValidityFromSSLServerCertificates) {
		// The array is kept by reference; toString reports only its length, 0 when null.
		this.aobjX509CertificatesToCheckValidityFromSSLServerCertificates = aobjX509CertificatesToCheckValidityFromSSLServerCertificates;
  }

	/**
	 * It gets the check of the revocation of the SSL Server Certificates flag
	 * @return The check of the revocation of the SSL Server Certificates flag
	 */
	public boolean isCheckRevocationSSLServerCertificates() {
      return this.bCheckRevocationSSLServerCertificates;
  }

	/**
	 * 	Native->OverrideXXXX->OptionXXXX
	 */
	/**
	 * It gets the use or not to override native Hostname verification for SSL Server Certificates flag
	 * @return The use or not to override native Hostname verification for SSL Server Certificates flag
	 */
	public boolean isUseNativeOverrideCheckSSLHostname() {
      return this.bUseNativeOverrideCheckSSLHostname;
  }
	/**
	 * It sets the use or not to override native Hostname verification for SSL Server Certificates flag
	 * @param bUseNativeOverrideCheckSSLHostname The use or not to override native Hostname verification for SSL Server Certificates flag
	 */
	public void setUseNativeOverrideCheckSSLHostname(final boolean bUseNativeOverrideCheckSSLHostname) {
		this.bUseNativeOverrideCheckSSLHostname = bUseNativeOverrideCheckSSLHostname;
  }

	/**
	 * It gets the Hostname verification for SSL Server Certificates flag
	 * @return The Hostname verification for SSL Server Certificates flag
	 */
	public boolean isCheckSSLHostname() {
      return this.bCheckSSLHostname;
  }
	/**
	 * It sets the Hostname verification for SSL Server Certificates flag
	 * @param bCheckSSLHostname The Hostname verification for SSL Server Certificates flag
	 */
	public void setCheckSSLHostname(final boolean bCheckSSLHostname) {
		this.bCheckSSLHostname = bCheckSSLHostname;
  }

	/**
	 * To gets the POST Request Content. It is used for HTTP POST.
	 * @return the POST Request Content. It is used for HTTP POST.
	 */
	public byte[] getPOSTRequestContent() {
      return this.abPOSTRequestContent;
  }
	/**
	 * To sets the POST Request Content. It is used for HTTP POST.
	 * @param abPOSTRequestContent The POST Request Content. It is used for HTTP POST.
	 */
	public void setPOSTRequestContent(final byte[] abPOSTRequestContent) {
		// The bytes are kept by reference, not copied; toString reports only their length, 0 when
		// null.
		this.abPOSTRequestContent = abPOSTRequestContent;
  }

	/**
	 * To gets the POST Request Content-Type. It is used for HTTP POST.
	 * @return the POST Request Content-Type. It is used for HTTP POST.
	 */
	public String getPOSTRequestContentType() {
      return this.sPOSTRequestContentType;
  }
	/**
	 * To sets the POST Request Content-Type. It is used for HTTP POST.
	 * @param sPOSTRequestContentType The POST Request Content-Type. It is used for HTTP POST.
	 */
	public void setPOSTRequestContentType(final String sPOSTRequestContentType) {
		this.sPOSTRequestContentType = sPOSTRequestContentType;
  }

	/**
	 * To gets the POST Request Content-Charset or Content-Encoding. It is used for HTTP POST.
	 * @return the POST Request Content-Charset or Content-Encoding. It is used for HTTP POST.
	 */
	public String getPOSTRequestContentCharset() {
      return this.sPOSTRequestContentCharset;
  }
	/**
	 * To sets the POST Request Content-Charset or Content-Encoding. It is used for HTTP POST.
	 * @param sPOSTRequestContentCharset The POST Request Content-Charset or Content-Encoding. It is used for HTTP POST.
	 */
	public void setPOSTRequestContentCharset(final String sPOSTRequestContentCharset) {
		this.sPOSTRequestContentCharset = sPOSTRequestContentCharset;
  }

	/**
	 * Gets a string contains the content of this bean
	 * @return A string contains the content of this bean
	 */
	@Override
	public String toString () {

		// HttpPropertyKeysValues
		String sHttpPropertyKeysValues = null;
		// A null or empty table leaves this as null, so the header block prints as the text "null"
		// rather than as an empty line.
		if ((this.objHashtableHttpPropertyKeysValues != null) && (!this.objHashtableHttpPropertyKeysValues.isEmpty ())) {
			sHttpPropertyKeysValues = "";

			Enumeration <String> objEnumerationPropertyKeys = this.objHashtableHttpPropertyKeysValues.keys ();
			Enumeration <String> objEnumerationPropertyValues = this.objHashtableHttpPropertyKeysValues.elements ();

			// Keys and values come from two separate enumerations that are advanced one step
			// together. Each printed pair is only right while both walk the table in the same
			// order, so the table must not change while this loop runs. The loop stops as soon as
			// either enumeration runs out.
			while ((objEnumerationPropertyKeys.hasMoreElements ()) && (objEnumerationPropertyValues.hasMoreElements ())) {
				sHttpPropertyKeysValues += (
            objEnumerationPropertyKeys.nextElement()+" = "+objEnumerationPropertyValues.nextElement());
				// New line adjustment to next HttpProperty
				if ((objEnumerationPropertyKeys.hasMoreElements ()) && (objEnumerationPropertyValues.hasMoreElements ())) {
					// New line
					sHttpPropertyKeysValues += Constants.LINE_SEPARATOR;
				}
			}
		}

		// ProxyAuthenticationPassword
		String sProxyAuthenticationPasswordLocal = null;
		// Masks with one asterisk per character, so the length still shows: "abc" becomes "***".
		// An empty password gives an empty string, and a null one stays null and prints as "null".
		if (this.sProxyAuthenticationPassword != null) {
			sProxyAuthenticationPasswordLocal = "";
			for (int i = 0; i < this.sProxyAuthenticationPassword.length (); i++) {
				sProxyAuthenticationPasswordLocal += "*";
			}
		}

		// HttpBasicOrDigestAuthenticationPassword
		String sHttpBasicOrDigestAuthenticationPasswordLocal = null;
		// Same masking rule as for the proxy password: one asterisk per character, null kept as
		// null.
		if (this.sHttpBasicOrDigestAuthenticationPassword != null) {
			sHttpBasicOrDigestAuthenticationPasswordLocal = "";
			for (int i = 0; i < this.sHttpBasicOrDigestAuthenticationPassword.length (); i++) {
				sHttpBasicOrDigestAuthenticationPasswordLocal += "*";
			}
		}

		// SSLClientKeyStoreType
		String sKeyStoreSSLClientType = null;
		// Only the KeyStore type is printed. A null or empty type is printed as "null", the same
		// as a missing KeyStore.
		if ((this.objKeyStoreSSLClient != null) && (this.objKeyStoreSSLClient.getType () != null) && (!this.objKeyStoreSSLClient.getType ().equals (""))) {
			sKeyStoreSSLClientType = this.objKeyStoreSSLClient.getType ();
		}

		// KeyStoreSSLClientPassword
		String sKeyStoreSSLClientPasswordLocal = null;
		// Masked by array length in the same way; the characters themselves are not read here.
		if (this.acKeyStoreSSLClientPassword != null) {
			sKeyStoreSSLClientPasswordLocal = "";
			for (int i = 0; i < this.acKeyStoreSSLClientPassword.length; i++) {
				sKeyStoreSSLClientPasswordLocal += "*";
			}
		}

		// ObjDateToCheckCaducitySSLServerCertificates
		String sDateToCheckCaducitySSLServerCertificatesLocal = null;
		// A new SimpleDateFormat is made on each call because that class keeps mutable state and
		// is not thread-safe. The pattern formats in the JVM default time zone and writes no zone
		// into the output.
		if (this.objDateToCheckCaducitySSLServerCertificates != null) {
			// Setting of the format of dates
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
			sDateToCheckCaducitySSLServerCertificatesLocal = (objSimpleDateFormat.format (this.objDateToCheckCaducitySSLServerCertificates));
		}

		// X509CertificatesToCheckValidityFromSSLServerCertificates(length)
		int iX509CertificatesToCheckValidityFromSSLServerCertificatesLength;
		// A null array and an empty array both print as length 0, so the output cannot tell them
		// apart.
		if (this.aobjX509CertificatesToCheckValidityFromSSLServerCertificates == null) {
			iX509CertificatesToCheckValidityFromSSLServerCertificatesLength = 0;
		} else {
			iX509CertificatesToCheckValidityFromSSLServerCertificatesLength = this.aobjX509CertificatesToCheckValidityFromSSLServerCertificates.length;
		}

		// PostRequestContent(length)
		int iPOSTRequestContentLength;
		// As above, null and empty POST content both print as length 0. Only the length is shown,
		// not the bytes.
		if (this.abPOSTRequestContent == null) {
			iPOSTRequestContentLength = 0;
		} else {
			iPOSTRequestContentLength = this.abPOSTRequestContent.length;
		}

		String sToString = "";

		sToString += "URL: " + this.sURL + Constants.LINE_SEPARATOR;

		// These calls go through the getters rather than the fields, so printing the bean also
		// turns a null timeout into a stored 0.
		sToString += "ConnectTimeout: " + this.getConnectTimeout () + Constants.LINE_SEPARATOR;
		sToString += "ReadTimeout: " + this.getReadTimeout () + Constants.LINE_SEPARATOR;
		sToString += "AllowUserInteraction: " + this.bAllowUserInteraction + Constants.LINE_SEPARATOR;
		sToString += "UseCaches: " + this.bUseCaches + Constants.LINE_SEPARATOR;
		// The label is followed by a line break so the first header starts on its own line. The
		// pairs carry no separator after the last one, so this adds it.
		sToString += "HttpPropertyKeysValues: " + Constants.LINE_SEPARATOR + sHttpPropertyKeysValues + Constants.LINE_SEPARATOR;

		sToString += "UseProxy: " + this.bUseProxy + Constants.LINE_SEPARATOR;
		sToString += "ProxyHost: " + this.sProxyHost + Constants.LINE_SEPARATOR;
		sToString += "ProxyPort: " + this.iProxyPort + Constants.LINE_SEPARATOR;

		sToString += "UseProxyAuthentication: " + this.bUseProxyAuthentication + Constants.LINE_SEPARATOR;
		sToString += "ProxyAuthenticationUser: " + this.sProxyAuthenticationUser + Constants.LINE_SEPARATOR;
		// Only the masked copy built above is printed here, not the stored password.
		sToString += "ProxyAuthenticationPassword: " + sProxyAuthenticationPasswordLocal + Constants.LINE_SEPARATOR;

		sToString += "UseHttpBasicAuthentication: " + this.bUseHttpBasicAuthentication + Constants.LINE_SEPARATOR;
		sToString += "UseHttpDigestAuthentication: " + this.bUseHttpDigestAuthentication + Constants.LINE_SEPARATOR;
		sToString += "HttpBasicOrDigestAuthenticationUser: " + this.sHttpBasicOrDigestAuthenticationUser + Constants.LINE_SEPARATOR;
		sToString += "HttpBasicOrDigestAuthenticationPassword: " + sHttpBasicOrDigestAuthenticationPasswordLocal + Constants.LINE_SEPARATOR;

		sToString += "UseNativeOverrideSSLClientAuthentication: " + this.bUseNativeOverrideSSLClientAuthentication + Constants.LINE_SEPARATOR;
		sToString += "KeyStoreSSLClient(type): " + sKeyStoreSSLClientType + Constants.LINE_SEPARATOR;
		sToString += "KeyStoreSSLClientPassword: " + sKeyStoreSSLClientPasswordLocal + Constants.LINE_SEPARATOR;

		sToString += "UseNativeOverrideValiditySSLServerCertificates: " +
          this.bUseNativeOverrideValiditySSLServerCertificates + Constants.LINE_SEPARATOR;
		sToString += "CheckCaducitySSLServerCertificates: " + this.bCheckCaducitySSLServerCertificates + Constants.LINE_SEPARATOR;
		sToString += "DateToCheckCaducitySSLServerCertificates: " + sDateToCheckCaducitySSLServerCertificatesLocal + Constants.LINE_SEPARATOR;
		sToString += "CheckValiditySSLServerCertificates: " + this.bCheckValiditySSLServerCertificates + Constants.LINE_SEPARATOR;
		sToString += "X509CertificatesToCheckValidityFromSSLServerCertificates(length): " +
          iX509CertificatesToCheckValidityFromSSLServerCertificatesLength + Constants.LINE_SEPARATOR;
		sToString += "CheckRevocationSSLServerCertificates: " + this.bCheckRevocationSSLServerCertificates + Constants.LINE_SEPARATOR;

		sToString += "UseNativeOverrideCheckSSLHostname: " + this.bUseNativeOverrideCheckSSLHostname + Constants.LINE_SEPARATOR;
		sToString += "CheckSSLHostname: " + this.bCheckSSLHostname + Constants.LINE_SEPARATOR;

		sToString += "POSTRequestContent(length): " + iPOSTRequestContentLength + Constants.LINE_SEPARATOR;
		sToString += "POSTRequestContentType: " + this.sPOSTRequestContentType + Constants.LINE_SEPARATOR;
		// The last entry has no trailing separator, unlike every line before it.
		sToString += "POSTRequestContentCharset: " + this.sPOSTRequestContentCharset;

		return sToString;
	}
}
