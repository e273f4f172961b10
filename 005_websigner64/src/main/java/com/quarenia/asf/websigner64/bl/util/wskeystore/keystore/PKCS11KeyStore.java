/*
 * Represents a PKCS#11 token reached through a registered AuthProvider. init and reloadKeyStore
 * log the user in through a UI password callback, load the provider's KeyStore, and turn each
 * alias into a StructureCertificates candidate in structCertificate, followed by the rest of its
 * certificate chain. loginAndLoadToken retries login until it succeeds and maps some failures to
 * status strings that both callers compare case-insensitively. Loading then falls back from the
 * configured password, to default passwords, to a JKSLoadStoreParameter. The Cipher, KeyGenerator,
 * MessageDigest and Signature factories only use the provider name, so they work whether or not
 * the token was loaded.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.PKCS11KeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.util.JKSLoadStoreParameter;
import com.quarenia.asf.websigner64.theme.ThemeManager;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

/**
 * Almacen PKCS11
 *
 */
public class PKCS11KeyStore extends AbstractKeyStore {

    /**
     * Shared by all instances; level 20 is used here for progress traces and level 10 for errors.
     */
    private static Log logger = UtilLogs.getLog(PKCS11KeyStore.class);

    /**
     * Blocks creation without a PKCS11KeyStoreInfo, so the fields set by the other constructor
     * always come from one.
     */
    private PKCS11KeyStore() {
    }

    /**
     * Constructor que inicializa los atributos básicos del PKCS11KeyStore
     *
     * @param ksInfo información del PKCS11KeyStore
     */
    public PKCS11KeyStore(PKCS11KeyStoreInfo ksInfo) {
        // provider is a Security provider name, reused by the login, the KeyStore.getInstance call
        // and every factory method; TokenNotPresentMessage is a substring searched for in login
        // error messages.
        name = ksInfo.getName();
        provider = ksInfo.getProvider();
        KSPassword = ksInfo.getKeyStorePassword();
        TokenNotPresentMessage = ksInfo.getPKCS11NotPresentMessage();
        isTryTokenLoginWithDefaultPassword = ksInfo.isTryTokenLoginWithDefaultPassword();
        isTryGetKeyWithDefaultPassword = ksInfo.isTryGetKeyWithDefaultPassword();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Dada una colección de certificados, los analiza, crea su objeto
     * certificado y los guarda en el VECTOR de certificados
     *
     */
    @Override
    public boolean init(String arg0) throws WSKeyStoreException {
        try {
            logger.writeTrace(20, "Inicializando almacen de tipo PKCS11 del token: " + name);
            boolean result = false;

            // Loguea y carga los certificados del almacén
            String res = loginAndLoadToken();
            // An absent, removed or cancelled token returns true with no certificates loaded, so
            // the caller sees success. "TOKEN LOCKED" and "ERROR DE CARGA" match no branch and end
            // with result false.
            if (res.equalsIgnoreCase("TOKEN NO PRESENT")) {
                logger.writeTrace(20, "Almacen (" + name + ") no presente");
                return true;
            } else if (res.equalsIgnoreCase("TOKEN REMOVED")) {
                logger.writeTrace(20, "Almacen (" + name + ") ha sido removido");
                return true;
            } else if (res.equalsIgnoreCase("LOGIN CANCELED")) {
                logger.writeTrace(20, "Almacen (" + name + ") login cancelado");
                return true;
            } else if (res.equalsIgnoreCase("CARGA OK")) {
                result = true;
            }

            if (result) {
                logger.writeTrace(20, "Cargando estructuras de certificados");
                Enumeration e = this.store.aliases();
                X509Certificate x509cert = null;
                StructureCertificates structure = null;

                String alias = null;
                // The list is replaced only after a successful load; the early returns above leave
                // any earlier contents in place.
                this.structCertificate = new Vector();

                while (e.hasMoreElements()) {
                    alias = (String) e.nextElement();
                    // The cast assumes every entry the provider returns is an X.509 certificate;
                    // any other type throws and is wrapped by the catch below.
                    x509cert = (X509Certificate) this.store.getCertificate(alias);
                    structure = new StructureCertificates(x509cert, null, this);
                    structure.setAux(alias);
                    if (this.store.isKeyEntry(alias)) {
						//se especifica que es un certificado privado
                        // dando la posibilidad de firmar
                        structure.setPrivate(true);
                    }

                    // Añado el certificado del alias
                    if (needCertLoad(structure)) {
                        this.structCertificate.addElement(structure);
                    }

                    // The chain is added whether or not needCertLoad accepted the alias's own
                    // certificate.
                    addChainCertificates(structure);
                }

                logger.writeTrace(20, "Almacen cargado");
            } else {
                logger.writeTrace(10, "Error inicializando almacen");
                result = false;
            }
            return result;
        } catch (Throwable thr) {
            logger.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(thr));
            // Every Throwable, including the LoginException and ProviderException that
            // loginAndLoadToken lets through, reaches the caller wrapped in WSKeyStoreException
            // with the original as cause.
            throw new WSKeyStoreException(thr.getMessage(), thr);
        }
    }

    /**
     * Recarga los certificados almacenados en el VECTOR de certificados
     *
     * @return true, si finalizó todo correctamente, false si se produjo error
     * en el proceso.
     */
    @Override
    public boolean reloadKeyStore() throws WSKeyStoreException {
        // Unlike init, the list is cleared before the login. After an absent, removed or cancelled
        // token, or a failed load, it is therefore empty even though the method may return true.
        this.structCertificate = new Vector();
        try {
            logger.writeTrace(20, "Recargando almacen de tipo PKCS11 del token: " + name);
            boolean result = false;

            // Loguea y carga los certificados del almacén.
            String res = this.loginAndLoadToken();
            if (res.equalsIgnoreCase("TOKEN NO PRESENT")) {
                logger.writeTrace(20, "Almacen (" + name + ") no presente");
                return true;
            } else if (res.equalsIgnoreCase("TOKEN REMOVED")) {
                logger.writeTrace(20, "Almacen (" + name + ") ha sido removido");
                return true;
            } else if (res.equalsIgnoreCase("LOGIN CANCELED")) {
                logger.writeTrace(20, "Almacen (" + name + ") login cancelado");
                return true;
            } else if (res.equalsIgnoreCase("CARGA OK")) {
                result = true;
            }
            if (result) {
                logger.writeTrace(20, "Recargando estructuras de certificados");
                Enumeration e = this.store.aliases();
                X509Certificate x509cert = null;
                StructureCertificates structure = null;
                String alias = null;

                // Same per-alias steps as init: private flag for key entries, needCertLoad filter,
                // then the chain.
                while (e.hasMoreElements()) {
                    alias = (String) e.nextElement();
                    x509cert = (X509Certificate) this.store.getCertificate(alias);
                    structure = new StructureCertificates(x509cert, null, this);
                    structure.setAux(alias);
                    if (this.store.isKeyEntry(alias)) {
                        structure.setPrivate(true);
                    }
                    // añado el certificado del alias
                    if (needCertLoad(structure)) {
                        this.structCertificate.addElement(structure);
                    }
                    addChainCertificates(structure);
                }

                logger.writeTrace(20, "Almacen recargado");
            } else {
                logger.writeTrace(10, "Error recargando el almacen");
                result = false;
            }
            return result;
        } catch (Throwable thr) {
            logger.writeTrace(10, "Excepcion lanzada: " + TBSException.getStackTrace(thr));
            throw new WSKeyStoreException(thr.getMessage(), thr);
        }
    }

    /**
     * Loguea el usuario en el token y carga el almacén.
     */
    private String loginAndLoadToken()
            throws NoSuchProviderException, KeyStoreException, Throwable {
        // Returns "CARGA OK", "ERROR DE CARGA", "TOKEN NO PRESENT", "TOKEN REMOVED", "TOKEN
        // LOCKED" or "LOGIN CANCELED", or throws. The strings are matched literally by init and
        // reloadKeyStore.
        logger.writeTrace(20, "Entrando en cargaPKCS11 del token: " + name);
        String result = "ERROR DE CARGA";

        String stringLogin = ThemeManager.getInstance().getMessage("LOGIN_TEXT") + " " + name;
        String stringContrasena = ThemeManager.getInstance().getMessage("STORE_PASS_INSERT_TEXT") + " " + name;

        // The provider registered under this name must be an AuthProvider; any other type fails on
        // the cast, and an unregistered name is reported as WSKeyStoreException.
        AuthProvider providerInstance = (AuthProvider) Security.getProvider(provider);
        if (providerInstance == null) {
            throw new WSKeyStoreException("Proveedor PKCS11 no registrado: " + provider);
        }

        logger.writeTrace(20, "proveedor del token: " + providerInstance.getName());

        boolean loged = false;
        // intentos counts login attempts. From the second attempt on, the callback handler is
        // built with the count; for example, after one rejected password the next prompt receives
        // 2.
        int intentos = 1;
        while (!loged) {
            try {
                // Before each prompt, the progress frame is taken off always-on-top.
                WebSignerCore.objWebSignerUIServicesImplementation.setProgressFrameAlwaysOnTop(false);
                if (intentos > 1) {
                    providerInstance.login(new Subject(), WebSignerCore.objWebSignerUIServicesImplementation.getCallBCallbackHandler(stringLogin, stringContrasena, intentos));
                } else {
                    providerInstance.login(new Subject(), WebSignerCore.objWebSignerUIServicesImplementation.getCallBCallbackHandler(stringLogin, stringContrasena));
                }

                loged = true;
            } catch (LoginException le) {
                // On fail, throws LoginException
                // We need the "inner" exception
                // so we get inside the exception loop!
                intentos++;
                // The token-absent check runs before the PKCS11Exception checks and matches a
                // substring of the message. It is skipped when the configured message is null or
                // empty.
                if ((TokenNotPresentMessage != null) && (!TokenNotPresentMessage.equalsIgnoreCase(""))
                        && (le.getMessage() != null) && (le.getMessage().indexOf(TokenNotPresentMessage) != -1)) {
                    logger.writeTrace(20, "Token " + name + " no presente");
                    return "TOKEN NO PRESENT";
                } else if (le.getCause() instanceof PKCS11Exception) {
                    PKCS11Exception pe = (PKCS11Exception) le.getCause();
                    // if is pin locked.
                    if (pe.getErrorCode() == 0x000000A4L) {
                        logger.writeTrace(10, "Token bloqueado: " + name);
                        WebSignerCore.objWebSignerUIServicesImplementation.showMessage(
                                ThemeManager.getInstance().getMessage("TOKEN_TEXT") + " "
                                + name + " " + ThemeManager.getInstance().getMessage("LOCKED_TEXT") + ".",
                                ThemeManager.getInstance().getMessage("TOKEN_LOCKED_TEXT"), 1);
                        return "TOKEN LOCKED";
                    } else if (pe.getErrorCode() == 0x00000032L) {
                        logger.writeTrace(20, "Token " + name + " ha sido retirado");
                        return "TOKEN REMOVED";
                    } else if (pe.getErrorCode() == 0x000000A0L) {
                        WebSignerCore.objWebSignerUIServicesImplementation.showMessage(
                                ThemeManager.getInstance().getMessage("TOKEN_TEXT") + " "
                                + name + " " + ThemeManager.getInstance().getMessage("INCORRECT_PASS_TEXT") + ".",
                                ThemeManager.getInstance().getMessage("INCORRECT_PASS_TEXT"), 1);
                        logger.writeTrace(10, "Password incorrecto: " + name);
                    } else {
                        logger.writeTrace(10, "Error(1) cargando token " + name);
                        throw le;
                    }

                } else if (le.getMessage().equals("Unable to perform password callback")) {
                    logger.writeTrace(20, "Login de token " + name + " ha sido cancelado.");
                    return "LOGIN CANCELED";
                } else {
                    logger.writeTrace(10, "Error(2) cargando token " + name);
                    throw le;
                }
            }// catch
        }// while (!loged)

        logger.writeTrace(20, "ya he lanzado ventana de password");

        // The KeyStore is created only after a successful login, and each call replaces the
        // previous one in the field.
        this.store = KeyStore.getInstance("PKCS11",
                this.provider);

        // If every load strategy fails, the result stays "ERROR DE CARGA".
        if (this.loadWithConfiguredPassword()) {
            result = "CARGA OK";
        }

        logger.writeTrace(20, "Saliendo de cargaPKCS11 del token: " + name + " : resultado=" + result);
        return result;
    }

    /**
     * Añade a la lista de certificados los certificados relativos a la misma
     * cadena de certificación del certificado indicado en la estructura de
     * certificados.
     *
     * @param structCert Estructura de certificados completa
     */
    private void addChainCertificates(StructureCertificates structCert) {
        X509Certificate x509cert = structCert.getCertificate();
        X509Certificate parent = null;
        Certificate[] arrayCerts;
        StructureCertificates structure;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // The alias is looked up again from the certificate. getCertificateChain returns null
            // for an alias without a chain, in which case nothing is added. Element 0 of a chain
            // is the entry's own certificate, which is why the loop starts at 1.
            String thisAlias = this.store.getCertificateAlias(x509cert);

            arrayCerts = this.store.getCertificateChain(thisAlias);
            if (arrayCerts != null) {
                if (arrayCerts.length > 1) {
                    for (int i = 1; i < arrayCerts.length; i++) {
                        // Each chain certificate is re-parsed from its encoding through the X.509
                        // CertificateFactory to obtain an X509Certificate.
                        parent = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(arrayCerts[i].getEncoded()));
                        structure = new StructureCertificates(parent, null, this);
                        // Chain certificates get no alias and no private flag, and they skip the
                        // needCertLoad filter, so a certificate can be listed more than once.
                        this.structCertificate.add(structure);
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is only logged; chain certificates added before it stay in the list, and
            // the caller carries on.
            logger.writeTrace(20, "Error a\u00f1adiendo certChain: " + e.getMessage());
        }
    }

    /**
     * Método para cargar el PKCS11, utilizando para ello varios métodos.
     *
     * @return boolean
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     */
    private boolean loadWithConfiguredPassword()
            throws IOException, InterruptedException {
        // Up to three stages, in this order: the configured password, then the default passwords
        // if isTryTokenLoginWithDefaultPassword is set, then loadWithParameter if result is still
        // false. Example: with a null KSPassword and the flag off, the first two stages are
        // skipped and only loadWithParameter runs.
        logger.writeTrace(20, "Entrando en loadPKCS11 del token: " + this.name);
        boolean result = false;
        // Prevents a second run of the default-password stage after the configured password has
        // already failed and led to it.
        boolean defaultPasswordTried = false;
        if (KSPassword != null) {
            logger.writeTrace(20, "Antes de load del PKCS11 con la password adquirida del PKCS11KeyStoreInfo");
            try {
                this.store.load(null, KSPassword.toCharArray());
                result = true;
            } catch (Throwable e) {
                logger.writeTrace(20,
                        "No se ha podido realizar el load del PKCS11 con la password adquirida del PKCS11KeyStoreInfo: " + e.getMessage());
                if (isTryTokenLoginWithDefaultPassword) {
                    logger.writeTrace(20, "Antes de realizar el load del PKCS11 con passwords por defecto");
                    // Cargamos el almacén PKCS11 con passwords por defecto.
                    result = loadWithDefaultPassword();
                    defaultPasswordTried = true;
                }
            }
        }

        if ((!defaultPasswordTried) && (isTryTokenLoginWithDefaultPassword)) {
            logger.writeTrace(20, "Antes de realizar el load del PKCS11 con passwords por defecto");
            // Cargamos el almacén PKCS11 con passwords por defecto.
            result = loadWithDefaultPassword();
        }

        // The last resort. It runs whenever the earlier stages left result false, using the store
        // name, or "PKCS11" when the name is null or empty, together with a fixed password string.
        if (!result) {
            String alias;
            if ((this.name != null) && (!this.name.equals(""))) {
                alias = name;
            } else {
                alias = "PKCS11";
            }

            result = loadWithParameter(alias, "almacen");
        }

        logger.writeTrace(20, "Saliendo de loadPKCS11 del token: " + this.name);
        return result;
    }

    /**
     * Método para cargar el PKCS 11
     *
     * @return boolean
     */
    private boolean loadWithDefaultPassword() {
        // First tries a null password, then an empty char array. Returns true on the first load
        // that succeeds and false if both throw; neither failure is propagated.
        boolean result = false;
        // Intentamos realizar el load, primero con un valor null (sin password),
        try {
            this.store.load(null, null);
            result = true;
        } catch (Throwable e) {
            logger.writeTrace(20,
                    "No se ha podido realizar el load del PKCS11 con el password por defecto (null): " + e.getMessage());
            // Y en caso de fallar, intentamos con "" (sin password).
            try {
                this.store.load(null, "".toCharArray());
                result = true;
            } catch (Throwable e1) {
                logger.writeTrace(20,
                        "No se ha podido realizar el load del PKCS11 con el password por defecto (\"\"): " + e1.getMessage());
            }
        }
        return result;
    }

    /**
     * Carga el almacén con un JKSLoadStoreParameter
     *
     * @param alias
     * @param password
     * @return boolean
     */
    private boolean loadWithParameter(String alias, String password) throws ProviderException {
        // A ProviderException is rethrown and travels up through loadWithConfiguredPassword and
        // loginAndLoadToken to the catch in init or reloadKeyStore. Any other failure is logged
        // with its stack trace and gives false.
        JKSLoadStoreParameter parameter;
        boolean result = false;

        try {
            logger.writeTrace(20, "Entrando en carga");
            logger.writeTrace(20, "Carga con LoadStoreParameter");
            parameter = new JKSLoadStoreParameter(alias, password);
            this.store.load(parameter);
            result = true;
        } catch (ProviderException e) {
            logger.writeTrace(10,
                    "Capturada ProviderException: " + e.getMessage());
            throw e;
        } catch (Throwable e) {
            logger.writeTrace(10,
                    "Capturada Throwable: " + e.getMessage());
            logger.writeTrace(10, TBSException.getStackTrace(e));
        }

        return result;
    }

    @Override
    public Cipher getCipher(AlgorithmID algOID) throws NoSuchAlgorithmException {
        // AlgorithmID builds the Cipher for the given OID using this store's provider name.
        return algOID.getCipherInstance(provider);
    }
    
    @Override
    public KeyGenerator getKeyGeneratorInstance(String algName) throws NoSuchAlgorithmException {
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algName);
        // The algorithm name is resolved to an AlgorithmID, which builds the KeyGenerator bound to
        // the token's provider.
        return algID.getKeyGeneratorInstance(provider);
    }

    @Override
    public Cipher getRSACipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        // Uses a fixed transformation, RSA/ECB/PKCS1Padding, from the token's provider. A provider
        // name that is not registered gives NoSuchProviderException.
        return Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    }

    @Override
    public MessageDigest getMessageDigest(String algOID) throws NoSuchAlgorithmException {
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algOID);
        return algID.getMessageDigestInstance(provider);
    }

    @Override
    public Signature getSignature(String algOID) throws NoSuchAlgorithmException, NoSuchProviderException {
        // Util turns the OID into a JCA algorithm name, which Signature.getInstance then looks up
        // in the token's provider.
        return Signature.getInstance(Util.signatureAlgorithmNameFromOID(algOID), provider);
    }
    
    @Override
    public Signature getSignatureInstance(String algName) throws NoSuchAlgorithmException {
        // Same as the two-argument form with zipFlag false, meaning the provider is tried first.
        return getSignatureInstance(algName, false);
    }

    @Override
    public Signature getSignatureInstance(String algName, boolean zipFlag) throws NoSuchAlgorithmException {
        // When zipFlag is true, the provider is not requested at all. When it is false, an
        // exception or a null result from the provider-bound call falls back to
        // AlgorithmID.getSignatureInstance() without a provider argument.
        AlgorithmID algID = AlgorithmID.getAlgOIDByName(algName);
        Signature signa = null;
        try {
            if (!zipFlag) {
                signa = algID.getSignatureInstance(provider);
            } else {
                signa = algID.getSignatureInstance();
            }
        } catch (Exception e) {
            logger.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
            signa = algID.getSignatureInstance();
        }
        if (signa == null) {
            logger.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
            signa = algID.getSignatureInstance();
        }
        return signa;
    }
}
