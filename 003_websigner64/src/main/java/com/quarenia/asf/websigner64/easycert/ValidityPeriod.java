/*
 * Holds the start and end of a validity window as two Calendars.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Calendar;

@SuppressWarnings("unused")
public final class ValidityPeriod implements CertValue{
	
	private Calendar notBefore;
	
	private Calendar notAfter;

	/**
	 * Returns the stored Calendar itself, so a caller that changes it also changes this object.
	 */
	public final Calendar getNotBefore() {
		return notBefore;
	}

	private void setNotBefore(Calendar notBefore) {
		this.notBefore = notBefore;
	}

	public final Calendar getNotAfter() {
		return notAfter;
	}

	private void setNotAfter(Calendar notAfter) {
		this.notAfter = notAfter;
	}

}
