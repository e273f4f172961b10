package com.quarenia.asf.websigner64.bl.util.iface.cipher.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSCMSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.pkix.cms.EnvelopedData;

import java.util.Vector;

import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;

/**
 * Interfaz para las operaciones de cifra y decifra de datos binarios en CMS.
 */


public interface CMSCipherIface {
	
	/**
	 * Cifra CMS
	 * @param wSCMSCipherInfo
	 * @param certs
	 * @param cipherAlg
	 * @param key
	 * @param data
	 * @return
	 * @throws Throwable
	 */
	byte[] cipher_dataCMS (WSCMSCipherInfo wSCMSCipherInfo, StructureCertificates[] certs, AlgorithmID cipherAlg, SecretKey key, byte[] data) throws Throwable;
	
	/**
	 * Decifra CMS
	 * @param infoDecryptData
	 * @param dataContent
	 * @return
	 */
	Vector decryptDataLevelCMS(WSDecryptInfo infoDecryptData, EnvelopedData dataContent);
  
}
