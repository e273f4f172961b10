package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.util.ArrayList;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos del commitment type de una firma.
 */
public class WSCommitmentInfo {
	
	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCommitmentInfo.class);
	
   /** Objeto para valor de tipo de compromiso. Identifica fuertemente el tipo de compromiso (created, approved...) PKCS#9 */
   public static final String ID_AA_ETS_COMMITMENT_TYPE = "1.2.840.113549.1.9.16.2.16";

   /** Proof of origin */
   public static final String ID_CTI_ETS_PROOFOFORIGIN =  "1.2.840.113549.1.9.16.6.1";
	
   /** Proof of receipt */
   public static final String ID_CTI_ETS_PROOFOFRECEIPT =  "1.2.840.113549.1.9.16.6.2";
	
   /** Proof of delivery */
   public static final String ID_CTI_ETS_PROOFOFDELIVERY =  "1.2.840.113549.1.9.16.6.3";
	
   /** Proof of sender */
   public static final String ID_CTI_ETS_PROOFOFSENDER =  "1.2.840.113549.1.9.16.6.4";
	
   /** Proof of approval */
   public static final String ID_CTI_ETS_PROOFOFAPPROVAL =  "1.2.840.113549.1.9.16.6.5";
	
   /** Proof of creation */
   public static final String ID_CTI_ETS_PROOFOFCREATION =  "1.2.840.113549.1.9.16.6.6";
	
   /** La firma indica que el firmante reconoce tener creado, aprobado y enviado el mensaje */
   public static final String ID_CTI_ETS_PROOFOFORIGIN_DESCRIPTION =  "Proof of origin indicates that the signer recognizes to have created, approved, and sent the message.";
	
   /** La firma indica que el firmante reconoce tener recibido el contenido del mensaje */
   public static final String ID_CTI_ETS_PROOFOFRECEIPT_DESCRIPTION =  "Proof of receipt indicates that signer recognizes to have received the content of the message.";
	
   /** La firma indica que el TSP firmante ha enviado el mensaje a un almacén local accesible al destinatario del mensaje */
   public static final String ID_CTI_ETS_PROOFOFDELIVERY_DESCRIPTION =  "Proof of delivery indicates that the TSP providing that indication has delivered a message in a local store accessible to the recipient of the message.";
	
   /** La firma indica que la entidad firmante ha enviado el mensaje (pero no necesariamente lo ha creado) */
   public static final String ID_CTI_ETS_PROOFOFSENDER_DESCRIPTION =  "Proof of sender indicates that the entity providing that indication has sent the message (but not necessarily created it).";
	
   /** La firma indica que la entidad firmante ha aprobado el contenido del mensaje */
   public static final String ID_CTI_ETS_PROOFOFAPPROVAL_DESCRIPTION =  "Proof of approval indicates that the signer has approved the content of the message.";
	
   /** La firma indica que la entidad firmante ha creado el mensaje (pero no necesaria-mente lo ha aprobado ni lo ha enviado) */
   public static final String ID_CTI_ETS_PROOFOFCREATION_DESCRIPTION =  "Proof of creation indicates that the signer has created the message (but not necessarily approved, nor sent it).";
		
   /** OIDs del commitment type seleccionado */
   private String selectedCommitmentTypeOID = null;
	
   /** Descripci&oacute;n de los commitment type seleccionados */
   private ArrayList selectedCommitmentTypeDescription = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSCommitmentInfo() {
		// Both fields start null. The description list is created by
		// addSelectedCommitmentTypeDescription on its first use.
		selectedCommitmentTypeOID = null;
		selectedCommitmentTypeDescription = null;
	}
	
   /**
    * Devuelve el valor del campo selectedCommitmentTypeOID.
    * @return El valor del campo selectedCommitmentTypeOID.
    */
   public String getSelectedCommitmentTypeOID() {
      return selectedCommitmentTypeOID;
   }

   /**
    * Establece el valor del campo selectedCommitmentTypeOID.
    * @param selectedCommitmentTypeOID el nuevo valor para el campo selectedCommitmentTypeOID.
    */
   public void setSelectedCommitmentTypeOID(String selectedCommitmentTypeOID) {
      // The OID is a single string and the descriptions are a list. Nothing here keeps the two in
      // step.
      this.selectedCommitmentTypeOID = selectedCommitmentTypeOID;
   }

   /**
    * Devuelve el valor del campo selectedCommitmentTypeDescription.
    * @return El valor del campo selectedCommitmentTypeDescription.
    */
   public ArrayList getSelectedCommitmentTypeDescription() {
      // Returns the live list, or null if nothing was ever added or set. Changes made by the
      // caller alter this bean.
      return selectedCommitmentTypeDescription;
   }

   /**
    * Establece el valor del campo selectedCommitmentTypeDescription.
    * @param selectedCommitmentTypeDescription el nuevo valor para el campo selectedCommitmentTypeDescription.
    */
   public void setSelectedCommitmentTypeDescription(ArrayList selectedCommitmentTypeDescription) {
      // Keeps the caller's list by reference. Passing null discards all descriptions, and the next
      // add starts a fresh list.
      this.selectedCommitmentTypeDescription = selectedCommitmentTypeDescription;
   }
	
   /**
    * A&ntilde;adimos un valor al campo selectedCommitmentTypeDescription.
    * @param selectedCommitmentTypeDescriptionItem el nuevo valor para el campo selectedCommitmentTypeDescription.
    */
   public void addSelectedCommitmentTypeDescription(String selectedCommitmentTypeDescriptionItem) {
      // The list is created on demand, so a single add works on a new bean with no setter call
      // first.
      if (this.selectedCommitmentTypeDescription == null) {
      	selectedCommitmentTypeDescription = new ArrayList();
      }
   	// Duplicates and null items are accepted. The raw ArrayList also lets the setter bring in
   	// elements of any type.
   	this.selectedCommitmentTypeDescription.add(selectedCommitmentTypeDescriptionItem);
   }
   
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSCommitmentInfo parameters");
		// The list is logged through its toString, for example "[a, b]", or "null" if none was
		// set.
		log.writeTrace(20, "\tgetSelectedCommitmentTypeDescription: " + this.getSelectedCommitmentTypeDescription());
		log.writeTrace(20, "\tgetSelectedCommitmentTypeOID: " + this.getSelectedCommitmentTypeOID());
	}
	
}
