package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos del content Hints de una firma.
 */
public class WSContentHintsInfo {
	
	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSContentHintsInfo.class);
	
   /** Objeto para ContentHints. Define a que contenidos se lo vamos a aplicar */
   public static final String ID_AA_ETS_CONTENT_HINTS = "1.2.840.113549.1.9.16.2.4";
       
   /** Tipo de contenido contentHint */
   private String contentHintsContentTypeOID = null;
	
   /** Descripci&oacute;n del tipo de contenido contentHint */
   private String contentHintsContentDescription = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSContentHintsInfo() {
		// Both values stay null until set. print then writes "null" for them.
		contentHintsContentTypeOID = null;
		contentHintsContentDescription = null;
	}
	
   /**
    * Devuelve el valor del campo contentHintsContentTypeOID.
    * @return El valor del campo contentHintsContentTypeOID.
    */
   public String getContentHintsContentTypeOID() {
      return contentHintsContentTypeOID;
   }

   /**
    * Establece el valor del campo contentHintsContentTypeOID.
    * @param contentHintsContentTypeOID el nuevo valor para el campo contentHintsContentTypeOID.
    */
   public void setContentHintsContentTypeOID(String contentHintsContentTypeOID) {
      // Stored as given, with no check that the string is a well-formed OID.
      this.contentHintsContentTypeOID = contentHintsContentTypeOID;
   }

   /**
    * Devuelve el valor del campo contentHintsContentDescription.
    * @return El valor del campo contentHintsContentDescription.
    */
   public String getContentHintsContentDescription() {
      return contentHintsContentDescription;
   }

   /**
    * Establece el valor del campo contentHintsContentDescription.
    * @param contentHintsContentDescription el nuevo valor para el campo contentHintsContentDescription.
    */
   public void setContentHintsContentDescription(String contentHintsContentDescription) {
      this.contentHintsContentDescription = contentHintsContentDescription;
   }
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		// The OID and the description are written in full.
		log.writeTrace(20, "\tWSContentHintsInfo parameters");
		log.writeTrace(20, "\tgetContentHintsContentTypeOID: " + this.getContentHintsContentTypeOID());
		log.writeTrace(20, "\tgetContentHintsContentDescription: " + this.getContentHintsContentDescription());
	}
	
}
