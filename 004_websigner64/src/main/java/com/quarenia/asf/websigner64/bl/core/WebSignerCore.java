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
import com.quarenia.asf.websigner64.bl.cipher.binary.byblock.BinaryCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.cipher.xml.byblock.XMLCipherByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.binary.byblock.BinarySignByBlockManager;
import com.quarenia.asf.websigner64.bl.sign.xml.XMLSignServerByBlock;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMEVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.common.ParamsChecker;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;
import com.quarenia.asf.websigner64.services.util.PublicProgressFrame;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import javax.crypto.Cipher;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.EnvelopedData;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkix.cms.EncapsulatedContentInfo;
import selnezo.libs.com.quarenia.tbscertificateinfoextraction.CertificateInfoExtractor;
import selnezo.libs.com.quarenia.tbsconnection.HttpConnection;
import selnezo.libs.com.quarenia.tbsconnection.handlers.HostnameTypeHandler;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerNeedAllChainTrustCAsImpl;
import selnezo.libs.com.quarenia.tbsconnection.handlers.VerifyHandlerValidityImpl;
import selnezo.libs.com.quarenia.tbsconnection.sa.HttpURLInfo;
import selnezo.libs.com.quarenia.tbsconnection.sa.MultipartParamData;
import selnezo.libs.com.quarenia.tbsconnection.sa.ResultInfo;
import selnezo.libs.com.quarenia.tbsconnection.ssl.HostnameVerifier;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.signature.SignatureType;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

/**
 * Corazón de WebSigner, aquí se conecta con las librerías de firma,
 * lee parámetros, etc.
 * <p>
 * WebSigner core. Signing operations.
 * <p>
 * Clase <code>WebSignerCore</code> base para todo el resto.
 * <p>
 * Proporciona la capa de servicios de WebSigner. Esta capa proporciona las
 * principales funcionalidades del sistema WebSigner.
 * <p>
 * Fachada del nucleo de firma de WebSigner
 */
public class WebSignerCore implements WebSignerServicesWithInfosIface {

    /**
     * Flag para indicar que se quiere usar PKCS#7
     */
    public static int MT_PKCS7 = Integer.parseInt("1");
    /**
     * Flag para indicar que se quiere usar CMS
     */
    public static int MT_CMS = Integer.parseInt("3");
    /**
     * Flag para indicar que se quiere usar XML Signature
     */
    public static int MT_XMLDSIG = Integer.parseInt("2");
    /**
     * Flag para indicar que se quiere usar S/MIME
     */
    public static int MT_SMIME = Integer.parseInt("4");
    /**
     * Flag para indicar que se quiere usar XAdES
     */
    public static int MT_XADES = Integer.parseInt("5");
    /**
     * Flag para indicar que se quiere usar XML Encryption
     */
    public static int MT_XMLENC = Integer.parseInt("6");
    /**
     * Flag para indicar que se quiere usar CAdES
     */
    public static int MT_CAdES = Integer.parseInt("7");
    /**
     * Flag para indicar que se quiere usar PDF
     */
    public static int MT_PDF = Integer.parseInt("8");
    /**
     * Flag para indicar que se quiere usar PAdES
     */
    public static int MT_PADES = Integer.parseInt("9");
    /**
     * Flag para indicar que se quiere usar XAdES 1.3.2
     */
    public static int MT_XADES_1_3_2 = Integer.parseInt("10");
    /**
     * The MT_ flags above are public, static and not final. getDocType, the nested and cosign
     * helpers and the signed-data decoder all compare against their current values.
     */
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
    
    //if is a nested signature
    public boolean anidado = true;
    
    // TBSCrypto
    public ASN1Value cont;
    public PKCS7 contTBSCrypto;
    
    /**
     * Holds the result of keyStoreManager.init(tipoCarga), exposed through isCargaInicial().
     */
    private boolean e = false;

    /**
     * Static, and reflects only the most recent getCertificates call: true when that call passed a
     * provider list.
     */
    public static boolean providerFilterEnabled = false;

    /**
     * Gestor de acceso al <code>KeyStore</code>.
     */
    public static WSKeyStoreManager keyStoreManager = null;
    
    public static String NSSProfileDir = null;
    public static String NSSLibDir = null;

    //indicates whether the last signed structure could be defined
    private boolean f = false;
    /**
     * Modulo de firmado para PDF
     */
    public PDFSignerIface t_pdfSignerHelper = null;
    /**
     * Modulo de firmado PKCS#7
     */
    public PKCS7SignerIface t_p7SignerHelper = null;
    /**
     * Modulo de firmado CMS
     */
    public CMSSignerIface t_cmsSignerHelper = null;
    /**
     * Modulo de firmado CAdES
     */
    public CAdESSignerIface t_cadesSignerHelper = null;
    /**
     * Modulo de firmado S/MIME
     */
    public SMIMESignerIface t_smimeSignerHelper = null;
    /**
     * Modulo de firmado Xmlsig
     */
    public XMLDSignIface t_xmlSignerHelper = null;
    /**
     * Modulo de firmado XAdES
     */
    public XAdESSignerIface t_xadesSignerHelper = null;
    /**
     * Modulo de cifrado y descifrado PKCS#7
     */
    public PKCS7CipherIface t_p7CipherHelper = null;
    /**
     * Modulo de cifrado CMS
     */
    public CMSCipherIface t_cmsCipherHelper = null;
    /**
     * Modulo de cifrado XML Encryption
     */
    public XMLCipherIface t_xmlCipherHelper = null;
    /**
     * Modulo de easycert
     */
    public EasycertIface t_easycertHelper = null;

    // Nombres de los jar de firma y cifrado
    public static String binarySignJar = null;
    /**
     * The jar name fields get fixed names in commonConstructor, and createInstances compares
     * against the same literals.
     */
    public static String xmlSignJar = null;
    public static String pdfSignJar = null;
    public static String xmlCipherJar = null;
    public static String binaryCipherJar = null;
    public static URL codeBase = null;
    /**
     * The loadType parameter, "ALL" by default, passed to keyStoreManager.init.
     */
    public static String tipoCarga = null;

    /**
     * From PARAM_KEYSTORETYPE; -1 when absent.
     */
    public static int keyStoreType;
    public static String navigatorInfo = null;
    public static boolean loadMacOSExternalPKCS11 = false;
    /**
     * Both come from comma-separated installer parameters; when a parameter is absent, its array
     * holds one empty string.
     */
    public static String[] MacOSExternalPKCS11Names = null;
    public static String[] MacOSExternalPKCS11LibPaths = null;
    public static boolean mainExecution = false;
    
    public static InitializationInfo initializationInfo;
    
    /**
     * Instancia singleton
     */
    private static WebSignerCore g;
    
    /**
     * Interface para la interacción con la capa de aplicación
     */
    public static WebSignerUIServicesIface objWebSignerUIServicesImplementation;
    //context used to build the appearance of PDF signatures
    private static Object h;
    
    /**
     * Non-null only when init failed; isInitWithError and getExceptionOnInit read it.
     */
    private Throwable n = null;
    /**
     * Set during library path setup to the SystemLibs folder in use, regular or alternative.
     */
    public static String userWSLibraryDir = null;
    /**
     * Set only when the alternative user path is in use.
     */
    public static String alternativeProfileDir = null;
    /**
     * ETSI namespace override; when null, getVersionEtsi returns its built-in URI.
     */
    private static String o;
    /**
     * Tiempo de inicialización
     */
    private long p = 0L;

    /**
     * Set only when the initialization object is an Applet.
     */
    public Applet applet = null;
    public static LogGenerator WSLogGen;
    /**
     * Variable de tipo <code>Log</code> para el manejo de las trazas.
     */
    private static Log q = UtilLogs.getLog(WebSignerCore.class);
    /**
     * The host, safeMode and local-access flags are fixed at construction. k gates every file,
     * dialog and network entry point, and each such method checks it itself rather than relying on
     * its caller.
     */
    private final String i;
    private final boolean j;
    private final boolean k;
    private Thread l;
    /**
     * Reference data for XML hash signing. Only prepareForXmlHash sets it. The XML and XAdES
     * signers and the XML by-block code read it, and e() drops it after each operation, so one
     * prepareForXmlHash call serves exactly one signature.
     */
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

        // Relies on Constants.WEBSIGNER_USER_SYSTEMLIBS having been recomputed for the current
        // safeMode at the start of commonConstructor. Calling this earlier would test the value
        // left by a previous instance.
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
            // Linux uses a hidden ".WebSigner" folder under the alternative root; Windows and
            // macOS use "WebSigner".
            if (Constants.getOS().equals("LINUX_OS")) {
                alternativeRootHome = a + File.separator + ".WebSigner";
            } else {
                alternativeRootHome = a + File.separator + "WebSigner";
            }
            WEBSIGNER_ALTERNATIVE_USER_HOME = this.isSafeMode() ?  alternativeRootHome + File.separator + Constants.getVersion("6.4.0.4") + "_SecureMode" + File.separator :  alternativeRootHome + File.separator + Constants.getVersion("6.4.0.4") + File.separator;
            // Unlike the home path, this has no trailing separator; the cleanup and the library
            // path entry below both use this form.
            b_2 = WEBSIGNER_ALTERNATIVE_USER_HOME + "SystemLibs";
            q.writeTrace(20, "Path de carpeta de usuario no válido al contener caracteres no permitidos, se utilizará el path alternativo");
            // From here on userWSLibraryDir points at the alternative tree, and the cleanup and
            // library path steps below use it instead of Constants.WEBSIGNER_USER_SYSTEMLIBS.
            userWSLibraryDir = b_2;
            alternativeProfileDir = WEBSIGNER_ALTERNATIVE_USER_HOME + File.separator + "profile";
            File profileDirectory = new File(alternativeProfileDir);
            // a(File) deletes files but keeps every directory, so the profile folder still exists
            // after the cleanup. The mkdirs below therefore runs only when the folder was absent
            // to begin with.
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
        // The per-user SystemLibs folder is emptied on every start, so nothing copied there by an
        // earlier run remains when this one begins. Subfolders stay but are emptied.
        if (wsUserDirectory.exists()) {
            q.writeTrace(20, "Eliminando librerias de la carpeta SystemLibs de WebSigner del usuario.");
            a(wsUserDirectory);
        }
        if (!wsUserDirectory.exists()) {
            q.writeTrace(20, "Creando directorio de WebSigner en la carpeta de usuario en: " + wsUserDirectory.getAbsolutePath());
            wsUserDirectory.mkdirs();
        }
        q.writeTrace(20, "Añadiendo directorio de Websigner del usuario al library path.");
        // Prepended after the Firefox entry, so java.library.path reads SystemLibs first, then the
        // App/Firefox folder, then the previous value. Example: user.dir "D:\FF" gives
        // "<SystemLibs>;D:\FF\App\Firefox;<old value>".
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

        // Must run before a(installerInfo) and before the log generator is built, because both
        // read these Constants paths. A failure is ignored and leaves the values set by any
        // earlier instance.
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
            // In applet mode no ThemeManager instance is created here. The non-applet path creates
            // it with LANGUAGE, which defaults to "es".
            ThemeManager.createInstance(installerInfo.getParameter("LANGUAGE", "es"));
        }
        // The UI implementation is chosen by class name from the installer, defaulting to the
        // graphic one. It is static, so every instance and every file dialog uses the one created
        // last.
        String className = installerInfo.getParameter("websigner.ui.services.impl.class", "com.quarenia.asf.websigner64.graphic.WebSignerGraphicServicesImpl");
        objWebSignerUIServicesImplementation = WebsignerUIServicesFactory.getWebSignerImplIface(className);  // Control interfaz gráfica
        // The singleton is published before init() runs, so code reached from init can already
        // call getInstance(). A second construction replaces it along with every static field.
        g = this;
        // Kept so later PDF signatures, whether in memory or by block, use the object passed at
        // construction as their appearance context.
        h = iface;
        // new Boolean(String) is true only for "true", in any case. Any other text, "yes" or "1"
        // included, turns graphic installation off.
        c = new Boolean(installerInfo.getParameter("GRAPHIC_INSTALLATION", "true")).booleanValue();
        navigatorInfo = installerInfo.getParameter("NAVIGATORINFO", "");
        loadMacOSExternalPKCS11 = new Boolean(installerInfo.getParameter("LOAD_MACOS_EXTERNAL_PKCS11", "false")).booleanValue();
        // Splitting an empty string returns one empty element, not an empty array, so when the
        // parameter is absent both arrays hold a single "".
        MacOSExternalPKCS11Names = installerInfo.getParameter("MACOS_EXTERNAL_PKCS11_NAMES", "").split(",");
        MacOSExternalPKCS11LibPaths = installerInfo.getParameter("MACOS_EXTERNAL_PKCS11_LIBPATHS", "").split(",");
        mainExecution = new Boolean(installerInfo.getParameter("mainExecution", "false")).booleanValue();
        tipoCarga = installerInfo.getParameter("loadType", "ALL");
        // Parsed with new Integer, so a non-numeric value throws NumberFormatException out of the
        // constructor before the library path and key store are prepared. LogLevel and LogType
        // below behave the same way.
        keyStoreType = new Integer(installerInfo.getParameter("PARAM_KEYSTORETYPE", "-1")).intValue();
        
        // Level and type must be set before the generator is built, because its constructor reads
        // them from UtilLogs.
        UtilLogs.setLogLevel(new Integer(installerInfo.getParameter("LogLevel", Integer.toString(30))).intValue());
        UtilLogs.setLogType(new Integer(installerInfo.getParameter("LogType", Integer.toString(0))).intValue());
        
        // Uses the Constants.WEBSIGNER_USER_LOGS computed at the start of this method, so the log
        // file lands under the safeMode or normal home. Traces written before this point went to
        // the initial logger.
        UtilLogs.setLogGenerator(WSLogGen = (LogGenerator) new WebSignerLogGeneratorImpl(UtilLogs.getLogFOS(), UtilLogs.getLineSeparator(), UtilLogs.getLogType(), UtilLogs.getLogLevel(), Constants.WEBSIGNER_USER_LOGS));
        // q is reassigned so this class logs through the new generator from here on.
        q = UtilLogs.getLog(WebSignerCore.class);

        //Set de los loggers de TBSCrypto etc..
        UtilLogs.setComponentLogGenerator(6, WSLogGen);
        UtilLogs.setComponentLogGenerator(5, WSLogGen);
        UtilLogs.setComponentLogGenerator(2, WSLogGen);
        UtilLogs.setComponentLogGenerator(3, WSLogGen);
        UtilLogs.setComponentLogGenerator(4, WSLogGen);
        
        // createInstances compares jar names against these exact literals, so renaming one here
        // without doing the same there leaves that module to the instance loaded locally by c().
        xmlCipherJar = "ws64_XMLCipher.jar";
        xmlSignJar = "ws64_XMLSign.jar";
        binaryCipherJar = "ws64_BinaryCipher.jar";
        binarySignJar = "ws64_BinarySign.jar";
        pdfSignJar = "ws64_PDFSign.jar";
        
        initializationInfo = installerInfo.getInitializationInfo();
        // Lowercased once here; empty when the parameter is absent.
        EXTERNAL_NATIVE_LIBS_BLACK_LIST = installerInfo.getParameter("EXTERNAL_NATIVE_LIBS_BLACK_LIST", "").toLowerCase();

        // An empty or malformed CODEBASE leaves codeBase unchanged, which is null on the first
        // instance. new URL("") throws MalformedURLException because it has no protocol.
        try {
            WebSignerCore.codeBase = new URL(installerInfo.getParameter("CODEBASE", ""));
        } catch (MalformedURLException e) {
        }

        /*
         Preparamos el librarypath para cargar las librerías nativas
         */
        a(installerInfo);

        // Runs after the library path is prepared. init catches every Throwable, so construction
        // completes even when the key store fails, and callers must check isInitWithError().
        init();

        /*
         Fin de la carga de las librerías nativas.
         */
        Date date2 = new Date();
        long tiempo2 = date2.getTime();
        // Elapsed milliseconds from just before the installer parameters are read until here, key
        // store loading included. Example: 1200 when that took 1.2 seconds.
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
        // These finals are assigned before commonConstructor runs, because it calls isSafeMode()
        // to choose the "_SecureMode" home, library and log paths. If the call came first, every
        // path would be built from the default value false.
        this.k = allowLocalAccess;
        this.j = safeMode;
        this.i = host;
        // Configuración del Directorio Home del usuario
        commonConstructor(iface);
    }
    /**
     * Null until a constructor has run; afterwards it returns the newest instance.
     */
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

	/**
	 * The order matters: diagnostics, then the local signing and cipher modules, then the key
	 * store. Module failures are only logged, group by group. A key store failure is kept in n and
	 * does not propagate.
	 */
	public void init(){
		q.writeTrace(20, "-El applet se esta inicializando!");
		try{
			// Imprime informaci\u00f3n de diagn\u00f3stico del entorno
			d();

			// Carga los m\u00f3dulos locales de firma y cifrado
			c();

			q.writeTrace(30, "Tipo de carga inicial especificada: "+tipoCarga);
			// keyStoreManager is static, so each init replaces the manager used by every instance
			// and by the static helpers.
			keyStoreManager = new WSKeyStoreManager();
			this.e = keyStoreManager.init(tipoCarga);
			
			q.writeTrace(30, "Terminada ejecuci\u00f3n correctamente numero de pasadas: "+1);
							
		}catch(Throwable e){
			q.writeTrace(10, "Error al iniciar el applet: "+TBSException.getStackTrace(e));
			// new Throwable(e) takes e.toString() as its message, so getExceptionOnInit returns
			// the class name followed by the original message, not the message alone.
			this.n = new Throwable(e);
			q.writeTrace(20, "El core termin\u00f3 de inicializarse");
		}
	}

	/**
	 * Carga los m\u00f3dulos de firma y cifrado disponibles localmente.
	 */
	private void c() {
		// Each module group is loaded with this class's loader. Within one try, helpers loaded
		// before a failure stay assigned and the rest stay null; for example, PKCS7Signer can load
		// while CMSSigner stays null. createInstances may later replace any of them.
		try{
			t_p7CipherHelper = (PKCS7CipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.binary.PKCS7Cipher");
			q.writeTrace(20, "Modulo de cifrado PKCS7 cargado localmente");
			t_cmsCipherHelper = (CMSCipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.binary.CMSCipher");
			q.writeTrace(20, "Modulo de cifrado CMS cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de cifrado binario no cacheado.");
		}
		try{
			t_easycertHelper = (EasycertIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.easycert.EasycertServices");
			q.writeTrace(20, "Modulo de easycert cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de easycert no cacheado.");
		}
		try{
			t_xmlCipherHelper = (XMLCipherIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher");
			q.writeTrace(20, "Modulo de cifrado XML cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de cifrado XML no cacheado.");
		}
		try{
			t_p7SignerHelper = (PKCS7SignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.binary.PKCS7Signer");
			q.writeTrace(20, "Modulo de firma PKCS7 cargado localmente");
			t_cmsSignerHelper = (CMSSignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.binary.CMSSigner");
			q.writeTrace(20, "Modulo de firma CMS cargado localmente");
			t_cadesSignerHelper = (CAdESSignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.binary.CAdESSigner");
			q.writeTrace(20, "Modulo de firma CAdES cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma binaria no cacheado.");
		}
		try{
			t_smimeSignerHelper = (SMIMESignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.binary.SMIMESigner");
			q.writeTrace(20, "Modulo de firma SMIME cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma SMIME no cacheado.");
		}
		try{
			t_pdfSignerHelper = (PDFSignerIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.pdf.PDFSigner");
			q.writeTrace(20, "Modulo de firma pdf cargado localmente");
		}catch(Throwable e){
			q.writeTrace(30, "Modulo de firma pdf no cacheado.");
		}
		try{
			t_xmlSignerHelper = (XMLDSignIface) this.createInstance(this.getClass().getClassLoader(),"com.quarenia.asf.websigner64.bl.sign.xml.XMLDSignSigner");
			q.writeTrace(20, "Modulo de firma XML cargado localmente");
			t_xadesSignerHelper = (XAdESSignerIface) this.createInstance(this.getClass().getClassLoader(), "com.quarenia.asf.websigner64.bl.sign.xml.XAdESSigner");
			q.writeTrace(20, "Modulo de firma XAdES cargado localmente");

		}catch(Throwable e){
			q.writeTrace(30, TBSException.getStackTrace(e));
			q.writeTrace(30, "Modulo de firma XML no cacheado.");
		}
	}

	/**
	 * Metodo para determinar si hubo alg\u00fan error al inicio del applet.
	 * @return boolean true si hubo un error y false en caso contrario.
	 * */
	public boolean isInitWithError(){
		q.writeTrace(20, "Entrando en isInitWithError (chequeando si hubo error al iniciar)");
		Throwable res = this.n;
		q.writeTrace(30, ((res==null)?"No hubo ningún error de inicio":"Error: "+res.getMessage()));
		q.writeTrace(20, "Saliendo de isInitWithError");
		if(res!=null){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Metodo para obtener alg\u00fan error al inicio del applet.
	 * @return String el error o vacio si no hubo error.
	 * */
	public String getExceptionOnInit(){
		// Returns "" when init succeeded, and "Null" when the stored throwable has no message.
		q.writeTrace(10, 
				"Devolviendo objeto Throwable: "+
				((this.n==null)?"Null":this.n.getMessage()));
		Throwable res = this.n;
		if(res==null){
			return "";
		}
		else if(res.getMessage()!=null && !res.getMessage().equals("")){
			return res.getMessage();
		}
		else{
			return "Null";
		}
		
	}

	
	/**
	 * M\u00e9todo para saber si fue una carga inicial.
	 * @return boolean true si fue una carga inicial.
	 **/
	public boolean isCargaInicial(){
		return e;
	}
	
	/**
	 * M\u00e9todo que imprime informaci\u00f3n de diagn\u00f3stico del entorno de trabajo del applet.
	 * */
	private void d(){
		
		q.writeTrace(20, "Entrando en printEnviromentInfo ");
		// Set first so the property dump below uses this platform's line separator.
		UtilLogs.setLineSeparator(System.getProperty("line.separator","\n"));
		Util.writeProviders();
		q.writeTrace(30, "Propiedad: websigner.jar.version\n"+"\tValor: "+getWebSignerVersion());
		Properties p = null;
		Enumeration propertiesNames=null;
		p = System.getProperties();
		propertiesNames = p.propertyNames();
		while(propertiesNames.hasMoreElements()){
			String n = (String)propertiesNames.nextElement();
			String v = p.getProperty(n);
			q.writeTrace(30, "Propiedad: "+n+"\n"+"\tValor: "+v);
		}
	}

	

	/*****
	 * M\u00e9todo para obtener un String[][] con los certificados del almac\u00e9n.
	 * La columna 1 se devuelve con el DN transformado al formato configurado.
	 */
	public String[][] getCertificates(boolean serverMode, String[] filters, String[] certProperties, String[] certPropertiesValues,
			String strCertExpirationDate, boolean onlyValid, String operation, String sessionId) throws Exception,Throwable{
		return this.getCertificates(serverMode, filters, certProperties, certPropertiesValues, strCertExpirationDate, onlyValid, operation, sessionId, null);
	}


	/******
	 * M\u00e9todo para obtener un String[][] con los certificados del almac\u00e9n,
	 * filtrando por proveedores si se indican.
	 * La columna 1 se devuelve con el DN transformado al formato configurado.
	 */
	public String[][] getCertificates(boolean serverMode, String[] filters, String[] certProperties, String[] certPropertiesValues,
			String strCertExpirationDate, boolean onlyValid, String operation, String sessionId, String [] providers) throws Throwable{
		q.writeTrace(20, "Entrando en getCertificates...");
		String res[][] = null;

		// certPropertiesValues must have at least as many entries as certProperties. Extra values
		// are ignored; a shorter array throws ArrayIndexOutOfBoundsException.
		String[][] propValues = new String[certProperties.length][2];
		for(int i=0;i<propValues.length;i++){
			propValues[i][0] = certProperties[i];
			propValues[i][1] = certPropertiesValues[i];
		}
		// providerFilterEnabled is static and keeps the value from the last call, including the
		// internal calls made by saveDataFromURL and sendDataToURL.
		if (providers == null) {
			providerFilterEnabled = false;
			res = keyStoreManager.getCertificates(serverMode, filters, propValues, strCertExpirationDate, onlyValid, operation, sessionId);
		} else {
			providerFilterEnabled = true;
			res = keyStoreManager.getCertificates(serverMode, filters, propValues, strCertExpirationDate, onlyValid, operation, sessionId, providers);
		}
		if(res!=null){
			for(int i=0;i<res.length;i++){
				// Each row must have at least two columns; column 1 is replaced in place by the DN
				// in the configured format.
				res[i][1] = Util.transformDN(keyStoreManager.getSDNFormat(),res[i][1]);
			}

		}
		else{
			q.writeTrace(20, "listado de certificados es null... (no hay certificados v\u00e1lidos)");
		}

		q.writeTrace(20, "Saliendo de getCertificates...");
		return res;
	}
	

	/**
	 * M\u00e9todo para crear un archivo binario.	
	 */
	public String setFile(final String binaryFile, String sDocName)
	throws Exception
	{
		// Delegates with "datos" as the dialog comment. Every overload repeats the access check
		// because each can be called on its own.
		if(isAllowLocalAccessEnabled()){
			return setFile(binaryFile,"datos",sDocName);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/** 
	 * @param fileData Datos en Base64 a guardar.
	 * @param comment Comentario para el di\u00e1logo de guardado.
	 * @param sDocName Nombre del documento.
	 */
	public String setFile(final String fileData, String comment, String sDocName)
	throws Exception
	{
		if(isAllowLocalAccessEnabled()){
			return setFile(null, fileData, comment, sDocName);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/** 
	 * Method to create a file with the result of a sign, encrypt, or decrypt operation.<br>
	 * @param sPathDocument Suggested path for the saving dialog.
	 * @param fileData Base64 data to be written into the file.
	 * @param sComment Comment for the saving dialog.
	 * @param sDocName Documental context name (DocName) 
	 * 
	 * @return Path selected for file save.
	 */
	public String setFile(String sPathDocument, final String fileData, String sComment,
			String sDocName) throws Exception
			{
		q.writeTrace(20, "Entrando en setFile()!");
		if(isAllowLocalAccessEnabled()){
			String pathFileSaved = null;
			if(fileData!=null && !fileData.equals("")){
				String pathFile = null;
				try{
					// Any dialog failure is logged and handled as if no path had been chosen.
					pathFile = objWebSignerUIServicesImplementation.getPathFile(sPathDocument, sComment, 1);
				}catch(Exception e){
					q.writeTrace(10, TBSException.getStackTrace(e));
				}
				if(pathFile!=null && !pathFile.equals("")){
					try{
						// Returns the path from Util.writeFile. Null means no data, no path
						// chosen, or a failed decode or write; all of these are only logged.
						pathFileSaved = Util.writeFile(pathFile, BASE64Decoder.decode(fileData));

					}
					catch(UnsupportedEncodingException uee){
						q.writeTrace(10, TBSException.getStackTrace(uee));
					}
					catch(Exception e){
						q.writeTrace(10, TBSException.getStackTrace(e));
					}
				}
			}
			else{
				q.writeTrace(10, "No hay datos que guardar.");
			}
			q.writeTrace(20, "Saliendo de setFile()!! con fileSavedAbsolutePath: "+pathFileSaved);
			return pathFileSaved;

		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	
	/**
	 * @param fileData Datos en Base64 a guardar.
	 * @param folderName Carpeta destino.
	 * @param pathfileName Nombre del fichero dentro de la carpeta.
	 * @param doctype Tipo de documento.
	 * @throws Exception
	 */
	public void setFileByPath(final String fileData, final String folderName, final String pathfileName, final String doctype)
	throws Exception
	{
		q.writeTrace(20, fileData + folderName + pathfileName);
		if(isAllowLocalAccessEnabled()){
			String filePath = folderName+File.separator+pathfileName;
			setFileByPath(fileData, filePath, doctype);
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/**
	 * @param fileData Datos en Base64 a guardar.
	 * @param path Ruta del fichero destino.
	 * @param doctype Tipo de documento.
	 * @throws Exception
	 */
	public void setFileByPath(final String fileData, String path, final String doctype)
	throws Exception{
		q.writeTrace(20, "Entrando en setFileByPath()!");
		if(isAllowLocalAccessEnabled()) {
			// A refused path ends the call silently, without an exception, unlike disabled local
			// access, which throws.
			if(!WebSignerSecurityManager.checkWriteFilePrivilege(path)){
				q.writeTrace(10, "No se permiti\u00f3 el acceso a "+path);
				return;
			}
			// Empty data writes nothing and reports nothing.
			if(fileData!=null && !fileData.equals("")){
				try{
					Util.writeFile(path, BASE64Decoder.decode(fileData));
				}
				catch(UnsupportedEncodingException uee){
					q.writeTrace(10, "Imposible codificar los datos.");
				}
				catch(Exception e){
					q.writeTrace(10, "Imposible escribir el fichero.");
				}
			}
			q.writeTrace(20, "Saliendo de setFileByPath");
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
	}

	/*****
	 * M\u00e9todo para firmar los datos indicados en la informaci\u00f3n de firma.
	 * @param data0 Informaci\u00f3n de la firma.
	 * @return Los datos firmados; en firmas XML y XAdES, codificados en Base64.
	 */
	public String signFileByIssuerAndSerialNumber(WSSignInfo data0) throws Throwable{

		q.writeTrace(20, "Entrando en signFileByIssuerAndSerialNumber !!!!!!!");

		if (data0.getData() != null && !data0.getData().equals("")) {
			String strRes = null;
			try {
				strRes = signByIssuerAndSerialNumber(data0);
				// The signer returns XML and XAdES results as text; they are returned as Base64 of
				// their bytes in the charset from a(data0, strRes).
				if(data0 instanceof WSXMLSignInfo || data0 instanceof WSXADESSignInfo) 
				{
					strRes = (Util.encode64(strRes.getBytes(a(data0, strRes))));
				}
				return strRes;
			} catch (UnsupportedEncodingException uee) {
				q.writeTrace(10, "Imposible codificar los datos " + uee.getMessage());
				throw uee;
			}
		} else {
			throw new Exception(Util.NULL_DATA_TO_SIGN);
		}

	}

	/**
	 * M\u00e9todo para firmar en un solo paso: lee el documento, lo firma y retorna la firma.
	 * Si la informaci\u00f3n no trae la ruta del documento, se pide al usuario.
	 * @param data0 Informaci\u00f3n de la firma.
	 * @return Los datos firmados; en firmas XML, codificados en Base64.
	 */
	public String signFileByIssuerAndSerialNumberOneStep(WSSignInfo data0) throws Throwable
			{
		q.writeTrace(20, "Entrando en signFileByIssuerAndSerialNumberOneStep(final String jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate, final String sPathDocument)");
		String strRes = null;

		if(isAllowLocalAccessEnabled()){
			byte[] byteData = null;
			// Callers send the text "undefined" for a path they do not have, so it counts as
			// absent, like null and blank. An absent path opens a chooser titled "Choose document
			// to sign".
			if(data0.getPathDocument() != null && !data0.getPathDocument().equalsIgnoreCase("undefined")
					&& !data0.getPathDocument().trim().equalsIgnoreCase("")){
				// e returns null when WebSignerSecurityManager refuses the path or the read fails,
				// and that null is stored as the data bytes.
				byteData = e(data0.getPathDocument());
			}
			else{
				// Pide al usuario el archivo a firmar
				byteData = c("Choose document to sign");
			}

			data0.setDataBytes(byteData);

			// strRes is still null here, and a(Object, WSSignInfo) ignores its first argument. Any
			// failure, cancellation included, is logged and yields null rather than an exception.
			strRes = a(strRes, data0);

			q.writeTrace(20, "Saliendo de signFileByIssuerAndSerialNumberOneStep(final String jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate, final String sPathDocument)");
			// Only WSXMLSignInfo is encoded here because b(Object, WSSignInfo, boolean) already
			// returns XAdES and binary signatures in Base64. Encoding XAdES again would encode it
			// twice. On the paths that are not one-step, both XML kinds arrive as raw text and
			// both are encoded.
			if(data0 instanceof WSXMLSignInfo){
				try 
				{
					strRes = Util.encode64(strRes.getBytes(a(data0, strRes)) );
				} catch (UnsupportedEncodingException e) 
				{
					q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
					throw e;
				}
			}
		}
		else{
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		return strRes;
			}

    /**
     * Sign data specified by the info, can be a file path or a byte array
     * sign by index (Issuer and SerialNumber)
     * @param info the parameters and data to sign
     * @return the data signed in the format according to the info
     * @throws java.lang.Throwable generic exception to throw
     */
    @Override
    public String signFileByIndex(final WSSignInfo info) throws Exception , Throwable{
        
        String formatoSalida = "";
        
        q.writeTrace(20, "Entrando en signFileByIndex ...");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            try {
                String firma = signByIndex(info);

                // Both XML kinds arrive here as raw text from a(WSSignInfo, Object, boolean), so
                // both are Base64-encoded.
                if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                    //si el formato de salida es xml se codifica en B64
                    formatoSalida = a(info, firma);
                    return Util.encode64(firma.getBytes(formatoSalida));
                } else {
                    return firma;
                }
            } catch (UnsupportedEncodingException e) {
                //se produjo un error al codificar los datos
                q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
                //se lanza la excepcion para se notificada a nivel superior
                throw e;
            }
        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }
    
    
    /**
     * Signs the received file by a full preconfigured type one step.
     * @param info The info to sign the file
     * @return The signed file in Base64.
     * @throws Exception If any exception occurs.
     */
    @Override
    public String signFileByIndexOneStep(final WSSignInfo info) throws Exception {

        byte[] archivo = null;
        String retorno = "";

        q.writeTrace(20, "Entrando en signFileByIndexOneStep(final String jsCertSeleccionado, final String jsDetached, "
                + "final String tipo, final String algoritmo, final String idCert, final String inner, "
                + "final String enveloped, final String elementToSign, final String parentElement, final String signDate, "
                + "final String sPathDocument)");
        

        //check allow local access
        if (this.isAllowLocalAccessEnabled()) {

            // Same "undefined" handling as the issuer/serial one-step variant.
            if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined") || info.getPathDocument().trim().equalsIgnoreCase("")) {
                //no se especificó un path para el documento se lanza el dialogo respectivo para su escogencia
                archivo = c("Choose document to sign");
                
            } else {
                //se extrae directamente el contenido del archivo desde el path especificado
                archivo = e(info.getPathDocument());
            }

            info.setDataBytes(archivo);

            // b(Object, WSSignInfo) swallows every failure and returns null, so this method does
            // not throw on signing errors.
            retorno = b(null, info);

            q.writeTrace(20, "Saliendo de signFileByIndexOneStep(final String jsCertSeleccionado, final String jsDetached, "
                    + "final String tipo, final String algoritmo, final String idCert, final String inner, "
                    + "final String enveloped, final String elementToSign, final String parentElement, final String signDate, "
                    + "final String sPathDocument)");

            // Same rule as the issuer/serial one-step variant. b has already Base64-encoded XAdES
            // output, so only plain XML signatures are encoded here.
            if (info instanceof WSXMLSignInfo) {

                String formatoSalida = "";
                try {
                    formatoSalida = a(info, retorno);

                    //si el formato de salida es xml se codifica en B64
                    return Util.encode64(retorno.getBytes(formatoSalida));
                } catch (UnsupportedEncodingException e) {
                    //se produjo un error al codificar los datos
                    q.writeTrace(10, "Imposible codificar los datos " + e.getMessage());
                    //se lanza la excepcion para se notificada a nivel superior
                    throw e;
                }
            } else {
                return retorno;
            }
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }
    
    /**
     * sign by an index (Issuer-SerialNumber), it can be sign data or file
     * @param info the parameters and data to sign
     * @return the data signed in the format according to the info
     * @throws java.lang.Throwable generic exception to throw
     */
    @Override
    public String signByIssuerAndSerialNumber(final WSSignInfo info) throws Exception, Throwable {
        anidado = true;
        // The cast to Object is what selects a(Object, WSSignInfo, boolean). With a bare null,
        // both that overload and a(WSSignInfo, Object, boolean) would apply and neither is more
        // specific, so the call would not compile. Keep the cast if the parameter order of either
        // overload changes.
        String firma = a((Object) null, info, false);
        return firma;
    }

    /**
     * firma un documento usando un emisor y un serialnumber del certificado
     * @param documento datos firmados previamente o null
     * @param info parametros y datos a firmar
     * @param tipoAdd indica si es firma adicional
     * @return la firma resultante
     * @throws java.lang.Throwable si falla la firma
     */
    private String a(final Object documento, final WSSignInfo info, boolean tipoAdd) throws Exception, Throwable {

        //variable donde se guardará la firma una vez realizado el proceso
        String firmaEnviar = null;

        // Validates, signs through the service selector, and calls e() on both the success path
        // and the Exception path, so XML hash data is never reused by the next signature.
        q.writeTrace(20, "Entrando en signByIssuerAndSerialNumber...");

        //chequear los parametros de entrada
        ParamsChecker.checkSignParameter(info);

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            try {

                firmaEnviar = a(info, documento, tipoAdd);

                e();

                return firmaEnviar;

            } catch (Exception e) {

                // A cancelled operation is logged at the lower level but is still rethrown to the
                // caller.
                if (Util.isCanceledOperation(e.getMessage())) {
                    q.writeTrace(20, Util.OPERATION_CANCELED);
                } else {
                    q.writeTrace(10, "Error firmando por IssuerAndSerialNumber: " + e.getMessage());
                }

                e();

                throw e;

            }

        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }


    /**
     * Signs by Issuer-Serial Number One Step.
     * @param abDataToSign The data to sign
     * @param info The parameters and data to sign.
     * @return Base64 encoded string with the resulting signature.
     */
    private String a(final Object abDataToSign, final WSSignInfo info) {

        //variable donde se guardará la firma una vez realizado el proceso
        String firmaEnviar = null;

        // abDataToSign is not read; the data comes from info. Any Throwable, cancellation
        // included, gives null after state is reset.
        q.writeTrace(20, "Entrando en signByIssuerAndSerialNumberOneStep(final byte[] abDataToSign, final String "
                + "jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, "
                + "final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate)");

        try {

            //chequear los parametros de entrada
            ParamsChecker.checkSignParameter(info);

            firmaEnviar = b(null, info, false);

        } catch (Throwable e) {

            if (Util.isCanceledOperation(e.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error firmando por IssuerAndSerialNumber: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
            }
        }

        e();


        q.writeTrace(20, "Saliendo de signByIssuerAndSerialNumberOneStep(final byte[] abDataToSign, final String "
                + "jsIssuer, final String jsSerialNumber, final String jsDetached, final String tipo, final String algoritmo, final String idCert, "
                + "final String inner, final String enveloped, final String elementToSign, final String parentElement, final String signDate)");

        return firmaEnviar;
    }
    
    
    
    /**
     * Signs the specified digital signature specification with the provided data, certificates specifications and other parameters.
     * @param data The data to sign. If it is null, it is expected that in the signer object the data is specified to perform a cosign or similar operation.
     * @param info The digital signature specification.
     * @param isCosign Cosign flag; the signer helpers are always called with false here.
     * @return The resulting signed data Base64 encoded or, in case of xml signatures, in the encoding specified.
     * @throws Exception If a general exception occurs.
     * @throws Throwable If any other exception occurs.
     */
    private String b(final Object data, final WSSignInfo info, final boolean isCosign) throws Exception, Throwable {
        
        // The one-step dispatcher. It returns the XML signature as text and every other result,
        // XAdES included, as Base64.
        byte[] signature = null;
        String retorno = null;
        String formato = null;

        if(info instanceof WSPKCS7SignInfo){
            signature = t_p7SignerHelper.sign_dataPKCS7((WSPKCS7SignInfo)info, data);
            
        }else if(info instanceof WSCMSSignInfo){
            signature = t_cmsSignerHelper.sign_dataCMS((WSCMSSignInfo)info, data, false);
            
        }else if(info instanceof WSCADESSignInfo){
            signature = t_cadesSignerHelper.sign_dataCADES((WSCADESSignInfo)info, data);
            
        }else if(info instanceof WSPDFSignInfo){
            // Built from h, the object passed at construction.
            SignatureAppearance sa = SignatureAppearance.getSignatureAppearance(h);
            signature = t_pdfSignerHelper.sign_dataPDF((WSPDFSignInfo)info, data, sa);
            
        }else if((info instanceof WSXMLSignInfo) || (info instanceof WSXADESSignInfo)){
            try {
                if(info instanceof WSXMLSignInfo){
                    // this.m is null unless prepareForXmlHash was called for this operation.
                    retorno = t_xmlSignerHelper.sign_dataXML((WSXMLSignInfo)info, this.m, false);       
                }else if(info instanceof WSXADESSignInfo){
                    q.writeTrace(10, "XadesHelper: " + t_xadesSignerHelper);
                    q.writeTrace(10, "Enc: " + info.getEncoding());
                    q.writeTrace(10, "CheckEnc: " + Util.checkEncodingXML(info.getEncoding()));
                    retorno = t_xadesSignerHelper.sign_dataXades((WSXADESSignInfo)info, this.m, false);
                }
                //se obtienen los bytes de la firma XML con la codificacion de salida
                formato = a(info, retorno);
                // When the chosen charset name is not supported, the catch below falls back to the
                // platform default charset.
                signature = retorno.getBytes(formato);
            }catch (UnsupportedEncodingException e) {
                signature = retorno.getBytes();
            } catch (InterruptedException ex){
                q.writeTrace(10, "Error en la carga del modulo XML");
            }
        }
        
        // Only WSXMLSignInfo leaves this method as raw XML text. XAdES, like every binary type,
        // comes back as Base64 of the bytes taken with the charset from a(info, retorno). The
        // one-step callers depend on this split and re-encode only WSXMLSignInfo.
        if(!(info instanceof WSXMLSignInfo)){
            //encode in BASE64
            retorno = Util.encode64(signature);
        }
        
        return retorno;
    }

    
    /**
     * Signs by block the specified file and writes it in the specified output file.
     * @param inputFile The file to sign.
     * @param outputFile The file where write the signed content.
     * @param data Previously signed data, or null.
     * @param info The sign information.
     * @param isCosign Indicates if the operation is a cosign.
     * @throws Exception If a general exception occurs.
     * @throws Throwable If any other exception occurs.
     */
    private void a(final File inputFile, final File outputFile, final Object data, final WSSignInfo info, final boolean isCosign) throws Exception, Throwable {

        // Shared by-block signer for the plain, nested and cosign flows. data is the previous
        // signature, as a PKCS7SignedData or raw bytes, or null for a first signature.
        Object dataBytes = null;
        
        q.writeTrace(20, "Entrando en signDataByBlockOneStep");
        //chequear los parametros de entrada
        ParamsChecker.checkSignByBlockParameter(info);

        //check local access mode
        if (this.isAllowLocalAccessEnabled()) {

            //Validar que el archivo de entrada y el de salida son diferentes
            if (inputFile.equals(outputFile)) {
                //el archivo de salida es igual al de entrada
                q.writeTrace(20, "El archivo de salida no puede ser el mismo que el archivo a firmar");
                // File.equals compares abstract pathnames, so "a.pdf" and "./a.pdf" count as
                // different here; only equal pathnames are refused.
                throw new Exception("El archivo de salida no puede ser el mismo que el archivo a firmar");
            }

            if(data != null){
                if (data instanceof PKCS7SignedData) {
                    // A PKCS7SignedData is re-encoded and decoded again as a JSS object of
                    // info.getTipo(), and that decoding also sets f. Anything else must already be
                    // a byte array.
                    dataBytes = a(((PKCS7SignedData) data).getEncoded(), info.getTipo());
                } else {
                    dataBytes = (byte[]) data;
                }

            }

            //Validar el tipo de firma; soportados XML, PKCS7, CMS, CAdES y PDF
            if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                //firma por bloques XML
                XMLSignServerByBlock.signByBlock(m, inputFile, outputFile, info, isCosign, (byte[]) dataBytes);
            } else if (info instanceof WSPKCS7SignInfo || info instanceof WSCMSSignInfo || info instanceof WSCADESSignInfo || info instanceof WSPDFSignInfo) {
                //es un archivo PKCS7, CMS, CAdES o PDF
                BinarySignByBlockManager.signByBlock(this, h, inputFile, outputFile, info, dataBytes);
            }

        } else {
            //se produjo una excepcion el acceso local esta deshabilitado
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Selector de servicio
     *
     * @param info arg
     * @param documento info para validar y para muestra en el caso de los XML
     * @param tipoAdd indica que si es firma adicional
     * @return String firmado
     */
    private String a(final WSSignInfo info, final Object documento, final boolean tipoAdd) throws Exception, Throwable {
        //firmado
        String fData = null;            //signed data in string format whe the tipo selected its XML
        byte[] fDataB = null;           //B signed data in bytes tipo

        // Routes on the runtime class of info. XML and XAdES results stay as text; every other
        // result is returned Base64-encoded.
        q.writeTrace(20, "Entering sign_data()");

        //verify that the digest passed its correct
        try {
            if (info.isByHash()) {

                byte[] salida = info.getDataBytes();
                byte[] digesBytes = salida;

                String algoritmo = info.getAlgoritmo();

                if (!a(digesBytes, algoritmo)) {
                    q.writeTrace(10, "El digest pasado es incorrecto para la firma byHash ");
                    throw new Exception("El digest pasado es incorrecto para la firma byHash");
                }
            }
            
        } catch (Exception e) {

            q.writeTrace(10, "Codificación ISO-8859-1 no soportada, intentamos aplicar la decodificación por defecto...");

            if (info.getDataBytes() == null) {
                q.writeTrace(10, "No se pudo extraer los bytes del string con ISO-8859-1 ni "
                        + "con la establecida por defecto");
                return null;
            } else {
                q.writeTrace(20, "Datos extraidos con la codificación por defecto");
            }
        }

        if (info instanceof WSPKCS7SignInfo) {
            //firma PKCS7
            fDataB = t_p7SignerHelper.sign_dataPKCS7((WSPKCS7SignInfo) info, documento);

            //firma SMIME
        } else if (info instanceof WSSMIMESignInfo) {

            fDataB = t_smimeSignerHelper.sign_dataSMIME((WSSMIMESignInfo) info, documento);

            //firma CMS
        } else if (info instanceof WSCMSSignInfo) {

            fDataB = t_cmsSignerHelper.sign_dataCMS((WSCMSSignInfo) info, documento, false);

            //firma CAdES
        } else if (info instanceof WSCADESSignInfo) {

            fDataB = t_cadesSignerHelper.sign_dataCADES((WSCADESSignInfo) info, documento);

            //firma PDF
        } else if (info instanceof WSPDFSignInfo) {

            // this method is needed to stamp the appearance of the signature in the PDF file
            SignatureAppearance sa = SignatureAppearance.getSignatureAppearance(h);
            fDataB = t_pdfSignerHelper.sign_dataPDF((WSPDFSignInfo) info, documento, sa);

            //firma XML
        } else if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {

            // A by-hash XML signature stores its digest in m, so prepareForXmlHash must have been
            // called for this same operation. Otherwise m is null, because e() clears it after
            // every sign, cosign and verify.
            if (info.isByHash()) {
                this.m.setDigest(info.getDataBytes());
            }

            if (info instanceof WSXMLSignInfo) {
                fData = t_xmlSignerHelper.sign_dataXML((WSXMLSignInfo) info, this.m, tipoAdd);
            } else {
                fData = t_xadesSignerHelper.sign_dataXades((WSXADESSignInfo) info, this.m, tipoAdd);
            }
        }

        // Both XML kinds are returned as raw text here, and callers decide whether to
        // Base64-encode them.
        if (!(info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo)) {

            fData = Util.encode64(fDataB);

            return fData;
        }

        return fData;
    }

    
    /**
     * Returns true if the length of the digest is correct. False if it is not correct.
     */
    private static boolean a(final byte[] digesBytes, final String algoritmo) {

        // Accepts only a known digest OID paired with exactly its output length. Any other OID, or
        // a wrong length, returns false. Example: a 32-byte value under "1.3.14.3.2.26" is refused
        // because that OID requires 20 bytes. Null or empty input is always refused.
        if (digesBytes == null || digesBytes.length == 0) {
            return false;
        }

        q.writeTrace(20, "Probando tamaño para " + algoritmo + ": " + digesBytes.length);

        //Validación de los tamaños del array de almohadillado
        if ("1.3.14.3.2.26".equals(algoritmo) && digesBytes.length == 20) {
            return true;   //20 bytes
        } else if ("2.16.840.1.101.3.4.2.1".equals(algoritmo) && digesBytes.length == 32) {
            return true;   //32 bytes
        } else if ("2.16.840.1.101.3.4.2.3".equals(algoritmo) && digesBytes.length == 64) {
            return true;   //64 bytes
        } else if ("1.2.840.113549.2.5".equals(algoritmo) && digesBytes.length == 16) {
            return true;   //16 bytes
        } else if ("1.2.840.113549.2.2".equals(algoritmo) && digesBytes.length == 16) {
            return true;   //16 bytes
        }

        return false;
    }
    
    
    /**
     * Returns a valid object from a byte array, containing a signed data structure.
     * @param b_sdata The byte array, input data.
     * @param type	The message type.
     * @return The Object, output. Null if object is not recognized or valid.
     * You may down-type the returned object using the following reference:
     * SMIME -> byte[]
     * PKCS#7 -> PKCS#7 SignedData: org.mozilla.jss.pkcs7.SignedData
     * CMS, CAdES -> CMS SignedData: org.mozilla.jss.pkix.cms.SignedData
     * PDF, PAdES -> byte[]
     * Any XML (XMLDSIG, XADES) -> byte[]
     */
    private Object a(final byte[] b_sdata, final int type) {
        
        // Besides returning the object, this sets f. It is true on entry and becomes false when
        // the bytes are null, or when a PKCS#7, CMS or CAdES structure cannot be decoded as
        // signedData. Callers must read f right after the call. For a type with no branch, such as
        // MT_XMLENC or 0, it returns null with f still true.
        Object signedObj = null;

        q.writeTrace(20, "Entrando en defineSignedDataObjects");

        //Se comienza inicializando el indicador de validez
        this.f = true;

        if (b_sdata == null) {
            q.writeTrace(10, "Null or void signed structure provided.");
            this.f = false;
            q.writeTrace(20, "Saliendo de defineSignedDataObjects");
            return null;
        }

        int localType = type;
        byte[] fb_msgData = null;
        boolean isB64Decoded = false;

        // Non-XML input is used exactly as given, with no Base64 decoding. XML types skip this
        // step and are returned further down as the original bytes.
        if ((localType != MT_XADES) && (localType != MT_XADES_1_3_2) && (localType != MT_XMLDSIG)) {
            //Es cualquiera que no sea XML, los datos se usan tal cual
            fb_msgData = b_sdata;
            isB64Decoded = true;
        }

        if (isB64Decoded && fb_msgData == null) {
            q.writeTrace(30, "Signed structure could not be B64 decoded.");
            this.f = false;
            q.writeTrace(20, "Saliendo de defineSignedDataObjects");
            return null;
        }

        //Un tipo explicitamente definido
        if (localType == MT_PKCS7) {
            //Manejar un objeto PKCS7
            try {
                org.mozilla.jss.pkcs7.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkcs7.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkcs7.ContentInfo.getTemplate(), fb_msgData);
                // The ContentInfo must carry the signedData OID. Any other content type, an
                // enveloped one for example, leaves f false and the result null.
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkcs7.SignedData) signedObj;
                    q.writeTrace(30, "Valid PKCS7 document found.");
                } else {
                    q.writeTrace(10, "P7 ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_CMS) {
            //Manejar un objeto CMS
            try {
                org.mozilla.jss.pkix.cms.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), fb_msgData);
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkix.cms.SignedData) signedObj;
                    q.writeTrace(30, "Valid CMS document found.");
                } else {
                    q.writeTrace(10, "CMS ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_XMLDSIG || localType == MT_XADES
                | localType == MT_XADES_1_3_2) {
            //Manejar un objeto XMLDSIG (cualquier formato xml)
            signedObj = b_sdata;
        } else if (localType == MT_CAdES) {
            // CAdES is decoded exactly like CMS, into a CMS SignedData.
            try {
                org.mozilla.jss.pkix.cms.ContentInfo cinfoPrep =
                        (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                        org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), fb_msgData);
                if ((cinfoPrep != null) && (cinfoPrep.getContentType().equals(new OBJECT_IDENTIFIER(
                        "1.2.840.113549.1.7.2")))) { //PKCS#7 signedData OID
                    signedObj = cinfoPrep.getInterpretedContent();
                    signedObj = (org.mozilla.jss.pkix.cms.SignedData) signedObj;
                    q.writeTrace(30, "Valid CMS document found.");
                } else {
                    q.writeTrace(10, "CMS ContentInfo could not be decoded.");
                    this.f = false;
                }
            } catch (Throwable e) {
                q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + e.getMessage());
                this.f = false;
            }

        } else if (localType == MT_PDF || localType == MT_PADES) {
            signedObj = b_sdata;

        }else if (localType == MT_SMIME) {
            signedObj = b_sdata;
        } 

        q.writeTrace(20, "Saliendo de defineSignedDataObjects");
        return signedObj;
    }

   
     /**Adds an inner or a counter signature to the specified signed structure.
     * @param info The sign information.
     * @return The resulting signed data encoded in Base64.
     * @throws Exception 
     * @throws Throwable 
     */
    @Override
    public String addNestedSignByIndex(final WSSignInfo info) throws Exception, Throwable{
        //extract the added signture to nest the principal

        q.writeTrace(20, "Entering addNestedSignByIndex()");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {

            // Builds a nested signature in which the existing structure becomes the data of a new
            // one. Null data throws. A structure that cannot be decoded, or whose type has no
            // branch, returns null.
            Object pkcsObj = null;

            byte[] nestedSignInfo = null;
            byte[] signData = info.getDataBytes();

            //Necesito definir la firma del nodo padre, el tipo y el tipo de anidacion
            pkcsObj = a(signData, info.getTipo());

            // The call just above set f; false means the bytes are not a signedData of the
            // declared type. An unknown type passes this check with a null object and is stopped
            // by the null test on nestedSignInfo instead.
            if (!f) {
                //There was a problem defining the received signature
                return null;
            }

            int tipo = info.getTipo();
            info.getEncoding();

            // For PKCS#7, CMS and CAdES the whole SignedData is re-encoded and becomes the data of
            // the new signature, so the nested signature covers the previous one rather than the
            // original content. XML, PDF and S/MIME bytes pass through unchanged.
            nestedSignInfo = a(pkcsObj, tipo);
            if (nestedSignInfo == null) {
                q.writeTrace(10, "Data to sign could not be defined");
                return null;
            }

            // Overwrites the caller's data bytes in info and forces setInner(true), so the same
            // info object now describes the nested operation rather than the original request.
            info.setDataBytes(nestedSignInfo);
            info.setInner(true);

            // The last argument reaches the signer helpers as tipoAdd, through c and a(WSSignInfo,
            // Object, boolean). Nested signatures pass false; cosignByIndex passes true.
            return c(pkcsObj, info, false);

        } else {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }
    
      /**Adds an inner or a counter signature to the specified signed structure.
     * @param info The sign information.
     * @return The resulting signed data encoded in Base64.
     * @throws Exception 
     * @throws Throwable 
     */
    @Override
    public String addNestedSignFileByIndex(final WSSignInfo info) throws Exception, Throwable{
        //extract the added signture to nest the principal
        q.writeTrace(20, "Entering addNestedSignFileByIndex()");

        //check for null data
        if (info.getData() != null && !info.getData().equals("")) {
        
            String firma; //signed data
            String formato; //old data format

            // XML and XAdES results come back as text and are Base64-encoded here; other types are
            // already Base64.
            firma = addNestedSignByIndex(info);

            //encode the output if the tipo its xml or xades
            if (info instanceof WSXADESSignInfo || info instanceof WSXMLSignInfo) {
                formato = a(info, firma);
                return Util.encode64(firma.getBytes(formato));
            }

            return firma;

        }else{
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
    }

  public String addNestedSignFileByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
    q.writeTrace(20, "Entering addNestedSignFileByIndex()");
    String returnStr = null;
    if (signInfo.getData() == null || signInfo.getData().equals("")) {
      throw new Exception(Util.NULL_DATA_TO_SIGN);
    }


    returnStr = addNestedSignByIssuerAndSerialNumber(signInfo);

    if (signInfo instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo) {
         String charsetName = a(signInfo, returnStr);
        returnStr = Util.encode64(returnStr.getBytes(charsetName));
    }

    return returnStr;
  }


  /**
   * Issuer/serial counterpart of addNestedSignByIndex. It signs through a(Object, WSSignInfo,
   * boolean); the static type Object of contentSigned is enough to select that overload.
   */
  public String addNestedSignByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering addNestedSignByIssuerAndSerialNumber()");
      String returnStr = null;
      if (signInfo.getData() == null || signInfo.getData().equals("")) {
        throw new Exception(Util.NULL_DATA_TO_SIGN);
      }

      Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

      if (!f) {
        return null;
      }

      int tipo = signInfo.getTipo();
      signInfo.getEncoding();

      byte[] newData = null;
      newData = a(contentSigned, tipo);

      if (newData == null) {
        q.writeTrace(10, "data to sign could not be defined");
        return null;
      }

      signInfo.setDataBytes(newData);
      signInfo.setInner(true);
      // false is the tipoAdd for nested signatures, as on the by-index path.
      returnStr = a(contentSigned,signInfo,false);
      return returnStr;

    }

  // Encoded signed structure (or raw bytes) used as data for a nested signature
  private static byte[] a(Object content, int tipo) {
    // Returns the bytes a nested signature signs. For PKCS#7 the Compiler pass only validates the
    // outer SEQUENCE; the result is the full encoding, header included.
    byte[] res = null;
    if (tipo == MT_PKCS7) {
      try {
        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");
        // Parses the outer SEQUENCE header; an invalid encoding throws here
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(signedData2));
        
        q.writeTrace(30, "Ready to analyze the seq");
        int tagByte = compiler.sequence();
        int longitudTag = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(tagByte);
        byte[] raw_signedData = new byte[signedData2.length - longitudTag - 1];
        System.arraycopy(signedData2, longitudTag + 1, raw_signedData, 0, raw_signedData.length);

        // The full encoding, outer header included, is what gets signed.
        res = signedData2;

        q.writeTrace(30, "Valid PKCS7 document found.");

      }
      catch (Throwable ex) {
        q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_CMS) {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((org.mozilla.jss.pkix.cms.SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");

        // CMS and CAdES take the SignedData encoding as it is, without the SEQUENCE check done for
        // PKCS#7.
        res = signedData2;

      }
      catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_XMLDSIG || tipo == MT_XADES || tipo == MT_XADES_1_3_2) {
      res = (byte[])content;
    }
    else if (tipo==MT_CAdES) {
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ((org.mozilla.jss.pkix.cms.SignedData)content).encode(bos);

        byte[] signedData2 = bos.toByteArray();
        q.writeTrace(30 , "After geting the interpreted content of the content (encoded)");

        res = signedData2;

      }
      catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        q.writeTrace(10, TBSException.getStackTrace(ex));
        return null;
      }
    }
    else if (tipo == MT_PDF || tipo == MT_PADES) {
      res = (byte[])content;
    }else if(tipo==MT_SMIME){
    	res=(byte[])content;
    }
    return res;
  }


  /**
   * Returns the content to cosign. For PKCS#7, attached content of the data type yields its OCTET
   * STRING bytes, any other attached content yields that inner structure DER-encoded, and a
   * detached structure takes dataToSign. CMS and CAdES use the encapsulated content or dataToSign.
   * Returns null when decoding fails.
   */
  private static byte[] a(Object content, int tipo, byte[] dataToSign) {
    byte[] res = null;
    if (tipo == MT_PKCS7) {
      try {
        ContentInfo contentInfo = ((SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");

        ASN1Value dataDer = null;
        if (contentInfo != null && contentInfo.hasContent()) {
          // The trace calls content of type 1.2.840.113549.1.7.1 a raw p7; any other content type
          // is handled as a nested structure.
          if (contentInfo.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.1"))) {
            q.writeTrace(30, "Adding signature in paralel to a raw p7");
            OCTET_STRING oct = (OCTET_STRING)contentInfo.getInterpretedContent();

            q.writeTrace(30, "Obtained the OCTECT_STRING from the contentInfo of the signedData");
            res = oct.toByteArray();
          }
          else {
            q.writeTrace(30, "Adding signature in paralel to a nested p7");

            dataDer = contentInfo.getInterpretedContent();

            q.writeTrace(30, "After geting the interpreted content of the content");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            dataDer.encode(bos);

            byte[] signedData2 = bos.toByteArray();
            q.writeTrace(30, "After geting the interpreted content of the content (encoded)");

            // Parses the outer SEQUENCE header; an invalid encoding throws here
            selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(signedData2));
            q.writeTrace(30, "Ready to analyze the seq");
            int tagByte = compiler.sequence();
            int longitudTag = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(tagByte);
            byte[] raw_signedData = new byte[signedData2.length - longitudTag - 1];
            System.arraycopy(signedData2, longitudTag + 1, raw_signedData, 0, raw_signedData.length);

            res = signedData2;

            q.writeTrace(30, "Valid PKCS7 document found.");
          }
        }
        else {
          q.writeTrace(10, "Pkcs7 is detached, totamos los datos a firmar de los parametros");
          // Detached structure: the bytes come from the caller's getDataDetachedBytes(), wrapped
          // in an OCTET STRING and read back with toByteArray(), so the new signature covers the
          // same external data.
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
         byte[] encoded = oct.toByteArray();
         res=encoded;
        }

      }
      catch (Throwable ex) {
        q.writeTrace(10, "P7 SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }
    else if (tipo == MT_CMS) {

      try {
        EncapsulatedContentInfo contentInfo = ((org.mozilla.jss.pkix.cms.SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");
        if (contentInfo != null && contentInfo.hasContent()) {
          OCTET_STRING oct = contentInfo.getContent();
          res = oct.toByteArray();
        }
        else {
          q.writeTrace(10, "CMS is detached, totamos los datos a firmar de los parametros");
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
          res = oct.toByteArray();
        }
      }catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }
    else if (tipo == MT_XMLDSIG || tipo == MT_XADES || tipo == MT_XADES_1_3_2) {
      res = (byte[])content;
    }
    else if (tipo == MT_CAdES) {
      try {
        EncapsulatedContentInfo contentInfo = ((org.mozilla.jss.pkix.cms.SignedData)content).getContentInfo();

        q.writeTrace(30, "He Obtenido el contentInfo del signedData principal");
        if (contentInfo != null && contentInfo.hasContent()) {
          OCTET_STRING oct = contentInfo.getContent();
          res = oct.toByteArray();
        }
        else {
          q.writeTrace(10, "cades is detached, totamos los datos a firmar de los parametros");
          OCTET_STRING oct = new OCTET_STRING(dataToSign);
          res = oct.toByteArray();
        }
      }catch (Throwable ex) {
        q.writeTrace(10, "CMS SignedData could not be interpreted, exception: " + ex.getMessage());
        return null;
      }
    }else if (tipo == MT_PDF || tipo == MT_PADES) {
      res = (byte[])content;
    }else if(tipo==MT_SMIME){
    	res=(byte[])content;
    }
    return res;
  }

  /**
   * Cosign by index: decode the existing signature, extract what it signed, then sign that content
   * again with tipoAdd true. Early failures reset state and return null instead of throwing.
   */
  public String cosignByIndex(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entering cosignByIndex()");
    String returnStr = null;
    byte[] newData = null;
    Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

    if (!f) {
      e();
      return null;
    }

    int tipo = signInfo.getTipo();
    signInfo.getEncoding();
    // Cosigning signs the content the existing signature covered: the attached content when
    // present, otherwise the caller's detached bytes.
    newData = a(contentSigned, tipo, signInfo.getDataDetachedBytes());
    if (newData == null) {
      q.writeTrace(10, "Data to sign could not be defined");
      e();
      return null;
    }

    signInfo.setDataBytes(newData);
    signInfo.setInner(false);
    // true reaches the signers as tipoAdd. setInner(false) above is the counterpart of the
    // setInner(true) used on the nested path.
    returnStr=c(contentSigned,signInfo,true);
    return returnStr;
  }

  /**
   * Same flow as cosignByIndex, but signs through the issuer/serial selector.
   */
  public String cosignByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering cosignByIssuerAndSerialNumber()");

      String returnStr = null;
      byte[] newData = null;

      Object contentSigned = a(signInfo.getDataBytes(), signInfo.getTipo());

      if (!f) {
        e();
        return null;
      }

      int tipo = signInfo.getTipo();
      signInfo.getEncoding();
      newData = a(contentSigned, tipo, signInfo.getDataDetachedBytes());
      if (newData == null) {
        q.writeTrace(10, "data to sign could not be defined");
        e();
        return null;
      }

      signInfo.setDataBytes(newData);
      signInfo.setInner(false);

      returnStr=a(contentSigned,signInfo,true);

      return returnStr;
    }

  /**
   * The certificate is chosen from info, so the issuer/serial route shares the index
   * implementation.
   */
  public String cosignFileByBlockByIssuerAndSerialNumberOneStep(WSSignInfo signInfo)  throws  Exception, Throwable {
    if(isAllowLocalAccessEnabled()){
      return cosignFileByBlockByIndexOneStep(signInfo);
    }else{
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }
  
  /**
   * Cosign by block. A detached signature needs getPathDataDetached(). When temp generation is
   * requested and no output path is given, a temp file is used without a dialog. Signing errors
   * are only logged, so the returned path does not prove success.
   */
  public String cosignFileByBlockByIndexOneStep(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entrando");
    if(isAllowLocalAccessEnabled()){
      //Si no tenemos el documento a firmar  lo pedimos
      if ((signInfo.getPathDocument() == null)||(signInfo.getPathDocument().equalsIgnoreCase("undefined"))||(signInfo.getPathDocument().trim().equalsIgnoreCase(""))) {
    	signInfo.setPathDocument(getPathFile("Choose document to sign"));
      }
      if(signInfo.isDetached()){
        //si no hemos pedido poner nada en pathDataDetached
        if ((signInfo.getPathDataDetached() == null)||(signInfo.getPathDataDetached().equalsIgnoreCase("undefined"))||(signInfo.getPathDataDetached().trim().equalsIgnoreCase(""))) {
          throw new Exception(Util.NULL_DETACHED_DATA_PATH);
        }else{
          q.writeTrace(30, "Datos separados: " + signInfo.getPathDataDetached());
        }
      }
      //si no tenemos el fichero de retorno  (el firmado) y no se quiere que se genere en un temporal 
      //lo pedimos
      if ((signInfo.getPathFileToReturn()==null)||(signInfo.getPathFileToReturn().equalsIgnoreCase("undefined"))||(signInfo.getPathFileToReturn().trim().equalsIgnoreCase(""))) {
    	// With auto temp generation the output path stays empty here and is set to the temp file
    	// below.
    	if (signInfo.isByBlockAutoTempGeneration()){
    		q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
    	}else{
    		signInfo.setPathFileToReturn(getPathFile("Choose document to save signed document"));
    	}
        
      }
      File fileToSign = new File(signInfo.getPathDocument());
      
      //CREAMOS FICHERO TEMPORAL PARA QUE SI QUIERE DE TEMPORAL PODAMOS GENERARLO
      File fileToReturn = null;
      if(signInfo.isByBlockAutoTempGeneration()==true){
    	// createTempFile adds the suffix without a dot, giving names like Firmado123456789sign.
    	// The file is deleted when the JVM exits.
    	fileToReturn = File.createTempFile("Firmado", "sign");
  	    fileToReturn.deleteOnExit();
  	    signInfo.setPathFileToReturn(fileToReturn.getAbsolutePath());
      }else{
    	//pudimos recibir la ruta inventada  hasta el ultimo directorio, tenemos que crearlo
    	String directory= new File(signInfo.getPathFileToReturn()).getAbsoluteFile().getParent();
        (new File(directory)).mkdirs();
        //ya esta el directorio creado, podemos crear el fichero
        fileToReturn = new File(signInfo.getPathFileToReturn());
      }
      

      try {
    	  File fileBinData = null;
    	  
          Object signedData=null;
          // PKCS#7, CMS and CAdES are all handled as CMS: the attached content is extracted to a
          // temp file and signed again. For a detached signature, the external data file replaces
          // that extracted content.
          if((signInfo instanceof WSPKCS7SignInfo)||(signInfo instanceof WSCMSSignInfo)||(signInfo instanceof WSCADESSignInfo)){
        	  //pudira ser el que sea, cades, pkcs7 o cms,  programaticamente trabajo tipo cms
        	  fileBinData = File.createTempFile("cont", "bin");
  	    	  fileBinData.deleteOnExit();
  	    	  signedData= BinarySignByBlockManager.getSignedDataCosign(fileToSign, fileBinData);
  	    	  if (signInfo.isDetached()) fileBinData = new File(signInfo.getPathDataDetached());
          }else{
		      if((signInfo instanceof WSXMLSignInfo)||(signInfo instanceof WSXADESSignInfo)){
		    	  // XML cosigning signs the original file. The existing signature is read with the
		    	  // requested encoding after Util.checkEncodingXML has checked it.
		    	  fileBinData=fileToSign;
		    	  signedData = XMLSignServerByBlock.getSignedDataCosign(fileToSign, Util.checkEncodingXML(signInfo.getEncoding()));
		      }else if(signInfo instanceof WSPDFSignInfo){
		    	  fileBinData=fileToSign; // PDF: la cofirma es otra firma incremental del mismo documento
		      }
          }
          
          // true tells the by-block signers that this operation is a cosign.
          a(fileBinData, fileToReturn, signedData, signInfo, true);


      }catch(Throwable t){
    	  if(Util.isCanceledOperation(t.getMessage())==true){
	        	q.writeTrace(20, Util.OPERATION_CANCELED);
	        }else{
	        		q.writeTrace(10, "Error cosingnig ByIndex: " + t.getMessage());
	                q.writeTrace(10, TBSException.getStackTrace(t));
        	}
      }
      e();
      q.writeTrace(20, "Saliendo de cosignFileByBlockIndexOneStep");
      return signInfo.getPathFileToReturn();
    }else{
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }

  }




  
  public String cosignFileByIndex(WSSignInfo signInfo)  throws  Exception, Throwable {
    q.writeTrace(20, "Entering cosignFileByIndex()");
    if (signInfo.getData() == null || signInfo.getData().equals("")) {
      throw new Exception(Util.NULL_DATA_TO_SIGN);
    }
    // Detached cosigning needs the detached data up front, because the existing signature does not
    // carry the content.
    if (signInfo.isDetached()) {
      if (signInfo.getDataDetached() == null) {
        throw new Exception(Util.NULL_DETACHED_DATA);
      }
    }
    String returnStr = null;
    returnStr = cosignByIndex(signInfo);

    if (signInfo instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo) {
        String charsetName = a(signInfo, returnStr);
      returnStr = Util.encode64(returnStr.getBytes(charsetName));
    }


    return returnStr;
  }

  public String cosignFileByIssuerAndSerialNumber(WSSignInfo signInfo)  throws  Throwable {
      q.writeTrace(20, "Entering cosignFileByIssuerAndSerialNumber()");
      if (signInfo.getData() == null || signInfo.getData().equals("")) {
        throw new Exception(Util.NULL_DATA_TO_SIGN);
      }
      if (signInfo.isDetached()) {
        if (signInfo.getDataDetached() == null) {
          throw new Exception(Util.NULL_DETACHED_DATA);
        }
      }
      String returnStr = null;
      returnStr = cosignByIssuerAndSerialNumber(signInfo);

      if(signInfo  instanceof WSXADESSignInfo || signInfo instanceof WSXMLSignInfo){
         String charsetName = a(signInfo, returnStr);
         returnStr = Util.encode64(returnStr.getBytes(charsetName));
      }

      return returnStr;
    }

  /**
   * Returns seven strings: issuer DN, subject DN, normalized hex serial, validity start, validity
   * end, the Base64 DER certificate, and "true" or "false" for isPrivate. "Default" selects the
   * key store's configured DN format.
   */
  private static String[] a(StructureCertificates sc, String strFormat) throws Throwable{
	    q.writeTrace(20, "Entering getInfoFromStructureCertificate !!!");
	    String[] info = new String[7];
	    X509Certificate x509 = sc.getCertificate();
	    // Si es de usuario o no   
	    boolean isPrivate= sc.isPrivate();   
	    Date fechaInicio= x509.getNotBefore();
	    Date fechaFin= x509.getNotAfter();
	    // Emisor y sujeto.   
	    if ("Default".equals(strFormat)) {
	      info[0] = Util.transformDN(keyStoreManager.getSDNFormat(), x509.getIssuerDN().toString());
	      info[1] = Util.transformDN(keyStoreManager.getSDNFormat(), x509.getSubjectDN().toString());
	    }
	    else {
	      info[0] = Util.transformDN(strFormat, x509.getIssuerDN().toString());
	      info[1] = Util.transformDN(strFormat, x509.getSubjectDN().toString());
	    }
	    // BigInteger.toString(16) gives lowercase hex without leading zeros. The value is padded
	    // to whole bytes and, when the top bit is set, given a leading zero byte so it reads as a
	    // positive integer. Examples: "abc" becomes "0abc", "8f01" becomes "008f01", "7f01" stays
	    // as it is.
	    String serialNumber = x509.getSerialNumber().toString(16);
	    // Si el SerialNumber tiene longitud impar antepongo un 0
	    if (serialNumber.length() % 2 != 0) {
	      serialNumber = "0" + serialNumber;
	    } // Si el primer byte es >= 0x80 hay que anadir el byte 0
	    else if (serialNumber.startsWith("8") || serialNumber.startsWith("9") ||
	             serialNumber.startsWith("A") || serialNumber.startsWith("a") ||
	             serialNumber.startsWith("B") || serialNumber.startsWith("b") ||
	             serialNumber.startsWith("C") || serialNumber.startsWith("c") ||
	             serialNumber.startsWith("D") || serialNumber.startsWith("d") ||
	             serialNumber.startsWith("E") || serialNumber.startsWith("e") ||
	             serialNumber.startsWith("F") || serialNumber.startsWith("f")) {
	      serialNumber = "00" + serialNumber;
	    }
	    info[2] = serialNumber;
	    // Both dates use the format built by a(Date).
	    info[3] = a(fechaInicio); //fecha inicio
	    info[4] = a(fechaFin); //fecha fin
	    info[5]= Util.encode64(x509.getEncoded());
	    info[6]=""+isPrivate;
	    return info;
	}
  private static String a(String serialNumber){
	  // Si el SerialNumber tiene longitud impar antepongo un 0
	   String normalizeHex=null;
	   if (serialNumber.length() % 2 != 0) {
		   normalizeHex= "0" + serialNumber;
	    }
	    else if (serialNumber.startsWith("8") || serialNumber.startsWith("9") ||
	             serialNumber.startsWith("A") || serialNumber.startsWith("a") ||
	             serialNumber.startsWith("B") || serialNumber.startsWith("b") ||
	             serialNumber.startsWith("C") || serialNumber.startsWith("c") ||
	             serialNumber.startsWith("D") || serialNumber.startsWith("d") ||
	             serialNumber.startsWith("E") || serialNumber.startsWith("e") ||
	             serialNumber.startsWith("F") || serialNumber.startsWith("f")) {
	    	normalizeHex = "00" + serialNumber;
	    }else{
	    	normalizeHex= serialNumber;
	    }
	   return normalizeHex;
  }
  
  /**
   * The date part is formatted with zero offset; the appended offset comes from the JVM default
   * time zone. "Z" produces text like "+0100", and inserting ":" after the first three characters
   * gives "+01:00".
   */
  private static String a(Date fecha) {
    SimpleDateFormat parseoZ = new SimpleDateFormat("Z");
    SimpleDateFormat parseo0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    parseo0.setTimeZone(TimeZone.getTimeZone("Zulu"));
    String fecha0 = parseo0.format(fecha);
    String fechaZ = parseoZ.format(fecha);
    fechaZ = fechaZ.subSequence(0,3) + ":" + fechaZ.subSequence(3, fechaZ.length());
    return fecha0 + fechaZ;
  }

  public String[] getInfoByIndex(String serialNumber, String strFormat)  throws  Throwable {
    q.writeTrace(20, "Entering getInfoByIndex !!!");
    // The argument is parsed as a decimal key store index; a non-numeric value throws before the
    // try.
    Integer index = new Integer(serialNumber);
    StructureCertificates sc;
    try {
      sc = keyStoreManager.getStructure(index.intValue());
      return a(sc,strFormat);
    } catch (Exception e) {
      q.writeTrace(10, "Error geting accesing the certificate: " + e.getMessage());
      throw e;
    }
  }

    public String[] getInfoByIssuerAndSerialNumber(final String issuer, final String serialNumberStr, final String tipoPtcl) throws Throwable {
        StructureCertificates objStruct;
        String[] info = null;
        q.writeTrace(20, "Entering getInfoByIssuerAndSerialNumber !!!");
        // Parsed as hexadecimal, so an invalid value throws NumberFormatException directly. Lookup
        // failures become CERTIFICATE_NOT_FOUND and lose their cause.
        BigInteger serialNumber = new BigInteger(serialNumberStr, 16);

        try {
            // Obtener un certificado para un emisor y numero de certificado dado
            objStruct = keyStoreManager.getStructure(issuer, serialNumber);
            info = a(objStruct, tipoPtcl);
        } catch (Throwable e) {
            q.writeTrace(10, "Error geting accesing the certificate: " + e.getMessage());
            throw new Exception(Util.CERTIFICATE_NOT_FOUND);
        }

        return info;
    }

    public String signByIndex(final WSSignInfo info) throws Exception, Throwable {
        anidado = true;
        return c(null, info, false);
    }

    /**
     * The third parameter reaches a(WSSignInfo, Object, boolean) as tipoAdd: false for plain and
     * nested signatures, true for cosigns.
     */
    private String c(final Object oData, final WSSignInfo info, final boolean isHash) throws Exception, Throwable {
        String result = null;

        //firma por indice
        q.writeTrace(20, "Entering signByIndexPrivate");
        q.writeTrace(20, "Tipo: " + info.getSignType());
        ParamsChecker.checkSignParameter(info);
        if (info.getData() == null || info.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_SIGN);
        }
        try {
            result = null;
            try {
                result = a(info, oData, isHash);
            } catch (Throwable vex) {
                System.out.println("#########################################\n" + TBSException.getStackTrace(vex));
                throw vex;
            }
            // State is reset here on success, and on the Exception path below before the rethrow.
            e();
        } catch (Exception ex) {
            if (Util.isCanceledOperation(ex.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error singnig by Index: " + ex.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(ex));
            }
            e();
            throw ex;
        }
        return result;
    }

    /**
     * One-step by-index signing. Like a(Object, WSSignInfo), it logs every failure, returns null
     * and always resets state.
     */
    private String b(final Object oData,
            final WSSignInfo info){
        q.writeTrace(20, "Entrando en signByIndexOneStep"
                + "(final byte abDataToSign final String jsCertSeleccionado, "
                + "final String jsDetached, final String tipo, final String algoritmo, "
                + "final String idCert, final String inner, final String enveloped, "
                + "final String elementToSign, final String parentElement, "
                + "final String signDate)");

        String result = null;
        try {
            ParamsChecker.checkSignParameter(info);
            result = b(null, info, false);
        } catch (Throwable e) {
            if (Util.isCanceledOperation(e.getMessage())) {
                q.writeTrace(20, Util.OPERATION_CANCELED);
            } else {
                q.writeTrace(10, "Error singnig ByIndex: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
            }
        }
        e();
        q.writeTrace(20, "Saliendo de signByIndexOneStep"
                + "(final byte abDataToSign, final String jsCertSeleccionado, "
                + "final String jsDetached, final String tipo, final String algoritmo, "
                + "final String idCert, final String inner, final String enveloped, "
                + "final String elementToSign, final String parentElement, "
                + "final String signDate)");
        return result;
    }

    public String[] verifyFile(final WSVerifyInfo info) throws Exception, Throwable {
        q.writeTrace(20, "Entering verifyFile()....");
        // Forced off so file verification never runs in by-hash mode, whatever the caller set.
        info.setByHash(false);
        if (info.getData() == null || info.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_VERIFY);
        }

        return verify(info);
    }

    public String[] verify(final WSVerifyInfo info) throws Exception, Throwable {
        return verify(info, null);
    }

    /**
     * Needs either data or a path. file is passed only to the PKCS#7/CMS/CAdES helper. State is
     * reset in finally.
     */
    public String[] verify(final WSVerifyInfo info, final File file) throws Exception, Throwable {

        q.writeTrace(20, "Entro en verificarDatos");

        Vector vFinalResp = null;
        Vector vResVerify = null;
        Vector subVecResVerify = null;
        ResultVerifyLevelInfo objResultVerifyLevelInfo = null;
        int i = 0;
        String strDNReformado = null;

        if ((info.getData() == null || info.getData().equals(""))
                && (info.getPathOfDataToVerify() == null || info.getPathOfDataToVerify().equals(""))) {
            this.e();
            throw new Exception(Util.NULL_DATA_TO_VERIFY);
        }

        try {
            if (!(info instanceof WSXMLVerifyInfo) && !(info instanceof WSXADESVerifyInfo)) {
                //Si los datos devuelven nulo, significa que la variable con los datos estaba vacia
                if (info.getData() == null) {
                    q.writeTrace(10, "No se han obtenido datos de la variable");
                    //Si los datos son null, los datos se extraen de fichero
                    if (info.getPathOfDataToVerify() == null) {
                        q.writeTrace(10, "No se han obtenido datos del fichero");
                    }
                }

            }
            vFinalResp = new Vector();
            ParamsChecker.checkVerifyParameter(info);

            if (info instanceof WSPDFVerifyInfo) {
                vResVerify = t_pdfSignerHelper.verifyDataPDF((WSPDFVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataPDF()");
            } else if (info instanceof WSSMIMEVerifyInfo) {
                vResVerify = t_smimeSignerHelper.verifyDataSMIME(info);
                q.writeTrace(30, "Después de verifyDataSMIME()");
            } else if (info instanceof WSPKCS7VerifyInfo || info instanceof WSCMSVerifyInfo || info instanceof WSCADESVerifyInfo) {
                // PKCS#7, CMS and CAdES are all verified through the PKCS#7 signer helper.
                vResVerify = t_p7SignerHelper.verifyDataPKCS7_CMS_CADES(info, file);
                q.writeTrace(30, "Después de verifyDataPKCS7_CMS_CADES()");
            } else if (info instanceof WSXMLVerifyInfo) {
                vResVerify = t_xmlSignerHelper.verifyDataXML((WSXMLVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataXML()");
            } else if (info instanceof WSXADESVerifyInfo) {
                vResVerify = t_xadesSignerHelper.verifyDataXADES((WSXADESVerifyInfo) info);
                q.writeTrace(30, "Después de verifyDataXADES()");
            } else {
                throw new Exception(Util.INVALID_FORMAT);
            }

            // Flattens the nested result vectors into pairs of result and reformatted message.
            // Example: two signatures with one level each give four strings, [r1, m1, r2, m2].
            for (i = 0; i < vResVerify.size(); i++) {
                subVecResVerify = (Vector) vResVerify.get(i);
                for (int j = 0; j < subVecResVerify.size(); j++) {
                    objResultVerifyLevelInfo = (ResultVerifyLevelInfo) subVecResVerify.get(j);
                    q.writeTrace(30, "Después de subVecResVerify.elementAt(" + j + ")");
                    q.writeTrace(30, "objResultVerifyLevelInfo.getVerifyResult(): " + objResultVerifyLevelInfo.getVerifyResult());
                    q.writeTrace(30, "objResultVerifyLevelInfo.getMessage(): " + objResultVerifyLevelInfo.getError());
                    // The getError() text goes through the DN transform, so any DN inside the
                    // message follows the configured format.
                    strDNReformado = Util.transformDN(
                            keyStoreManager.getSDNFormat(),
                            objResultVerifyLevelInfo.getError());
                    q.writeTrace(30, "objResultVerifyLevelInfo.getMessage() (transformado): " + strDNReformado);
                    vFinalResp.addElement(objResultVerifyLevelInfo.getVerifyResult().toString());
                    vFinalResp.addElement(strDNReformado);
                }
            }

            String strMiColeccionResultVerifyLevelInfo[] = new String[vFinalResp.size()];
            vFinalResp.copyInto(strMiColeccionResultVerifyLevelInfo);

            return strMiColeccionResultVerifyLevelInfo;
        } catch (Exception e) {
            q.writeTrace(10, "Excepcion al leer el fichero " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
            throw e;
        } finally {
            e();
        }
    }

    /**
     * Runs after sign, cosign and verify operations, on the success path and on the exception
     * path, so per-operation state does not carry into the next call. Afterwards m stays null
     * until prepareForXmlHash is called again.
     */
    private void e() {
        q.writeTrace(20, "Entrando en resetSign() !!");
        anidado = true;
        m = null;
        q.writeTrace(20, "Saliendo del resetSign() !!");
    }

    /**
     * certSeleccionado holds decimal key store indexes. An unknown algorithm name fails before any
     * certificate is read.
     */
    public String cipher_Form(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entrando en cipher_Form !!!");
        StructureCertificates[] strStructureCertificate;

        AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(info.getAlgoritmo());

        if (algorithmID == null) {
            throw new Exception(Util.NO_SUCH_ALGORITHM_EXCEPTION);
        }

        q.writeTrace(20, "Certificados a cifrar: " + info.getCertSeleccionado().length);
        strStructureCertificate = new StructureCertificates[info.getCertSeleccionado().length];
        for (int i = 0; i < info.getCertSeleccionado().length; i++) {
            Integer indice = new Integer(info.getCertSeleccionado()[i]);
            strStructureCertificate[i] = keyStoreManager.getStructure(indice.intValue());
            q.writeTrace(20, "Certificado seleccionado");
        }

        return a(strStructureCertificate, algorithmID, info);

    }

    public String cipher_File(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipher_File !!!");

        return cipher_Form(info);
    }

    public String cipherFileByIssuerAndSerialNumber(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipher_File !!!");

        return cipherFormByIssuerAndSerialNumber(info);
    }

    public String cipherFileByCert(final WSCipherInfo info) throws Exception, Throwable {

        q.writeTrace(20, "Entering cipherFileByCert !!!");

        return cipherFormByCert(info);
    }

    public String cipherFormByCert(final WSCipherInfo info) throws Throwable {
        q.writeTrace(20, "Entering cipherFormByCert !!!");

        try {
            AlgorithmID algorithmID = new AlgorithmID(info.getAlgoritmo());
            q.writeTrace(20, "Certificados para cifrar: " + info.getArrayCerts().length);
            X509Certificate x509Certificate;
            StructureCertificates[] arrayStructureCertificate = null;
            Vector<StructureCertificates> vStructureCerts = new Vector<StructureCertificates>();
            // Entries that are null, empty or the text "null" are skipped. A list made only of
            // such entries gives an empty recipient array, while an empty list leaves it null.
            if (info.getArrayCerts() != null && info.getArrayCerts().length > 0) {
                for (int i = 0; i < info.getArrayCerts().length; i++) {
                    q.writeTrace(30, "jsArrayCerts[" + i + "]: " + info.getArrayCerts()[i]);
                    // decodificar y generar el certificado
                    if (info.getArrayCerts()[i] != null && !info.getArrayCerts()[i].equals("") && !info.getArrayCerts()[i].equals("null")) {
                        x509Certificate = Util.decodificaCert(info.getArrayCerts()[i]);
                        vStructureCerts.addElement(new StructureCertificates(x509Certificate, null, null));
                    }
                }

                arrayStructureCertificate = new StructureCertificates[vStructureCerts.size()];
                q.writeTrace(30, "vStructureCerts.size(): " + vStructureCerts.size());
                for (int i = 0; i < vStructureCerts.size(); i++) {
                    arrayStructureCertificate[i] = (StructureCertificates) vStructureCerts.elementAt(i);
                }
                q.writeTrace(30, "Despues de vStructureCerts.copyInto(oVector);");
            }

            q.writeTrace(20, "Después de cargar los certificados en structureCertificate");

            return a(arrayStructureCertificate, algorithmID, info);
        } catch (Throwable th) {
            q.writeTrace(10, "El login al almacen no se ha realizado correctamente: " + th.getMessage());
            throw th;
        }
    }

    public String cipherFormByIssuerAndSerialNumber(final WSCipherInfo info
    ) throws Exception, Throwable {
        StructureCertificates[] arrayStructureCertificate;
        AlgorithmID algorithmID;

        q.writeTrace(20, "Entrando en firmar_formulario_PorPosicion !!!");
        String serialNumber = info.getSerialNumber();
        BigInteger serial = new BigInteger(serialNumber, 16);

        algorithmID = new AlgorithmID(info.getAlgoritmo());

        arrayStructureCertificate = new StructureCertificates[1];
        arrayStructureCertificate[0] = keyStoreManager.getStructure(info.getIssuer(), serial);

        return a(arrayStructureCertificate, algorithmID, info);
    }

    private String a(final StructureCertificates[] arrayStructureCertificate,
            final AlgorithmID algorithmID,
            final WSCipherInfo info) throws Exception, Throwable {
        byte[] cipheredData = null;

        q.writeTrace(30, "Entrando en cipher_data.");

        // Parameters are checked after the recipients are resolved, so a bad certificate index
        // fails before this check.
        ParamsChecker.checkCipherParameter(info);

        if (info instanceof WSPKCS7CipherInfo) {
            cipheredData = t_p7CipherHelper.cipher_dataPKCS7((WSPKCS7CipherInfo) info, arrayStructureCertificate, algorithmID, null, null);
        } else if (info instanceof WSCMSCipherInfo) {
            cipheredData = t_cmsCipherHelper.cipher_dataCMS((WSCMSCipherInfo) info, arrayStructureCertificate, algorithmID, null, null);
        } else if (info instanceof WSXMLCipherInfo) {
            cipheredData = t_xmlCipherHelper.cipher_dataXMLEnc((WSXMLCipherInfo) info, arrayStructureCertificate, algorithmID);
        }

        return Util.encode64(cipheredData);
    }

    /**
     * Streams is through the cipher in 4096-byte chunks into os. Example: 10000 bytes are read as
     * 4096, 4096 and 1808, then the -1 read triggers doFinal for the last block. Errors are only
     * logged, so os may hold partial output. Neither stream is closed here.
     */
    public static void encryptSymmetric(final InputStream is, final OutputStream os,
            final AlgorithmID algorithmID, final Key symmetricKey, final byte[] ivData) {

        byte[] buf = new byte[4096];
        Cipher rc2;
        byte[] encryptedData;

        try {
            rc2 = keyStoreManager.initEncrypt(algorithmID, symmetricKey, ivData);

            int read = 0;

            do {
                read = is.read(buf, 0, buf.length);
                if (read == -1) {
                    encryptedData = rc2.doFinal();
                } else {
                    encryptedData = rc2.update(buf, 0, read);
                }

                os.write(encryptedData, 0, encryptedData.length);
            } while (read != -1);

            os.flush();
        } catch (Throwable thr) {
            q.writeTrace(10, "Excepcion en cipherFileByBlockOneStep(): " + thr.toString());
            q.writeTrace(10, TBSException.getStackTrace(thr));
        }
    }


    public String cipherFileByBlockByIndexOneStep(final WSCipherInfo info
    ) throws Throwable {

        q.writeTrace(20, "Entrando en cipherFileByBlockOneStep");

        // Access is checked before any certificate is resolved or any dialog is opened.
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        StructureCertificates[] arrayStructureCertificate;

        arrayStructureCertificate = new StructureCertificates[info.getCertSeleccionado().length];
        for (int i = 0; i < info.getCertSeleccionado().length; i++) {
            // Each entry is a decimal key store index.
            Integer indice = new Integer(info.getCertSeleccionado()[i]);
            arrayStructureCertificate[i] = keyStoreManager.getStructure(indice.intValue());
            q.writeTrace(10, "Certificado seleccionado");
        }

        if (info.getPathOfDataToCipher() == null || info.getPathOfDataToCipher().equalsIgnoreCase("undefined") || info.getPathOfDataToCipher().trim().equalsIgnoreCase("")) {
            info.setPathOfDataToCipher(getPathFile("Choose document to cipher"));
        }
        if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined") || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
            info.setPathFileToReturn(getPathFile("Choose document to save ciphered document"));
        }

        File iFile = new File(info.getPathOfDataToCipher());
        // Creates any missing parent directories of the output; the file itself is written by the
        // by-block manager.
        File directory = new File(info.getPathFileToReturn()).getAbsoluteFile().getParentFile();
        directory.mkdirs();
        File oFile = new File(info.getPathFileToReturn());

        AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(info.getAlgoritmo());

        // Checked after the dialogs, so the paths chosen there are the ones validated.
        ParamsChecker.checkCipherParameter(info);

        if (info instanceof WSPKCS7CipherInfo || info instanceof WSCMSCipherInfo) {
            BinaryCipherByBlockManager.cipher_data(this, iFile, oFile, arrayStructureCertificate, algorithmID, info);
        } else if (info instanceof WSXMLCipherInfo) {
            XMLCipherByBlockManager.cipher_data(this, iFile, oFile, arrayStructureCertificate, algorithmID, info);
        }

        q.writeTrace(20, "Saliendo de cipherFileByBlockOneStep");

        return info.getPathFileToReturn();
    }

    public String cipherFileByBlockByIssuerAndSerialNumberOneStep(final WSCipherInfo info
    ) throws Throwable {
        String result;

        q.writeTrace(20, "Entrando a cipherFileByBlockByIssuerAndSerialNumberOneStep");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        // Obtener el indice del certificado para un emisor y numero de certificado dado
        int index = keyStoreManager.getIndexFromIssuerAndSerialNumber(info.getIssuer(),
                new BigInteger(info.getSerialNumber(), 16));


        // Overwrites certSeleccionado with the single index found and then reuses the index path,
        // so the caller's info is changed.
        info.setCertSeleccionado(new String[]{String.valueOf(index)});

        result = cipherFileByBlockByIndexOneStep(info);

        q.writeTrace(20, "Saliendo de cipherFileByBlockByIssuerAndSerialNumberOneStep");

        return result;
    }

    /**
     * Método que realiza una de las funciones principales de la clase, como es 
     * el cifrado de un documento con uno a varios certificados (dependiendo del tipo), y con 
     * el algoritmo y filtro que le sea especificado.
     * <br>Si el path del documento o el path de salida son omitidos, se procede a pedir 
     * la información correspondiente al usuario.
     * <br>Los datos a cifrar pueden ser en formato binario o en formato xml, dependiendo 
     * del tipo de objeto de información recibido.
     * </p>
     *
     * @param objWSCipherInfo    información necesaria para cifrar un documento, se pueden usar 
     * varios tipos de ojetos derivados: <code>WSPKCS7CipherInfo, WSCMSCipherInfo, WSXMLCipherInfo</code>
     * @return final path del documento cifrado generado.
     * @exception Throwable en caso de error cifrando los datos.
     */
    public String cipherFileByBlockByCertOneStep(final WSCipherInfo objWSCipherInfo) throws Throwable {
        q.writeTrace(20, "Entrando a cipherFileByBlockByCertOneStep");

        if (this.isAllowLocalAccessEnabled()) {
            //Creando un objeto con identificador algoritmico del algoritmo.
            final AlgorithmID objAlgorithmToParsing = new AlgorithmID(objWSCipherInfo.getAlgoritmo());
            StructureCertificates[] structureCertificate = null;

            q.writeTrace(20, "Certificados para cifrar: " + objWSCipherInfo.getArrayCerts().length);
            final Vector vStructureCerts = new Vector();
            //Si al menos hay un certificado en el Arreglo.
            if (objWSCipherInfo.getArrayCerts() != null && objWSCipherInfo.getArrayCerts().length > 0) {
                //Ciclo para tomar cada certificado por separado.
                for (int i = 0; i < objWSCipherInfo.getArrayCerts().length; i++) {
                    q.writeTrace(30, "jsArrayCerts[" + i + "]: " + objWSCipherInfo.getArrayCerts()[i]);
                    //Si el elemento actual del arreglo no es nulo, vacío ni igual al String "null"...
                    if (objWSCipherInfo.getArrayCerts()[i] != null && !objWSCipherInfo.getArrayCerts()[i].equals("") && !objWSCipherInfo.getArrayCerts()[i].equals("null")) {
                        //Decodifica el certificado.
                        final X509Certificate x509Certificate = Util.decodificaCert(objWSCipherInfo.getArrayCerts()[i]);
                        //Se carga en el vector la estructura del certificado.
                        vStructureCerts.addElement(new StructureCertificates(x509Certificate, null, null));
                    }
                }
                structureCertificate = new StructureCertificates[vStructureCerts.size()];
                q.writeTrace(30, "vStructureCerts.size(): " + vStructureCerts.size());
                //Llena un arreglo de array de estructuras de certificados.
                for (int i = 0; i < vStructureCerts.size(); i++) {
                    structureCertificate[i] = (StructureCertificates) vStructureCerts.elementAt(i);
                }
                q.writeTrace(30, "Despues de vStructureCerts.copyInto(oVector);");
            }//if de verificación del array de certificados.            
            q.writeTrace(20, "Después de cargar los certificados en structureCertificate");

            //Obtención de los paths originales y de salida
            if (objWSCipherInfo.getPathOfDataToCipher() == null || objWSCipherInfo.getPathOfDataToCipher().equalsIgnoreCase("undefined")
                    || objWSCipherInfo.getPathOfDataToCipher().trim().equalsIgnoreCase("")) {

                objWSCipherInfo.setPathOfDataToCipher(this.getPathFile("Choose document to cipher"));
            }
            if (objWSCipherInfo.getPathFileToReturn() == null || objWSCipherInfo.getPathFileToReturn().equalsIgnoreCase("undefined")
                    || objWSCipherInfo.getPathFileToReturn().trim().equalsIgnoreCase("")) {

                objWSCipherInfo.setPathFileToReturn(this.getPathFile("Choose document to save ciphered document"));
            }

            //Archivo del documento a cifrar
            final File fileToCipher = new File(objWSCipherInfo.getPathOfDataToCipher());

            //Asegura que existan todos los directorios necesarios para crear la ruta del archivo.
            new File(objWSCipherInfo.getPathFileToReturn()).getAbsoluteFile().getParentFile().mkdirs();

            //Archivo del documento resultado
            final File fileResult = new File(objWSCipherInfo.getPathFileToReturn());

            //Obtiene el OID asociado con el algoritmo
            final AlgorithmID algorithmToCipher = AlgorithmID.getAlgOIDByName(objWSCipherInfo.getAlgoritmo());

            ParamsChecker.checkCipherParameter(objWSCipherInfo);

            if (objWSCipherInfo instanceof WSPKCS7CipherInfo || objWSCipherInfo instanceof WSCMSCipherInfo) {
                BinaryCipherByBlockManager.cipher_data(
                        this,
                        fileToCipher,
                        fileResult,
                        structureCertificate,
                        algorithmToCipher,
                        objWSCipherInfo);
            } else if (objWSCipherInfo instanceof WSXMLCipherInfo) {
                XMLCipherByBlockManager.cipher_data(
                        this,
                        fileToCipher,
                        fileResult,
                        structureCertificate,
                        algorithmToCipher,
                        objWSCipherInfo);
            }
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        q.writeTrace(20, "Saliendo de cipherFileByBlockByCertOneStep");

        return objWSCipherInfo.getPathFileToReturn();
    }

    /**
     * Método que deriva el proceso de decifrado de los datos, al lugar apropiado.
     * <br>Si el path del documento o el path de salida son omitidos, se procede a pedir 
     * la información correspondiente al usuario.
     * Se intenta primero el descifrado binario y, si falla, el descifrado XMLEnc.
     * </p>
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptFileByBlockOneStep(final WSDecryptInfo objWSDecryptInfo) throws Throwable {
        // Binary decryption is tried first. Any Throwable from it, a wrong format or a failed key
        // included, sends the data to XMLEnc, so the error the caller finally sees is the XMLEnc
        // one.
        q.writeTrace(20, "Entrando en decryptFileByBlockOneStep");

        if (this.isAllowLocalAccessEnabled()) {
            ParamsChecker.checkDecryptParameter(objWSDecryptInfo);

            String result[] = null;

            try {
                //Proceso para el descifrado del nivel binario
                if (objWSDecryptInfo.getPathOfDataToDecrypt() == null || objWSDecryptInfo.getPathOfDataToDecrypt().equalsIgnoreCase("undefined")
                        || objWSDecryptInfo.getPathOfDataToDecrypt().trim().equalsIgnoreCase("")) {
                    objWSDecryptInfo.setPathOfDataToDecrypt(this.getPathFile("Choose document to decrypt"));
                }
                if (objWSDecryptInfo.getPathFileToReturn() == null || objWSDecryptInfo.getPathFileToReturn().equalsIgnoreCase("undefined")
                        || objWSDecryptInfo.getPathFileToReturn().trim().equalsIgnoreCase("")) {
                    objWSDecryptInfo.setPathFileToReturn(this.getPathFile("Choose document to save decrypted document"));
                }
                q.writeTrace(20, "Intentamos hacer el descifrado Binario.");

                result = BinaryCipherByBlockManager.decryptDataLevelBinary(objWSDecryptInfo);

            } catch (final Throwable thr) {
                //Proceso para el descifrado del nivel xmlenc
                q.writeTrace(20, "Intentamos hacer el descifrado XMLEnc.");

                result = XMLCipherByBlockManager.decryptDataLevelXMLEnc(this, objWSDecryptInfo);
            }

            return result;
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }//End of decryptFileByBlockOneStep()

    /**
     * Método que compone la llave simétrica cifrada y el IV en un solo arreglo.
     */
    public byte[] composeIvAndCipherData(final byte[] byteCipheredSymetricKey, final byte[] IvSymetricKey) {
        // The layout is key first, then IV. Example: a 256-byte wrapped key and a 16-byte IV give
        // 272 bytes, with the IV starting at offset 256.
        final byte[] combined = new byte[byteCipheredSymetricKey.length
                + IvSymetricKey.length];
        System.arraycopy(byteCipheredSymetricKey, 0, combined, 0, byteCipheredSymetricKey.length);
        System.arraycopy(IvSymetricKey, 0, combined, byteCipheredSymetricKey.length, IvSymetricKey.length);
        return combined;
    }

    /**
     * Método que cifra un objeto Key con la llave pública del certificado
     * proporcionado.
     *
     * @param cert certificado X509 con la pública a utilizar
     * @param objKey objeto <code>Key</code> conteniendo la llave
     * @return los datos cifrados
     * @exception Throwable en caso de error al encriptar la información.
     */
    public byte[] encryptAsymmetric(final X509Certificate cert, final Key objKey) throws Throwable {
        return keyStoreManager.wrapKey(cert, objKey);
    }//End of encryptAsymmetric()

    /**
     * Método para encriptar los datos con el algoritmo, llaves y vector 
     * propocionados.
     *
     * @param data              datos a encriptar
     * @param algOID             ovjeto AleorithmID conteniendo el algoritmo
     * @param encryptPublicKey  llave a usar en el cifrado
     * @param ivEncryptPublicKey el vector de inicializacion
     * @return          los datos encriptados
     * @exception Exception en caso de error al encriptar la información.
     */
    public byte[] encryptSymmetric(final byte[] data,
            final AlgorithmID algOID,
            final Key encryptPublicKey,
            final byte[] ivEncryptPublicKey) throws Exception {
        q.writeTrace(20, "Entering in encryptSymmetric, OID: " + algOID.objectID);

        return keyStoreManager.encrypt(data, algOID, encryptPublicKey, ivEncryptPublicKey);
    }

    /**
     * metodo decryptForm
     * Descifra un texto de un formatrio y lo retorna como un arreglo.
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return a {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptForm(final WSDecryptInfo objWSDecryptInfo) throws Exception, Throwable {

        q.writeTrace(20, "Entering decryptForm()");

        if (objWSDecryptInfo.getData() == null || objWSDecryptInfo.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_DECRYPT);
        }

        final String[] resultVector = new String[2];

        Vector oResVec = this.a(objWSDecryptInfo);

        //Solo se conservan los dos últimos elementos
        if (oResVec.size() > 2) {
            // Removes elements from the front until two remain. Example: [a, b, c, d] loses a and
            // b and becomes [c, d]. With fewer than two elements, copyInto leaves the unfilled
            // slots null.
            for (int i = 0, j = oResVec.size() - 2; i < j; i++) {
                oResVec.removeElementAt(0);
            }
        }

        oResVec.copyInto(resultVector);

        return resultVector;
    }//End of decryptForm()

    /**
     * Método que deriva el proceso de decifrado de los datos, al lugar 
     * apropiado, y devuelve el contenido descifrado codificado en Base64.
     * </p>
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    public String[] decryptFile(final WSDecryptInfo objWSDecryptInfo) throws Exception, Throwable {
        q.writeTrace(20, "Entering decryptFile()");

        if (objWSDecryptInfo.getData() == null || objWSDecryptInfo.getData().equals("")) {
            throw new Exception(Util.NULL_DATA_TO_DECRYPT);
        }

        final String[] resultVector = new String[2];

        //Solo se conservan los dos últimos elementos
        final Vector oResVec = this.a(objWSDecryptInfo);
        // Needs at least two elements; with fewer, size() - 2 is negative and subList throws.
        oResVec.subList(0, oResVec.size() - 2).clear();
        oResVec.copyInto(resultVector);

        // The second element holds the decrypted text. It is turned back into bytes with the
        // requested encoding and returned Base64-encoded.
        resultVector[1] = Util.encode64(resultVector[1].getBytes(Util.checkEncoding(objWSDecryptInfo.getEncoding())));

        return resultVector;
    }//End of decryptFile()

    /**
     * Método que descifra los datos segun la información establecida.
     * Intenta PKCS7, luego CMS y, si el contenido no es ASN.1, XMLEnc.
     * En caso de formato incorrecto retorna el código -12 y un texto vacío.
     *
     * @param objWSDecryptInfo ver {@link com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo WSDecryptInfo}
     * @return ver {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_CODE CurrentParameters.RESULT_CODE} y  {@link com.quarenia.asf.websigner64.bl.util.CurrentParameters#RESULT_MESSAGE CurrentParameters.RESULT_MESSAGE} 
     * @throws Throwable
     */
    private Vector a(final WSDecryptInfo objWSDecryptInfo) throws Throwable {
        // Tries PKCS#7 first, then CMS on the same bytes, and XMLEnc when the bytes do not decode
        // as ASN.1. A structure that decodes but is not enveloped data gets the -12 code with
        // empty text and no XMLEnc attempt.
        q.writeTrace(20, "Entrando en decryptData");

        ParamsChecker.checkDecryptParameter(objWSDecryptInfo);

        Vector resultVector = new Vector();

        //Constante para el almacenamiento del objeto a decifrar. PKCS7.
        ContentInfo content = null;

        //try del primer nivel del descifrado
        try {
            //obtención del objeto y establecimiento del tipo de descifrado
            if ((content = (ContentInfo) ASN1Util.decode(
                    ContentInfo.getTemplate(),
                    objWSDecryptInfo.getDataBytes())) != null
                    && content.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.3"))) {
                ////cifrado en el formato PKCS7
                try {
                    //Se obtiene el Envdata ciphered
                    final EnvelopedData objEnvData = (EnvelopedData) content.getInterpretedContent();

                    //Se procede con el descifrado en el nivel PKCS7
                    q.writeTrace(30, "Es un documento pkcs7");
                    // Any failure here, key selection included, falls back to a CMS decode of the
                    // same bytes.
                    resultVector = t_p7CipherHelper.decryptDataLevelPKCS7(objWSDecryptInfo, objEnvData);
                } catch (final Throwable thr) {
                    //Proceso para tratar de validar el paquete envuelto como CMS
                    try {
                        org.mozilla.jss.pkix.cms.ContentInfo contentInfoCMS = null;
                        if ((contentInfoCMS = (org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
                                org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(),
                                objWSDecryptInfo.getDataBytes())) != null
                                && contentInfoCMS.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.3"))) {
                            //Se obtiene el Envdata; los destinatarios se leen como KeyTransRecipientInfo (emisor y serie o identificador de clave)
                            final org.mozilla.jss.asn1.SEQUENCE.Template envTemplate = new org.mozilla.jss.asn1.SEQUENCE.Template();
                            envTemplate.addElement(org.mozilla.jss.asn1.INTEGER.getTemplate());
                            envTemplate.addElement(new org.mozilla.jss.asn1.SET.OF_Template(com.quarenia.asf.websigner64.bl.util.jss.pkix.cms.KeyTransRecipientInfo.getTemplate()));
                            envTemplate.addElement(org.mozilla.jss.pkix.cms.EncryptedContentInfo.getTemplate());
                            final org.mozilla.jss.asn1.SEQUENCE envSeq = (org.mozilla.jss.asn1.SEQUENCE) contentInfoCMS.getContent().decodeWith(envTemplate);
                            final org.mozilla.jss.pkix.cms.EnvelopedData objEnvData = new org.mozilla.jss.pkix.cms.EnvelopedData((org.mozilla.jss.asn1.INTEGER) envSeq.elementAt(0),
                                    (org.mozilla.jss.asn1.SET) envSeq.elementAt(1), (org.mozilla.jss.pkix.cms.EncryptedContentInfo) envSeq.elementAt(2));
                            // Only InvalidBERException is handled at this level. Any other failure
                            // of the CMS attempt reaches the outer catch and is retried as XMLEnc.
                            resultVector = t_cmsCipherHelper.decryptDataLevelCMS(objWSDecryptInfo, objEnvData);
                            q.writeTrace(30, "Es un documento CMS");
                        } else {
                            //error: el tipo de objeto no es el esperado.
                            q.writeTrace(10, "El tipo de objeto a verficar no es un EnvelopedData.");
                            q.writeTrace(10, "Formato del documento incorrecto");

                            resultVector = new Vector();
                            resultVector.addElement(new Integer(-12).toString());
                            resultVector.addElement(new String(""));
                        }
                    } catch (final InvalidBERException ibex) {
                        //error: el formato no correponde con lo esperado
                        q.writeTrace(10, "Formato del documento incorrecto");

                        resultVector = new Vector();
                        resultVector.addElement(new Integer(-12).toString());
                        resultVector.addElement(new String(""));
                    }
                }
            } else {
                //error: el tipo de objeto no es el esperado.
                q.writeTrace(20, "El tipo de objeto a verficar no es un EnvelopedData.");

                resultVector = new Vector();
                resultVector.addElement(new Integer(-12).toString());
                resultVector.addElement(new String(""));
            }
        } catch (final Throwable thr) {
            //Proceso para el descifrado del nivel xmlenc
            q.writeTrace(10, "Intentamos hacer el descifrado XMLEnc.");

            try {
                // The XMLEnc attempt gets the same bytes; if it fails too, the -12 code and empty
                // text are appended.
                resultVector = t_xmlCipherHelper.decryptDataLevelXMLEnc(objWSDecryptInfo, objWSDecryptInfo.getDataBytes());
            } catch (final Throwable e2) {
                q.writeTrace(10, "Excepcion");
                q.writeTrace(10, TBSException.getStackTrace(e2));

                resultVector.addElement(new Integer(-12).toString());
                resultVector.addElement(new String(""));
            }
        }

        return resultVector;
    }//End of decryptData()

    /**
     * Método que descifra la llave con la llave proporcionada 
     *
     * @param keyStoreData <code>StructureCertificates</code> conteniendo la 
     * estructura de los certificados.
     * @param algOID <code>AlgorithmID</code> conteniendo el objeto algoritmo.
     * @param keyEnc <code>byte[]</code> conteniendo los datos de la key a 
     * descifrar.
     * @param SDESiv <code> byte[] </code> conteniendo el initialization vector.
     * @param certPrivateKey <code>PrivateKey</code> conteniendo la llave 
     * privada del certificado.
     * @param includedCertDER <code>byte[]</code> conteniendo el certificado 
     * codificado con <code>DER</code>.
     * @return el arreglo de <code>Bytes</code> de la llave descifrada. 
     * @exception Throwable en caso de error al descifrar la información.
     */
    public byte[] decrytpData(
            final StructureCertificates keyStoreData,
            final AlgorithmID algOID,
            final byte[] keyEnc,
            final byte[] SDESiv,
            final PrivateKey certPrivateKey,
            final byte[] includedCertDER)
            throws Throwable {
        return keyStoreManager.decrypt(
                keyStoreData,
                algOID,
                keyEnc,
                SDESiv,
                certPrivateKey,
                includedCertDER);
    }//End of decrytpData()

    /**
     * Método público que genera un resúmen del <code>JSString</code> conteniendo 
     * los datos con el algoritmo que se especifique.
     *
     * @param sData             <code>JSString</code> conteniendo los datos a resumir.
     * @param sHashAlgorithm    <code>JSString</code> conteniendo el algoritmo con el 
     * que se aplicará el resumen.
     * @param sEncoding         <code>JSString</code> conteniendo el encoding 
     * del <sData> No es obligatorio
     * @param outputFormat      <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return <code>JSString</code> conteniendo el resumen de los resultados, o <code>null</code> en caso de error.
     */
    public String hashText(final String sData,
            final String sHashAlgorithm,
            final String sEncoding,
            final String outputFormat
    ) {
        q.writeTrace(20, "Entrando en hashText(final String sData, final String sHashAlgorithm, final String sEncoding)");
        q.writeTrace(20, "sData = " + sData);
        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        if (sEncoding == null) {
            q.writeTrace(20, "sEncoding = null");
        } else {
            q.writeTrace(20, "sEncoding = " + sEncoding);
        }

        String sReturn = null;

        // The encoding goes through Util.checkEncoding. Any failure, including an unknown
        // algorithm name or a null outputFormat, is logged and gives null.
        try {
            //Obteniendo los bytes del JSString argumento 0.
            final byte[] bytSource = sData.getBytes(Util.checkEncoding(sEncoding));

            //Calculando el resumen por medio del digest.
            final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
            final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
            final byte bytDigest[] = objMessageDigest.digest(bytSource);


            // "B64" is compared ignoring case; every other value selects hexadecimal.
            if (outputFormat.equalsIgnoreCase("B64")) {
                //Codifica a Base64.
                sReturn = Util.encode64(bytDigest);
            } else {
                //Codifica a hexadecimal.
                sReturn = Util.toHexadecimal(bytDigest);
            }
        } catch (final Throwable e) {
            q.writeTrace(10, "Error durante el resumen de los datos: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de hashText(final String sData, final String sHashAlgorithm, final String sEncoding)");

        return sReturn;
    }

    /**
     * Método público que genera un resúmen de un documento con el algoritmo 
     * que se especifique.
     *
     * @param sHashAlgorithm <code>JSString</code> conteniendo el algoritmo a aplicar
     * @param sFilePath <code>JSString</code> conteniendo el path del documento origen
     * @param sEncoding         <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return resúmen del documento
     * @exception Throwable en caso de error al generar el hash del documento.
     */
    public String hashDocument(final String sHashAlgorithm, final String sFilePath, final String sEncoding) throws Throwable {
        q.writeTrace(20, "Entrando en hashDocument(final String sHashAlgorithm, final String sPathDocument)");
        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        // Reads the whole file into memory, while hashDocumentIS streams it. Unlike hashText,
        // errors here are rethrown.
        if (this.isAllowLocalAccessEnabled()) {
            if (sFilePath == null) {
                q.writeTrace(20, "sPathDocument = null");
            } else {
                q.writeTrace(20, "sPathDocument = " + sFilePath);
            }

            String sReturn = null;

            try {
                //Obteniendo los bytes del archivo.
                byte[] bytSource;
                if (sFilePath != null && !sFilePath.equalsIgnoreCase("undefined") && !sFilePath.trim().equalsIgnoreCase("")) {
                    bytSource = this.e(sFilePath);
                } else {
                    // With no usable path, a chooser opens with no title.
                    bytSource = this.c(null);
                }

                //Calculando el resumen por medio del digest.
                final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
                final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
                final byte bytDigest[] = objMessageDigest.digest(bytSource);

                if (sEncoding.equalsIgnoreCase("B64")) {
                    //Codifica a Base64.
                    sReturn = Util.encode64(bytDigest);
                } else {
                    //Codifica a hexadecimal.
                    sReturn = Util.toHexadecimal(bytDigest);
                }
            } catch (final Throwable e) {
                q.writeTrace(10, "Error durante el resumen de los datos: " + e.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(e));
                throw e;
            }
            q.writeTrace(20, "Saliendo de hashDocument(final String sHashAlgorithm, final String sPathDocument)");

            return sReturn;
        } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Método público que genera un resúmen de un documento con el algoritmo 
     * que se especifique, leyendo el archivo por bloques.
     *
     * @param sHashAlgorithm <code>JSString</code> conteniendo el algoritmo a aplicar
     * @param sFilePath <code>JSString</code> conteniendo el path del documento origen
     * @param sEncoding         <code>JSString</code> conteniendo
     * (1) <code>'B64'</code>, el resultado estará en Base64.
     * (2) Cualquier otro valor, el resultado estará en formato HEX.
     * @return resúmen del documento, o <code>null</code> en caso de error.
     * @exception Throwable en caso de no tener acceso a ficheros locales.
     */
    public String hashDocumentIS(final String sHashAlgorithm, final String sFilePath, final String sEncoding) throws Throwable {
        q.writeTrace(20, "Entrando en hashDocumentIS(final String sHashAlgorithm, final String sPathDocument)");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        q.writeTrace(20, "sHashAlgorithm = " + sHashAlgorithm);
        if (sFilePath == null) {
            q.writeTrace(20, "sPathDocument = null");
        } else {
            q.writeTrace(20, "sPathDocument = " + sFilePath);
        }

        String sReturn = null;
        byte[] digest;
        //Solicita el archivo al usuario si no se indicó la ruta.
        String path = sFilePath;
        // Only null and "undefined" open the chooser here. An empty string goes straight to
        // FileInputStream, whereas hashDocument treats a blank path as absent.
        if (sFilePath == null || sFilePath.equalsIgnoreCase("undefined")) {
            path = this.getPathFile(null);
        }

        try {
            //Calculando el resumen por medio del digest.
            final AlgorithmID objAlgorithmID = AlgorithmID.getAlgOIDByName(sHashAlgorithm);
            final MessageDigest objMessageDigest = objAlgorithmID.getMessageDigestInstance();
            // Reads 8192 bytes at a time, so memory use does not grow with file size.
            final DigestInputStream dis = new DigestInputStream(new FileInputStream(path), objMessageDigest);
            final byte[] buffer = new byte[8192];
            try {
                // DigestInputStream updates the digest on every read, so the loop body needs
                // nothing.
                while (dis.read(buffer) != -1) {
                    ; // Fuerza la lectura de todo el archivo a traves del digest con el while y el read.
                }
            } finally {
                dis.close();
            }
            // digest() also resets objMessageDigest.
            digest = objMessageDigest.digest();
            if (sEncoding.equalsIgnoreCase("B64")) {
                //Codifica a Base64.
                sReturn = Util.encode64(digest);
            } else {
                //Codifica a hexadecimal.
                sReturn = Util.toHexadecimal(digest);
            }
        } catch (final Throwable e) {
            // Errors are logged and give null rather than an exception.
            q.writeTrace(10, "Error cargando o realizando hash del archivo: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de hashDocumentIS(final String sHashAlgorithm, final String sPathDocument)");

        return sReturn;
    }

    /**
     * Método público que obtiene los bytes de un archivo seleccionado por el usuario.
     *
     * @return retorna un string en Base64 con los datos del archivo seleccionado por el usuario.
     * @exception Exception en caso de error alaccediendo al documento.
     */
    public String getFile() throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        // Opens the chooser with no title and returns the chosen file's content in Base64, or null
        // when nothing was read.
        return b(null);

    }//End of getFile()

    private String b(final String unused) throws Exception {

        q.writeTrace(20, "Entrando en getFilePrivate()");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        final byte[] bytDocument = this.d(null);

        String sB64Document = null;
        //Verifica el que exista el archivo.
        if (bytDocument != null) //Codifica el documento a Base64.
        {
            sB64Document = Util.encode64(bytDocument);
        }

        q.writeTrace(20, "Saliendo de getFilePrivate()");

        return sB64Document;
    }

    /**
     * Privado. Obtiene los bytes del archivo indicado, sin codificar.
     */
    private byte[] c(final String filePath) throws Exception {

        // The parameter is never read as a path. d hands it to getPathFile as the dialog title, so
        // every call, including c("Choose document to sign") from the one-step signers, opens a
        // file chooser. A failed read yields null.
        q.writeTrace(20, "Entrando en getFileRaw()");

        if (!this.isAllowLocalAccessEnabled()) {
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        final byte[] bytDocument = this.d(filePath);
        q.writeTrace(20, "Saliendo de getFileRaw()");
        return bytDocument;
    }

    /**
     * Método encargado de la obtención del tamaño de un archivo identificado 
     * por el path.
     *
     * @param sPath <code>JSString</code> conteniendo el path.
     * @return <code>String</code> conteniendo el tamaño del archivo.
     */
    public String getFileSizeByPath(final String sPath) throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        long lngFileLength = 0;
        try {
            if (sPath != null && !sPath.equals("")) {
                final File inputFile = new File(sPath);
                // File.length() returns 0 for a file that does not exist, so "0" covers both an
                // absent file and an empty one.
                lngFileLength = inputFile.length();
            }
        } catch (final Throwable e) {
            q.writeTrace(10, "Error cargando archivo: " + e.getMessage());
            q.writeTrace(10, TBSException.getStackTrace(e));
        }
        return Long.toString(lngFileLength);
    }

    /**
     * Método para la obtención del path a través de cuadro de di\u00e1logo.
     *
     * @return retorna el path del archivo seleccionado.
     * @exception Exception en caso de error obteniendo el path del documento 
     * a través del explorador.
     */
    public String getFilePath() throws Exception {
        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        return this.getPathFile("Choose a file ...");

    }//End of getFilePath()

    /**
     * Método que obtiene el path a través de un cuadro de dialogo.
     *
     * @param sTitle <code>JSString</code> conteniendo el título del cuadro de 
     * di\u00e1logo.
     * @return el path seleccionado o un <code>null</code> en caso de error.
     * @exception Exception en caso de error obteniendo el path del documento a 
     * través del explorador.
     */
    public String getPathFile(final String sTitle) throws Exception {
        q.writeTrace(20, "Entrando en getPathFile()");

        if (!this.isAllowLocalAccessEnabled()) {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }

        String sPath = null;
        try {
            // Exceptions from the dialog are logged and give null.
            sPath = objWebSignerUIServicesImplementation.getPathFile(sTitle, null, 0);
        } catch (final Exception e) {
            q.writeTrace(10, TBSException.getStackTrace(e));
        }

        q.writeTrace(20, "Saliendo de getPathFile()");

        return sPath;
    }//End of getPathFile()

    private byte[] d(final String path) throws Exception {

        q.writeTrace(20, "Entrando en getFilePrivilegedCommon()");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue = path;

            byte[] arrRetValue = null;

            try {

                // path is used only as the dialog title; the file read is whichever one the user
                // picks. Read errors are logged and give null.
                final String pathFile = getPathFile(sRetValue);

                arrRetValue = Util.readFile(pathFile);

            } catch (final Throwable t2) {

                q.writeTrace(10, "Error cargando archivo: " + t2.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(t2));
            }

            q.writeTrace(20, "Saliendo de getFilePrivilegedCommon()");
            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Devuelve el archivo indicado por ruta en <code>sPath</code> en base 64.
     *
     * @param sPath Ruta de acceso al archivo.
     * @return Contenido del archivo codificado en base 64, o null si no se pudo leer.
     * @throws Exception
     */
    @Override
    public String getFileByPath(final String sPath) throws Exception {

        q.writeTrace(20, "Entrando en getFileByPath(final String sPath)");

        if (isAllowLocalAccessEnabled()) {

            String sRetValue = null;

            // f applies the read-privilege check; a refused or unreadable path comes back as null,
            // not as an empty string.
            final byte[] bResult = f(sPath);

            if (bResult != null) {
                sRetValue = Util.encode64(bResult);
            }

            q.writeTrace(20, "Saliendo de getFileByPath(final String sPath)");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    private byte[] e(final String sPath) throws Exception {

        q.writeTrace(20, "Entrando en getFileByPathRaw(final String sPath)");

        if (isAllowLocalAccessEnabled()) {

            final byte[] arrRetValue = f(sPath);

            q.writeTrace(20, "Saliendo de getFileByPathRaw(final String sPath)");
            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    private byte[] f(final String path) throws Exception {

        if (isAllowLocalAccessEnabled()) {

            // Every path read goes through this check, and a refusal returns null instead of
            // throwing.
            final boolean isAccessGranted = WebSignerSecurityManager.checkReadFilePrivilege(path);

            if (!isAccessGranted) {

                q.writeTrace(10, "No se permitió el acceso a " + path);
                return null;
            }

            byte[] arrRetValue = null;

            try {

                if (path != null && !path.equals("")) {

                    final File file = new File(path);
                    // A relative path is resolved against the working directory, user.dir.
                    final String pathFile = file.getAbsolutePath();
                    arrRetValue = Util.readFile(pathFile);
                }

            } catch (final Throwable t2) {

                q.writeTrace(10, "Error cargando archivo: " + t2.getMessage());
                q.writeTrace(10, TBSException.getStackTrace(t2));
            }

            return arrRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite pasar al WebSigner datos relacionados con el hash XML
     *
     * @param refUri Indica el URI al que se debe hacer referencia
     * @param refType Indica el tipo al que se debe hacer referencia
     * @param refId Indica el identificador al que se debe hacer referencia
     * @param transforms Indica las transformaciones a las que se debe someter
     * el documento XML
     * @param transformParams Indica los parámetros de las transformaciones del
     * XML del parámetro anterior, ambos deben coincidir en cantidad
     */
    @Override
    public void prepareForXmlHash(final String refUri, final String refType, final String refId,
            final String[] transforms, final String[] transformParams) {

        q.writeTrace(20, "Preparando para hash XML");
        q.writeTrace(30, "sRefUri: " + refUri);
        q.writeTrace(30, "sRefType: " + refType);
        q.writeTrace(30, "sRefId: " + refId);

        // Each call replaces any earlier hash data rather than merging with it.
        m = new XmlHashExtraData();

        if (refUri != null && !"".equals(refUri) && !"undefined".equals(refUri)) {
            m.setSRefUri(refUri);
        } else {
            // An absent URI is stored as the empty string, while an absent type or id is left
            // unset.
            m.setSRefUri("");
        }

        if (refType != null && !"".equals(refType) && !"undefined".equals(refType)) {
            m.setSRefType(refType);
        }

        if (refId != null && !"".equals(refId) && !"undefined".equals(refId)) {
            m.setSRefId(refId);
        }

        if (transforms != null && transforms.length != 0) {
            m.setATransforms(transforms);
        }

        // && binds tighter than ||, so this throws when params are given without transforms, or
        // when a non-empty params array differs in length from transforms. Example: two transforms
        // with one param throws, and an empty params array with null transforms also throws. When
        // it throws, m has already been replaced and partly filled.
        if (transformParams != null && transforms == null || transformParams != null
                && transformParams.length != 0 && transformParams.length != transforms.length) {
            throw new RuntimeException("No coinciden las transformaciones con sus parametros");
        }

        if (transformParams != null && transformParams.length != 0) {
            m.setATransformsParams(transformParams);
        }
    }

    /**
     * Reflection instantiation.
     *
     * @param classloader ClassLoader que se utiliza para instanciar la clase
     * indicada.
     * @param className Nombre de la clase a instanciar por reflection.
     *
     * @return Objeto instanciado
     *
     */
    public Object createInstance(final ClassLoader classloader, final String className) throws Throwable {

        // The class needs a public no-argument constructor. Any reflection failure propagates, and
        // c() or createInstances decides whether to log it or rethrow it.
        final Class clazz = classloader.loadClass(className);
        Object retValue = null;
        final Constructor c = clazz.getConstructor();
        retValue = c.newInstance();
        return retValue;
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado indicado.
     *
     * @param aCertificate Certificado del cual se leen los datos
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificate(final X509Certificate aCertificate, final String[][] aCampos,
            final String[] aPropiedades) throws Throwable {

        final CertificateInfoExtractor amesCertInfo = new CertificateInfoExtractor();
        final Object[][] arrRetValue = amesCertInfo.getField(aCertificate, aCampos, aPropiedades);

        return arrRetValue;
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado ubicado en el indice indicado del KeyStore.
     *
     * @param indice Indice del certificado dentro del Keystore
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificateByIndex(final int indice, final String[][] aCampos,
            final String[] aPropiedades) throws Throwable {

        // indice is a position in the key store.
        return getInfoCertificate(keyStoreManager.getStructure(indice).getCertificate(), aCampos, aPropiedades);
    }

    /**
     * Retorna una matriz con los datos indicados por aCampos para el
     * certificado identificado por el par emisor / numero de serie.
     *
     * @param EmisorCertificado Emisor del certificado a leer
     * @param nroSerie Numero de serie del certificado a leer, en hexadecimal
     * @param aCampos Indica los campos que se van a leer
     * @param aPropiedades Indica las propiedades que se van a leer
     *
     * @return Matriz de Objetos con los resultados
     */
    @Override
    public Object[][] getInfoCertificateByIssuerAndSerialNumber(final String EmisorCertificado, final String nroSerie,
            final String[][] aCampos, final String[] aPropiedades) throws Throwable {

        // nroSerie is parsed as hexadecimal.
        return getInfoCertificate(keyStoreManager
                .getStructure(EmisorCertificado, new BigInteger(nroSerie, 16)).getCertificate(), aCampos, aPropiedades);
    }

    /**
     * Retorna la/s descripcion/es de los campos que se pueden leer
     *
     * @return matriz con las descripciones correspondientes
     */
    @Override
    public String[][] getFieldsDescriptions() throws Throwable {

        return CertificateInfoExtractor.getFieldsDescriptions();
    }

    /**
     * Obtiene un solo elemento de la matriz, se utiliza especialmente en las
     * invocaciones por Javascript
     *
     * @param aValues Matriz a la cual se le quiere extraer el elemento
     * @param iIndex1 Primera coordenada para obtener el elemento
     * @param iIndex2 Segunda coordenada para obtener el elemento
     * @return Elemento extraido de la matriz en la posicion indicada
     */
    @Override
    public String getSingleElementFromMatrix(final String[][] aValues, final int iIndex1, final int iIndex2) {

        String sRetValue = null;

        // An index past the end gives null; the indexes are not compared against zero.
        if (aValues != null && aValues.length > iIndex1 && aValues[iIndex1] != null
                && aValues[iIndex1].length > iIndex2) {

            sRetValue = aValues[iIndex1][iIndex2];
        }

        return sRetValue;
    }

    /**
     * Obtiene un solo elemento de la matriz (Object[][] que contiene String),
     * se utiliza especialmente en las invocaciones por Javascript cuando desde
     * la api devolvemos elementos convertidos en objetos
     *
     * @param aValues Matriz a la cual se le quiere extraer el elemento
     * @param iIndex1 Primera coordenada para obtener el elemento
     * @param iIndex2 Segunda coordenada para obtener el elemento
     * @return Elemento extraido de la matriz en la posicion indicada
     */
    @Override
    public String getSingleElementFromMatrix(final Object[][] aValues, final int iIndex1, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex1 && aValues[iIndex1] != null
                && aValues[iIndex1].length > iIndex2) {

            // The element must be a String, or the cast throws ClassCastException.
            sRetValue = (String) aValues[iIndex1][iIndex2];
        }

        return sRetValue;
    }

    /**
     * Indica la cantidad de campos para determinado certificado
     *
     * @param aValues Retorno de la funcion getInfoCertificate
     * @return Cantidad de valores del retorno
     */
    @Override
    public int getXFromGetInfoCertificateResult(final Object[][] aValues) {

        final int iRetValue = aValues.length;

        return iRetValue;
    }

    /**
     * Obtiene un solo elemento del array, se utiliza especialmente en las
     * invocaciones por Javascript
     *
     * @param aValues Array al cual se le quiere extraer el elemento
     * @param iIndex2 Posicion del elemento
     * @return Elemento extraido del array en la posicion indicada
     */
    @Override
    public String getSingleElementFromArray(final String[] aValues, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex2) {
            sRetValue = aValues[iIndex2];
        }

        return sRetValue;
    }

    /**
     * Obtiene un solo elemento del array (Object[] con String), se utiliza
     * especialmente en las invocaciones por Javascript cuando desde la api
     * devolvemos elementos convertidos en objetos
     *
     * @param aValues Array al cual se le quiere extraer el elemento
     * @param iIndex2 Posicion del elemento
     * @return Elemento extraido del array en la posicion indicada
     */
    @Override
    public String getSingleElementFromArray(final Object[] aValues, final int iIndex2) {

        String sRetValue = null;

        if (aValues != null && aValues.length > iIndex2) {
            sRetValue = (String) aValues[iIndex2];
        }

        return sRetValue;
    }

    /**
     * Devuelve los valores (segunda columna) de la fila cuyo indice corresponda
     * al parámetro iIndex2. Ejemplo:
     *
     * getFieldValueMultiple( xx, 0 );<br><br>
     *
     * Devuelve un array de string:<br><br>
     *
     * { "2", "VALOR1", "VALOR2" }
     *
     * @return Array de valores
     */
    @Override
    public String[] getFieldValueMultiple(final Object[][] aValues, final int iIndex2) {

        // iIndex2 selects the row, and column 1 of that row must hold a String[], or the cast
        // throws.
        final String[] sValues = (String[]) aValues[iIndex2][1];

        return sValues;
    }

    /**
     *
     * @return Version del websigner
     */
    @Override
    public String getWebSignerVersion() {

        return "6.4.0.4";
    }

    /**
     * Borra recursivamente los archivos contenidos en el directorio indicado
     *
     * @param f Directorio a vaciar
     */
    private static void a(final File f) {

        // Deletes files at every depth but keeps all directories, the given one included. f must
        // be a directory when it exists, because listFiles() returns null for a plain file.
        if (f.exists()) {

            final File[] files = f.listFiles();

            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {

                    a(files[i]);

                } else {

                    files[i].delete();
                }
            }
        }
    }

    /**
     * Vuelve a cargar el Keystore
     *
     * @return Respuesta de la operacion
     */
    @Override
    public boolean reloadKeyStore() throws Throwable {

        q.writeTrace(20, "Entrando en reloadKeyStore");

        final boolean bRetValue = keyStoreManager.reloadKeyStore();

        q.writeTrace(20, "Saliendo de reloadKeyStore");

        return bRetValue;
    }

    /**
     * Firma un archivo a otro archivo indicando el certificado por el par
     * issuer/serial number
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String signFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en signFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            // The signature is written to getPathFileToReturn(); if that write is refused or
            // fails, a save dialog opens instead.
            final String sRetValue = a(signFileByIssuerAndSerialNumberOneStep(info),
                    info.getPathFileToReturn(), info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de signFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Firma un archivo a otro archivo indicando el certificado por el indice en
     * el Keystore
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String signFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en signFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue = a(signFileByIndexOneStep(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de signFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite cofirmar un archivo que contiene una firma indicando el
     * certificado por el indice en el KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String cosignFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cosignFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            // b reads the given path, or opens a chooser titled with the message when the path is
            // absent or cannot be read.
            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            byte[] dataDetached = null;
            if (info.isDetached()) {
                dataDetached = b(info.getPathDataDetached(), "Choose document with detached data");
            }

            // Also clears detached bytes left over from an earlier call when the signature is not
            // detached.
            info.setDataDetachedBytes(dataDetached);

            final String sRetValue = a(cosignFileByIndex(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de cosignFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Permite cofirmar un archivo que contiene una firma indicando el
     * certificado por el par issuer / serial number.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String cosignFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cosignFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            byte[] dataDetached = null;
            if (info.isDetached()) {
                dataDetached = b(info.getPathDataDetached(), "Choose document with detached data");
            }

            info.setDataDetachedBytes(dataDetached);

            final String sRetValue = a(cosignFileByIssuerAndSerialNumber(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de cosignFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada indicando el indice del certificado en el
     * KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     * @throws Throwable
     */
    @Override
    public String addNestedSignFileToFileByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en addNestedSignFileToFileByIndexOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            final String sRetValue = a(addNestedSignFileByIndex(info), info.getPathFileToReturn(),
                    info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de addNestedSignFileToFileByIndexOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada indicando el par issuer / serial number.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Respuesta de la operación
     */
    @Override
    public String addNestedSignFileToFileByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en addNestedSignFileToFileByIssuerAndSerialNumberOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathDocument(), "Choose document with sign");
            info.setDataBytes(data);

            final String sRetValue = a(addNestedSignFileByIssuerAndSerialNumber(info),
                    info.getPathFileToReturn(), info.getEncoding(), "Choose document to save signed document");

            q.writeTrace(20, "Saliendo de addNestedSignFileToFileByIssuerAndSerialNumberOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada por bloques; delega en
     * addNestedSignFileByBlockByIndexOneStep.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Ruta del archivo firmado
     */
    @Override
    public String addNestedSignFileByBlockByIssuerAndSerialNumberOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando");

        if (isAllowLocalAccessEnabled()) {

            final String sRetValue;

            sRetValue = addNestedSignFileByBlockByIndexOneStep(info);

            q.writeTrace(20, "Saliendo");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Genera una firma anidada por bloques indicando el indice del certificado
     * en el KeyStore.
     *
     * @param info Objeto que contiene toda la información para firmar
     * @return Ruta del archivo firmado
     */
    @Override
    public String addNestedSignFileByBlockByIndexOneStep(final WSSignInfo info) throws Throwable {

        q.writeTrace(20, "Entrando");

        if (isAllowLocalAccessEnabled()) {

            if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined")
                    || info.getPathDocument().trim().equalsIgnoreCase("")) {
                info.setPathDocument(getPathFile("Choose document to sign"));
            }

            if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined")
                    || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
                if (info.isByBlockAutoTempGeneration()) {
                    q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
                } else {
                    info.setPathFileToReturn(getPathFile("Choose document to save signed document"));
                }
            }

            // inputFile may be switched below to the extracted content file for XAdES.
            File inputFile = new File(info.getPathDocument());
            File outPutFile = null;

            if (info.isByBlockAutoTempGeneration()) {
                outPutFile = File.createTempFile("Firmado", "sign");
                outPutFile.deleteOnExit();
                info.setPathFileToReturn(outPutFile.getAbsolutePath());
            } else {
                // Crea el directorio padre del archivo de salida
                final String sPath = new File(info.getPathFileToReturn()).getAbsoluteFile().getParent();
                final File pathDirDirectory = new File(sPath);
                pathDirDirectory.mkdirs();
                outPutFile = new File(info.getPathFileToReturn());
            }

            // Set before the existing signature is read, so the by-block signer receives info
            // already marked as nested.
            info.setInner(true);

            try {

                Object signedData = null;
                if (info instanceof WSPKCS7SignInfo || info instanceof WSCMSSignInfo || info instanceof WSCADESSignInfo) {
                    // For PKCS#7, CMS and CAdES, the previous signature is read from the input
                    // file itself.
                    signedData = BinarySignByBlockManager.getSignedDataAddNested(info, inputFile);
                } else if (info instanceof WSXMLSignInfo || info instanceof WSXADESSignInfo) {
                    final File dstContentFile = File.createTempFile("detachedcont", "xml");
                    dstContentFile.deleteOnExit();
                    // The existing XML signature is read and its content is written to
                    // dstContentFile; only XAdES then signs that extracted content.
                    signedData = XMLSignServerByBlock.getSignedDataAddNested(info, inputFile, dstContentFile);

                    if (info instanceof WSXADESSignInfo) {
                        inputFile = dstContentFile;
                    }
                }

                // false means a nested signature, not a cosign.
                a(inputFile, outPutFile, signedData, info, false);

            } catch (final Throwable t) {

                if (Util.isCanceledOperation(t.getMessage())) {

                    q.writeTrace(20, Util.OPERATION_CANCELED);

                } else {

                    q.writeTrace(10, "Error singnig ByIndex: " + t.getMessage());
                    q.writeTrace(10, TBSException.getStackTrace(t));
                }
            }

            e();

            q.writeTrace(20, "Saliendo de addNestedSignFileByBlockByIndexOneStep");

            return info.getPathFileToReturn();

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Verifica una Firma.
     *
     * @param info Objeto que contiene toda la información para verificar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String[] verifyFileOneStep(final WSVerifyInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en verifyFileOneStep");

        if (isAllowLocalAccessEnabled()) {

            final byte[] data = b(info.getPathOfDataToVerify(), "Choose document with sign");
            byte[] dataDetached = null;
            // Only a null path skips detached data. The text "undefined" reaches b, which treats
            // it as absent and opens a chooser.
            if (info.getPathOfDetachedData() != null) {
                dataDetached = b(info.getPathOfDetachedData(), "Choose document with detached data");
            }
            info.setDataBytes(data);
            if (dataDetached != null) {
                info.setDetachedDataBytes(dataDetached);
            }

            final String[] sRetValue = verifyFile(info);

            q.writeTrace(20, "Saliendo de verifyFileOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Verifica una Firma por bloques.
     *
     * @param info Objeto que contiene toda la información para verificar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String[] verifyFileByBlockOneStep(final WSVerifyInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en verifyFileByBlockOneStep");

        if (isAllowLocalAccessEnabled()) {

            String[] sRetValue = null;

            if (info.getPathOfDataToVerify() == null || info.getPathOfDataToVerify().equalsIgnoreCase("undefined")
                    || info.getPathOfDataToVerify().trim().equalsIgnoreCase("")) {
                info.setPathOfDataToVerify(getPathFile("Choose document with sign"));
            }

            final File inputFile = new File(info.getPathOfDataToVerify());
            File detachedFile = null;

            // Here, unlike the one-step variant, both "undefined" and an empty path mean no
            // detached data.
            if (info.getPathOfDetachedData() != null && !info.getPathOfDetachedData().equalsIgnoreCase("undefined")
                    && !info.getPathOfDetachedData().equals("")) {
                detachedFile = new File(info.getPathOfDetachedData());
            }

            final FileInputStream iStream = new FileInputStream(inputFile);

            final boolean isPkcs7 = (info instanceof WSPKCS7VerifyInfo || info instanceof WSCMSVerifyInfo
                    || info instanceof WSCADESVerifyInfo) ? true : false;
            final boolean isXml = (info instanceof WSXMLVerifyInfo || info instanceof WSXADESVerifyInfo) ? true : false;
            final boolean isPdf = (info instanceof WSPDFVerifyInfo) ? true : false;

            if (isPkcs7) {

                // Only the binary path receives the opened stream and the detached file; XML reads
                // by path, and PDF reuses verify().
                sRetValue = BinarySignByBlockManager.verify(this, info, iStream, detachedFile);

            } else if (isXml) {

                sRetValue = XMLSignServerByBlock.verify(info, info.getPathOfDataToVerify());

            } else if (isPdf) {

                q.writeTrace(20, "Se va a verificar la firma");
                sRetValue = verify(info);
            }

            q.writeTrace(20, "Saliendo de verifyFileByBlockOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

    /**
     * Ciphers a file.
     *
     * @param info Objeto que contiene toda la información para cifrar
     * @return Respuesta de la operación
     *
     */
    @Override
    public String cipher_FileToFileOneStep(final WSCipherInfo info) throws Throwable {

        q.writeTrace(20, "Entrando en cipher_FileToFileOneStep");

        if (isAllowLocalAccessEnabled()) {

            // Reads the input, ciphers it to Base64, and saves the decoded bytes to the output
            // path or through a save dialog.
            info.setDataToCipherBytes(b(info.getPathOfDataToCipher(), "Choose document to cipher"));

            final String sRetValue = a(cipher_File(info), info.getPathFileToReturn(), info.getEncoding(),
                    "Choose document to save ciphered document");

            q.writeTrace(20, "Saliendo de cipher_FileToFileOneStep");

            return sRetValue;

        } else {

            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
    }

  public String cipherFileToFileByIssuerAndSerialNumberOneStep(WSCipherInfo info) throws Throwable {
	  q.writeTrace(20, "Entrando en cipherFileToFileByIssuerAndSerialNumberOneStep");
	  if (this.isAllowLocalAccessEnabled()) {
      info.setDataToCipherBytes(b(info.getPathOfDataToCipher(),"Choose document to cipher"));
      String result = a(cipherFileByIssuerAndSerialNumber(info),info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
      q.writeTrace(20, "Saliendo de cipherFileToFileByIssuerAndSerialNumberOneStep");
      return result;
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  public String cipherFileToFileByCertOneStep(WSCipherInfo info) throws Throwable {
	  q.writeTrace(20, "Entrando en cipherFileToFileByCertOneStep");
    if (this.isAllowLocalAccessEnabled()) {
      info.setDataToCipherBytes(b(info.getPathOfDataToCipher(),"Choose document to cipher"));
      String result = a(cipherFileByCert(info),info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
      q.writeTrace(20, "Saliendo de cipherFileToFileByCertOneStep");
      return result;
    } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  public String[] decryptFileToFileOneStep(WSDecryptInfo info) throws Throwable {
         q.writeTrace(20, "Entrando en decryptFileToFileOneStep");
	  if (this.isAllowLocalAccessEnabled()) {
      info.setDataBytes(b(info.getPathOfDataToDecrypt(),"Choose document to decrypt"));
      String[] result = decryptFile(info);
      String rslt[] = null;
      if (result != null) {
        rslt = result;
        // Only the "-10" result code has its second element, the Base64 output of decryptFile,
        // written to disk. In that case the returned array holds the saved path in that slot
        // instead of the data.
        if (result[0].equals("-10")) {
          rslt[1] = a(result[1],info.getPathFileToReturn(),info.getEncoding(),"Choose document to save ciphered document");
        }
       }
      q.writeTrace(20, "Saliendo de decryptFileToFileOneStep");
      return rslt;
    } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /*
   * Metodo privado para centralizar el almacenamiento de un fichero a partir de
   * los datos en base 64.
   */
  private String a(String dataBase64,String pathFile) throws Exception {
        // Returns null when the path is refused, the data is empty, or the write fails. Callers
        // take null as the signal to fall back to a save dialog.
        q.writeTrace(20, "Entrando en setFileByPathWithReturn()!");
        if (this.isAllowLocalAccessEnabled()) {
          if (!WebSignerSecurityManager.checkWriteFilePrivilege(pathFile)) {
              q.writeTrace(10,"No se permiti\u00f3 el acceso a " + pathFile);
              return null;
            }
            if (dataBase64 == null || dataBase64.equals("")) return null;

            try {
              String result = Util.writeFile(pathFile,BASE64Decoder.decode(dataBase64));
              q.writeTrace(20, "Saliendo de setFileByPathWithReturn");
              return result;
            }
            catch (UnsupportedEncodingException ex) {
              q.writeTrace(10,"Imposible codificar los datos.");
            } catch (Exception ex) {
              q.writeTrace(10,"Imposible escribir el fichero.");
            }
            return null;
      } else {
        q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
        throw new Exception(Util.LOCAL_ACCESS_DENIED);
      }
  }


  /*
   * Metodo privado para centralizar el guardado de datos en base 64 en un fichero;
   * si no se puede escribir en la ruta dada se pide al usuario
   * @param dataBase64 Data en Base 64 a escribir
   * @param pathFile Ruta del fichero a escribir
   * @param encoding codificacion del fichero si no es null
   * @param message mensaje a mostrar al eleguir guadar fichero manualmente
   */
  private String a(String dataBase64,String pathFile,String encoding,String message) throws Exception {
    // Any exception from the direct write is dropped, and a null result falls back to setFile and
    // its save dialog.
    q.writeTrace(20, "Entrando en setFile4FileToFile");
	  if (this.isAllowLocalAccessEnabled()) {
      String result = null;
      try {
        result = a(dataBase64,pathFile);
      } catch (Exception ex) {}

      if (result == null) result = setFile(message,dataBase64,pathFile,encoding);
      q.writeTrace(20, "Saliendo de setFile4FileToFile");
      return result;
    } else {
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * An absent path opens the chooser. So does a path that was refused or could not be read, since
   * both make e return null.
   */
  private byte[] b(String pathFile,String message) throws Exception {
     q.writeTrace(20, "Entrando en getFile4FileToFile");
  	 if (this.isAllowLocalAccessEnabled()) {

         byte[] resul = null;

         if (pathFile == null || pathFile.equalsIgnoreCase("undefined") || pathFile.trim().equalsIgnoreCase("")) {
           resul = c(message);
         } else resul = e(pathFile);
         if(resul == null){
           resul = c(message);
         }
         q.writeTrace(20, "Saliendo de getFile4FileToFile");
         return resul;
     } else {
       q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
       throw new Exception(Util.LOCAL_ACCESS_DENIED);
     }
   }


  /**
   * The jar name selects which modules are replaced by instances from cl; an unknown name changes
   * nothing. S/MIME failures are only logged, while a failure in any other module propagates and
   * can leave its group partly replaced.
   */
  public void createInstances(ClassLoader cl, String jar, URL jarUrl) throws Throwable {
	  q.writeTrace(20, "Cargando modulos desde: " + jarUrl.toString());
    // Must match the literal assigned to binaryCipherJar and the other jar fields in
    // commonConstructor.
    if (jar.equals("ws64_BinaryCipher.jar")) {
      t_p7CipherHelper = (PKCS7CipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.binary.PKCS7Cipher");
      t_cmsCipherHelper = (CMSCipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.binary.CMSCipher");
    } else if (jar.equals("ws64_XMLCipher.jar")) {
      t_xmlCipherHelper = (XMLCipherIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher");
    } else if (jar.equals("ws64_Easycert.jar")) {
      t_easycertHelper = (EasycertIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.easycert.EasycertServices");
    } else if (jar.equals("ws64_activation.jar") || jar.equals("ws64_mail.jar")) {
         try {
			t_smimeSignerHelper = (SMIMESignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.SMIMESigner");
         } catch (Throwable e) {
        	 q.writeTrace(20, "Tratando de inicializar el modulo SMIME " +
        			 "(librer\u00edas necesarias activation.jar y mail.jar). Cargando "+
        			 jarUrl.toString() + ". Se ha producido un error al tratar de inicializar el modulo " +
        			 "SMIME: " + TBSException.getStackTrace(e));
         }
    } else if (jar.equals("ws64_BinarySign.jar")) {
      t_p7SignerHelper = (PKCS7SignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.PKCS7Signer");
      t_cmsSignerHelper = (CMSSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.CMSSigner");
      t_cadesSignerHelper = (CAdESSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.binary.CAdESSigner");
     } else if (jar.equals("ws64_XMLSign.jar")) {
      t_xmlSignerHelper = (XMLDSignIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.xml.XMLDSignSigner");
      t_xadesSignerHelper = (XAdESSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.xml.XAdESSigner");
     } else if (jar.equals("ws64_PDFSign.jar")) {
      t_pdfSignerHelper = (PDFSignerIface) createInstance(cl,"com.quarenia.asf.websigner64.bl.sign.pdf.PDFSigner");
     }



   q.writeTrace(20, "Cargados");
  }

  /**
   * Maps the numeric text to the MT_ flags. Anything unrecognised gives 0, which matches no flag,
   * and null throws.
   */
  public int getDocType(String docType) {
	  if (docType.equals("1")) {
	      q.writeTrace(30,"Tipo de documento PKCS7");
	      return MT_PKCS7;
	    } if (docType.equals("3")) {
	      q.writeTrace(30,"Tipo de documento CMS");
	      return MT_CMS;
	    } else if (docType.equals("2")) {
	      q.writeTrace(30,"Tipo de documento XMLDSIGN");
	      return MT_XMLDSIG;
		} else if (docType.equals("4")) {
		  q.writeTrace(30,"Tipo de documento XMLDSIGN");
	      return MT_SMIME;
	    } else if (docType.equals("5")) {
	      q.writeTrace(30,"Tipo de documento XADES");
	      return MT_XADES;
	    } else if (docType.equals("10")) {
	      q.writeTrace(30,"Tipo de documento XADES 1.3.2");
	      return MT_XADES_1_3_2;
	    } else if (docType.equals("6")) {
	      q.writeTrace(30,"Tipo de documento XMLENC");
	      return MT_XMLENC;
	    } else if (docType.equals("7")) {
	    	  q.writeTrace(30,"Tipo de documento CADES");
		      return MT_CAdES;
	    } else if (docType.equals("8")) {
	    	  q.writeTrace(30,"Tipo de documento PDF");
		      return MT_PDF;
	    }else if (docType.equals("9")) {
	    	  q.writeTrace(30,"Tipo de documento PDF");
		      return MT_PADES;
	    }
	    return 0;
  }

  public byte[] decode64(String data64) {
      return BASE64Decoder.decode(data64);
  }

  public String encode64(String data, String encoding) throws UnsupportedEncodingException {
     return Util.encode64(data.getBytes(encoding));
  }



  public static String getVersionEtsi() {
    // The override is static and shared by all instances; setting it to null brings back the
    // built-in URI.
    if (o != null) {
         return o;
     }
     return "http://uri.etsi.org/01903/v1.2.2#";
  }

  public void setVersionEtsi(String version) {
    WebSignerCore.o = version;
  }

  /**
   * Genera una PKCS#10 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			subjectAlternativeNames Nombres alternativos del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			provider Nombre del proveedor
   *			store	Almacen
   *			isSigningKey		Tipo de clave
   *
   * @return 	La PKCS#10 generada
   */
  public String generateP10(String commonName, String organization,
                            String orgUnit, String locality, String state,
                            String country,String[] subjectAlternativeNames, String password,
                            String alias, String keySize, String provider, String store,
                            boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP10()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            // Needs the easycert module; t_easycertHelper stays null when that module did not
            // load.
            result = t_easycertHelper.generateP10(commonName, organization, orgUnit, locality, state, country,
                                                  subjectAlternativeNames, password, alias, keySize, provider, store, isSigningKey);
            q.writeTrace(20, "Saliendo de generateP10()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }


  /**
   * Genera una PKCS#10 mediante el modulo de easycert.
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			subjectAlternativeNames Nombres alternativos del sujeto
   *			password	Password de la clave
   *
   * @return 	La PKCS#10 generada
   */
  public String generateP10(String commonName, String organization,
                            String orgUnit, String locality, String state,
                            String country,String[] subjectAlternativeNames, String password) throws Throwable {
         q.writeTrace(20, "Entrando en generateP10()");
         String result = null;
         if (isAllowLocalAccessEnabled()) {
        	result = t_easycertHelper.generateP10(commonName, organization, orgUnit, locality, state, country,
                                             	  subjectAlternativeNames, password);
        	q.writeTrace(20, "Saliendo de generateP10()");
         } else {
             q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
             throw new Exception(Util.LOCAL_ACCESS_DENIED);
         }
         return result;
  }


  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			isSigningKey		Tipo de clave
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state,String country, String password,String alias,
                            String keySize,boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state, country,
                                                  password, alias, keySize,isSigningKey);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }

  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @param 	commonName  Nombre CommonName del sujeto
   *			organization  Nombre Organization del sujeto
   *			orgUnit  Nombre OrganizationUnit del sujeto
   *			locality Nombre Locality del sujeto
   *			state Nombre State del sujeto
   *			country Nombre Country del sujeto
   *			password	Password de la clave
   *			alias	Alias de la clave
   *			keySize	Tamanho de clave a usar
   *			provider Nombre del proveedor
   *			store	Almacen
   *			path	Ruta
   *			isSigningKey		Tipo de clave
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state,String country, String password,String alias,
                            String keySize,String provider,String store,String path,boolean isSigningKey) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state, country,
                                                  password, alias, keySize,provider,store,path,isSigningKey);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }
  /**
   * Genera una PKCS#12 mediante el modulo de easycert.
   *
   * @return La PKCS#12 generada
   */
  public String generateP12(String commonName,String organization,String orgUnit, String locality,
                            String state) throws Throwable {
         q.writeTrace(20, "Entrando en generateP12()");
         String result = null;
          if (isAllowLocalAccessEnabled()) {
            result = t_easycertHelper.generateP12(commonName, organization, orgUnit, locality, state);
            q.writeTrace(20, "Saliendo de generateP12()");
          } else {
            q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
            throw new Exception(Util.LOCAL_ACCESS_DENIED);
        }
        return result;
  }

  public String getPasswords(String requestId) throws Exception,Throwable {
          return t_easycertHelper.getPasswords(requestId);
  }

  /**
   * Devuelve la lista de proveedores del modulo de easycert
   */
  public String[] getProviders(String selected) throws Exception,Throwable{
    return t_easycertHelper.getProviders(selected);
  }

  public String[] getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(String selected) throws Exception,Throwable  {
    return t_easycertHelper.getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(selected);
  }

  public boolean isToken(String requestId) throws Exception,Throwable {
         return t_easycertHelper.isToken(requestId);
   }

  public String decryptRSA(String dataToDecryptBase64, String requestId) throws Exception,Throwable {
          return t_easycertHelper.decryptRSA(dataToDecryptBase64,requestId);
  }

  public String encryptRSA(String dataToEncryptBase64, String requestId) throws Exception,Throwable {
          return t_easycertHelper.encryptRSA(dataToEncryptBase64,requestId);
  }


    /**
     * By-block signing with optional temp output. For detached XML, the referenced document is
     * first copied to a temp file and that copy is signed; the copy is deleted after success.
     */
    public String signFileByBlockByIndexOneStep(WSSignInfo info) throws Throwable {
	q.writeTrace(20, "Entrando");
      if (this.isAllowLocalAccessEnabled()) {
          if (info.getPathDocument() == null || info.getPathDocument().equalsIgnoreCase("undefined") || info.getPathDocument().trim().equalsIgnoreCase("")) {
              info.setPathDocument(getPathFile("Choose document to sign"));
          }
          if (info.getPathFileToReturn() == null || info.getPathFileToReturn().equalsIgnoreCase("undefined") || info.getPathFileToReturn().trim().equalsIgnoreCase("")) {
              if (info.isByBlockAutoTempGeneration()) {
                  q.writeTrace(20, "QUEREMOS QUE SE GUARDE EN UN TEMPORAL SIN PREGUNTARNOS");
              } else {
                  info.setPathFileToReturn(getPathFile("Choose document to save signed document"));
              }
          }
          InputStream is = null;
           File inputFile = null;
          File detachedInputFileTemp = null;
          File outputFile = null;
          // En firmas XML detached el documento se copia antes a un fichero temporal
          if ((info.isDetached()) && ((info instanceof WSXMLSignInfo) || (info instanceof WSXADESSignInfo))) {
            q.writeTrace(20, "Es detached y XML");
             detachedInputFileTemp = File.createTempFile("detached", "xml");
             detachedInputFileTemp.deleteOnExit();
             q.writeTrace(30, "URI original que se va a obtener: " + info.getPathDocument());
             if (info.getPathDocument().toString().indexOf("file:///") != -1) {
               String strPath = info.getPathDocument().substring(File.separatorChar == '/' ? 7 : 8,info.getPathDocument().length());
               q.writeTrace(30, "Cargando recurso desde protocolo file: " + strPath);
               is = new FileInputStream(new File(strPath));
             } else {
               // Any other scheme is opened through java.net.URL, and the whole resource is copied
               // to the temp file before signing.
               URL uri = new URL(info.getPathDocument());
               q.writeTrace(30, "URL real que se va a obtener: " + uri);
               is = uri.openStream();
             }
             FileOutputStream fos = new FileOutputStream(detachedInputFileTemp);
             byte b[] = new byte[80];
             int read = 0;
             // The copy ends when read returns -1; a read of zero bytes writes nothing.
             while ((is.available() != -1) && read != -1) {
               if ((read = is.read(b)) > 0) {
                 fos.write(b,0,read);
               }
             }
             fos.close();
           }
          if ( detachedInputFileTemp != null) {
              q.writeTrace(30, "Input file es detached");
              inputFile = detachedInputFileTemp;
          } else {
              q.writeTrace(30, "Input file es attached");
              inputFile = new File(info.getPathDocument());
          }

          if (info.isByBlockAutoTempGeneration()) {
              outputFile = File.createTempFile("Firmado", "sign");
              outputFile.deleteOnExit();
              info.setPathFileToReturn(outputFile.getAbsolutePath());
          } else {
              new File(info.getPathFileToReturn()).getAbsoluteFile().getParentFile().mkdirs();
              outputFile = new File(info.getPathFileToReturn());
          }
          try {
              q.writeTrace(20, "Se va a generar la firma");
              // No previous signature is passed. For detached XML the input is the temporary copy;
              // otherwise it is the document path itself.
              a(inputFile, outputFile, null, info, false);
              
          } catch (Throwable e) {
              if (Util.isCanceledOperation(e.getMessage())) {
                  q.writeTrace(20, Util.OPERATION_CANCELED);
              } else {
                  q.writeTrace(10, "Error: " + e.getMessage());
                  q.writeTrace(10, TBSException.getStackTrace(e));
              }
              // Unlike the cosign and nested by-block paths, a failure here resets state and
              // rethrows, so callers get the error instead of a returned path.
              e();
              throw e;
          }
          e();
          q.writeTrace(20, "Saliendo de signFileByBlockByIndexOneStep");
          // Deleted right away on success; on failure, the deleteOnExit registration above removes
          // it when the JVM exits.
          if (detachedInputFileTemp != null) {
            detachedInputFileTemp.delete();
          }
          return info.getPathFileToReturn();
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * The certificate comes from info, so the issuer/serial entry reuses the index implementation.
   */
  public String signFileByBlockByIssuerAndSerialNumberOneStep(WSSignInfo info) throws Throwable {
    q.writeTrace(20, "Entrando");
    if (this.isAllowLocalAccessEnabled()) {
        String result = signFileByBlockByIndexOneStep(info);
        q.writeTrace(20, "Saliendo");
        return result;
      } else {
          q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
          throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * Crea un fichero temporal con los datos dados y devuelve su ruta
   * @param prefix prefix fo temp file
   * @param sufix extension for temp file
   * @param data data to write in temp file
   * @param encoding encoding to use for data writing in temp file
   * @return temp file path
   * @throws Exception in case of any error
   */
  public String createTempAndGetTempFilePath4Test(String prefix, String sufix, String data, String encoding) throws Exception {
    if (this.isAllowLocalAccessEnabled()) {
      return Util.createTempAndGetTempFilePath4Test(prefix, sufix, data, encoding);
    } else {
      q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
      throw new Exception(Util.LOCAL_ACCESS_DENIED);
    }
  }

  /**
   * Establece la marca de tiempo
   * @param timestamp.
   */
  private void a(long timestamp) {
    this.p = timestamp;
  }

	/**
	 * Obtenemos el tiempo de inicialización
	 * @return long
	 */
	public long getInitTime(){
		return p;
	}
	
	/**
	 * Creamos una ventana de progreso
	 * @param title String
	 * @param msg String
	 * @param type int
	 * @return PublicProgressFrame
	 */
	public PublicProgressFrame createProgressFrame(String title, String msg, int type){
		return new PublicProgressFrame(title, msg, type, null);
	}
	
	/**
	 * Creamos una ventana de progreso
	 * @param title String
	 * @param msg String
	 * @param type int
	 * @param connection HttpConnection
	 * @return PublicProgressFrame
	 */
	public PublicProgressFrame createProgressFrame(String title, String msg, int type, HttpConnection connection){
		return new PublicProgressFrame(title, msg, type, connection);
	}
	
	/**
	 * Iniciamos animación de la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 */
	public void startProgressFrameAnimation(PublicProgressFrame progressFrame){
		progressFrame.startAnimation();
	}
	
	/**
	 * Detenemos la animación de la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 */
	public void stopProgressFrameAnimation(PublicProgressFrame progressFrame){
		progressFrame.stopAnimation();
	}	
	
	/**
	 * Indicamos si colocar siempre por encima la ventana de progreso
	 * @param progressFrame PublicProgressFrame
	 * @param b boolean
	 */
	public void progressFrameAlwaysOnTop(PublicProgressFrame progressFrame, boolean b){		
		progressFrame.alwaysOnTop(b);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame)
    	throws Exception{
		return saveDataFromURL(url, outputCertPath, showProgressFrame, null, 0, false, null, null);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
	 * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		return saveDataFromURL(url, outputCertPath, showProgressFrame, null, 0, verifyHostname, caStorePath, caStorePassword);
	}
	
	/**
	 * Obtenemos un recurso de una URL
	 * @param url String
	 * @param outputCertPath String
	 * @param showProgressFrame boolean
     * @param progressTitle String
     * @param progressType int
     * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @return String
	 * @exception Exception
	 */
	public String saveDataFromURL(String url, String outputCertPath, boolean showProgressFrame, String progressTitle, int progressType, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		// Downloads url to outputCertPath, or to a temp file when none is given, and returns that
		// path. Every error, including a download the server reported as failed, is rethrown
		// wrapped in a new Exception.
		q.writeTrace(20, "Obtenemos recurso de: " + url);
				
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		PublicProgressFrame progressFrame = null;
		
		// Comprobacion de parametros requeridos
		if(url == null || url == ""){
			q.writeTrace(10, "URL de origen no válida");
			throw new Exception("INVALID INPUT URL");
		}						
		
		// Creamos path temporal en caso de ser null o vacio		
		if(outputCertPath == null || outputCertPath.equals("")){
			q.writeTrace(20, "Ruta de destino no especificada, guardamos en temporal");
			File temporalFile = File.createTempFile("temporalURL", "txt");
			temporalFile.deleteOnExit();
			outputCertPath = temporalFile.getAbsolutePath();			
		}
		else{
			q.writeTrace(20, "Ruta de destino especificada");
			
			// Creamos los directorios necesarios		
			String outputFolderPath = "";
			// The folder is the text before the last "/", or before the last "\" when there is no
			// "/". A bare name such as "out.txt" contains neither and is refused.
			if(outputCertPath.lastIndexOf("/") != -1){				
				outputFolderPath = outputCertPath.substring(0, outputCertPath.lastIndexOf("/"));
			}
			else if(outputCertPath.lastIndexOf("\\") != -1){
				outputFolderPath = outputCertPath.substring(0, outputCertPath.lastIndexOf("\\"));
				// Backslashes become "/" only in the folder path; the output path itself is kept
				// as given.
				outputFolderPath = outputFolderPath.replaceAll("\\\\", "/");
			}
			else{
				q.writeTrace(10, "Path de destino no válido");
				throw new Exception("INVALID OUTPUT PATH");
			}
			
			File outputFolder = new File(outputFolderPath);
			if(!outputFolder.exists()){
				q.writeTrace(20, "Creando carpeta de destino");
				outputFolder.mkdirs();
			}
		}
		
		q.writeTrace(20, "Ruta de destino: " + outputCertPath);
		
		try{
			// Conexion
			HttpConnection conn = new HttpConnection();
			
			// Configuracion
			HttpURLInfo httpURLInfo = new HttpURLInfo();
			
			httpURLInfo.setMethodType(Integer.valueOf(1));			 				
			// The query string is split off the URL and sent as parameters parsed by g.
			if(url.indexOf("?") == -1){
				httpURLInfo.setUrl(url);
			}
			else{								
				q.writeTrace(20, "Parseando parametros");
				httpURLInfo.setUrl(url.substring(0, url.indexOf("?")));
				httpURLInfo.setParams(g(url.substring(url.indexOf("?") + 1, url.length())));			
			}
			
			// Configuracion SSL
			if(url.startsWith("https://")){				
				q.writeTrace(20, "Configurando conexion segura");
				
				ArrayList handlers = new ArrayList();				
				VerifyHandlerValidityImpl vhv = new VerifyHandlerValidityImpl();
				VerifyHandlerNeedAllChainTrustCAsImpl vhncas = new VerifyHandlerNeedAllChainTrustCAsImpl();
				KeyStore ks = selnezo.libs.com.quarenia.tbsconnection.ssl.Util.getKeyStore("JCEKS");										
				
				// The CA store file is used only when both its path and password are non-empty;
				// otherwise the CA certificates come from the key store manager.
				if(caStorePath != null && !caStorePath.equals("") && caStorePassword != null && !caStorePassword.equals("")){
					q.writeTrace(20, "Se ha proporcionado jks de ca certificates.");
					FileInputStream fis = new FileInputStream(caStorePath);
					ks.load(fis, caStorePassword.toCharArray());
					fis.close();
					q.writeTrace(20, "jks de ca certificates cargado.");
					
					vhncas.setTrustCAs(ks);
				}
				else{	
					q.writeTrace(20, "No se ha proporcionado jks de ca certificates.");
					q.writeTrace(20, "Utilizamos cas del navegador.");
					
					// "CAS" goes into the strCertExpirationDate slot of getCertificates, and this
					// call also resets providerFilterEnabled to false. Column 0 of each row is
					// read as a decimal key store index.
					String[][] caStructs = getCertificates(false, (new String[]{}), (new String[]{}), (new String[]{}), "CAS", false, "", "");
					
					X509Certificate certs[] = new X509Certificate[caStructs.length];
					
					for(int i=0; i< caStructs.length; i++){
						certs[i] = ((StructureCertificates)
								keyStoreManager.getStructure(Integer.parseInt(caStructs[i][0])))
								.getCertificate();
					}
					
					q.writeTrace(20, "Cas encontrada: " + certs.length);					
					
					vhncas.setTrustCAs(certs);
				}
				
				handlers.add(vhv);
				handlers.add(vhncas);
				
				// Sin verificacion de hostname se admite cualquier host
				if(!verifyHostname){
					HostnameTypeHandler htypeh = new HostnameTypeHandler();
					htypeh.setTypeHostname(HostnameVerifier.ALLOW_ALL);
					handlers.add(htypeh);					
				}
				
				conn.setHandlers(handlers);
			}
			
			httpURLInfo.setDestPath(outputCertPath);
			conn.setHttpURLInfo(httpURLInfo);
			
			if(showProgressFrame){
				q.writeTrace(20, "Creando ventana de progreso");
				
				if(progressTitle == null || "".equalsIgnoreCase(progressTitle) || "undefined".equalsIgnoreCase(progressTitle)){
					
					String title = (String)ThemeManager.getInstance().getMessage("SAVE_DATA_FROM_URL_TITLE");
					String message = (String)ThemeManager.getInstance().getMessage("SAVE_DATA_FROM_URL_MESSAGE");
					if(url.indexOf("?") == -1){
						progressFrame = createProgressFrame(title, "   " + message + ": " + url + "   ", 0);
					}
					else{
						progressFrame = createProgressFrame(title, "   " + message + ": " + url.substring(0, url.indexOf("?")) + "   ", 0);
					}
				}
				else{
					progressFrame = createProgressFrame(progressTitle, "   " + progressTitle + "   ", progressType, conn);
				}
				
				startProgressFrameAnimation(progressFrame);		
				progressFrameAlwaysOnTop(progressFrame, true);				
			}
			
			// Ejecucion
			ResultInfo resultInfo = conn.execute();
			
			// Stopped before the result is checked, so the animation ends both on success and on a
			// server error.
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);		
			}
			
			if(!resultInfo.isError()){
				q.writeTrace(20, "Recurso obtenido");
				return outputCertPath;
			}
			else{
				q.writeTrace(10, "Error en la descarga: " + resultInfo.getMessage());
				throw new Exception(resultInfo.getMessage());
			}
		}
		catch(Throwable e){
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);		
			}
			q.writeTrace(10, "Error en la descarga: " + e.getMessage());
			// new Exception(e) takes e.toString() as its message, so a server error surfaces as
			// "java.lang.Exception: <server message>".
			throw new Exception(e);
		}
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame)
    	throws Exception{
		sendDataToURL(url, inputCertPath, showProgressFrame, null, 0, false, null, null);
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
	 * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		sendDataToURL(url, inputCertPath, showProgressFrame, null, 0, verifyHostname, caStorePath, caStorePassword);
	}
	
	/**
	 * Enviamos un recurso a una URL
	 * @param url String
	 * @param inputCertPath String
	 * @param showProgressFrame boolean
     * @param progressTitle String
     * @param progressType int
     * @param verifyHostname boolean
	 * @param caStorePath String
	 * @param caStorePassword String
	 * @exception Exception
	 */
	public void sendDataToURL(String url, String inputCertPath, boolean showProgressFrame, String progressTitle, int progressType, boolean verifyHostname, String caStorePath, String caStorePassword)
    	throws Exception{
		q.writeTrace(20, "Enviamos recurso a: " + url);
				
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		PublicProgressFrame progressFrame = null;
		
		// Comprobacion de parametros requeridos
		if(url == null || url == ""){
			q.writeTrace(10, "URL de destino no válida");
			throw new Exception("INVALID OUTPUT URL");
		}						
		
		// Comprobacion del path de origen		
		if(inputCertPath == null || inputCertPath.equals("")){
			q.writeTrace(10, "Path de origen no válido");
			throw new Exception("INVALID INPUT PATH");
		}
		
		// Backslashes become "/" before the multipart part is built; the part name is the file
		// name from File.getName().
		inputCertPath = inputCertPath.replaceAll("\\\\", "/");
		
		try{
			// Conexion
			HttpConnection conn = new HttpConnection();
			
			// Configuracion
			HttpURLInfo httpURLInfo = new HttpURLInfo();
			
			httpURLInfo.setMethodType(Integer.valueOf(1));
			// Starts empty when the URL has no query string; otherwise it holds the query
			// parameters as string parts.
			HashMap multiParams = new HashMap();
			if(url.indexOf("?") == -1){
				httpURLInfo.setUrl(url);
			}
			else{				
				httpURLInfo.setUrl(url.substring(0, url.indexOf("?")));
				multiParams = h(url.substring(url.indexOf("?") + 1, url.length()));			
			}
			
			// Configuracion SSL
			if(url.startsWith("https://")){				
				q.writeTrace(20, "Configurando conexion segura");
				
				ArrayList handlers = new ArrayList();				
				VerifyHandlerValidityImpl vhv = new VerifyHandlerValidityImpl();
				VerifyHandlerNeedAllChainTrustCAsImpl vhncas = new VerifyHandlerNeedAllChainTrustCAsImpl();
				KeyStore ks = selnezo.libs.com.quarenia.tbsconnection.ssl.Util.getKeyStore("JCEKS");					
				
				if(caStorePath != null && !caStorePath.equals("") && caStorePassword != null && !caStorePassword.equals("")){
					q.writeTrace(20, "Se ha proporcionado jks de ca certificates.");
					FileInputStream fis = new FileInputStream(caStorePath);
					ks.load(fis, caStorePassword.toCharArray());
					fis.close();
					q.writeTrace(20, "jks de ca certificates cargado.");
					
					vhncas.setTrustCAs(ks);
				}
				else{	
					q.writeTrace(20, "No se ha proporcionado jks de ca certificates.");
					q.writeTrace(20, "Utilizamos cas del navegador.");
					
					String[][] caStructs = getCertificates(false, (new String[]{}), (new String[]{}), (new String[]{}), "CAS", false, "", "");
					
					ks.load(null, null);
					
					X509Certificate certs[] = new X509Certificate[caStructs.length];
					
					for(int i=0; i< caStructs.length; i++){
						certs[i] = ((StructureCertificates)
								keyStoreManager.getStructure(Integer.parseInt(caStructs[i][0])))
								.getCertificate();
					}
					
					q.writeTrace(20, "Cas encontrada: " + certs.length);					
					
					vhncas.setTrustCAs(certs);
				}
				
				handlers.add(vhv);
				handlers.add(vhncas);
				
				// Sin verificacion de hostname se admite cualquier host
				if(!verifyHostname){
					HostnameTypeHandler htypeh = new HostnameTypeHandler();
					htypeh.setTypeHostname(HostnameVerifier.ALLOW_ALL);
					handlers.add(htypeh);					
				}
				
				conn.setHandlers(handlers);
			}
			
			// Added after the query parameters, so a query parameter with the same name as the
			// file is replaced by the file part.
			multiParams.put((new File(inputCertPath)).getName(),
					new MultipartParamData(MultipartParamData.FILE_TYPE, inputCertPath));
			
			httpURLInfo.setMultipartParams(multiParams);
			conn.setHttpURLInfo(httpURLInfo);
			
			if(showProgressFrame){			
				if(progressTitle == null || "".equalsIgnoreCase(progressTitle) || "undefined".equalsIgnoreCase(progressTitle)){
					String title = (String)ThemeManager.getInstance().getMessage("SEND_DATA_TO_URL_TITLE");
					String message = (String)ThemeManager.getInstance().getMessage("SEND_DATA_TO_URL_MESSAGE");
					if(url.indexOf("?") == -1){
						progressFrame = createProgressFrame(title, "   " + message + ": " + url + "   ", progressType);
					}
					else{
						progressFrame = createProgressFrame(title, "   " + message + ": " + url.substring(0, url.indexOf("?")) + "   ", progressType);
					}
				}
				else{
					progressFrame = createProgressFrame(progressTitle, "   " + progressTitle + "   ", progressType, conn);
				}
				
				startProgressFrameAnimation(progressFrame);			
				progressFrameAlwaysOnTop(progressFrame, true);			
			}
			
			// Ejecucion
			ResultInfo resultInfo = conn.execute();
			
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);				
			}
			
			if(!resultInfo.isError()){
				q.writeTrace(20, "Recurso enviado");
			}
			else{
				q.writeTrace(10, "Error en envio de datos: " + resultInfo.getMessage());
				throw new Exception(resultInfo.getMessage());
			}
		}
		catch(Throwable e){
			if(showProgressFrame && progressFrame != null){
				stopProgressFrameAnimation(progressFrame);				
			}
			q.writeTrace(10, "Error en el envio: " + e.getMessage());
			throw new Exception(e);
		}
	}
	
	/**
	 * Obtenemos la cadena de certificación
	 * @param selectedCert StructureCertificates
	 * @param signatureType String
	 * @param signInfo WSSignInfo
	 * @return ArrayList
	 */
    public ArrayList getCertChain(StructureCertificates selectedCert, String signatureType, WSSignInfo signInfo){
        // The signer certificate goes first when signatureType is "1" or "2", or for CAdES, XAdES
        // or PAdES (tipo 9) info. Only type "2" adds issuers. On a CertificateException, whatever
        // was collected so far is returned.
        q.writeTrace(20, "Entrando en getCertChain");
        
        ArrayList certChain = new ArrayList();
        
        try{
        	CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate parentCert = null;
            // Regenerated through a CertificateFactory, so every chain entry is a fresh
            // X509Certificate.
            X509Certificate cacert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(selectedCert.getCertificate().getEncoded()));
            
            boolean addCertFirst = false;
            
			if("2".equals(signatureType)){
				addCertFirst = true;
			}
			else if("1".equals(signatureType)){
				addCertFirst = true;
			}
			
			if(signInfo instanceof WSCADESSignInfo){
				addCertFirst = true;
			}
			else if(signInfo instanceof WSXADESSignInfo){
				addCertFirst = true;
			}
			else if(signInfo instanceof WSPDFSignInfo &&
					((WSPDFSignInfo)signInfo).getTipo() == Integer.parseInt("9")){
				addCertFirst = true;
			}				
			
			if(addCertFirst){
				certChain.add(cacert);
			}
						
			if(signatureType != null && signatureType.equals("2")){
	            boolean certsInChain = true;
	            while (certsInChain){
	                boolean issuerFound = false;
	                // The issuer is the first key store certificate whose subject DN text equals
	                // the current issuer DN text; the match is by name only.
	                for (int k = 0; k < keyStoreManager.structCertificate.size(); k++){
	                	parentCert = ((StructureCertificates)keyStoreManager.structCertificate.elementAt(k)).getCertificate();
	                    X509Certificate cactmp = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(parentCert.getEncoded()));
	                    if (cacert.getIssuerDN().getName().equals(cactmp.getSubjectDN().getName())){	                    	
	                        certChain.add(cactmp);
	                        cacert = cactmp;
	                        issuerFound = true;
	                        break;
	                    }
	                }
	                // Fin de la cadena: certificado raiz o emisor no disponible en el almacen
	                if (!issuerFound || cacert.getIssuerDN().getName().equals(cacert.getSubjectDN().getName())){
	                    certsInChain = false;
	                }
	            }
			}            
        }
        catch(CertificateException e){
        	e.printStackTrace();
        }
        
        return certChain;
    }
    
    /**
     * Parseamos los parametros de una url
     * @param query String
     * @return HashMap
     */
    private static HashMap g(String query){
    	q.writeTrace(20, "Entrando en parseParams.");
    	
		HashMap params = new HashMap();
		
		// Splits on "&" and then on the first "=" only, so "a=1=2" gives a the value "1=2". Names
		// and values are URL-decoded as UTF-8, and a repeated name keeps its last value.
		String[] pairs = query.split("&");
		for (int i=0; i < pairs.length; i++){
			String[] pair = pairs[i].split("=", 2);					
			params.put(java.net.URLDecoder.decode(pair[0], java.nio.charset.StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair[1], java.nio.charset.StandardCharsets.UTF_8));
			
			q.writeTrace(20, "Añadido parametro " + pair[0]);
		}
		
		q.writeTrace(20, "Saliendo de parseParams.");
		
		return params;
	}
    
    /**
     * Parseamos los parametros de una url como parametros multipart
     * @param query String
     * @return HashMap
     */
    private static HashMap h(String query){
    	q.writeTrace(20, "Entrando en parseMultiParams.");
    	
    	HashMap params = new HashMap();
			
		String[] pairs = query.split("&");
		for (int i=0; i < pairs.length; i++){
			String[] pair = pairs[i].split("=", 2);					
			// Same parsing as g, but each value is wrapped as a string multipart parameter.
			params.put(java.net.URLDecoder.decode(pair[0], java.nio.charset.StandardCharsets.UTF_8), new MultipartParamData(MultipartParamData.STRING_TYPE, java.net.URLDecoder.decode(pair[1], java.nio.charset.StandardCharsets.UTF_8)));
			
			q.writeTrace(20, "Añadido parametro " + pair[0]);
		}
		
		q.writeTrace(20, "Saliendo de parseMultiParams.");
		
		return params;
	}

	/**
	 * Indicamos si se muestra la ventana grafica de progreso
	 * @return boolean
	 */
	public static boolean isGraphicProgressFrameEnabled() {
		// Set from GRAPHIC_INSTALLATION at construction and changeable through the setter. It is
		// static, so it applies to every instance.
		return c;
	}

	/**
	 * Configuramos si se muestra la ventana grafica de progreso
	 * @param graphicProgressFrameEnabled boolean
	 */
	public static void setGraphicProgressFrameEnabled(
			boolean graphicProgressFrameEnabled) {
		WebSignerCore.c = graphicProgressFrameEnabled;
	}

    /**
	 * Obtenemos la estructura StructureCertificates para ser utilizada en la firma
	 * @param wssi WSSignInfo
	 * @return StructureCertificates
	 * @exception Exception
	 */
	public StructureCertificates getStructureCertificates(WSSignInfo wssi)
    	throws Exception{
		// Issuer and serial take precedence when both are non-empty, and the serial is
		// hexadecimal. Otherwise the key store index from getCertSeleccionado() is used.
		StructureCertificates sc = null;
		
		// Certificado seleccionado...
		if(wssi.getIssuer() != null && !"".equals(wssi.getIssuer())
				&& wssi.getSerialNumber() != null && !"".equals(wssi.getSerialNumber())){
			String issuerTokenizer = wssi.getIssuer();
			BigInteger serialNumber = null;
			
			serialNumber = new BigInteger(wssi.getSerialNumber(), 16);
			
			sc = keyStoreManager.getStructure(issuerTokenizer, serialNumber);
		}
		else{
			int certSeleccionado = wssi.getCertSeleccionado();
			
			sc = keyStoreManager.getStructure(certSeleccionado);
		}
		
		return sc;
	}
	
    /**
     * Creamos un archivo temporal que borraremos al terminar al ejecucion.
	 * @param data String
	 * @return String
	 * @throws Exception
	 */
	public String createTemFile(String data)
	    	throws Exception{
		
		// Si no tenemos acceso local denegamos....		
		if (!isAllowLocalAccessEnabled()){
			q.writeTrace(10, Util.LOCAL_ACCESS_DENIED);
			throw new Exception(Util.LOCAL_ACCESS_DENIED);
		}
		
		File localFile = File.createTempFile("tempData", "tmp");
		localFile.deleteOnExit();
		
		return localFile.getAbsolutePath();
	}
	
	/**
	 * Obtenemos la codificación
	 * @param wssi WSSignInfo
	 * @param inputData String
	 * @return String
	 */
	private static String a(WSSignInfo wssi, String inputData){
		// The requested encoding, or "UTF-8" when none is set, is passed to Util.getEncoding
		// together with the signed text; callers use its result as the charset for getBytes.
		String encoding = "";
		
		if(wssi.getEncoding() != null && !"".equals(wssi.getEncoding())){
			encoding = Util.getEncoding(inputData, wssi.getEncoding());
		}
		else{
			encoding = Util.getEncoding(inputData, "UTF-8");
		}
		
		return encoding;
	}
	
	/**
	 * Obtenemos el tipo de firma a partir de la firma
	 * @param sSignatureInBase64
	 * @return String
	 */
	public String getSignatureType(String sSignatureInBase64){
		q.writeTrace(20, "Entrando en " + "getSignatureType (String sSignatureInBase64)");
		// Logs only the length, or the null or empty value itself.
		q.writeTrace(20, "SignatureInBase64(length): " + ((sSignatureInBase64 == null || sSignatureInBase64.equals(""))? sSignatureInBase64 : sSignatureInBase64.length()));
		
		String sSignatureType = SignatureType.getSignatureType(sSignatureInBase64);		
		
		q.writeTrace(20, "SignatureType: " + sSignatureType);
		q.writeTrace(20, "Saliendo de " + "getSignatureType (String sSignatureInBase64)");
		
		return sSignatureType;
	}

}
