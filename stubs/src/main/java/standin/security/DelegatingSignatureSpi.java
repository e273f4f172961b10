/*
 * STAND-IN part of the SunMSCAPI provider stand-in (see standin.security.mscapi.SunMSCAPI): Windows signs with the
 * key inside CryptoAPI; here the key is a plain Java key, so the signature is made by the first other installed
 * provider that has the algorithm.
 */
package standin.security;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * A signature of a stand-in provider made by another provider's implementation of the same algorithm.
 */
public class DelegatingSignatureSpi extends SignatureSpi {

	private final Signature delegate;

	/**
	 * @param algorithm the signature algorithm, e.g. SHA256withRSA
	 * @param self      the stand-in provider, never used as the delegate
	 */
	public DelegatingSignatureSpi(String algorithm, Provider self) throws NoSuchAlgorithmException {
		// Providers come in preference order, so the most preferred other provider signs;
		// SunMSCAPI instead signs inside CryptoAPI with the store's own key.
		Provider[] providers = Security.getProviders("Signature." + algorithm);
		for (int i = 0; providers != null && i < providers.length; i++) {
			if (providers[i] != self) {
				delegate = Signature.getInstance(algorithm, providers[i]);
				return;
			}
		}
		throw new NoSuchAlgorithmException(algorithm + " not available from another provider");
	}

	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		delegate.initVerify(publicKey);
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		delegate.initSign(privateKey);
	}

	protected void engineUpdate(byte b) throws SignatureException {
		delegate.update(b);
	}

	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		delegate.update(b, off, len);
	}

	protected byte[] engineSign() throws SignatureException {
		return delegate.sign();
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return delegate.verify(sigBytes);
	}

	@Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException("No parameters");
	}

	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException("No parameters");
	}
}
