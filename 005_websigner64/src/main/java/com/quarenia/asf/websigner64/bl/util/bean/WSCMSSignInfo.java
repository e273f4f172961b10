package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para firmar en CMS.
 */
public class WSCMSSignInfo extends WSSignInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCMSSignInfo.class);
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor por defecto.
	 */
	public WSCMSSignInfo() {
		setTipo(Integer.parseInt("3"));
	}

	/**
	 * Escribe los parametros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSCMSSignInfo parameters");
		super.print();
	}
}
