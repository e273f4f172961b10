package com.quarenia.asf.websigner64.bl.util.wskeystore.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;

import sun.security.pkcs11.SunPKCS11;

/**
 * Crea proveedores SunPKCS11 a partir de una configuraci&oacute;n le&iacute;da de un stream
 * (lo que hac&iacute;a el constructor <code>SunPKCS11(InputStream)</code>, que desde Java 9 no es
 * accesible): la configuraci&oacute;n se escribe en un fichero temporal que se pasa a
 * <code>configure</code> del proveedor "SunPKCS11" de la JDK, y se borra despu&eacute;s.
 */
public class SunPKCS11Configurator {

	/**
	 * Crea un proveedor SunPKCS11 con la configuraci&oacute;n dada (sin registrarlo).
	 * @param config configuraci&oacute;n PKCS#11 (name, library, slot, nssArgs...).
	 * @return el proveedor configurado.
	 * @throws ProviderException si la configuraci&oacute;n o el m&oacute;dulo no se pueden cargar,
	 * con el mensaje del error de la JDK (p.ej. "NSS already initialized with...").
	 */
	public static SunPKCS11 configure(InputStream config) {
		Provider template = Security.getProvider("SunPKCS11");
		if (template == null) {
			throw new ProviderException("SunPKCS11 provider not available");
		}
		File cfgFile = null;
		try {
			cfgFile = File.createTempFile("ws64_pkcs11_", ".cfg");
			OutputStream out = new FileOutputStream(cfgFile);
			try {
				config.transferTo(out);
			} finally {
				out.close();
			}
			return (SunPKCS11) template.configure(cfgFile.getAbsolutePath());
		} catch (IOException e) {
			throw new ProviderException("Error writing PKCS#11 configuration: " + e.getMessage(), e);
		} catch (InvalidParameterException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new ProviderException(cause.getMessage(), cause);
		} finally {
			if (cfgFile != null) {
				cfgFile.delete();
			}
		}
	}
}
