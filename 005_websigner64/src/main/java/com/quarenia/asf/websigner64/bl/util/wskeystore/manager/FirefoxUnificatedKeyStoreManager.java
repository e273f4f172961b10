/*
 * Finds a Mozilla-family browser profile and its NSS libraries, then exposes the profile's
 * internal NSS software token and the external PKCS#11 modules it lists as SunPKCS11 providers,
 * each wrapped in a PKCS11KeyStoreManager. Both constructors run prepareInfo. prepareInfo first
 * calls getInfo2, which settles WebSignerCore.NSSLibDir (copying and preloading native libraries
 * when needed) and WebSignerCore.NSSProfileDir (either directly or through the UI's profile
 * choice). It then registers the internal token and walks the modules read from secmod.db or
 * pkcs11.txt. The two directories live in shared static fields of WebSignerCore, so they must be
 * settled before any provider is configured. The static path fields and the label list are filled
 * by getDefinedProfiles and read later by setDirBase and getInfo2.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.FirefoxPKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.util.SunPKCS11Configurator;
import com.quarenia.asf.websigner64.services.util.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import sun.security.pkcs11.Secmod;
import sun.security.pkcs11.SunPKCS11;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

/**
 * Gestor de Almacenes de Firefox para acceso unificado PKCS#11.
 */
public class FirefoxUnificatedKeyStoreManager extends AbstractUnificatedKeyStoreManager {

    private static Log log = UtilLogs.getLog(FirefoxUnificatedKeyStoreManager.class);

    // --- Rutas de Directorios ---
    private static String mozillaDir;
    /**
     * Profile roots under the Mozilla, Netscape and Firefox data folders. getDefinedProfiles
     * builds all of them together, and they stay null until it has run, which is what setDirBase
     * checks before resolving a profile name against them.
     */
    private static String profilesDir;
    private static String users50Dir;
    private static String mozillaHomeDir;
    private static String netscapeDir;
    private static String netscapeProfilesDir;
    private static String firefoxDir;
    private static String firefoxProfilesDir;
    private static String firefoxLinuxDir;
    private static String firefoxMacProfilesDir;
    private static String profileBaseDir;

    // --- Colecciones ---
    private static Vector profileLabels = new Vector();

    /**
     * Native library base names, iterated only by the Linux branch of loadNSS. The Windows array
     * is not walked there, and the Mac array is empty.
     */
    public static String[] libNamesArray;
    /**
     * Extra names that loadFirefoxLibs skips, parsed once from
     * WebSignerCore.EXTERNAL_NATIVE_LIBS_BLACK_LIST. It stays null when that list is null or
     * empty, and then isInExternalBlackList never matches.
     */
    public static String[] externalLibNamesArray = null;
    /**
     * NSS software token library name without extension. createPKCS11NSSConfigFile joins it with a
     * dot and libExtension to form the library entry.
     */
    private static String softoknLibName;
    /**
     * Platform shared-library extension without the dot. It drives the blacklist patterns, the
     * file filters in loadNSS and the module filter in getSecModules, and it stays null on any OS
     * other than the three handled below.
     */
    public static String libExtension;

    static {
        String blackList = WebSignerCore.EXTERNAL_NATIVE_LIBS_BLACK_LIST;
        if (blackList != null && !"".equals(blackList)) {
            // The list is split on commas only, so entries keep any spaces and their case.
            // isInExternalBlackList matches them against a lower-cased path, so an entry with an
            // upper-case letter or a leading space can never match.
            externalLibNamesArray = blackList.split(",");
        }

        // Inicializar nombres de librerías según SO
        if (Constants.getOS().equals("LINUX_OS")) {
            libNamesArray = new String[] {
                "libnss3", "libsmime3", "libsmime3", "libssl3", "libnssckbi",
                "libmozcrt19", "libmozsqlite3", "libnssdbm3", "libsqlite3",
                "libnspr4", "libplc4", "libplds4", "libnssutil3", "libfreebl3", "libsoftokn3" 
            };
            softoknLibName = "libsoftokn3";
            libExtension = "so";
        } else if (Constants.getOS().equals("WINDOWS_OS")) {
            libNamesArray = new String[] { "softokn3" };
            softoknLibName = "softokn3";
            libExtension = "dll";
        } else if (Constants.getOS().equals("MAC_OS")) {
            libNamesArray = new String[] {};
            softoknLibName = "libsoftokn3";
            libExtension = "dylib";
        }
    }

    // --- Constructores ---

    public FirefoxUnificatedKeyStoreManager(FirefoxPKCS11KeyStoreInfo ksi) throws WSKeyStoreException {
        // These pin both NSS directories before anything else runs, even if the OS check below
        // then fails. When ksi supplies a non-null profile path, getInfo2 skips profile discovery,
        // and it reloads the library directory only when it is missing or empty.
        WebSignerCore.NSSLibDir = ksi.getFFLibDir();
        WebSignerCore.NSSProfileDir = ksi.getFFProfilePath();

        // Only the three platforms named by Constants.getOS are supported. Anything else fails
        // before prepareInfo touches any file or provider.
        if (!(Constants.getOS().equals("WINDOWS_OS") || Constants.getOS().equals("LINUX_OS") || Constants.getOS().equals("MAC_OS"))) {
            log.writeTrace(10, "Firefox no soportado en este sistema operativo.");
            throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }

        prepareInfo();

        // Builds one PKCS11KeyStoreManager per registered module, in the Hashtable's enumeration
        // order rather than registration order. The array is sized from getModulesSize, so that
        // count must match the number of elements the enumeration yields.
        Enumeration e = getModules().elements();
        StoreManagers = new PKCS11KeyStoreManager[getModulesSize()];

        for (int i = 0; i < getModulesSize(); i++) {
            StoreManagers[i] = new PKCS11KeyStoreManager((KeyStoreInfo) e.nextElement());
        }
    }

    /**
     * Runs the same sequence as the other constructor but leaves NSSLibDir and NSSProfileDir as
     * they are. A value left by an earlier instance is therefore reused, and profile discovery
     * runs only while NSSProfileDir is still null.
     */
    public FirefoxUnificatedKeyStoreManager() throws WSKeyStoreException {
        if (!(Constants.getOS().equals("WINDOWS_OS") || Constants.getOS().equals("LINUX_OS") || Constants.getOS().equals("MAC_OS"))) {
            log.writeTrace(10, "Firefox no soportado en este sistema operativo.");
            throw new WSKeyStoreException("KeyStore type or browser uncompatible with SO");
        }

        prepareInfo();

        Enumeration e = getModules().elements();
        StoreManagers = new PKCS11KeyStoreManager[getModulesSize()];

        for (int i = 0; i < getModulesSize(); i++) {
            StoreManagers[i] = new PKCS11KeyStoreManager((KeyStoreInfo) e.nextElement());
        }
    }

    /**
     * Order matters here: getInfo2 must settle NSSLibDir and NSSProfileDir first, because the
     * internal token's configuration text is built from both and the external module list is read
     * from files inside the profile directory. A failure of the internal token aborts with
     * WSKeyStoreException, while each external module failure is absorbed inside
     * initExternalToken.
     */
    @Override
    public void prepareInfo() throws WSKeyStoreException {
        log.writeTrace(20, "Entrando en prepareInfo");
        log.writeTrace(20, "Procedemos a obtener información de perfil");
        
        getInfo2();
        // The module table may still be unset on first use, so an empty one is created before any
        // addModule call reaches it.
        if (getModules() == null) {
            log.writeTrace(20, "keyStores == null");
            setModules(new Hashtable());
        } else {
            log.writeTrace(20, "keyStores != null");
        }

        log.writeTrace(20, "Información de perfil obtenida");
        
        // Token Interno
        log.writeTrace(20, "Inicialización de proveedor para token interno");
        initInternalToken();

        // Tokens Externos
        String[][] stra = getSecModules();
        log.writeTrace(20, "Busqueda y carga de tokens externos");
        
        // Each row is {module name, library path}. An empty result means only the internal token
        // gets registered.
        if (stra.length > 0) {
            for (int i = 0; i < stra.length; i++) {
                initExternalToken(stra[i][0], stra[i][1]);
            }
        }
        
        log.writeTrace(20, "Número de tokens encontrados: " + getModulesSize());
        log.writeTrace(20, "Saliendo de prepareInfo");
    }

    /**
     * Builds SunPKCS11 NSS configuration text in memory. Both static directories must be non-null
     * on entry. Backslashes become forward slashes in both paths, and spaces in the profile path
     * are escaped because configdir sits in single quotes inside the double-quoted nssArgs value.
     * Example on Windows: NSSLibDir C:\NSS and NSSProfileDir C:\Data\My Profile give
     * library=C:/NSS/softokn3.dll and configdir='C:/Data/My\ Profile'.
     */
    @Override
    public String createPKCS11NSSConfigFile() {
        StringBuilder sb = new StringBuilder();
        sb.append("name=NSSCrypto-TB\r\n");
        sb.append("library=").append(WebSignerCore.NSSLibDir.replace("\\", "/")).append("/").append(softoknLibName + "." + libExtension).append("\r\n");
        sb.append("attributes=compatibility\r\n");
        sb.append("slot=2\r\n");
        sb.append("showInfo=false\r\n");
        sb.append("nssArgs=\"");
        
        // Se escapan los espacios de la ruta del perfil
        String profileDir = WebSignerCore.NSSProfileDir.replace("\\", "/").replace(" ", "\\ ");
        sb.append("configdir='").append(profileDir).append("' ");
        sb.append("certPrefix='' keyPrefix='' secmod='secmod.db' ");
        sb.append("flags=readOnly\"\n");

        return sb.toString();
    }

    /**
     * Resolves the NSS library directory for the current platform, stores it in
     * WebSignerCore.NSSLibDir and also returns it. On Windows and Linux the libraries are copied
     * into userWSLibraryDir and that directory becomes the result. On Mac the files are copied but
     * the application bundle path stays the result. On any other OS NSSLibDir is returned
     * unchanged.
     */
    @Override
    public String loadNSS() {
        log.writeTrace(20, "Entrando en loadNSS");

        if (Constants.getOS().equals("WINDOWS_OS")) {
            String path = System.getProperty("user.dir");
            // The search starts from the process working directory and looks for nss3 with the
            // platform extension. The returned value is then treated as the directory whose files
            // are listed and copied.
            WebSignerCore.NSSLibDir = Util.searchLib(path, "nss3." + libExtension);
            
            // Copiar librerías al directorio de usuario
            File nssDir = new File(WebSignerCore.NSSLibDir);
            String[] nssFiles = nssDir.list();

            for (int i = 0; i < nssFiles.length; i++) {
                // This is a substring test, not an ends-with test: any file name containing ".dll"
                // anywhere is copied.
                if (nssFiles[i].indexOf("." + libExtension) != -1) {
                    String pathFile = WebSignerCore.NSSLibDir + File.separator + nssFiles[i];
                    String pathFileDest = WebSignerCore.userWSLibraryDir + File.separator + nssFiles[i];
                    AbstractKeyStore.copyFile(pathFile, pathFileDest);
                }
            }
            WebSignerCore.NSSLibDir = WebSignerCore.userWSLibraryDir;

        } else if (Constants.getOS().equals("LINUX_OS")) {
            // Each Linux library is searched for separately, so NSSLibDir briefly holds each
            // library's source directory. Once every copy is done, it is overwritten with the user
            // library directory.
            for (int i = 0; i < libNamesArray.length; i++) {
                String path = System.getProperty("user.dir");
                WebSignerCore.NSSLibDir = Util.searchLib(path, libNamesArray[i] + "." + libExtension);
                
                String pathFile = WebSignerCore.NSSLibDir + File.separator + libNamesArray[i] + "." + libExtension;
                String pathFileDest = WebSignerCore.userWSLibraryDir + File.separator + libNamesArray[i] + "." + libExtension;
                AbstractKeyStore.copyFile(pathFile, pathFileDest);
            }
            WebSignerCore.NSSLibDir = WebSignerCore.userWSLibraryDir;
            
        } else if (Constants.getOS().equals("MAC_OS")) {
            // En Mac se copian las librerías del bundle de Firefox, pero se siguen usando desde el bundle
            WebSignerCore.NSSLibDir = "/Applications/Firefox.app/Contents/MacOS";
            // On Mac the path is fixed, and the copies into userWSLibraryDir do not change
            // NSSLibDir. Later loading and the internal token's configuration therefore read the
            // bundle files.
            File libDirectory = new File(WebSignerCore.NSSLibDir);
            String[] libListing = libDirectory.list();

            for (int i = 0; i < libListing.length; i++) {
                if (libListing[i].indexOf("." + libExtension) != -1) {
                    String src = WebSignerCore.NSSLibDir + File.separator + libListing[i];
                    String dest = WebSignerCore.userWSLibraryDir + File.separator + libListing[i];
                    AbstractKeyStore.copyFile(src, dest);
                }
            }
        }
        
        log.writeTrace(20, "Saliendo de loadNSS");
        return WebSignerCore.NSSLibDir;
    }

    /**
     * Settles the library directory, preloads its native libraries, then settles the profile
     * directory. It returns true only when NSSProfileDir was already set on entry; every other
     * completed path returns false, including a null library directory. prepareInfo ignores the
     * result, and any exception is logged and rethrown as WSKeyStoreException.
     */
    private boolean getInfo2() throws WSKeyStoreException {
        try {
            log.writeTrace(20, "Entrado en getInfo()");
            log.writeTrace(20, "WebSignerCore.NSSLibDir: " + WebSignerCore.NSSLibDir);

            // Lógica de Lib Dir
            if (WebSignerCore.NSSLibDir == null) {
                log.writeTrace(20, "NSSLibDir no definido, procedemos a buscarlo.");
                WebSignerCore.NSSLibDir = loadNSS();
            } else {
                log.writeTrace(20, "NSSLibDir definido, procedemos a analizarlo.");
                File libDir = new File(WebSignerCore.NSSLibDir);
                // An existing but empty or unlistable directory counts as missing. list() gives
                // null for a non-directory or on an I/O error and length 0 for an empty directory,
                // and either case triggers loadNSS.
                if (!(libDir.exists() && libDir.list() != null && libDir.list().length != 0)) {
                    log.writeTrace(20, "NSSLibDir no existe o esta vacio, lo recargamos.");
                    WebSignerCore.NSSLibDir = loadNSS();
                } else {
                    log.writeTrace(20, "NSSLibDir definido y con el contenido esperado.");
                }
            }

            if (WebSignerCore.NSSLibDir == null) {
                return false;
            }

            // In prepareInfo this runs before initInternalToken, so every library in the directory
            // that no blacklist excludes has had a load attempt before SunPKCS11 is configured.
            loadFirefoxLibs(WebSignerCore.NSSLibDir);

            // Lógica de Perfil
            if (WebSignerCore.NSSProfileDir != null) {
                log.writeTrace(30, "NSSProfileDir ya definido.");
                return true;
            }

            // Detección del plugin de nueva generación
            boolean deployment_jpi_mode_new = "true".equalsIgnoreCase(System.getProperty("deployment.jpi.mode.new", "false"));

            log.writeTrace(30, "newGeneration: " + deployment_jpi_mode_new);
            log.writeTrace(30, "os: " + Constants.getOS());

            if (!deployment_jpi_mode_new) {
                log.writeTrace(30, "\n\t*********************************************** ATENCION ***********************************************\n" +
                        "\t\tEsta ejecutando el Applet sin plugin de nueva generación, esto puede causar problemas.\n" +
                        "\t\tEs posible que el perfil no pueda cargarse o el perfil cargado no corresponda con el seleccionado.\n" +
                        "\t\tEn caso de error active el plugin de nueva generación en el panel de java y reintente el proceso.\n" +
                        "\t\tPestaña Avanzado --> Configuración --> Plug-in --> [X]Activar el Java Plug-in de nueva generación.\n" +
                        "\t********************************************************************************************************");
            }

            // Exactly one profile is resolved directly; no profile (null) or several profiles go
            // to the UI. addProfiles appends to profileLabels and to the returned names together,
            // so each label is meant to sit at the same index as its profile name.
            String[] profiles = FirefoxUnificatedKeyStoreManager.getDefinedProfiles();
            
            if (profiles != null && profiles.length == 1) {
                log.writeTrace(30, "Only one profile.");
                setDirBase(profiles[0]);
            } else {
                log.writeTrace(30, "Before starting the thread.");
                // When no profile was found, the UI still receives an empty label array together
                // with a null profile array.
                String[] copyLabelsProfiles = new String[0];
                if (profiles != null) {
                    copyLabelsProfiles = new String[profileLabels.size()];
                    profileLabels.copyInto(copyLabelsProfiles);
                }

                WebSignerCore.objWebSignerUIServicesImplementation.selectProfile(copyLabelsProfiles, profiles);

                log.writeTrace(30, "Thread finalized (after join).");
            }

        } catch (Exception ex) {
            log.writeTrace(10, " " + TBSException.getStackTrace(ex));
            throw new WSKeyStoreException(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * When loginExternalToken returns info, the module is added under the name read from secmod.db
     * or pkcs11.txt, but only if that name is new. A null result removes an earlier entry of that
     * name. Every Throwable is swallowed and only classified for the log, so one broken module
     * never stops prepareInfo from trying the rest.
     */
    @Override
    public void initExternalToken(String name, String library) {
        try {
            PKCS11KeyStoreInfo ksi = loginExternalToken(name, library);

            if (ksi != null) {
                if (!(getModules().containsKey(name))) {
                    addModule(name, ksi);
                    log.writeTrace(20, "Añadido token: " + ksi.getName());
                }
            } else if (getModules().containsKey(name)) {
                removeModule(name);
                log.writeTrace(20, "Eliminado token: " + name);
            }
        } catch (Throwable e) {
            String strEx = TBSException.getStackTrace(e);
            
            // The classification searches the full stack trace text. "external NSS modules
            // available" or an IndexOutOfBoundsException is logged as the end of the installed
            // tokens, and CKR_TOKEN_NOT_RECOGNIZED as a token that does not belong to this module.
            // Anything else is logged with its full trace.
            if ((strEx != null && strEx.indexOf("external NSS modules available") != -1) 
                    || e instanceof IndexOutOfBoundsException) {
                log.writeTrace(20, "No hay mas tokens externos instalados");
            } else if (strEx != null && strEx.indexOf("CKR_TOKEN_NOT_RECOGNIZED") != -1) {
                log.writeTrace(20, "El token externo introducido no corresponde a " + name);
            } else {
                log.writeTrace(10, "Error cargando token externo: " + e.getMessage());
                log.writeTrace(10, TBSException.getStackTrace(e));
            }
        }
    }

    /**
     * Registers the profile's internal NSS software token under the fixed name
     * "NSS-Internal-PKCS11-Module", marked, unlike external tokens, to try default-password key
     * access and login. The provider comes from the generated NSS configuration. If that fails for
     * any reason, the provider of the second entry in Secmod's module list is used instead. Every
     * failure ends in WSKeyStoreException, which prepareInfo passes on.
     */
    @Override
    public void initInternalToken() throws WSKeyStoreException {
        try {
            log.writeTrace(20, "Entrando en initInternalToken");
            String strConfig;
            FirefoxPKCS11KeyStoreInfo ksi = new FirefoxPKCS11KeyStoreInfo();
            ksi.setType(2);
            ksi.setPKCS11NotPresentMessage("No token present");
            ksi.setTryGetKeyWithDefaultPassword(true);
            ksi.setTryTokenLoginWithDefaultPassword(true);

            strConfig = createPKCS11NSSConfigFile();
            ByteArrayInputStream configStream = new ByteArrayInputStream(strConfig.getBytes());
            log.writeTrace(20, "Cargando proveedor: \n" + strConfig);

            AuthProvider instancedProvider = null;

            try {
                instancedProvider = SunPKCS11Configurator.configure(configStream);
            } catch (Throwable e) {
                // Alternativa: proveedor del módulo registrado en Secmod
                try {
                    // If this fallback also fails, its trace is logged, but the exception thrown
                    // carries the first configuration failure.
                    instancedProvider = (AuthProvider) ((Secmod.Module) Secmod.getInstance().getModules().get(1)).getProvider();
                } catch (Throwable e2) {
                    log.writeTrace(10, TBSException.getStackTrace(e2));
                    throw new WSKeyStoreException(e.getMessage(), e);
                }
            }

            log.writeTrace(20, "Provider: " + instancedProvider.getName());
            ksi.setProvider(instancedProvider.getName());
            String name = "NSS-Internal-PKCS11-Module";
            ksi.setName(name);
            // Security.addProvider appends at the lowest priority and does nothing when a provider
            // of the same name is already installed. The module entry is added either way.
            Security.addProvider(instancedProvider);
            addModule(name, ksi);
            log.writeTrace(20, "Saliendo de initInternalToken");
        } catch (Throwable e) {
            log.writeTrace(10, " " + TBSException.getStackTrace(e));
            throw new WSKeyStoreException(e.getMessage(), e);
        }
    }

    /**
     * Configures a SunPKCS11 provider for one external module and returns its key store info, or
     * null on an OS other than the three supported. The provider gets the normalized name, while
     * the info keeps preName so that it matches the module table key. Configuration is tried twice
     * from identical text, and the fallbacks below apply only when both attempts throw
     * ProviderException.
     */
    private PKCS11KeyStoreInfo loginExternalToken(String preName, String library) throws WSKeyStoreException {
        log.writeTrace(20, "Entrando en loginExternalToken");
        String strConfig = null;
        PKCS11KeyStoreInfo ksi = new PKCS11KeyStoreInfo();

        ksi.setType(2);
        ksi.setPKCS11NotPresentMessage("No token present");
        ksi.setTryGetKeyWithDefaultPassword(false);
        ksi.setTryTokenLoginWithDefaultPassword(false);

        String name = normalizeTokenName(preName);
        String pName = name;

        if (Constants.getOS().equals("WINDOWS_OS")) {
            // Windows lines end in "\n\r" and the others in "\n". Example on Linux: module "Mi
            // Token" with library /usr/lib/libtok.so gives "name = Mi_Token\nlibrary =
            // /usr/lib/libtok.so\n".
            strConfig = "name = " + pName + "\n\r" + "library = " + library + "\n\r";
            log.writeTrace(20, "Carga proveedor: \n" + strConfig);
        } else if (Constants.getOS().equals("LINUX_OS") || Constants.getOS().equals("MAC_OS")) {
            strConfig = "name = " + pName + "\n" + "library = " + library + "\n";
            log.writeTrace(20, "Carga proveedor: \n" + strConfig);
        } else {
            return null;
        }

        ByteArrayInputStream baisStrConfig = new ByteArrayInputStream(strConfig.getBytes());

        try {
            // SunPKCS11 names its provider "SunPKCS11-" followed by the configured name, and that
            // provider name is what the info stores.
            SunPKCS11 prov = SunPKCS11Configurator.configure(baisStrConfig);

            ksi.setProvider(prov.getName());
            ksi.setName(preName);

            log.writeTrace(20, "Cargado proveedor(1): \n" + strConfig);
            Security.addProvider(prov);

        } catch (ProviderException pe1) {
            ByteArrayInputStream baisStrConfig2 = new ByteArrayInputStream(strConfig.getBytes());

            try {
                SunPKCS11 prov2 = SunPKCS11Configurator.configure(baisStrConfig2);

                ksi.setProvider(prov2.getName());
                ksi.setName(preName);

                log.writeTrace(20, "Cargado proveedor(2): \n" + strConfig);
                Security.addProvider(prov2);

            } catch (ProviderException pe) {
                String strEx = TBSException.getStackTrace(pe);

                // This branch is chosen by the text of the first attempt's exception and also
                // needs the second attempt's message to be non-null. It walks Secmod's module list
                // for a module whose trimmed, lower-cased toString contains preName in lower case,
                // and reuses that module's provider.
                if (pe.getMessage() != null && pe1.getMessage().indexOf("NSS already initialized with") != -1) {
                    log.writeTrace(10, "NSS_ALREADY_INITIALIZED: Ya tenemos el SunPKCS11 inicializado con otra dll, intentamos cargar el Modulo externo: '" + preName + "', buscando en los proveedores externos cargados por la dll anterior");
                    boolean cargado = false;
                    List<Secmod.Module> modules = Secmod.getInstance().getModules();
                    int i = 0;
                    // The loop stops at the first match because cargado is part of its condition.
                    // i only counts positions for the log.
                    for (Iterator<Secmod.Module> it = modules.iterator(); it.hasNext() && !cargado; i++) {
                        Secmod.Module mod = (Secmod.Module) it.next();
                        if (mod.toString() != null && mod.toString().trim().toLowerCase().indexOf(preName.toLowerCase()) >= 0) {
                            // Provider and name are set before the cast and addProvider. A
                            // ProviderException raised there is rethrown unchanged out of this
                            // method, and initExternalToken's catch-all then logs it.
                            ksi.setProvider(mod.getProvider().getName());
                            ksi.setName(preName);
                            try {
                                log.writeTrace(30, "***** NSS_ALREADY_INITIALIZED: MODULO ENCONTRADO (" + i + ") *****");
                                SunPKCS11 prov3 = (SunPKCS11) mod.getProvider();
                                log.writeTrace(30, "***** NSS_ALREADY_INITIALIZED: MODULO CARGADO (" + i + ") ********");
                                Security.addProvider(prov3);
                                cargado = true;
                            } catch (ProviderException pe3) {
                                log.writeTrace(10, "NSS_ALREADY_INITIALIZED: Error cargando token externo: " + pe.getMessage() + ": " + TBSException.getStackTrace(pe3));
                                throw pe3;
                            }
                        }
                    }
                    // When no module matched, nothing is thrown. Control leaves the catch blocks
                    // and reaches the final return with an info whose provider and name were never
                    // set.
                    if (cargado) {
                        log.writeTrace(20, "NSS_ALREADY_INITIALIZED: Cargamos de la dll previamente cargada el Módulo Externo: '" + preName + "'");
                        return ksi;
                    } else {
                        log.writeTrace(10, "NSS_ALREADY_INITIALIZED: No hemos p tenemos el SunPKCS11 inicializado con otra dll, no se ha podido cargar el Modulo externo: '" + preName + "'");
                    }
                } else if (pe.getMessage() != null && pe.getMessage().indexOf("Secmod module already configured") != -1) {
                    log.writeTrace(10, "PROVIDER_ALREADY_CONFIGURED: Ya tenemos el SunPKCS11 configurado, tratamos de actualizar el info del PKCS11KeyStoreInfo");
                    ksi.setProvider(new StringBuffer("SunPKCS11-").append(preName).toString());
                    ksi.setName(preName);
                    return ksi;
                } else if (strEx != null && strEx.indexOf("CKR_TOKEN_NOT_RECOGNIZED") != -1) {
                    log.writeTrace(20, "El token externo introducido no corresponde a " + preName);
                    throw new WSKeyStoreException(pe.getMessage(), pe);
                } else {
                    log.writeTrace(10, "Error cargando token externo: " + preName + " " + pe.getMessage() + ": " + TBSException.getStackTrace(pe));
                    throw new WSKeyStoreException(pe.getMessage(), pe);
                }

            } catch (Throwable t) {
                log.writeTrace(10, "Excepción: " + t.getMessage() + ", stackTrace: " + TBSException.getStackTrace(t));
                throw new WSKeyStoreException(t.getMessage(), t);
            }
        } catch (Throwable t) {
            log.writeTrace(10, "Excepción: " + t.getMessage() + ", stackTrace: " + TBSException.getStackTrace(t));
            throw new WSKeyStoreException(t.getMessage(), t);
        }
        log.writeTrace(20, "Saliendo de loginExternalToken");
        return ksi;
    }

    /**
     * Parsea el fichero secmod.db (Binario) para obtener los nombres y rutas de las librerías PKCS#11 cargadas en el perfil.
     */
    public static String[][] getSecModules() throws WSKeyStoreException {
        // Tries every byte offset of secmod.db as the start of a record: a two-byte length and
        // module name, then a two-byte length and library path. A candidate is kept only when the
        // path ends with the platform extension (or "so" on Mac) and the name is non-empty. A bare
        // file name is resolved through java.library.path and dropped if it is not found. Results
        // pass through a HashMap keyed by name, so a repeated name keeps its last path and row
        // order follows the map.
        String[][] stra;
        try {
            log.writeTrace(20, "Entrando en getSecModules");
            File f = new File(WebSignerCore.NSSProfileDir + "/secmod.db");
            // Profiles without secmod.db use pkcs11.txt instead. getPkcs11TxtModules returns an
            // empty array when that file is missing too.
            if (!f.exists()) {
                // Perfil en formato sql: los modulos estan en pkcs11.txt
                return getPkcs11TxtModules(new File(WebSignerCore.NSSProfileDir, "pkcs11.txt"));
            }
            FileInputStream fis = new FileInputStream(f);

            int length = 128;
            int bytesRead = 0;
            byte[] bytes = new byte[length];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Reads 128-byte chunks until read returns -1, writing the full buffer on every pass,
            // the last one included.
            while (bytesRead != -1) {
                bytesRead = fis.read(bytes);
                baos.write(bytes);
            }

            byte[] byteArray = baos.toByteArray();

            int start = 0;
            int fieldLength = 0;
            String moduleName = "";
            HashMap hm = new HashMap();

            // Cada campo va precedido de su longitud en dos bytes (big endian)
            for (int j = 0; j < byteArray.length; j++) {
                try {
                    start = j;
                    // Worked example at offset j: bytes 00 03 'a' 'b' 'c' 00 05 followed by five
                    // path bytes give the name "abc" of length 3. j then advances by 5 to the
                    // second length field, 5, and the path is read from j+2.
                    fieldLength = FirefoxUnificatedKeyStoreManager.readBigEndianShort(byteArray, j);
                    moduleName = new String(byteArray, j + 2, fieldLength);
                    j += 2 + fieldLength;
                    fieldLength = FirefoxUnificatedKeyStoreManager.readBigEndianShort(byteArray, j);
                    String libraryPath = new String(byteArray, j + 2, fieldLength);

                    if (libraryPath.toLowerCase().endsWith(libExtension) || (Constants.getOS().equalsIgnoreCase("MAC_OS") && libraryPath.toLowerCase().endsWith("so"))) {
                        if (!moduleName.equals("")) {
                            if (libraryPath.indexOf("\\") == -1 && libraryPath.indexOf("/") == -1) {
                                libraryPath = findLibInLibraryPath(libraryPath);
                            }
                            if (libraryPath != null) {
                                hm.put(moduleName, libraryPath);
                            }
                        }
                    }
                    // j goes back to the record start whether or not the record was accepted, so
                    // the loop's increment moves the scan on by exactly one byte. Out-of-range
                    // lengths throw and are handled the same way.
                    j = start;
                } catch (Exception ex) {
                    j = start;
                }
            }

            Set keySet = hm.keySet();
            Iterator iterator = keySet.iterator();

            // Copies the map into an n-by-2 array with the module name in column 0 and the library
            // path in column 1, the layout prepareInfo reads.
            stra = new String[keySet.size()][2];
            String key;
            int currentPos = 0;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                stra[currentPos][0] = key;
                stra[currentPos][1] = (String) hm.get(key);
                currentPos++;
            }
            log.writeTrace(20, "Saliendo de getSecModules");

        } catch (IOException ex) {
            log.writeTrace(10, " " + TBSException.getStackTrace(ex));
            throw new WSKeyStoreException(ex.getMessage(), ex);
        }
        return stra;
    }

    /**
     * Lee los modulos PKCS#11 de un perfil sql (pkcs11.txt: bloques de lineas clave=valor separados
     * por una linea en blanco); el modulo interno de NSS no tiene library y no se devuelve.
     */
    private static String[][] getPkcs11TxtModules(File pkcs11Txt) throws IOException {
        // Worked example: the lines "library=/usr/lib/libtok.so", "name=Tok" and a blank line
        // yield the single row {"Tok", "/usr/lib/libtok.so"}. A block whose library= value is
        // empty, or that has no name= line, yields nothing. Keys must start the line exactly, and
        // only a blank or whitespace-only line closes a block.
        log.writeTrace(20, "Perfil sin secmod.db, se leen los modulos de " + pkcs11Txt);
        Vector modules = new Vector();
        if (pkcs11Txt.exists()) {
            String library = null, name = null;
            List<String> lines = new ArrayList<String>(java.nio.file.Files.readAllLines(pkcs11Txt.toPath()));
            // An empty line is appended so the last block is flushed even when the file does not
            // end with a blank line.
            lines.add("");
            for (String line : lines) {
                if (line.startsWith("library=")) {
                    library = line.substring(8).trim();
                } else if (line.startsWith("name=")) {
                    name = line.substring(5).trim();
                } else if (line.trim().length() == 0) {
                    if (library != null && library.length() > 0 && name != null) {
                        modules.add(new String[] { name, library });
                    }
                    // Both values are cleared after every blank line, so nothing carries over into
                    // the next block.
                    library = name = null;
                }
            }
        }
        return (String[][]) modules.toArray(new String[0][2]);
    }

    /**
     * Looks through each java.library.path entry, split on ';' on Windows and ':' elsewhere, for a
     * file whose name equals libName ignoring case. The first directory with a match wins, and the
     * result joins that directory with libName as passed in, not as spelled on disk. Returns null
     * when nothing matches or on an unsupported OS.
     */
    private static String findLibInLibraryPath(String libName) {
        String[] libraryPath = null;
        if (Constants.getOS().equals("WINDOWS_OS")) {
            libraryPath = System.getProperty("java.library.path").split(";");
        } else if (Constants.getOS().equals("LINUX_OS") || Constants.getOS().equals("MAC_OS")) {
            libraryPath = System.getProperty("java.library.path").split(":");
        }

        if (libraryPath != null)
            for (int i = 0; i < libraryPath.length; i++) {
                File f = new File(libraryPath[i]);
                String[] listLibrariesPath = f.list();
                if (listLibrariesPath != null) {
                    for (int j = 0; j < listLibrariesPath.length; j++) {
                        if (listLibrariesPath[j].equalsIgnoreCase(libName)) {
                            if (Constants.getOS().equals("WINDOWS_OS"))
                                return libraryPath[i] + "\\" + libName;
                            else if (Constants.getOS().equals("LINUX_OS") || Constants.getOS().equals("MAC_OS"))
                                return libraryPath[i] + "/" + libName;
                        }
                    }
                }
            }

        return null;
    }

    /**
     * ORs bytes[offset] shifted left by 8 with bytes[offset + 1]; bytes 0x01 and 0x02 give 258.
     * Java bytes are signed, so a byte of 0x80 or above sign-extends and makes the result
     * negative. The caller's String constructor then throws, and that offset is skipped.
     */
    private static int readBigEndianShort(byte bytes[], int offset) {
        return (bytes[offset + 1] | bytes[offset] << 8);
    }

    // --- Lógica de Descubrimiento de Directorios (Estática) ---

    private static String[] getDefinedProfiles() {
        // Fills the static directory fields from user.home (and APPDATA on Windows), then lists
        // profile directory names under each root. It returns them in a fixed root order, or null
        // when none is found or anything throws. Each call also appends one label per name to
        // profileLabels. The values are bare directory names, which setDirBase later resolves
        // against the same roots.
        log.writeTrace(20, "Entrando en  getPerfilesDefinidos(WebSigner applet, MozillaKeyStoreInfo mksi)");
        String pathDatosPrograma = null;
        String strPathDatosProgEsp = null;
        String userHome = System.getProperty("user.home");
        String[] aPerfiles = null;

        try {
            boolean encontrado = false;
            String osName = System.getProperty("os.name");
            String msgerr = "";
            log.writeTrace(30, "Sistema " + osName);
            
            if (osName.toLowerCase().indexOf("win") != -1) {
                log.writeTrace(20, "Tratamos de obtener la ruta a partir de APPDATA");
                try {
                    pathDatosPrograma = (String) System.getenv().get("APPDATA");
                    if (pathDatosPrograma != null) {
                        // strPathDatosProgEsp keeps APPDATA's last segment together with its
                        // leading separator. mozillaDir and netscapeDir join user.home with that
                        // segment, whereas firefoxDir uses the full APPDATA path.
                        strPathDatosProgEsp = pathDatosPrograma.substring(pathDatosPrograma.lastIndexOf(File.separator), pathDatosPrograma.length());
                        File fPathDatosProgEsp = new File(pathDatosPrograma);
                        if (fPathDatosProgEsp.exists() && fPathDatosProgEsp.isDirectory()) {
                            encontrado = true;
                            log.writeTrace(20, "Encontrada carpeta de datos de programa (3) en: " + pathDatosPrograma);
                        } else {
                            msgerr = "No Existe la carpeta de Datos de Programa indicada en la propiedad de sistema APPDATA";
                            log.writeTrace(10, msgerr);
                        }
                    } else {
                        msgerr = "No existe la variable de sistema APPDATA";
                        log.writeTrace(20, msgerr);
                    }
                } catch (Throwable err) {
                    msgerr = "Error obteniendo la variable de sistema APPDATA: " + err.getMessage();
                    log.writeTrace(10, msgerr);
                }
            }

            // Without a usable APPDATA, which is always the case off Windows, the Spanish folder
            // name under user.home is tried, then the English one. If neither exists, the English
            // paths are still used, and the listings below simply find nothing there.
            if (!encontrado) {
                log.writeTrace(30, "userHome: " + userHome);
                strPathDatosProgEsp = "Datos de programa";
                StringBuffer sb = new StringBuffer(userHome).append(File.separator).append(strPathDatosProgEsp);
                pathDatosPrograma = sb.toString();
                File fDatosPrograma = new File(pathDatosPrograma);

                if (fDatosPrograma.exists() && fDatosPrograma.isDirectory()) {
                    log.writeTrace(20, "Encontrada carpeta de datos de programa (1) en: " + pathDatosPrograma);
                } else {
                    strPathDatosProgEsp = "Application Data";
                    sb = new StringBuffer(userHome).append(File.separator).append(strPathDatosProgEsp);
                    pathDatosPrograma = sb.toString();
                    File fDatosPrograma2 = new File(pathDatosPrograma);
                    if (fDatosPrograma2.exists() && fDatosPrograma2.isDirectory()) {
                        log.writeTrace(20, "Encontrada carpeta de datos de programa (2) en: " + pathDatosPrograma);
                    } else {
                        msgerr = "No Existe la carpeta de Datos de Programa (o su equivalente inglesa) ";
                        log.writeTrace(10, msgerr);
                    }
                }
            }

            log.writeTrace(30, "Directorio de usuario con Datos de Programa encontrado: " + pathDatosPrograma);
            mozillaDir = new StringBuffer(userHome).append(File.separator).append(strPathDatosProgEsp).append(File.separator).append("Mozilla").toString();
            netscapeDir = new StringBuffer(userHome).append(File.separator).append(strPathDatosProgEsp).append(File.separator).append("Netscape").append(File.separator).append("NSB").toString();
            firefoxDir = new StringBuffer(pathDatosPrograma).append(File.separator).append("Mozilla").append(File.separator).append("Firefox").toString();
            users50Dir = new StringBuffer(mozillaDir).append(File.separator).append("Users50").toString();

            // These roots do not depend on the data folder: ~/.mozilla and ~/.mozilla/firefox for
            // Linux, and Library/Application Support/Firefox/Profiles under user.home for Mac.
            mozillaHomeDir = new StringBuffer(userHome).append(File.separator).append(".mozilla").toString();
            profilesDir = new StringBuffer(mozillaDir).append(File.separator).append("Profiles").toString();
            netscapeProfilesDir = new StringBuffer(netscapeDir).append(File.separator).append("Profiles").toString();
            firefoxProfilesDir = new StringBuffer(firefoxDir).append(File.separator).append("Profiles").toString();
            firefoxLinuxDir = new StringBuffer(mozillaHomeDir).append(File.separator).append("firefox").toString();
            
            // Rutas de Firefox en Mac OS
            firefoxMacProfilesDir = new StringBuffer(userHome).append(File.separator).append("Library").append(File.separator).append("Application Support").append(File.separator).append("Firefox").append(File.separator).append("Profiles").toString();

            // Each call pairs the directory to list with the directory holding profiles.ini. For
            // the Linux and Mac roots both are the same directory.
            String[] lprofN7 = listProfiles(profilesDir, mozillaDir);
            String[] lprofN8 = listProfiles(netscapeProfilesDir, netscapeDir);
            String[] lprofFirefox = listProfiles(firefoxProfilesDir, firefoxDir);
            String[] lprofFirefoxLinux = listProfiles(firefoxLinuxDir, firefoxLinuxDir);
            String[] lprofFirefoxMacOS = listProfiles(firefoxMacProfilesDir, firefoxMacProfilesDir);
            String[] users50Profiles = FirefoxUnificatedKeyStoreManager.listProfiles(users50Dir, mozillaDir);
            String[] linuxFirefoxProfiles = FirefoxUnificatedKeyStoreManager.listProfiles(mozillaHomeDir, mozillaHomeDir);

            Vector<String> defperfiles = new Vector<String>();
            String[] sa = null;

            // The order of these calls fixes the order of the returned names and of the labels,
            // and each call appends to both lists together.
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(lprofN7, defperfiles, "Netscape 7");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(lprofN8, defperfiles, "Netscape 8");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(lprofFirefox, defperfiles, "Firefox");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(users50Profiles, defperfiles, "Netscape (Version Antigua)");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(linuxFirefoxProfiles, defperfiles, "Mozilla");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(lprofFirefoxLinux, defperfiles, "Firefox");
            defperfiles = FirefoxUnificatedKeyStoreManager.addProfiles(lprofFirefoxMacOS, defperfiles, "Firefox");

            if (defperfiles.size() > 0) {
                sa = new String[defperfiles.size()];
                defperfiles.copyInto(sa);
                log.writeTrace(20, "Saliendo de  getPerfilesDefinidos, " + "num de perfiles encontrados: " + sa.length);
            } else {
                sa = null;
                log.writeTrace(30, "NO se encontraron perfiles!");
            }
            aPerfiles = sa;
        } catch (Throwable err) {
            log.writeTrace(10, "Mensaje del error: " + TBSException.getStackTrace(err));
        }
        return aPerfiles;
    }

    /**
     * Appends each profile name to vector and a matching label to the static profileLabels,
     * keeping the two in step. The label is the text after the last separator, then after the last
     * dot, followed by the group in brackets. For example, "abcd1234.default" with msg "Firefox"
     * gives "default (Firefox)", and a name without a dot is used whole.
     */
    private static Vector<String> addProfiles(String[] profiles, Vector<String> vector, String msg) {
        if (profiles != null && profiles.length > 0) {
            log.writeTrace(30, "Se encontraron profiles " + msg);
            for (int i = 0; i < profiles.length; i++) {
                String fullPath = profiles[i];
                vector.addElement(fullPath);
                String labelProfile = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1);
                String labelProfile2 = labelProfile;
                if (labelProfile.lastIndexOf(".") != -1) {
                    labelProfile2 = labelProfile.substring(labelProfile.lastIndexOf(".") + 1);
                }
                FirefoxUnificatedKeyStoreManager.profileLabels.addElement(labelProfile2 + " (" + msg + ")");
            }
        }
        return vector;
    }

    /**
     * Returns the names of subdirectories of pathProfiles that either appear as a Path entry in
     * pathBase's profiles.ini, or hold a readable cert8.db or cert7.db together with a readable
     * key3.db. A missing directory gives an empty array, never null. A subdirectory whose path
     * ends in .mozilla/firefox is skipped, so listing ~/.mozilla does not report the Firefox root
     * itself as a profile.
     */
    private static String[] listProfiles(String pathProfiles, String pathBase) {
        String nombreProfile = "";
        if (!pathProfiles.endsWith(File.separator)) {
            pathProfiles += File.separator;
        }
        File f = new File(pathProfiles);
        String[] salida = null;
        Vector<String> profiles = new Vector<String>();
        if (f.exists() && f.isDirectory()) {
            HashMap profilesIni = FirefoxUnificatedKeyStoreManager.readProfilesIni(pathBase);
            String[] listaNombresPath = f.list();
            for (int i = 0; i < listaNombresPath.length; i++) {
                nombreProfile = listaNombresPath[i];
                File ff = new File(pathProfiles + nombreProfile);
                StringBuffer sb = new StringBuffer(".mozilla").append(File.separator).append("firefox");
                if (ff.isDirectory() && !(pathProfiles + nombreProfile).endsWith(sb.toString())) {
                    boolean containsKey = profilesIni.containsKey(nombreProfile);
                    boolean canReadCert8 = ((new File(pathProfiles + nombreProfile + File.separator + "cert8.db")).canRead()) || ((new File(pathProfiles + nombreProfile + File.separator + "cert7.db")).canRead());
                    boolean canReadKey3 = (new File(pathProfiles + nombreProfile + File.separator + "key3.db")).canRead();

                    if (containsKey) {
                        profiles.addElement(nombreProfile);
                        log.writeTrace(30, "Añadido profile (localizado en profiles.ini): " + nombreProfile);
                    } else if (canReadCert8 && canReadKey3) {
                        profiles.addElement(nombreProfile);
                        log.writeTrace(30, "Añadido profile: " + nombreProfile);
                    }
                }
            }
            log.writeTrace(30, "el directorio: " + f.getAbsolutePath() + " existe, con " + profiles.size() + " subdirectorios");
        }
        salida = new String[profiles.size()];
        profiles.copyInto(salida);
        return salida;
    }

    /**
     * Maps the last path segment of each Path= line to the Name= value read most recently in the
     * same [Profile section. Where the separator is '/', "Name=work" followed by
     * "Path=Profiles/ab12.work" gives ab12.work -> work. A Path line that comes before its Name
     * pairs with an empty name, and a missing or unreadable file gives an empty map.
     */
    private static HashMap readProfilesIni(String pathBase) {
        File profilesIni = new File(pathBase + File.separator + "profiles.ini");
        HashMap profileIniData = new HashMap();
        try {
            FileReader fr = new FileReader(profilesIni);
            BufferedReader br = new BufferedReader(fr);
            String name = "";
            String path = "";
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("[Profile")) {
                    name = "";
                    path = "";
                    log.writeTrace(30, "Detectada declaracion de profile: " + line);
                } else if (line.startsWith("Name")) {
                    name = line.substring(line.indexOf("=") + 1, line.length());
                    log.writeTrace(30, "Profile name: " + line);
                } else if (line.startsWith("Path")) {
                    if (line.lastIndexOf(File.separator) != -1) {
                        path = line.substring(line.lastIndexOf(File.separator) + 1, line.length());
                    } else {
                        path = line.substring(line.lastIndexOf("=") + 1, line.length());
                    }
                    profileIniData.put(path, name);
                }
            }
            return profileIniData;
        } catch (FileNotFoundException fnf) {
            log.writeTrace(10, "Profiles.ini no encontrado." + fnf.getMessage());
            return new HashMap();
        } catch (IOException io) {
            log.writeTrace(10, "Error al procesar Profiles.ini: " + TBSException.getStackTrace(io));
            return new HashMap();
        }
    }

    // Carga de las librerías de Firefox, reintentando por pasadas las que fallan por dependencias
    private static void loadFirefoxLibs(String libDirectory) {
        // Loads the libraries with System.load, working through a list of pending indexes from the
        // last one down to the first. A failed load stays pending for the next pass, and
        // blacklisted names are dropped unloaded. Work stops after a pass with no successful load
        // or once pass reaches libListing.length, so a directory with a single file is never
        // loaded. Example with A, B, C where C needs A: pass 1 fails C and loads B then A, and
        // pass 2 loads C.
        log.writeTrace(20, "Entrando en loadFirefoxLibs");
        log.writeTrace(20, "cargando librerias de: " + libDirectory);
        File libDir = new File(libDirectory);
        String[] libListing = libDir.list();
        ArrayList<Integer> lpos = new ArrayList<Integer>();

        for (int i = 0; i < libListing.length; i++) {
            try {
                // Entries are replaced by canonical full paths because System.load requires an
                // absolute path. If canonicalising fails, the bare name is kept.
                libListing[i] = libDir.getCanonicalPath() + File.separator + libListing[i];
            } catch (IOException e) {
                log.writeTrace(10, TBSException.getStackTrace(e));
            }
            lpos.add(Integer.valueOf(i));
        }

        int iter = 1;
        int pos = lpos.size() - 1;
        int pass = 1;

        while (!lpos.isEmpty() && pass < libListing.length) {
            String stre = null;
            try {
                // lpos holds indexes into libListing. Removing the entry at pos shifts only later
                // entries, which is harmless because pos only moves downwards.
                stre = libListing[Integer.parseInt(((Integer) lpos.get(pos)).toString())];
                boolean carga = true;

                if (Constants.getOS().equalsIgnoreCase("WINDOWS_OS")) {
                    if (isInWindowsBlackList(stre)) {
                        carga = false;
                        log.writeTrace(20, "Libreria " + stre + " omitimos la carga");
                        lpos.remove(pos);
                    }
                } else if (Constants.getOS().equalsIgnoreCase("LINUX_OS")) {
                    if (isInUnixBlackList(stre)) {
                        carga = false;
                        log.writeTrace(20, "Libreria " + stre + " omitimos la carga");
                        lpos.remove(pos);
                    }
                } else if (Constants.getOS().equalsIgnoreCase("MAC_OS")) {
                    if (isInMacOSBlackList(stre)) {
                        carga = false;
                        log.writeTrace(20, "Libreria " + stre + " omitimos la carga");
                        lpos.remove(pos);
                    }
                }

                // The external list is checked only when the platform list has not already dropped
                // the entry, so lpos.remove runs at most once per step.
                if (carga && isInExternalBlackList(stre)) {
                    carga = false;
                    log.writeTrace(20, "Libreria " + stre + " en lista negra, omitimos la carga");
                    lpos.remove(pos);
                }

                if (carga) {
                    System.load(libListing[Integer.parseInt(((Integer) lpos.get(pos)).toString())]);
                    log.writeTrace(20, "Cargada: " + libListing[Integer.parseInt(((Integer) lpos.get(pos)).toString())]);
                    lpos.remove(pos);
                    iter = 0;
                }
            } catch (Throwable e) {
                log.writeTrace(20, "Imposible cargar " + stre);
            }
            // At the bottom of a pass, a pass without a successful load (iter still 1) stops
            // everything. Otherwise a new pass starts from the new last index with iter reset to
            // 1.
            if (pos == 0 && iter != 0) {
                log.writeTrace(20, "Iteracion sin cargas paramos");
                break;
            } else if (pos == 0 && !lpos.isEmpty()) {
                iter = 1;
                pass++;
                pos = lpos.size() - 1;
            } else {
                pos--;
            }
        }
        log.writeTrace(20, "Saliendo de loadFirefoxLibs");
    }

    /**
     * Matches substrings of the lower-cased full path, so both "...\nss3.dll" and
     * "...\libnss3.dll" hit the nss3 entry. softokn3.dll contains none of these entries and is
     * therefore loaded.
     */
    public static boolean isInWindowsBlackList(String libName) {
        if (libName.toLowerCase().contains("nss3." + libExtension) ||
                libName.toLowerCase().contains("xul." + libExtension) ||
                libName.toLowerCase().contains("smime3." + libExtension) ||
                libName.toLowerCase().contains("ssl3." + libExtension) ||
                libName.toLowerCase().contains("xpcom." + libExtension) ||
                libName.toLowerCase().contains("scriptff." + libExtension) ||
                libName.toLowerCase().contains("msvcr80." + libExtension) ||
                libName.toLowerCase().contains("msvcp80." + libExtension) ||
                libName.toLowerCase().contains("msvcm80." + libExtension) ||
                libName.toLowerCase().contains("babyfox." + libExtension) ||
                libName.toLowerCase().contains("libegl." + libExtension) ||
                libName.toLowerCase().contains("libglesv2." + libExtension) ||
                libName.toLowerCase().contains("mozalloc." + libExtension) ||
                libName.toLowerCase().contains("mozjs." + libExtension) ||
                libName.toLowerCase().contains("mozsqlite3." + libExtension) ||
                libName.toLowerCase().contains("mozutils." + libExtension)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same substring rule as the Windows list, with lib-prefixed names for the NSS, XUL
     * and XPCOM entries and no mozsqlite3 entry. libExtension supplies "so".
     */
    public static boolean isInUnixBlackList(String libName) {
        if (libName.toLowerCase().contains("libnss3." + libExtension) ||
                libName.toLowerCase().contains("libxul." + libExtension) ||
                libName.toLowerCase().contains("libsmime3." + libExtension) ||
                libName.toLowerCase().contains("libssl3." + libExtension) ||
                libName.toLowerCase().contains("libxpcom." + libExtension) ||
                libName.toLowerCase().contains("scriptff." + libExtension) ||
                libName.toLowerCase().contains("msvcr80." + libExtension) ||
                libName.toLowerCase().contains("msvcp80." + libExtension) ||
                libName.toLowerCase().contains("msvcm80." + libExtension) ||
                libName.toLowerCase().contains("babyfox." + libExtension) ||
                libName.toLowerCase().contains("libegl." + libExtension) ||
                libName.toLowerCase().contains("libglesv2." + libExtension) ||
                libName.toLowerCase().contains("mozalloc." + libExtension) ||
                libName.toLowerCase().contains("mozjs." + libExtension) ||
                libName.toLowerCase().contains("mozutils." + libExtension)) {
            return true;
        }

        return false;
    }

    /**
     * The entries are identical to the Linux list; only libExtension, "dylib" on Mac, differs at
     * run time.
     */
    public static boolean isInMacOSBlackList(String libName) {
        if (libName.toLowerCase().contains("libnss3." + libExtension) ||
                libName.toLowerCase().contains("libxul." + libExtension) ||
                libName.toLowerCase().contains("libsmime3." + libExtension) ||
                libName.toLowerCase().contains("libssl3." + libExtension) ||
                libName.toLowerCase().contains("libxpcom." + libExtension) ||
                libName.toLowerCase().contains("scriptff." + libExtension) ||
                libName.toLowerCase().contains("msvcr80." + libExtension) ||
                libName.toLowerCase().contains("msvcp80." + libExtension) ||
                libName.toLowerCase().contains("msvcm80." + libExtension) ||
                libName.toLowerCase().contains("babyfox." + libExtension) ||
                libName.toLowerCase().contains("libegl." + libExtension) ||
                libName.toLowerCase().contains("libglesv2." + libExtension) ||
                libName.toLowerCase().contains("mozalloc." + libExtension) ||
                libName.toLowerCase().contains("mozjs." + libExtension) ||
                libName.toLowerCase().contains("mozutils." + libExtension)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as the lower-cased path contains any configured entry. Without an
     * external list it always returns false.
     */
    public static boolean isInExternalBlackList(String libName) {
        boolean salida = false;

        if (externalLibNamesArray != null) {
            for (int i = 0; i < externalLibNamesArray.length; i++) {
                if (libName.toLowerCase().contains(externalLibNamesArray[i])) {
                    return true;
                }
            }
        }
        return salida;
    }

    /**
     * Resolves a profile directory name against the static roots in a fixed order, stores the
     * first existing match in WebSignerCore.NSSProfileDir and calls evaluateAndSetConfigDir. It
     * refuses to run when NSSProfileDir is already set. Nothing reaches the caller: every failure,
     * that refusal included, is only logged and leaves NSSProfileDir null.
     */
    public static void setDirBase(String userProfile) {
        log.writeTrace(20, "Entrando en setDirBase(String userProfile)");
        
        try {
            if (WebSignerCore.NSSProfileDir != null) {
                throw new Exception("El directorio ya ha sido definido por el proceso por defecto o establecido por el usuario. Las BDs y los módulos PKCS11 solo se pueden inicializar una vez");
            }

            // The roots come from getDefinedProfiles, which runs here if any of them is still
            // null. That call also appends to profileLabels.
            if (FirefoxUnificatedKeyStoreManager.profilesDir == null || FirefoxUnificatedKeyStoreManager.users50Dir == null ||
                    FirefoxUnificatedKeyStoreManager.mozillaHomeDir == null || FirefoxUnificatedKeyStoreManager.netscapeProfilesDir == null ||
                    FirefoxUnificatedKeyStoreManager.firefoxProfilesDir == null) {
                // Forzar carga de directorios si no se ha llamado antes
                FirefoxUnificatedKeyStoreManager.getDefinedProfiles();
            }

            log.writeTrace(30, "pathProfilesN7: " + FirefoxUnificatedKeyStoreManager.profilesDir);
            log.writeTrace(30, "pathProfilesN8: " + FirefoxUnificatedKeyStoreManager.netscapeProfilesDir);
            log.writeTrace(30, "pathProfilesFFWindows: " + FirefoxUnificatedKeyStoreManager.firefoxProfilesDir);
            log.writeTrace(30, "pathProfilesLinux: " + FirefoxUnificatedKeyStoreManager.mozillaHomeDir);
            log.writeTrace(30, "pathProfilesFirefoxLinux: " + FirefoxUnificatedKeyStoreManager.firefoxLinuxDir);
            log.writeTrace(30, "pathProfilesFirefoxMacOS: " + FirefoxUnificatedKeyStoreManager.firefoxMacProfilesDir);
            log.writeTrace(30, "userProfile: " + new String(userProfile));

            StringBuffer sbNSSProfileDirN7 = new StringBuffer(FirefoxUnificatedKeyStoreManager.profilesDir).append(File.separator).append(userProfile);
            String sNSSProfileDirN7 = sbNSSProfileDirN7.toString();

            StringBuffer sbNSSProfileDirN8 = new StringBuffer(FirefoxUnificatedKeyStoreManager.netscapeProfilesDir).append(File.separator).append(userProfile);
            String sNSSProfileDirN8 = sbNSSProfileDirN8.toString();

            StringBuffer sbNSSProfileDirFFWindows = new StringBuffer(FirefoxUnificatedKeyStoreManager.firefoxProfilesDir).append(File.separator).append(userProfile);
            String sNSSProfileDirFFWindows = sbNSSProfileDirFFWindows.toString();

            StringBuffer sbNSSProfileDirUsers50 = new StringBuffer(FirefoxUnificatedKeyStoreManager.users50Dir).append(File.separator).append(userProfile);
            String sNSSProfileDirUsers50 = sbNSSProfileDirUsers50.toString();

            StringBuffer sbNSSProfileDirLinux = new StringBuffer(FirefoxUnificatedKeyStoreManager.mozillaHomeDir).append(File.separator).append(userProfile);
            String sNSSProfileDirLinux = sbNSSProfileDirLinux.toString();

            StringBuffer sbNSSProfileDirFirefoxLinux = new StringBuffer(FirefoxUnificatedKeyStoreManager.firefoxLinuxDir).append(File.separator).append(userProfile);
            String sNSSProfileDirFirefoxLinux = sbNSSProfileDirFirefoxLinux.toString();

            StringBuffer sbNSSProfileDirFirefoxMacOS = new StringBuffer(FirefoxUnificatedKeyStoreManager.firefoxMacProfilesDir).append(File.separator).append(userProfile);
            String sNSSProfileDirFirefoxMacOS = sbNSSProfileDirFirefoxMacOS.toString();

            File fProfileN7 = new File(sNSSProfileDirN7);
            File fProfileN8 = new File(sNSSProfileDirN8);
            File fProfileFirefoxWindows = new File(sNSSProfileDirFFWindows);
            File fProfileUser50 = new File(sNSSProfileDirUsers50);
            File fProfileLinux = new File(sNSSProfileDirLinux);
            File fProfileFirefoxLinux = new File(sNSSProfileDirFirefoxLinux);
            File fProfileFirefoxMacOS = new File(sNSSProfileDirFirefoxMacOS);

            // Example: with "ab12.default" present only under ~/.mozilla/firefox, the N7, N8,
            // Firefox-Windows, Users50 and ~/.mozilla candidates are all missing, so the sixth
            // candidate is chosen.
            String profileDir = "";
            if (fProfileN7.exists() && fProfileN7.isDirectory()) {
                profileDir = sNSSProfileDirN7;
            } else if (fProfileN8.exists() && fProfileN8.isDirectory()) {
                profileDir = sNSSProfileDirN8;
            } else if (fProfileFirefoxWindows.exists() && fProfileFirefoxWindows.isDirectory()) {
                profileDir = sNSSProfileDirFFWindows;
            } else if (fProfileUser50.exists() && fProfileUser50.isDirectory()) {
                profileDir = sNSSProfileDirUsers50;
            } else if (fProfileLinux.exists() && fProfileLinux.isDirectory()) {
                profileDir = sNSSProfileDirLinux;
            } else if (fProfileFirefoxLinux.exists() && fProfileFirefoxLinux.isDirectory()) {
                profileDir = sNSSProfileDirFirefoxLinux;
            } else if (fProfileFirefoxMacOS.exists() && fProfileFirefoxMacOS.isDirectory()) {
                profileDir = sNSSProfileDirFirefoxMacOS;
            } else {
                throw new Exception("El perfil no se encuentra entre los definidos en el navegador");
            }

            File f = new File(profileDir);

            if (f.exists() && f.isDirectory()) {
                // Only the first entry ending in .slt (ignoring case) in listing order is used. If
                // it holds another .slt entry, the first such nested entry is appended. Without
                // any .slt entry the method fails.
                if (profileDir.equals(sNSSProfileDirN7) || profileDir.equals(sNSSProfileDirLinux) || profileDir.equals(sNSSProfileDirUsers50)) {
                    // En estos perfiles las bases de datos están dentro de un subdirectorio .slt
                    String[] fileArray = f.list();
                    for (int i = 0; i < fileArray.length; i++) {
                        if (fileArray[i].toUpperCase().endsWith(".slt".toUpperCase())) {
                            WebSignerCore.NSSProfileDir = new StringBuffer(f.getAbsolutePath()).append(File.separator).append(fileArray[i]).toString();
                            File fSltDir = new File(WebSignerCore.NSSProfileDir);
                            String[] fileSltArray = fSltDir.list();
                            for (int j = 0; j < fileSltArray.length; j++) {
                                if (fileSltArray[j].toUpperCase().endsWith(".slt".toUpperCase())) {
                                    WebSignerCore.NSSProfileDir = new StringBuffer(WebSignerCore.NSSProfileDir).append(File.separator).append(fileSltArray[j]).toString();
                                    break;
                                }
                            }
                            // Returning here skips the exception below. evaluateAndSetConfigDir
                            // runs with NSSProfileDir pointing at the .slt directory.
                            evaluateAndSetConfigDir();
                            return;
                        }
                    }
                    throw new Exception("El directorio correspondiente a los perfiles no contiene Bases de Datos de certificados");
                } else {
                    WebSignerCore.NSSProfileDir = profileDir;
                    evaluateAndSetConfigDir();
                }

            } else {
                String msgEx = "NUEVO DIRBASE no existe: " + f.exists() + " o no es un dir: " + f.isDirectory();
                log.writeTrace(20, msgEx);
                throw new Exception("El directorio correspondiente a los perfiles de usuario no existe en el disco o no es un directorio");
            }

        } catch (Throwable err) {
            // The reset also covers a partial assignment made in the .slt branch before a later
            // step failed.
            WebSignerCore.NSSProfileDir = null;
            log.writeTrace(10, TBSException.getStackTrace(err));
            log.writeTrace(10, "Saliendo de setDirBase");
        }
    }

    /**
     * Replaces spaces with underscores, and lower-case accented vowels and ç with plain letters,
     * leaving everything else as it is, upper-case accents included. For example, "Tarjeta
     * Criptográfica" becomes "Tarjeta_Criptografica". The result is used only as the SunPKCS11
     * configuration name.
     */
    private static String normalizeTokenName(String name) {
        String aux = name.replaceAll(" ", "_");
        aux = aux.replaceAll("[áàäâ]", "a");
        aux = aux.replaceAll("[éèëê]", "e");
        aux = aux.replaceAll("[íìïî]", "i");
        aux = aux.replaceAll("[óòöô]", "o");
        aux = aux.replaceAll("[úùüû]", "u");
        aux = aux.replaceAll("ç", "c");
        log.writeTrace(20, "Nombre original del token: " + name);
        log.writeTrace(20, "Nombre parseado del token: " + aux);
        return aux;
    }
}
