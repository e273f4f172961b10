/*
 * Chooses the store from the runtime type of the info, on Windows, macOS and Linux only. A
 * PKCS11KeyStoreInfo gives a PKCS11KeyStore, and a FirefoxPKCS11KeyStoreInfo gives an
 * NSS3KeyStore.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.NSS3KeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.PKCS11KeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class PKCS11KeyStoreManager extends AbstractKeyStoreManager
{
	private static Log log = UtilLogs.getLog(PKCS11KeyStoreManager.class);
	
	/**
	 * Takes the base KeyStoreInfo so that either info type can be passed; KeyStoreManagerFactory
	 * itself passes only PKCS11KeyStoreInfo here.
	 */
	public PKCS11KeyStoreManager(KeyStoreInfo ksInfo) throws WSKeyStoreException
    {
        if(Constants.getOS().equals("WINDOWS_OS") || Constants.getOS().equals("MAC_OS")
        		|| Constants.getOS().equals("LINUX_OS"))
        {
        	// PKCS11KeyStoreInfo is tested first, so an object that is both types goes to
        	// PKCS11KeyStore.
        	if(ksInfo instanceof PKCS11KeyStoreInfo){
        		keyStore = new PKCS11KeyStore((PKCS11KeyStoreInfo) ksInfo);
        	}else if(ksInfo instanceof FirefoxPKCS11KeyStoreInfo){
        		keyStore = new NSS3KeyStore((FirefoxPKCS11KeyStoreInfo) ksInfo );
        	}
        }
        else
        {
        	log.writeTrace(10, "PKCS11 no soportado en este sistema operativo.");
        	// Unsupported systems throw before any store is created.
        	throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }

    }
}
