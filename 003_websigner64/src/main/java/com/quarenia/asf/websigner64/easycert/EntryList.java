/*
 * A CertValue around one raw Vector of entries that callers read and fill in place.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

public final class EntryList  implements CertValue{
	
	@SuppressWarnings("rawtypes")
	private Vector entries = new Vector();
	
	@SuppressWarnings("rawtypes")
	public final Vector getEntries() {
		return entries;
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	private void setEntries(Vector entries) {
		this.entries = entries;
	}
}
