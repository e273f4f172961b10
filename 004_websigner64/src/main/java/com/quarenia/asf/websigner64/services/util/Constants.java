/*
 * Holds the shared constants of the signing component: result codes, algorithm OIDs, parameter
 * keys, module JAR names, class names held as text and dialog titles, plus per-user paths computed
 * once when the class is initialised. Static initialisation runs in textual order. First os is set
 * to null, then the static block sets it from the os.name property. Then the path fields read it
 * through getOS and combine it with getVersion(VERSION). The derived paths are plain
 * concatenations made at class load, so later writes to SAFE_MODE or WEBSIGNER_USER_HOME do not
 * change paths already built from them.
 */
package com.quarenia.asf.websigner64.services.util;

import java.io.File;

/**
 * Every member is static. The final String and int fields with literal values are compile-time
 * constants, so code that uses them keeps the inlined value until that code is recompiled.
 */
public class Constants {

	/**
	 * This is the full four-part version. User folder names use only its first two parts through
	 * getVersion, giving 6.4, while the log file name uses all four.
	 */
	public static final String VERSION = "6.4.0.4";

	public static final String WEBSIGNER_PACKAGE_XY = "64";

	/**
	 * This must stay declared above the static block. Its null initialiser runs first and the
	 * block then overwrites it; declared after the block, it would reset the detected OS to null.
	 */
	private static String os = null;

	// The OS must be detected before the user paths below are built.
	static {

		// The property is read only once, during class initialisation, so the detected OS cannot
		// change for the life of the class.
		String s;

		// Matches on the lowercased os.name and checks "win" before "mac". Any name containing
		// neither, not only Linux, falls to LINUX_OS. The OS constants can be read here although
		// declared further down, because constant variables are set before static initialisers
		// run.
		if ((((s = System.getProperty("os.name"))).toLowerCase().indexOf("win")) != -1) {
			Constants.os = Constants.WINDOWS_OS;
		}
		else if ((s.toLowerCase().indexOf("mac")) != -1) {
			Constants.os = Constants.MAC_OS;
		}
		else {
			Constants.os = Constants.LINUX_OS;
		}

	}
        
	/**
	 * This is read only once, when WEBSIGNER_USER_HOME is built during class initialisation.
	 * Setting it afterwards leaves the home path unchanged.
	 */
	public static boolean SAFE_MODE = false;

	/**
	 * This is not final, so it can be reassigned at run time. Any reader sees whatever value it
	 * holds at the moment of reading.
	 */
	public static String WEBSIGNER_LOG_GENERATOR_CLASS_NAME = "selnezo.libs.com.quarenia.tbsutil.logs.WebSignerLogGeneratorImpl";

	public static final String USER_HOME = System.getProperty("user.home");

	/**
	 * On LINUX_OS the folder gets a leading dot, for example /home/u/.WebSigner. Windows and Mac
	 * use WebSigner without the dot.
	 */
	public static final String USER_HOME_WITHOUT_VERSION =
		(getOS() != null && getOS().equals(Constants.LINUX_OS))?
			USER_HOME + File.separator + ".WebSigner" : USER_HOME + File.separator + "WebSigner";

	/**
	 * The path ends with a separator so the fields below can append names directly. For example,
	 * with home /home/u on Linux it is /home/u/.WebSigner/6.4/, or
	 * /home/u/.WebSigner/6.4_SecureMode/ when SAFE_MODE is already true at class load.
	 */
	public static String WEBSIGNER_USER_HOME = (SAFE_MODE)
			? USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion(VERSION) + "_SecureMode" + File.separator
			: USER_HOME_WITHOUT_VERSION + File.separator + Constants.getVersion(VERSION) + File.separator;

	/**
	 * This is built from WEBSIGNER_USER_HOME as it stood at class load. Reassigning that field
	 * later moves neither this folder nor the log file.
	 */
	public static String WEBSIGNER_USER_SYSTEMLIBS = WEBSIGNER_USER_HOME + "SystemLibs";

	public static String WEBSIGNER_USER_LOGS =
			WEBSIGNER_USER_HOME + "logs" + File.separator + "Log_Websigner_" + Constants.VERSION + ".txt";

	/**
	 * Constant <code>VERIFY_OK=0</code>
	 */
	public static final int VERIFY_OK = 0;
	/**
	 * Constant
	 * <code>VERIFY_BAD_SIGNATURE=-1</code>
	 */
	public static final int VERIFY_BAD_SIGNATURE = -1;
	/**
	 * Constant
	 * <code>VERIFY_BAD_CERT_CHAIN=-2</code>
	 */
	public static final int VERIFY_BAD_CERT_CHAIN = -2;
	/**
	 * Constant
	 * <code>VERIFY_BAD_SIGNATURE_AND_CERT=-3</code>
	 */
	public static final int VERIFY_BAD_SIGNATURE_AND_CERT = -3;
	/**
	 * Constant
	 * <code>VERIFY_ALGORITHM_NOT_DEFINED=-4</code>
	 */
	public static final int VERIFY_ALGORITHM_NOT_DEFINED = -4;
	/**
	 * Constant
	 * <code>CERTIFICATE_NOT_FOUND=-5</code>
	 */
	public static final int CERTIFICATE_NOT_FOUND = -5;

	/**
	 * Constant
	 * <code>VERIFY_BAD_INTEGRITY=-6</code>
	 */
	public static final int VERIFY_BAD_INTEGRITY = -6;

	/**
	 * Constant
	 * <code>VERIFY_BAD_CERT_USAGE=7</code>
	 */
	public static final int VERIFY_BAD_CERT_USAGE = 7;

	/**
	 * Constant
	 * <code>VERIFY_INVALID_CERT_ISSUER_ENCODING=8</code>
	 */
	public static final int VERIFY_INVALID_CERT_ISSUER_ENCODING = 8;

	/**
	 * Constant
	 * <code>VERIFY_BAD_CERT_VALIDITY=2</code>
	 */
	public static final int VERIFY_BAD_CERT_VALIDITY = 2;

	/**
	 * Constant
	 * <code>INVALID_SIGNATURE_FORMAT=-6</code>
	 */
	public static final int INVALID_SIGNATURE_FORMAT = -6;

	/**
	 * Constant
	 * <code>DECRYPT_OK=-10</code>
	 */
	public static final int DECRYPT_OK = -10;
	/**
	 * Constant
	 * <code>DESTINATARY_NOT_FOUND=-11</code>
	 */
	public static final int DESTINATARY_NOT_FOUND = -11;
	/**
	 * Constant
	 * <code>DECRYPT_FORMAT_ERROR=-12</code>
	 */
	public static final int DECRYPT_FORMAT_ERROR = -12;
	/**
	 * Constant
	 * <code>DECRYPT_KEY_ERROR=-13</code>
	 */
	public static final int DECRYPT_KEY_ERROR = -13;

	/**
	 * These are ways of identifying a certificate. Their values "1" and "2" also appear among the
	 * format codes below, so a value only has meaning together with the parameter it is passed in.
	 */
	public static final String PARAMETER_ISSUER_AND_SERIAL_NUMBER = "1";
	public static final String PARAMETER_SUBJECT_KEY_IDENTIFIER = "2";

	/**
	 * Dotted OIDs of the named digest algorithms, kept as strings.
	 */
	public static final String PARAMETER_SHA1 = "1.3.14.3.2.26";
	public static final String PARAMETER_SHA256 = "2.16.840.1.101.3.4.2.1";
	public static final String PARAMETER_SHA512 = "2.16.840.1.101.3.4.2.3";
	public static final String PARAMETER_MD2 = "1.2.840.113549.2.2";
	public static final String PARAMETER_MD5 = "1.2.840.113549.2.5";

	/**
	 * Constant <code>PARAMETER_PKCS7="1"</code>
	 */

	public static final String PARAMETER_PKCS7 = "1";

	/**
	 * Constant <code>PARAMETER_XML="2"</code>
	 */
	public static final String PARAMETER_XML = "2";

	/**
	 * Constant <code>PARAMETER_CMS="3"</code>
	 */
	public static final String PARAMETER_CMS = "3";

	/**
	 * Constant <code>PARAMETER_SMIME="4"</code>
	 */
	public static final String PARAMETER_SMIME = "4";

	/**
	 * Constant <code>PARAMETER_XADES="5"</code>
	 */
	public static final String PARAMETER_XADES = "5";

	/**
	 * Constant <code>PARAMETER_XMLENC="6"</code>
	 */
	public static final String PARAMETER_XMLENC = "6";

	/**
	 * Constant <code>PARAMETER_CADES="7"</code>
	 */
	public static final String PARAMETER_CADES = "7";

	/**
	 * Constant <code>PARAMETER_PDF="8"</code>
	 */
	public static final String PARAMETER_PDF = "8";

	/**
	 * Constant <code>PARAMETER_PADES="9"</code>
	 */
	public static final String PARAMETER_PADES = "9";

	/**
	 * Constant <code>PARAMETER_XADES_1_3_2="10"</code>
	 */
	public static final String PARAMETER_XADES_1_3_2 = "10";

	/**
	 * Constants to obtain parameter values.
	 */

	public static final String PARAM_BINARYSIGN_JAR = "BINARYSIGNJAR";
	public static final String PARAM_XMLSIGN_JAR = "XMLSIGNJAR";
	public static final String PARAM_PDFSIGN_JAR = "PDFSIGNJAR";

	public static final String PARAM_BINARYCIPHER_JAR = "BINARYCIPHERJAR";
	public static final String PARAM_XMLCIPHER_JAR = "XMLCIPHERJAR";

	/**
	 * Keys for the parameters that control loading external PKCS#11 modules on macOS.
	 */
	public static final String PARAM_LOAD_MACOS_EXTERNAL_PKCS11 = "LOAD_MACOS_EXTERNAL_PKCS11";
	public static final String PARAM_MACOS_EXTERNAL_PKCS11_NAMES = "MACOS_EXTERNAL_PKCS11_NAMES";
	public static final String PARAM_MACOS_EXTERNAL_PKCS11_LIBPATHS = "MACOS_EXTERNAL_PKCS11_LIBPATHS";

	/**
	 * Constants to name JAR modules.
	 */

	public static final String BINARYSIGN_JAR_NAME = "ws64_BinarySign.jar";
	public static final String XMLSIGN_JAR_NAME = "ws64_XMLSign.jar";
	public static final String PDFSIGN_JAR_NAME = "ws64_PDFSign.jar";
    public static final String MAIL_JAR_NAME = "ws64_mail.jar";
    public static final String ACTIVATION_JAR_NAME = "ws64_activation.jar";

	/**
	 * File names of the cipher modules, matching the cipher JAR parameter keys above.
	 */
	public static final String BINARYCIPHER_JAR_NAME = "ws64_BinaryCipher.jar";
	public static final String XMLCIPHER_JAR_NAME = "ws64_XMLCipher.jar";

	public static final String EASYCERT_JAR_NAME = "ws64_Easycert.jar";

	public static final String BINARYSTATICS_JAR_NAME = "ws64_Clases_estaticas_binario.jar";
	public static final String XMLSTATICS_JAR_NAME = "ws64_Clases_estaticas_xml.jar";
	public static final String STATICS_JAR_NAME = "ws64_Clases_estaticas.jar";

	public static final String TBSCRYPTO_JAR_NAME = "ws64_tbscrypto.jar";

	public static final String CAPIPROV_JAR_NAME = "ws64_CAPIProv.jar";
	public static final String BOUNCYCASTLE_JAR_NAME = "ws64_bcprov-jdk14-139.jar";

	public static final String TBSUTIL_JAR_NAME = "ws64_tbs_util.jar";

	public static final String WEBSIGNERUTIL_JAR_NAME = "ws64_Util.jar";

	public static final String WEBSIGNERGRAPHIC_JAR_NAME = "ws64_Graphic.jar";

	public static final String WEBSIGNERNOGRAPHIC_JAR_NAME = "ws64_NoGraphic.jar";

	public static final String CERTIFICATEINFOEXTRACTION_JAR_NAME = "tbs_certificate_info_extraction.jar";

    public static final String WEBSIGNERAPPLET_JAR_NAME = "ws64_Applet.jar";

	public static final String WEBSIGNERDATA_JAR_NAME = "ws64_Data.jar";

	public static final String WEBSIGNERTHEME_JAR_NAME = "ws64_Theme.jar";

	/**
	 * Constants to components params.
	 */

	public static final String ID_AA_SIGNINGCERTIFICATE = "1.2.840.113549.1.9.16.2.12";
	/**
	 * Signed-attribute OIDs under the arc 1.2.840.113549.1.9.16, used for advanced signatures.
	 * ID_AA_ETS_ROLE instead uses the X.500 attribute arc 2.5.4.
	 */
	public static final String ID_AA_ETS_SIGPOLICYID = "1.2.840.113549.1.9.16.2.15";
	public static final String ID_AA_ETS_SPURI = "1.2.840.113549.1.9.16.5.1";
	public static final String ID_AA_ETS_ROLE = "2.5.4.72";

	/**
	 * The load-mode key and its mode values, grouped with the status strings that follow.
	 */
	public static final String PARAM_TYPE = "loadType";
	public static final String ONLY_TEST = "ONLY_TEST";
	public static final String TEST_AND_INSTALL = "TEST_AND_INSTALL";
	public static final String FULL_INIT = "FULL_INIT";

	public static final String COMPONENT_NOT_INSTALLED = "COMPONENT_NOT_INSTALLED";
	public static final String OLDER_MIN_VERSION_DETECTED = "OLDER_MIN_VERSION_DETECTED";

	public static final String SUCCESSFULL_TEST = "SUCCESSFULL_TEST";
	public static final String SUCCESSFULL_TEST_AND_INITIALIZATION = "SUCCESSFULL_TEST_AND_INITIALIZATION";

	/**
	 * Constants parameters to obtain configuration values.
	 */

	public static final String PARAM_KEYSTORETYPE = "PARAM_KEYSTORETYPE";
	/**
	 * These are key names, not values. Each string is what gets looked up to fetch the matching
	 * configuration entry.
	 */
	public static final String PARAM_CODEBASE = "CODEBASE";
	public static final String PARAM_EXTERNAL_NATIVE_LIBS_BLACK_LIST = "EXTERNAL_NATIVE_LIBS_BLACK_LIST";
	public static final String PARAM_GRAPHIC_INSTALLATION = "GRAPHIC_INSTALLATION";
	public static final String PARAM_GRAPHIC_PROGRESS_FRAME = "GRAPHIC_PROGRESS_FRAME";
	public static final String PARAM_NAVIGATOR = "NAVIGATORINFO";
	public static final String PARAM_WINDOW_TITLE = "ProfileWinTitle";
	public static final String PARAM_LOG_TYPE = "LogType";
	public static final String PARAM_MAIN_EXECUTION = "mainExecution";
	public static final String PARAM_LOG_LEVEL = "LogLevel";
	public static final String ALTERNATIVE_USER_PATH_UNIX = "ALTERNATIVE_USER_PATH_UNIX";
	public static final String ALTERNATIVE_USER_PATH_WIN = "ALTERNATIVE_USER_PATH_WIN";
	public static final String ALTERNATIVE_USER_PATH_MACOS = "ALTERNATIVE_USER_PATH_MACOS";
	public static final String PARAM_LANG = "LANGUAGE"; 

	public static final String OUT_JAVA = "Java";
	public static final String OUT_MS = "Ms";
	public static final String OUT_MS_SP3 = "MsSP3";
	public static final String OUT_DEFAULT = "Default";

	/**
	 * Constants types certificates
	 */
	public static final String PRI = "PRI";
	public static final String PUB = "PUB";
	public static final String ALL = "ALL";
	public static final String ALL_WITH_CAS = "ALLWITHCAS";
	public static final String CAS = "CAS";

	/**
	 * Constants to init components.
	 */

	public static final String XML_CIPHER_PATH = "com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher";
	/**
	 * Fully qualified class names kept as text, so this class has no compile-time dependency on
	 * the cipher, signer and Easycert implementations.
	 */
	public static final String EASYCERT_PATH = "com.quarenia.asf.websigner64.bl.easycert.EasycertServices";
	public static final String PKCS7_CIPHER_PATH = "com.quarenia.asf.websigner64.bl.cipher.binary.PKCS7Cipher";
	public static final String CMS_CIPHER_PATH = "com.quarenia.asf.websigner64.bl.cipher.binary.CMSCipher";
	public static final String XML_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.xml.XMLDSignSigner";
	public static final String XADES_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.xml.XAdESSigner";
	public static final String PKCS7_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.binary.PKCS7Signer";
	public static final String CMS_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.binary.CMSSigner";
	public static final String CADES_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.binary.CAdESSigner";
	public static final String SMIME_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.binary.SMIMESigner";
	public static final String PDF_SIGNER_PATH = "com.quarenia.asf.websigner64.bl.sign.pdf.PDFSigner";

	/**
	 * Unlike the names above, these point into the com.quarenia.asf.websigner package, not
	 * websigner64.
	 */
	public static final String WEBSIGNER_APPLET_PATH =
			"com.quarenia.asf.websigner.bl.core.WebSignerApplet";
	public static final String WEBSIGNER_SERVICES_PATH =
			"com.quarenia.asf.websigner.bl.core.WebSignerServices";

	/**
	 * Service operative systems.
	 */

	public static final String LINUX_OS = "LINUX_OS";
	/**
	 * These are the tags the static block stores in os. Detection depends on os.name, not on these
	 * texts, so they only need to stay distinct from each other.
	 */
	public static final String MAC_OS = "MAC_OS";
	public static final String WINDOWS_OS = "WINDOWS_OS";

	public static final int MAIN_INVOCATION = -1;

	/**
	 * Constants to choose files.
	 */

	public static final String GET_DOCUMENT_PATH_TITLE_TO_SIGN = "Choose document to sign";
	public static final String GET_DOCUMENT_PATH_TITLE_TO_CIPHER = "Choose document to cipher";
	public static final String GET_DOCUMENT_PATH_TITLE_TO_DECRIPT = "Choose document to decrypt";
	public static final String GET_DETACHED_DATA_DOCUMENT_PATH_TITLE = "Choose document with detached data";
	public static final String GET_SIGNED_DOCUMENT_PATH_TITLE = "Choose document with sign";

	public static final String SET_SIGNED_DOCUMENT_PATH_TITLE = "Choose document to save signed document";
	public static final String SET_CIPHER_DOCUMENT_PATH_TITLE = "Choose document to save ciphered document";
	public static final String SET_DECRYPT_DOCUMENT_PATH_TITLE = "Choose document to save decrypted document";

	/**
	 * Constants to XMLJAR
	 */

	public static final String LOAD_FULL_PLUGIN = "LOAD_FULL_PLUGIN";

	public static final String XMLJAR = "XMLJAR";
	public static final String XMLJAR_NAME = "FullASF_Plugin.jar";

	/**
	 * Constants to initialization option
	 */

	public static final String NO_GRAPHIC_IMPLEMENTATION_CLASS_NAME = "com.quarenia.asf.websigner64.nographic.WebSignerNoGraphicServicesImpl";
	/**
	 * Two implementation class names, one graphic and one non-graphic, kept as text like the
	 * component names above.
	 */
	public static final String GRAPHIC_IMPLEMENTATION_CLASS_NAME = "com.quarenia.asf.websigner64.graphic.WebSignerGraphicServicesImpl";

	/**
	 * The name is split across two literals. The concatenation of literals is still a compile-time
	 * constant.
	 */
	public static final String APPLET_INTEGRATION_WEBSIGNER_INITIALIZE_IMPLEMENTATION_CLASS_NAME = "com.quarenia.asf.websigner.bl" +
			".core.WebSignerApplet";
	public static final String DIRECT_INTEGRATION_WEBSIGNER_INITIALIZE_IMPLEMENTATION_CLASS_NAME = "com.quarenia.asf.websigner.bl" +
			".core.WebsignerServices";

	/**
	 * Constant detached data fetcher class name
	 */
	public static final String DETACHED_FECHER_CLASS_NAME =
			"com.quarenia.asf.websigner64.bl.sign.xml.util.fetchers.TBSConnectionXMLResourceFetcher";

	/**
	 * Constants cipher XML
	 */

	public static final String PARAMETER_UTF_8 = "UTF-8";
	public static final String PARAMETER_ISO_8859_1 = "ISO-8859-1";

	/**
	 * Certificate-inclusion levels as strings: none, the signing certificate only, or the full
	 * path.
	 */
	public static final String NOT_INCLUDE_CERTS = "0";
	public static final String INCLUDE_SIGNING_CERT = "1";
	public static final String INCLUDE_FULL_PATH = "2";

	/**
	 * Dotted OIDs of the named symmetric ciphers, kept as strings.
	 */
	public static final String PARAMETER_SCA_DES = "1.3.14.3.2.7";
	public static final String PARAMETER_SCA_3DES = "1.2.840.113549.3.7";
	public static final String PARAMETER_SCA_RC2 = "1.2.840.113549.3.2";
	public static final String PARAMETER_SCA_RC4 = "1.2.840.113549.3.4";
	public static final String PARAMETER_SCA_RC5 = "1.2.840.113549.3.9";

	/**
	 * Tags for browser and keystore sources.
	 */
	public static final String OPERA_S = "OPERA";
	public static final String IEXPLORER_S = "IEXPLORER";
	public static final String FIREFOX_S = "FIREFOX";
	public static final String CHROME_S = "CHROME";
	public static final String SAFARI_S = "SAFARI";
	public static final String PKCS11_S = "PKCS11";
	public static final String P12_S = "P12";
	public static final String JKS_S = "JKS";

	public static final String WS_SEPARATOR = ":::";

	/**
	 * Returns the tag set by the static block. It is never null once the class is initialised,
	 * since every branch of that block assigns one.
	 */
	public static String getOS() {
		return os;
	}

	public static String getVersion(String dotVersion){

		String[] part =  dotVersion.split("\\.");
		return part[0] + "." + part[1];

	}

}
