/*
 * Holds nine key-usage booleans plus optional issuer and subject GeneralNames, and packs the
 * booleans into one int mask through getKeyUsage. Every flag starts false and both name fields
 * start null. The setters are private, so only code inside this class can change them. getKeyUsage
 * reads each flag through its private getter and ORs in a fixed bit. The public getters return the
 * name fields as they are held.
 */
package com.quarenia.asf.websigner64.easycert;

import org.bouncycastle.asn1.x509.GeneralNames;

@SuppressWarnings("unused")
public final class KeyUsageExtension {

	/**
	 * Null until setIssuerNames runs, and getIssuerNames returns it as held, so callers must be
	 * ready for null.
	 */
	private GeneralNames issuerNames = null;

	private boolean encipherOnly = false;

	private boolean crlSign = false;

	private boolean keyCertSign = false;

	private boolean keyAgreement = false;

	private boolean dataEncipherment = false;

	private boolean keyEncipherment = false;

	private boolean nonRepudiation = false;

	private boolean digitalSignature = false;

	private boolean decipherOnly = false;

	/**
	 * Like issuerNames, this stays null unless setSubjectNames runs.
	 */
	private GeneralNames subjectNames = null;
	
	@SuppressWarnings("rawtypes")
	private boolean isDecipherOnly() {
		return decipherOnly;
	}

	private void setDecipherOnly(boolean decipherOnly) {
		this.decipherOnly = decipherOnly;
	}

	
	@SuppressWarnings("rawtypes")
	private boolean isKeyAgreement() {
		return keyAgreement;
	}

	private void setKeyAgreement(boolean keyAgreement) {
		this.keyAgreement = keyAgreement;
	}

	@SuppressWarnings("rawtypes")
	private boolean isKeyCertSign() {
		return keyCertSign;
	}

	private void setKeyCertSign(boolean keyCertSign) {
		this.keyCertSign = keyCertSign;
	}

	@SuppressWarnings("rawtypes")
	private boolean isNonRepudiation() {
		return nonRepudiation;
	}

	private void setNonRepudiation(boolean nonRepudiation) {
		this.nonRepudiation = nonRepudiation;
	}

	@SuppressWarnings("rawtypes")
	private boolean isKeyEncipherment() {
		return keyEncipherment;
	}

	private void setKeyEncipherment(boolean keyEncipherment) {
		this.keyEncipherment = keyEncipherment;
	}

	@SuppressWarnings("rawtypes")
	private boolean isCrlSign() {
		return crlSign;
	}

	private void setCrlSign(boolean crlSign) {
		this.crlSign = crlSign;
	}

	@SuppressWarnings("rawtypes")
	private boolean isDigitalSignature() {
		return digitalSignature;
	}

	private void setDigitalSignature(boolean digitalSignature) {
		this.digitalSignature = digitalSignature;
	}

	@SuppressWarnings("rawtypes")
	private boolean isDataEncipherment() {
		return dataEncipherment;
	}

	private void setDataEncipherment(boolean dataEncipherment) {
		this.dataEncipherment = dataEncipherment;
	}

	@SuppressWarnings("rawtypes")
	private boolean isEncipherOnly() {
		return encipherOnly;
	}

	private void setEncipherOnly(boolean encipherOnly) {
		this.encipherOnly = encipherOnly;
	}
	
	/**
	 * Builds the mask by ORing one bit for each true flag into an int that starts at 0, so with no
	 * flag set the result is 0. Example: digitalSignature and keyEncipherment true give 128 | 32 =
	 * 160.
	 */
	public final int getKeyUsage(){
		int keyUsage = 0;
		
		// decipherOnly sits alone at bit 15, apart from the other eight flags in bits 7 down to 0,
		// so bits 8 to 14 stay clear. With all nine flags set the result is 0x80FF = 33023.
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
		
		if(this.isEncipherOnly()){
			keyUsage |= 1<<0;
		}

		return keyUsage;
	}

	@SuppressWarnings({ "rawtypes", "unused" })
	public final GeneralNames getIssuerNames() {
		return issuerNames;
	}

	private void setIssuerNames(GeneralNames issuerNames) {
		this.issuerNames = issuerNames;
	}

	@SuppressWarnings("rawtypes")
	public final GeneralNames getSubjectNames() {
		return subjectNames;
	}

	private void setSubjectNames(GeneralNames subjectNames) {
		this.subjectNames = subjectNames;
	}

}
