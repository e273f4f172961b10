/*
 * Wraps a JKSKeyStore built from a JavaKeyStoreInfo, and is allowed on Windows, macOS and Linux.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.JavaKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.JKSKeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class JKSKeyStoreManager extends AbstractKeyStoreManager
{
	private static Log log = UtilLogs.getLog(JKSKeyStoreManager.class);
	
    public JKSKeyStoreManager(JavaKeyStoreInfo jksinfo) throws WSKeyStoreException
    {
        // getOS is compared against exactly these three values. Any other string ends in the
        // exception below, so no manager is built without a store.
        if(Constants.getOS().equals("WINDOWS_OS") || Constants.getOS().equals("MAC_OS")
        		|| Constants.getOS().equals("LINUX_OS"))
        {
    		// The info object is handed on unchanged; this class keeps no reference to it.
    		keyStore = new JKSKeyStore(jksinfo);
        }
        else
        {
        	log.writeTrace(10, "JKS no soportado en este sistema operativo.");
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }

    }
}
