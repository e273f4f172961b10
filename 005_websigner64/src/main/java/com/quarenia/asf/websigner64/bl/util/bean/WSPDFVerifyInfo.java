package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para verificar una firma.
 */
public class WSPDFVerifyInfo extends WSVerifyInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSPDFVerifyInfo.class);

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param type tipo de firma, como cadena num&eacute;rica.
	 */
	public WSPDFVerifyInfo(String type) {
		// Integer.parseInt throws NumberFormatException for a null or non-numeric type string.
		setTipo(Integer.parseInt(type));
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSPDFVerifyInfo parameters");
		// The header comes first, so the inherited lines that follow belong to this bean.
		super.print();
	}
	
}
