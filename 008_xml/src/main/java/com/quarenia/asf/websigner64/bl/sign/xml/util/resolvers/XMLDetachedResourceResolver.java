/*
 * Resolves detached XML signature references for Apache Santuario by fetching the referenced
 * bytes. It accepts any reference whose URI attribute java.net.URL can parse. It resolves that
 * value with a ResourceFetcherIface built from the XML component properties and wraps the bytes as
 * XMLSignatureInput. The base URI is not used to locate the data.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.util.resolvers;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Attr;

import selnezo.libs.com.quarenia.commoncomponent.iface.ResourceFetcherIface;
import selnezo.libs.com.quarenia.commoncomponent.iface.factory.ResourceFetcherFactory;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Clase que implementa un resolvedor de recursos para firmas Detached.
 */
public class XMLDetachedResourceResolver extends ResourceResolverSpi {
    
    private static Log log=UtilLogs.getLog(XMLDetachedResourceResolver.class);
    /**
     * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineCanResolve(org.w3c.dom.Attr, java.lang.String)
     */
    @Override
    public boolean engineCanResolve(Attr inUri, String inBaseUri) {
        // A relative value such as "#id" or "doc.xml", or an unknown protocol, throws
        // MalformedURLException and is left to other resolvers.
        try{
            URL oUrl=new URL(inUri.getValue());
            log.writeTrace(30, "URL que se intenta obtener: "+oUrl.toString());
            return true;
        }catch(MalformedURLException e){
            log.writeTrace(30, "El resolver no puede aplicarse a : "+inUri.getNodeValue());
            return false;
        }
    }

    /**
     * @see org.apache.xml.security.utils.resolver.ResourceResolverSpi#engineResolve(org.w3c.dom.Attr, java.lang.String)
     */
    @Override
    public XMLSignatureInput engineResolve(Attr inUri, String inBaseUri) throws ResourceResolverException {
        log.writeTrace(20, "Resolviendo recurso: "+inBaseUri);
        try{
            log.writeTrace(30, "Inicio del proceso de obtención del recurso");
            XMLSignatureInput oData;
            // A new fetcher is built from the component properties on each resolve.
            ResourceFetcherIface oResourceFetcher=
                ResourceFetcherFactory.createResourceFetcher(XMLUtilProperties.getXMLComponentProperties());
            
            // The attribute's own value is fetched, so it must be an absolute URL.
            oData=new XMLSignatureInput(oResourceFetcher.getResource(inUri.getValue()));
            log.writeTrace(30, "Devolviendo datos de la invocacion al fetcher");
            return oData;
        }catch (Throwable e) {
            // Any Throwable, including Errors, becomes a ResourceResolverException; only its
            // message is carried into the wrapped cause.
            throw new ResourceResolverException("generic.EmptyMessage", new Exception(e.getMessage()), inUri, inUri.getBaseURI());
        }
    }

}
