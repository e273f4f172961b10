package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para cifrar correctamente.
 */
public class WSPKCS7CipherInfo extends WSCipherInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSPKCS7CipherInfo.class);
	
   /** Objeto para DES algorithm. */
   public static final String SCA_DES_algorithm = "1.3.14.3.2.7";
	
   /** Objeto para 3DES algorithm. */
   public static final String SCA_3DES_algorithm = "1.2.840.113549.3.7";
	
   /** Objeto para RC2 algorithm. */
   public static final String SCA_RC2_algorithm = "1.2.840.113549.3.2";
	
   /** Objeto para RC4 algorithm. */
   public static final String SCA_RC4_algorithm = "1.2.840.113549.3.4";
	
   /** Objeto para RC5 algorithm. */
   public static final String SCA_RC5_algorithm = "1.2.840.113549.3.9";
   
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por defecto.
	 */
	public WSPKCS7CipherInfo() {
		// Parsing the literal "1" gives type 1. This is the only field set here; the others keep
		// the nulls from the protected superclass constructor.
		setTipo(Integer.parseInt("1"));
	}
	
	/**
	 * Escribe los parametros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSPKCS7CipherInfo parameters");
		// The subclass header is logged before the inherited cipher fields.
		super.print();
	}
}
