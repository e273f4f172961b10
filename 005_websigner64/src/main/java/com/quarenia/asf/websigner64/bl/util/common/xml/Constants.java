package com.quarenia.asf.websigner64.bl.util.common.xml;

/**
 * Codes are unique only within one group: operations, algorithm types, formats and algorithms each
 * restart their numbering, so a value means nothing without knowing its group.
 */
public class Constants {
	public static final long SIGNATURE_OPERATION		=  1; 
	public static final long ENCRYPTION_OPERATION 		= 2;
	public static final long SIGNATURE_VERIFICATION_OPERATION = 3;
	public static final long DECRYPTION_OPERATION = 4;
	
	/**
	 * Tipo de algoritmo para la criptografía
	 */
	public static final long ASYMMETRIC_ALGORITHM = 1;
	public static final long SYMMETRIC_ALGORITHM = 2;
	public static final long DIGEST_ALGORITHM = 3;
	public static final long WRAP_ALGORITHM = 4;
	public static final long KEYAGREEMENT_ALGORITHM = 5;
	public static final long ESDH_ALGORITHM = 12;
	

	/**
	 * Listado de algoritmos de DIGEST soportandos
	 */
	public static final long SHA_DIGEST_ALGORITHM = 1;
	public static final long MD5_DIGEST_ALGORITHM = 2;
	public static final long SHA256_DIGEST_ALGORITHM = 15;
	public static final long SHA512_DIGEST_ALGORITHM = 16;


	// Listado de algoritmos simetricos soportados
	public static final long DES_SYMMETRIC_ALGORITHM = 3;
	public static final long TRIPLE_DES_SYMMETRIC_ALGORITHM = 4;
	public static final long AES_SYMMETRIC_ALGORITHM = 5;
	/**
	 * Same value as AES_SYMMETRIC_ALGORITHM, so once stored as a number the two cannot be told
	 * apart.
	 */
	public static final long AES128_SYMMETRIC_ALGORITHM = 5;
	public static final long IDEA_SYMMETRIC_ALGORITHM = 6;
	public static final long RC2_SYMMETRIC_ALGORITHM = 13;
	public static final long AES256_SYMMETRIC_ALGORITHM = 14;
	public static final long AES192_SYMMETRIC_ALGORITHM = 17;
	
	
	// Listado de algoritmos asimetricos soportados
	public static final long RSA_ASYMMETRIC_ALGORITHM = 7;
	public static final long DSA_ASYMMETRIC_ALGORITHM = 8;
	
	public static final long DIFFIE_HELLMAN_ALGORITHM = 9;

	/**
	 * Shares 16 with SHA512_DIGEST_ALGORITHM, so the algorithm type has to be checked before this
	 * code is read.
	 */
	public static final long RSAOAEP_ASYMMETRIC_ALGORITHM = 16;
	
	public static final long CMS_RC2_WRAP = 10;
	
	public static final long CMS_3DES_WRAP = 11;
	
	/**
	 * Listado de formatos soportados a nivel de integracion
	 */
	public static final long PKCS7_FORMAT = 1;
	public static final long XMLDSIG_FORMAT = 2;
	public static final long CMS_FORMAT = 3;
	public static final long SMIME_FORMAT = 4;
	public static final long XADES_FORMAT = 5;
	public static final long XMLENC_FORMAT = 6;
	public static final long CADES_FORMAT = 7;
	public static final long PDF_FORMAT = 8;
	public static final long XADES_1_3_2_FORMAT = 10;
	
	
	
	/**
	 * Listado de tipo de Hardware permitidos para encapsular las claves privadas
	 */
	public static final String HARDWARE_PROVIDERS [] = {"nCipherKM"};
	
	
	// opciones para el campo incluir en el P10
	public static final int NOT_INCLUDE_CERTS = 0;
	/**
	 * These are int, unlike the long codes above.
	 */
	public static final int INCLUDE_SIGNING_CERT = 1;
	public static final int INCLUDE_FULL_PATH = 2;


	// constantes para generacion de P12
	public static final int FORMAT_ALL = 0;
	public static final int FORMAT_PEM = 1;
	public static final int FORMAT_DER = 2;


	// Namespace de XMLDsig
	public static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	// Namespace de XAdES
	public static final String XADES_NS = "http://uri.etsi.org/01903/v1.2.2#";
}
