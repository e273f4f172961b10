/*
 * Chooses the store managers behind Chrome from the operating system: a single
 * SafariKeyStoreManager on MAC_OS, a single IExplorerKeyStoreManager on WINDOWS_OS, and an
 * exception anywhere else. The inherited NSS and token hooks are all no-ops, so StoreManagers is
 * the only state this class sets.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class ChromeUnificatedKeyStoreManager extends AbstractUnificatedKeyStoreManager 
{
	private static Log log = UtilLogs.getLog(ChromeUnificatedKeyStoreManager.class);
	
    public ChromeUnificatedKeyStoreManager() throws WSKeyStoreException
    {
		// Behaves like the three-argument constructor called with false and two nulls.
		if(Constants.getOS().equals("MAC_OS"))
		{
			StoreManagers = new AbstractKeyStoreManager[1];
			StoreManagers[0] = new SafariKeyStoreManager(false, null, null);
		}
		else if(Constants.getOS().equals("WINDOWS_OS"))
		{
			StoreManagers = new AbstractKeyStoreManager[1];
			StoreManagers[0] = new IExplorerKeyStoreManager();
		}
		else
		{
			log.writeTrace(10, "Chrome no soportado en este sistema operativo.");
			throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
		}
    }
	
    public ChromeUnificatedKeyStoreManager(boolean confidential, String[] tokens, String[] privateKeys) throws WSKeyStoreException
    {
		if(Constants.getOS().equals("MAC_OS"))
		{
			StoreManagers = new AbstractKeyStoreManager[1];
			StoreManagers[0] = new SafariKeyStoreManager(confidential, tokens, privateKeys);
		}
		else if(Constants.getOS().equals("WINDOWS_OS"))
		{
			StoreManagers = new AbstractKeyStoreManager[1];
			// On Windows the three arguments go unused; only the MAC_OS branch passes them on.
			StoreManagers[0] = new IExplorerKeyStoreManager();
		}
		else
		{
			// Throwing here means no instance is ever left with StoreManagers still null.
			log.writeTrace(10, "Chrome no soportado en este sistema operativo.");
			throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
		}
    }


	/**
	 * Returns null, as loadNSS does, so any caller of these hooks gets no path back.
	 */
	@Override
	public String createPKCS11NSSConfigFile() {
		// No aplica para Chrome
		return null;
	}


	@Override
	public void initExternalToken(String module, String PKCS11CfgFile) {
		// No aplica para Chrome
	}


	@Override
	public void initInternalToken() throws WSKeyStoreException {
		// No aplica para Chrome		
	}

	@Override
	public String loadNSS() {
		// No aplica para Chrome
		return null;
	}

	@Override
	public void prepareInfo() throws WSKeyStoreException {
		// No aplica para Chrome		
	}
}
