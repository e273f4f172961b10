/*
 * Picks the store for Opera from the operating system: the Windows key store on WINDOWS_OS, a
 * MacOSKeyStore on MAC_OS, and an exception anywhere else.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.MacOSKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class OperaKeyStoreManager extends AbstractKeyStoreManager
{
	private static Log log = UtilLogs.getLog(OperaKeyStoreManager.class);
	
    /**
     * Equivalent to the three-argument constructor called with false and two nulls.
     */
    public OperaKeyStoreManager() throws WSKeyStoreException
    {
        if(Constants.getOS().equals("WINDOWS_OS"))
        {
        	keyStore = new WindowsKeyStore();
        }
        else if(Constants.getOS().equals("MAC_OS"))
        {
        	keyStore = new MacOSKeyStore(false, null, null);
        }
        else
        {
        	log.writeTrace(10, "Opera no soportado en este sistema operativo.");
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }
    }

    public OperaKeyStoreManager(boolean bObtainSilent, String[] sActiveXs, String[] sSEDs) throws WSKeyStoreException
    {
        // The Windows store takes no arguments, so the silent flag and both arrays matter only on
        // MAC_OS.
        if(Constants.getOS().equals("WINDOWS_OS"))
        {
        	keyStore = new WindowsKeyStore();
        }
        else if(Constants.getOS().equals("MAC_OS"))
        {
        	keyStore = new MacOSKeyStore(bObtainSilent, sActiveXs, sSEDs);
        }
        else
        {
        	log.writeTrace(10, "Opera no soportado en este sistema operativo.");
        	// Throwing here means no instance is ever built with a null keyStore.
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }
    }
}
