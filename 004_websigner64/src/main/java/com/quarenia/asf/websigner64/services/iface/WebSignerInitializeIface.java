/*
 * Declares how an implementation hands back its CoreParameters.
 */
package com.quarenia.asf.websigner64.services.iface;

import com.quarenia.asf.websigner64.services.util.CoreParameters;

public interface WebSignerInitializeIface {
	public CoreParameters getImplementationParameters();
}
