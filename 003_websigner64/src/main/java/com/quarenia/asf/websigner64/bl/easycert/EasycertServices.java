/*
 * Builds PKCS#10 certificate requests, stores the resulting keys and certificate chains in
 * keystores, lists key-pair providers, asks the user for a password through a Swing dialog, and
 * encrypts or decrypts data in RSA blocks. Each public method logs its entry and exit, logs any
 * exception and rethrows it, then hands the work to a private static worker. Keystore I/O, key
 * generation and alias rules come from CertStoreUtils, and provider traits come from ProviderInfo.
 * For the SunMSCAPI provider, a static map carries the private key made by generateP10 over to a
 * later generateP12 call in the same JVM. Because of that, the request must be generated before
 * its certificate chain is installed.
 */
package com.quarenia.asf.websigner64.bl.easycert;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.iface.easycert.EasycertIface;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.SwingUtilities;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs10.X509NameExt;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Has no instance state; apart from the shared logger, the only state is the static private-key
 * map, so every instance sees the same cached keys.
 */
public class EasycertServices implements EasycertIface {
    private static Log logger = UtilLogs.getLog(EasycertServices.class);
    /**
     * Maps a public-key hash, as built by CertStoreUtils.getPublicKeyHash, to the PrivateKey
     * generated for it. generateP10_Private writes an entry only for SunMSCAPI, and
     * generateP12_Private reads it and removes it once the certificate arrives.
     */
    private static HashMap privateKeyCache;

    static {
        privateKeyCache = new HashMap();
    }


    /**
     * Full form of the request generator. It logs every argument, with both passwords masked by
     * CertStoreUtils.maskString, and returns the Base64 PKCS#10 request built by
     * generateP10_Private.
     */
    public String generateP10(String sUser, String sKeyStorePath, String sProviderName, String sKeySize, String sGenerateKeyPairAlgorithm, String sCertificateSignatureAlgorithm, String[] asExtensions, String sCertificateAlias, String sKeyStoreTuplaPassword, String sKeyStoreFileName, String sKeyStorePassword, String sKeyStoreType, boolean bAppendKeyStore) throws Exception {
        logger.writeTrace(20, "Entrando en generateP10(String sUser: " + sUser + ", String sKeyStorePath: " + sKeyStorePath + ", String sProviderName: " + sProviderName + ", String sKeySize: " + sKeySize + ", String sGenerateKeyPairAlgorithm: " + sGenerateKeyPairAlgorithm + ", String sCertificateSignatureAlgorithm: " + sCertificateSignatureAlgorithm + ", String[] asExtensions(length): " + asExtensions.length + ", String sCertificateAlias: " + sCertificateAlias + ", String sKeyStoreTuplaPassword: " + CertStoreUtils.maskString(sKeyStoreTuplaPassword) + ", String sKeyStoreFileName: " + sKeyStoreFileName + ", String sKeyStorePassword: " + CertStoreUtils.maskString(sKeyStorePassword) + ", String sKeyStoreType: " + sKeyStoreType + ", boolean bAppendKeyStore: " + bAppendKeyStore + ")");

        try {
            return generateP10_Private(sUser, sKeyStorePath, sProviderName, sKeySize, sGenerateKeyPairAlgorithm, sCertificateSignatureAlgorithm, asExtensions, sCertificateAlias, sKeyStoreTuplaPassword, sKeyStoreFileName, sKeyStorePassword, sKeyStoreType);
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de generateP10(String sUser, String sKeyStorePath, String sProviderName, String sKeySize, String sGenerateKeyPairAlgorithm, String sCertificateSignatureAlgorithm, String[] asExtensions, String sCertificateAlias, String sKeyStoreTuplaPassword, String sKeyStoreFileName, String sKeyStorePassword, String sKeyStoreType, boolean bAppendKeyStore)");
        }
    }

    /**
     * Short form of the request generator. It passes the entry password as the keystore password
     * as well, fixes the store type to JCEKS, and leaves the alias and keystore file name null.
     * The worker then names the file after the self-signed certificate's alias.
     */
    public String generateP10(String sUser, String sKeyStorePath, String sProviderName, String sKeySize, String sGenerateKeyPairAlgorithm, String sCertificateSignatureAlgorithm, String[] asExtensions, String sKeyStoreTuplaPassword) throws Exception {
        logger.writeTrace(20, "Entrando en generateP10(String sUser: " + sUser + ", String sKeyStorePath: " + sKeyStorePath + ", String sProviderName: " + sProviderName + ", String sKeySize: " + sKeySize + ", String sGenerateKeyPairAlgorithm: " + sGenerateKeyPairAlgorithm + ", String sCertificateSignatureAlgorithm: " + sCertificateSignatureAlgorithm + ", String[] asExtensions(length): " + asExtensions.length + ", String sKeyStoreTuplaPassword: " + CertStoreUtils.maskString(sKeyStoreTuplaPassword) + ")");

        try {
            return generateP10_Private(sUser, sKeyStorePath, sProviderName, sKeySize, sGenerateKeyPairAlgorithm, sCertificateSignatureAlgorithm, asExtensions, null, sKeyStoreTuplaPassword, null, sKeyStoreTuplaPassword, "JCEKS");
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de generateP10(String sUser, String sKeyStorePath, String sProviderName, String sKeySize, String sGenerateKeyPairAlgorithm, String sCertificateSignatureAlgorithm, String[] asExtensions, String sKeyStoreTuplaPassword)");
        }
    }


    /**
     * Returns the Base64 DER encoding of a PKCS#10 request. Steps: settle the passwords, parse the
     * key size, decode the extensions, generate the key pair, and build and sign the request. For
     * keystores that are not external, it also writes a self-signed certificate and the private
     * key to the keystore file on disk.
     */
    private static String generateP10_Private(String sUser, String sKeyStorePath, String sProviderName, String sKeySize, String sGenerateKeyPairAlgorithm, String sCertificateSignatureAlgorithm, String[] asExtensions, String sCertificateAlias, String sKeyStoreTuplaPassword, String sKeyStoreFileName, String sKeyStorePassword, String sKeyStoreType) throws WSKeyStoreException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, IOException, InvalidKeyException, SignatureException, InvalidKeySpecException, ParseError {
        logger.writeTrace(20, "Entrando en generateP10_Private");


        // Used when sKeySize is null, empty or not a number.
        int iKeySize = 2048;

        ProviderInfo oProviderInfo = new ProviderInfo(sProviderName, sKeyStoreType);
        // Passwords and a path matter only for a keystore file that this method writes; an
        // external keystore skips these checks.
        if (!oProviderInfo.isExternalKeyStore()) {
            // Whichever password is given fills in the other. For example, store "abc" with an
            // empty entry password uses "abc" for both. If both are null or empty, the call fails
            // before any key is generated.
            if (sKeyStorePassword != null && !sKeyStorePassword.equals(""))
            {
                if (sKeyStoreTuplaPassword == null || sKeyStoreTuplaPassword.equals(""))
                {
                    sKeyStoreTuplaPassword = sKeyStorePassword;
                }
            }
            else if (sKeyStoreTuplaPassword != null && !sKeyStoreTuplaPassword.equals(""))
            {
                sKeyStorePassword = sKeyStoreTuplaPassword;
            }
            else
            {
                throw new KeyStoreException("SourceKeyStorePassword and KeyStoreTuplaPassword are null or \"\", can't save the KeyStore");
            }

            if (sKeyStorePath == null || sKeyStorePath.equals(""))
            {
                throw new IOException("KeyStorePath are null or \"\", can't save the KeyStore");
            }
        }

        if (sKeySize != null && !sKeySize.equals(""))
        {
            try {
                // Parsing "1024" yields 1024, while "big" throws and falls back to 2048. The value
                // is not range-checked here.
                iKeySize = (new Integer(sKeySize));
            } catch (NumberFormatException ex) {
                logger.writeTrace(10, TBSException.getStackTrace(ex));
                iKeySize = 2048;
            }
        }

        // The two vectors stay parallel: index k of the OID vector belongs to index k of the value
        // vector, which is how buildCsrAttributes pairs them.
        Vector vOidVector = new Vector();
        Vector vValueVector = new Vector();
        for (int j = 0; j < asExtensions.length; j += 3) {
            vOidVector.add(new ASN1ObjectIdentifier(asExtensions[j]));
            boolean isCritical = false;
            // Only the exact lowercase string "true" marks an extension critical; any other value,
            // null included, leaves it non-critical.
            if ("true".equals(asExtensions[j + 1])) {
                isCritical = true;
            }
            // The decoded bytes become the extension value as given; they are wrapped in an OCTET
            // STRING without being parsed.
            DEROctetString oValue = new DEROctetString(BASE64Decoder.decode(asExtensions[j + 2]));
            vValueVector.add(new X509Extension(isCritical, oValue));
        }

        KeyPair oKeyPair = CertStoreUtils.createKeyPair2(sGenerateKeyPairAlgorithm, iKeySize, oProviderInfo);

        PrivateKey oPrivateKey = oKeyPair.getPrivate();
        PublicKey oPublicKey = oKeyPair.getPublic();
        // A SunMSCAPI key is kept in memory under its public-key hash, because generateP12_Private
        // cannot read it back from the external store. That later call looks it up through the
        // certificate's public key.
        if (oProviderInfo.getProviderName().equals("SunMSCAPI")) {
            String sPublicKeyHash = CertStoreUtils.getPublicKeyHash(oPublicKey);
            logger.writeTrace(30, "Vamos a almacenar el objeto en la variable global con Key: " + sPublicKeyHash);
            privateKeyCache.put(sPublicKeyHash, oPrivateKey);
            logger.writeTrace(30, "Objeto correctamente almacenado");
        }
        // The extensions travel inside the request's attribute set, built from the key pair and
        // both vectors, rather than as standalone fields.
        DERSet oAttributes = CertStoreUtils.buildCsrAttributes(oKeyPair, vOidVector, vValueVector);

        PKCS10CertificationRequest oP10 = null;
        X509NameExt oSubjectDN = new X509NameExt(sUser);
        // If the provider that made the keys can also sign, the request is signed there; otherwise
        // BouncyCastle signs it with the same private key.
        if (oProviderInfo.isKeyPairGenerate()) {

            oP10 = new PKCS10CertificationRequest(
                    sCertificateSignatureAlgorithm,
                    oSubjectDN,
                    oPublicKey,
                    oAttributes,
                    oPrivateKey,
                    oProviderInfo.getProviderName());
        } else {
            // The flag starts true and becomes false only when BC was absent and gets registered
            // here. The removal below therefore undoes only a registration made by this method and
            // leaves an existing BC provider in place.
            boolean addedBouncyCastle = true;
            if (Security.getProvider("BC") == null)
            {
                addedBouncyCastle = false;
                Security.addProvider(new BouncyCastleProvider());
            }
            
        	oP10 = new PKCS10CertificationRequest(
                        sCertificateSignatureAlgorithm,
                        oSubjectDN,
                        oPublicKey,
                        oAttributes,
                        oPrivateKey,
                        "BC");
            if (!addedBouncyCastle)
                Security.removeProvider("BC");
        }
        

        // The Base64 of the DER request is what the caller receives. The keystore steps below do
        // not change it.
        String sCSR = BASE64Encoder.encode(oP10.getEncoded());

        if (!oProviderInfo.isExternalKeyStore()) {

            // The keystore entry needs a certificate chain, so a self-signed certificate stands in
            // for the key until generateP12 replaces it with the issued chain.
            X509Certificate oCert = CertStoreUtils.createSelfSignedCertificate(sUser, sCertificateSignatureAlgorithm, oPrivateKey, oPublicKey, sProviderName);
            String sAlias = CertStoreUtils.getCertificateAlias(oCert);


            // With no file name given, the certificate alias becomes the file name.
            // generateP12_Private derives the same name from the issued certificate when it is
            // given no file name.
            if (sKeyStoreFileName == null || sKeyStoreFileName.equals("")) {
                sKeyStoreFileName = sAlias;
                logger.writeTrace(30, "KeyStoreFileName es null o \"\", establecemos el valor a: " + sKeyStoreFileName);
            }

            // The last argument is false here and true in generateP12_Private. Its meaning lies in
            // CertStoreUtils.
            KeyStore oKS = CertStoreUtils.loadPhysicalKeyStore(oProviderInfo, sKeyStorePath, sKeyStoreFileName, sKeyStorePassword, false);
            // sCertificateAlias is passed as received, so it is null when the call came through
            // the short overload.
            CertStoreUtils.setPhysicalKeyEntry(oKS, sCertificateAlias, oPrivateKey, sKeyStoreTuplaPassword, new X509Certificate[]{oCert});

            CertStoreUtils.savePhysicalKeyStore(sKeyStorePath, sKeyStoreFileName, oProviderInfo, oKS, sKeyStorePassword);

        }
        logger.writeTrace(20, "Saliendo de generateP10_Private");
        return sCSR;
    }


    /**
     * Full form of the certificate installer. Only the source keystore values are forwarded, and
     * the file name used for the final keystore goes in as the worker's last argument.
     */
    public String generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sProviderName, String sUser, String sCertificateAlias, String sKeyStoreTuplaPassword, String sSourceKeyStoreFileName, String sSourceKeyStorePassword, String sSourceKeyStoreType, String sFinalKeyStoreFileName, String sFinalKeyStorePassword, String sFinalKeyStoreType, boolean bOverrideKeyStore) throws Exception {
        logger.writeTrace(20, "Entrando en generateP12(String sX509CertificateInBase64: " + sX509CertificateInBase64 + ", String sKeyStorePath" + sKeyStorePath + ", String sProviderName: " + sProviderName + ", String sUser: " + sUser + ", String sCertificateAlias: " + sCertificateAlias + ", String sKeyStoreTuplaPassword: " + CertStoreUtils.maskString(sKeyStoreTuplaPassword) + ", String sSourceKeyStoreFileName: " + sSourceKeyStoreFileName + ", String sSourceKeyStorePassword: " + CertStoreUtils.maskString(sSourceKeyStorePassword) + ", String sSourceKeyStoreType: " + sSourceKeyStoreType + ", String sFinalKeyStoreFileName: " + sFinalKeyStoreFileName + ", String sFinalKeyStorePassword: " + CertStoreUtils.maskString(sFinalKeyStorePassword) + ", String sFinalKeyStoreType: " + sFinalKeyStoreType + ", String sOverrideKeyStore: " + bOverrideKeyStore + ")");

        try {
            return generateP12_Private(sX509CertificateInBase64, sKeyStorePath, sProviderName, sCertificateAlias, sKeyStoreTuplaPassword, sSourceKeyStoreFileName, sSourceKeyStorePassword, sSourceKeyStoreType, sFinalKeyStoreFileName);
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sProviderName, String sUser, String sCertificateAlias, String sKeyStoreTuplaPassword, String sSourceKeyStoreFileName, String sSourceKeyStorePassword, String sSourceKeyStoreType, String sFinalKeyStoreFileName, String sFinalKeyStorePassword, String sFinalKeyStoreType, boolean sOverrideKeyStore)");
        }
    }


    /**
     * Passes the source file name again as the final file name.
     */
    public String generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sProviderName, String sUser, String sCertificateAlias, String sKeyStoreTuplaPassword, String sSourceKeyStoreFileName, String sSourceKeyStorePassword, String sSourceKeyStoreType, boolean bOverrideKeyStore) throws Exception {
        logger.writeTrace(20, "Entrando en generateP12(String sX509CertificateInBase64: " + sX509CertificateInBase64 + ", String sKeyStorePath" + sKeyStorePath + ", String sProviderName: " + sProviderName + ", String sUser: " + sUser + ", String sCertificateAlias: " + sCertificateAlias + ", String sKeyStoreTuplaPassword: " + CertStoreUtils.maskString(sKeyStoreTuplaPassword) + ", String sSourceKeyStoreFileName: " + sSourceKeyStoreFileName + ", String sSourceKeyStorePassword: " + CertStoreUtils.maskString(sSourceKeyStorePassword) + ", String sSourceKeyStoreType: " + sSourceKeyStoreType + ", String sOverrideKeyStore: " + bOverrideKeyStore + ")");

        try {
            return generateP12_Private(sX509CertificateInBase64, sKeyStorePath, sProviderName, sCertificateAlias, sKeyStoreTuplaPassword, sSourceKeyStoreFileName, sSourceKeyStorePassword, sSourceKeyStoreType, sSourceKeyStoreFileName);
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sProviderName, String sUser, String sCertificateAlias, String sKeyStoreTuplaPassword, String sSourceKeyStoreFileName, String sSourceKeyStorePassword, String sSourceKeyStoreType, boolean sOverrideKeyStore)");
        }

    }

    /**
     * The argument order differs from the other overloads: the entry password comes before the
     * provider name. The alias, file name, store password and store type all reach the worker as
     * null.
     */
    public String generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sKeyStoreTuplaPassword, String sProviderName, String sUser) throws Exception {
        logger.writeTrace(20, "Entrando en generateP12(String sX509CertificateInBase64: " + sX509CertificateInBase64 + ", String sKeyStorePath" + sKeyStorePath + ", String sProviderName: " + sProviderName + ", String sUser: " + sUser + ", String sKeyStoreTuplaPassword: " + CertStoreUtils.maskString(sKeyStoreTuplaPassword) + ")");

        try {
            return generateP12_Private(sX509CertificateInBase64, sKeyStorePath, sProviderName, null, sKeyStoreTuplaPassword, null, null, null, null);
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de generateP12(String sX509CertificateInBase64, String sKeyStorePath, String sKeyStoreTuplaPassword, String sProviderName, String sUser)");
        }
    }


    /**
     * Installs an issued certificate chain next to its private key. Returns the full path of the
     * keystore file when the store is on disk, or null when the provider's store is external.
     */
    private static String generateP12_Private(String sX509CertificateInBase64, String sKeyStorePath, String sProviderName, String sCertificateAlias, String sKeyStoreTuplaPassword, String sSourceKeyStoreFileName, String sSourceKeyStorePassword, String sSourceKeyStoreType, String sFinalKeyStoreFileName) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, NoSuchProviderException, UnrecoverableEntryException {
        logger.writeTrace(20, "Entrando en generateP12_Private");

        // The store type comes from the source keystore type and may be null, as in the
        // five-argument overload.
        ProviderInfo oProviderInfo = new ProviderInfo(sProviderName, sSourceKeyStoreType);

        // The chain arrives as Base64 certificates joined by ':', with the end-entity certificate
        // first. For example, "MIIB...:MIIC..." yields a chain of two, and element 0 supplies the
        // public key and the alias.
        String[] asX509CertificateInBase64 = sX509CertificateInBase64.split(":");
        X509Certificate[] aoCertificateChain = new X509Certificate[asX509CertificateInBase64.length];
        logger.writeTrace(30, "Numero de certificados recibidos en el parametro sX509CertificateInBase64: " + aoCertificateChain.length);

        for (int i = 0; i < aoCertificateChain.length; i++) {
            aoCertificateChain[i] = CertStoreUtils.getCertificateFromBytes(BASE64Decoder.decode(asX509CertificateInBase64[i]));
            logger.writeTrace(30, "Certificado recibido en la posicion " + i + ": " + aoCertificateChain[i].getSubjectDN().getName());
        }


        String sPfxPath = null;

        // An external store gets only the end-entity certificate; the rest of the chain is written
        // only to keystore files on disk.
        if (oProviderInfo.isExternalKeyStore()) {

            KeyStore oExternalKS = CertStoreUtils.loadExternalKeyStore(oProviderInfo);

            PrivateKey oPrivateKey = null;
            // Takes back the SunMSCAPI key that generateP10_Private cached under the same
            // public-key hash, then drops the map entry. A second install of the same certificate
            // therefore finds no key. For other external providers the key passed on stays null.
            if (oProviderInfo.getProviderName().equals("SunMSCAPI")) {
                String sPublicKeyHash = CertStoreUtils.getPublicKeyHash(aoCertificateChain[0].getPublicKey());
                logger.writeTrace(30, "Vamos a recuperar el objeto de la variable global con Key: " + sPublicKeyHash);
                oPrivateKey = (PrivateKey) privateKeyCache.get(sPublicKeyHash);
                logger.writeTrace(30, "Objeto correctamente recuperado");
                privateKeyCache.remove(sPublicKeyHash);
            }

            CertStoreUtils.setExternalKeyEntry(oProviderInfo, oExternalKS, sCertificateAlias, oPrivateKey, aoCertificateChain[0]);
        } else {

            // Same password fallback as in generateP10_Private, so a store saved there with one
            // shared password opens here when either password is supplied.
            if (sSourceKeyStorePassword != null && !sSourceKeyStorePassword.equals(""))
            {
                if (sKeyStoreTuplaPassword == null || sKeyStoreTuplaPassword.equals(""))
                {
                    sKeyStoreTuplaPassword = sSourceKeyStorePassword;
                }
            }
            else if (sKeyStoreTuplaPassword != null && !sKeyStoreTuplaPassword.equals(""))
            {
                sSourceKeyStorePassword = sKeyStoreTuplaPassword;
            }
            else
            {
                throw new KeyStoreException("SourceKeyStorePassword and KeyStoreTuplaPassword are null or \"\", can't open the KeyStore");
            }

            if (sKeyStorePath == null || sKeyStorePath.equals(""))
            {
                throw new IOException("KeyStorePath are null or \"\", can't open the KeyStore");
            }


            // The alias derived from the end-entity certificate matches the one
            // generateP10_Private derived from the self-signed certificate, if CertStoreUtils
            // bases it on the public key. That is what lets a missing file name resolve to the
            // same file.
            String sNewAlias = CertStoreUtils.getCertificateAlias(aoCertificateChain[0]);

            if (sSourceKeyStoreFileName == null || sSourceKeyStoreFileName.equals("")) {
                sSourceKeyStoreFileName = sNewAlias;
                logger.writeTrace(30, "KeyStoreFileName es null o \"\", establecemos el valor a: " + sSourceKeyStoreFileName);
            }

            KeyStore oKS = CertStoreUtils.loadPhysicalKeyStore(oProviderInfo, sKeyStorePath, sSourceKeyStoreFileName, sSourceKeyStorePassword, true);
            // The private key is read under the given alias and matched against the certificate
            // before the entry is removed. It must be held in memory first, because the delete
            // that follows would lose it.
            PrivateKey oPrivateKey = CertStoreUtils.getPhysicalPrivateKey(oKS, sCertificateAlias, sKeyStoreTuplaPassword, aoCertificateChain[0]);

            CertStoreUtils.deletePhysicalKeyEntry(oKS, sCertificateAlias, aoCertificateChain[0]);
            CertStoreUtils.setPhysicalKeyEntry(oKS, sCertificateAlias, oPrivateKey, sKeyStoreTuplaPassword, aoCertificateChain);

            CertStoreUtils.savePhysicalKeyStore(sKeyStorePath, sSourceKeyStoreFileName, oProviderInfo, oKS, sSourceKeyStorePassword);

            // For example, path "/tmp/ks", file "user" and a ".p12" extension give
            // "/tmp/ks/user.p12" on Unix. The extension comes from ProviderInfo for the source
            // store type.
            sPfxPath = sKeyStorePath + java.io.File.separator + sSourceKeyStoreFileName + oProviderInfo.getKeyStoreExtension();

            if (sFinalKeyStoreFileName != null && !sFinalKeyStoreFileName.equals("")) {
            }
        }

        logger.writeTrace(20, "Saliendo de generateP12_Private");
        return sPfxPath;
    }


    /**
     * Returns the provider names that CertStoreUtils reports for the key-pair algorithm, passed
     * through unchanged.
     */
    public String[] getProviders(String sAlgorithm) throws Exception {
        logger.writeTrace(20, "Entrando en getProviders(String algorithm: " + sAlgorithm);

        try {
            return CertStoreUtils.getKeyPairProviders(sAlgorithm);
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de getProviders");
        }
    }

    /**
     * Flattens each ProviderInfo into four consecutive strings: name, keystore type, file
     * extension, and "true"/"false" for an external keystore. Two providers therefore give eight
     * entries, with the second provider starting at index 4.
     */
    public String[] getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(String sKeyGenerationAlgorithm) throws Exception {
        logger.writeTrace(20, "Entrando en getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(String sKeyGenerationAlgorithm: " + sKeyGenerationAlgorithm + ")");

        try {
            ArrayList vProviders = CertStoreUtils.getProvidersWithKeyStores(sKeyGenerationAlgorithm);
            // Sized at exactly four slots per provider; j steps by four while i steps by one, so
            // the two counters stay in line.
            String[] asSalida = new String[vProviders.size() * 4];
            for (int i = 0, j = 0; i < vProviders.size(); i++, j += 4) {
                asSalida[j] = ((ProviderInfo) vProviders.get(i)).getProviderName();
                asSalida[j + 1] = ((ProviderInfo) vProviders.get(i)).getKeyStoreType();
                asSalida[j + 2] = ((ProviderInfo) vProviders.get(i)).getKeyStoreExtension();
                asSalida[j + 3] = Boolean.toString(((ProviderInfo) vProviders.get(i)).isExternalKeyStore());
            }
            return asSalida;
        } catch (Exception ex) {
            logger.writeTrace(10, TBSException.getStackTrace(ex));
            throw ex;
        } finally {
            logger.writeTrace(20, "Saliendo de getProvidersWithPropertiesKeyPairGeneratorAndKeyStore");
        }
    }

    /**
     * Shows a modal password dialog and returns the typed password. It returns null on cancel, on
     * an empty password, or on a confirmation mismatch. When sConfirmPassword is "true", the
     * dialog also asks for the password a second time.
     */
    public String getPasswords(String sConfirmPassword) {
        logger.writeTrace(20, "Entrando en getPasswords");
        String sPassword = null;
        boolean bConfirmPassword = false;
        if ("true".equals(sConfirmPassword)) {
            bConfirmPassword = true;
        }
        boolean bCancelled = false;
        try {

            PasswordDialog onePrompt = new PasswordDialog(null, "Password del p12", bConfirmPassword);
            // Swing components must run on the event dispatch thread. On that thread the dialog
            // runs directly, because invokeAndWait would throw there; from any other thread
            // invokeAndWait blocks until the dialog closes.
            if (SwingUtilities.isEventDispatchThread()) {
                onePrompt.run();
            } else {
                SwingUtilities.invokeAndWait(onePrompt);
            }
            bCancelled = onePrompt.isCancelled();
            sPassword = onePrompt.getPassword();
            // An empty password returns null at once, before the cancel flag is looked at.
            if (sPassword.equals("")) {
                logger.writeTrace(10, "El password no puede ser vacio");
                logger.writeTrace(10, "El password no puede ser vacio");
                return null;
            } else if (bConfirmPassword) {
                String sRepeatedPassword = onePrompt.getRepeatedPassword();
                if (!sPassword.equals(sRepeatedPassword)) {
                    logger.writeTrace(10, "Los passwords son distintos");
                    logger.writeTrace(10, "Los passwords tienen que ser iguales");
                    // A mismatch is reported like a cancel, so the caller gets null rather than
                    // either password.
                    bCancelled = true;
                }
            }
        } catch (Throwable la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, "No se puede obtener el password");
        }

        logger.writeTrace(20, "Saliendo de getPasswords");
        if (!bCancelled) {
            return sPassword;
        } else {
            return null;
        }
    }


    /**
     * Answers only from the provider name, with no keystore type, using ProviderInfo's rule for
     * external keystores.
     */
    public boolean isToken(String sProviderName) {
        ProviderInfo oProviderInfo = new ProviderInfo(sProviderName);
        return oProviderInfo.isExternalKeyStore();
    }


    /**
     * Encrypts Base64 data with a Base64 X.509 (SubjectPublicKeyInfo) RSA public key using PKCS#1
     * v1.5 padding. Data is cut into key-sized blocks, and each ciphertext block is written with
     * its bytes reversed. If the key cannot be decoded or any cipher step fails, the error is
     * logged and null is returned rather than thrown.
     */
    public String encryptRSA(String sData, String sPublicKey) throws Exception, Throwable {
        logger.writeTrace(20, "Entrando en encryptRSA");
        boolean bSuccess = true;
        byte[] baFinalData = null;
        byte[] publicKeyBytes = BASE64Decoder.decode(sPublicKey);
        PublicKey oPublicKey = null;

        try {
            KeyFactory oKeyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec oRsaPublicKey = new X509EncodedKeySpec(publicKeyBytes);
            oPublicKey = oKeyFactory.generatePublic(oRsaPublicKey);
        } catch (NoSuchAlgorithmException la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, "Algoritmo de clave incorrecto");
            bSuccess = false;
        } catch (InvalidKeySpecException la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, "Clave invalida");
            bSuccess = false;
        } catch (Throwable la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, la_Ex.getMessage());
            bSuccess = false;
        }

        // Skipped when the key could not be built, which leaves baFinalData null and makes the
        // method return null.
        if (bSuccess) {
            try {
                Cipher oCipher = Cipher.getInstance("RSA/ECB/pkcs1Padding");
                oCipher.init(Cipher.ENCRYPT_MODE, oPublicKey);
                byte[] baData = BASE64Decoder.decode(sData);
                // When the cipher reports no block size, each block holds the modulus length in
                // bytes minus the 11 bytes PKCS#1 v1.5 padding needs. A 2048-bit key gives 256 -
                // 11 = 245 plaintext bytes per block.
                int iEntrada = oCipher.getBlockSize();

                if (iEntrada == 0) {
                    int iModulusLength = ((RSAPublicKey) oPublicKey).getModulus().bitLength();
                    iEntrada = (iModulusLength / 8) - 11;
                }

                byte[] baDataEnc = null;
                // Only whole blocks are counted here, and one more output block is always reserved
                // for the tail. For 500 bytes and a 2048-bit key, that is 2 full blocks plus a
                // tail of 10 bytes, giving 3 * 256 = 768 output bytes.
                int iBlocks = baData.length / iEntrada;
                int iSalida = oCipher.getOutputSize(iEntrada);
                baFinalData = new byte[(iBlocks + 1) * iSalida];

                for (int i = 0; i < iBlocks; i++) {
                    byte[] baDataToEnc = new byte[iEntrada];
                    System.arraycopy(baData, i * iEntrada, baDataToEnc, 0, iEntrada);
                    baDataEnc = oCipher.doFinal(baDataToEnc);
                    byte[] baDataEncReversed = new byte[iSalida];
                    // Reverses each ciphertext block end to end; decryptRSA reverses it back
                    // before decrypting, so the two methods must keep the same byte order.
                    for (int j = 0; j < baDataEncReversed.length; j++) {
                        baDataEncReversed[j] = baDataEnc[iSalida - 1 - j];
                    }
                    System.arraycopy(baDataEncReversed, 0, baFinalData, i * iSalida, iSalida);
                }
                
                // The tail block is always encrypted, even when the data length is an exact
                // multiple of the block size. In that case it holds only the 0xFF marker followed
                // by zeros.
                byte[] baDataToEnc = new byte[iEntrada];
                System.arraycopy(baData, iBlocks * iEntrada, baDataToEnc, 0, baData.length % iEntrada);
                //Byte marcador 0xFF tras los datos, para localizar su final al descifrar
                baDataToEnc[baData.length % iEntrada] = (byte) 255;
                baDataEnc = oCipher.doFinal(baDataToEnc);
                byte[] baDataEncReversed = new byte[iSalida];
                // Loops over the real ciphertext length, while the other loop uses the expected
                // output size. The two agree when the cipher returns exactly getOutputSize bytes.
                for (int j = 0; j < baDataEnc.length; j++) {
                    baDataEncReversed[j] = baDataEnc[baDataEnc.length - 1 - j];
                }
                System.arraycopy(baDataEncReversed, 0, baFinalData, iBlocks * iSalida, iSalida);

            } catch (NoSuchAlgorithmException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Algoritmo incorrecto");
            } catch (NoSuchPaddingException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "No existe padding");
            } catch (InvalidKeyException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Clave invalida");
            } catch (IllegalBlockSizeException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Tamaño de bloque de cifrado incorrecto");
            } catch (BadPaddingException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Padding incorrecto");
            } catch (Throwable la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, la_Ex.getMessage());
            }
        }
        if (baFinalData == null)
        {
            return null;
        }
        logger.writeTrace(20, "Saliendo de encryptRSA");
        return BASE64Encoder.encode(baFinalData);
    }


    /**
     * Reverses encryptRSA, using a Base64 PKCS#8 RSA private key. Each ciphertext block has its
     * bytes put back in order and is decrypted. The trailing zero padding and the 0xFF marker are
     * then stripped, and the plaintext is returned as Base64.
     */
    public String decryptRSA(String sData, String sPrivateKey) throws Exception, Throwable {
        logger.writeTrace(20, "Entrando en decryptRSA");
        boolean bSuccess = true;
        byte[] baFinalData = null;
        byte[] privateKeyBytes = BASE64Decoder.decode(sPrivateKey);
        PrivateKey oPrivateKey = null;

        try {
            KeyFactory oKeyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec oRsaPrivateKey = new PKCS8EncodedKeySpec(privateKeyBytes);
            oPrivateKey = oKeyFactory.generatePrivate(oRsaPrivateKey);
        } catch (NoSuchAlgorithmException la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, "Algoritmo de clave incorrecto");
            bSuccess = false;
        } catch (InvalidKeySpecException la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, "Clave invalida");
            bSuccess = false;
        } catch (Throwable la_Ex) {
            logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
            logger.writeTrace(10, la_Ex.getMessage());
            bSuccess = false;
        }

        if (bSuccess) {
            try {
                Cipher oCipher = Cipher.getInstance("RSA/ECB/pkcs1Padding");
                oCipher.init(Cipher.DECRYPT_MODE, oPrivateKey);
                byte[] baData = BASE64Decoder.decode(sData);
                int iEntrada = oCipher.getBlockSize();
                int iSalida = oCipher.getOutputSize(iEntrada);

                // When the cipher reports no block size, the ciphertext block is the full modulus
                // length and the plaintext block is 11 bytes shorter. A 2048-bit key gives 256 and
                // 245, the same sizes encryptRSA used.
                if (iEntrada == 0) {
                    int iModulusLength = ((RSAKey) oPrivateKey).getModulus().bitLength();
                    iEntrada = iModulusLength / 8;
                    iSalida = iEntrada - 11;
                }

                byte[] baDataDec = null;
                // Ciphertext is expected to be a whole number of blocks. For 768 bytes and a
                // 2048-bit key there are 3 blocks, decrypted into 3 * 245 = 735 bytes.
                int iBlocks = baData.length / iEntrada;

                byte[] baDecData = new byte[iBlocks * iSalida];
                for (int i = 0; i < iBlocks; i++) {

                    byte[] baDataToDec = new byte[iEntrada];
                    System.arraycopy(baData, i * iEntrada, baDataToDec, 0, iEntrada);
                    byte[] baDataToDecReversed = new byte[iEntrada];
                    for (int j = 0; j < baDataToDecReversed.length; j++) {
                        baDataToDecReversed[j] = baDataToDec[baDataToDec.length - 1 - j];
                    }
                    baDataDec = oCipher.doFinal(baDataToDecReversed);
                    // Copies exactly iSalida bytes per block, which matches encryptRSA, where
                    // every plaintext block, the tail included, was full length.
                    System.arraycopy(baDataDec, 0, baDecData, i * iSalida, iSalida);

                }

                // Scans backward from the end: each zero byte shortens the result, and the first
                // 0xFF is dropped and stops the scan. For the 500-byte example, 234 zeros and the
                // marker at index 500 leave 735 - 234 - 1 = 500 bytes. Bytes that are neither zero
                // nor 0xFF are passed over without changing the length.
                int index = baDecData.length - 1;
                boolean end = true;
                int finalLength = baDecData.length;
                while (index >= 0 && end) {
                    if (baDecData[index] == 0) {
                        finalLength--;
                    }
                    if (baDecData[index] == (byte) 255) {
                        finalLength--;
                        end = false;
                    }
                    index--;
                }

                baFinalData = new byte[finalLength];

                System.arraycopy(baDecData, 0, baFinalData, 0, finalLength);


            } catch (NoSuchAlgorithmException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Algoritmo incorrecto");
            } catch (NoSuchPaddingException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "No existe padding");
            } catch (InvalidKeyException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Clave invalida");
            } catch (IllegalBlockSizeException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Tamaño de bloque de cifrado incorrecto");
            } catch (BadPaddingException la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, "Padding incorrecto");
            } catch (Throwable la_Ex) {
                bSuccess = false;
                logger.writeTrace(10, TBSException.getStackTrace(la_Ex));
                logger.writeTrace(10, la_Ex.getMessage());
            }
        }
        logger.writeTrace(20, "Saliendo de decryptRSA");
        // On any failure baFinalData stays null, and that null goes to the encoder unchanged.
        return BASE64Encoder.encode(baFinalData);
    }
}
