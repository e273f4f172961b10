package com.quarenia.asf.websigner64.bl.util.iface.cipher.xml;

import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.crypto.SecretKey;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

/**
 * Interfaz con los metodos para cifrar un datos binarios en formato XMLEnc.
 */

public interface XMLCipherIface {


	/**
	 * Cifra un dato binario en formato de datos XMLEnc.
	 * @param wSXMLDSigCipherInfo
	 * @param certs
	 * @param cipherAlg
	 * @return
	 * @throws Throwable
	 */
	byte[] cipher_dataXMLEnc (WSXMLCipherInfo wSXMLDSigCipherInfo, StructureCertificates[] certs, AlgorithmID cipherAlg) throws Throwable;



	/**
	 * Decifra una estructura en formato XMLEnc
	 * @param infoDecryptData datos asociado con el dato cifrado
	 * @param parameters
	 * @return un Vector con los datos descifrados
	 */
	Vector decryptDataLevelXMLEnc(WSDecryptInfo infoDecryptData, byte[] parameters);
	
	
	/**
	 * Cifra un dato binario a formado XMLenc, en el que los datos originales se cifran con una clave en algoritmo simetrica.
	 * @param wSXMLDSigCipherInfo
	 * @param fileIn
	 * @param fileOut
	 * @param certs
	 * @param cipherAlg
	 * @param key
	 * @param data2
	 * @throws Throwable
	 */
	void cipher_dataXMLEnc (WSXMLCipherInfo wSXMLDSigCipherInfo, FileInputStream fileIn, FileOutputStream fileOut, StructureCertificates[] certs, AlgorithmID cipherAlg, SecretKey key, byte[] data2) throws Throwable;
	
	/**
	 * Cifra un dato binario a formado XMLEnc, en el que los datos originales se cifran con una clave en algoritmo simetrica.
	 * @param wSXMLDSigCipherInfo
	 * @param fileIn
	 * @param fileOut
	 * @param certs
	 * @param cipherAlg
	 * @param key
	 * @param data2
	 * @param includeCerts
	 * @throws Throwable
	 */
	void cipher_dataXMLEnc (WSXMLCipherInfo wSXMLDSigCipherInfo, InputStream fileIn, OutputStream fileOut, StructureCertificates[] certs, AlgorithmID cipherAlg, SecretKey key, byte[] data2, boolean includeCerts) throws Throwable;		
	

	/**
	 * Decifra un dato binario en formato XMLEnc con dato original cifrado con la clave.
	 * @param infoDecryptData
	 * @param fileIn
	 * @param fileOut
	 * @throws Throwable
	 */
	void decryptDataLevelXMLEnc(WSDecryptInfo infoDecryptData, FileInputStream fileIn, FileOutputStream fileOut) throws Throwable;
	
}
