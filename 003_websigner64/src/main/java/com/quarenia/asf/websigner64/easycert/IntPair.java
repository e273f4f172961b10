/*
 * Carries two ints as a CertValue, readable only through the getters.
 */
package com.quarenia.asf.websigner64.easycert;

public final class IntPair  implements CertValue {
	
	/**
	 * Both fields default to 0 until the private setters assign them.
	 */
	private int first;

	private int second;
	
	public final int getSecond() {
		return second;
	}

	@SuppressWarnings("unused")
	private void setSecond(int second) {
		this.second = second;
	}

	public final int getFirst() {
		return first;
	}

	@SuppressWarnings("unused")
	private void setFirst(int first) {
		this.first = first;
	}
}
