package com.quarenia.asf.websigner64.bl.util.iface.cipher.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7CipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.pkcs7.EnvelopedData;

import java.util.Vector;

import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * Interfaz para metodos de cifra de datos binarios en formato PKCS7.
 */

public interface PKCS7CipherIface {

	/**
	 * Cifra los datos en PKCS7
	 * @param wSPKCS7CipherInfo
	 * @param certs
	 * @param cipherAlg
	 * @param key
	 * @param data
	 * @return
	 * @throws Throwable
	 */
	byte[] cipher_dataPKCS7 (WSPKCS7CipherInfo wSPKCS7CipherInfo, StructureCertificates[] certs, AlgorithmID cipherAlg, SecretKey key, byte[] data) throws Throwable;
	
	
	/**
	 * Obtiene los datos de los datos PKCS7
	 * @param infoDecryptData
	 * @param dataContent
	 * @return
	 */
	Vector decryptDataLevelPKCS7(WSDecryptInfo infoDecryptData, EnvelopedData dataContent);
 
}
