/*
 * Carries nine key-usage booleans as a CertValue and turns them into one int mask with
 * getKeyUsage, using the same bit layout as KeyUsageExtension.getKeyUsage. The flags start false
 * and change only through private setters, while the public is-getters expose each one.
 */
package com.quarenia.asf.websigner64.easycert;

@SuppressWarnings("unused")
public final class KeyUsageFlags implements CertValue {

	private boolean encipherOnly = false;

	private boolean crlSign = false;

	private boolean keyCertSign = false;

	private boolean keyAgreement = false;

	private boolean dataEncipherment = false;

	private boolean keyEncipherment = false;

	private boolean nonRepudiation = false;

	private boolean digitalSignature = false;

	/**
	 * Unlike the other eight flags, this one maps to bit 15 rather than into the low byte.
	 */
	private boolean decipherOnly = false;
	
	public final boolean isNonRepudiation() {
		return nonRepudiation;
	}
	
	@SuppressWarnings("unused")
	private void setNonRepudiation(boolean nonRepudiation) {
		this.nonRepudiation = nonRepudiation;
	}
	
	public final boolean isKeyAgreement() {
		return keyAgreement;
	}

	@SuppressWarnings("unused")
	private void setKeyAgreement(boolean keyAgreement) {
		this.keyAgreement = keyAgreement;
	}
	
	public final boolean isDecipherOnly() {
		return decipherOnly;
	}
	
	@SuppressWarnings("unused")
	private void setDecipherOnly(boolean decipherOnly) {
		this.decipherOnly = decipherOnly;
	}
	
	public final boolean isEncipherOnly() {
		return encipherOnly;
	}
	
	@SuppressWarnings("unused")
	private void setEncipherOnly(boolean encipherOnly) {
		this.encipherOnly = encipherOnly;
	}
	
	public final boolean isDigitalSignature() {
		return digitalSignature;
	}
	
	@SuppressWarnings("unused")
	private void setDigitalSignature(boolean digitalSignature) {
		this.digitalSignature = digitalSignature;
	}
	
	public final boolean isDataEncipherment() {
		return dataEncipherment;
	}
	
	@SuppressWarnings("unused")
	private void setDataEncipherment(boolean dataEncipherment) {
		this.dataEncipherment = dataEncipherment;
	}
	
	public final boolean isKeyEncipherment() {
		return keyEncipherment;
	}
	
	@SuppressWarnings("unused")
	private void setKeyEncipherment(boolean keyEncipherment) {
		this.keyEncipherment = keyEncipherment;
	}
	
	public final boolean isKeyCertSign() {
		return keyCertSign;
	}
	
	@SuppressWarnings("unused")
	private void setKeyCertSign(boolean keyCertSign) {
		this.keyCertSign = keyCertSign;
	}
	
	public final boolean isCrlSign() {
		return crlSign;
	}
	
	@SuppressWarnings("unused")
	private void setCrlSign(boolean crlSign) {
		this.crlSign = crlSign;
	}
	
	/**
	 * Each true flag ORs its own bit into a zeroed int, so the order of the checks does not change
	 * the result, and unset flags leave 0. Example: keyCertSign and crlSign give 4 | 2 = 6, and
	 * adding decipherOnly gives 32768 + 6 = 32774.
	 */
	public final int getKeyUsage(){
		int keyUsage = 0;
		
		// Bit 15 is the only bit above 7 that is ever set, and bits 8 to 14 stay 0, so the result
		// is at most 0x80FF.
		if(this.isDecipherOnly()){
			keyUsage |= 1<<15;
		}
		
		if(this.isDigitalSignature()){
			keyUsage |= 1<<7;
		}
		
		if(this.isNonRepudiation()){
			keyUsage |= 1<<6;
		}		

		if(this.isKeyEncipherment()){
			keyUsage |= 1<<5;
		}

		if(this.isDataEncipherment()){
			keyUsage |= 1<<4;
		}

		if(this.isKeyAgreement()){
			keyUsage |= 1<<3;
		}
		
		if(this.isKeyCertSign()){
			keyUsage |= 1<<2;
		}
		
		if(this.isCrlSign()){
			keyUsage |= 1<<1;
		}
		
		// encipherOnly takes bit 0, the lowest position, with value 1.
		if(this.isEncipherOnly()){
			keyUsage |= 1<<0;
		}

		return keyUsage;
	}
}
