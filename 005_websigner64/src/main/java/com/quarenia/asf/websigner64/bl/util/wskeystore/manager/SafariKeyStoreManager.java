/*
 * Picks the key store behind this manager from the operating system reported by Constants.getOS()
 * and assigns it to the inherited keyStore field during construction. A macOS host gets a
 * MacOSKeyStore and a Windows host gets a WindowsKeyStore. Any other value is logged and rejected
 * with a WSKeyStoreException, so a constructed instance always has keyStore set.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.MacOSKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;
import com.quarenia.asf.websigner64.services.util.Constants;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class SafariKeyStoreManager extends AbstractKeyStoreManager {

    private static Log log = UtilLogs.getLog(SafariKeyStoreManager.class);

    /**
     * Builds the macOS store with PKCS#11 disabled and no module names or library paths.
     */
    public SafariKeyStoreManager() throws WSKeyStoreException {

        if (Constants.getOS().equals("MAC_OS")) {
            keyStore = new MacOSKeyStore(false, null, null);
        } else if (Constants.getOS().equals("WINDOWS_OS")) {
            keyStore = new WindowsKeyStore();
        } else {
            log.writeTrace(10, "Safari no soportado en este sistema operativo.");
            throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }
    }

    /**
     * Only the macOS store receives the PKCS#11 settings; on Windows they are ignored.
     */
    public SafariKeyStoreManager(boolean enablePKCS11, String[] pkcs11ModuleNames, String[] pkcs11LibraryPaths) throws WSKeyStoreException {

        if (Constants.getOS().equals("MAC_OS")) {
            keyStore = new MacOSKeyStore(enablePKCS11, pkcs11ModuleNames, pkcs11LibraryPaths);
        } else if (Constants.getOS().equals("WINDOWS_OS")) {
            keyStore = new WindowsKeyStore();
        } else {
            log.writeTrace(10, "Safari no soportado en este sistema operativo.");
            throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }
    }
}
