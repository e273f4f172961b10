/*
 * Gives KeyStore loading a protection parameter that asks the user for a password through the UI
 * callback handler, instead of carrying a password itself. Each call to getProtectionParameter
 * builds two prompt strings from theme messages followed by the alias, then wraps the resulting
 * handler.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.util;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.security.KeyStore;

public class JKSLoadStoreParameter implements KeyStore.LoadStoreParameter {
    private String alias;
    private String storeType;
    
    public JKSLoadStoreParameter(String alias,String storeType) {
        this.alias = alias;
        this.storeType = storeType;
    }

    public KeyStore.ProtectionParameter getProtectionParameter() {
            KeyStore.ProtectionParameter protection;
            String mensajeIngreso = ThemeManager.getInstance().getMessage("LOGIN_TEXT")+" " + alias;
            String password;
            // A storeType of "almacen", in any letter case, selects the store-password prompt; any
            // other value gets the certificate-password prompt.
            if (storeType.equalsIgnoreCase("almacen"))
                password = ThemeManager.getInstance().getMessage("STORE_PASS_TEXT")+" " + alias;
            else password = ThemeManager.getInstance().getMessage("CERT_PASS_TEXT")+" " + alias;
    
            protection = new KeyStore.CallbackHandlerProtection(WebSignerCore.objWebSignerUIServicesImplementation.getCallBCallbackHandler(mensajeIngreso, password));
    
            return protection;
     }

    
}
