package com.quarenia.asf.websigner64.bl.core;
import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.CMSCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.binary.PKCS7CipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.xml.XMLCipherIface;
import com.quarenia.asf.websigner64.bl.util.iface.easycert.EasycertIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.CMSSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.PKCS7SignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.SMIMESignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.pdf.PDFSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XAdESSignerIface;
import com.quarenia.asf.websigner64.bl.util.iface.sign.xml.XMLDSignIface;
import com.quarenia.asf.websigner64.bl.util.integration.InitializationInfo;
import org.mozilla.jss.asn1.ASN1Value;
import com.quarenia.asf.websigner64.bl.util.wskeystore.WSKeyStoreManager;
import com.quarenia.asf.websigner64.services.iface.WebSignerInitializeIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerUIServicesIface;
import com.quarenia.asf.websigner64.services.util.Constants;
import com.quarenia.asf.websigner64.services.util.CoreParameters;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.applet.Applet;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.WebSignerLogGeneratorImpl;
import selnezo.libs.com.quarenia.tbsutil.stream.manager.TBSStreamManagerGeneratorImpl;

/**
 * Corazón de WebSigner, aquí se conecta con las librerías de firma,
 * lee parámetros, etc.
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface {

    public static int MT_PKCS7 = Integer.parseInt("1");
    public static int MT_CMS = Integer.parseInt("3");
    public static int MT_XMLDSIG = Integer.parseInt("2");
    public static int MT_SMIME = Integer.parseInt("4");
    public static int MT_XADES = Integer.parseInt("5");
    public static int MT_XMLENC = Integer.parseInt("6");
    public static int MT_CAdES = Integer.parseInt("7");
    public static int MT_PDF = Integer.parseInt("8");
    public static int MT_PADES = Integer.parseInt("9");
    public static int MT_XADES_1_3_2 = Integer.parseInt("10");
    public static final String WEBSIGNER_IMPLEMENTAION_TYPE_APPLET = "WEBSIGNER_IMPLEMENTAION_TYPE_APPLET";
    public static final String WEBSIGNER_IMPLEMENTAION_TYPE_NONGRAPHIC = "WEBSIGNER_IMPLEMENTAION_TYPE_NONGRAPHIC";
    
    /**
     * Guardará la ruta alternativa de la carpeta de usuario en caso de tener carácteres no permitidos.
     */
    private static String a = null;
    public static String EXTERNAL_NATIVE_LIBS_BLACK_LIST = null;
    public static String WEBSIGNER_ALTERNATIVE_USER_HOME = null;
    
    private static String b_2 = null;
    /**
     * Indica si se trata de una instalación gráfica o interna.
     */
    private static boolean c = true;
    
    private int d;
    
    public boolean anidado = true;
    
    // TBSCrypto
    public ASN1Value cont;
    public PKCS7 contTBSCrypto;
    
    private boolean e = false;

    public static boolean providerFilterEnabled = false;

    public static WSKeyStoreManager keyStoreManager = null;
    
    public static String NSSProfileDir = null;
    public static String NSSLibDir = null;

    private boolean f = false;
    public PDFSignerIface t_pdfSignerHelper = null;
    public PKCS7SignerIface t_p7SignerHelper = null;
    public CMSSignerIface t_cmsSignerHelper = null;
    public CAdESSignerIface t_cadesSignerHelper = null;
    public SMIMESignerIface t_smimeSignerHelper = null;
    public XMLDSignIface t_xmlSignerHelper = null;
    public XAdESSignerIface t_xadesSignerHelper = null;
    public PKCS7CipherIface t_p7CipherHelper = null;
    public CMSCipherIface t_cmsCipherHelper = null;
    public XMLCipherIface t_xmlCipherHelper = null;
    public EasycertIface t_easycertHelper = null;

    // Nombres de los jar de firma y cifrado
    public static String binarySignJar = null;
    public static String xmlSignJar = null;
    public static String pdfSignJar = null;
    public static String xmlCipherJar = null;
    public static String binaryCipherJar = null;
    public static URL codeBase = null;
    public static String tipoCarga = null;

    public static int keyStoreType;
    public static String navigatorInfo = null;
    public static boolean loadMacOSExternalPKCS11 = false;
    public static String[] MacOSExternalPKCS11Names = null;
    public static String[] MacOSExternalPKCS11LibPaths = null;
    public static boolean mainExecution = false;
    
    public static InitializationInfo initializationInfo;
    
    private static WebSignerCore g;
    
    public static WebSignerUIServicesIface objWebSignerUIServicesImplementation;
    private static Object h;
    
    private Throwable n = null;
    public static String userWSLibraryDir = null;
    public static String alternativeProfileDir = null;
    private static String o;
    private long p = 0L;

    public Applet applet = null;
    public static LogGenerator WSLogGen;
    private static Log q = UtilLogs.getLog(WebSignerCore.class);
    private final String i;
    private final boolean j;
    private final boolean k;
    private Thread l;
    private XmlHashExtraData m;
    static {
        // Inicializar el stream manager
        TBSStreamManagerGeneratorImpl.getStreamManager();
    }
    
    private void a(CoreParameters parameters) {

        String userDirProfileDir = System.getProperty("user.dir");
        if (userDirProfileDir.contains("Portable")) {
            q.writeTrace(20, "Parece que estamos en un Firefox portable, añadimos la ruta de firefox portable al path");
            System.setProperty("java.library.path", userDirProfileDir + File.separator +"App" + File.separator + "Firefox;" + System.getProperty("java.library.path"));
        } else {
            System.setProperty("java.library.path", userDirProfileDir + File.separator + "App" + File.separator + "Firefox;" + System.getProperty("java.library.path"));
        }

        if (Util.invalidPath(Constants.WEBSIGNER_USER_SYSTEMLIBS)) {
            /*
             Ruta de usuario no válida: se utiliza el Path alternativo de instalación según el sistema operativo
             */
            if (Constants.getOS().equals("WINDOWS_OS")) {
                a = parameters.getParameter("ALTERNATIVE_USER_PATH_WIN", "c:");
            } else if (Constants.getOS().equals("LINUX_OS")) {
                a = parameters.getParameter("ALTERNATIVE_USER_PATH_UNIX", "\\tmp");
            } else if (Constants.getOS().equals("MAC_OS")) {
                a = parameters.getParameter("ALTERNATIVE_USER_PATH_MACOS", "\\tmp");
            }
            String alternativeRootHome = null;
            if (Constants.getOS().equals("LINUX_OS")) {
                alternativeRootHome = a + File.separator + ".WebSigner";
            } else {
                alternativeRootHome = a + File.separator + "WebSigner";
            }
            WEBSIGNER_ALTERNATIVE_USER_HOME = this.isSafeMode() ?  alternativeRootHome + File.separator + Constants.getVersion("6.4.0.4") + "_SecureMode" + File.separator :  alternativeRootHome + File.separator + Constants.getVersion("6.4.0.4") + File.separator;
            b_2 = WEBSIGNER_ALTERNATIVE_USER_HOME + "SystemLibs";
            q.writeTrace(20, "Path de carpeta de usuario no válido al contener caracteres no permitidos, se utilizará el path alternativo");
            userWSLibraryDir = b_2;
            alternativeProfileDir = WEBSIGNER_ALTERNATIVE_USER_HOME + File.separator + "profile";
            File profileDirectory = new File(alternativeProfileDir);
            if (profileDirectory.exists()) {
                q.writeTrace(20, "Eliminando perfiles de la carpeta profile alternativa.");
                a(profileDirectory);
            }
            if (!profileDirectory.exists()) {
                q.writeTrace(20, "Creando directorio de perfiles alternativa en: " + profileDirectory.getAbsolutePath());
                profileDirectory.mkdirs();
            }
        } else {
            userWSLibraryDir = Constants.WEBSIGNER_USER_SYSTEMLIBS;
        }

        File wsUserDirectory = new File(userWSLibraryDir);
        if (wsUserDirectory.exists()) {
            q.writeTrace(20, "Eliminando librerias de la carpeta SystemLibs de WebSigner del usuario.");
            a(wsUserDirectory);
        }
        if (!wsUserDirectory.exists()) {
            q.writeTrace(20, "Creando directorio de WebSigner en la carpeta de usuario en: " + wsUserDirectory.getAbsolutePath());
            wsUserDirectory.mkdirs();
        }
        q.writeTrace(20, "Añadiendo directorio de Websigner del usuario al library path.");
        System.setProperty("java.library.path", userWSLibraryDir + ";" + System.getProperty("java.library.path"));
    }

    public boolean isAllowLocalAccessEnabled() {
        return k;
    }

    public boolean isSafeMode() {
        return j;
    }

    public String getWebSignerHost() {
        return i;
    }

    private void a() {
        try {
            Constants.WEBSIGNER_USER_HOME = this.isSafeMode() ? Constants.USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion("6.4.0.4") + "_SecureMode" + File.separator : Constants.USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion("6.4.0.4") + File.separator;
            Constants.WEBSIGNER_USER_SYSTEMLIBS = Constants.WEBSIGNER_USER_HOME + "SystemLibs";
            Constants.WEBSIGNER_USER_LOGS =  Constants.WEBSIGNER_USER_HOME + "logs" + File.separator + "Log_Websigner_6.4.0.4" + ".txt";
        } catch (Throwable pr) {
            // Nada que hacer
        }
    }

    /**
     * 공통 constructor
     * @param iface
     */
    public void commonConstructor(WebSignerInitializeIface iface) {

        try {
            Constants.WEBSIGNER_USER_HOME = this.isSafeMode() ? Constants.USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion("6.4.0.4") + "_SecureMode" + File.separator : Constants.USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion("6.4.0.4") + File.separator;
            Constants.WEBSIGNER_USER_SYSTEMLIBS = Constants.WEBSIGNER_USER_HOME + "SystemLibs";
            Constants.WEBSIGNER_USER_LOGS =  Constants.WEBSIGNER_USER_HOME + "logs" + File.separator + "Log_Websigner_6.4.0.4" + ".txt";
        } catch (Throwable pr) {
            // Nada que hacer
        }

        if (iface instanceof Applet) {
            applet = (Applet)iface;
        }
        
        p = 0L;

        Date date1 = new Date();
        long tiempo1 = date1.getTime();

        // Cargamos implementación
        q.writeTrace(20, "Inicializando Websigner");

        // Obtención de la información del instalador
        CoreParameters installerInfo = iface.getImplementationParameters();

        // Inicialización de gestión de textos
        if (!(iface instanceof Applet)) {
            ThemeManager.createInstance(installerInfo.getParameter("LANGUAGE", "es"));
        }
        String className = installerInfo.getParameter("websigner.ui.services.impl.class", "com.quarenia.asf.websigner64.graphic.WebSignerGraphicServicesImpl");
        objWebSignerUIServicesImplementation = (WebSignerUIServicesIface) b.a(className);  // Control interfaz gráfica
        g = this;
        h = iface;
        c = new Boolean(installerInfo.getParameter("GRAPHIC_INSTALLATION", "true")).booleanValue();
        navigatorInfo = installerInfo.getParameter("NAVIGATORINFO", "");
        loadMacOSExternalPKCS11 = new Boolean(installerInfo.getParameter("LOAD_MACOS_EXTERNAL_PKCS11", "false")).booleanValue();
        MacOSExternalPKCS11Names = installerInfo.getParameter("MACOS_EXTERNAL_PKCS11_NAMES", "").split(",");
        MacOSExternalPKCS11LibPaths = installerInfo.getParameter("MACOS_EXTERNAL_PKCS11_LIBPATHS", "").split(",");
        mainExecution = new Boolean(installerInfo.getParameter("mainExecution", "false")).booleanValue();
        tipoCarga = installerInfo.getParameter("loadType", "ALL");
        keyStoreType = new Integer(installerInfo.getParameter("PARAM_KEYSTORETYPE", "-1")).intValue();
        
        UtilLogs.setLogLevel(new Integer(installerInfo.getParameter("LogLevel", Integer.toString(30))).intValue());
        UtilLogs.setLogType(new Integer(installerInfo.getParameter("LogType", Integer.toString(0))).intValue());
        
        UtilLogs.setLogGenerator(WSLogGen = (LogGenerator) new WebSignerLogGeneratorImpl(UtilLogs.getLogFOS(), UtilLogs.getLineSeparator(), UtilLogs.getLogType(), UtilLogs.getLogLevel(), Constants.WEBSIGNER_USER_LOGS));
        q = UtilLogs.getLog(WebSignerCore.class);

        //Set de los loggers de TBSCrypto etc..
        UtilLogs.setComponentLogGenerator(6, WSLogGen);
        UtilLogs.setComponentLogGenerator(5, WSLogGen);
        UtilLogs.setComponentLogGenerator(2, WSLogGen);
        UtilLogs.setComponentLogGenerator(3, WSLogGen);
        UtilLogs.setComponentLogGenerator(4, WSLogGen);
        
        xmlCipherJar = "ws64_XMLCipher.jar";
        xmlSignJar = "ws64_XMLSign.jar";
        binaryCipherJar = "ws64_BinaryCipher.jar";
        binarySignJar = "ws64_BinarySign.jar";
        pdfSignJar = "ws64_PDFSign.jar";
        
        initializationInfo = installerInfo.getInitializationInfo();
        EXTERNAL_NATIVE_LIBS_BLACK_LIST = installerInfo.getParameter("EXTERNAL_NATIVE_LIBS_BLACK_LIST", "").toLowerCase();

        try {
            WebSignerCore.codeBase = new URL(installerInfo.getParameter("CODEBASE", ""));
        } catch (MalformedURLException e) {
        }

        /*
         Preparamos el librarypath para cargar las librerías nativas
         */
        a(installerInfo);

        init();

        /*
         Fin de la carga de las librerías nativas.
         */
        Date date2 = new Date();
        long tiempo2 = date2.getTime();
        p = tiempo2 - tiempo1;
        q.writeTrace(20, "FIN tiempo (ms): "+getInitTime());
    }
    
    private static void b() {
        // Inicialización de los logs
        UtilLogs.setLogGenerator(WSLogGen = new WebSignerLogGeneratorImpl(UtilLogs.getLogFOS(), UtilLogs.getLineSeparator(), UtilLogs.getLogType(), UtilLogs.getLogLevel(), Constants.WEBSIGNER_USER_LOGS));
        q = UtilLogs.getLog(WebSignerCore.class);

        //Set de los loggers de TBSCrypto etc..
        UtilLogs.setComponentLogGenerator(6, WSLogGen);
        UtilLogs.setComponentLogGenerator(5, WSLogGen);
        UtilLogs.setComponentLogGenerator(2, WSLogGen);
        UtilLogs.setComponentLogGenerator(3, WSLogGen);
        UtilLogs.setComponentLogGenerator(4, WSLogGen);
        
    }

    public WebSignerCore(WebSignerInitializeIface iface, boolean allowLocalAccess, boolean safeMode, String host) {
        this.k = allowLocalAccess;
        this.j = safeMode;
        this.i = host;
        // Configuración del Directorio Home del usuario
        commonConstructor(iface);
    }
    public static WebSignerCore getInstance() {
        return g;
    }

   /**
     * 마지막 오류 문자열 반환
     *
     * @return String 마지막 오류 문자열
     */
    public String getLastErrorString() {
        return "";
    }

}
