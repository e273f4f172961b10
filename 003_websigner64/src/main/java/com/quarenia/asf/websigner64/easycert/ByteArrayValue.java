/*
 * Holds one byte array behind a public getter and setter, and stores the reference as given
 * without copying it.
 */
package com.quarenia.asf.websigner64.easycert;

public final class ByteArrayValue implements CertValue{

	private byte[] data;

	public final byte[] getData() {
		return data;
	}
	
	public final void setData(byte[] data) {
		this.data = data;
	}
	
}
