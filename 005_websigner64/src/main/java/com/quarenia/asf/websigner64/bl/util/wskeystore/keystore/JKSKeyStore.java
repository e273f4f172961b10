/*
 * Loads a Java key store file through the JDK KeyStore API and exposes its certificates and crypto
 * engines to the signer. init creates the KeyStore from the configured name and provider, loads
 * the file, and fills structCertificate with one StructureCertificates per alias that needCertLoad
 * accepts; reloadKeyStore repeats the load and scan on the existing KeyStore object, so init must
 * run first. The password comes from the configuration or the UI callback and, once a load
 * succeeds, is kept encrypted in KSPassword for later reloads. The engine getters use the
 * configured provider when set, otherwise SunJCE or the default lookup.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.JavaKeyStoreInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.util.PasswordCallback;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfo;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;

public class JKSKeyStore extends AbstractKeyStore {

    private static Log log = UtilLogs.getLog(JKSKeyStore.class);

    /**
     * Path of the key store file, opened as a new stream on every load.
     */
    private String keyStorePath;

    /**
     * Stream used by the latest load; each loadKeyStoreFile call replaces it with a fresh stream
     * over keyStorePath.
     */
    private FileInputStream keyStoreStream;

    /**
     * Private, so that every instance is built from a JavaKeyStoreInfo.
     */
    @SuppressWarnings("unused")
    private JKSKeyStore() {

    }

    /**
     * Copies the name (later used as the KeyStore type), provider, file path, stored password and
     * the two default-password flags; nothing is opened until init.
     */
    public JKSKeyStore(JavaKeyStoreInfo javaKeyStoreInfo) {
	this.name = javaKeyStoreInfo.getName();
	this.provider = javaKeyStoreInfo.getProvider();
	this.keyStorePath = javaKeyStoreInfo.getKeyStoreSourcePath();
	this.KSPassword = javaKeyStoreInfo.getKeyStorePassword();
	this.isTryGetKeyWithDefaultPassword = javaKeyStoreInfo
		.isTryGetKeyWithDefaultPassword();
	this.isTryTokenLoginWithDefaultPassword = javaKeyStoreInfo
		.isTryTokenLoginWithDefaultPassword();
    }

    public String getName() {

	return name;
    }

    /**
     * Returns false when the file cannot be loaded, and wraps any thrown error, including an
     * unknown KeyStore type or provider, in a WSKeyStoreException with the same message.
     */
    public boolean init(String pass) throws WSKeyStoreException {
	try {
	    log.writeTrace(20,
		    "Inicializando almacén de tipo JKS");
	    boolean retorno = openKeyStore();
	    if (retorno) {
		Enumeration<?> enumerador;
		log.writeTrace(20, "Cargando estructuras de certificados");
		enumerador = this.store.aliases();
		// A fresh vector on each init, so calling init again does not append a second copy of
		// every alias.
		this.structCertificate = new Vector<StructureCertificates>();

		while (enumerador.hasMoreElements()) {
		    String alias = (String) enumerador.nextElement();
		    Certificate c = this.store.getCertificate(alias);
		    // The cast assumes each alias maps to an X.509 certificate.
		    X509Certificate cert = (X509Certificate)c;
		    StructureCertificates esCert = new StructureCertificates(cert, null, this);
		    // Keeps the alias with the wrapper, since it is the key under which the store holds
		    // this entry.
		    esCert.setAux(alias);
		    // Key entries hold a private key; trusted-certificate entries stay marked as
		    // non-private.
		    if (this.store.isKeyEntry(alias)) {
			esCert.setPrivate(true);
		    }
		    // needCertLoad, from the base class, decides which entries are listed; rejected ones
		    // are dropped without a log line.
		    if (needCertLoad(esCert)) {
			this.structCertificate.addElement(esCert);
		    }
		}
	    } else {
		log.writeTrace(10, "Error inicializando almacen");
		retorno = false;
	    }
	    return retorno;
	} catch (Throwable e) {
	    log.writeTrace(10, "Excepcion lanzada: "
		    + TBSException.getStackTrace(e));
	    throw new WSKeyStoreException(e.getMessage(), e);
	}
    }

    /**
     * Reloads the file into the KeyStore object created by init without creating a new one; the
     * list is emptied before loading, so it stays empty when the load fails.
     */
    public boolean reloadKeyStore() throws WSKeyStoreException {
	this.structCertificate = new Vector<StructureCertificates>();
	boolean retorno = false;
	try {
	    log.writeTrace(20,
		    "Recargando almacen de tipo JKS");
	    retorno = loadKeyStoreFile();
	    if (retorno) {
		Enumeration<?> enumerador;
		log.writeTrace(20,
			"Recargando estructuras de certificados");
		enumerador = this.store.aliases();
		while (enumerador.hasMoreElements()) {
		    String alias = (String) enumerador.nextElement();
		    Certificate c = this.store.getCertificate(alias);
		    X509Certificate cert = (X509Certificate)c;
		    StructureCertificates esCert = new StructureCertificates(
			    cert, null, this);
		    esCert.setAux(alias);

		    if (this.store.isKeyEntry(alias)) {
			esCert.setPrivate(true);
		    }
		    if (needCertLoad(esCert)) {
			this.structCertificate.addElement(esCert);
		    }
		}
	    } else {
		log.writeTrace(10, "Error recargando el almacen");
		retorno = false;
	    }
	    return retorno;
	} catch (Throwable e) {
	    log.writeTrace(10, "Excepcion lanzada: "
		    + TBSException.getStackTrace(e));
	    throw new WSKeyStoreException(e.getMessage(), e);
	}
    }

    /**
     * Carga o recarga un archivo JKS
     *
     * @return <CODE>true</CODE> si se cargo correctamente <CODE>false</CODE> si
     *         no se cargo correctamente
     */
    private boolean openKeyStore() throws NoSuchProviderException,
	    KeyStoreException, FileNotFoundException {
	log.writeTrace(20, "Entrando en cargaJKS");
	// The configured name serves as the KeyStore type, for example "JKS", looked up in the
	// configured provider; getInstance throws before any file is read if either is unknown.
	this.store = KeyStore.getInstance(this.name, this.provider);
	boolean ok = loadKeyStoreFile();
	log.writeTrace(20, "slaiendo de cargaJKS");
	return ok;
    }

    /**
     * Carga el archivo correspondiente al JKS (archivo .jks)
     * 
     * @return <CODE>true</CODE> si se cargo correctamente <CODE>false</CODE> si
     *         no se cargo correctamente
     */
    private boolean loadKeyStoreFile() throws FileNotFoundException {
        log.writeTrace(20, "Entrando en loadJKS");

	// A new stream on every call, so a reload reads the file from its start.
	this.keyStoreStream = new FileInputStream(this.keyStorePath);

	String alias = null;
	// With no name, the prompt alias is the file name without directory or extension:
	// "/home/u/firma.jks" gives "firma".
	if(this.name == null || this.name.equals("")){
	    alias = this.keyStorePath.substring(this.keyStorePath.lastIndexOf("/")+1, this.keyStorePath.lastIndexOf("."));
	}else{
	    alias = this.name;
	}
	// "almacen" is the type label shown by the password prompt.
	boolean ok = loadKeyStoreData(alias, "almacen");

        log.writeTrace(20, "Saliendo de loadJKS");
        return ok;
    }

    /**
     * Carga el Keystore propiamente dicho
     * 
     * @return <CODE>true</CODE> si se cargo correctamente <CODE>false</CODE> si
     *         no se cargo correctamente
     */
    private boolean loadKeyStoreData(String ksAlias, String ksType)
	    throws ProviderException {
	try {
	    log.writeTrace(20, "Entrando en carga");
	    char[] password = null;

	    // A configured or earlier entered password is decrypted first; if descifraclave fails, the
	    // stored text itself is used as the plain password.
	    if (this.KSPassword != null) {
		log.writeTrace(20, "Password ya adquirido");
		try {
		    password = this.descifraclave(this.KSPassword);
		} catch (Exception e) {
		    log
			    .writeTrace(10,
			            TBSException.getStackTrace(e));
		    password = this.KSPassword.toCharArray();
		}
	    } else {
		// Without a stored password the user is asked through the UI callback, which receives the
		// key store alias and type label.
		password = WebSignerCore.objWebSignerUIServicesImplementation
			.getPasswordFromCallbackHandler(ksAlias, ksType);
	    }

	    try {
		this.store.load(this.keyStoreStream, password);
		// A prompted password is kept, encrypted by cifraclave, only after a successful load, so a
		// later reloadKeyStore loads without asking again.
		if (this.KSPassword == null) {
		    this.KSPassword = this.cifraclave(password);
		}
		return true;
	    } catch (IOException e) {
		log.writeTrace(10, "Capturada IOException: "
	                    + e.getMessage());
		return false;
	    } catch (CertificateException e) {
		log.writeTrace(10,
	                    "Capturada CertificateException: " + e.getMessage());
		return false;
	    } catch (NoSuchAlgorithmException e) {
		log.writeTrace(10,
	                    "Capturada NoSuchAlgorithmException: " + e.getMessage());
		return false;
	    }
	} catch (ProviderException pe) {
	    log.writeTrace(10, "Capturada ProviderException: "
	                + pe.getMessage());
	    throw pe;
	} catch (PasswordCallback.GiveUpException e) {
	    log.writeTrace(10, "Capturada GiveUpException: "
	                + e.getMessage());
	    return false;
        } catch (Throwable th) {
	    log.writeTrace(10, "Capturada Throwable: "
		    + th.getMessage());
	    log.writeTrace(10, TBSException.getStackTrace(th));
	    return false;
        }
    }

    /**
     * With a provider set, the cipher comes from it; otherwise a SunJCE entry is added to the
     * inherited objProviderInfoSet and the cipher is taken from that set.
     */
    public Cipher getCipher(AlgorithmID alg) throws NoSuchAlgorithmException {
	if (this.provider != null) {
	    return alg.getCipherInstance(this.provider);
	} else {
	    ProviderInfo providerInfo = new ProviderInfo();
			providerInfo.setProviderName("SunJCE");
			providerInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
	    addProvider(providerInfo);
	    return alg.getCipherInstance(this.objProviderInfoSet);
	}
    }

    /**
     * The OID or name is resolved by AlgorithmID.getAlgOIDByName, then the generator comes from
     * the configured provider or, as in getCipher, from the SunJCE entry added to
     * objProviderInfoSet.
     */
    public KeyGenerator getKeyGeneratorInstance(String oid) throws NoSuchAlgorithmException {
	if (this.provider != null) {
	    return AlgorithmID.getAlgOIDByName(oid).getKeyGeneratorInstance(this.provider);
	} else {
	    ProviderInfo providerInfo = new ProviderInfo();
	    providerInfo.setProviderName("SunJCE");
	    providerInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");

	    addProvider(providerInfo);
	    return AlgorithmID.getAlgOIDByName(oid).getKeyGeneratorInstance(this.objProviderInfoSet);
	}
    }

    /**
     * Same provider choice as getCipher, fixed to the rsaEncryption algorithm.
     */
    public Cipher getRSACipher() throws NoSuchAlgorithmException,
	    NoSuchProviderException, NoSuchPaddingException {
	if (this.provider != null) {
	    return AlgorithmID.rsaEncryption.getCipherInstance(this.provider);
	} else {
	    ProviderInfo providerInfo = new ProviderInfo();
			providerInfo.setProviderName("SunJCE");
			providerInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");

			addProvider(providerInfo);
	    return AlgorithmID.rsaEncryption.getCipherInstance(this.objProviderInfoSet);

	}
    }

    /**
     * Unlike the cipher methods, without a provider the digest comes from the default lookup and
     * no SunJCE entry is added.
     */
    public MessageDigest getMessageDigest(String oid)
	    throws NoSuchAlgorithmException {
	// TODO analizar si lo recibido es un OID o un nombre de algoritmo

	if (this.provider != null) {
	    return AlgorithmID.getAlgOIDByName(oid).getMessageDigestInstance(
		    this.provider);
	} else {
	    return AlgorithmID.getAlgOIDByName(oid).getMessageDigestInstance();
	}

    }

    /**
     * The argument is an OID, turned into a JCA algorithm name by
     * Util.signatureAlgorithmNameFromOID; if the configured provider throws for it, the default
     * provider lookup is tried and its own failure reaches the caller.
     */
    public Signature getSignature(String alias) throws NoSuchAlgorithmException, NoSuchProviderException {
	Signature sig = null;

	if (this.provider != null) {
	    // TODO getSignatureInstanceByOID
	    try{
		sig = Signature.getInstance(Util
			.signatureAlgorithmNameFromOID(alias),
					this.provider);
	    }catch (Exception e) {
		sig = Signature.getInstance(Util
			.signatureAlgorithmNameFromOID(alias));
	    }

	    if(sig == null) {
		sig = Signature.getInstance(Util
			.signatureAlgorithmNameFromOID(alias));
	    }
	} else {
	    sig = Signature.getInstance(Util
		    .signatureAlgorithmNameFromOID(alias));
	}

	return sig;
    }

	/**
	 * Same as getSignatureInstance(oid, false), so the configured provider is preferred.
	 */
	public Signature getSignatureInstance(String oid) throws NoSuchAlgorithmException {

		return this.getSignatureInstance(oid, false);
	}

	/**
	 * With IgnoreProvider true, or no provider set, the default lookup of AlgorithmID is used;
	 * otherwise the configured provider is tried first.
	 */
	public Signature getSignatureInstance(String oid, boolean IgnoreProvider) throws NoSuchAlgorithmException {

		Signature signature;

		try {

			if (IgnoreProvider) {

				signature = AlgorithmID.getAlgOIDByName(oid).getSignatureInstance();
			} else {

				if (this.provider != null) {

					signature = AlgorithmID.getAlgOIDByName(oid).getSignatureInstance(this.provider);
				} else {

					signature = AlgorithmID.getAlgOIDByName(oid).getSignatureInstance();
				}
			}
		} catch (Exception e) {
			// Any failure with the chosen provider falls back to the default lookup; an exception
			// thrown there is not caught and reaches the caller.
			log.writeTrace(10,  "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
			
			signature = AlgorithmID.getAlgOIDByName(oid).getSignatureInstance();		
		}
		
		// A null result is also retried once through the default lookup, so null is returned only
		// if that attempt yields null as well.
		if(signature == null) {
			
			log.writeTrace(10,  "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
			
			signature = AlgorithmID.getAlgOIDByName(oid).getSignatureInstance();
		}

		return signature;
	}
}
