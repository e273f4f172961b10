package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos necesarios para cifrar en CMS.
 */
public class WSCMSCipherInfo extends WSCipherInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCMSCipherInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** Identificacion del destinatario: "1" emisor y numero de serie, "2" identificador de clave (SKI). */
	private String idCert = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSCMSCipherInfo() {
		setTipo(Integer.parseInt("3"));
	}
	
	/**
	 * Devuelve el valor del campo idCert.
	 * @return el valor del campo idCert.
	 */
	public String getIdCert() {
		return idCert;
	}
	
	/**
	 * Establece el valor del campo idCert.
	 * @param idCert el nuevo valor para el campo idCert.
	 */
	public void setIdCert(String idCert) {
		this.idCert = idCert;
	}
	
	/**
	 * Escribe los parametros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSCMSCipherInfo parameters");
		super.print();
		log.writeTrace(20, "\tgetIdCert: " + this.getIdCert());
	}
}
