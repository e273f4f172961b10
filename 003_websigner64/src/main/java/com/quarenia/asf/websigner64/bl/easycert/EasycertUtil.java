package com.quarenia.asf.websigner64.bl.easycert;

import com.quarenia.asf.websigner64.bl.easycert.extensions.OctetExtensions;
import com.quarenia.asf.websigner64.bl.easycert.extensions.parameter.SKIParameter;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.manager.FirefoxUnificatedKeyStoreManager;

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
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Clase de uso de easycert.
 */
public class EasycertUtil {

    static Log log = UtilLogs.getLog(EasycertUtil.class);

    /**
     * sOperation does not appear in the dialog. The result is YES_OPTION, NO_OPTION or
     * CLOSED_OPTION when the dialog is dismissed, so only YES_OPTION should count as consent.
     */
    protected static int confirm(String sOperation, String sMessage) {
        return JOptionPane.showConfirmDialog(null, sMessage, "Sobreescribir fichero",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    }

    // Devuelve el atributo extensiones para una peticion.
    protected static DERSet getExtensions(KeyPair keypair,
            Vector<DERObjectIdentifier> oidsExtensions, Vector<X509Extension> valuesExtensions) {
        DERUTF8String challengePass = null;

        PublicKey pkey = keypair.getPublic();
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler =
                new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(
                        new selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream(
                                pkey.getEncoded()));
        byte[] subjectKeyIdentifier = null;
        try {
            SubjectPublicKeyInfo spk = compiler.SubjectPublicKeyInfo();

            // hash SHA-1 de la clave publica
            java.security.MessageDigest sha1 =
                    java.security.MessageDigest.getInstance("SHA-1");
            // The hash covers the subjectPublicKey field parsed out of the encoding. The alias
            // hash further down covers the whole encoding, so the two values differ for the same
            // key.
            subjectKeyIdentifier = sha1.digest(spk.getSubjectPublicKey().bit);
        } catch (ParseError e) {
            // If parsing or SHA-1 fails, subjectKeyIdentifier stays null and is still passed on
            // below.
            log.writeTrace(20, TBSException.getStackTrace(e));
        } catch (NoSuchAlgorithmException e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
        }

        // The caller reserves a slot in valuesExtensions at the same index as the
        // SubjectKeyIdentifier OID. That slot is overwritten in the caller's own vector. Both
        // vectors must be the same length and aligned by index, because the extensions are paired
        // by position.
        int ind = oidsExtensions.indexOf(X509Extensions.SubjectKeyIdentifier);
        if (ind != -1) {
            OctetExtensions oct = new OctetExtensions();

            SKIParameter param = new SKIParameter();
            param.setKey(subjectKeyIdentifier);
            // The subject key identifier extension is marked non-critical.
            X509Extension ext = new X509Extension(false, oct.extensionValue(
                    X509Extensions.SubjectKeyIdentifier, param));
            valuesExtensions.setElementAt(ext, ind);
        }

        X509Extensions extensions = new X509Extensions(oidsExtensions, valuesExtensions);

        Attribute[] attributes = null;

        if (oidsExtensions.size() > 0) {
            Attribute attribute =
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                            new DERSet(extensions));

            if (challengePass != null) {
                attributes = new Attribute[2];
                attributes[0] = attribute;

                Attribute attribute2 =
                        new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                                new DERSet(challengePass));
                attributes[1] = attribute2;
            } else {
                attributes = new Attribute[1];
                attributes[0] = attribute;
            }
        } else if (challengePass != null) {
            attributes = new Attribute[1];

            Attribute attribute2 =
                    new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword,
                            new DERSet(challengePass));
            attributes[0] = attribute2;
        }

        // With nothing to request, null is returned rather than an empty set.
        if (attributes == null) {
            return null;
        }

        return new DERSet(attributes);
    }

    /**
     * Genera un par de claves.
     * 
     * @param sGenerateKeyPairAlgorithm
     *            , algoritmo de generacion de claves
     * @param iKeySize
     *            , tamaño de la clave
     * @param objProviderAndKeystore
     *            , informacion de un proveedor
     * @return par de claves generado
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static KeyPair createKeyPair(String sGenerateKeyPairAlgorithm, int iKeySize,
            ProviderAndKeystore objProviderAndKeystore) throws NoSuchAlgorithmException,
            NoSuchProviderException {
        log.writeTrace(20,
                "Entrando en createKeyPair(String sGenerateKeyPairAlgorithm: "
                        + sGenerateKeyPairAlgorithm + ", int iKeySize: " + iKeySize + ")");

        KeyPairGenerator objKeyPairGenerator = null;
        if (objProviderAndKeystore.isKeyPairGenerate()) {
            objKeyPairGenerator =
                    KeyPairGenerator.getInstance(sGenerateKeyPairAlgorithm,
                            objProviderAndKeystore.getProviderName());
        } else {
            /*
             * En caso de que no exista el proveedor para la generacion de claves asignado por defecto, utilizaremos el
             * proveedor BouncyCastle, en caso de que no halla sido cargado, lo cargaremos para hacer uso de él y
             * despues lo elimnaremos del sistema
             */
            boolean bProviderExist = true;
            // The fallback is used whenever the chosen provider does not advertise a key pair
            // generator, whatever the algorithm.
            if (Security.getProvider("BC") == null) {
                bProviderExist = false;
                BouncyCastleProvider objBouncyCastleProvider = new BouncyCastleProvider();
                Security.addProvider(objBouncyCastleProvider);
            }

            // The generator must be obtained while BC is registered. It stays usable after the
            // provider is removed below, because getInstance has already bound it to the
            // provider's implementation.
            objKeyPairGenerator =
                    KeyPairGenerator.getInstance(sGenerateKeyPairAlgorithm, "BC");

            if (!bProviderExist) {
                // Only a BC provider added just above is removed. A BC provider that was installed
                // beforehand stays in place.
                Security.removeProvider("BC");
            }

        }
        // Only the key size is set, so the generator uses its default randomness and parameters. A
        // size the algorithm rejects raises the unchecked InvalidParameterException, which is not
        // in the throws clause.
        objKeyPairGenerator.initialize(iKeySize);
        KeyPair objKeyPair = objKeyPairGenerator.generateKeyPair();

        log.writeTrace(20, "Saliendo de createKeyPair");

        return objKeyPair;
    }

    /**
     * Returns the named property from the configuration of the first secmod module whose provider
     * string contains the given text. It returns the provider argument unchanged when no module
     * matches or the module list cannot be read.
     */
    protected static String getFirefoxTokenProperty(String provider, String property) {
        try {
            List<Secmod.Module> lista = Secmod.getInstance().getModules();
            Iterator<Secmod.Module> i = lista.iterator();
            while (i.hasNext()) {
                Secmod.Module m = i.next();
                try {
                    if (m.getProvider().contains(provider)) {
                        Properties prop = new Properties();
                        InputStream inStream =
                                new ByteArrayInputStream(m.getConfiguration().replaceAll(
                                        "\\\\", "/").getBytes());
                        prop.load(inStream);
                        // This is null when the matching module's configuration has no such key.
                        return prop.getProperty(property);
                    }
                } catch (Throwable t) {
                }
            }
            return provider;
        } catch (Throwable t) {
            return provider;
        }
    }

    /**
     * 
     * Genera un certificado codificado X509.
     * 
     * @param abX509Certificate
     *            , certificado codificado X509
     * @return certificado logico generado
     */

    public static X509Certificate getCertificate(byte[] abX509Certificate) {
        return getCertificate(EasycertUtil.getProvidersWithPropertyCertificateFactoryX509(),
                abX509Certificate);
    }

    private static X509Certificate getCertificate(ArrayList<String> objArrayListProviderNames,
            byte[] abX509Certificate) {

        // A null array is only logged. The providers are still tried, and null is returned if none
        // of them yields a certificate.
        if (abX509Certificate == null) {
            log.writeTrace(10, "certBytes esta siendo null. ");
        }

        X509Certificate objX509Certificate = null;
        CertificateFactory objCertificateFactory = null;
        InputStream objByteArrayInputStream = null;
        boolean bCertificadoGenerado = false;
        for (int j = 0; !bCertificadoGenerado && j < objArrayListProviderNames.size(); j++) {
            String sProviderName = objArrayListProviderNames.get(j);
            try {
                // A fresh factory and a fresh stream are created for every provider, so bytes
                // consumed by a failed attempt do not affect the next one.
                objCertificateFactory =
                        CertificateFactory.getInstance("X.509", sProviderName);

                // leemos el stream
                objByteArrayInputStream =
                        new selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream(
                                abX509Certificate);
                // obtenemos el certificado con la clave publica
                objX509Certificate =
                        (X509Certificate) objCertificateFactory
                                .generateCertificate(objByteArrayInputStream);
                // Providers are tried in installation order, and the first one that parses the
                // bytes wins.
                bCertificadoGenerado = true;
                log.writeTrace(20, "Certificado generado con: " + sProviderName);
            } catch (Exception e) {
                log.writeTrace(10, "No se puede generar con " + sProviderName
                        + ": " + TBSException.getStackTrace(e));
            }
        }
        // Null when no X.509 factory could parse the input.
        return objX509Certificate;
    }

    /**
     * Devuelve todos los proveedores que implementan un determinado algoritmo de generacion de Claves.
     * 
     * @param sKeyGenerationAlgorithm
     *            , algoritmo de generacion de claves
     * @return Lista de ids de los proveedores con formato nombre$$$nombre del token o del proveedor
     */

    public static String[] getProviders(String sKeyGenerationAlgorithm) {
        log.writeTrace(20, "Entrando en getProviders");

        Provider[] aobjProviders = Security.getProviders();
        ArrayList<String> objArrayListProviderNames = new ArrayList<String>();
        for (int i = 0; i < aobjProviders.length; i++) {
            Provider objProvider = aobjProviders[i];
            try {
                log.writeTrace(20, "Proveedor: " + objProvider.getName());
                // The internal NSS store is never offered here, and neither is any provider whose
                // name differs from it only in case.
                if (objProvider.getName().equalsIgnoreCase("SunPKCS11-NSSCrypto-TB")) {
                    log
                            .writeTrace(20,
                                    "Proveedor del almacen interno de firefox, no se añade.");
                } else {
                    ProviderAndKeystore objProviderAndKeystore =
                            new ProviderAndKeystore(objProvider.getName());
                    // External key stores are listed without checking the algorithm. Their label
                    // is the matching token's name property, falling back to the provider name.
                    // Every entry has the form "provider$$$label".
                    if (objProviderAndKeystore.isExternalKeyStore()) {
                        objArrayListProviderNames.add(objProvider.getName() + "$$$"
                                + getFirefoxTokenProperty(objProvider.getName(), "name"));
                    } else {
                        String propiedad = "KeyPairGenerator." + sKeyGenerationAlgorithm;
                        log.writeTrace(20, "Propiedad:" + propiedad);
                        if (objProvider.getProperty(propiedad) != null) {
                            objArrayListProviderNames.add(objProvider.getName() + "$$$"
                                    + objProvider.getName());
                        }
                    }
                }
            } catch (Throwable e) {
                log.writeTrace(10, "Proveedor " + objProvider.getName()
                        + " no usado para generar clave");
            }

            log.writeTrace(20, "Proveedores:" + objProvider.getName());
        }
        String[] ret = new String[objArrayListProviderNames.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = objArrayListProviderNames.get(i);
        log.writeTrace(20, "Saliendo de getProviders");
        return ret;
    }

    /**
     * Carga todos los Proveedores de SmartCard si existen y se esta ejecutando en dicho entorno y devuelve todos los
     * datos acerca de Proveedores de Seguridad que tengan proveedor de generación de claves y de Almacen de Certificados
     * 
     * @param sKeyGenerationAlgorithm
     *            , algoritmo de generacion de claves
     * @throws IOException
     * @throws WSKeyStoreException
     * @return Lista de objetos ProviderAndKeystore
     */
    public static ArrayList<ProviderAndKeystore> getProvidersWithPropertiesKeyPairGeneratorAndKeyStore(
            String sKeyGenerationAlgorithm) throws WSKeyStoreException, IOException {
        log
                .writeTrace(
                        20,
                        "Entrando en getProvidersWithPropertiesKeyPairGeneratorAndKeyStore ( "
                                + sKeyGenerationAlgorithm + " )");

        // Si se encuentra cargado el proveedor del almacen interno se
        // intentan cargar los proveedores de SmartCard
        if (Security.getProvider("SunPKCS11-NSSCrypto-TB") != null) {
            log
                    .writeTrace(
                            20,
                            "El proveedor: SunPKCS11-NSSCrypto-TB esta cargado en el sistema, luego estamos ejecutando desde Mozilla");
            // A single try covers the whole loop, so the first module that fails stops
            // registration of the remaining modules. The provider listing below still runs.
            try {

                // Each row is a pair: [0] is the module name and [1] is the path to its native
                // library.
                String[][] asSmartcardProvidersNameAndPathDll =
                        FirefoxUnificatedKeyStoreManager.getSecModules();
                for (int i = 0; i < asSmartcardProvidersNameAndPathDll.length; i++) {

                    String sSmartcardProviderName = asSmartcardProvidersNameAndPathDll[i][0];
                    String sSmartcardProviderPathDll =
                            asSmartcardProvidersNameAndPathDll[i][1];

                    log.writeTrace(20, "Nombre del proveedor de Smartcard: "
                            + sSmartcardProviderName);
                    log.writeTrace(20, "Path de la dll del proveedor de Smartcard: "
                            + sSmartcardProviderPathDll);

                    // Each secmod module becomes its own SunPKCS11 provider, built from a
                    // generated configuration with the module name and its library path.
                    SunPKCS11 objSunPKCS11Provider =
                            new SunPKCS11(createConfigCfg(sSmartcardProviderName,
                                    sSmartcardProviderPathDll));
                    // addProvider appends at the lowest preference. If a provider with the same
                    // name is already installed, it returns -1 and installs nothing, so repeated
                    // calls do not duplicate entries, although a new SunPKCS11 instance is still
                    // constructed.
                    Security.addProvider(objSunPKCS11Provider);

                }
            } catch (Throwable objThrowable) {

                log.writeTrace(10, TBSException.getStackTrace(objThrowable));

                log
                        .writeTrace(
                                20,
                                "Ha fallado la carga de proveedores de Smartcard, seguimos con la carga del resto de proveedores");
            }
        } else {
            log
                    .writeTrace(
                            20,
                            "El proveedor: SunPKCS11-NSSCrypto-TB no esta cargado en el sistema, luego no estamos ejecutando desde Mozilla");
        }

        // The snapshot is taken after the smartcard providers are registered, so they appear in
        // the result.
        Provider[] aobjProviders = Security.getProviders();

        ArrayList<ProviderAndKeystore> objArrayListProvidersWithPropertiesKeyPairGeneratorAndKeyStore =
                new ArrayList<>();
        for (int i = 0; i < aobjProviders.length; i++) {
            String sProviderName = aobjProviders[i].getName();
            if (!sProviderName.equals("SunPKCS11-NSSCrypto-TB")) {
                ArrayList<String> objArrayListKeyStoreTypesByProvider =
                        ProviderAndKeystore.getKeyStoreTypesByProvider(sProviderName);
                if (sProviderName.startsWith("SunPKCS11-")) {
                    // PKCS#11 providers are always offered the "PKCS11" store type, in addition to
                    // any types reported for them.
                    objArrayListKeyStoreTypesByProvider.add("PKCS11");
                }
                if (objArrayListKeyStoreTypesByProvider.size() > 0) {
                    for (int j = 0; j < objArrayListKeyStoreTypesByProvider.size(); j++) {

                        String sKeyStoreType = objArrayListKeyStoreTypesByProvider.get(j);

                        // En caso de ser el proveedor del de Windows-MY y del
                        // almacen
                        // por defecto Windows-ROOT, se prohibe la importacion
                        // ya
                        // que no tiene sentido ya que no se puede firmar con
                        // el
                        // certificado importado en el almacen de certificados
                        // de
                        // confianza.

                        if (sProviderName.equals("SunMSCAPI")
                                && sKeyStoreType.equals("Windows-ROOT")) {
                            log
                                    .writeTrace(
                                            30,
                                            "NO Anadido el proveedor "
                                                    + sProviderName
                                                    + " y KeyStoreType "
                                                    + sKeyStoreType
                                                    + " por no tener sentido generar una clave privada en el almacen de entidades de confianza");
                        } else {

                            // Inclusion rules: a pair is added if its provider advertises a key
                            // pair generator. Otherwise it is added only if the provider is known
                            // and the pair is SUN/JKS, SunJCE/JCEKS or SunMSCAPI/Windows-MY. One
                            // provider can contribute several entries, one per store type, in
                            // provider order.
                            ProviderAndKeystore objProviderAndKeystore =
                                    new ProviderAndKeystore(sProviderName, sKeyStoreType,
                                            sKeyGenerationAlgorithm);
                            // El proveedor tiene propiedad de tipo
                            // KeyPairGenerator
                            if (objProviderAndKeystore.isKeyPairGenerate()) {
                                objArrayListProvidersWithPropertiesKeyPairGeneratorAndKeyStore
                                        .add(objProviderAndKeystore);
                                log.writeTrace(30,
                                        "Anadido el proveedor con KeyPairGenerator: "
                                                + objProviderAndKeystore);
                            } else { // El proveedor no tiene propiedades de tipo
                                // KeyPairGenerator, pero sin embargo,
                                // asociamos aquellos que asumiremos que tiene
                                // KeyPairGenerator.
                                if (objProviderAndKeystore.isProviderKnown()) {
                                    /*
                                     * El proveedor es de confianza y la imnportacion de certificado en el no esta
                                     * prohibida, por lo que lo añadimos y damos la posibilidad al usuario de importar
                                     * un certificado a traves del Proveedor.
                                     */

                                    // SUN.JKS es de confianza pero no utiliza
                                    // proveedor JCA por defecto para KeyPairGenerator.
                                    if ((objProviderAndKeystore.getProviderName()
                                            .equals("SUN") && objProviderAndKeystore
                                            .getKeyStoreType().equals("JKS"))
                                            // SUNJCE.JCEKS es de confianza pero no
                                            // utiliza proveedor JCA por defecto para
                                            // KeyPairGenerator
                                            || (objProviderAndKeystore.getProviderName()
                                                    .equals("SunJCE") && objProviderAndKeystore
                                                    .getKeyStoreType().equals("JCEKS"))) {
                                        objArrayListProvidersWithPropertiesKeyPairGeneratorAndKeyStore
                                                .add(objProviderAndKeystore);
                                        log.writeTrace(30,
                                                "Anadido el proveedor (conocido y sin KeyPairGenerator pero es SUN o SUNJCE): "
                                                        + objProviderAndKeystore);
                                    } else if (objProviderAndKeystore
                                            .getProviderName().equals("SunMSCAPI")
                                            && objProviderAndKeystore.getKeyStoreType()
                                                    .equals("Windows-MY")) {
                                        objArrayListProvidersWithPropertiesKeyPairGeneratorAndKeyStore
                                                .add(objProviderAndKeystore);
                                        log.writeTrace(30,
                                                "Anadido el proveedor con KeyPairGenerator: "
                                                        + objProviderAndKeystore);
                                    } else { // El proveedor es un proveedor de
                                        // confianza y no tiene KeyPairGenerator
                                        // se
                                        // prohibira su uso.
                                        log.writeTrace(30,
                                                "NO Anadido el proveedor (conocido y sin KeyPairGenerator): "
                                                        + objProviderAndKeystore);
                                    }

                                } else {
                                    /*
                                     * El proveedor es desconocido y no es de confianza, por lo tanto, se prohibe la
                                     * generacion de claves, importacion de certificados, etc por parte del proevedor.
                                     */
                                    log.writeTrace(30,
                                            "NO Anadido el proveedor (desconocido y sin KeyPairGenerator): "
                                                    + objProviderAndKeystore);
                                }
                            }
                        }
                    }
                } else {
                    log.writeTrace(30, "NO Anadido el proveedor " + sProviderName
                            + " por no tener ningun KeyStoreType asociado");
                }
            } else {
                log.writeTrace(30, "NO Anadido el proveedor " + sProviderName
                        + " por no permitir generar certificao en Firefox");
            }
        }
        log.writeTrace(20,
                "Saliendo de getProvidersWithPropertiesKeyPairGeneratorAndKeyStore");
        // May be empty. No exception is raised for that case.
        return objArrayListProvidersWithPropertiesKeyPairGeneratorAndKeyStore;

    }

    /**
     * Obtiene todos los proveedores de certificados de X509 (incluidos los proveedores que simpre lo tienen)
     * 
     * @return Lista con los nombres de los proveedoes de certificados de X509
     */
    protected static ArrayList<String> getProvidersWithPropertyCertificateFactoryX509() {

        log.writeTrace(20,
                "Entrando en getProvidersWithPropertyCertificateFactoryX509");

        Provider[] aobjProviders = Security.getProviders();
        ArrayList<String> objArrayListProvidersWithPropertyCertificateFactoryX509 =
                new ArrayList<>();

        String sProviderPropertyCertificateFactory = "CertificateFactory.X.509";
        String sProviderPropertyCertificateFactoryAlias =
                "Alg.Alias.CertificateFactory.X.509";
        // A provider counts whether it registers the X.509 factory directly or only through an
        // alias. Installation order is kept, and that order decides the parse order in
        // getCertificate.
        for (int i = 0; i < aobjProviders.length; i++) {
            if (aobjProviders[i].getProperty(sProviderPropertyCertificateFactory) != null
                    || aobjProviders[i]
                            .getProperty(sProviderPropertyCertificateFactoryAlias) != null) {
                objArrayListProvidersWithPropertyCertificateFactoryX509
                        .add(aobjProviders[i].getName());
            }
        }
        log.writeTrace(20,
                "Saliendo de getProvidersWithPropertyCertificateFactoryX509");

        return objArrayListProvidersWithPropertyCertificateFactoryX509;
    }

    /**
     * Carga el KeyStore externo especificado
     * 
     * @param objProviderAndKeystore
     *            , objeto con la informacion del Proveedor
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @return almacen de claves cargado
     * 
     */

    public static KeyStore loadExternalKeyStore(ProviderAndKeystore objProviderAndKeystore)
            throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, IOException {
        log.writeTrace(20, "Entrando en loadExternalKeyStore");
        KeyStore objKeyStore =
                KeyStore.getInstance(objProviderAndKeystore.getKeyStoreType(),
                        objProviderAndKeystore.getProviderName());
        // Token and operating-system stores hold their entries outside the JVM, so they are opened
        // with a null stream and no password.
        objKeyStore.load(null, null);
        log.writeTrace(20, "Saliendo de loadExternalKeyStore");
        return objKeyStore;
    }

    /**
     * Carga el KeyStore fisico especificado desde disco
     * 
     * @param objProviderAndKeystore
     *            , objeto con la informacion del KeyStore
     * @param sKeyStorePath
     *            , camino del almacen den disco
     * @param sKeyStoreFileName
     *            , nombre del almacen de claves a trabajar
     * @param sKeyStorePassword
     *            , password del keystore
     * @param isMandatoryExistFile
     *            , obliga a que exita el fichero
     * @return almacen de claves cargado
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * 
     */
    public static KeyStore loadPhysicalKeyStore(ProviderAndKeystore objProviderAndKeystore,
            String sKeyStorePath, String sKeyStoreFileName, String sKeyStorePassword,
            boolean isMandatoryExistFile) throws KeyStoreException,
            NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            IOException {
        log.writeTrace(20, "Entrando en loadPhysicalKeyStore");

        KeyStore objKeyStore =
                KeyStore.getInstance(objProviderAndKeystore.getKeyStoreType(),
                        objProviderAndKeystore.getProviderName());
        // The path is built exactly as in saveOnPhysicalKeyStore: a backslash separator and the
        // extension taken from the store type. A file saved there is found here only if both
        // methods get the same arguments.
        String sPathWithFileName =
                sKeyStorePath + "\\" + sKeyStoreFileName
                        + objProviderAndKeystore.getKeyStoreExtension();
        File objFile = new File(sPathWithFileName);

        if (objFile.exists()) {
            FileInputStream objFileInputStream =
                    new FileInputStream(objFile);
            // The password must be non-null whenever the file exists, and it must be the one used
            // when the file was stored.
            objKeyStore.load(objFileInputStream, sKeyStorePassword.toCharArray());
            objFileInputStream.close();
        } else {
            if (isMandatoryExistFile) {
                throw new IOException("The file " + sPathWithFileName + " don't exist");
            } else {
                // A missing file is allowed here and yields an empty store. A later save then
                // creates the file.
                objKeyStore.load(null, null);
            }
        }
        log.writeTrace(20, "Saliendo de loadPhysicalKeyStore");
        return objKeyStore;
    }

    /**
     * Importa un par de claves y un certificado al almacen de claves externo especificado
     * 
     * @param objProviderAndKeystore
     *            informacion del especifica del almacen de certificados externo
     * @param objKeyStore
     *            , almacen de claves externo
     * @param sCertificateAlias
     *            alias
     * @param objPrivateKey
     *            clave privada
     * @param objX509Certificate
     *            , certificado
     * @throws KeyStoreException
     *             error en manejo of keystore
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     */
    public static void setEntryInExternalKeyStore(
            ProviderAndKeystore objProviderAndKeystore, KeyStore objKeyStore,
            String sCertificateAlias, PrivateKey objPrivateKey,
            X509Certificate objX509Certificate) throws NoSuchAlgorithmException,
            KeyStoreException {
        log.writeTrace(20, "Entrando en setEntryInKeyStoreExternal");
        // A missing alias is replaced by the Base64 SHA-1 of the public key encoding. The same
        // certificate therefore always maps to the same alias in every method of this class.
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            sCertificateAlias =
                    getCertificateIdentifierForAlias(objX509Certificate.getPublicKey());
            log
                    .writeTrace(
                            30,
                            "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: "
                                    + sCertificateAlias);
        }

        if (objProviderAndKeystore.getProviderName().equals("SunMSCAPI")) {

            // SunMSCAPI receives the key and a one-certificate chain with no password. Access to
            // the key is left to the Windows store.
            objKeyStore.setKeyEntry(sCertificateAlias, objPrivateKey, null,
                    new X509Certificate[] {objX509Certificate});
        } else {
            // Every other external store receives a trusted-certificate entry only.
            objKeyStore.setCertificateEntry(sCertificateAlias, objX509Certificate);
        }
        log.writeTrace(20, "Saliendo de setEntryInKeyStoreExternal");
    }

    /**
     * Obtiene la clave privada de una entrada en el almacen de claves fisico especificado
     * 
     * @param objKeyStore
     *            , almacen de claves
     * @param sCertificateAlias
     *            , alias
     * @param sKeyStoreTuplaPassword
     *            password del objeto protegido
     * @return clave privada
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     * @throws UnrecoverableEntryException
     *             entrada no recuperable
     * @throws KeyStoreException
     *             error en manejo of keystore
     * @param objX509Certificate
     *            , certificado
     */
    public static PrivateKey getEntryInPhysicalKeyStore(KeyStore objKeyStore,
            String sCertificateAlias, String sKeyStoreTuplaPassword,
            X509Certificate objX509Certificate) throws NoSuchAlgorithmException,
            UnrecoverableEntryException, KeyStoreException {
        log.writeTrace(20, "Entrando en getEntryInPhysicalKeyStore");

        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            sCertificateAlias =
                    getCertificateIdentifierForAlias(objX509Certificate.getPublicKey());
            log
                    .writeTrace(
                            30,
                            "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: "
                                    + sCertificateAlias);
        }
        // The entry password must be non-null, since toCharArray is called on it.
        KeyStore.ProtectionParameter objProtectionParameter =
                new KeyStore.PasswordProtection(sKeyStoreTuplaPassword.toCharArray());
        // The alias must exist and hold a private key entry protected by this password. Otherwise
        // getEntry yields null or an entry of another type, and the cast or call fails.
        PrivateKey objPrivateKey =
                ((KeyStore.PrivateKeyEntry) objKeyStore.getEntry(sCertificateAlias,
                        objProtectionParameter)).getPrivateKey();
        log.writeTrace(20, "Saliendo de getEntryInPhysicalKeyStore");

        return objPrivateKey;
    }

    /**
     * Agrega una entrada en el almacen de claves fisico especificado.
     * 
     * @param objKeyStore
     *            , almacen de claves
     * @param sCertificateAlias
     *            , alias
     * @param objPrivateKey
     *            clave privada
     * @param sKeyStoreTuplaPassword
     *            , password
     * @param aobjX509Certificates
     *            , certificado
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     * @throws KeyStoreException
     *             error en manejo of keystore
     */
    public static void setEntryInPhysicalKeyStore(KeyStore objKeyStore,
            String sCertificateAlias, PrivateKey objPrivateKey,
            String sKeyStoreTuplaPassword, X509Certificate[] aobjX509Certificates)
            throws NoSuchAlgorithmException, KeyStoreException {
        log.writeTrace(20, "Entrando en setEntryInPhysicalKeyStore");
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {
            // The alias is derived from the first certificate, so the chain must be non-empty with
            // the end-entity certificate first.
            sCertificateAlias =
                    getCertificateIdentifierForAlias(aobjX509Certificates[0]
                            .getPublicKey());
            log
                    .writeTrace(
                            30,
                            "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: "
                                    + sCertificateAlias);
        }
        // An existing entry under the same alias is replaced. Because derived aliases depend only
        // on the public key, storing the same key twice without an alias overwrites the earlier
        // entry.
        objKeyStore.setKeyEntry(sCertificateAlias, objPrivateKey,
                sKeyStoreTuplaPassword.toCharArray(), aobjX509Certificates);
        log.writeTrace(20, "Saliendo de setEntryInPhysicalKeyStore");
    }

    /**
     * Borra una entrada del almacen de claves fisico especificado.
     * 
     * @param objKeyStore
     *            , almacen de claves
     * @param sCertificateAlias
     *            , alias
     * @param objX509Certificate
     *            , certificado
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     * @throws KeyStoreException
     *             error en manejo of keystore
     */
    public static void deleteEntryInPhysicalKeyStore(KeyStore objKeyStore,
            String sCertificateAlias, X509Certificate objX509Certificate)
            throws NoSuchAlgorithmException, KeyStoreException {
        log.writeTrace(20, "Entrando en deleteEntryInPhysicalKeyStore");
        if (sCertificateAlias == null || sCertificateAlias.equals("")) {

            sCertificateAlias =
                    getCertificateIdentifierForAlias(objX509Certificate.getPublicKey());
            log
                    .writeTrace(
                            30,
                            "CertificateAlias es null o \"\", establecemos el valor correspondiente a la codificacion base 64 del hash SHA-1 del encoded de la PublicKey: "
                                    + sCertificateAlias);
        }
        // The entry is removed only from the in-memory store. The file changes when
        // saveOnPhysicalKeyStore is called.
        objKeyStore.deleteEntry(sCertificateAlias);
        log.writeTrace(20, "Saliendo de deleteEntryInPhysicalKeyStore");
    }

    /**
     * Almacena un almacen de claves en disco.
     * 
     * @param sKeyStorePath
     *            camino del fichero
     * @param sKeyStoreFileName
     *            nombre del fichero
     * @param objProviderAndKeystore
     *            , informacion de un proveedor de seguridad y de sus tipos de almacen
     * @param objKeyStore
     *            , almacen de claves
     * @param sKeyStorePassword
     *            password del almacen de claves
     * @throws KeyStoreException
     *             error en manejo of keystore
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     * @throws CertificateException
     *             error en certificado
     * @throws IOException
     *             error en fichero
     */
    public static void saveOnPhysicalKeyStore(String sKeyStorePath,
            String sKeyStoreFileName, ProviderAndKeystore objProviderAndKeystore,
            KeyStore objKeyStore, String sKeyStorePassword) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        log.writeTrace(20, "Entrando en saveOnPhysicalKeyStore");
        String sPathWithFileName =
                sKeyStorePath + "\\" + sKeyStoreFileName
                        + objProviderAndKeystore.getKeyStoreExtension();
        FileOutputStream objFileOutputStream = new FileOutputStream(sPathWithFileName);

        // The whole store is written, and the same password is needed to load it again.
        objKeyStore.store(objFileOutputStream, sKeyStorePassword.toCharArray());
        objFileOutputStream.close();
        log.writeTrace(20, "Saliendo de saveOnPhysicalKeyStore");
    }

    /**
     * Genera el certificado de Autoridad de Certificacion.
     * 
     * @param sUser
     *            nombre del usuario
     * @param sCertificateSignatureAlgorithm
     *            algoritmo firma certificado
     * @param objPrivateKeyCA
     *            clave privada
     * @param objPublicKeyCertificate
     *            clave publica
     * @param sProviderName
     *            identificacion del proveedor
     * @throws CertificateEncodingException
     *             error en certificado
     * @throws InvalidKeyException
     *             clave invalida
     * @throws IllegalStateException
     *             estado ilegal
     * @throws NoSuchAlgorithmException
     *             algoritmo no encontrado
     * @throws SignatureException
     *             error en firma
     * @return certificado logico de autoridad de certificacion
     */
    @SuppressWarnings("deprecation")
    public static X509Certificate getAutoSigningCertificate(String sUser,
            String sCertificateSignatureAlgorithm, PrivateKey objPrivateKeyCA,
            PublicKey objPublicKeyCertificate, String sProviderName)
            throws CertificateEncodingException, InvalidKeyException,
            IllegalStateException, NoSuchAlgorithmException, SignatureException {
        // De la clave privada solo se registra el algoritmo
        log.writeTrace(20, "Entrando en getAutoSigningCertificate(String sUser: "
                + sUser + ", String sCertificateSignatureAlgorithm: "
                + sCertificateSignatureAlgorithm + ", PrivateKey objPrivateKeyCA: "
                + (objPrivateKeyCA != null ? objPrivateKeyCA.getAlgorithm() : null)
                + ", PublicKey objPublicKeyCertificate: "
                + objPublicKeyCertificate + ", String sProviderName: " + sProviderName
                + ")");

        // Both validity bounds come from this one reading, so the window is exactly 366 days: one
        // day before now and 365 days after. When the span covers a 29 February, notAfter lands
        // one calendar day before the anniversary.
        long lCurrentTimeMillis = System.currentTimeMillis();
        // Se establece el comienzo del certificado 24h antes
        Date objDateNotBefore = new Date(lCurrentTimeMillis - (24 * 60 * 60 * 1000l));
        // Se establece la validez hasta un año del certificado
        Date objDateNotAfter = new Date(lCurrentTimeMillis + ((1000l * 60 * 60 * 24 * 365)));

        // generadpr de certificados X509 V3 (X509V3CertificateGenerator)
        X509V3CertificateGenerator objX509V3CertificateGenerator =
                new X509V3CertificateGenerator();

        // Subject and issuer are the same name. sUser must be distinguished-name text such as
        // "CN=Test User,O=Example", because it is parsed as a DN.
        objX509V3CertificateGenerator.setSubjectDN(new X509Name(sUser));

        objX509V3CertificateGenerator.setIssuerDN(new X509Name(sUser));

        // Every certificate produced here has serial number 1.
        objX509V3CertificateGenerator.setSerialNumber(BigInteger.ONE);

        // The algorithm name must suit the signing key, for example "SHA256withRSA" for an RSA
        // key.
        objX509V3CertificateGenerator.setSignatureAlgorithm(sCertificateSignatureAlgorithm);

        objX509V3CertificateGenerator.setNotBefore(objDateNotBefore);

        objX509V3CertificateGenerator.setNotAfter(objDateNotAfter);

        objX509V3CertificateGenerator.setPublicKey(objPublicKeyCertificate);

        // The certificate is signed with objPrivateKeyCA. It verifies against its own public key
        // only when that key pairs with objPublicKeyCertificate, which is not checked here.
        X509Certificate objX509Certificate =
                objX509V3CertificateGenerator.generate(objPrivateKeyCA);

        log.writeTrace(20,
                "Saliendo de getAutoSigningCertificate(String sUser, String sCertificateSignatureAlgorithm, PrivateKey objPrivateKeyCA, PublicKey objPublicKeyCertificate, String sProviderName)");
        return objX509Certificate;
    }

    /**
     * Obtiene la informacion perteneciente al CN del certificado.
     * 
     * @param objX509Certificate
     *            Certifiacdo logico
     * @return identificador unico de certificado para mostrar en GUI y como nombre de fichero
     */

    public static String getCertificateIdentifierForFileName(
            X509Certificate objX509Certificate) {
        String sSubject = objX509Certificate.getSubjectDN().getName();
        X509Name objX509NameSubject = new X509Name(sSubject);
        // The fallback order is CN, then O, OU, E, SERIALNUMBER and C. Only the first value of the
        // first attribute present is used.
        Vector objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.CN);
        if (objVectorElementIdentifier == null || objVectorElementIdentifier.size() == 0) {
            objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.O);
        }
        if (objVectorElementIdentifier == null || objVectorElementIdentifier.size() == 0) {
            objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.OU);
        }
        if (objVectorElementIdentifier == null || objVectorElementIdentifier.size() == 0) {
            objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.E);
        }
        if (objVectorElementIdentifier == null || objVectorElementIdentifier.size() == 0) {
            objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.SERIALNUMBER);
        }
        if (objVectorElementIdentifier == null || objVectorElementIdentifier.size() == 0) {
            objVectorElementIdentifier = objX509NameSubject.getValues(X509Name.C);
        }

        // The subject must contain at least one of those attributes, because an empty result has
        // no element 0.
        String sElementIdentifierValue = (String) objVectorElementIdentifier.get(0);

        // Se eliminan los caracteres especiales y los espacios se sustituyen por '_'
        String[] asSpecialCharacters =
                new String[] {"\u00ba", "\u00aa", "!", "|", "\"", "@", "\u00b7", "#", "$", "~", "%",
                        "&", "\u00ac", "/", "=", "\u00a1", "\u20ac", "\u00e7", ";", ",", ":", "-"};
        // For example, "Test User-01" becomes "Test_User01". Because characters are removed,
        // distinct names such as "A-B" and "AB" produce the same identifier.
        for (int i = 0; i < asSpecialCharacters.length; i++) {
            sElementIdentifierValue =
                    sElementIdentifierValue.replace(asSpecialCharacters[i], "");
        }
        sElementIdentifierValue = sElementIdentifierValue.replaceAll(" ", "_");
        return sElementIdentifierValue;
    }

    /**
     * Obtiene la codificacion base 64 del hash SHA-1 de la clave publica.
     * 
     * @param objPublicKey
     *            , clave publica
     * @throws NoSuchAlgorithmException
     *             error en algoritmo
     * @return identificador unico de certificado para almacen de claves que no puede ser null
     */
    public static String getCertificateIdentifierForAlias(PublicKey objPublicKey)
            throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes, which encode to 28 Base64 characters ending in "=". The alias may
        // contain "+" and "/".
        return BASE64Encoder.encode(MessageDigest.getInstance("SHA1").digest(
                objPublicKey.getEncoded()));
    }

    /**
     * 
     * Dada una password a imprimir siempre se devuelve una password enmascarada que imprimir.
     * 
     * @param sPassword
     *            La password para imprimir.
     * @return sPasswordToPrint La password enmascarada.
     */
    public static String getPasswordToPrint(String sPassword) {
        String sPasswordToPrint = "";
        // One asterisk per character, so "abc" becomes "***". Null and the empty string are
        // returned unchanged.
        if (sPassword != null && !sPassword.equals("")) {
            for (int i = 0; i < sPassword.length(); i++) {
                sPasswordToPrint += "*";
            }
        } else {
            sPasswordToPrint = sPassword;
        }
        return sPasswordToPrint;
    }

    /**
     * Crear un fichero de configuracion para el uso del proveedor de tarjetas.
     * 
     * @param sSmartcardProviderName
     *            , nombre empleado en el proveedor
     * @param sSmartcardProviderPathDll
     *            , llamada a la libreria de driver
     * @return un File Stream conteniendo la configuracion para la libreria
     */
    public static InputStream createConfigCfg(String sSmartcardProviderName,
            String sSmartcardProviderPathDll) throws IOException {

        // SunPKCS11 names the provider "SunPKCS11-" plus the name given here, which is why the
        // provider listing matches on that prefix. Each attributes block adds template attributes
        // that SunPKCS11 applies to objects of the given class it creates on the token. The
        // asterisks match any operation and any key algorithm.
        String sContent =
                "name="
                        + sSmartcardProviderName
                        + "\n\n"
                        + "library="
                        + sSmartcardProviderPathDll
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_SENSITIVE=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_TOKEN=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_SIGN = true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_PRIVATE=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_MODIFIABLE=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_PRIVATE_KEY,*) = {"
                        + "\n\n"
                        + "CKA_DERIVE=false"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_CERTIFICATE,*) = {"
                        + "\n\n"
                        + "CKA_TRUSTED=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_CERTIFICATE,*) = {"
                        + "\n\n"
                        + "CKA_TOKEN=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_CERTIFICATE,*) = {"
                        + "\n\n"
                        + "CKA_MODIFIABLE=true"
                        + "\n\n"
                        + "}"
                        + "\n\n"
                        + "attributes(*,CKO_CERTIFICATE,*) = {"
                        + "\n\n"
                        + "CKA_PRIVATE=true"
                        + "\n\n"
                        + "}";

        // getBytes uses the platform default charset, so a provider name or library path with
        // non-ASCII characters only reaches the parser intact if that charset can encode it.
        return new ByteArrayInputStream(sContent.getBytes());

    }

}
