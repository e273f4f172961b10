/*
 * Wraps one raw Vector as a CertValue that callers can only read.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

@SuppressWarnings("rawtypes")
public final class ElementVector implements CertValue {
	
	/**
	 * Has no initializer, so getElements returns null until the private setter assigns a vector.
	 */
	private Vector elements;
	
	public final Vector getElements() {
		return elements;
	}

	@SuppressWarnings({ "unused", "unchecked" })
	private void setElements(Vector elements) {
		this.elements = elements;
	}
	
}
