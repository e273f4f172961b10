package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para verificar una firma CMS.
 */
public class WSCMSVerifyInfo extends WSVerifyInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCMSVerifyInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por defecto.
	 */
	public WSCMSVerifyInfo() {
		setTipo(Integer.parseInt("3"));
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSCMSVerifyInfo parameters");
		super.print();
	}
	
}
