/*
 * Serves only signing. The three signature methods look the name up with
 * AlgorithmID.getAlgOIDByName and return getSignatureInstance() without a provider argument. The
 * cipher, key generator and digest factories return null, and init and reloadKeyStore return false
 * without loading certificates.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * Almacén para cuando la aplicación solo tenga que firmar.
 *
 *
 */
public class SignatureKeyStore extends AbstractKeyStore {

    @Override
    public Cipher getCipher(AlgorithmID algOID) throws NoSuchAlgorithmException {
        // Callers receive null instead of an exception, so they must check the result before using
        // it.
        return null;
    }
    
    @Override
    public KeyGenerator getKeyGeneratorInstance(String algName) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public MessageDigest getMessageDigest(String algOID) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return null;
    }

    /**
     * Devuelve un objeto firma. Para el caso de SignatureKeyStore, Este objeto firma es por defecto.
     *
     * @param algOID String
     * @throws NoSuchAlgorithmException
     * @return Signature
     */
    @Override
    public Signature getSignature(String algOID) throws NoSuchAlgorithmException {
        // The argument is resolved by name through getAlgOIDByName, just like algName in the other
        // two signature methods.
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algOID);
        return algID.getSignatureInstance();
    }
    
    @Override
    public Signature getSignatureInstance(String algName) throws NoSuchAlgorithmException {
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algName);
        return algID.getSignatureInstance();
    }
    
    @Override
    public Signature getSignatureInstance(String algName, boolean zipFlag) throws NoSuchAlgorithmException {
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algName);
        // zipFlag has no effect here; the result is the same as the one-argument form.
        return algID.getSignatureInstance();
    }
    
    @Override
    public boolean init(String arg0) throws WSKeyStoreException {
        // Always false, and structCertificate is never touched.
        return false;
    }

    @Override
    public boolean reloadKeyStore() throws WSKeyStoreException {
        return false;
    }
}
