/*
 * Extends WSCipherInfo with XML encryption options: ids to replace, and a flag for encrypting only
 * the content. It also sets type code 6 and declares one dotted algorithm identifier constant.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXMLCipherInfo extends WSCipherInfo{
	
	//logs
	private static Log log = UtilLogs.getLog( WSXMLCipherInfo.class );

	private static final long serialVersionUID = 1L;



	public final static String SCA_3DES_algorithm	= "1.2.840.113549.3.7" ;
	
	
	/********************************************************************************************
	 * Constructor.
	 * Valores por defecto.
	 ********************************************************************************************
	 */
	public WSXMLCipherInfo () 
	{
		super();
		setTipo(new Integer ("6"));
		// The field initializers below run right after super(), wherever they sit in the class, so
		// these assignments run after them and set the same defaults again.
		this.idsToReplace = null;
		this.encryptOnlyContent = false;
	}


	private String[] idsToReplace = null;
	private boolean encryptOnlyContent = false;

	/**
	 * Getters y Setters
	 */
	
	
	public String[] getIdsToReplace( ){
			return idsToReplace;
	}

	public void setIdsToReplace( String[] idsToReplace ) {
		this.idsToReplace = idsToReplace;}

	public boolean isEncryptOnlyContent( ){
		return encryptOnlyContent;}

	/**
	 * Indica si se ha de cifrar solamente el contenido.
	 * 
	 * @param encryptOnlyContent
	 */
	public void setEncryptOnlyContent( boolean encryptOnlyContent ) {
		this.encryptOnlyContent = encryptOnlyContent;}

	@Override
	public void print(){
		log.writeTrace(20, "\tWSXMLCipherInfo parameters");
		super.print();
		// Logs only whether ids are present, not the ids themselves.
		log.writeTrace(20, "\tgetIdsToReplace != null: " + (this.getIdsToReplace() != null));
		log.writeTrace(20, "\tisEncryptOnlyContent: " + this.isEncryptOnlyContent());
	}
}
