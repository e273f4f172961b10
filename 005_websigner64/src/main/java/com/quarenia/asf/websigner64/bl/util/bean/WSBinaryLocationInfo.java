package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con el lugar de la firma (atributo signer-location de CAdES/PAdES:
 * pa&iacute;s, localidad y hasta seis l&iacute;neas de direcci&oacute;n postal).
 */
public class WSBinaryLocationInfo {
	
	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSBinaryLocationInfo.class);
	
	/** Pa&iacute;s. */
	private String countryName = null;
	
	/** Localidad. */
	private String localityName = null;
	
	/** L&iacute;nea 1 de la direcci&oacute;n postal. */
	private String postalAddress1 = null;
	
	/** L&iacute;nea 2 de la direcci&oacute;n postal. */
	private String postalAddress2 = null;
	
	/** L&iacute;nea 3 de la direcci&oacute;n postal. */
	private String postalAddress3 = null;
	
	/** L&iacute;nea 4 de la direcci&oacute;n postal. */
	private String postalAddress4 = null;
	
	/** L&iacute;nea 5 de la direcci&oacute;n postal. */
	private String postalAddress5 = null;
	
	/** L&iacute;nea 6 de la direcci&oacute;n postal. */
	private String postalAddress6 = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSBinaryLocationInfo() {
		countryName = null;
		localityName = null;
		postalAddress1 = null;
		postalAddress2 = null;
		postalAddress3 = null;
		postalAddress4 = null;
		postalAddress5 = null;
		postalAddress6 = null;
	}
	
	/**
	 * Devuelve el valor del campo countryName.
	 * @return el valor del campo countryName.
	 */
	public String getCountryName() {
		return countryName;
	}
	
	/**
	 * Establece el valor del campo countryName.
	 * @param countryName el nuevo valor para el campo countryName.
	 */
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	
	/**
	 * Devuelve el valor del campo localityName.
	 * @return el valor del campo localityName.
	 */
	public String getLocalityName() {
		return localityName;
	}
	
	/**
	 * Establece el valor del campo localityName.
	 * @param localityName el nuevo valor para el campo localityName.
	 */
	public void setLocalityName(String localityName) {
		this.localityName = localityName;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress1.
	 * @return el valor del campo postalAddress1.
	 */
	public String getPostalAddress1() {
		return postalAddress1;
	}
	
	/**
	 * Establece el valor del campo postalAddress1.
	 * @param postalAddress1 el nuevo valor para el campo postalAddress1.
	 */
	public void setPostalAddress1(String postalAddress1) {
		this.postalAddress1 = postalAddress1;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress2.
	 * @return el valor del campo postalAddress2.
	 */
	public String getPostalAddress2() {
		return postalAddress2;
	}
	
	/**
	 * Establece el valor del campo postalAddress2.
	 * @param postalAddress2 el nuevo valor para el campo postalAddress2.
	 */
	public void setPostalAddress2(String postalAddress2) {
		this.postalAddress2 = postalAddress2;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress3.
	 * @return el valor del campo postalAddress3.
	 */
	public String getPostalAddress3() {
		return postalAddress3;
	}
	
	/**
	 * Establece el valor del campo postalAddress3.
	 * @param postalAddress3 el nuevo valor para el campo postalAddress3.
	 */
	public void setPostalAddress3(String postalAddress3) {
		this.postalAddress3 = postalAddress3;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress4.
	 * @return el valor del campo postalAddress4.
	 */
	public String getPostalAddress4() {
		return postalAddress4;
	}
	
	/**
	 * Establece el valor del campo postalAddress4.
	 * @param postalAddress4 el nuevo valor para el campo postalAddress4.
	 */
	public void setPostalAddress4(String postalAddress4) {
		this.postalAddress4 = postalAddress4;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress5.
	 * @return el valor del campo postalAddress5.
	 */
	public String getPostalAddress5() {
		return postalAddress5;
	}
	
	/**
	 * Establece el valor del campo postalAddress5.
	 * @param postalAddress5 el nuevo valor para el campo postalAddress5.
	 */
	public void setPostalAddress5(String postalAddress5) {
		this.postalAddress5 = postalAddress5;
	}
	
	/**
	 * Devuelve el valor del campo postalAddress6.
	 * @return el valor del campo postalAddress6.
	 */
	public String getPostalAddress6() {
		return postalAddress6;
	}
	
	/**
	 * Establece el valor del campo postalAddress6.
	 * @param postalAddress6 el nuevo valor para el campo postalAddress6.
	 */
	public void setPostalAddress6(String postalAddress6) {
		this.postalAddress6 = postalAddress6;
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSBinaryLocationInfo parameters");
		log.writeTrace(20, "\tgetCountryName: " + this.getCountryName());
		log.writeTrace(20, "\tgetLocalityName: " + this.getLocalityName());
		log.writeTrace(20, "\tgetPostalAddress1: " + this.getPostalAddress1());
		log.writeTrace(20, "\tgetPostalAddress2: " + this.getPostalAddress2());
		log.writeTrace(20, "\tgetPostalAddress3: " + this.getPostalAddress3());
		log.writeTrace(20, "\tgetPostalAddress4: " + this.getPostalAddress4());
		log.writeTrace(20, "\tgetPostalAddress5: " + this.getPostalAddress5());
		log.writeTrace(20, "\tgetPostalAddress6: " + this.getPostalAddress6());
	}
}
