/*
 * Thin base for the store managers: it holds one AbstractKeyStore and passes decryption,
 * digesting, signing, verification, initialization and certificate listing straight to it, with
 * every argument and result unchanged. Subclass constructors choose and assign the concrete store,
 * so these calls only make sense after that assignment.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.manager;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.Cipher;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

public abstract class AbstractKeyStoreManager
{
	/**
	 * Package-private so that subclass constructors in this package can set it. The forwarding
	 * methods other than findCertChain read it without a null check.
	 */
	AbstractKeyStore keyStore;
	
    public byte[] decrypt(AlgorithmID ai, byte[] bytes, byte[] text, PrivateKey privatekey, byte[] bytes1) throws WSKeyStoreException
    {
    	return keyStore.decrypt(ai, bytes, text, privatekey, bytes1);
    }

    public byte[] digest(StructureCertificates sc, String temp, byte bytes[]) throws WSKeyStoreException
    {
    	return keyStore.digest(sc, temp, bytes);
    }

    public byte[] digest(StructureCertificates sc, String temp, InputStream in) throws WSKeyStoreException
    {
    	return keyStore.digest(sc, temp, in);
    }

    /**
     * Goes to the static AbstractKeyStore method rather than the held store, so it works whichever
     * store, if any, has been assigned.
     */
    public boolean findCertChain(Vector Vector, X509Certificate certificate)
    {
    	return AbstractKeyStore.findCertChain(Vector, certificate);
    }

    public Vector getAllCertificates() throws WSKeyStoreException
    {
    	return keyStore.getAllCertificates();
    }

    public boolean init(String temp) throws WSKeyStoreException
    {
    	return keyStore.init(temp);
    }

    public Cipher initDecrypt(AlgorithmID ai, byte bytes[], PrivateKey privatekey, byte bytes1[]) throws WSKeyStoreException
    {
    	return keyStore.initDecrypt(ai, bytes, privatekey, bytes1);
    }

    public boolean reloadKeyStore() throws WSKeyStoreException
    {
    	return keyStore.reloadKeyStore();
    }

    public byte[] sign(StructureCertificates sc, PrivateKey privatekey, String temp, byte bytes[]) throws WSKeyStoreException
    {
    	return keyStore.sign(sc, privatekey, temp, bytes);
    }

    public byte[] sign(StructureCertificates sc, PrivateKey privatekey, String temp, InputStream in) throws WSKeyStoreException
    {
    	return keyStore.sign(sc, privatekey, temp, in);
    }

    public byte[] signHash(StructureCertificates sc, PrivateKey privatekey, String temp, byte bytes[]) throws WSKeyStoreException
    {
    	return keyStore.signHash(sc, privatekey, temp, bytes);
    }

    /**
     * Unlike the other operations it declares no checked exception, so whatever the store reports
     * comes back only as the int.
     */
    public int verify(StructureCertificates sc, InputStream in, Object object, boolean firstFlag, boolean secondFlag)
    {
    	return keyStore.verify(sc, in, object, firstFlag, secondFlag);
    }

}
