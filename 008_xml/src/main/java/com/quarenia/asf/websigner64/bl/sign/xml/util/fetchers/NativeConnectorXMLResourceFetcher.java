/*
 * Fetches the raw bytes of a resource named by a URI, for use in XML signing. For the "file"
 * scheme it reads the local file in small chunks, and for any other scheme it sends an HTTP GET
 * through the native connector. The string and URI overloads all funnel into getResource(URI), and
 * the text variants decode those bytes. No state is kept between calls.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.util.fetchers;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.eu.incita.nativeconnection.bean.HTTPRequestBean;
import selnezo.libs.eu.incita.nativeconnection.bean.HTTPResponseBean;
import selnezo.libs.eu.incita.nativeconnection.core.HTTP;

/**
 * Clase que implementa un ResourceFetcher para el uso de Native Connector.
 */
public class NativeConnectorXMLResourceFetcher implements ResourceFetcherIface {
    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#getProperties()
     */
    @Override
    public Properties getProperties() throws Throwable {
        
        return null;
    }

    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#getResource(java.net.URI)
     */
    @Override
    public byte[] getResource(URI inURI) throws Throwable {
        // The scheme test ignores case, so "FILE:" also reads locally; a URI with no scheme has a
        // null scheme, fails the test and goes to HTTP.
        if("file".equalsIgnoreCase(inURI.getScheme())){
            // java.io.File(URI) accepts only an absolute, hierarchical file URI and throws
            // IllegalArgumentException otherwise.
            InputStream oInputStream=new FileInputStream(new File(inURI));
            ByteArrayOutputStream oByteArrayOutputStream=new ByteArrayOutputStream();
            byte[] temp=new byte[80];
            int read=0;
            // Because read starts at 0, at least one read happens; the loop ends once read returns
            // -1 at end of stream.
            while(oInputStream.available()!=-1 && read!=-1){
                
                read=oInputStream.read(temp);
                // Only positive counts are copied, so a zero-length read or the final -1 adds no
                // bytes; a 200-byte file arrives as 80, 80 and 40.
                if(read>0){
                    oByteArrayOutputStream.write(temp, 0, read);
                }
            }
            return oByteArrayOutputStream.toByteArray();
        }else{
            HTTPRequestBean oHTTPRequestBean_input=new HTTPRequestBean();
            oHTTPRequestBean_input.setURL(inURI.toString());
            HTTPResponseBean oHTTPResponseBean=HTTP.doGET(oHTTPRequestBean_input);
            
            // Only status 200 counts as success; any other code, including other 2xx codes or
            // redirects, raises an exception with the code and message.
            if(oHTTPResponseBean.getResponseCode().intValue()==200){
                return oHTTPResponseBean.getBodyContent();
            }else{
                throw new Exception("ERROR "+oHTTPResponseBean.getResponseCode()+": "+oHTTPResponseBean.getResponseMessage());
            }
        }
    }

    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#getResource(java.lang.String)
     */
    @Override
    public byte[] getResource(String inURI) throws Throwable {
        // A malformed string raises URISyntaxException here, before any fetch.
        URI oURI=new URI(inURI);
        return getResource(oURI);
    }

    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#getResourceAsString(java.net.URI)
     */
    @Override
    public String getResourceAsString(URI inURI) throws Throwable {
        // Goes through the string form and is parsed back into a URI by the string overload.
        return getResourceAsString(inURI.toString());
    }

    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#getResourceAsString(java.lang.String)
     */
    @Override
    public String getResourceAsString(String inURI) throws Throwable {
        // Decodes with the platform default charset, so non-ASCII text can differ between
        // machines.
        return new String (getResource(inURI));
    }

    /**
     * @see selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface#setProperties(java.util.Properties)
     */
    @Override
    public void setProperties(Properties inProperties) throws Throwable {
        
        
    }

}
