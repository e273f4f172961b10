package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para verificar una firma CAdES.
 * No extiende de WSCMSVerifyInfo: los verificadores distinguen CMS y CAdES por el tipo del bean.
 */
public class WSCADESVerifyInfo extends WSVerifyInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCADESVerifyInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por defecto.
	 */
	public WSCADESVerifyInfo() {
		setTipo(Integer.parseInt("7"));
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSCADESVerifyInfo parameters");
		super.print();
	}
	
}
