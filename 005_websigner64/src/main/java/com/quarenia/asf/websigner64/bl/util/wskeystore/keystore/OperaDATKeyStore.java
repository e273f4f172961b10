/*
 * Declares an AbstractKeyStore subtype with no fields and no constructor of its own. Each override
 * returns a constant: init and reloadKeyStore give false, and the cipher, key generator, digest
 * and signature factories give null. Callers must treat false as a failed load and check factory
 * results for null.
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
 * With no constructor declared, Java supplies a public no-argument one. The inherited fields, such
 * as name and provider, are never assigned in this class.
 */
public class OperaDATKeyStore extends AbstractKeyStore
{

    @Override
    public boolean init(String password) throws WSKeyStoreException {
        return false;
    }

    @Override
    public boolean reloadKeyStore() throws WSKeyStoreException {
        return false;
    }

    @Override
    public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return null;
    }

    @Override
    public Cipher getCipher(AlgorithmID algID) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public KeyGenerator getKeyGeneratorInstance(String algName) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public MessageDigest getMessageDigest(String algName) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public Signature getSignature(String algID) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public Signature getSignatureInstance(String algName) throws NoSuchAlgorithmException {
        return null;
    }

    @Override
    public Signature getSignatureInstance(String algName, boolean useDefaultProvider) throws NoSuchAlgorithmException {
        return null;
    }
    
}
