package com.quarenia.asf.websigner.bl.core;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.services.iface.WebSignerInitializeIface;
import com.quarenia.asf.websigner64.services.iface.WebSignerServicesWithInfosIface;
import com.quarenia.asf.websigner64.services.util.CoreParameters;

/**
 * Integracion directa: WebSigner para un llamante Java, con los CoreParameters que este le da
 * (p. ej. CoreParameters.createP12Params(...)). El nucleo se crea con acceso local y sin modo seguro.
 */
public class WebsignerServices implements WebSignerInitializeIface {

	private CoreParameters parameters;

	private WebSignerCore core;

	public WebsignerServices() {
		this(new CoreParameters());
	}

	public WebsignerServices(CoreParameters parameters) {
		this.parameters = parameters;
	}

	public CoreParameters getImplementationParameters() {
		return parameters;
	}

	public void setImplementationParameters(CoreParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Crea e inicializa el nucleo la primera vez y lo devuelve
	 */
	public synchronized WebSignerServicesWithInfosIface getWebSigner() {
		if (core == null)
			core = new WebSignerCore(this, true, false, "localhost");
		return core;
	}
}
