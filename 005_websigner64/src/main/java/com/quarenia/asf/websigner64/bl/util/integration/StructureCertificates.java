/*
 * Bundles one certificate with its optional private key and the keystore it came from, and derives
 * two flags from them: ca and privateFlag. The byte-array constructor stores only the encoding,
 * marks the entry as CA and public, and leaves parsing to getCertificate; the X509Certificate
 * constructor computes both flags from the certificate and the key. getPrivateKey loads the key
 * from the keystore on first use, keyed by the string form of aux, so setAux must come first for
 * private entries. module names the source keystore and, for a Windows store with provider
 * filtering on, holds the CSP name read through CryptoAPI.
 */
package com.quarenia.asf.websigner64.bl.util.integration;

import be.cardon.cryptoapi.CAPICertificate;
import be.cardon.cryptoapi.CAPIStore;
import be.cardon.nativecall.cryptoapi.CryptoAPICalls;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.AbstractKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.JKSKeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.NSS3KeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.P12KeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.PKCS11KeyStore;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

public class StructureCertificates {

	private static Log log = UtilLogs.getLog(StructureCertificates.class);
	
	private X509Certificate certificate;
	private byte[] certificateBytes;
	private PrivateKey privateKey;
	private Object aux;
	private AbstractKeyStore keyStore;
	private boolean privateFlag;
	private boolean ca;
	private String module;

	/**
	 * Constructor
	 * @param certificate
	 * @param keyStore1
	 */
	public StructureCertificates(byte[] certificate, AbstractKeyStore keyStore1) {
		// The certificate field stays null here and is parsed on demand; ca is forced true and
		// privateFlag false whatever the bytes contain.
		this.certificateBytes = certificate;
		this.privateKey = null;
		this.keyStore = keyStore1;
		if(keyStore1 != null){
			setModule(keyStore1);
		}
		ca = true;
		privateFlag = false;
	}

	/**
	 * Constructor
	 * @param certificate
	 * @param privateKey
	 * @param keyStore1
	 */
	public StructureCertificates(X509Certificate certificate, PrivateKey privateKey, AbstractKeyStore keyStore1) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.keyStore = keyStore1;
		if(keyStore1 != null){
			setModule(keyStore1);
		}
		String issuer = null;
		String subject = null;
		// -1 is what getBasicConstraints returns for a non-CA certificate, so staying at -1 when
		// extraction fails counts as having no CA constraint.
		int BC = -1;
		// Each extraction has its own catch so that one failure keeps the others; with a null
		// certificate all three throw, nothing is set, and ca ends false.
		try {
			BC = this.certificate.getBasicConstraints();
		} catch (Throwable e1) {
			log.writeTrace(10, 
					"Error al extraer basicConstraints del certificado: " + e1.getMessage());
		}
		try {
			issuer = this.certificate.getIssuerDN().getName();
		} catch (Throwable e1) {
			log.writeTrace(10, 
					"Error al extraer issuer del certificado: " + e1.getMessage());
		}
		try {
			subject = this.certificate.getSubjectDN().getName();
		} catch (Throwable e2) {
			log.writeTrace(10, 
					"Error al extraer subject del certificado: " + e2.getMessage());
		}
		// An entry is a CA if it is self-issued (issuer DN equals subject DN) or carries basic
		// constraints; for example, an end-entity certificate whose issuer differs from its
		// subject and whose BC is -1 gives ca false.
		if ((issuer != null && subject != null && issuer.equals(subject)) || BC != -1) {
			ca = true;
		} else {
			ca = false;
		}
		// privateFlag only reflects whether a key was passed; setPrivate can later mark an entry
		// private, and its key is then loaded lazily.
		if (privateKey == null) {
			privateFlag = false;
		} else {
			privateFlag = true;
		}
	}
	
	/**
	 * @return el object aux
	 */
	public Object getAux() {
		return aux;
	}

	/**
	 * @param aux
	 *            el objeto auxiliar a establecer
	 */
	public void setAux(Object aux) {
		this.aux = aux;
	}
	
	/**
	 * @return el certificate
	 */
	public X509Certificate getCertificate() {
		// The certificate is parsed once from certificateBytes and cached; a parse failure returns
		// null, and since the field stays null the parse is retried on the next call.
		if(certificate == null){
			try {
				CertificateFactory certificateFactory = CertificateFactory.getInstance("x.509");
				certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certificateBytes));
			} catch (Throwable e) {
				certificate = null;
			}		
		}
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	/**
	 * @return el privateFlag
	 */
	public boolean isPrivate() {
		return privateFlag;
	}

	/**
	 * @param privateFlag
	 *            el privateFlag a establecer
	 */
	public void setPrivate(boolean privateFlag) {
		this.privateFlag = privateFlag;
	}
	
	/**
	 * @return el keyStore
	 */
	public AbstractKeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @param keyStore
	 *            el keyStore a establecer
	 */
	public void setKeyStore(AbstractKeyStore keyStore) {
		this.keyStore = keyStore;
	}
	
	/**
	 * @return el privade key
	 * @throws Exception
	 */
	public PrivateKey getPrivateKey() throws Exception {
		try {
			// A key is loaded only for entries flagged private that have none cached; keyStore and
			// aux must be non-null then, and the loaded key is kept for later calls.
			if (isPrivate() && privateKey == null) {
				privateKey = (PrivateKey) keyStore.cargaKey(aux.toString());
			}
		} catch (Throwable e) {
			// Failures map to three messages: a cancel detected by Util.isCanceledOperation
			// becomes Util.OPERATION_CANCELED, a message containing that Windows error code
			// becomes Util.TOKEN_REMOVED, and anything else is logged and wrapped.
			if (Util.isCanceledOperation(e.getMessage())) {
				log.writeTrace(20, Util.OPERATION_CANCELED);
				throw new Exception(Util.OPERATION_CANCELED);
			} else if (e.getMessage().indexOf("LastWinError = 0x80090019") != -1) {
				log.writeTrace(20, Util.TOKEN_REMOVED);
				throw new Exception(Util.TOKEN_REMOVED);
			} else {
				log.writeTrace(10, 
						" " + e.getMessage());
				throw new Exception(e);
			}
		}
		return privateKey;
	}

	/**
	 * @param privateKey
	 *            el private key a establecer
	 */
	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}
	
	public boolean isCA() {
		return ca;
	}
	
	public String getModule(){
		return module;
	}
	
	/**
	 * The first matching keystore type wins; a WindowsKeyStore without
	 * WebSignerCore.providerFilterEnabled, or any other type, gets "Undefined".
	 */
	public void setModule(AbstractKeyStore _keyStore){
		if (_keyStore instanceof PKCS11KeyStore) {
			this.module = ((PKCS11KeyStore)_keyStore).getName();
		} else if(_keyStore instanceof JKSKeyStore){
			this.module = ((JKSKeyStore)_keyStore).getName();
		} else if(_keyStore instanceof NSS3KeyStore){
			this.module = ((NSS3KeyStore)_keyStore).getName();
		} else if(_keyStore instanceof P12KeyStore){
			this.module = ((P12KeyStore)_keyStore).getName();
		} else if(_keyStore instanceof WindowsKeyStore && WebSignerCore.providerFilterEnabled){
			this.module = findCspName((WindowsKeyStore)_keyStore);	
		} else{
			this.module = "Undefined";
		}
	}
	
	private String findCspName(WindowsKeyStore _wks){
		// The list of CAPI certificates that have a private key is built once and stored on the
		// keystore, so every entry from that store reuses it; the list is created before the
		// query, so a CryptoAPIException leaves it empty and it is not rebuilt.
		if(_wks.privCerts == null){
			_wks.privCerts = new ArrayList();
			CAPIStore oMS;
			try {
			    Iterator itPriv;
				oMS = CAPIStore.openMyStore();
				itPriv = oMS.iteratorWithPrivateKey();
				while (itPriv.hasNext())
					_wks.privCerts.add(itPriv.next());
			} catch (CryptoAPIException e) {
				e.printStackTrace();
			}			
		}
		String cspName = "Undefined";
		String _index;
		CertificateFactory fact;
		X509Certificate _keyCert;
		X509Certificate certX509;
		String name;
		try {
			_index = _wks.store.getCertificateAlias(certificate);
			// Only key entries are searched; a certificate that is not a key entry is reported as
			// "Public".
			if(_wks.store.isKeyEntry(_index)){
				fact = CertificateFactory.getInstance("x.509");
				_keyCert = certificate;
				for(int i=0; i<_wks.privCerts.size(); i++){				
					CAPICertificate cert = (CAPICertificate)_wks.privCerts.get(i);
					certX509 = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(cert.CertEncoded()));
					// A CAPI certificate matches when both its issuer DN and serial number equal
					// this certificate's, and the first match ends the search.
					if(certX509.getIssuerDN().equals(_keyCert.getIssuerDN()) && 
							certX509.getSerialNumber().equals(_keyCert.getSerialNumber())){					
						long hProv = cert.getPrivateKey(null).hCryptProv();
						CryptoAPICalls capiCA = new CryptoAPICalls();
						// 4 = PP_NAME (nombre del proveedor CSP)
						byte nameTmp[] = capiCA.CryptGetProvParam((int)hProv, 4, 0);
						name = new String(nameTmp);
						// Drops the last character, which is the string terminator included in the
						// returned bytes.
						return  name.substring(0, name.length()-1);						
					}

				}
				
			} else{
				cspName = "Public";				
			}		
		} catch (CryptoAPIException e) {
			log.writeTrace(10, TBSException.getStackTrace(e));
		} catch (KeyStoreException e) {
			log.writeTrace(10, TBSException.getStackTrace(e));
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		// This point is reached with "Undefined" when no private certificate matches or a caught
		// exception interrupts the lookup, and with "Public" for non-key entries.
		return cspName;
	}
}
