/*
 * Collects policy object identifiers, a MonetaryLimit qualifier and an int criticality value as
 * one CertValue.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

@SuppressWarnings({"unchecked","unused"})
public final class PolicyInfo implements CertValue {

	// Starts empty, and addIdentifier appends to it. getIdentifiers returns this live raw vector.
	private Vector identifiers = new Vector();

	// Starts as a new instance rather than null.
	private MonetaryLimit qualifier = new MonetaryLimit();
	
	// Defaults to 0 until setCritical assigns it.
	private int critical;

	public final int getCritical() {
		return critical;
	}

	private void setCritical(int critical) {
		this.critical = critical;
	}

	public final MonetaryLimit getQualifier() {
		return qualifier;
	}

	@SuppressWarnings("unused")
	private void setQualifier(MonetaryLimit qualifier) {
		this.qualifier = qualifier;
	}
	
	private void addIdentifier(DERObjectIdentifier identifier){
		this.identifiers.add(identifier);
	}

	public final Vector getIdentifiers() {
		return identifiers;
	}

	private void setIdentifiers(Vector identifiers) {
		this.identifiers = identifiers;
	}

}
