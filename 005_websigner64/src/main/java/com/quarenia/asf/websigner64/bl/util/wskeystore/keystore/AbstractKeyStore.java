package com.quarenia.asf.websigner64.bl.util.wskeystore.keystore;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkix.cms.SignerInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.exception.WSKeyStoreException;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.CertificateStructureInfo;
import com.quarenia.asf.websigner64.services.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

/**
 * Base class for key stores. Subclasses supply provider-specific Cipher, KeyGenerator,
 * MessageDigest and Signature instances, and this class builds decrypt, sign and verify on top of
 * them. When a subclass lookup throws or returns null, it falls back to SunJCE through the
 * provider set or to the default providers.
 */
public abstract class AbstractKeyStore {
 	
	//Log
	private static Log log = UtilLogs.getLog(AbstractKeyStore.class);
	
	/**
	 * The key and IV made by cifraclave and read by descifraclave. Both stay null until cifraclave
	 * runs.
	 */
	protected Key clave = null;
	protected IvParameterSpec objIvParameterSpec = null;
	/**
	 * Rebuilt by each decrypt-related call and appended to by addProvider. All calls on one
	 * instance share it, so it only reflects the latest call.
	 */
	protected ProviderInfoSet objProviderInfoSet;
	/**
	 * The installed certificates. needCertLoad and isLoaded read StructureCertificates from this
	 * vector, and needCertLoad may remove entries. Many methods take a parameter of the same name
	 * that hides this field.
	 */
	protected Vector structCertificate = null;
	public KeyStore store;
	protected String provider;
	protected String KSPassword;
	/**
	 * Read by cargaKey to decide whether null, an empty password and KSPassword are tried before
	 * prompting the user.
	 */
	protected boolean isTryGetKeyWithDefaultPassword;
	protected boolean isTryTokenLoginWithDefaultPassword;
	
	protected String name;
	
	//Mensajes
	protected String TokenNotPresentMessage;
		
	// Constantes error
	protected static final String ERROR_CARGA = "ERROR DE CARGA";
	protected static final String CARGA_OK = "CARGA OK";
	public static final String TOKEN_NO_PRESENT = "TOKEN NO PRESENT";
	public static final String TOKEN_LOCKED = "TOKEN LOCKED";
	public static final String TOKEN_REMOVED = "TOKEN REMOVED";
	public static final String LOGIN_CANCELED = "LOGIN CANCELED";
	public static final String TOKEN_LOGIN_CANCELED = "TOKEN LOGIN CANCELED";
	public static final String TOKEN_NOT_RECOGNIZED = "CKR_TOKEN_NOT_RECOGNIZED";
	public static final String PROVIDER_ALREADY_CONFIGURED = "Secmod module already configured";
	public static final String NSS_ALREADY_INITIALIZED = "NSS already initialized with";
		
	/**
	 * Inicializa el KeyStore.
	 * @param realPath path del keystore
	 * @return resultado de la inicializaci\u00f3n
	 * @throws WSKeyStoreException excepcion generica
	 */
	public abstract boolean init(String realPath) throws WSKeyStoreException;
	
	/**
	 * Este m\u00e9todo recarga el KeyStore
	 * @return resultado de la recarga
	 * @throws WSKeyStoreException excepcion generica
	 */
	public abstract boolean reloadKeyStore() throws WSKeyStoreException;
	
	/**
	 * Devuelve una instancia con los proveedores configurados de Cipher, ya sea
	 * para RSAEncrytion (utilizada para cifrar la clave de sesi\u00f3n) o la
	 * correspondiente al algoritmo simetrico.
	 * @param oid valor unico del algoritmo desado en una instancia de Cipher.
	 * @return objecto Cipher
	 * @throws NoSuchAlgorithmException MSG_ALGORITMO_INEXISTENTE (caso de problemas
	 * finales)
	 */
	public abstract Cipher getCipher(AlgorithmID oid) throws NoSuchAlgorithmException;
		
	/**
	 * 
	 * @return objeto Cihper
	 * @throws NoSuchAlgorithmException excepcion "algoritmo no encontrado"
	 * @throws NoSuchProviderException excepci\u00f3n "proveedor no encontrado"
	 * @throws NoSuchPaddingException excepci\u00f3n  "padding no existe"
	 */
	public abstract Cipher getRSACipher() throws NoSuchAlgorithmException,
			NoSuchProviderException, NoSuchPaddingException;
		
	/**
	 * 
	 * @param AlgoritmoSimetrico algoritmo simetrico utilizado en la instancia de
	 * KeyGenerator.
	 * @return objeto de tipo KeyGenerator
	 * @throws NoSuchAlgorithmException excepcion ""Algoritmo no encontrado"
	 */
	public abstract KeyGenerator getKeyGeneratorInstance(String AlgoritmoSimetrico) 
	throws NoSuchAlgorithmException;
	
	/**
	 * 
	 * @param AlgoritmoCompendio algoritmo de compendio usado en la instancia de
	 * MesageDigest.
	 * @return objeto MessageDigest
	 * @throws NoSuchAlgorithmException excepcion por no encontrarse algoritmo
	 */
	public abstract MessageDigest getMessageDigest(String AlgoritmoCompendio)
	throws NoSuchAlgorithmException;
	
	/**
	 * 
	 * @param AlgoritmoFirma algoritmo de firma usado en la instancia de Signature.
	 * @return objeto Signature
	 * @throws NoSuchAlgorithmException "no existe algoritmo"
	 * @throws NoSuchProviderException "no existe proveedor"
	 */
	public abstract Signature getSignature(String AlgoritmoFirma) 
	throws NoSuchAlgorithmException, NoSuchProviderException;
	
	/**
	 * 
	 * @param algoritmofirma algoritmo de firma usado en la instancia de Signature.
	 * @return objeto Signature
	 * @throws NoSuchAlgorithmException "no existe algoritmo"
	 */
	public abstract Signature getSignatureInstance(String algoritmofirma) 
	throws NoSuchAlgorithmException;
	
	/**
	 * 
	 * @param algoritmofirma algoritmo de firma usado en la instancia de Signature.
	 * @param software true para obtener instancia de JCESoftware, o false en caso
	 * contrario
	 * @return objeto Signature
	 * @throws NoSuchAlgorithmException no puede crearse Signature
	 */
	public abstract Signature getSignatureInstance(String algoritmofirma, boolean software) 
	throws NoSuchAlgorithmException;
	
	
	
	/**
	 * Inicializa un Cipher para descifrar el contenido digital de un EnvelopedData
	 * utilizando la clave de sesi\u00f3n desencapsulada con la clave privada indicada.
	 * @param encryptionoid algoritmo de cifrado
	 * @param encKey clave de encriptacion
	 * @param privKey clave privada
	 * @param iv vector en caso de ser necesario
	 * @return objeto Cipher
	 * @throws WSKeyStoreException excepcion
	 */
	public Cipher initDecrypt(AlgorithmID encryptionoid,
			byte[] encKey, PrivateKey privKey, byte[] iv) throws WSKeyStoreException {
		
		Cipher resultado = null;
		
		try{
			log.writeTrace(20, "Entrando en Decrypt");
			// The set made here is replaced at once by the one unWrapKey builds. The Cipher
			// fallback below appends to that newer set, which may already list SunJCE from the
			// unwrap step.
			objProviderInfoSet = new ProviderInfoSet();
			objProviderInfoSet.setArrayList(new ArrayList());
			
			// The OID passed is the content encryption algorithm, so the session key comes back
			// typed for that symmetric algorithm. A WSKeyStoreException from unWrapKey passes
			// through unchanged; only the three exception types caught below are translated.
			Key k = unWrapKey(encryptionoid.objectID, encKey, privKey );
			
			log.writeTrace(20, "Creando Cipher");
			
			try{
				
				// Lookup order: the subclass factory comes first. If it throws or returns null,
				// SunJCE is appended to the provider set and the OID asks that set for a Cipher. A
				// throw followed by a null result appends SunJCE twice.
				resultado = getCipher(encryptionoid);
				
			}catch (Exception e) {
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				resultado = encryptionoid.getCipherInstance(objProviderInfoSet);
			}
			
			if (resultado == null){
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				resultado = encryptionoid.getCipherInstance(objProviderInfoSet);
			}
			
			if (iv != null) {
				// RC2 is chosen when the implementation name contains "RC2" in any case.
				// RC2ParameterSpec takes 128 effective key bits and reads 8 IV bytes starting at
				// offset 5, so iv must hold at least 13 bytes. Other algorithms use iv from its
				// first byte. With iv null the cipher is initialised with the key only.
				if (encryptionoid.getImplementationName().toUpperCase().indexOf("RC2") >= 0){
					resultado.init(Cipher.DECRYPT_MODE, k, new RC2ParameterSpec(128, iv, 5));
				} else {
					resultado.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
				}
				
			} else {
				resultado.init(Cipher.DECRYPT_MODE, k);
			}
			
		} catch (NoSuchAlgorithmException ohashex) {
			log.writeTrace(10, " " + ohashex.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, ohashex);
		} catch (InvalidAlgorithmParameterException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_ALGORITHM_PARAMETER_EXCEPTION, e);
		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_KEY_EXCEPTION, e);
		}
		
		return resultado;
	}
	
	
	
			
	/**
	 * DEsencapsula la clave del destinatario, utilizando el algoritmo simetrico
	 * y la clave privada indicadas.
	 * @param KeyEncriptionAlgorithmOID algoritmo de desencriptado
	 * @param wrappedKey clave envuelta
	 * @param keyPrivDestino clave privada destino
	 * @return objeto key
	 * @throws WSKeyStoreException excepcion generica
	 */	
	public Key unWrapKey(String KeyEncriptionAlgorithmOID,
						byte wrappedKey[],Object keyPrivDestino)
	throws WSKeyStoreException {
		
		Key resultado=null;
		
		try {
			log.writeTrace(20, "Entrando en unWrapKey");
			// This replaces the shared provider set, so providers added by a caller before this
			// call are dropped. The SunJCE fallbacks that initDecrypt and decrypt add afterwards
			// are appended to the set built here.
			objProviderInfoSet = new ProviderInfoSet(); // Al hacerle el set, m\u00e1s adelante, se le dar\u00e1 valor.
			objProviderInfoSet.setArrayList(new ArrayList());
			
			KeyGenerator objKeyGenerator;
			
			log.writeTrace(20, "Creando KeyGenerator");
			
			try{
				objKeyGenerator = getKeyGeneratorInstance(KeyEncriptionAlgorithmOID);
			}catch (Exception e) {
				log.writeTrace(10, "No se pudo crear la instancia de KeyGenerator con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				objKeyGenerator =
				AlgorithmID.getAlgOIDByName(KeyEncriptionAlgorithmOID).getKeyGeneratorInstance(objProviderInfoSet);
				
			}
			
			if (objKeyGenerator == null){
				log.writeTrace(10, "No se pudo crear la instancia de KeyGenerator con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				
				objKeyGenerator =
					AlgorithmID.getAlgOIDByName(KeyEncriptionAlgorithmOID).getKeyGeneratorInstance(objProviderInfoSet);
			}
			
			Cipher objCipher = null;
						
			log.writeTrace(20, "Creando Cipher");
						
			try{
				objCipher = getRSACipher();
				
			}catch (Exception e) {
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				objCipher = AlgorithmID.rsaEncryption.getCipherInstance(objProviderInfoSet);
			}
			
			// This last fallback asks for rsaEncryption with no provider set at all, unlike the
			// SunJCE step above it.
			if (objCipher == null){
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				objCipher = AlgorithmID.rsaEncryption.getCipherInstance();
				
			}
			
			// keyPrivDestino must be a PrivateKey. Any other type fails this cast and is reported
			// by the generic branch below with its own message.
			objCipher.init(Cipher.DECRYPT_MODE, (PrivateKey)keyPrivDestino);
			
			// The RSA-decrypted bytes become a key named after the raw implementation name of the
			// given OID. Callers pass the content encryption OID, so the key matches the symmetric
			// cipher.
			resultado = new SecretKeySpec(objCipher.doFinal(wrappedKey), 
					AlgorithmID.getAlgOIDByName(KeyEncriptionAlgorithmOID).getRawImplementationName());
			
		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_KEY_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (IllegalStateException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.ILLEGAL_STATE_EXCEPTION, e);
		} catch (IllegalBlockSizeException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.ILLEGAL_BLOCK_SIZE_EXCEPTION, e);
		} catch (BadPaddingException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.BAD_PADDING_EXCEPTION, e);
		} catch(Throwable e) {
			// Any other failure ends here. A message that Util.isCanceledOperation recognises
			// becomes OPERATION_CANCELED; all other messages are kept as they are.
			if (Util.isCanceledOperation(e.getMessage())){
				throw new WSKeyStoreException(Util.OPERATION_CANCELED, (Throwable) e);
			}
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			throw new WSKeyStoreException(((Throwable) e).getMessage(), e);
		}
		
		return resultado;
		
	}
			
	/**
	 * firma el frgerprint(Hash) indicado.
	 * @param structCertificate certificado
	 * @param clave clave privada
	 * @param signatureAlgorithmOID algoritmo de firma
	 * @param HashCodeDigemstValue HASH
	 * @return Aray de bytes con la firma
	 * @throws WSKeyStoreException excepcion generica
	 */
	public byte[] signHash(StructureCertificates structCertificate, PrivateKey clave, 
			String signatureAlgorithmOID,byte[] HashCodeDigemstValue) 
			throws WSKeyStoreException  {
		byte[] bytesFirma = null;
		try {
			
			log.writeTrace(20, "Entrando en signHash");

			SignatureAlgorithm signatureAlgorithm = Util.getSignatureAlgorithm(clave, signatureAlgorithmOID);
			Security.getProviders();
						       
			byte[] digestInfo = Util.createDigestInfo(HashCodeDigemstValue, signatureAlgorithm);
			// The signature is built by hand. HashCodeDigemstValue must already be the hash, since
			// nothing is hashed here. It is wrapped in a DigestInfo for the chosen algorithm and
			// encrypted with the private key through the rsaEncryption cipher.
			Cipher cipher = AlgorithmID.rsaEncryption.getCipherInstance();
			cipher.init(Cipher.ENCRYPT_MODE, clave);

			bytesFirma = cipher.doFinal(digestInfo);
			
			// Se comprueba la firma con la clave publica del certificado
			cipher.init(Cipher.DECRYPT_MODE, structCertificate.getCertificate());
			// The decrypted output is discarded. Only an exception rejects the signature; a
			// decryption that succeeds is accepted without being compared to digestInfo.
			cipher.doFinal(bytesFirma);
			
			
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_KEY_EXCEPTION, e);
		} catch (IllegalBlockSizeException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.ILLEGAL_BLOCK_SIZE_EXCEPTION, e);
		} catch (BadPaddingException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.BAD_PADDING_EXCEPTION, e);
		} catch (IOException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.IO_EXCEPTION, e);
		} catch(Throwable e) {
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			throw new WSKeyStoreException(((Throwable) e).getMessage(), e);
		}
		
		return bytesFirma;
	}
	
	/**
	 * descifra la informaci\u00f3n indicada.
	 * @param EncriptionAlgorithmOID algoritmo de encriptado
	 * @param encKey clave de encriptado
	 * @param toBeDecrypted informacion a desencriptar
	 * @param privKey clave privada
	 * @param iv iniciador (vector)
	 * @return array de bytes decryptado
	 * @throws WSKeyStoreException excepcion generica
	 */
	public byte[] decrypt(AlgorithmID EncriptionAlgorithmOID,
			byte[] encKey,
			byte[] toBeDecrypted, PrivateKey privKey, byte[] iv) throws WSKeyStoreException {
		
		byte[] bufDecrypted = null;    
		
		try {
			
			log.writeTrace(20, "Entrando en Decrypt");
			objProviderInfoSet = new ProviderInfoSet();
			objProviderInfoSet.setArrayList(new ArrayList());
			
			Key k = unWrapKey(EncriptionAlgorithmOID.objectID, encKey, privKey );
			
			log.writeTrace(20, "Creando Cipher");
			
			Cipher SimetricAlgCipher = null;
			
			try{
				SimetricAlgCipher = getCipher(EncriptionAlgorithmOID);
				
			}catch (Exception e) {
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				SimetricAlgCipher = EncriptionAlgorithmOID.getCipherInstance(objProviderInfoSet);
			}
			
			if (SimetricAlgCipher == null){
				log.writeTrace(10, "No se pudo crear la instancia de Cipher con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				ProviderInfo objProviderInfo= new ProviderInfo();
				objProviderInfo.setProviderName("SunJCE");
				objProviderInfo.setProviderClassName("selnezo.libs.com.sun.crypto.provider.SunJCE");
				
				addProvider(objProviderInfo);
				
				SimetricAlgCipher = EncriptionAlgorithmOID.getCipherInstance(objProviderInfoSet);
			}
			
			if (iv != null) {
				// The same IV rules as in initDecrypt apply.
				if (EncriptionAlgorithmOID.getImplementationName().toUpperCase().indexOf("RC2") >= 0){
					SimetricAlgCipher.init(Cipher.DECRYPT_MODE, k, new RC2ParameterSpec(128, iv, 5));
				} else {
					SimetricAlgCipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
				}
			} else {
				SimetricAlgCipher.init(Cipher.DECRYPT_MODE, k);			
			}
			
			bufDecrypted = SimetricAlgCipher.doFinal(toBeDecrypted);
			
		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_KEY_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (IllegalStateException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.ILLEGAL_STATE_EXCEPTION, e);
		} catch (IllegalBlockSizeException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.ILLEGAL_BLOCK_SIZE_EXCEPTION, e);
		} catch (BadPaddingException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.BAD_PADDING_EXCEPTION, e);
		} catch (InvalidAlgorithmParameterException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_ALGORITHM_PARAMETER_EXCEPTION, e);
		} catch(Throwable e) {
			// A WSKeyStoreException from unWrapKey also lands here and is wrapped again, with its
			// message reused as the new message.
			if (Util.isCanceledOperation(e.getMessage())){
				throw new WSKeyStoreException(Util.OPERATION_CANCELED, (Throwable) e);
			}
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			throw new WSKeyStoreException(((Throwable) e).getMessage(), e);
		}
		
		return bufDecrypted;
	}
	
	/**
	 * obtiene el compendio utilizando el certificado y al algoritmo indicados.
	 * @param structCertificate certificado
	 * @param AlgoritmoCompendio algoritmo de compendio
	 * @param data informaci\u00f3n
	 * @return array de bytes con el compendio
	 * @throws WSKeyStoreException excepcion generica
	 */
	public byte[] digest(StructureCertificates structCertificate,
			String AlgoritmoCompendio, byte[] data)
		throws WSKeyStoreException{
		
		try{
			// The inner overload already wraps every Throwable, so this catch only sees a
			// NullPointerException raised while building the stream from data.
			return digest(structCertificate, AlgoritmoCompendio,new ByteArrayInputStream(data));
		}catch(NullPointerException e){
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(e.getMessage(), e);
		}
	}
	
		
	/**
	 * Calcula el digest de la entrada especificada con el algoritmo 
	 * de compendio especificado.
	 * @param structCertificate certificado
	 * @param AlgoritmoCompendio algoritmo de compendio
	 * @param in informaci\u00f3n a codificar
	 * @return array de bytes con el compendio
	 * @throws WSKeyStoreException excepcion generica
	 */	
	public byte[] digest(StructureCertificates structCertificate, String AlgoritmoCompendio, 
			InputStream in)
		throws WSKeyStoreException{
		
		byte[] resultado = null;

		try {
			
			log.writeTrace(20, "Entrando en digest");
			
			MessageDigest objMessageDigest;
			
			log.writeTrace(20, "Creando MessageDigest");
			
			try{
				objMessageDigest = getMessageDigest(AlgoritmoCompendio);
			}catch (Exception e) {
				// This fallback uses the OID's own MessageDigest without adding SunJCE to the
				// provider set.
				log.writeTrace(10, "No se pudo crear la instancia de MessageDigest con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				objMessageDigest =
				AlgorithmID.getAlgOIDByName(AlgoritmoCompendio).getMessageDigestInstance();
			}
			
			if (objMessageDigest == null){
				log.writeTrace(10, "No se pudo crear la instancia de MessageDigest con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				objMessageDigest =
					AlgorithmID.getAlgOIDByName(AlgoritmoCompendio).getMessageDigestInstance();
			}
			
			// Input is read in 128-byte chunks until end of stream. The stream is not closed here,
			// so the caller owns it. Empty input gives the digest of an empty message.
			int chunkSize = 128;
		    byte b[] = new byte[chunkSize];
		    int read;
		    do {
		      read = in.read(b);
		      if (read != -1) {
		    	  objMessageDigest.update(b, 0, read);
		      }
		    } while (read!= -1);
		    
		    resultado = objMessageDigest.digest();

		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch(Throwable e) {
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			throw new WSKeyStoreException(((Throwable) e).getMessage(), e);
		}

		return resultado;
	}
	
	/**
	 * devuelve el vector con todos lo certificados.
	 * @return vector de todos los certificados
	 */
	public Vector getAllCertificates() {
		return structCertificate;
	}
	
	/**
	 * Obtiene la firma de la informacion indicada utilizando el certificado de la 
	 * clave privada proporcionada.
	 * @param structCertificate certificado
	 * @param clave clave privada
	 * @param signatureAlgorithmOID algoritmo de firma
	 * @param data informacion a firmar
	 * @return array de bytes con la firma
	 * @throws WSKeyStoreException excepcion generica
	 */
	public byte[] sign(StructureCertificates structCertificate, PrivateKey clave,
			String signatureAlgorithmOID,byte[] data)
	throws WSKeyStoreException{
		try{
			// As with digest, this catch only sees a NullPointerException raised while building
			// the stream, since the inner overload wraps everything else.
			return sign(structCertificate, clave, signatureAlgorithmOID,new ByteArrayInputStream(data));
		}catch(NullPointerException e){
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(e.getMessage(), e);
		}
	}
	
	/**
	 * Obtiene la firma de la informacion indicada utilizando el certificado y el 
	 * algoritmo de firma indicados.
	 * @param structCertificate certificado
	 * @param clave clave privada
	 * @param signatureAlgorithmOID algoritmo de firma
	 * @param in informacion a firmar
	 * @return array de bytes con la firma
	 * @throws WSKeyStoreException excepcion generica
	 */
	public byte[] sign(StructureCertificates structCertificate, PrivateKey clave,
									 String signatureAlgorithmOID,InputStream in)
		throws WSKeyStoreException{

		byte[] signature = null;
		
		try {
			
			log.writeTrace(20, "Entrando en sign");
			
			// The algorithm is derived from the key and the OID and converted from the Mozilla OID
			// form. If the subclass cannot supply a Signature, the default providers are tried by
			// standard name.
			SignatureAlgorithm signatureAlgorithm = Util.getSignatureAlgorithm(clave, signatureAlgorithmOID);
			String natural = Util.mozillaOID2naturalOID(signatureAlgorithm.toOID().toString());
			

			Signature objSignature = null;
		
			log.writeTrace(20, "Creando Signature");
			
			try{
				objSignature = getSignature(natural);		
			}
			catch (Exception e) {
				log.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				objSignature = Signature.getInstance(Util.signatureAlgorithmNameFromOID(natural));	
			}

			if (objSignature==null){
				log.writeTrace(10, "No se pudo crear la instancia de Signature con el proveedor indicado, se procede a intentarlo con otro proveedor");
				
				objSignature = Signature.getInstance(Util.signatureAlgorithmNameFromOID(natural));
				
			}
			
			objSignature.initSign(clave);
			log.writeTrace(30, "Se ha iniciado el objeto Signature");
			
			int chunkSize = 128;
		    byte b[] = new byte[chunkSize];
		    int read;
		    do {
		      read = in.read(b);
		      if (read != -1) {
		    	  objSignature.update(b, 0, read);
		      }
		    } while (read!= -1);
		    
		    log.writeTrace(30, "Se hicieron todos los updates");
		    
		    signature = objSignature.sign();

		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.INVALID_KEY_EXCEPTION, e);
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.NO_SUCH_ALGORITHM_EXCEPTION, e);
		} catch (SignatureException e) {
			// A cancel becomes OPERATION_CANCELED, and a message carrying the LastWinError code
			// below becomes "Token has been removed". Neither of these two exceptions keeps the
			// cause.
			if (Util.isCanceledOperation(e.getMessage())){
				throw new WSKeyStoreException(Util.OPERATION_CANCELED);
			}
			if(e.getMessage() != null && e.getMessage().indexOf("LastWinError = 0x80100069") != -1){
				log.writeTrace(20, "Token has been removed");
				throw new WSKeyStoreException("Token has been removed");
			}
			log.writeTrace(10, " " + e.getMessage());
			throw new WSKeyStoreException(Util.SIGNATURE_EXCEPTION, e);
		} catch(Throwable e) {
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			throw new WSKeyStoreException(((Throwable) e).getMessage(), e);
		}

		return signature;
	}
	
	/**
	 * Verifica una firma hecha con el certificado indicado para la informacion indicada
	 * @param structCertificate certificado
	 * @param in informacion
	 * @param sinfo firma
	 * @param flagdetached si es detach o no
	 * @param flagResumeSign no se utiliza
	 * @return 0=ok 
	 *        -1=ERROR
	 */
	public int verify(StructureCertificates     structCertificate,
			          InputStream             in,
                      Object                  sinfo,
                      boolean                 flagdetached,
                      boolean                 flagResumeSign){

		// This method never throws. Every failure gives -1, including an unsupported SignerInfo
		// type or a missing digest; 0 is returned only when Signature.verify accepts.
		int resultado = -1;
		
		try {
			log.writeTrace(20, "Entrando en verify");
			
			Signature objSignature = null;
    						      		
			SignatureAlgorithm signatureAlgorithm = Util.getSignatureAlgorithm(sinfo);
			String natural = Util.mozillaOID2naturalOID(signatureAlgorithm.toOID().toString());						
        
			log.writeTrace(20, "Creando Signature");
			
			objSignature = getSignatureInstance(natural);
			
			// If this instance cannot take the certificate's public key, a software instance is
			// used for the rest of this verification.
			try{
				objSignature.initVerify(structCertificate.getCertificate().getPublicKey());
			}catch(Exception e){
				log.writeTrace(20, "Error en initVerify: " + e.getMessage());
				log.writeTrace(30, "Error en initVerify: " + TBSException.getStackTrace(e));
				log.writeTrace(20, "Forzamos la inicializacion con JCE Software");
				objSignature = getSignatureInstance(natural, true);
				objSignature.initVerify(structCertificate.getCertificate().getPublicKey());
				
			}

			try{
				SET atributos = Util.getAtributes(sinfo);
				// When authenticated attributes are present, only their encoding is fed to the
				// signature. In that case `in` is not read, so the content itself is not checked
				// here.
				if (atributos != null) {
					// Firma con atributos autenticados
			
					log.writeTrace(30, "Verificamos al firmante a partir de sus atributos autenticados!"); 
			
					// Codificar atributos...
					try { 
						ByteArrayOutputStream to = new ByteArrayOutputStream();
						// The attributes are encoded with the SET's own tag, not the implicit
						// context tag they carry inside SignerInfo. CMS signs this re-tagged form,
						// so any other tag would make valid signatures fail.
						atributos.BERencode(atributos.getTag(), to);
						byte[] atributosDER = to.toByteArray();  
						if (atributosDER == null) {
							log.writeTrace(10, "Firmante con atributos autenticados, los atributos no pudieron ser codificados");
							return -1;
						}
						
						// Actualizar firma con atributos autenticados
						objSignature.update(atributosDER);
								        
					} catch (Exception e) { 
						log.writeTrace(10, "Al verificar los atributos autenticados! "+e.getMessage());
						return -1; 
					}
            
				} else {
					// Firma detached, atributos no autenticados
					// La firma se verifica a partir de los datos que se proporcionan
					// separados.
					log.writeTrace(30, "Verificamos al firmante a partir de los datos separados: !");	
			        // A detached signature needs `in`. If `in` is null while the signature is not
			        // detached, the read below throws and the catch returns -1.
			        if (flagdetached && in == null) {
						// Error firma detached sin informaci\u00f3n adicional! 
						log.writeTrace(10, "PKCS7 detached sin datos separados! ");
						return -1; 
        			}
        
        			// Se completa la informaci\u00f3n de firma.
					//
					//Se obtiene la informacion necesaria para checkear las integridad de la firma
					int chunkSize = 128;
				    byte b[] = new byte[chunkSize];
				    int read;
				    do {
				      read = in.read(b);
				      if (read != -1) {
				    	  objSignature.update(b, 0, read);
				      }
				    } while (read!= -1);
				} 
    	
			} catch (Exception e) {
				log.writeTrace(10, "Excepci\u00f3n preparando la verificaci\u00f3n de una firma."+e.getMessage());	
				return -1;
			}

			byte [] encriptedDigest = null;
	        
			// Only these three SignerInfo classes are read. Any other sinfo type leaves the digest
			// null and gives -1.
			if (sinfo instanceof SignerInfo) {
				encriptedDigest = ((SignerInfo)sinfo).getEncryptedDigest();
			} else if (sinfo instanceof org.mozilla.jss.pkcs7.SignerInfo) {
				encriptedDigest = ((org.mozilla.jss.pkcs7.SignerInfo)sinfo).getEncryptedDigest();
			} else if (sinfo instanceof sun.security.pkcs.SignerInfo){
				encriptedDigest = ((sun.security.pkcs.SignerInfo)sinfo).getEncryptedDigest();
			}
			if (encriptedDigest == null) 
				return -1; 
			
			// Resolver
			if (objSignature.verify(encriptedDigest)) {
				resultado = 0;
			} else
				resultado = -1;

		} catch (InvalidKeyException e) {
			log.writeTrace(10, " " + e.getMessage());
			resultado = -1;
		} catch (NoSuchAlgorithmException e) {
			log.writeTrace(10, " " + e.getMessage());
			resultado = -1;
		} catch (SignatureException e) {
			log.writeTrace(10, " " + e.getMessage());
			resultado = -1;
		} catch(Throwable e) {
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
			log.writeTrace(30, " " + TBSException.getStackTrace(((Throwable) e)));
			resultado = -1;
		}

		return resultado;
	}
	
	/**
	 * Carga la clave privada asociada a la entrada del Keystore indicada.
	 * @param alias entrada del Keystore.
	 * @return clave privada
	 * @throws WSKeyStoreException si se cancela la operacion o falla la obtencion de la clave
	 */
	public Key cargaKey(String alias) throws WSKeyStoreException{
		
		log.writeTrace(20, "Entrando en cargaKey");
		
		// This local hides the field clave, so cargaKey never changes the key that cifraclave and
		// descifraclave share.
		Key clave = null;
		
		//Se hace por si se ha definido en el fichero de configuracion que se intente recuperar 
		//la clave privada con el password por omision
		
		if(isTryGetKeyWithDefaultPassword){
			try{
				clave = store.getKey(alias, null);

				return clave;
			}catch (Throwable t){
				
				log.writeTrace(20, "No se ha podido cargar Key con password por defecto (null): " + t.getMessage());
				
				try{
					clave = store.getKey(alias, "".toCharArray());

					return clave;
				}catch (Throwable t4){
					
					log.writeTrace(20, "No se ha podido cargar Key con password por defecto (\"\"): " + t4.getMessage());
					
					//Se intenta con el password del KeyStore
					//sin requerir al usuario la clave privada
					if(KSPassword != null){
						try{
							clave = store.getKey(alias, KSPassword.toCharArray());
		
							return clave;
						}catch (Throwable t5){
							
							log.writeTrace(20, "No se ha podido cargar Key con password por defecto " +
									"(Password del KeyStore): " + t5.getMessage());
							
						}
					}
				}
			}
		}
		
		// This is the second attempt without asking the user. On MAC_OS a fixed one-character
		// password is passed instead of null. A non-cancel UnrecoverableKeyException, a
		// KeyStoreException or a NoSuchAlgorithmException falls through to the prompt loop below.
		try{
			if(!Constants.getOS().equals("MAC_OS")){
				clave = store.getKey(alias, null);

			}else{
				clave = store.getKey(alias, "a".toCharArray());
			}
			
			return clave;

		}catch(UnrecoverableKeyException e){
			
			if (Util.isCanceledOperation(e.getMessage())){
				log.writeTrace(20, Util.OPERATION_CANCELED);
			
				throw new WSKeyStoreException(Util.OPERATION_CANCELED);
			}
			
		}catch (KeyStoreException e) {
			
		}catch (NoSuchAlgorithmException e) {
			
		}
		
		//Si no se logra obtener de esta forma la clave privada, se entramos en un bucle en el 
		//que cada dado se intentara obtener la clave con el password que el usuario introduzca
		
				
		while (true){
			
			// The loop ends only when getKey returns (a null key included), when the user cancels,
			// or when an UnrecoverableKeyException carries the LastWinError code tested below.
			// Every other failure is logged and the user is asked again.
			char[] password = WebSignerCore.objWebSignerUIServicesImplementation.getPasswordFromCallbackHandler(alias, "certificado");
			try{
				// A null password from the callback is treated as no password, with the same
				// MAC_OS rule as above.
				if (password != null){
					clave = store.getKey(alias,password);
				}else{
					if(!Constants.getOS().equalsIgnoreCase("MAC_OS")){
						clave = store.getKey(alias, null);
	
					}else{
						clave = store.getKey(alias, "a".toCharArray());
					}
				}
				
				return clave;
			}catch(UnrecoverableKeyException e){
				if (Util.isCanceledOperation(e.getMessage())){
					log.writeTrace(20, Util.OPERATION_CANCELED);
					
					throw new WSKeyStoreException(Util.OPERATION_CANCELED);
				}
				// This code stops the loop and is rethrown with its cause instead of prompting
				// again.
				if(e.getMessage() != null && e.getMessage().indexOf("LastWinError = 0x80090019") != -1){
					throw new WSKeyStoreException(e);
				}
				log.writeTrace(10, TBSException.getStackTrace(e));
			}catch (KeyStoreException e) {
				log.writeTrace(10, TBSException.getStackTrace(e));
			}catch (NoSuchAlgorithmException e) {
				log.writeTrace(10, TBSException.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Este metodo nos sirve para buscar el certificado de la AC en su cadena
	 * de certificados, primero entre los certificados del navegador y, si no se
	 * encuentra, entre los certificados de la firma.
	 * 
	 * @param structCertificate vector con los certificados del navegador.
	 * @param certTable vector con los certificados de la firma.
	 * @param cert Certificado correspondiente al que buscamos encontrar el certificado de la AC.
	 * @return boolean[] donde el indice 0 indica si se encontro la cadena y el indice 1 si es de confianza.
	 */
	private static boolean[] resolveCertChain(Vector structCertificate, Vector certTable, X509Certificate cert) {
		// Returns {found, trusted}. The issuer is matched only by DN string equality, first
		// against the browser vector and against the signature vector only when no browser entry
		// matched. Every entry is scanned, so with several matches the last one is used, while
		// trusted becomes true if any matching browser entry isCA. Elements of both vectors must
		// be CertificateStructureInfo.
		log.writeTrace(20, "Entrando en findCertChain");

		boolean[] arrayResult = new boolean[2];
		
		X509Certificate certFound = null;
		
		try {
			// Se regenera el certificado con la factoria X509
			//
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			// The certificate is parsed again with the default X.509 factory, so the comparisons
			// and verify use one certificate implementation whatever produced the input.
			ByteArrayInputStream is = new ByteArrayInputStream(cert.getEncoded());
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(is);

			boolean found = false;
			boolean loadedTrusted = false;
			
			// Intentamos buscar el certificado en el almac\u00e9n de certificados del navegador.
			for (int j=0;j<structCertificate.size();j++) {
				X509Certificate edCert = ((CertificateStructureInfo)structCertificate.elementAt(j)).getStructureCertificate().getCertificate();
				
				// Posible certificado emisor.
				X509Certificate edConvertedCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(edCert.getEncoded()));								
				
				if (x509cert.getIssuerDN().getName().equals(edConvertedCert.getSubjectDN().getName())) // Verificar DN
				{
					// Certificado emisor encontrado por DN.
					//
					certFound = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(edCert.getEncoded()));
					found = true;
					log.writeTrace(30,"Certificado encontrado en el navegador. Se mira si es CA de confianza: "+certFound.getSubjectDN());
					
					if (((CertificateStructureInfo)structCertificate.elementAt(j)).getStructureCertificate().isCA()){
						loadedTrusted = true;
						log.writeTrace(30,"CA de confianza");
					}
					
				}
			}
			if (!found){
				log.writeTrace(30,"No se encontr\u00f3 certificado en el navegador. Se busca en la firma.");
				
							
				for (int j=0;j<certTable.size();j++) {
					StructureCertificates certInfo = ((CertificateStructureInfo)certTable.elementAt(j)).getStructureCertificate();
					X509Certificate x509Cert = certInfo.getCertificate();
	
					// Posible certificado emisor.
					//
					X509Certificate possibleIssuer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509Cert.getEncoded()));								
					
					if (x509cert.getIssuerDN().getName().equals(possibleIssuer.getSubjectDN().getName())) // Verificar DN
					{
						// Certificado emisor encontrado por DN.
						//
						certFound = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509Cert.getEncoded()));
						found = true;
						log.writeTrace(30,"Encontrado en la firma: "+certFound.getSubjectDN());
					}
				}
			}
			
			// If the issuer's key does not verify this certificate, verify throws and the catch
			// below returns {false, false}.
			if (found) {
				
				// Verificar la firma del certificado con el emisor
				//
				x509cert.verify(certFound.getPublicKey());

				// Es emisor de si mismo...
				//
				if (certFound.getSubjectDN().getName().equals(certFound.getIssuerDN().getName())) {
					// A self-issued issuer ends the recursion once its own signature has been
					// checked.
					certFound.verify(certFound.getPublicKey());
					arrayResult[0] = found;
					arrayResult[1] = loadedTrusted;
					log.writeTrace(30,"Se encontr\u00f3 la CA ra\u00edz. Encontrada cadena de certificaci\u00f3n completa. ");
					return arrayResult;
				}
				
				arrayResult[0] = found;
				arrayResult[1] = loadedTrusted;
	
				// Se continua con la cadena del emisor.
				//
				boolean [] otherArrayResult = resolveCertChain(structCertificate, certTable, certFound);

				// Trust rule: trusted is true if the rest of the chain is found and trusted, false
				// if the rest is not found, and otherwise keeps this level's own value. For
				// example, a leaf issued by a browser CA entry whose own issuer is missing gives
				// {true, false}.
				if (otherArrayResult[0] && otherArrayResult[1]){
					arrayResult[1] = true;
					return arrayResult;
				}
				else if (!otherArrayResult[0])
					arrayResult[1] = false;

				return arrayResult;
			}
			else {
				arrayResult[0] = false;
				arrayResult[1] = false;
			}
		} catch(Throwable e) {
			arrayResult[0] = false;
			arrayResult[1] = false;
			log.writeTrace(10, " " + ((Throwable) e).getMessage());
		}

		return arrayResult;
	}
	
	/**
	 * finCertChain validando la lista de certificados tambien
	 * @param structCertificate Certificados del navegador
	 * @param certTable lista de certificados
	 * @param cert certificado a buscar
	 * @return true si la cadena de certificacion del certificado es de confianza
	 */
	public static boolean trustedCertChain(Vector structCertificate, Vector certTable, X509Certificate cert) {
		boolean[] arrayResult = resolveCertChain(structCertificate, certTable, cert);
		
		// Only the trust flag is returned, so a chain that was found but is not trusted also gives
		// false.
		return arrayResult[1];
	}
	
	
	/**
	 * finCertChain
	 * @param certTable vector con la informacion de los certificados.
	 * @param cert Certificado correspondiente al que buscamos encontrar el certificado de la AC.
	 * @return true si se encontro la cadena de certificacion.
	 */
	public static boolean findCertChain(Vector certTable, X509Certificate cert) {
		// certTable goes in the browser slot and null in the second slot. When no issuer is in
		// certTable, searching the null vector throws and the catch returns {false, false}, the
		// same answer as not found.
		boolean[] arrayResult = resolveCertChain(certTable, null, cert);
		return arrayResult[0];
	}
	
		

	/**
	 * Funcion para cifrar un password con una clave DESede generada al vuelo
	 * 
	 * @param pin PIN
	 * @return clave cifrada
	 * @throws Throwable excepcion generica
	 */
	protected String cifraclave(char[] pin) throws Throwable {
		log.writeTrace(20, "Entrando en cifraClave");
		KeyGenerator kgen = null;
	    kgen = KeyGenerator.getInstance("DESede");
	    kgen.init(168);
	    SecureRandom sr = new SecureRandom();
	    kgen.init(sr);
	    // This assigns the field clave, not a local, and descifraclave reads it back.
	    clave = kgen.generateKey();
	    Cipher aesCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
	    // DESede has an 8-byte block, so CBC needs an 8-byte IV. The IV is kept in
	    // objIvParameterSpec so descifraclave can use it.
	    byte ivbytes[] = new byte[8];
	    sr.nextBytes(ivbytes);
	    objIvParameterSpec = new IvParameterSpec(ivbytes);
	    aesCipher.init(Cipher.ENCRYPT_MODE,clave, objIvParameterSpec); 
	    // ISO-8859-1 maps every byte to one char and back unchanged, so the ciphertext survives
	    // the round trip through a String. PIN characters outside that charset are encoded as '?'
	    // before encryption. For example, a 5-character PIN gives 5 bytes, which PKCS5 pads to one
	    // 8-byte block, so the result is an 8-char string; an 8-character PIN gives 16.
	    return (new String(aesCipher.doFinal((new String(pin)).getBytes("ISO-8859-1")),"ISO-8859-1"));
	  }
	  
	/**
	 * Funcion para descifrar un password cifrado con cifraclave
	 * @param clave clave
	 * @return clave
	 * @throws Exception excepci\u00f3n
	 */
	protected char[] descifraclave(String clave) throws Exception{
		log.writeTrace(20, "Entrando en descifraClave");
		Cipher aesCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// This uses the key and IV fields that the last cifraclave call set on this same instance.
		// A later cifraclave replaces both, so text encrypted before that call no longer decrypts.
		// Before any cifraclave both fields are still null and there is no key to decrypt with.
		aesCipher.init(Cipher.DECRYPT_MODE,this.clave,objIvParameterSpec);
		return (new String(aesCipher.doFinal(clave.getBytes("ISO-8859-1")),"ISO-8859-1")).toCharArray();
	}

	/**
	 * al\u00f1ade el proveedor 
	 * @param objProviderInfo proveedor a a\u00f1adir
	 */
	protected void addProvider(ProviderInfo objProviderInfo) {
		// This appends to whichever set the current call created last. The field is null until a
		// decrypt-related call creates a set, and calling this before then throws
		// NullPointerException.
		objProviderInfoSet.getArrayList().add(objProviderInfo);
	}

	/**
	 * M\u00e9todo que retorna true si se necesita cargar un certificado y false si 
	 * no se necesita cargar.
	 * @param structCertificate objeto informacion certificado
	 * @return	true si necesita cargar y false si no necesita cargar.
	 */
	protected boolean needCertLoad(StructureCertificates structCertificate){
		// Certificates are matched by their full DER encoding, compared as Base64. A matching
		// entry that has a private key means no load is needed. A matching entry without one is
		// removed from the vector so the caller loads it again. No match, or a
		// CertificateException, gives true. Elements of the field vector must be
		// StructureCertificates here.
		boolean neeLoad = true;

		//	Informacion certificado
		X509Certificate cert = structCertificate.getCertificate(); 
		
		try {
			// Se regenera el certificado con la factoria X509
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate x509cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

			for (int j=0;j<this.structCertificate.size();j++) {
				StructureCertificates edCert = (StructureCertificates)this.structCertificate.get(j);
				X509Certificate x509AuxCert = edCert.getCertificate();

				X509Certificate x509AuxConvertedCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(x509AuxCert.getEncoded()));								

				try {
					// Convertir array de bytes a BASE64 y compararlos
					if ((BASE64Encoder.encode(x509AuxConvertedCert.getEncoded())).equals(BASE64Encoder.encode(x509cert.getEncoded()))){
						if(edCert.isPrivate()){
							neeLoad = false;
						}else{
							this.structCertificate.remove(j);
							neeLoad = true;
						}
						
					}
				} catch (CertificateEncodingException e) {									
					continue;
				}
			}
		} catch (CertificateException e) {
		}

		return neeLoad;
	}
	/**
	 * M\u00e9todo que retorna true si un certificado esta cargado en el array de certificados instalados y false si no esta cargado.
	 * @param structCertificate objeto informacion certificado
	 * @return	true si esta cargado y false si no esta cargado.
	 */
	protected boolean isLoaded(StructureCertificates structCertificate){
		// This uses the same DER comparison without re-parsing and stops at the first match.
		// Entries that fail to encode are skipped.
		boolean neeLoad = false;

		//	Informacion certificado
		X509Certificate cert = structCertificate.getCertificate(); 		

		for (int j=0;j<this.structCertificate.size();j++) {
			StructureCertificates edCert = (StructureCertificates)this.structCertificate.get(j);
			X509Certificate x509AuxCert = edCert.getCertificate();

			try {
				// Convertir array de bytes a BASE64 y compararlos
				if ((BASE64Encoder.encode(x509AuxCert.getEncoded())).equals(BASE64Encoder.encode(cert.getEncoded()))){
					neeLoad = true;
					break;
				}
			} catch (CertificateEncodingException e) {									
				continue;
			}
		}
		return neeLoad;
	}
	/**
	* Sobrecarga de copyFile
	* @param from_s path from
	* @param to_s path to
	 */
	public static void copyFile(String from_s, String to_s) {
		
		// An IOException is logged and swallowed here, so callers cannot tell that a copy failed.
		File from = new File(from_s);
		File to = new File(to_s);
		try {
			copyFile(from, to);
			
		} catch (IOException e) {
			log.writeTrace(10, "Error copiando " + from_s +
					" a " + to_s);
		}
		
	}
	
	/**
	* Copia un fichero de una ubicacion a otra ubicacion, si el destino no existe
	* @param from fichero origen
	* @param to fichero destino
	* @throws IOException error de copia
	 */
	public static void copyFile(File from, File to) throws IOException {
		
		
		try {
			// This never overwrites: if the target exists the method returns at once, even if the
			// target differs from the source.
			if(to.exists()){
				return;
			}
			
			FileChannel source = new FileInputStream(from).getChannel();
		    FileChannel destination = new FileOutputStream(to).getChannel();
		    try {
		    	source.transferTo(0, source.size(), destination);
		    } catch (IOException e) {
				throw e;
			}
		    finally {
		        if(source != null) {
		            source.close();
		        }
		        if(destination != null) {
		            destination.close();
		        }
		    }
			
		} catch (IOException e) {
			log.writeTrace(10, "Error copiando " + from +
					" a " + to);
			throw e;
		}
		
	}
}
