package com.quarenia.asf.websigner64.bl.easycert;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.FirefoxUnificatedKeyStoreManager;
import com.quarenia.asf.websigner64.bl.util.wskeystore.util.SunPKCS11Configurator;
import com.quarenia.asf.websigner64.easycert.ByteArrayValue;
import com.quarenia.asf.websigner64.easycert.ExtensionEncoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import sun.security.pkcs11.Secmod;
import sun.security.pkcs11.SunPKCS11;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.SubjectPublicKeyInfo;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Class collecting general purpose methods used by other classes.
 */
public class CertStoreUtils {

    private static Log log = UtilLogs.getLog(CertStoreUtils.class);

    /**
     * Ask the user whether a file may be overwritten.
     *
     * @param str Message shown to the user
     * @return int User selected option
     */
    private static int confirmOverwrite(String str) {
        // With a null parent the dialog is centred on the screen. It returns YES_OPTION,
        // NO_OPTION, or CLOSED_OPTION when the dialog is dismissed.
        int n = JOptionPane.showConfirmDialog(null, str, "Sobreescribir fichero", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return n;
    }

    /**
     * Builds the PKCS#10 attribute set holding the extension request. If a
     * SubjectKeyIdentifier extension is requested, its value is replaced by
     * the SHA-1 hash of the public key bits.
     *
     * @param objKeyPair
     * @param oids
     * @param objectValues
     * @return DERSet Extension request attribute (oids, and objectValues), or
     * null if there are no extensions
     */
    protected static DERSet buildCsrAttributes(KeyPair objKeyPair, Vector oids, Vector objectValues) {

        X509Extensions exts;
        PublicKey pub = objKeyPair.getPublic();

        // Parse the encoded public key
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler parser = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(pub.getEncoded()));
        byte[] pkcs10signature = null;
        try {

            // SHA-1 of the subject public key bits
            SubjectPublicKeyInfo parsedKey = parser.SubjectPublicKeyInfo();
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The hash covers only the bits of the subjectPublicKey BIT STRING, not the whole
            // SubjectPublicKeyInfo. So this identifier differs from getPublicKeyHash, which hashes
            // the full encoding used for default aliases.
            pkcs10signature = digest.digest(parsedKey.getSubjectPublicKey().bit);

        } catch (ParseError e) {
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (NoSuchAlgorithmException nsae) {
            log.writeTrace(10, TBSException.getStackTrace(nsae));
        }
        // indexOf relies on equals, and oids and objectValues are parallel lists. The replacement
        // extension is written at the same index, so both vectors must have the same length and
        // order.
        int pkcs10postion = oids.indexOf(X509Extensions.SubjectKeyIdentifier);
        if (pkcs10postion != -1) {
            ExtensionEncoder enc = new ExtensionEncoder();
            ByteArrayValue value = new ByteArrayValue();
            value.setData(pkcs10signature);

            X509Extension pkcs10Extension = new X509Extension(false, ExtensionEncoder.encodeExtension(X509Extensions.SubjectKeyIdentifier, value));
            objectValues.setElementAt(pkcs10Extension, pkcs10postion);
        }
        // X509Extensions pairs each oid with the value at the same position in objectValues.
        exts = new X509Extensions(oids, objectValues);
        Attribute[] attributes = null;

        // An empty oids list yields no attribute, and the method returns null rather than an empty
        // set.
        if (oids.size() > 0) {
            Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(exts));
            attributes = new Attribute[1];
            attributes[0] = attr;
        }
        if (attributes == null) {
            return null;
        } else {
            return new DERSet((ASN1Encodable[]) attributes);
        }
    }

    /**
     * A method to create a keypair.
     *
     * @param sGenerateKeyPairAlgorithm KeyPair algorithm
     * @param iKeySize KeyPair size
     * @param objProviderInfo Provider information where we get the KeyPair
     * @return KeyPair
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static KeyPair createKeyPair2(String sGenerateKeyPairAlgorithm, int iKeySize, ProviderInfo objProviderInfo) throws NoSuchAlgorithmException, NoSuchProviderException {
        log.writeTrace(20, "Entrando en createKeyPair(String sGenerateKeyPairAlgorithm: " + sGenerateKeyPairAlgorithm + ", int iKeySize: " + iKeySize + ")");
        KeyPairGenerator kpg = null;
        boolean registered = true;
        if (objProviderInfo.isKeyPairGenerate()) {
            kpg = KeyPairGenerator.getInstance(sGenerateKeyPairAlgorithm, objProviderInfo.getProviderName());
        } else {
            // Register BC only for this generation if it is not already present
            Provider certstoreProvider = Security.getProvider("BC");
            // BC is added only when absent. It is removed again right after getInstance, so the
            // global provider list ends as it started. The generator already obtained stays bound
            // to its BouncyCastleProvider instance and keeps working.
            if (certstoreProvider == null) {
                registered = false;
                Security.addProvider(new BouncyCastleProvider());
            }
            kpg = KeyPairGenerator.getInstance(sGenerateKeyPairAlgorithm, "BC");
            if (!registered) {
                Security.removeProvider("BC");
            }
        }
        // Only the size is set, so the generator picks its default parameters and random source.
        // An unsupported size fails here, after BC has been removed.
        kpg.initialize(iKeySize);
        KeyPair kp = kpg.generateKeyPair();
        log.writeTrace(20, "Saliendo de createKeyPair");
        return kp;
    }

    //takes the value of the specified property associated with the given PKCS#11 provider
    private static String findModuleProperty(String keyProvider, String property) {
        try {
            List<Secmod.Module> modules = Secmod.getInstance().getModules();
            for (Iterator i = modules.iterator(); i.hasNext();) {
                Secmod.Module module = (Secmod.Module) i.next();
                try {
                    // Provider is a Hashtable, so contains() tests its values, not its keys. The
                    // first module whose provider holds keyProvider among its values wins. Any
                    // failure on one module, including one whose provider cannot be created, is
                    // ignored and the search goes on.
                    if (module.getProvider().contains(keyProvider)) {
                        Properties prop = new Properties();
                        // Properties.load treats a backslash as an escape character. Turning
                        // Windows separators into slashes first keeps a path like C:\dir\lib.dll
                        // intact in the loaded value.
                        prop.load(new ByteArrayInputStream(module.getConfiguration().replaceAll("\\\\", "/").getBytes()));
                        return prop.getProperty(property);
                    }
                } catch (Throwable t) {
                }
            }
            // With no matching module, or on any failure, the caller gets the provider name itself
            // as the display name. If the matching module lacks the property, null is returned
            // instead.
            return keyProvider;
        } catch (Throwable e) {
            return keyProvider;
        }
    }

    /**
     * A method to create a X509Certificate from a byte array.
     *
     * @param byCert Certificate bytes.
     * @return Certificate
     */
    public static X509Certificate getCertificateFromBytes(byte[] byCert) {
        log.writeTrace(20, "Entrando en getProvidersWithPropertyCertificateFactoryX509");
        Provider[] objProviders = Security.getProviders();
        ArrayList objProviderList = new ArrayList();
        String sProperty = "CertificateFactory.X.509";
        String sAliasProperty = "Alg.Alias.CertificateFactory.X.509";
        for (int i = 0; i < objProviders.length; i++) {
            // A provider qualifies whether X.509 is registered directly or only as an alias.
            boolean typeValid = (objProviders[i].getProperty(sProperty) != null || objProviders[i].getProperty(sAliasProperty) != null);
            if (typeValid) {
                objProviderList.add(objProviders[i].getName());
            }
        }
        log.writeTrace(20, "Saliendo de getProvidersWithPropertyCertificateFactoryX509");
        return tryGenerateCertificate(objProviderList, byCert);
    }

    private static X509Certificate tryGenerateCertificate(ArrayList objProviderList, byte[] byCert) {

        X509Certificate objX509Certificate = null;
        if (byCert == null) {
            log.writeTrace(10, "certBytes esta siendo null. ");
        }
        int i = 0;
        boolean written = false;
        // Providers are tried in the order given, which is the JCA preference order. The loop
        // stops at the first one that parses the bytes. It returns null when the list is empty or
        // every provider fails, including when byCert is null.
        while (!written && i < objProviderList.size()) {
            String sProvider = (String) objProviderList.get(i);
            try {
                objX509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509",
                        sProvider).generateCertificate(new
                                ByteArrayInputStream(byCert));
                written = true;
                log.writeTrace(20, "Certificado generado con: " + sProvider);
            } catch (Exception t) {
                log.writeTrace(10, "No se puede generar con " + sProvider + ": " + TBSException.getStackTrace(t));
            } finally {
                // Incrementing in finally advances past both successful and failing providers, so
                // the loop always ends.
                i++;
            }
        }
        return objX509Certificate;
    }

    /**
     * A method to return the providers that creates the specified kind of keys
     * (algorithm). Brings providers in two differentes: friends name (for
     * shows) and real names
     *
     * @param sGenerateKeyPairAlgorithm KeyPair algorithm
     * @return String[] Providers array
     */
    public static String[] getKeyPairProviders(String sGenerateKeyPairAlgorithm) {

        log.writeTrace(20, "Entrando en getProviders");
        Provider[] objProviders = Security.getProviders();
        ArrayList aProvidersList = new ArrayList();
        for (int i = 0; i < objProviders.length; i++) {
            Provider objProvider = objProviders[i];
            try {
                log.writeTrace(20, "Proveedor: " + objProvider.getName());
                if (objProvider.getName().equalsIgnoreCase("SunPKCS11-NSSCrypto-TB")) {
                    log.writeTrace(20, "Proveedor del almacen interno de firefox, no se a\u00f1ade.");
                }//Provider can be used for generate keys
                else {
                    // PKCS11 providers are listed whatever the algorithm, with the module's "name"
                    // as the display part. Other providers are listed only if they register
                    // KeyPairGenerator.<algorithm>. Each entry has the form
                    // "realName$$$displayName", and a provider that throws here is simply left
                    // out.
                    ProviderInfo objProviderInfo = new ProviderInfo(objProvider.getName());
                    if (objProviderInfo.isPkcs11Provider()) {
                        aProvidersList.add(objProvider.getName() + "$$$" + findModuleProperty(objProvider.getName(), "name"));
                    } else {
                        String sProperty = "KeyPairGenerator" + "." + sGenerateKeyPairAlgorithm;
                        log.writeTrace(20, "Propiedad:" + sProperty);
                        if (objProvider.getProperty(sProperty) != null) {
                            aProvidersList.add(objProvider.getName() + "$$$" + objProvider.getName());
                        }
                    }
                }
            } catch (Throwable t) {
                log.writeTrace(10, "Proveedor " + objProvider.getName() + " no usado para generar clave");
            }
            log.writeTrace(20, "Proveedores:" + objProvider.getName());
        }
        String[] asProviders = new String[aProvidersList.size()];
        for (int i = 0; i < asProviders.length; i++) {
            asProviders[i] = (String) aProvidersList.get(i);
        }
        log.writeTrace(20, "Saliendo de getProviders");
        return asProviders;
    }

    /**
     * A method to return the providers that creates the specified kind of keys
     * (algorithm) and have KeyStores.
     *
     * @param sGenerateKeyPairAlgorithm KeyPair algorithm.
     * @return ArrayList (ProviderInfo) List of providers that create the
     * specified kind of keys.
     * @throws WSKeyStoreException
     * @throws IOException
     */
    public static ArrayList getProvidersWithKeyStores(String sGenerateKeyPairAlgorithm) throws WSKeyStoreException, IOException {
        log.writeTrace(20, "Entrando en getProvidersWithPropertiesKeyPairGeneratorAndKeyStore ( " + sGenerateKeyPairAlgorithm + " )");

         //for firefox
        if (Security.getProvider("SunPKCS11-NSSCrypto-TB") != null) {

            log.writeTrace(20, "El proveedor: SunPKCS11-NSSCrypto-TB esta cargado en el sistema, luego estamos ejecutando desde Mozilla");
            // One try surrounds the whole loop. An exception on one module stops registration of
            // the modules after it, while those already added stay installed.
            try {
                String[][] asModules = null;
                asModules = FirefoxUnificatedKeyStoreManager.getSecModules();
                for (int i = 0; i < asModules.length; i++) {
                    String sProviderName = asModules[i][0];
                    String sProviderFileName = asModules[i][1];
                    log.writeTrace(20, "Nombre del proveedor de Smartcard: " + sProviderName);
                    log.writeTrace(20, "Path de la dll del proveedor de Smartcard: " + sProviderFileName);

                    // The attributes blocks set the default PKCS#11 attributes the provider
                    // applies to private keys and certificates it creates on the token. Private
                    // keys are sensitive, persistent, private, modifiable, usable for signing and
                    // not derivable. This text must stay equal to buildPkcs11Config.
                    String conf = "name=" + sProviderName + "\n\n"
                            + "library=" + sProviderFileName + "\n\n"
                            + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_SENSITIVE=true\n\n"
                            + "}\n\n" + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_TOKEN=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_SIGN = true\n\n" + "}\n\n"
                            + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_PRIVATE=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_MODIFIABLE=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_DERIVE=false\n\n" + "}\n\n"
                            + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_TRUSTED=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_TOKEN=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_MODIFIABLE=true\n\n" + "}\n\n"
                            + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_PRIVATE=true\n\n" + "}";

                    // A SunPKCS11 provider is named "SunPKCS11-" plus the configured name. The
                    // startsWith check further down relies on this to treat each registered module
                    // as a PKCS11 store.
                    SunPKCS11 smartCardProvider = SunPKCS11Configurator.configure(new ByteArrayInputStream(conf.getBytes()));

                    //Adds a provider to the next position available.
                    Security.addProvider(smartCardProvider);

                }
            } catch (Throwable t) {
                log.writeTrace(10, TBSException.getStackTrace(t));
                log.writeTrace(20, "Ha fallado la carga de proveedores de Smartcard, seguimos con la carga del resto de proveedores");

            }

        } else {
            log.writeTrace(20, "El proveedor: SunPKCS11-NSSCrypto-TB no esta cargado en el sistema, luego no estamos ejecutando desde Mozilla");
        }

        // The list is read after the smart card registration above, so the providers just added
        // are included.
        Provider[] objProviders = Security.getProviders();
        ArrayList aProvidersWithListKeyStores = new ArrayList();
        for (int i = 0; i < objProviders.length; i++) {
            String sProviderName = objProviders[i].getName();
            //El proveedor del almacen interno de Firefox ("SunPKCS11-NSSCrypto-TB") no se usa para generar claves.
            boolean bAllowGenerateCRLInMozilla = !sProviderName.equals("SunPKCS11-NSSCrypto-TB");
            if (bAllowGenerateCRLInMozilla) {
                ArrayList arKeystoreTypes = ProviderInfo.getKeyStoreTypes(sProviderName);
                // PKCS11 providers may not advertise a PKCS11 KeyStore type. It is forced in so
                // every SunPKCS11 provider yields one entry.
                if (sProviderName.startsWith("SunPKCS11-") && !arKeystoreTypes.contains("PKCS11")) {
                    //Always exist a external PKCS11 KeyStore
                    arKeystoreTypes.add("PKCS11");
                }
                if (arKeystoreTypes.size() > 0) {
                    for (int j = 0; j < arKeystoreTypes.size(); j++) {
                        String sKeyStoreType = (String) arKeystoreTypes.get(j);
                        // Windows-ROOT holds trusted roots only, so no ProviderInfo is built for
                        // it. Every other type of SunMSCAPI goes through the checks below.
                        boolean bAllowGenerateKeysInMicrosoftRoot = !(sProviderName.equals("SunMSCAPI") && sKeyStoreType.equals("Windows-ROOT"));
                        if (bAllowGenerateKeysInMicrosoftRoot) {
                            ProviderInfo objProviderInfo = new ProviderInfo(sProviderName, sKeyStoreType, sGenerateKeyPairAlgorithm);
                           //Always insert providers that generate KeyPairs
                            if (objProviderInfo.isKeyPairGenerate()) {
                                aProvidersWithListKeyStores.add(objProviderInfo);
                                log.writeTrace(30, "Anadido el proveedor con KeyPairGenerator: " + objProviderInfo);
                            } //Only insert known providers without KeyPairGenerator for SUN/JKS, SunJCE/JCEKS and SunMSCAPI/Windows-MY
                            else {
                                // A provider without a KeyPairGenerator is kept only for these
                                // pairs: SUN/JKS, SunJCE/JCEKS, SunJSSE/PKCS12 and
                                // SunMSCAPI/Windows-MY. Any other known pair is dropped.
                                if (objProviderInfo.isProviderKnown()) {
                                    boolean WinKSType = objProviderInfo.getProviderName().equals("SunMSCAPI") && objProviderInfo.getKeyStoreType().equals("Windows-MY");
                                    boolean KSSUNType = objProviderInfo.getProviderName().equals("SUN") && objProviderInfo.getKeyStoreType().equals("JKS");
                                    boolean KSSUNJCEType = objProviderInfo.getProviderName().equals("SunJCE") && objProviderInfo.getKeyStoreType().equals("JCEKS");
                                    boolean KSJSSEType = objProviderInfo.getProviderName().equals("SunJSSE") && objProviderInfo.getKeyStoreType().equals("PKCS12");
                                    if (KSSUNType || KSSUNJCEType || KSJSSEType) {
                                        aProvidersWithListKeyStores.add(objProviderInfo);
                                        log.writeTrace(30, "Anadido el proveedor (conocido y sin KeyPairGenerator pero es SUN o SUNJCE): " + objProviderInfo);
                                    } else {
                                        if (WinKSType) {
                                            aProvidersWithListKeyStores.add(objProviderInfo);
                                            log.writeTrace(30, "Anadido el proveedor con KeyPairGenerator: " + objProviderInfo);
                                        } else {
                                            log.writeTrace(30, "NO Anadido el proveedor (conocido y sin KeyPairGenerator): " + objProviderInfo);
                                        }
                                    }
                                } else {
                                    log.writeTrace(30, "NO Anadido el proveedor (desconocido y sin KeyPairGenerator): " + objProviderInfo);
                                }
                            }
                        } else {
                            log.writeTrace(30, "NO Anadido el proveedor " + sProviderName + " y KeyStoreType " + sKeyStoreType + " por no tener sentido generar una clave privada en el almacen de entidades de confianza");
                        }
                    }
                } else {
                    log.writeTrace(30, "NO Anadido el proveedor " + sProviderName + " por no tener ningun KeyStoreType asociado");
                }
            } else {
                log.writeTrace(30, "NO Anadido el proveedor " + sProviderName + " por no permitir generar certificao en Firefox");
            }
        }
        log.writeTrace(20, "Saliendo de getProvidersWithPropertiesKeyPairGeneratorAndKeyStore");
        return aProvidersWithListKeyStores;
    }

    /**
     * A method to return providers list with a registered X.509
     * CertificateFactory (directly or by alias).
     *
     * @return ArrayList (String) List of providers that create certificates
     * factories.
     */
    private static ArrayList getCertificateFactoryProviders() {

        log.writeTrace(20, "Entrando en getProvidersWithPropertyCertificateFactoryX509");
        Provider[] objProviders = Security.getProviders();
        ArrayList objProviderList = new ArrayList();
        String sProperty = "CertificateFactory.X.509";
        String sAliasProperty = "Alg.Alias.CertificateFactory.X.509";
        for (int i = 0; i < objProviders.length; i++) {
            boolean typeValid = (objProviders[i].getProperty(sProperty) != null || objProviders[i].getProperty(sAliasProperty) != null);
            if (typeValid) {
                objProviderList.add(objProviders[i].getName());
            }
        }
        log.writeTrace(20, "Saliendo de getProvidersWithPropertyCertificateFactoryX509");
        return objProviderList;
    }

    /**
     * A method to load a KeyStore from an external repository. It assumes that
     * the password is null.
     *
     * @param objProviderInfo Information of the provider and the KeyStore.
     * @return KeyStore (Returned KeyStore) The KeyStore.
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static KeyStore loadExternalKeyStore(ProviderInfo objProviderInfo) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {

        log.writeTrace(20, "Entrando en loadExternalKeyStore");
        KeyStore objKeyStore = null;
        objKeyStore = KeyStore.getInstance(objProviderInfo.getKeyStoreType(), objProviderInfo.getProviderName());
        // A null stream makes the provider read its own backing store, such as a token or the
        // Windows store, instead of a file.
        objKeyStore.load(null, null);
        log.writeTrace(20, "Saliendo de loadExternalKeyStore");
        return objKeyStore;
    }

    /**
     * A method to load a KeyStore from a physical file. The extension given by
     * the provider information is added to the file name to be loaded.
     *
     * @param objProviderInfo Information of the provider and the KeyStore.
     * @param sKeyStorePath Physical path where is the KeyStore.
     * @param sKeyStoreFileName KeyStore file name (without extension added by
     * this method).
     * @param sKeyStorePassword KeyStore password.
     * @param bMustExist Specify if the repository must exist. If true and it
     * doesn't exist, an IOException is thrown.
     * @return KeyStore (Returned KeyStore) The KeyStore.
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException If the file doesn't exist and bMustExist is true.
     */
    public static KeyStore loadPhysicalKeyStore(ProviderInfo objProviderInfo, String sKeyStorePath, String sKeyStoreFileName, String sKeyStorePassword, boolean bMustExist) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {

        log.writeTrace(20, "Entrando en loadPhysicalKeyStore");
        KeyStore objKeyStore = KeyStore.getInstance(objProviderInfo.getKeyStoreType(), objProviderInfo.getProviderName());
        File objFileInput = null;
        // The path joins directory, separator, name and extension. For example, "/tmp", "mycert"
        // and ".p12" give "/tmp/mycert.p12". savePhysicalKeyStore builds the same path, so a load
        // and a save address one file.
        String sKeyStoreFullPath = sKeyStorePath + File.separator + sKeyStoreFileName + objProviderInfo.getKeyStoreExtension();
        objFileInput = new File(sKeyStoreFullPath);
        if (objFileInput.exists()) {
            FileInputStream fis = new FileInputStream(objFileInput);
            // The password is converted before loading, so it must not be null even when the file
            // exists.
            objKeyStore.load(fis, sKeyStorePassword.toCharArray());
            fis.close();
        } else if (bMustExist) {
            throw new IOException("The file " + sKeyStoreFullPath + " don't exist");
        } else {
            // A missing file with bMustExist false yields a new empty store. It is written to disk
            // only by savePhysicalKeyStore.
            objKeyStore.load(null, null);
        }
        log.writeTrace(20, "Saliendo de loadPhysicalKeyStore");
        return objKeyStore;
    }

    /**
     * A method to store a KeyPair in an external KeyStore. The KeyStore
     * provided by an external provider (Windows-MY, DNIE JCS, etc.) and it must
     * be previously loaded (see: loadExternalKeyStore(ProviderInfo
     * objProviderInfo)). Only SunMSCAPI stores the private key; other
     * providers only get the certificate.
     *
     * @param objProviderInfo Information of the provider and the KeyStore
     * (KeyStore must previously exist, no matter if is empty).
     * @param objKeyStore KeyStore object previously loaded.
     * @param sCertificateAlias Entry alias desired.
     * @param objPrivateKey KeyPair private key to be stored.
     * @param objCertificate KeyPair public key to be stored.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static void setExternalKeyEntry(ProviderInfo objProviderInfo,
            KeyStore objKeyStore,
            String sCertificateAlias,
            PrivateKey objPrivateKey,
            X509Certificate objCertificate) throws NoSuchAlgorithmException, KeyStoreException {
        log.writeTrace(20, "Entrando en setEntryInKeyStoreExternal");
        // An empty or null alias is replaced by the Base64 SHA-1 of the encoded public key, the
        // same rule the physical methods use. An entry stored without alias can later be found
        // from its certificate alone.
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            sCertificateAlias = getPublicKeyHash(objCertificate.getPublicKey());
            log.writeTrace(30, "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: " + sCertificateAlias);
        }
        // Only SunMSCAPI receives the private key, stored with a null password. Every other
        // provider receives the certificate alone.
        if (objProviderInfo.getProviderName().equals("SunMSCAPI")) {
            objKeyStore.setKeyEntry(sCertificateAlias, objPrivateKey, null, new X509Certificate[]{objCertificate});
        } else {
            objKeyStore.setCertificateEntry(sCertificateAlias, objCertificate);
        }
        log.writeTrace(20, "Saliendo de setEntryInKeyStoreExternal");
    }

    /**
     * A method to retrieve the private key from a physical KeyStore.
     *
     * @param objKeyStore KeyStore object previously loaded.
     * @param sCertificateAlias Entry alias desired.
     * @param sKeyPassword Entry alias password.
     * @param objCertificate Certificate used to compute the alias when none
     * is given.
     * @return PrivateKey The private key from the entry
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableEntryException if the entry is protected by a
     * password and the given password is wrong or no password is given.
     * @throws KeyStoreException
     */
    public static PrivateKey getPhysicalPrivateKey(KeyStore objKeyStore,
            String sCertificateAlias,
            String sKeyPassword,
            X509Certificate objCertificate) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        PrivateKey objSupplierPrivateKey = null;
        //KeyStore.Entry-->KeyStore.PrivateKeyEntry-->PrivateKey
        log.writeTrace(20, "Entrando en getEntryInPhysicalKeyStore");
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            sCertificateAlias = getPublicKeyHash(objCertificate.getPublicKey());
            log.writeTrace(30, "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: " + sCertificateAlias);
        }
        // sKeyPassword must not be null. The alias must name a private-key entry: a missing alias
        // makes getEntry return null, and a certificate entry fails the cast below. Either way
        // this method throws rather than returning null.
        KeyStore.Entry objEntry = objKeyStore.getEntry(sCertificateAlias, new KeyStore.PasswordProtection(sKeyPassword.toCharArray()));
        objSupplierPrivateKey = ((KeyStore.PrivateKeyEntry) objEntry).getPrivateKey();
        log.writeTrace(20, "Saliendo de getEntryInPhysicalKeyStore");
        return objSupplierPrivateKey;
    }

    /**
     * A method to store a KeyPair in a physical KeyStore. The KeyStore must be
     * previously loaded (see: loadPhysicalKeyStore).
     *
     * @param objKeyStore KeyStore object previously loaded.
     * @param sCertificateAlias Entry alias desired.
     * @param objPrivateKey KeyPair private key to be stored.
     * @param sKeyPassword Private key password.
     * @param objCertificateChain Certificate chain.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static void setPhysicalKeyEntry(KeyStore objKeyStore,
            String sCertificateAlias,
            PrivateKey objPrivateKey,
            String sKeyPassword,
            X509Certificate[] objCertificateChain) throws NoSuchAlgorithmException, KeyStoreException {
        log.writeTrace(20, "Entrando en setEntryInPhysicalKeyStore");
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            // The alias is derived from the first certificate of the chain, so the chain must not
            // be empty. setKeyEntry replaces any entry already stored under the same alias.
            sCertificateAlias = getPublicKeyHash(objCertificateChain[0].getPublicKey());
            log.writeTrace(30, "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: " + sCertificateAlias);
        }
        objKeyStore.setKeyEntry(sCertificateAlias, objPrivateKey, sKeyPassword.toCharArray(), objCertificateChain);
        log.writeTrace(20, "Saliendo de setEntryInPhysicalKeyStore");
    }

    /**
     * A method to remove a KeyPair from a physical KeyStore. The KeyStore must
     * be previously loaded (see: loadPhysicalKeyStore).
     *
     * @param objKeyStore KeyStore object previously loaded.
     * @param sCertificateAlias Entry alias desired.
     * @param objCertificate Certificate used to compute the alias when none
     * is given.
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public static void deletePhysicalKeyEntry(KeyStore objKeyStore,
            String sCertificateAlias,
            X509Certificate objCertificate) throws NoSuchAlgorithmException, KeyStoreException {
        log.writeTrace(20, "Entrando en deleteEntryInPhysicalKeyStore");
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            sCertificateAlias = getPublicKeyHash(objCertificate.getPublicKey());
            log.writeTrace(30, "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: " + sCertificateAlias);
        }
        // Only the in-memory KeyStore changes. The file keeps the entry until savePhysicalKeyStore
        // is called.
        objKeyStore.deleteEntry(sCertificateAlias);
        log.writeTrace(20, "Saliendo de deleteEntryInPhysicalKeyStore");
    }

    /**
     * A method to save a physical KeyStore. The KeyStore must be previously
     * loaded (see: loadPhysicalKeyStore). Note that the extension given by the
     * provider information is added to the file name.
     *
     * @param sKeyStorePath Physical path of the KeyStore.
     * @param sKeyStoreFileName Physical file name of the KeyStore.
     * @param objProviderInfo ProviderInfo object that describe the KeyStore
     * provider.
     * @param objKeyStore KeyStore object to be saved.
     * @param sPassword Password of the KeyStore.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static void savePhysicalKeyStore(String sKeyStorePath, String sKeyStoreFileName, ProviderInfo objProviderInfo, KeyStore objKeyStore, String sPassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        log.writeTrace(20, "Entrando en saveOnPhysicalKeyStore");
        String sKeyStoreFullPath = sKeyStorePath + File.separator + sKeyStoreFileName + objProviderInfo.getKeyStoreExtension();
        // Opening the stream truncates any existing file without asking. The password must not be
        // null.
        FileOutputStream fos = new FileOutputStream(sKeyStoreFullPath);
        objKeyStore.store(fos, sPassword.toCharArray());
        fos.close();
        log.writeTrace(20, "Saliendo de saveOnPhysicalKeyStore");
    }

    /**
     * A method to create and return a CA self signed certificate.
     *
     * @param sUser CA user.
     * @param sCertificateSignatureAlgorithm CA self signed certificate
     * signature algorithm.
     * @param objPrivateKeyCA CA private key (to be used for sign the
     * certificate)
     * @param objPublicKeyCertificate CA public key (to be signed and also be an
     * extension of this certificate).
     * @param sProviderName Provider name; only written to the log.
     * @return X509Certificate CA self signed certificate
     * @throws CertificateEncodingException
     * @throws InvalidKeyException
     * @throws IllegalStateException
     * @throws NoSuchAlgorithmException
     * @throws SignatureException
     */
    public static X509Certificate createSelfSignedCertificate(String sUser, String sCertificateSignatureAlgorithm, PrivateKey objPrivateKeyCA, PublicKey objPublicKeyCertificate, String sProviderName) throws CertificateEncodingException, InvalidKeyException, IllegalStateException, NoSuchAlgorithmException, SignatureException {

        // Only the private key's algorithm is logged, never the key itself
        log.writeTrace(20, "Entrando en getAutoSigningCertificate(String sUser: " + sUser + ", String sCertificateSignatureAlgorithm: " + sCertificateSignatureAlgorithm + ", PrivateKey objPrivateKeyCA: " + (objPrivateKeyCA != null ? objPrivateKeyCA.getAlgorithm() : null) + ", PublicKey objPublicKeyCertificate: " + objPublicKeyCertificate + ", String sProviderName: " + sProviderName + ")");
        long ldNow = System.currentTimeMillis();
        // 86400000 ms is 24 hours. The certificate is valid from one day before now until 365 days
        // after, so a verifier whose clock is up to a day behind still accepts it.
        Date dtNotBefore = new Date(ldNow - 86400000L * 1);
        Date dtNotAfter = new Date(ldNow + 86400000L * 365);

        X509V3CertificateGenerator objX509Generator = new X509V3CertificateGenerator();
        // sUser is parsed as a DN string such as "CN=Test,O=Example". Issuer and subject get the
        // same name, which makes the certificate self-signed.
        objX509Generator.setSubjectDN(new X509Name(sUser));
        objX509Generator.setIssuerDN(new X509Name(sUser));
        // Every certificate built here has serial 1 and an issuer equal to its subject. The
        // private key must match the public key for the signature to verify with that key.
        objX509Generator.setSerialNumber(BigInteger.ONE);
        objX509Generator.setSignatureAlgorithm(sCertificateSignatureAlgorithm);
        objX509Generator.setNotBefore(dtNotBefore);
        objX509Generator.setNotAfter(dtNotAfter);
        objX509Generator.setPublicKey(objPublicKeyCertificate);
        X509Certificate objX509Certificate = objX509Generator.generate(objPrivateKeyCA);
        log.writeTrace(20, "Saliendo de getAutoSigningCertificate(String sUser, String sCertificateSignatureAlgorithm, PrivateKey objPrivateKeyCA, PublicKey objPublicKeyCertificate, String sProviderName)");
        return objX509Certificate;
    }

    /**
     * A method to return a Certificate alias
     *
     * @param objX509Certificate
     * @return String with the certificate alias
     */
    public static String getCertificateAlias(X509Certificate objX509Certificate) {
        String sCertificateDN = objX509Certificate.getSubjectDN().getName();
        X509Name objX509Name = new X509Name(sCertificateDN);
        List CNVector = objX509Name.getValues(X509Name.CN);
        //If no CN, try with O...
        if (CNVector == null || CNVector.size() == 0) {
            CNVector = objX509Name.getValues(X509Name.O);
        }
        //If no O, try with OU... 
        if (CNVector == null || CNVector.size() == 0) {
            CNVector = objX509Name.getValues(X509Name.OU);
        }
        //If no OU, try with E... 
        if (CNVector == null || CNVector.size() == 0) {
            CNVector = objX509Name.getValues(X509Name.E);
        }

        //If no E, try with SERIALNUMBER... 
        if (CNVector == null || CNVector.size() == 0) {
            CNVector = objX509Name.getValues(X509Name.SERIALNUMBER);
        }
        //If no SERIALNUMBER, try with C...
        if (CNVector == null || CNVector.size() == 0) {
            CNVector = objX509Name.getValues(X509Name.C);
        }
        //If we get something, the first must be the right one...
        String sCertificateAlias = (String) CNVector.get(0);
        //Remove no allowed chars...

        String[] asNoAllowedChars = new String[]{
            "º", "ª", "!", "|", "\"", "@", "·", "#", "$", "~", "%", "&", "¬", "/", "=", "¡", "€", "ç", ";", ",", ":", "-"
        };
        // Each entry is passed to replaceAll, so it is read as a regular expression rather than as
        // a literal character.
        for (int i = 0; i < asNoAllowedChars.length; i++) {
            //Remove no allowed chars
            sCertificateAlias = sCertificateAlias.replaceAll(asNoAllowedChars[i], "");
        }
        //If we still have spaces inside, we replace them by underscores
        sCertificateAlias = sCertificateAlias.replaceAll(" ", "_");
        return sCertificateAlias;
    }

    /**
     * A method to get a PublicKey SHA-1 encoded and Base64 encoded.
     *
     * @param objPublicKey PublicKey
     * @return String SHA-1 Base 64
     * @throws NoSuchAlgorithmException
     */
    public static String getPublicKeyHash(PublicKey objPublicKey)
            throws NoSuchAlgorithmException {
        //Get PublicKey, and deffine MessageDigest to obtain its SHA-1
        MessageDigest md = MessageDigest.getInstance("SHA1");
        //Obain SHA-1 from encoded PublicKey
        byte[] publicKeyHash = md.digest(objPublicKey.getEncoded());
        //Obtain the string we need from SHA-1
        String sPublicKeyHash = BASE64Encoder.encode(publicKeyHash);
        // SHA-1 gives 20 bytes, which Base64 turns into 28 characters ending in one '='. The
        // result may contain '/' and '+'.
        return sPublicKeyHash;
    }

    /**
     * A method to return an string with the same length than the parameter but
     * with it content with '*' chars
     *
     * @param sContent String with content
     * @return String with content masked
     */
    public static String maskString(String sContent) {
        String sMaskedContent = "";
        if (sContent != null && !sContent.equals("")) {
            for (int i = 0; i < sContent.length(); i++) {
                sMaskedContent += "*";
            }
        } else {
            // Null and "" are returned unchanged, and "abc" becomes "***".
            sMaskedContent = sContent;
        }
        return sMaskedContent;
    }

    private static InputStream buildPkcs11Config(String name, String libName) throws IOException {

        String conf = "name=" + name + "\n\n"
                + "library=" + libName + "\n\n"
                + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_SENSITIVE=true\n\n"
                + "}\n\n" + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_TOKEN=true\n\n" + "}\n\n"
                + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_SIGN = true\n\n" + "}\n\n"
                + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_PRIVATE=true\n\n" + "}\n\n"
                + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_MODIFIABLE=true\n\n" + "}\n\n"
                + "attributes(*,CKO_PRIVATE_KEY,*) = {\n\n" + "CKA_DERIVE=false\n\n" + "}\n\n"
                + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_TRUSTED=true\n\n" + "}\n\n"
                + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_TOKEN=true\n\n" + "}\n\n"
                + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_MODIFIABLE=true\n\n" + "}\n\n"
                + "attributes(*,CKO_CERTIFICATE,*) = {\n\n" + "CKA_PRIVATE=true\n\n" + "}";

        // The bytes come from the platform default charset, so a library path with non-ASCII
        // characters depends on that charset.
        return new ByteArrayInputStream(conf.getBytes());

    }
}
