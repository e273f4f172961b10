package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para firmar correctamente.
 */
public class WSPKCS7SignInfo extends WSSignInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSPKCS7SignInfo.class);
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor por defecto.
	 */
	public WSPKCS7SignInfo() {
		// Type 1 is the same value used by the PKCS#7 cipher and verify beans.
		setTipo(Integer.parseInt("1"));			
	}

	/**
	 * Escribe los parametros a traza a modo de log.
	 */
	public void print() {
		// The header comes first, then the inherited sign fields.
		log.writeTrace(20, "\tWSPKCS7SignInfo parameters");
		super.print();
	}
}
