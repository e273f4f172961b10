/*
 * Wraps a P12KeyStore built from a P12KeyStoreInfo, and is accepted on Windows, macOS and Linux
 * only.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.P12KeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class P12KeyStoreManager extends AbstractKeyStoreManager
{
	private static Log log = UtilLogs.getLog(P12KeyStoreManager.class);
	
    public P12KeyStoreManager(P12KeyStoreInfo p12info) throws WSKeyStoreException
    {
        // Each getOS call is compared in turn. An operating system outside the three named ones
        // throws rather than leaving keyStore unset.
        if(Constants.getOS().equals("WINDOWS_OS") || Constants.getOS().equals("MAC_OS")
        		|| Constants.getOS().equals("LINUX_OS"))
        {
    		// p12info goes straight to the store; this manager keeps no other state.
    		keyStore = new P12KeyStore(p12info);
        }
        else
        {
        	log.writeTrace(10, "P12 no soportado en este sistema operativo.");
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }

    }
}
