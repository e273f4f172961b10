/*
 * Binds a manager to the Windows key store and refuses to build on any other operating system.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class IExplorerKeyStoreManager extends AbstractKeyStoreManager
{
	private static Log log = UtilLogs.getLog(IExplorerKeyStoreManager.class);
	
    public IExplorerKeyStoreManager() throws WSKeyStoreException
    {
    	// Any other value from Constants.getOS throws, so a constructed instance always has its
    	// keyStore set.
    	if(Constants.getOS().equals("WINDOWS_OS"))
        {
    		keyStore = new WindowsKeyStore();
        }
        else
        {
        	log.writeTrace(10, "IExplorer no soportado en este sistema operativo.");
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }
    }
}
