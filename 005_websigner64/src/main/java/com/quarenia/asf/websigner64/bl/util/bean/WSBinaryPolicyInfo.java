package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

/**
 * Bean con los datos de la pol&iacute;tica de firma de una firma binaria (CAdES, PAdES).
 */
public class WSBinaryPolicyInfo {
	
	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSBinaryPolicyInfo.class);
	
	/** Hash precalculado de la pol&iacute;tica. */
	private byte[] precalculatedPolicyHash = null;
	
	/** OID del algoritmo del hash precalculado. */
	private String precalculatedPolicyHashAlgorithm = null;
	
	/** URI de la pol&iacute;tica. */
	private String policyURI = null;
	
	/** Identificador (OID) de la pol&iacute;tica. */
	private String policyIdentifier = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSBinaryPolicyInfo() {
		precalculatedPolicyHash = null;
		precalculatedPolicyHashAlgorithm = null;
		policyURI = null;
		policyIdentifier = null;
	}
	
	/**
	 * Devuelve el valor del campo policyURI.
	 * @return el valor del campo policyURI.
	 */
	public String getPolicyURI() {
		return policyURI;
	}
	
	/**
	 * Establece el valor del campo policyURI.
	 * @param policyURI el nuevo valor para el campo policyURI.
	 */
	public void setPolicyURI(String policyURI) {
		this.policyURI = policyURI;
	}
	
	/**
	 * Devuelve el valor del campo precalculatedPolicyHash.
	 * @return el valor del campo precalculatedPolicyHash.
	 */
	public byte[] getPrecalculatedPolicyHash() {
		return precalculatedPolicyHash;
	}
	
	/**
	 * Establece el valor del campo precalculatedPolicyHash.
	 * @param precalculatedPolicyHash el nuevo valor para el campo precalculatedPolicyHash.
	 */
	public void setPrecalculatedPolicyHash(byte[] precalculatedPolicyHash) {
		this.precalculatedPolicyHash = precalculatedPolicyHash;
	}
	
	/**
	 * Devuelve el valor del campo precalculatedPolicyHashAlgorithm.
	 * @return el valor del campo precalculatedPolicyHashAlgorithm.
	 */
	public String getPrecalculatedPolicyHashAlgorithm() {
		return precalculatedPolicyHashAlgorithm;
	}
	
	/**
	 * Establece el valor del campo precalculatedPolicyHashAlgorithm.
	 * @param precalculatedPolicyHashAlgorithm el nuevo valor para el campo precalculatedPolicyHashAlgorithm.
	 */
	public void setPrecalculatedPolicyHashAlgorithm(String precalculatedPolicyHashAlgorithm) {
		this.precalculatedPolicyHashAlgorithm = precalculatedPolicyHashAlgorithm;
	}
	
	/**
	 * Devuelve el valor del campo policyIdentifier.
	 * @return el valor del campo policyIdentifier.
	 */
	public String getPolicyIdentifier() {
		return policyIdentifier;
	}
	
	/**
	 * Establece el valor del campo policyIdentifier.
	 * @param policyIdentifier el nuevo valor para el campo policyIdentifier.
	 */
	public void setPolicyIdentifier(String policyIdentifier) {
		this.policyIdentifier = policyIdentifier;
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tWSBinaryPolicyInfo parameters");
		log.writeTrace(20, "\tgetPolicyIdentifier: " + this.getPolicyIdentifier());
		log.writeTrace(20, "\tgetPolicyURI: " + this.getPolicyURI());
		log.writeTrace(20, "\tgetPrecalculatedPolicyHashAlgorithm: " + this.getPrecalculatedPolicyHashAlgorithm());
		log.writeTrace(20, "\tgetPrecalculatedPolicyHash != null: " + (this.getPrecalculatedPolicyHash() != null));
	}
}
