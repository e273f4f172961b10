package com.quarenia.asf.websigner64.bl.sign.xml.xmldsig;

/**
 * Clase para aportar datos en las firmas XML, referente a las Hashes realizadas sobre elementos a firmar.
 */
public class XmlHashExtraData {
	/**
	 * URI de referencia.
	 */
	private String sRefUri;
	/**
	 * Tipo de referencia.
	 */
	private String sRefType;
	/**
	 * ID de referencia.
	 */
	private String sRefId;
	/**
	 * Nombre de los transform realizados a la información.
	 */
	private String[] aTransforms;
	/**
	 * Parametros de los Transforms realizados a la información.
	 */
	private String[] aTransformsParams;
	/**
	 * Resultado de la hash.
	 */
	private byte[] digest;
	
	/**
	 * @return the sRefUri
	 */
	public String getSRefUri() {
		return sRefUri;
	}
	/**
	 * @param inRefUri the sRefUri to set
	 */
	public void setSRefUri(String inRefUri) {
		sRefUri = inRefUri;
	}
	/**
	 * @return the sRefType
	 */
	public String getSRefType() {
		return sRefType;
	}
	/**
	 * @param inRefType the sRefType to set
	 */
	public void setSRefType(String inRefType) {
		sRefType = inRefType;
	}
	/**
	 * @return the sRefId
	 */
	public String getSRefId() {
		return sRefId;
	}
	/**
	 * @param inRefId the sRefId to set
	 */
	public void setSRefId(String inRefId) {
		sRefId = inRefId;
	}
	/**
	 * @return the aTransforms
	 */
	public String[] getATransforms() {
		return aTransforms;
	}
	/**
	 * @param inTransforms the aTransforms to set
	 */
	public void setATransforms(String[] inTransforms) {
		// The array is stored by reference, so later changes to the caller's array show up here.
		aTransforms = inTransforms;
	}
	/**
	 * @return the aTransformsParams
	 */
	public String[] getATransformsParams() {
		return aTransformsParams;
	}
	/**
	 * @param inTransformsParams the aTransformsParams to set
	 */
	public void setATransformsParams(String[] inTransformsParams) {
		// Stored by reference, like the transform names.
		aTransformsParams = inTransformsParams;
	}
	/**
	 * @return the digest
	 */
	public byte[] getDigest() {
		return digest;
	}
	/**
	 * @param inDigest the digest to set
	 */
	public void setDigest(byte[] inDigest) {
		// The digest array is stored and returned without copying, so any holder of it can change
		// the value seen by others.
		digest = inDigest;
	}

}
