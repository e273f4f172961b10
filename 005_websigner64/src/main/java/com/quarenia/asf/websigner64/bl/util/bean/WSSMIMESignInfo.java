package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para firmar en S/MIME.
 */
public class WSSMIMESignInfo extends WSCMSSignInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSSMIMESignInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** outputFormat. */
	private String outputFormat;
	
	/**
	 * Constructor por defecto.
	 */
	public WSSMIMESignInfo() {
		// Type 4, unlike the 3 of WSSMIMEVerifyInfo. outputFormat is not set here and starts null.
		setTipo(Integer.parseInt("4"));
	}
	
	/**
	 * Devuelve el valor del campo outputFormat.
	 * @return el valor del campo outputFormat.
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Establece el valor del campo outputFormat.
	 * @param outputFormat el nuevo valor para el campo outputFormat.
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSSMIMESignInfo parameters");
		super.print();
		// outputFormat is logged after all inherited fields, and is written as "null" when unset.
		log.writeTrace(20, "\tgetOutputFormat: " + this.getOutputFormat());
	}
}
