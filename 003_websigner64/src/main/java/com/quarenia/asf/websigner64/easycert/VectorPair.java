/*
 * Holds two raw Vectors as a CertValue, which callers fill through the getters.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

public final class VectorPair  implements CertValue  {
	
	@SuppressWarnings("rawtypes")
	private Vector first = new Vector();
	
	@SuppressWarnings("rawtypes")
	private Vector second = new Vector();

	@SuppressWarnings("rawtypes")
	public final Vector getSecond() {
		return second;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private void setSecond(Vector second) {
		this.second = second;
	}

	@SuppressWarnings("rawtypes")
	public final Vector getFirst() {
		return first;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private void setFirst(Vector first) {
		this.first = first;
	}
}
