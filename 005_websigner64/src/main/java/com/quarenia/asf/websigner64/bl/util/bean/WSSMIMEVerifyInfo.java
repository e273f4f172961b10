package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para verificar una firma S/MIME.
 */
public class WSSMIMEVerifyInfo extends WSCMSVerifyInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSSMIMEVerifyInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por defecto.
	 */
	public WSSMIMEVerifyInfo() {
		// Type 3, unlike the 4 set by WSSMIMESignInfo.
		setTipo(Integer.parseInt("3"));
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		// The header is logged before the inherited CMS verify fields.
		log.writeTrace(20, "\tWSSMIMEVerifyInfo parameters");
		super.print();
	}
	
}
