/*
 * Carries one int as a CertValue.
 */
package com.quarenia.asf.websigner64.easycert;

public final class IntValue implements CertValue {
	
	/**
	 * Defaults to 0 until the private setter assigns it.
	 */
	private int value;

	public final int getValue() {
		return value;
	}

	@SuppressWarnings("unused")
	private void setValue(int value) {
		this.value = value;
	}
	
}
