/*
 * Carries one Bouncy Castle GeneralNames as a CertValue.
 */
package com.quarenia.asf.websigner64.easycert;

import org.bouncycastle.asn1.x509.GeneralNames;

public final class GeneralNamesValue implements CertValue {

	/**
	 * Null until the private setter assigns it, so callers must allow a null name set.
	 */
	private GeneralNames names;

	public final GeneralNames getNames() {
		return names;
	}

	@SuppressWarnings("unused")
	private void setNames(GeneralNames names) {
		this.names = names;
	}
}
