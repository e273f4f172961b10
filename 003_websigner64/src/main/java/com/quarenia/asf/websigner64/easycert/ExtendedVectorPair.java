/*
 * Holds two raw Vectors as a CertValue, shaped the same as VectorPair.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

@SuppressWarnings("rawtypes")
public final class ExtendedVectorPair implements CertValue {
	
	/**
	 * Both vectors start empty, never null at construction, and the getters return the live
	 * instances, so a caller's additions change this object.
	 */
	private Vector first = new Vector();
	
	private Vector second = new Vector();

	@SuppressWarnings("unchecked")
	public final Vector getFirst() {
		return first;
	}

	@SuppressWarnings("unused")
	private void setFirst(Vector first) {
		this.first = first;
	}

	@SuppressWarnings("unchecked")
	public final Vector getSecond() {
		return second;
	}

	@SuppressWarnings("unused")
	private void setSecond(Vector second) {
		this.second = second;
	}
}
