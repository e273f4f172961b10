/*
 * Holds the signature policy data that WSXADESSignInfo delegates to: an identifier, a URI, a
 * description, and a precalculated hash with the identifier of its algorithm. All fields start
 * null and are set independently. Nothing here checks that the hash and its algorithm are given
 * together.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class WSXADESPolicyInfo {
	
	//logs
	private static Log log = UtilLogs.getLog( WSXADESPolicyInfo.class );
	
	/**
	 * Raw hash bytes, not Base64 text; WSXADESSignInfo decodes Base64 input before storing it
	 * here.
	 */
	private byte[]	precalculatedPolicyHash;      // El Hash propiamente dicho en formato byte[].
	private String	precalculatedPolicyHashAlgorithm;
	private String	policyURI;
	private String	policyIdentifier;
	private String  policyDescription;

	public WSXADESPolicyInfo ( )
	{
		this.precalculatedPolicyHash = null;
		this.precalculatedPolicyHashAlgorithm = null;
		this.policyURI	= null;
		this.policyIdentifier	= null;
		this.policyDescription = null;
	}
	
	public String getPolicyURI( ) {
		return policyURI;}

	public void setPolicyURI( String policyURI ) {
		this.policyURI = policyURI;}

	public byte[] getPrecalculatedPolicyHash( ) {
		return precalculatedPolicyHash;}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through the getter.
	 */
	public void setPrecalculatedPolicyHash( byte[] precalculatedPolicyHash ) {
		this.precalculatedPolicyHash = precalculatedPolicyHash;}  
    
	public String getPrecalculatedPolicyHashAlgorithm( ) {
		return precalculatedPolicyHashAlgorithm;}

	public void setPrecalculatedPolicyHashAlgorithm( String precalculatedPolicyHashAlgorithm ) {
		this.precalculatedPolicyHashAlgorithm = precalculatedPolicyHashAlgorithm;} 

	public void setPolicyIdentifier (String policyIdentifier){
		this.policyIdentifier = policyIdentifier;
	}
	
	public String getPolicyIdentifier ( ){
		return this.policyIdentifier;
	}

	public void setPolicyDescription (String policyDescription){
		this.policyDescription = policyDescription;
	}
	
	public String getPolicyDescription ( ){
		return this.policyDescription;
	}
	
	/**
	 * Logs only whether the hash is present, never its bytes.
	 */
	public void print(){
		log.writeTrace(20, "\tWSXADESPolicyInfo parameters");
		log.writeTrace(20, "\tgetPolicyIdentifier: " + this.getPolicyIdentifier());
		log.writeTrace(20, "\tgetPolicyURI: " + this.getPolicyURI());
		log.writeTrace(20, "\tgetPrecalculatedPolicyHashAlgorithm: " + this.getPrecalculatedPolicyHashAlgorithm());
		log.writeTrace(20, "\tgetPrecalculatedPolicyHash != null: " + (this.getPrecalculatedPolicyHash() !=null));
		log.writeTrace(20, "\tgetPolicyDescription: " + this.getPolicyDescription());
	}
}
