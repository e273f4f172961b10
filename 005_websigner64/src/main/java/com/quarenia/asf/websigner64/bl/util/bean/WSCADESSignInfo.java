package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;

/**
 * Bean con los datos necesarios para firmar en CAdES (pol&iacute;tica, content hints,
 * commitment type, lugar y rol del firmante).
 * No extiende de WSCMSSignInfo: los firmantes distinguen CMS y CAdES por el tipo del bean.
 */
public class WSCADESSignInfo extends WSSignInfo {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCADESSignInfo.class);
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** contentHints. */
	private WSContentHintsInfo contentHints = null;
	
	/** politica. */
	private WSBinaryPolicyInfo policy= null;	
	
	/** selectedCommitmentType. */
	private WSCommitmentInfo selectedCommitmentType = null;
	
	/** location. */
	private WSBinaryLocationInfo location = null;
	
	/** role. */
	private String role = null;

	/**
	 * Constructor por defecto.
	 */
	public WSCADESSignInfo() {
		setTipo(Integer.parseInt("7"));
	}
	
	/**
	 * Establece el valor del campo contentHints.
	 * @param contentHints el nuevo valor para el campo contentHints.
	 */
	public void setContentHints(WSContentHintsInfo contentHints) {
	   this.contentHints = contentHints;
	}
	
	/**
	 * Devuelve el valor del campo contentHints.
	 * @return el valor del campo contentHints.
	 */
	public WSContentHintsInfo getContentHints() {
	   return this.contentHints;
	}
	
	/**
	 * Devuelve el valor del campo política id(OID).
	 * @return el valor del campo política id(OID).
	 */
	public String getPolicyIdentifier() {
		if (policy == null) {
			return null;
		} else {
			return policy.getPolicyIdentifier();
		}
	}
	
	/**
	 * Establece el valor del campo política id(OID).
	 * @param policyIdentifier el nuevo valor para el campo política id(OID).
	 */
	public void setPolicyIdentifier(String policyIdentifier) {
		if (policy == null) {
			policy = new WSBinaryPolicyInfo();
		}
		policy.setPolicyIdentifier(policyIdentifier);
	}
	
	/**
	 * Establece el valor del campo policy.
	 * @param policy el nuevo valor para el campo policy.
	 */
	public void setPolicy(WSBinaryPolicyInfo policy) {
		this.policy = policy;
	}
	
	/**
	 * Devuelve el valor del campo policy.
	 * @return el valor del campo policy.
	 */
	public WSBinaryPolicyInfo getPolicy() {
		return policy;
	}
	
	/**
	 * Devuelve el valor del campo precalculatedPolicyHash.
	 * @return el valor del campo precalculatedPolicyHash.
	 */
	public byte[] getPrecalculatedPolicyHash() {
		if (policy == null) {
			return null;
		} else {
			return getPolicy().getPrecalculatedPolicyHash();
		}
	}
	
	/**
	 * Establece el valor del campo precalculatedPolicyHash.
	 * @param precalculatedPolicyHash el nuevo precalculatedPolicyHash, en base 64.
	 */
	public void setPrecalculatedPolicyHash(String precalculatedPolicyHash) {
		if (policy == null) {
			policy = new WSBinaryPolicyInfo();
		}
		byte[] precalculatedPolicyHashBytes = BASE64Decoder.decode(precalculatedPolicyHash);
		policy.setPrecalculatedPolicyHash(precalculatedPolicyHashBytes);
	}
  
	/**
	 * Establece el valor del campo precalculatedPolicyHash.
    * @param precalculatedPolicyHash el nuevo precalculatedPolicyHash.
	 */
	public void setPrecalculatedPolicyHashByteArray(byte[] precalculatedPolicyHash) {
		if (policy == null) {
			policy = new WSBinaryPolicyInfo();
		}
		policy.setPrecalculatedPolicyHash(precalculatedPolicyHash);
	}
	
	/**
	 * Devuelve el valor del campo precalculatedPolicyHashAlgorithm.
	 * @return el valor del campo precalculatedPolicyHashAlgorithm.
	 */
	public String getPrecalculatedPolicyHashAlgorithm() {
		if (policy == null) {
			return null;
		} else {
			return getPolicy().getPrecalculatedPolicyHashAlgorithm();
		}
	}
	
	/**
	 * Establece el valor del campo precalculatedPolicyHashAlgorithm.
	 * @param precalculatedPolicyHashAlgorithm el nuevo precalculatedPolicyHashAlgorithm.
	 */
	public void setPrecalculatedPolicyHashAlgorithm(String precalculatedPolicyHashAlgorithm) {
		if (policy == null) {
			policy = new WSBinaryPolicyInfo();
		}
		policy.setPrecalculatedPolicyHashAlgorithm(precalculatedPolicyHashAlgorithm);
	}
	
	/**
	 * Devuelve el valor del campo  URI de la pol&iacute;tica.
	 * @return el valor del campo  URI de la pol&iacute;tica.
	 */
	public String getPolicyURI() {
		if (policy == null) {
			return null;
		} else {
			return getPolicy().getPolicyURI();
		}
	}
	
	/**
	 * Establece el valor del campo  URI de la pol&iacute;tica.
	 * @param policyURI el nuevo URI de la pol&iacute;tica.
	 */
	public void setPolicyURI(String policyURI) {
		if (policy == null) {
			policy = new WSBinaryPolicyInfo();
		}
		policy.setPolicyURI(policyURI);
	}
	
	/**
	 * Devuelve el valor del campo selectedCommitmentType.
	 * @return el valor del campo selectedCommitmentType.
	 */
	public WSCommitmentInfo getSelectedCommitmentType() {
		return selectedCommitmentType;
	}

	/**
	 * Establece el valor del campo selectedCommitmentType.
	 * @param selectedCommitmentType el nuevo valor para el campo selectedCommitmentType.
	 */
	public void setSelectedCommitmentType(WSCommitmentInfo selectedCommitmentType) {
		this.selectedCommitmentType = selectedCommitmentType;
	}
	
	/**
	 * Establece el valor del campo location.
	 * @param location el nuevo valor para el campo location.
	 */
	public void setLocation(WSBinaryLocationInfo location) {
	   this.location = location;
	}
	
	/**
	 * Devuelve el valor del campo location.
	 * @return el valor del campo location.
	 */
	public WSBinaryLocationInfo getLocation() {
	   return this.location;
	}
	
	/**
	 * Devuelve el valor del campo role.
	 * @return el valor del campo role.
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Establece el valor del campo role.
    * @param role el nuevo valor para el campo role.
	 */
	public void setRole(String role) {
		this.role = role;
	}
	
   /**
    * Escribe los parametros a traza a modo de log.
    */
   public void print() {
      log.writeTrace(20, "\tWSCADESSignInfo parameters");
      super.print();
      log.writeTrace(20, "\tgetContentHints != null: " + (getContentHints() != null));
      if (getContentHints()!=null) {
         this.getContentHints().print(); 
      }
      log.writeTrace(20, "\tgetPolicy != null: " + (getPolicy() != null));
      if (getPolicy() != null) {
         this.getPolicy().print();
      }
      log.writeTrace(20, "\tgetSelectedCommitmentType != null: " + (getSelectedCommitmentType() != null));
      if (getSelectedCommitmentType() != null) {
         this.getSelectedCommitmentType().print();
      }
      log.writeTrace(20, "\tgetLocation != null: " + (getLocation() != null));
      if (getLocation() != null) {
         this.getLocation().print();
      }
      log.writeTrace(20, "\tgetRole: " + getRole());
   }	

}
