/*
 * Turns a browser name or a list of store descriptions into an array of managers ready for the
 * forwarding calls of AbstractKeyStoreManager. Two overloads take a case-insensitive name and
 * build either one manager or, for Firefox and Chrome, the array of a unified manager. The third
 * walks KeyStoreInfo objects and collects one or more managers per entry, in input order.
 * Unsupported names, types or operating systems end in WSKeyStoreException instead of a partial
 * result.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.JavaKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.P12KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.WindowsKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.util.ArrayList;

public class KeyStoreManagerFactory
{
    /**
     * The string overloads match only the first five names; PKCS11, P12 or JKS passed as a
     * selector fall through to the invalid-type exception.
     */
    public static final String OPERA_S = "OPERA";
    public static final String IEXPLORER_S = "IEXPLORER";
    public static final String FIREFOX_S = "FIREFOX";
    public static final String CHROME_S = "CHROME";
    public static final String SAFARI_S = "SAFARI";
    public static final String PKCS11_S = "PKCS11";
    public static final String P12_S = "P12";
    public static final String JKS_S = "JKS";
    
    public static AbstractKeyStoreManager[] getInstance(String keyStoreFile) throws WSKeyStoreException
    {
    	AbstractKeyStoreManager[] keyStoreManagers;
    	
        // equalsIgnoreCase returns false for null, so a null selector reaches the final exception.
        // For example, "chrome" on Windows yields one IExplorerKeyStoreManager.
        if(OPERA_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new OperaKeyStoreManager(false, null, null);
        }
        else if(IEXPLORER_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new IExplorerKeyStoreManager();
        }
        else if(FIREFOX_S.equalsIgnoreCase(keyStoreFile))
        {
        	// Se resuelve con un manager unificado para todos
        	keyStoreManagers = new FirefoxUnificatedKeyStoreManager().getStoreManagers();
        }
        else if(CHROME_S.equalsIgnoreCase(keyStoreFile))
        {
        	// Se resuelve con un manager unificado para todos
        	keyStoreManagers = new ChromeUnificatedKeyStoreManager(false, null, null).getStoreManagers();
        }
        else if(SAFARI_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new SafariKeyStoreManager(false, null, null);        	
        }
        else
        {
            throw new WSKeyStoreException("Invalid KeyStore type or browser");
        }
        
        return keyStoreManagers;
    }
    
    /**
     * Same dispatch as the one-argument form, except that the silent flag and the two string
     * arrays reach the Opera, Chrome and Safari managers. The Internet Explorer and Firefox
     * branches ignore them.
     */
    public static AbstractKeyStoreManager[] getInstance(String keyStoreFile, boolean bObtainSilent, String[] sActiveXs, String[] sSEDs) throws WSKeyStoreException
    {
		AbstractKeyStoreManager[] keyStoreManagers;
    	
        if(OPERA_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new OperaKeyStoreManager(bObtainSilent, sActiveXs, sSEDs);
        }
        else if(IEXPLORER_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new IExplorerKeyStoreManager();
        }
        else if(FIREFOX_S.equalsIgnoreCase(keyStoreFile))
        {
        	// Se resuelve con un manager unificado para todos
        	keyStoreManagers = new FirefoxUnificatedKeyStoreManager().getStoreManagers();
        }
        else if(CHROME_S.equalsIgnoreCase(keyStoreFile))
        {
        	// Se resuelve con un manager unificado para todos
        	keyStoreManagers = new ChromeUnificatedKeyStoreManager(bObtainSilent, sActiveXs, sSEDs).getStoreManagers();
        }
        else if(SAFARI_S.equalsIgnoreCase(keyStoreFile))
        {
            keyStoreManagers = new AbstractKeyStoreManager[1];
        	keyStoreManagers[0] = new SafariKeyStoreManager(bObtainSilent, sActiveXs, sSEDs);
        }
        else
        {
            throw new WSKeyStoreException("Invalid KeyStore type or browser");
        }
        
        return keyStoreManagers;
    }

    /**
     * Converts entries one by one. An empty array yields an empty result, while a null element or
     * an unlisted type throws and discards the managers built so far.
     */
    public static AbstractKeyStoreManager[] getInstance(KeyStoreInfo[] ksi) throws WSKeyStoreException
    {
    	ArrayList keyStoreManagers = new ArrayList();
    	
        for(int i = 0; i < ksi.length; i++)
        {
            // The type tests run in this order, so an entry matching several types goes to the
            // first one that matches.
            if(ksi[i] instanceof PKCS11KeyStoreInfo)
            {
            	keyStoreManagers.add(new PKCS11KeyStoreManager((PKCS11KeyStoreInfo) ksi[i]));
            }
            else if(ksi[i] instanceof P12KeyStoreInfo)
            {
            	keyStoreManagers.add(new P12KeyStoreManager(((P12KeyStoreInfo) ksi[i])));
            }
            else if(ksi[i] instanceof JavaKeyStoreInfo)
            {
            	keyStoreManagers.add(new JKSKeyStoreManager((JavaKeyStoreInfo) ksi[i]));
            }
            else if(ksi[i] instanceof WindowsKeyStoreInfo)
            {
            	// The Windows info carries nothing into the manager; only its type selects it.
            	keyStoreManagers.add(new IExplorerKeyStoreManager());
            }
            else if(ksi[i] instanceof FirefoxPKCS11KeyStoreInfo)
            {
            	FirefoxUnificatedKeyStoreManager fukm = new FirefoxUnificatedKeyStoreManager( (FirefoxPKCS11KeyStoreInfo) ksi[i] );
            	AbstractKeyStoreManager[] aksm = fukm.getStoreManagers();
            	// Flattened into the list: input {P12 info, Firefox info whose manager holds two
            	// stores} gives three managers.
            	for(int j = 0; j < aksm.length; j++)
            	{
            		keyStoreManagers.add(aksm[j]);
            	}
            }
            else
            {
                throw new WSKeyStoreException("Invalid KeyStore type or browser");
            }
        }

        // The typed zero-length array makes toArray return an AbstractKeyStoreManager[], so the
        // cast succeeds.
        return (AbstractKeyStoreManager[]) keyStoreManagers.toArray(new AbstractKeyStoreManager[0]);
    }
}
