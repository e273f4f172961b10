package selnezo.libs.eu.incita.nativeconnection.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.bean.HTTPResponseBean;
import selnezo.libs.eu.incita.nativeconnection.ssl.NativeHostnameVerifier;
import selnezo.libs.eu.incita.nativeconnection.ssl.NativeKeyManager;
import selnezo.libs.eu.incita.nativeconnection.ssl.NativeTrustManager;
import selnezo.libs.eu.incita.nativeconnection.util.BASE64Encoder;
import selnezo.libs.eu.incita.nativeconnection.util.Constants;
import selnezo.libs.eu.incita.nativeconnection.util.UtilException;
import selnezo.libs.eu.incita.nativeconnection.util.log.Log;

/**
 * <p>Title: HTTP</p>
 * <p>Description: Class that manages the connection by protocol "HTTP"</p>
 *
 * <p>
 * This class is responsible for doing the connection by protocol "HTTP", where:
 * <ul>
 * <li>The supported methods are: <b>GET</b>, <b>POST</b>, <b>DELETE</b> and <b>PUT</b>.</li>
 * <li>In the method "<b>doPOST</b>", the request parameters are send within the request body.</li>
 * </ul>
 * </p>
 */
public class HTTP {

    /**
     * "Logger" for the class "HTTP"
     */
    private static Logger objLogger = Log.getLogger(HTTP.class);

    /**
     * <p>Method to initialize the class with the "logger" of this class caller</p>
     *
     * @param objClass Callers' class.
     */
    public static void initialize(Class<?> objClass) {
        Log.initialize(objClass.getName());
        objLogger = Log.getLogger(HTTP.class);
    }

    /**
     * <p>Method to do a "GET" request for a "HTTP" connection.</p>
     *
     * @param objHTTPRequestBean Bean object with the "request" information.
     *
     * @return {@code HTTPResponseBean} Bean object with the "response" information.
     *
     * @see Constants#HttpMethod
     */
    public static HTTPResponseBean doGET(HTTPRequestBean objHTTPRequestBean){
        objLogger.log(Level.FINEST, "Entering to \"doGET\" method from \"HTTP\" class");
        HTTPResponseBean objHTTPResponseBean = doRequest(objHTTPRequestBean, Constants.HttpMethod.GET);
        objLogger.log(Level.FINEST, "Out to \"doGET\" method from \"HTTP\" class");
        return objHTTPResponseBean;
    }

    /**
     * <p>Method to do a "POST" request for a "HTTP" connection.</p>
     *
     * @param objHTTPRequestBean Bean object with the "request" information.
     *
     * @return {@code HTTPResponseBean} Bean object with the "response" information.
     *
     * @see Constants#HttpMethod
     */
    public static HTTPResponseBean doPOST(HTTPRequestBean objHTTPRequestBean){
        objLogger.log(Level.FINEST, "Entering to \"doPOST\" method from \"HTTP\" class");
        HTTPResponseBean objHTTPResponseBean = doRequest(objHTTPRequestBean, Constants.HttpMethod.POST);
        objLogger.log(Level.FINEST, "Out to \"doPOST\" method from \"HTTP\" class");
        return objHTTPResponseBean;
    }

    /**
     * <p>Method to do a "DELETE" request for a "HTTP" connection.</p>
     *
     * @param objHTTPRequestBean Bean object with the "request" information.
     *
     * @return {@code HTTPResponseBean} Bean object with the response.
     *
     * @see Constants#HttpMethod
     */
    public static HTTPResponseBean doDELETE(HTTPRequestBean objHTTPRequestBean){
        objLogger.log(Level.FINEST, "Entering to \"doDELETE\" method from \"HTTP\" class");
        HTTPResponseBean objHTTPResponseBean = doRequest(objHTTPRequestBean, Constants.HttpMethod.DELETE);
        objLogger.log(Level.FINEST, "Out to \"doDELETE\" method from \"HTTP\" class");
        return objHTTPResponseBean;
    }

    /**
     * <p>Method to do a "PUT" request for a "HTTP" connection.</p>
     *
     * @param objHTTPRequestBean Bean object with the "request" information.
     *
     * @return {@code HTTPResponseBean} Bean object with the response.
     *
     * @see Constants#HttpMethod
     */
    public static HTTPResponseBean doPUT(HTTPRequestBean objHTTPRequestBean){
        objLogger.log(Level.FINEST, "Entering to \"doPUT\" method from \"HTTP\" class");
        HTTPResponseBean objHTTPResponseBean = doRequest(objHTTPRequestBean, Constants.HttpMethod.PUT);
        objLogger.log(Level.FINEST, "Out to \"doPUT\" method from \"HTTP\" class");
        return objHTTPResponseBean;
    }

    /**
     * <p>Method to do the request for a "HTTP" connection.</p>
     *
     * @param objHTTPRequestBean Bean object with the "request" information.
     * @param objHttpMethod Type of request method.
     *
     * @return {@code HTTPResponseBean} Bean object with the response.
     *
     * @see Constants#HttpProtocol
     * @see Constants#HttpMethod
     * @see Constants#HttpPropertyValues
     * @see Constants#HttpPropertyKeys
     */
    private static HTTPResponseBean doRequest(HTTPRequestBean objHTTPRequestBean, Constants.HttpMethod objHttpMethod){
        objLogger.log(Level.FINER, "HTTPRequestBean:"
                + Constants.LINE_SEPARATOR
                + Log.logInRawFormatToLogInPrettyFormat(objHTTPRequestBean.toString()));

        // Validates Arguments
        if(objHTTPRequestBean.getURL() == null || objHTTPRequestBean.getURL().equals(""))
            throw new IllegalArgumentException("IllegalArgument: URL empty"
                    + " ("
                    + objHTTPRequestBean.getURL()
                    + ")");
        if(!objHTTPRequestBean.getURL().startsWith(Constants.HttpProtocol.http.toString()))
            throw new IllegalArgumentException("IllegalArgument: URL dont starts with "
                    + Constants.HttpProtocol.http
                    + " ("
                    + objHTTPRequestBean.getURL()
                    + ")");
        if(objHttpMethod == Constants.HttpMethod.POST && (objHTTPRequestBean.getPOSTRequestContent() == null || objHTTPRequestBean.getPOSTRequestContent().length == 0))
            throw new IllegalArgumentException("IllegalArgument: "
                    + "HttpMethod = "
                    + Constants.HttpMethod.POST
                    + " with RequestContent empty"
                    + " ("
                    + objHTTPRequestBean.getPOSTRequestContent()
                    + ")");
        if(objHttpMethod == Constants.HttpMethod.POST && (objHTTPRequestBean.getPOSTRequestContentType() == null || objHTTPRequestBean.getPOSTRequestContentType().equals("")))
            throw new IllegalArgumentException("IllegalArgument: "
                    + "HttpMethod = "
                    + Constants.HttpMethod.POST
                    + " with RequestContentType empty"
                    + " ("
                    + objHTTPRequestBean.getPOSTRequestContentType()
                    + ")");
        if(objHttpMethod == Constants.HttpMethod.POST && (objHTTPRequestBean.getPOSTRequestContentCharset() == null || objHTTPRequestBean.getPOSTRequestContentCharset().equals("")))
            throw new IllegalArgumentException("IllegalArgument: "
                    + "HttpMethod = "
                    + Constants.HttpMethod.POST
                    + " with RequestContentCharset empty"
                    + " ("
                    + objHTTPRequestBean.getPOSTRequestContentCharset()
                    + ")");

        HTTPResponseBean objHTTPResponseBean = new HTTPResponseBean();
        HttpURLConnection objHttpURLConnection = null;
        try{
            URL objURL = new URL(objHTTPRequestBean.getURL());

            // Checks the use of "proxy"
            if(objHTTPRequestBean.isUseProxy()){
                InetSocketAddress objInetSocketAddress  = new InetSocketAddress(objHTTPRequestBean.getProxyHost(), objHTTPRequestBean.getProxyPort().intValue());
                Proxy objProxy                          = new Proxy(Proxy.Type.HTTP, objInetSocketAddress);
                objHttpURLConnection                    = (HttpURLConnection) objURL.openConnection(objProxy);

                // Checks the use of "proxy authentication"
                if(objHTTPRequestBean.isUseProxyAuthentication()){
                    String sProxyUser           = objHTTPRequestBean.getProxyAuthenticationUser();
                    String sProxyPassword       = objHTTPRequestBean.getProxyAuthenticationPassword();
                    String sProxyAuthorization  = null;
                    if(sProxyUser == null || sProxyUser.equals("")){

                    }else{
                        if(sProxyPassword == null || sProxyPassword.equals("")){
                            sProxyAuthorization = Constants.HttpPropertyKeys.Basic.toString()
                                    + " "
                                    + BASE64Encoder.encode(sProxyUser.getBytes("ISO-8859-1"));
                        }else{
                            sProxyAuthorization = Constants.HttpPropertyKeys.Basic.toString()
                                    + " "
                                    + BASE64Encoder.encode((sProxyUser
                                    + ":"
                                    + sProxyPassword).getBytes("ISO-8859-1"));
                        }
                    }
                    objHttpURLConnection.setRequestProperty(Constants.HttpPropertyKeys.Proxy_Authorization.toString(), sProxyAuthorization);
                }
            }else{
                objHttpURLConnection = (HttpURLConnection) objURL.openConnection();
            }

            // HTTP connection parameterization
            objHttpURLConnection.setConnectTimeout(objHTTPRequestBean.getConnectTimeout());
            objHttpURLConnection.setReadTimeout(objHTTPRequestBean.getReadTimeout());
            objHttpURLConnection.setAllowUserInteraction(objHTTPRequestBean.isAllowUserInteraction());
            objHttpURLConnection.setUseCaches(objHTTPRequestBean.isUseCaches());

            // HTTP connection Request-Property parameterization
            Hashtable<String, String> objHashtableHttpPropertyKeysValues = objHTTPRequestBean.getHttpPropertyKeysValues();
            if(objHashtableHttpPropertyKeysValues != null && !objHashtableHttpPropertyKeysValues.isEmpty()){
                Enumeration<String> objEnumerationPropertyKeys    = objHashtableHttpPropertyKeysValues.keys();
                Enumeration<String> objEnumerationPropertyValues  = objHashtableHttpPropertyKeysValues.elements();
                while(objEnumerationPropertyKeys.hasMoreElements() && objEnumerationPropertyValues.hasMoreElements())
                    objHttpURLConnection.setRequestProperty(objEnumerationPropertyKeys.nextElement(), objEnumerationPropertyValues.nextElement());
            }

            // Checks the use of "http basic authentication" or "http digest authentication"
            if(objHTTPRequestBean.isUseHttpBasicAuthentication() || objHTTPRequestBean.isUseHttpDigestAuthentication()){
                String sHttpBasicOrDigestAuthenticationUser = objHTTPRequestBean.getHttpBasicOrDigestAuthenticationUser();
                String sHttpBasicOrDigestAuthenticationPassword = objHTTPRequestBean.getHttpBasicOrDigestAuthenticationPassword();
                String sHttpBasicOrDigestAuthentication = null;
                if(sHttpBasicOrDigestAuthenticationUser == null || sHttpBasicOrDigestAuthenticationUser.equals("")){

                }else{
                    if(objHTTPRequestBean.isUseHttpBasicAuthentication()){
                        if(sHttpBasicOrDigestAuthenticationPassword == null || sHttpBasicOrDigestAuthenticationPassword.equals("")){
                            sHttpBasicOrDigestAuthentication = Constants.HttpPropertyKeys.Basic.toString()
                                    + " "
                                    + BASE64Encoder.encode(sHttpBasicOrDigestAuthenticationUser.getBytes("ISO-8859-1"));
                        }else{
                            sHttpBasicOrDigestAuthentication = Constants.HttpPropertyKeys.Basic.toString()
                                    + " "
                                    + BASE64Encoder.encode((sHttpBasicOrDigestAuthenticationUser
                                    + ":"
                                    + sHttpBasicOrDigestAuthenticationPassword).getBytes("ISO-8859-1"));
                        }
                    }else{
                        // Digest is a challenge-response: the connection answers the server's challenge with the user and password
                        final PasswordAuthentication objPasswordAuthentication = new PasswordAuthentication(sHttpBasicOrDigestAuthenticationUser,
                                (sHttpBasicOrDigestAuthenticationPassword == null ? "" : sHttpBasicOrDigestAuthenticationPassword).toCharArray());
                        objHttpURLConnection.setAuthenticator(new Authenticator(){
                            protected PasswordAuthentication getPasswordAuthentication(){
                                return objPasswordAuthentication;
                            }
                        });
                    }
                }
                if(sHttpBasicOrDigestAuthentication != null)
                    objHttpURLConnection.setRequestProperty(Constants.HttpPropertyKeys.Authorization.toString(), sHttpBasicOrDigestAuthentication);
            }

            // Checks whether any of the "HTTPS" establishment methods must be natively overridden
            if(objHttpURLConnection instanceof HttpsURLConnection
                    && (objHTTPRequestBean.isUseNativeOverrideSSLClientAuthentication()
                    || objHTTPRequestBean.isUseNativeOverrideValiditySSLServerCertificates()
                    || objHTTPRequestBean.isUseNativeOverrideCheckSSLHostname())){

                objLogger.log(Level.FINEST, "Native overwriting of some of the methods of establishment of SSL protocol");

                HttpsURLConnection objHttpsURLConnection  = (HttpsURLConnection)objHttpURLConnection;

                // Checks the use of "client-side authentication" when using "SSL/TLS" server-side
                KeyManager[] aobjKeyManager    = null;
                if(objHTTPRequestBean.isUseNativeOverrideSSLClientAuthentication())
                    aobjKeyManager = NativeKeyManager.getKeyManagerForSSLClient(objHTTPRequestBean);

                // Checks the use of "overwrite checking the validity of server certificates" when using "SSL/TLS" server-side
                TrustManager[] aobjTrustManager = null;
                if(objHTTPRequestBean.isUseNativeOverrideValiditySSLServerCertificates())
                    aobjTrustManager = new TrustManager[]{new NativeTrustManager(objHTTPRequestBean)};

                // Start the "validators"
                if((objHTTPRequestBean.isUseNativeOverrideValiditySSLServerCertificates())
                        || objHTTPRequestBean.isUseNativeOverrideSSLClientAuthentication()){
                    SSLContext objSSLContext    = SSLContext.getInstance("SSL");
                    objSSLContext.init(aobjKeyManager,aobjTrustManager,null);
                    objHttpsURLConnection.setSSLSocketFactory(objSSLContext.getSocketFactory());
                }

                // Checks the use of "overwrite checking the SSL server's hostname" when using "SSL/TLS" server-side
                if(objHTTPRequestBean.isUseNativeOverrideCheckSSLHostname())
                    objHttpsURLConnection.setHostnameVerifier(new NativeHostnameVerifier(objHTTPRequestBean));
            }else{
                objLogger.log(Level.FINEST, "NOT native overwriting of any of the methods of establishment of SSL protocol");
            }

            // Tells this HTTP connection the method to use
            objHttpURLConnection.setRequestMethod(objHttpMethod.toString());

            // Checks the HTTP methods
            if(objHttpMethod == Constants.HttpMethod.POST || objHttpMethod == Constants.HttpMethod.PUT){

                // Defines the "Content-Type"
                objHttpURLConnection.setRequestProperty(Constants.HttpPropertyKeys.Content_Type.toString(), objHTTPRequestBean.getPOSTRequestContentType() + "; " + Constants.HttpPropertyValues.charset + "=" + objHTTPRequestBean.getPOSTRequestContentCharset());

                // Defines that makes sense to write
                objHttpURLConnection.setDoOutput(true);

                // Defines that makes sense to read
                objHttpURLConnection.setDoInput(true);

                // Send the request content
                objHttpURLConnection.getOutputStream().write(objHTTPRequestBean.getPOSTRequestContent());
            }else if(objHttpMethod == Constants.HttpMethod.GET || objHttpMethod == Constants.HttpMethod.DELETE){

                // Defines that makes no sense to write
                objHttpURLConnection.setDoOutput(false);

                // Defines that makes sense to read
                objHttpURLConnection.setDoInput(true);

                // Starts the "communication"
                objHttpURLConnection.connect();
            }

            // Defines the response
            objLogger.log(Level.FINEST, "Reading response");
            objHTTPResponseBean = readContent(objHttpURLConnection);
        }catch(IOException objIOException){
            objHTTPResponseBean = getHTTPResponseBeanInErrorCausedByException(objIOException);
        }catch(NoSuchAlgorithmException objNoSuchAlgorithmException){
            objHTTPResponseBean = getHTTPResponseBeanInErrorCausedByException(objNoSuchAlgorithmException);
        }catch(KeyManagementException objKeyManagementException){
            objHTTPResponseBean = getHTTPResponseBeanInErrorCausedByException(objKeyManagementException);
        }catch(CertificateException objCertificateException){
            objHTTPResponseBean = getHTTPResponseBeanInErrorCausedByException(objCertificateException);
        }
        objLogger.log(Level.FINER, "HTTPResponseBean:"
                + Constants.LINE_SEPARATOR
                + Log.logInRawFormatToLogInPrettyFormat(objHTTPResponseBean.toString()));

        return objHTTPResponseBean;
    }

    /**
     * <p>Method to read the content, when the connection has "response".</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code HTTPResponseBean} Bean object with the response.
     *
     * @see Constants#HttpPropertyKeys
     * @see Constants#HttpPropertyValues
     */
    private static HTTPResponseBean readContent(HttpURLConnection objHttpURLConnection){
        HTTPResponseBean objHTTPResponseBean  = new HTTPResponseBean();

        InputStream objInputStreamResponseContent = null;
        try{
            // Cover the response
            objHTTPResponseBean.setResponseCode(objHttpURLConnection.getResponseCode());
            objHTTPResponseBean.setResponseMessage(objHttpURLConnection.getResponseMessage());
            objHTTPResponseBean.setHeaderLocation(getHeaderContentLocation(objHttpURLConnection));
            objHTTPResponseBean.setHeaderContentLength(getHeaderContentLength(objHttpURLConnection));
            objHTTPResponseBean.setHeaderContentEncoding(getHeaderContentEncoding(objHttpURLConnection));
            objHTTPResponseBean.setHeaderContentType(getHeaderContentType(objHttpURLConnection));

            // Defines the response content
            if(objHTTPResponseBean.getHeaderContentEncoding() != null && objHTTPResponseBean.getHeaderContentEncoding().toLowerCase().indexOf(Constants.HttpPropertyValues.gzip.toString()) >= 0){
                if(objHttpURLConnection.getInputStream() != null)
                    objInputStreamResponseContent = new GZIPInputStream(objHttpURLConnection.getInputStream());
                else
                    objInputStreamResponseContent = objHttpURLConnection.getInputStream();
            }else{
                objInputStreamResponseContent = objHttpURLConnection.getInputStream();
            }
            if(objInputStreamResponseContent != null){
                byte[] abPartialContent = new byte[8192];
                int iBytesReaded        = 0;
                ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
                boolean bFinalized = false;
                while(!bFinalized){
                    iBytesReaded = objInputStreamResponseContent.read(abPartialContent);
                    if(iBytesReaded > 0)
                        objByteArrayOutputStream.write(abPartialContent, 0, iBytesReaded);
                    else
                        bFinalized = true;
                }
                objHTTPResponseBean.setBodyContent(objByteArrayOutputStream.toByteArray());
            }else{
                // No content, nothing to do
            }
        }catch(IOException objIOException){
            objLogger.log(Level.SEVERE, UtilException.getStackTrace(objIOException));
            // On an error response the content can't be read, so the error stream is read instead
            try{
                objHTTPResponseBean = readError(objHttpURLConnection);
            }catch(IOException objIOExceptionInternal){
                objHTTPResponseBean = getHTTPResponseBeanInErrorCausedByException(objIOExceptionInternal);
            }
        }finally{
            try{
                if(objInputStreamResponseContent != null)
                    objInputStreamResponseContent.close();
            }catch(Throwable objThrowable){
                // Force isolation of possible exceptions to cause the method
                // This instruction ensures this operation must be terminated
            }
        }

        return objHTTPResponseBean;
    }

    /**
     * <p>Method to read the error, when the connection has "response" and "response" is different of "HttpURLConnection.HTTP_OK" (<b>HttpURLConnection.HTTP_OK = 200</b>).</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code HTTPResponseBean} Bean object with the response.
     *
     * @throws IOException If some I/O error have occurred.
     *
     * @see Constants#HttpPropertyKeys
     */
    private static HTTPResponseBean readError(HttpURLConnection objHttpURLConnection) throws IOException{
        HTTPResponseBean objHTTPResponseBean    = new HTTPResponseBean();

        InputStream objInputStreamResponseError = null;
        try{
            // Cover the response error
            objHTTPResponseBean.setResponseCode(objHttpURLConnection.getResponseCode());
            objHTTPResponseBean.setResponseMessage(objHttpURLConnection.getResponseMessage());
            objHTTPResponseBean.setHeaderContentLength(getHeaderContentLength(objHttpURLConnection));
            objInputStreamResponseError = objHttpURLConnection.getErrorStream();
            if(objInputStreamResponseError != null){
                byte[] abPartialContent = new byte[8192];
                int iBytesReaded        = 0;
                ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
                boolean bFinalized = false;
                while(!bFinalized){
                    iBytesReaded = objInputStreamResponseError.read(abPartialContent);
                    if(iBytesReaded > 0)
                        objByteArrayOutputStream.write(abPartialContent, 0, iBytesReaded);
                    else
                        bFinalized = true;
                }
                objHTTPResponseBean.setBodyContent(objByteArrayOutputStream.toByteArray());
            }else{
                // No content, nothing to do
            }
        }catch(IOException objIOException){
            throw objIOException;
        }finally{
            try{
                if(objInputStreamResponseError != null)
                    objInputStreamResponseError.close();
            }catch(Throwable objThrowable){
                // Force isolation of possible exceptions to cause the method
                // This instruction ensures this operation must be terminated
            }
        }

        return objHTTPResponseBean;
    }

    /**
     * <p>Method to get, when happened some error conditions the response of type "HTTPResponseBean".</p>
     *
     * @param objException Exception the makes this method calling.
     *
     * @return {@code HTTPResponseBean}
     */
    private static HTTPResponseBean getHTTPResponseBeanInErrorCausedByException(Exception objException){
        objLogger.log(Level.SEVERE, UtilException.getStackTrace(objException));
        HTTPResponseBean objHTTPResponseBean = new HTTPResponseBean();
        objHTTPResponseBean.setResponseCode(500);
        objHTTPResponseBean.setResponseMessage("Internal server error: " + objException.getMessage());
        return objHTTPResponseBean;
    }

    /**
     * <p>Method to get the "header content location" from HTTP response.</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code String} Return the "header content location".
     */
    private static String getHeaderContentLocation(HttpURLConnection objHttpURLConnection){
        String sHeaderContentLocation   = objHttpURLConnection.getHeaderField(Constants.HttpPropertyKeys.Location.toString());
        if(sHeaderContentLocation != null && sHeaderContentLocation.equals(""))
            sHeaderContentLocation      = null;

        return sHeaderContentLocation;
    }

    /**
     * <p>Method to get the "header content length" from HTTP response.</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code Integer} Return the "header content length".
     */
    private static Integer getHeaderContentLength(HttpURLConnection objHttpURLConnection){
        Integer iContentLength = null;

        if(objHttpURLConnection.getContentLength() == -1)
            iContentLength = null;
        else
            iContentLength = new Integer(objHttpURLConnection.getContentLength());

        return iContentLength;
    }

    /**
     * <p>Method to get the "header content encoding" from HTTP response.</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code String} Return the "header content encoding".
     */
    private static String getHeaderContentEncoding(HttpURLConnection objHttpURLConnection){
        String sHeaderContentEncoding   = objHttpURLConnection.getContentEncoding();
        if(sHeaderContentEncoding != null && sHeaderContentEncoding.equals(""))
            sHeaderContentEncoding      = null;

        return sHeaderContentEncoding;
    }

    /**
     * <p>Method to get the "header content type" from HTTP response.</p>
     *
     * @param objHttpURLConnection HTTP connection calling this method.
     *
     * @return {@code String} Return the "header content type".
     */
    private static String getHeaderContentType(HttpURLConnection objHttpURLConnection){
        String sHeaderContentType   = objHttpURLConnection.getContentType();

        if(sHeaderContentType != null && sHeaderContentType.equals(""))
            sHeaderContentType      = null;

        return sHeaderContentType;
    }
}
