package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para verificar una firma.
 */
public class WSPKCS7VerifyInfo extends WSVerifyInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSPKCS7VerifyInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por defecto.
	 */
	public WSPKCS7VerifyInfo() {
		// Type 1 matches the PKCS#7 sign and cipher beans.
		setTipo(Integer.parseInt("1"));
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		// The header is logged before the inherited verify fields.
		log.writeTrace(20, "\tWSPKCS7VerifyInfo parameters");
		super.print();
	}
	
}
