/*
 * Holds the fixed values shared by the installer classes: a version string, the names of the JAR
 * files that make up the WebSigner package, operating-system labels, and integer status codes for
 * the state of an existing installation. Each JAR name is built when the class is initialized by
 * joining "ws", WEBSIGNER_PACKAGE_XY and a base name such as "_Core.jar", which gives
 * ws64_Core.jar. Changing the prefix therefore renames every entry at once.
 */
package com.quarenia.asf.websigner.installer;

/**
 * Clase que contiene las constantes usadas por el Instalador.
 * 
 * 
 */
public class Constants {
	
	/**
	 * Only WEBSIGNER_PACKAGE_XY, not this dotted string, goes into the JAR names, so changing this
	 * value alone leaves the file names unchanged.
	 */
	public static final String VERSION = "6.4.0.4";

	 /**
	  * Prefijo de version del paquete WebSigner usado en los nombres de los JARs
	  */
	 public static final String WEBSIGNER_PACKAGE_XY = "64";
	
	 /**
	  * Lista de nombres de JARs necesarios para el funcionamiento de WebSigner
	  */
	 public static final String[] extJarNames = {"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_BinaryCipher.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_BinarySign.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Graphic.jar", 
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_NoGraphic.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_PDFSign.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_XMLCipher.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_XMLSign.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Easycert.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Util.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Launcher.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Core.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_Theme.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_CAPIProv.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_activation.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_bcprov-jdk14-139.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_mail.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_tbs_certificate_info_extraction.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_tbs_util.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_tbsconnection.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_nativeconnection.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-httpclient-3.1.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-logging-1.0.4.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-codec-1.3.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_tbscrypto.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commoncomponent.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_xmlcomponent.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-jxpath-1.3.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-beanutils-1.8.3.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_commons-collections-3.2.1.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_xalan2.6.0.jar",
												"ws"+Constants.WEBSIGNER_PACKAGE_XY +"_xerces2.7.1.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_ASFXMLSec.jar", "ws"+Constants.WEBSIGNER_PACKAGE_XY +"_jaxb.jar"};
	
	
	
	/**
	 * Identificadores de sistemas operativos soportados
	 */
	public static final String WIN = "Windows";  
	/**
	 * These labels match the start of os.name values. InstallationFrame.abrirURL tests "Windows"
	 * and "Mac OS" with startsWith, but it uses its own literals rather than these constants.
	 */
	public static final String UNIX = "Unix";
	public static final String MAC_OS = "Mac OS";
    public static final String NOT_SUPPORTED = "Not Supported";
    
    /**
     * Identificaciones de versiones WebSigner
     */
    public static final int OLDER_VERSION_FOUND = -1;  
	/**
	 * WEBSIGNER_FOUND is zero and the other three codes are distinct negative numbers, so a sign
	 * test separates the found case from every problem case.
	 */
	public static final int WEBSIGNER_NOT_FOUND = -2;  
	public static final int WEBSIGNER_FOUND = 0;  
	public static final int INCOMPLETE_WEBSIGNER_FOUND = -3;  
}
