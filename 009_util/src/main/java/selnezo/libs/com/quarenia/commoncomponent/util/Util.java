package selnezo.libs.com.quarenia.commoncomponent.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import selnezo.libs.com.quarenia.commoncomponent.CommonComponent;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ParamsVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.VerificationCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.comparators.SignatureStampInfoComparatorByDate;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.support.IssuingDistributionPoint;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.SingleResponse;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509NameTokenizer;

/**
 * Utilidadas propias del módulo
 */
public class Util {
    /**
     * Log del Sistema
     */
    private static Log log = UtilLogs.getLog(Util.class);
    
    /**
     * Conjunto de Proveedores criptograficos
     */
    private static ProviderInfoSet providers = null;
    
    /**
     * Archivo de Properties para extraer los mensajes
     */
    private static ResourceBundle resourceBundle = null;

    /**
	 * Decodifica una <code>CRL</code> desde su representación Base64
	 * @param crlString String con la <code>CRL</code> en Base64
	 * @param providers Conjunto de proveedores a utilizar
	 * @return <code>CRL</code> decodificada. Si la decodificación no tuvo éxito el resultado es null.
	 */
    public static X509CRL decodificaCRL(String crlString, ProviderInfoSet providers) {
    	log.writeTrace(20, "Entrando en decodificaCRL(CRLString, providers)");
		try {
			// Only a string starting exactly with "-----BEGIN " is taken as PEM. Anything else,
			// including PEM preceded by whitespace, is wrapped in CRL armor as raw Base64.
			if (crlString.indexOf("-----BEGIN ") != 0) { // La crl está en base64
				StringBuffer stb = new StringBuffer(128 + crlString.length());
				stb.append("-----BEGIN X509 CRL-----\n");
				stb.append(crlString);
				stb.append("\n-----END X509 CRL-----\n");
				crlString = stb.toString();
			}
			// ISO-8859-1 maps each char to one byte, which keeps Base64 and PEM text unchanged.
			InputStream is = new ByteArrayInputStream(crlString.getBytes("ISO-8859-1"));
			CertificateFactory cf;
			// With a provider set, the factory is taken from it. Without one, the TBS crypto
			// provider is looked up by name.
			if (providers != null){ 
				cf = (CertificateFactory)selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.getInstance(Class.forName("java.security.cert.CertificateFactory"), "X.509", providers);
			} else { 
				cf = CertificateFactory.getInstance("X.509", selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.locateTbsCryptoProviderName());
			}
			log.writeTrace(20, "Saliendo de decodificaCRL(CRLString, providers)");
			return (X509CRL)cf.generateCRL(is);
		} catch (Throwable cre) {
			log.writeTrace(10, "Error decodificando: " + TBSException.getStackTrace(cre));
			log.writeTrace(20, "Saliendo de decodificaCRL(CRLString, providers) con error");
			return null;
		}
	}
    
	/**
	 * Decodifica un objeto X509Certificate desde su representación Base64
	 * @param certString Objeto a decodificar
	 * @param providers Conjunto de proveedores a utilizar
	 * @return Certificado decodificado. Si la decodificación no tuvo éxito el resultado es null.
	 */
	public static X509Certificate decodificaCert(String certString, ProviderInfoSet providers) {
    	log.writeTrace(20, "Entrando en decodificaCert(certString, providers)");
		try {
			// Only input starting exactly with the CERTIFICATE header is passed through as is. All
			// other input gets certificate armor added around it.
			if (certString.indexOf("-----BEGIN CERTIFICATE-----") != 0) { // el certificado está en base64
				StringBuffer stb = new StringBuffer(128 + certString.length());
				stb.append("-----BEGIN CERTIFICATE-----\n");
				stb.append(certString);
				stb.append("\n-----END CERTIFICATE-----\n");
				certString = stb.toString();
			}
			InputStream is = new ByteArrayInputStream(certString.getBytes("iso-8859-1"));
			CertificateFactory cf;
			if (providers != null){ 
				cf = (CertificateFactory)selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.getInstance(Class.forName("java.security.cert.CertificateFactory"), "X.509", providers);
			} else { 
				cf = CertificateFactory.getInstance("X.509", selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.locateTbsCryptoProviderName());
			}
			log.writeTrace(20, "Saliendo de decodificaCert(certString, providers)");
			return (X509Certificate)cf.generateCertificate(is);
		} catch (Throwable cre) {
			log.writeTrace(10, "Error decodificando: " + TBSException.getStackTrace(cre));
			log.writeTrace(20, "Saliendo de decodificaCert(certString, providers) con error");
			return null;
		}
	}
	
	
	/**
	 * Método que verifica si la url introducida en el parametro entrada es vulnerable o no mediante la comprobación
	 * del protocolo 
	 * @param properties Properties de la Configuración
	 * @param entrada URL de entrada
	 * @return <code>true</code> si el protocolo de la url esta en la lista configurada. <code>false</code> en caso contrario.
	 */
	public static boolean checkUrlVulnerability(Properties properties,String entrada){
		
		URL url = null;
		String protocolos  = CommonUtilProperties.getPropertyAsString(properties,"selnezo.libs.com.quarenia.commoncomponent.secure.protocols");
		String[] listaProtocolos = protocolos.split(",");
		try {
			url = new URL(entrada);
		
			for(int i = 0; i < listaProtocolos.length; i++){
			
				// The URL's protocol is upper-cased but the configured entries are not, so they
				// only match if they are written in upper case with no spaces around the commas.
				if(url.getProtocol().toUpperCase().equals(listaProtocolos[i])){
					return true;
				}
			}
			return false;
		} catch (MalformedURLException e) {
			return false;
		}
		
		
	}
	
	/**
	 * Compara dos arrays de bytes bloque a bloque 
	 * @param parte1 A comparar con el parte2
	 * @param parte2 A comparar con el parte1
	 * @return <code>true</code> si son iguales, <code>false</code> en caso contrario
	 */
	public static boolean equalsBlock(byte[] parte1, byte[] parte2) {
		if (parte1.length != parte2.length) return false;
		else {
			// Arrays of different length are never equal. Null arrays throw.
			return equalsBlock(parte1, 0, parte2, 0, parte1.length);
		}
	}

	/**
	 * Compara dos bloques de parte1 y parte2 bloque a bloque
	 * @param parte1 A comparar con el parte2
	 * @param offsetOrigenParte1 desde donde empieza el bloque a comparar
	 * @param parte2 A comparar con el parte1
	 * @param offsetOrigenParte2 desde donde empieza el bloque a comparar
	 * @param lenAComparar longitud del bloque a comprar en el particular
	 * @return <code>true</code> si son iguales, <code>false</code> en caso contrario
	 */
	public static boolean equalsBlock(byte[] parte1, int offsetOrigenParte1, byte[] parte2, int offsetOrigenParte2, int lenAComparar) {
		// The caller must keep both ranges inside their arrays; an out-of-range offset or length
		// throws ArrayIndexOutOfBoundsException.
		for (int u=0;u<lenAComparar;u++) {
			if (parte1[offsetOrigenParte1+u] != parte2[offsetOrigenParte2+u]) return false;
		}
		return true;
	}

	/**
	 * Concatena los bytes de los dos arrays
	 * @param primerArrayBytes Primer <code>byte[]</code> a concatenar
	 * @param segundoArrayBytes Segundo <code>byte[]</code> a concatenar
	 * @return <code>byte[]</code> concatenado
	 */	
	public static byte[] concatBlock(byte[] primerArrayBytes, byte[] segundoArrayBytes) {
		// When one side is null, the other array itself is returned, not a fresh array, so later
		// writes to it show through. Both null gives null.
		if (primerArrayBytes == null && segundoArrayBytes == null) {
			return null;
		} else if (primerArrayBytes == null) {
			return segundoArrayBytes;
		} else if (segundoArrayBytes == null) {
			return primerArrayBytes;
		} else {
			// Example: {1,2} and {3} give {1,2,3}.
			byte[] nuevo=new byte[primerArrayBytes.length + segundoArrayBytes.length];
			System.arraycopy(primerArrayBytes,0,nuevo,0,primerArrayBytes.length);
			System.arraycopy(segundoArrayBytes,0,nuevo,primerArrayBytes.length,segundoArrayBytes.length);
			return nuevo;
		}
	}
	
	/**
	 * Concatena una lista de arrays de <code>byte</code> en un único array
	 * @param arrays Array de arrays
	 * @return <code>byte[]</code> con los contenidos de todos los arrays
	 */
	public static byte[] concatBlock(byte[][] arrays) {
		// A null element throws. An empty outer array gives a zero-length result.
		int total = 0;
		for (int i = 0; i < arrays.length; i++) {
			total += arrays[i].length;
		}
		byte[] dest = new byte[total];
		int index = 0;
		for (int i = 0; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, dest, index, arrays[i].length);
			index += arrays[i].length;
		}
		return dest;
	}	
	
	/**
	 * Antepone un caracter CR (0x0D) a todos los caracteres LF (0x0A) que tenga un String
	 * Ej.pasar \n por \r\n
	 * @param so String original
	 * @return <code>byte[]</code> con el String con los cambios de la descripcion sobre byte[]
	 * @throws Exception En caso de que algo no vaya bien Ej. Out of Memory
	 */
	public static byte[] addCRsPrecedingToLFs(String so) throws Exception {
		// The String is turned into bytes with the platform default charset, so the output bytes
		// depend on the JVM's encoding for any non-ASCII text.
		byte[] strOriginal = so.getBytes();
		
		// Cuento el numero de caracteres LF que no van precedidos de un CR
		int numLFs = 0;
		// Only LFs without a CR right before them are counted, so the array below is exactly as
		// long as the output. Example: "a\nb\r\nc" counts 1 and gives a 7-byte result.
		for (int i = 0; i < strOriginal.length; i++) {
			if (strOriginal[i] == 0x0A && (i == 0 || strOriginal[i - 1] != 0x0D)) numLFs++;
		}
		// Si hay Lfs => creo un array que tenga tantas posiciones extra como
		// caracteres LFs hayan
		// Si no hay LFs => creo un array con el mismo numero de posiciones que
		// la cadena original

		byte[] strConCRPrecedentesEnLFs = new byte[strOriginal.length + numLFs];
		if (numLFs > 0) {
			// Si hay Lfs => copio el fichero cortado por \n
			int offsetDestino = 0;
			for (int i = 0; i < strOriginal.length; i++) {

				if (strOriginal[i] == 0x0A) {
					// si encuentra un caracter LF => lo incluyo precedido de un
					// CR
					if (i == 0 || strOriginal[i - 1] != 0x0D) { // es el primero
																// o el anterior
																// no es un CR
																// => hay que
																// meter un
																// caracter CR
																// antes del LF
						strConCRPrecedentesEnLFs[offsetDestino] = 0x0D;
						offsetDestino++;
					}
				}
				// The input byte is always copied, whether or not a CR was written before it.
				strConCRPrecedentesEnLFs[offsetDestino] = strOriginal[i];
				offsetDestino++;
			}

		} else {
			// Si no hay LFs => copio la cadena original
			System.arraycopy(strOriginal, 0, strConCRPrecedentesEnLFs, 0, strConCRPrecedentesEnLFs.length);
		}
		return strConCRPrecedentesEnLFs;
	}

	
	/**
	 * Antepone un caracter 0x0D (CR) a todos los caracteres 0x0A (LF) que tenga el fichero mime
	 * y elimina los caracteres nulos del resultado
	 * Ej.pasar \n por \r\n
	 * @param abMimeDataToCheck Contenido del documento a verificar
	 * @return <code>byte[]</code> idem anterior
	 * @throws Exception En caso de que algo no vaya bien Ej. Out of Memory
	 */
	public static byte[] addCRsPrecedingToLFs(byte[] abMimeDataToCheck) throws Exception {
		// Cuento el numero de caracteres LF
		int numLFs = 0;
		// Every LF is counted here, even one already preceded by a CR, so the array below gets a
		// spare byte for each such pair. No CR is written for those LFs, so the spare bytes stay
		// zero at the end of the array, and the NUL-removal step below is what cuts them off.
		// Example: "a\r\nb" (4 bytes) gets a 5-byte array, 4 bytes are written, and the trailing 0
		// is dropped, giving 4 bytes.
		for (int i = 0; i < abMimeDataToCheck.length; i++) {
			if (abMimeDataToCheck[i] == 0x0A)
				numLFs++; // si encuentra un caracter LF
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) LFs = " + numLFs);

		// cuento los CRs
		int numCRs = 0;
		for (int i = 0; i < abMimeDataToCheck.length; i++) {
			if (abMimeDataToCheck[i] == 0x0D)
				numCRs++; // si encuentra un caracter CR
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) CRs = " + numCRs);

		// cuento los Nulos
		int numNULLs = 0;
		for (int i = 0; i < abMimeDataToCheck.length; i++) {
			if (abMimeDataToCheck[i] == 0x00)
				numNULLs++; // si encuentra un caracter NULL
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) NULLs = " + numNULLs);

		// Si hay Lfs => creo un array que tenga tantas posiciones extra como
		// caracteres LFs hayan
		// Si no hay LFs => creo un array con el mismo numero de posiciones que
		// el original

		byte[] abMimeDataToCheckWithCRs = new byte[abMimeDataToCheck.length + numLFs];
		if (numLFs > 0) {
			// Si hay Lfs => copio el fichero cortado por \n
			int offsetDestino = 0;
			for (int i = 0; i < abMimeDataToCheck.length; i++) {

				if (abMimeDataToCheck[i] == 0x0A) {
					// si encuentra un caracter LF => lo incluyo precedido de un
					// CR
					if (i == 0 || abMimeDataToCheck[i - 1] != 0x0D) { // es el
																		// primero
																		// o el
																		// anterior
																		// no
																		// es
																		// un CR
																		// =>
																		// hay
																		// que
																		// meter
																		// un
																		// caracter
																		// CR
																		// antes
																		// del
																		// LF
						abMimeDataToCheckWithCRs[offsetDestino] = 0x0D;
						offsetDestino++;
					}
				}
				abMimeDataToCheckWithCRs[offsetDestino] = abMimeDataToCheck[i];
				offsetDestino++;
			}

		} else {
			// Si no hay LFs => copio la cadena original
			System.arraycopy(abMimeDataToCheck, 0, abMimeDataToCheckWithCRs, 0, abMimeDataToCheckWithCRs.length);
		}

		// Cuento el numero de caracteres NULL tras añadir los CRs
		int numNULLsConCRs = 0;
		for (int i = 0; i < abMimeDataToCheckWithCRs.length; i++) {
			if (abMimeDataToCheckWithCRs[i] == 0x00)
				numNULLsConCRs++; // si encuentra un caracter NULL
		}
		log.writeTrace(30, "(abMimeDataToCheckWithCRs) NULLs = " + numNULLsConCRs);

		abMimeDataToCheck = new byte[abMimeDataToCheckWithCRs.length - numNULLsConCRs];
		if (numNULLsConCRs > 0) {
			// Se eliminan los caracteres nulos
			log.writeTrace(30, "Elimino NULLs sobre (abMimeDataToCheckWithCRsCtrlNulls)");
			int offsetDestino = 0;
			for (int u = 0; u < abMimeDataToCheckWithCRs.length; u++) {

				if (abMimeDataToCheckWithCRs[u] != 0x00) {
					abMimeDataToCheck[offsetDestino] = abMimeDataToCheckWithCRs[u];
					offsetDestino++;
				}
			}

			// miro si hay nulos
			int hayNulls = 0;
			for (int i = 0; i < abMimeDataToCheck.length; i++) {
				if (abMimeDataToCheck[i] == 0x00)
					hayNulls++; // si encuentra un caracter NULL
			}
			log.writeTrace(30, "(abMimeDataToCheckWithCRsCtrlNulls) Numero NULLs = " + hayNulls);

			// Comprobación de la cantidad de LF
			int hayLfs = 0;
			for (int i = 0; i < abMimeDataToCheck.length; i++) {
				if (abMimeDataToCheck[i] == 10)
					hayLfs++;
			}
			log.writeTrace(30, "(abMimeDataToCheckWithCRsCtrlNulls) Numero LFs = " + hayLfs);

			// Comprobación de la cantidad de CR
			int hayCRs = 0;
			for (int i = 0; i < abMimeDataToCheck.length; i++) {
				if (abMimeDataToCheck[i] == 13)
					hayCRs++;
			}
			log.writeTrace(30, "(abMimeDataToCheckWithCRsCtrlNulls) Numero CRs = " + hayCRs);
		} else {
			// si no hay nulos => me copio el array tal cual
			log.writeTrace(30, "No existe el caracter nul, genero el array de salida");
			System.arraycopy(abMimeDataToCheckWithCRs, 0, abMimeDataToCheck, 0, abMimeDataToCheck.length);
		}

		return abMimeDataToCheck;
	}


	/**
	 * Elimina todos los CR y LF de un array de bytes
	 * @param abMimeDataToCheck Contenido del documento a verificar
	 * @return <code>byte[]</code> idem 
	 */
	public static byte[] removeAllCRsAndLFs(byte[] abMimeDataToCheck) {
		log.writeTrace(30, "removeAllCRsAndLFs()");

		// contar cuantos caracteres hay que eliminar
		int charsToRemove = 0;
		for (int i = 0; i < abMimeDataToCheck.length; i++) {
			if (abMimeDataToCheck[i] == 0x0D || abMimeDataToCheck[i] == 0x0A) {
				charsToRemove++;
			}
		}
		// The output length drops by one for each CR and LF, so an input made only of line breaks
		// gives an empty array.
		byte[] aInput = new byte[abMimeDataToCheck.length - charsToRemove];

		if (charsToRemove > 0) {
			// alguno encontrado => copio el fichero cortado por CRs y Lfs
			int i = 0;
			int j = 0;
			// j is the write position in the output. For a CR or LF it is decremented and then
			// incremented, so it stays put and the next kept byte overwrites nothing. Example:
			// "a\r\nb" gives aInput[0]='a' and aInput[1]='b', so the result is "ab".
			while (i < abMimeDataToCheck.length) {
				if (abMimeDataToCheck[i] == 0x0D || abMimeDataToCheck[i] == 0x0A) {
					j--;
					log.writeTrace(30, "****** Encontrado CR o LF en [" + i + "]");
				} else {
					aInput[j] = abMimeDataToCheck[i];
				}
				i++;
				j++;
			}
		} else {
			System.arraycopy(abMimeDataToCheck, 0, aInput, 0, aInput.length);
		}
		log.writeTrace(30, "Saliendo de removeAllCRsAndLFs()");
		return aInput;
	}

	
	/**
	 * Método utilitario que retorna un código aleatorio
	 * @return Retorna un código aleatorio
	 * 
	 */
	public static int getRandomInt(){
        SecureRandom sr=new SecureRandom();
        return  Math.abs(sr.nextInt());	
	}

	public static String toString(byte[] b, int offset, int len, String separator) {
		// -1 for offset or len is a sentinel that gives null.
		if (b == null || offset == -1 || len == -1)
			return null;
		// len is clipped to the end of the array. Example: length 4, offset 2, len 5 gives len 2.
		if (b.length < offset + len)
			len = b.length - offset;
		StringBuffer sb = new StringBuffer(2 * len);
		boolean primera = true;
		for (int i = 0; i < len; i++) {
			if (primera)
				primera = false;
			else
				sb.append(separator);
			sb.append(toString(b[offset + i]));
		}
		return sb.toString();
	}
	public static String toString(byte[] b, int offset, int len) {
		return toString(b, offset, len, ":");
	}
	public static String toString(byte[] b) {
		return toString(b, 0, b.length);
	}
	public static String toString(byte b) {
		StringBuffer sb = new StringBuffer(2);
		// The mask is applied after promotion to int, so a negative byte gives two digits.
		// Example: (byte)0xA5 gives "A5". 65 is 'A' and 48 is '0', so digits above 9 are upper
		// case.
		int bAux = (b & 0xF0) >> 4; // me quedo con el nibble superior
		sb.append(new Character((char) ((bAux > 9) ? (65 + bAux - 10) : (48 + bAux))));
		bAux = b & 0x0F; // me quedo con el nibble inferior
		sb.append(new Character((char) ((bAux > 9) ? (65 + bAux - 10) : (48 + bAux))));
		return sb.toString();
	}
	/**
	 * Traduce los codigos de error generados por la verificacion de Signature Server a los
	 * codigos de error existentes
	 * @param result Resultado de la verificacion de la firma
	 * @return int resultado tranducido
	 */
	public static int translateVerifyResult(int result) {
		// Every known code maps to itself except 27, which becomes 2. Codes not listed are
		// returned unchanged.
		int resultAux = 0;

		// Se traducen los codigos de error
		if (result == -2) {
			resultAux = -2;
		} else if (result == -1) {
			// la firma no pudo ser verificada
			resultAux = -1;
		} else if (result == 0) {
			// la firma es valida
			resultAux = 0;
		} else if (result == 24) {
			// la fecha de firma no se considera valida
			resultAux = 24;
		} else if (result == 1) {
			// la firma no es valida
			resultAux = 1;
		} else if (result == 2) {
			// el certificado con que se firmó esta caducado
			resultAux = 2;
		} else if (result == 3) {
			// la firma ha sido realizada con un certificado que no es de
			// confianza
			resultAux = 3;
		} else if (result == 4) {
			// la firma ha sido realizada con un certificado que esta revocado
			resultAux = 4;
		} else if (result == 5) {
			// el certificado no ha podido ser verificado
			resultAux = 5;
		}
		else if (result == 7) {
			// error en el uso de una clave contenida en un certificado
			resultAux = 7;
		} else if (result == 8) {
			// error por algoritmo no definido
			resultAux = 8;
		} else if (result == 9) {
			// error por algoritmo no valido
			resultAux = 9;
		} else if (result == 2) {
			resultAux = 2;
		} else if (result == 27) {
			// periodo de validez del certificado no valido => certificado caducado
			resultAux = 2;
		} else if (result == 3) {
			resultAux = 3;
		} else if (result == 4) {
			resultAux = 4;
		} else if (result == 5) {
			resultAux = 5;
		} else {
			// Resultado desconocido, se devuelve tal cual
			resultAux = result;
		}

		return resultAux;
	}
	
	/**
	 * Obtiene la fecha de caducidad del sello a partir del primer certificado de la cadena de la TSA
	 * que no es de una autoridad de certificación
	 * @param resultVerifyTimeStampInfo Verificación de un Sello de Tiempo
	 * @return Date La fecha de caducidad del Sello
	 */
	public static Date calculaCaducidadSello(ResultVerifyTimeStampInfo resultVerifyTimeStampInfo){
		
		Date caducidad = null;
		
		// recojo la fecha de caducidad
		String[] certsString;
		if(resultVerifyTimeStampInfo != null && resultVerifyTimeStampInfo.getTimeStampInfoObject() != null
				&& resultVerifyTimeStampInfo.getTimeStampInfoObject().getTsaX509CertificateChainObject() != null ){
			certsString = resultVerifyTimeStampInfo.getTimeStampInfoObject().getTsaX509CertificateChainObject();
		}
		else{
			 return null;
		}
		
		// The first certificate in the chain that is not a CA (getBasicConstraints() == -1) gives
		// the stamp's caducity. With no such certificate the result is null.
		for(int i = 0; i < certsString.length; i++){
			// Obtengo el certificado de la cadena
			InputStream inStream;
            try {
                inStream = new ByteArrayInputStream(BASE64Decoder.decode(certsString[i]));
                // The default provider is used here, and the chain entries are plain Base64 DER
                // without PEM armor.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                
                X509Certificate cert = (X509Certificate)cf.generateCertificate(inStream);
    
			
                inStream.close();
                if(cert.getBasicConstraints()==-1){
                    caducidad = cert.getNotAfter();
                    break;
                }
                
            } catch (CertificateException e) {
                caducidad = null;
                break;
            } catch (IOException e) {
                caducidad = null;
                break;
			}
			
		}
		return caducidad;
	}
	
	
	/**
	 * Convierte un <code>InputStream</code> en un <code>String</code>
	 * @param is <code>InputStream</code> de entrada que se quiere convertir a <code>String</code>
	 * @return Cadena que contiene el <code>InputStream</code> pasado
	 * @throws Exception Si se produce algún error al leer los datos.
	 */
	public static String convertStreamToString(InputStream is) throws Exception{
		//Buffered Reader para agilizar la lectura del Stream
		
		if(is.markSupported()){
			// The stream is marked so it can be read again after reset. The read limit is what is
			// available now, plus one.
			is.mark(is.available()+1);
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();

		// readLine drops the line ends and "\n" is added after each line, so CRLF becomes LF and
		// the result always ends in "\n" unless the stream is empty. Bytes are decoded with the
		// platform default charset.
		while((line = br.readLine())!= null){
		       sb.append(line+"\n");
		}
		// The stream is not closed; the caller still owns it.
		if(is.markSupported()){
			is.reset();
		}
		return sb.toString(); 

	}
	
	/**
	 * A partir del SKI se recuperan todos los certificados, se devuelve el primero
	 * @param ski SKI del Certificado
	 * @param keystore Almacen de Claves a consultar
	 * @return Alias del Certificado, si no lo localiza devuelve <code>null</code>
	 * @throws Exception Si se produce algún error al leer el almacén.
	 */
	public static String getAliasForX509Cert(byte[] ski,TbscryptoKS keystore) throws Exception {

		X509Certificate[] certificados = null;
		try {
			// With several certificates sharing the SKI, only the alias of the first one is
			// returned. None found gives null.
			certificados = keystore.findAllCertificatesWihtSKI(ski);
			if (null != certificados && certificados.length > 0) {
				// cojo el primero
				return keystore.getAlias(certificados[0], 0);
			}
		} catch (Exception e) {
			log.writeTrace(10,"Error Localizando el certificado por el SHA-1 de la clave publica en el keystore");
			throw new Exception("Error Localizando el certificado por el SHA-1 de la clave publica en el keystore",e);
			
		}
		return null;

	}
	
	/**
	 * Extrae el Algritmo de firma a partir de su alias
	 * @param alias Alias del Algoritmo de Firma
	 * @return El algoritmo de firma acorde con el alias pasado, 0 en caso de no este soportado
	 */
	public static final long signAlgorithmFromString(String alias) {
		long signAlgorithm = 0;
		
		// Matching ignores case. An unknown or null alias leaves 0.
		if ("RSA".equalsIgnoreCase(alias)) {
			signAlgorithm = 7L;
		}
		if ("DSA".equalsIgnoreCase(alias)) {
			signAlgorithm = 8L;
		}
		if ("DH".equalsIgnoreCase(alias)) {
			signAlgorithm = 9L;
		}
		if ("RSAOAEP".equalsIgnoreCase(alias)) {
			signAlgorithm = 16L;
		}
		return signAlgorithm;
	}
	
	
	/**
	 * Valida y verifica una lista de revocación de certificados
	 * @param crl X509CRL para validar
	 * @param thisUpdate Fecha de atualización de la CRL
	 * @param watchRevoked boleano para activar o desactivar el seguimiento de certificados revocados.
	 * @return <code>boolean</code> con el valor de la validación de la CRL.
	 */
	public static boolean validateAndVerifyCrl(X509CRL crl, Date thisUpdate, boolean watchRevoked) {
		return selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509CRL.chequeaValidezYverifica(crl, CommonComponent.getCertInfoEngineIface().getConfidenceKeyStore(), thisUpdate, watchRevoked);
	}

	/**
	 * Método que implementa una verificación "ligera" sobre el certificado, verificando los usos de la clave
	 * del certificado y devolviendo un error en caso a verificar.
	 * @param certificate Certificado a verificar
	 * @param now Fecha actual
	 * @return Código con el resultado de la validación
	 */
	public static int verifyCertLightly(X509Certificate certificate, Date now) {
		return verifyCertLightlyInternal(certificate, true);
		
	}

	private static int verifyCertLightlyInternal(X509Certificate edacando, boolean check) {
		log.writeTrace(20,"Entrando en verifyCertLightly");

			// Antes de nada verificamos los usos de clave			
			// Unicamente se permite firmar
			boolean[] usosResult = edacando.getKeyUsage();
			// A certificate without a KeyUsage extension skips this check. With the extension
			// present, bit 0 (digitalSignature) or bit 1 (nonRepudiation) must be set.
			if (usosResult != null && usosResult.length > 0) {
				if (!(usosResult[0]||usosResult[1])) {
					log.writeTrace(30, "Certificado no tenido en cuenta para la firma digital.");
					// 7 is the same code that getValidationErrorMessageDescription describes as a
					// key usage not valid for the operation.
					return 7;
				}
			}
			
			// verifica el uso del certificado como OPERACION DE FIRMA
			if(!CommonComponent.getCertInfoEngineIface().verificaUsoCertSignatureOperation(edacando)){
				log.writeTrace(30, "Certificado no valido para la operaci\u00f3n criptogr\u00e1fica de firma");
				return 7;
			}
			else{
				log.writeTrace(20, "Saliendo de verifyCertLightly");
				// 6 is returned only when both checks pass.
				return 6;
			}
	}

	/**
	 * Obtiene el Path de Certificación del Certificado según las políticas de verificación de certificados establecidas
	 * @param cert certificate Certificado desde donde se comienza a generar el Path
	 * @return the Path desde el Certificado indicado
	 * @throws Exception si se produce un error al obtener el Path de Certificación
	 */
	public static Vector getCertificatePathByAppOp(X509Certificate cert) throws Exception{
		
		int limitOp = CommonComponent.getCertInfoEngineIface().getLimitVerify(cert);
		// A limit of 0 gives an empty path without asking for the chain.
		if (limitOp == 0) {
			return new Vector();
		}
		else
			return getCertificatePath(cert,limitOp);
		
	}

	/**
	 * Obtiene el Path de Certificación del certificado buscando su cadena de certificación hasta limitOp
	 * 
	 * @param cert certificate Certificado para el que se desea obtener el Path
	 * @param limitOp Nivel máximo hasta el que obtener la cadena de certificación
	 * @return Path desde el Certificado indicado
	 * @throws Exception
	 */
	public static Vector getCertificatePath(X509Certificate cert,int limitOp) throws Exception {

		Vector retorno = new Vector();
			// se obtiene la cadena del certificado
			X509Certificate[] pathFirmante = CommonComponent.getCertSearchEngineDAO().getCertificateChain(cert, limitOp);

			// convertir los certificados
			if (null != pathFirmante) {
				// se han localizado certificados
				for (int j = 0; j < pathFirmante.length; j++) {

					retorno.add(j, (X509Certificate) pathFirmante[j]);

				}
			}
		return retorno;
	}


	/**
	 * Retorna un mensaje describiendo los errores usados por el modulo al 
	 * validar firmas
	 * @param result Codigo de error que tiene la firma sin haberse comprobado
	 * @return String descripcion del resultado de la validacion
	 */
	public static String getValidationErrorMessageDescription(int result){
			
		String mensaje = "";

		// Codes with no case, such as 0 and 6, fall to the default text with the number in it.
		// Example: 6 gives "...ha sido (6)".
		switch (result) {
		case -1:
			mensaje += "La firma no ha podido ser verificada";
			break;
		case 1:
			mensaje += "La firma no es valida";
			break;
		case 2:
			mensaje += "La firma ha sido realizada con un certificado caducado o que todavia no esta vigente";
			break;
		case 3:
			mensaje += "La firma ha sido realizada con un certificado que no es de confianza";
			break;
		case 4:
			mensaje += "La firma ha sido realizada con un certificado revocado";
			break;
		case 5:
			mensaje += "La firma ha sido realizada con un certificado que no ha podido ser verificado";
			break;
		case 7:
			mensaje += "La firma ha sido realizada con un certificado cuyo uso de clave no es valido para esta operacion";
			break;
			
		case 8:
			mensaje += "La firma ha sido realizada con un certificado cuyo algoritmo de firma no esta definido";
			break;
			
		case 9:
			mensaje += "La firma ha sido realizada con un certificado cuyo algoritmo de firma no es valido";
			break;
		
		case 10:
			mensaje += "La firma ha sido realizada con un certificado que no se ha conseguido encontrar";
			break;
		case 16:
			mensaje += "La firma incluye un Sello de tiempo no Valido";
			break;
		case 17:
			mensaje += "La firma no se considera valida, porque se ha solicitado la verificaci\u00f3n de un sello de tiempo, y no se ha localizado ning\u00fan sello para el firmante";
			break;
		case 19:
			mensaje += "La firma no se considera valida, ya que la pol\u00edtica no es valida";
			break;
		case 20:
			mensaje += "La firma ha sido realizada con un certificado del que no se ha conseguido encontrar su cadena de certificacion";
			break;
		case 22:
			mensaje += "La firma no se considera valida, porque se ha solicitado la actualizaci\u00f3n de la firma en verificaci\u00f3n, y la firma se ha verificado correctamente, pero sin embargo no se ha podido actualizar al subtipo solicitado";
			break;
		case 24:
			mensaje += "La firma no se considera valida, ya que la fecha de firma no se considera valida. No confundir con los sellos, esta validaci\u00f3n es opcional y se puede deshabilitar por la configuraci\u00f3n del m\u00f3dulo SignatureServer";
			break;
		case 25:
			mensaje += "La firma ha sido realizada con un certificado cuya cadena contiene alg\u00fan certificado caducado o que todavia no esta vigente";
			break;
		case 26:
			mensaje += "La firma ha sido realizada con un certificado no asociado a la operaci\u00f3n informada por el usuario";
			break;
			
		default:

			mensaje += "La firma no se considera valida, El codigo de error obtenido al verificar la firma ha sido (";
			mensaje += result +")";
			break;

		}
		
		return mensaje;
	}



	/**
	 * Obtiene de los proveedores criptográficos cargados
	 * @return Conjunto de Proveedores
	 */
	public static ProviderInfoSet getProviders() {
		// Providers are loaded once and cached. If loading fails, null is returned and the next
		// call tries again.
		if (providers==null) {
			try {
				providers = CommonComponent.getProviderEngineIface().loadProviders();
			} catch (Exception e) {
				log.writeTrace(10,"No puede cargar los proveedores de firma.");
			}
		}
		return providers;
	}




	/**
	 * Transforma un objeto en otro
	 * @param origen Objeto de Origen
	 * @param destino Objeto de Destino
	 */
	public static void transformObject(Object origen,Object destino){
		
		// If either object is null, nothing is copied.
		if(origen == null || destino == null){
			return;
		}
		
		
		Method[] objetoTMethods = origen.getClass().getMethods();
		// Only the key set of this map is used, to ask whether a getter name exists. The values
		// are always null.
		HashMap objetoTMethodsHashMap = new HashMap();
		for (int j =0; j <  objetoTMethods.length; j++) {
			objetoTMethodsHashMap.put(objetoTMethods[j].getName(), null);
		}
		
		Method[] objetoResponseMethods = destino.getClass().getMethods();
		// The destination methods are keyed by name only. With overloaded setters, the one kept is
		// whichever getMethods lists last.
		HashMap objetoResponseMethodsHashMap = new HashMap();
		for (int j =0; j <  objetoResponseMethods.length; j++) {
			objetoResponseMethodsHashMap.put(objetoResponseMethods[j].getName(), objetoResponseMethods[j]);
		}

		
		for (int i = 0; i < objetoTMethods.length; i++) {
			String nombreMetodoTpublico =objetoTMethods[i].getName();
			
			String setterMetodoTpublico = "";
			if(nombreMetodoTpublico.startsWith("get")){
				setterMetodoTpublico = "set"
						+ nombreMetodoTpublico.substring(3);
			}else if(nombreMetodoTpublico.startsWith("is")){
				setterMetodoTpublico = "set"
						+ nombreMetodoTpublico.substring(2);
			}else{
				continue;
			}
			
			
			// A getter whose name has an "Object" twin on the source (getX next to getXObject) is
			// skipped, so only the "Object" variant is copied.
			if(!nombreMetodoTpublico.endsWith("Object")){
				if(objetoTMethodsHashMap.containsKey(nombreMetodoTpublico+"Object")){
					continue;
				}
			}
			
			
			
			// If the destination has both setX and setXObject, setXObject is chosen.
			if(!setterMetodoTpublico.endsWith("Object")){
				if(objetoResponseMethodsHashMap.containsKey(setterMetodoTpublico+"Object")){
					setterMetodoTpublico += "Object";
				}
			}
			
			// If a name ending in "Object" has no setter with that name on the destination, the
			// last "Object" is cut off. Example: getDateObject is written through setDate when
			// there is no setDateObject.
			if(setterMetodoTpublico.endsWith("Object")){
				if(!objetoResponseMethodsHashMap.containsKey(setterMetodoTpublico)){
					setterMetodoTpublico = setterMetodoTpublico.substring(0,setterMetodoTpublico.lastIndexOf("Object"));
				}
			}
			
			Method setterResponse =  (Method)objetoResponseMethodsHashMap.get(setterMetodoTpublico);
			if(setterResponse == null){
				continue;
			}
			
			Class[] clases = setterResponse.getParameterTypes();
			// The setter's first parameter type has to equal the getter's return type exactly. A
			// subtype, or a primitive against its wrapper, makes the property be skipped.
			if(!clases[0].equals(objetoTMethods[i].getReturnType())){
				continue;
			}
			
			// Errors while reading or writing a single property are swallowed, and copying goes on
			// with the next one.
			try {
				Object valor = (Object) objetoTMethods[i].invoke(origen);
				setterResponse.invoke(destino, valor);
			} catch (IllegalArgumentException e) {
				//No tiene que soportar el metodo
			} catch (IllegalAccessException e) {
				//No tiene que soportar el metodo
			} catch (InvocationTargetException e) {
				//No tiene que soportar el metodo
			}


		}
	}


	/**
	 * Calcula la Fecha de Caducidad de una Firma
	 * @param firma Firma de la que obtener su Fecha de Expiración
	 * @param default_format int tipo de firma por defecto
	 * @param default_subFormat int subtipo de firma por defecto
	 * @return Devuelve La Fecha de Caducidad de una Firma
	 * @throws ParseError si ocurre algún error al procesar las CRLs u OCSPs
	 */
	public static Date calculateEndOfValidityDateForSignature(ResultVerifyInfo firma,long default_format,long default_subFormat) 
	throws ParseError 
	{
		
		final String METHOD_NAME = "calculaCaducidadFirma";
		
		/*
		 * Devolver la fecha de caducidad de la firma en funcion de la fecha de
		 * caducidad de sus sellos o de sus respuestas de revocacion; en otro caso
		 * se devuelve la caducidad del detalle de la verificacion
		 */
		log.writeTrace(20,"Entrando en " + METHOD_NAME +".");
		
		// The format is narrowed to int for the switch. Formats 1, 2, 3, 4 and 8 use the first
		// stamp if there is one. Any other format uses firma.getCaducity().
		switch ((int)default_format) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 8:
			// Caducidad del primer sello, si lo hay
			if(firma.getSignatureStamps().getArray()!=null&&firma.getSignatureStamps().getArray().length>0){
				Date caducity= firma.getSignatureStamps().getArray()[0].getCaducity();
				log.writeTrace(20, "Caducidad de la firma: "+caducity );
				log.writeTrace(20, "Saliendo de " +METHOD_NAME);
				return caducity;
			}
			
			//Se sale en el break, para que coja la del detalle de la verificacion
			break;
		case 5:
		case 7:
		case 9:
		case 10:
			// Subtype numbers depend on the format: for 7 they match the CAdES table in this
			// class, for 5 and 10 the XAdES table, and for 9 the PAdES table. Subtypes T and C (3,
			// 4, or 50) take the caducity of the first stamp.
			if((default_format == 7 && (default_subFormat == 4 || default_subFormat == 3))
					|| ((default_format == 5 || default_format == 10) && (default_subFormat == 4 || default_subFormat == 3))
					|| (default_format == 9 && default_subFormat == 50)){
				// Subtipos T y C: caducidad del primer sello
				if(firma.getSignatureStamps().getArray()!=null&&firma.getSignatureStamps().getArray().length>0){
				Date caducity= firma.getSignatureStamps().getArray()[0].getCaducity();
				log.writeTrace(20, "Caducidad de la firma: "+caducity );
				log.writeTrace(20, "Saliendo de " +METHOD_NAME);
				return caducity;
				}
			}
			// Subtypes X type 1 and type 2 (6, 7) take the first stamp whose type is one of the X
			// names below. If there is none, the break falls through to firma.getCaducity().
			if((default_format == 7 && (default_subFormat == 6 || default_subFormat == 7))
					|| ((default_format == 5 || default_format == 10) && (default_subFormat == 6 || default_subFormat == 7))){
				// Subtipos X tipo 1 y tipo 2: caducidad del primer sello de tipo X
				for(int s = 0; s < firma.getSignatureStamps().getArray().length; s++ ){
					SignatureStampInfo sello = firma.getSignatureStamps().getArray()[s];
					if(sello.getTipo().equals("CADES-X-TYPE-1") ||
							sello.getTipo().equals("XADES-X-TYPE-1") || 
							sello.getTipo().equals("CADES-X-TYPE-2")||
							sello.getTipo().equals("XADES-X-TYPE-2")){
						Date caducity= sello.getCaducity();
						log.writeTrace(20, "Caducidad de la firma: "+caducity );
						log.writeTrace(20, "Saliendo de " +METHOD_NAME);
						return caducity;
					}
					
				}
				
				//Se sale en el break, para que coja la del detalle de la verificacion
				break;
			}
			// X-Long subtypes (7: 5, 8, 9; 5 and 10: 8, 9, 10; 9: 51) take the earliest next
			// update found across all revocation responses of all certificates.
			if((default_format == 7 && (default_subFormat == 5 || default_subFormat == 8 || default_subFormat == 9))
					|| ((default_format == 5 || default_format == 10) && (default_subFormat == 8 || default_subFormat == 9 || default_subFormat == 10))
					|| (default_format == 9 && default_subFormat == 51)){
				//En el caso de las X long se toma la proxima actualizacion mas temprana de las respuestas de revocacion
				if(firma.getServerRevocationResponse() == null){
					// A missing revocation response gives null here, not the fallback to
					// firma.getCaducity().
					log.writeTrace(20, "firma.getServerRevocationResponse() esta siendo null");
					return null;
				}
				VerificationCertInfo[][] certificatesInfo = firma.getServerRevocationResponse().getResponses();
				
				Date caducity = null;
				if(certificatesInfo == null){
					log.writeTrace(20, "firma.getServerRevocationResponse().getResponses() esta siendo null");
					return null;
				}
				
				for(int i = 0; i < certificatesInfo.length; i++){
					for(int j = 0; j < certificatesInfo[i].length; j++){
						VerificationCertInfo certificatesInfoOne = certificatesInfo[i][j]; 
						Date nextUpdate = null;
						if(certificatesInfoOne.getResponse()!= null){
							nextUpdate = certificatesInfoOne.getResponse().getNextUpdate();
						}
						// The nextUpdate on the response object is used first. Only when it is
						// absent are the raw CRLs and OCSP responses of that certificate parsed.
						if(nextUpdate != null){
							if(caducity == null){
								caducity = nextUpdate;
							}else{
								if(nextUpdate.before(caducity)){
									caducity = nextUpdate;
								}
							}
						}else{
							Date crlNextUpdate = parseCrlNextUpdate(certificatesInfoOne.getCRLArray());
							Date ocspNextUpdate = parseOcspNextUpdate(certificatesInfoOne.getOCSPArray());
							
							// When both a CRL date and an OCSP date exist, the earlier of the pair
							// replaces caducity only if it is also earlier than the current
							// caducity.
							if(crlNextUpdate != null && ocspNextUpdate != null){
								if(caducity == null){
									if(ocspNextUpdate.before(crlNextUpdate)){
										caducity = ocspNextUpdate;
									}else{
										caducity = crlNextUpdate;
									}
								}else{
									if(ocspNextUpdate.before(crlNextUpdate) && ocspNextUpdate.before(caducity)){
										caducity = ocspNextUpdate;
									}else if(crlNextUpdate.before(ocspNextUpdate) && crlNextUpdate.before(caducity)){
										caducity = crlNextUpdate;
									}
								}
							}else if(crlNextUpdate != null){
								if(caducity == null){
									caducity = crlNextUpdate;
								}else{
									if(crlNextUpdate.before(caducity)){
										caducity = crlNextUpdate;
									}
								}
							}else if(ocspNextUpdate != null){
								if(caducity == null){
									caducity = ocspNextUpdate;
								}else{
									if(ocspNextUpdate.before(caducity)){
										caducity = ocspNextUpdate;
									}
								}
							}
						}
					}
				}
				
				// If no response carried any date, caducity is still null and null is returned.
				log.writeTrace(20, "Caducidad de la firma: "+ caducity);
				log.writeTrace(20, "Saliendo de " +METHOD_NAME);
				return caducity;
			}
			// Subtypes A (7: 10; 5 and 10: 11; 9: 52) take the caducity of the last stamp in the
			// array, so the order of the stamp array decides the result.
			if((default_format == 7 && default_subFormat == 10)
					|| ((default_format == 5 || default_format == 10) && default_subFormat == 11)
					|| (default_format == 9 && default_subFormat == 52)){
				// Subtipos A: caducidad del ultimo sello
				if(firma.getSignatureStamps().getArray()!=null&&firma.getSignatureStamps().getArray().length>0){
				Date caducity= firma.getSignatureStamps().getArray()[firma.getSignatureStamps().getArray().length-1].getCaducity();
				log.writeTrace(20, "Caducidad de la firma: "+caducity );
				log.writeTrace(20, "Saliendo de " +METHOD_NAME);
				return caducity;
				}
			}
			
			//El resto coge la del detalle de la verificacion
			break;
		default:
			break;
		}
		
		
		log.writeTrace(20, "Caducidad de la firma: "+firma.getCaducity() );

		log.writeTrace(20, "Saliendo de " +METHOD_NAME);
		return firma.getCaducity();
	}






	/**
	 * Recorre una <code>String[]</code> que contiene CRLs y devuelve una <code>Date</code> con la fecha de actualización más temprana
	 * @param crls CRLs a Procesar
	 * @return <code>Date</code> con la Fecha de Caducidad de las CRLs
	 * @throws ParseError si ocurre algún error al procesar el contenido de las CRLs
	 */
	private static Date parseCrlNextUpdate(String[] crls) throws ParseError{
		Date d = null;
		if(crls != null){
			for(int i = 0; i < crls.length; i++){
				// Each entry is Base64 text holding a DER CRL, decoded before parsing.
				selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(
						BASE64Decoder.decode(crls[i])));
				try {
					X509CRL crl = compiler.CRL();
					// The earliest nextUpdate across all CRLs is kept. A CRL without nextUpdate
					// adds nothing, and null is returned if none has one.
					if(d == null && crl.getNextUpdate() != null){
						d = crl.getNextUpdate();
					}else if(crl.getNextUpdate() != null){
						if(d.after(crl.getNextUpdate())){
							d = crl.getNextUpdate();
						}
					}
				} catch (ParseError e) {
					log.writeTrace(10, "Error parseando crl: " + TBSException.getStackTrace(e));
					throw e;
				}
			}
		}
		return d;
	}

	/**
	 * Recorre una <code>String[]</code> que contiene contiene OCSPs y devuelve una <code>Date</code> con la fecha de actualización más temprana
	 * @param ocspResponses OCSPs para extraer la Fecha de Expiración
	 * @return Fecha de Caducidad de las OCSPs
	 * @throws ParseError si ocurre algún error al procesar el contenido de los OCSPs
	 */
	private static Date parseOcspNextUpdate(String[] ocspResponses) throws ParseError{
		Date d = null;
		if(ocspResponses != null){
			for(int i = 0; i < ocspResponses.length; i++){
				selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compiler = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(new ByteArrayInputStream(
						BASE64Decoder.decode(ocspResponses[i])));
				try {
					BasicOCSPResponse basicOCSPResponse = compiler.BasicOCSPResponse();
					SingleResponse[] singleResponses = basicOCSPResponse.getSingleResponses();
					// The earliest nextUpdate across every single response is kept. Responses
					// without nextUpdate are ignored.
					if(singleResponses != null && singleResponses.length > 0){
						for(int j = 0; j < singleResponses.length; j++){
							SingleResponse sr = singleResponses[j];
								if(d == null && sr.getNextUpdate() != null){
									d = sr.getNextUpdate();
								}else if(sr.getNextUpdate() != null){
									if(d.after(sr.getNextUpdate())){
										d = sr.getNextUpdate();
									}
								}
						}
					}
					// d carries over between responses, so the fallback to the certificates'
					// notAfter runs only while no nextUpdate has been found in this or any earlier
					// response. It then takes the earliest notAfter among the certificates
					// embedded in the response.
					if(d == null){
						X509Certificate[] certs = basicOCSPResponse.getCertificates();
						for(int j = 0; j < certs.length; j++){
							X509Certificate cert = certs[j];
							if(d == null){
								d = cert.getNotAfter();
							}else if(d != null && cert.getNotAfter() != null){
								if(cert.getNotAfter().before(d)){
									d = cert.getNotAfter();
								}
							}
						}
					}
				} catch (ParseError e) {
					log.writeTrace(10, "Error parseando ocspResponse: " + TBSException.getStackTrace(e));
					throw e;
				}
			}
		}
		
		return d;
	}


	
	public static String getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(int xadesSubtype){
		
		// Unknown numbers give "UNKNOWN_TYPE". The X names here match the stamp types checked in
		// calculateEndOfValidityDateForSignature.
		String textSubtype = "UNKNOWN_TYPE";
		
		if(xadesSubtype == 1) textSubtype = "XADES-BES";
		else if(xadesSubtype == 2) textSubtype = "XADES-EPES";
		else if(xadesSubtype == 3) textSubtype = "XADES-T";
		else if(xadesSubtype == 4) textSubtype = "XADES-C";
		else if(xadesSubtype == 6) textSubtype = "XADES-X-TYPE-1";
		else if(xadesSubtype == 7) textSubtype = "XADES-X-TYPE-2";
		else if(xadesSubtype == 8) textSubtype = "XADES-X-LONG";
		else if(xadesSubtype == 9) textSubtype = "XADES-X-LONG-TYPE-1";
		else if(xadesSubtype == 10) textSubtype = "XADES-X-LONG-TYPE-2";
		else if(xadesSubtype == 11) textSubtype = "XADES-A";
		
		return textSubtype;
	}
	
	public static String getPAdESSubtypeDescriptionFromPAdESSubtypeIntConstant(int padesSubtype){
		
		String textSubtype = "UNKNOWN_TYPE";
		
		// PAdES numbers 50, 51 and 52 are the T, X-Long and A subtypes used for format 9 above.
		switch(padesSubtype){
			case 50: 
				textSubtype = "PADES-T";
				break;
			case 20: 
				textSubtype = "PADES-ENHANCED-BES";
				break;
			case 21: 
				textSubtype = "PADES-ENHANCED-EPES";
				break;
			case 51: 
				textSubtype = "PADES-LTV-XLONG";
				break;
			case 52: 
				textSubtype = "PADES-LTV-A";
				break;
			case 10: 
				textSubtype = "PADES-BASIC";
				break;
			case 30: 
				textSubtype = "PADES-BASIC-XADES-XML-DOC-EMBEDDED-IN-PDF";
				break;
			case 31: 
				textSubtype = "PADES-BASIC-XADES-SIGNATURES-ON-XFA-FORMS";
				break;
			default: break;
		}
		
		return textSubtype;
	}
	
	public static String getCAdESSubtypeDescriptionFromCAdESSubtypeIntConstant(int cadesSubtype){
		
		String textSubtype = "UNKNOWN_TYPE";
		
		if(cadesSubtype == 1) textSubtype = "CADES-BES";
		else if(cadesSubtype == 2) textSubtype = "CADES-EPES";
		else if(cadesSubtype == 3) textSubtype = "CADES-T";
		else if(cadesSubtype == 4) textSubtype = "CADES-C";
		else if(cadesSubtype == 6) textSubtype = "CADES-X-TYPE-1";
		else if(cadesSubtype == 7) textSubtype = "CADES-X-TYPE-2";
		else if(cadesSubtype == 5) textSubtype = "CADES-X-LONG";
		else if(cadesSubtype == 8) textSubtype = "CADES-X-LONG-TYPE-1";
		else if(cadesSubtype == 9) textSubtype = "CADES-X-LONG-TYPE-2";
		else if(cadesSubtype == 10) textSubtype = "CADES-A";
		
		return textSubtype;
	}
	
	public static String getPKCS7OrCMSSubtypeDescriptionFromPKCS7OrCMSSubtypeIntConstant(int pkcs7SubType){
		String textSubtype = "UNKNOWN_TYPE";
		
		if(pkcs7SubType == 3){
			textSubtype = "PKCS7-OR-CMS-T";
		}else if(pkcs7SubType == 5){
			textSubtype = "PKCS7-OR-CMS-XLONG";
		}
		
		return textSubtype;
	}
	
	public static String getAdobePDFSubtypeDescriptionFromAdobePDFSubtypeIntConstant(int adobePDFSubType){
		String textSubtype = "UNKNOWN_TYPE";
		
		if(adobePDFSubType == 3){
			textSubtype = "ADOBEPDF-T";
		}else if(adobePDFSubType == 5){
			textSubtype = "ADOBEPDF-XLONG";
		}
		return textSubtype;
	}
	
	/**
	 * Método de orden por fecha para un ArrayList de SignatureStampInfo
	 * @param sasList Lista de sellos a ordenar
	 */
	public static void setOrderInSignatureStampInfoList(ArrayList sasList){
		
		// After sorting, each non-null stamp gets its 0-based position in the list as its order.
		Collections.sort(sasList, new SignatureStampInfoComparatorByDate());
		
		for (int y = 0; y < sasList.size(); y++) {
			if(sasList.get(y)!=null){
				((SignatureStampInfo)sasList.get(y)).setOrder(new Integer(y));
			}
		}
		
	}
	


	
	/**
	 * Traduce los codigos de error mas usuales 
	 * 
	 * @param resultCode Código de error
	 * @return String descripcion del codigo de error concreto
	 */
	public static String CadesErrorToString(int resultCode) {
	    
	    String errorCode = "";
	    // Known codes give "NAME code". Example: 27 gives "CERTIFICATE_VALIDITY_PERIOD_NOT_VALID
	    // 27", and an unknown 42 gives "42".
	    if (resultCode == 16)
	        errorCode = "SIGNATURE_TIME_STAMP_NOT_VALID";
	    else if (resultCode == 27)
	        errorCode = "CERTIFICATE_VALIDITY_PERIOD_NOT_VALID";
	    else if (resultCode == 18)
	        errorCode = "SIGNING_CERTIFICATE_ATTRIBUTE_NOT_VALID";
	    else if (resultCode == 19)
	        errorCode = "POLICY_ID_NOT_VALID";
	    if (errorCode.equals(""))
	        return resultCode + "";
	    else
	        return errorCode + " " + resultCode;
	}

	/** 
	 * Comprueba que la ParamsSignInfo tiene los valores apropiados para el subtipo requerido
	 * 
	 * @param parametrosFirma
	 * @param requestedSubType
	 * @param policyRequired
	 * @param isCAdES
	 * @param isXAdES
	 * @return <code>ResultInfo</code> con el resultado de la operación
	 */
	public static ResultInfo checkAdesSignatureParams(ParamsSignInfo parametrosFirma, int requestedSubType, boolean policyRequired, boolean isCAdES, boolean isXAdES) {
		ResultInfo result = new ResultInfo();
		String sRequestedSubType = "";
		// The subtype name is used only to fill in the messages. With neither flag set, the else
		// branch at the end reports an unknown subtype.
		if (isCAdES) {
			sRequestedSubType = getCAdESSubtypeDescriptionFromCAdESSubtypeIntConstant(requestedSubType);
		} else if (isXAdES) {
			sRequestedSubType = getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(requestedSubType); 
		}
		// The numbers 1, 2 and 3 mean BES, EPES and T in both the CAdES and XAdES tables above.
		if ((isCAdES && requestedSubType == 1)||(isXAdES && requestedSubType == 1)) {
			// Ha solicitado firma CAdES BES o XadES BES
			if (policyRequired) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con haber especificado politica de firma");
                // The placeholder has no regex metacharacters, and the subtype names contain no
                // '$' or '\', so replaceAll acts as a plain text replace.
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_BESCP",getMesssage("COMMONCOMPONENT_CSPC_BESCP").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			} else if (parametrosFirma.getTimeStamp()) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con haber especificado que se quiere incluir TimeStamp");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_BESCT",getMesssage("COMMONCOMPONENT_CSPC_BESCT").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			}
		} else if ((isCAdES && requestedSubType == 2)||(isXAdES && requestedSubType == 2)) {
			// Ha solicitado firma CAdES EPES o XadES EPES
			if (!policyRequired) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con no haber especificado politica de firma");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_EPESSP",getMesssage("COMMONCOMPONENT_CSPC_EPESSP").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			} else if (parametrosFirma.getTimeStamp()) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con haber especificado que se quiere incluir TimeStamp");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_EPESCT",getMesssage("COMMONCOMPONENT_CSPC_EPESCT").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			}
		} else if ((isCAdES && requestedSubType == 3)||(isXAdES && requestedSubType == 3)) {
			// Ha solicitado firma CAdES T o XadES T
			if (!parametrosFirma.getTimeStamp()) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con no haber especificado que se quiere incluir TimeStamp");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_TST",getMesssage("COMMONCOMPONENT_CSPC_TST").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			}
		} else if ((isCAdES && (requestedSubType == 10 ||
							   requestedSubType == 9 ||
							   requestedSubType == 8 ||
							   requestedSubType == 5 ||
							   requestedSubType == 7 ||
							   requestedSubType == 6 ||
							   requestedSubType == 4 )
			) || ( isXAdES && (requestedSubType == 11 || 
								requestedSubType == 10 ||
								requestedSubType == 9 ||
								requestedSubType == 8 ||
								requestedSubType == 7 ||
								requestedSubType == 6 ||
								requestedSubType == 4 )
			)) {
			// Ha solicitado C, X, X Long o A y necesita en todos los casos estar incluido el timestamp
			if (!parametrosFirma.getTimeStamp()) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con no haber especificado que se quiere incluir TimeStamp");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_L2ST",getMesssage("COMMONCOMPONENT_CSPC_L2ST").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType));
			} else if (parametrosFirma.getVerifySigningCerts().intValue() != 2) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con no haber especificado que se quiere verificar la cadena completa de certificados");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_L2SF",getMesssage("COMMONCOMPONENT_CSPC_L2SF").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			} else if (parametrosFirma.getAttachedCertPathLength().intValue() != 2) {
			    log.writeTrace(10, "Se ha especificado generar el subtipo " + sRequestedSubType + ", incompatible con no haber especificado que se quieren incluir todos los certificados en la firma");
                result = new ResultInfo(true,"COMMONCOMPONENT_CSPC_L2IF",getMesssage("COMMONCOMPONENT_CSPC_L2IF").replaceAll("<REQ_SUB_TYPE>", sRequestedSubType)); 
			}
		} else {
		    log.writeTrace(10, "Se ha especificado generar un subtipo no reconocido como subtipo de AdES");
            result = new ResultInfo(true,"SS_CSPC_OTHERS","Se ha especificado generar un subtipo no reconocido como subtipo de AdES"); 
		}
		// When no rule is broken, this is the default ResultInfo built at the start.
		return result;
	}
	/**
	 * Método que determina si una CRL es valida como respuesta del estado 
     * de un certificado
     * 
	 * @param certDecodificado X509CRL Crl a verificar
	 * @param edacando X509Certificate Certificado cuyo estado se desea verificar
	 * @param certificadoAutorizado X509Certificate Certificado de Validación. (Emisor del Certificado)
	 * @return boolean valor que determina si la CRL es la correcta
	 */
	public static boolean isValidCRLAsCertificateResponse(X509CRL certDecodificado, X509Certificate edacando, X509Certificate certificadoAutorizado)
	{
		boolean isValidAsCRLResponse = false;
		
		log.writeTrace(30, "Comprobando si la CRL con Issuer: '" + certDecodificado.getIssuerDN() + "', es valida para el certificado: " + edacando.getSubjectX500Principal().getName());
		// Obtenemos los issuingDistributionPoints
		IssuingDistributionPoint idp = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509CRL.getIssuingDistributionPoints(certDecodificado);

		// For an indirect CRL, the signer is looked up by subject in the trust store. If it is not
		// found, the result is false without any exception.
		if(idp != null && idp.indirectCRL){
			log.writeTrace(30, "CRL indirecta");
			// Si es una CRL indirecta, localizamos al CRL Signer en el almacen de confianza y verificamos la CRL con su clave
			try {
				X509Certificate certificadoConfianza = CommonCertValidationUtilities.findCRLSignerCertificateInTrustKSBySubjectName(
								CommonComponent.getCertInfoEngineIface().getConfidenceKeyStore(), certDecodificado);
				if(certificadoConfianza != null){
					certDecodificado.verify(certificadoConfianza.getPublicKey());
					log.writeTrace(30, "El Issuer de la CRL indirecta esta en el almacen de confianza");
					isValidAsCRLResponse = true;
				}
				
			}
			catch (Exception e) {
				isValidAsCRLResponse = false;
				log.writeTrace(30,"Se ha producido un error al intentar localizar el issuer en el almacen de confianza. "
									+ e.getMessage());
			}
			
			
		} else {
			log.writeTrace(30, "La CRL no es indirecta, tratamos de verificar la CRL");
			// La CRL no es indirecta con lo que intentamos verificarla. 
			// En caso de no atrapar una exception, la consideramos correcta
			try {
                // Only the CRL signature is checked here. Its dates and revoked entries are not
                // looked at.
                certDecodificado.verify(certificadoAutorizado.getPublicKey());

				isValidAsCRLResponse = true;
			}
			catch (Throwable e) {
				isValidAsCRLResponse = false;
				log.writeTrace(30,"Se ha producido un error al verificar la CRL: " + e.getMessage());
			}
		}
		
		if(isValidAsCRLResponse){
			log.writeTrace(30, "Hemos encontrado una posible CRL");
		}
		
		return isValidAsCRLResponse;
	}
	
	/**
	 * Chequea el resultado del verificado para todos lo firmantes del objeto <code>ResultVerifyInfoSet</code>.
	 * 
	 * Los posibles resultados son:
	 * 	
	 * Si alguno de los firmantes tuvo un resultado de verificado distinto a 0 (OK) o bien no se han verificado ninguno de los firmantes,
	 * se consiera que el resultado global de verificado es erroneo.
	 * 
	 * @param rvis <code>ResultVerifyInfoSet</code> con los datos del verificado de todos lo firmantes
	 * @return <code>ResultInfo</code> con el resultado de la comprobación
	 */
	public static ResultInfo isAllSignaturesOKInResultVerifyInfoSet(ResultVerifyInfoSet rvis) {
		boolean foundError = false;
		// A null or empty set counts as an error (VNC2), not as success.
		if(rvis != null && rvis.getArrayList() != null && rvis.getArrayList().size() > 0){
			ArrayList returnedResultVerifyInfoCertsV3Array = rvis.getArrayList();
			// The loop stops at the first signer whose result is not 0.
			for(int i = 0; i < returnedResultVerifyInfoCertsV3Array.size() && !foundError; i++){
				ResultVerifyInfo rvi = (ResultVerifyInfo)returnedResultVerifyInfoCertsV3Array.get(i);
				if(rvi.getVerifyResult().intValue() != 0){
					// Se ha encontado un firmante no valido
					foundError = true;
					log.writeTrace(10, "El firmante " + rvi.getSubject() + " no es valido, " +
							"resultado de la verificacion (" + rvi.getVerifyResult() + ") , " + 
							getValidationErrorMessageDescription(rvi.getVerifyResult().intValue()));
				}
			}
			if(foundError){
			    log.writeTrace(10, "Se han encontrado firmantes no validos");
			    return new ResultInfo(true,"COMMONCOMPONENT_RAA_VNC",getMesssage("COMMONCOMPONENT_RAA_VNC")); 
			}else{
			    // The first argument is the error flag; success carries empty code and message.
			    return new ResultInfo(false, "", "");
			}
		}else{
		    log.writeTrace(10, "No se han encontrado firmas en el resultado de la verificación, se considera un error");
		    return new ResultInfo(true,"COMMONCOMPONENT_RAA_VNC2",getMesssage("COMMONCOMPONENT_RAA_VNC2")); 
		}
	}
	
	
	
	/**
	 * Devuelve la fecha contenida en el Sello de Tiempo Validado
	 * @param tst Sello de Tiempo
	 * @param fecha Fecha Base
	 * @return Si existe un sello de tiempo y obtiene su fecha, devuelve la fecha de este último, en caso contrario
	 * se devuelve la fecha pasada
	 */
	public static Date getDatePresentInTimeStampForSuccessfulVerification(byte[] tst, Date fecha){
		
		ResultVerifyTimeStampInfo resultVerifyTimeStampInfo;
		//Esta fecha se usará para calcular la caducidad de la firma
		Date pathValidationTime = fecha;
		
		ParamsVerifyTimeStampInfo paramsVerifyTimeStampInfo = new ParamsVerifyTimeStampInfo();

		// Sello a verificar
		paramsVerifyTimeStampInfo.setTimeStamp(BASE64Encoder.encode(tst));
		// El contenido no hay que verificarlo
		paramsVerifyTimeStampInfo.setCheckIntegrity(false);
		// Fecha base de la verificacion
		paramsVerifyTimeStampInfo.setDateBaseTimeLine(fecha);
		// No verificar contra la politica del cliente TSA
		paramsVerifyTimeStampInfo.setVerifyAgainstTsaClientPolicy(false);
		
		try {
			
			resultVerifyTimeStampInfo = CommonComponent.getTimeStampEngineIface().verifyTimeStampS(paramsVerifyTimeStampInfo);

			// On any failed verification or exception, the given date is returned unchanged.
			if (resultVerifyTimeStampInfo.getResultInfo().getError()) {
				// Resultado de la verificacion es erroneo.
				log.writeTrace(10,"Error comprobando el Sello de tiempo: " + resultVerifyTimeStampInfo.getResultInfo());
			} else {
				// verificacion ok
				if (resultVerifyTimeStampInfo.getTimeStampInfo()!=null){
					pathValidationTime = resultVerifyTimeStampInfo.getTimeStampInfo().getTimeStampGenerationDate();
				} else {// error obteniendo la fecha de verificacion
					log.writeTrace(10,"Sin informacion de sello de tiempo");
				}
			}

		} catch (Throwable t) {
			log.writeTrace(10,"Error: " + t.getMessage() + LogConstants.LS + TBSException.getStackTrace(t));
		}
		
		return pathValidationTime;
	}
	
	public static String getPDFSubtypeDescriptionFromPDFSubtypeIntConstant(Integer adobePDFSubType){
		String textSubtype = "UNKNOWN_TYPE";
		
		// A null argument throws.
		if(adobePDFSubType.intValue() == 3){
			textSubtype = "ADOBEPDF-T";
		}else if(adobePDFSubType.intValue() == 5){
			textSubtype = "ADOBEPDF-XLONG";
		}
		return textSubtype;
	}
	
	/**
	 * Obtiene el ResourceBundle para los Mensajes de salida
	 * @return the ResourceBundle
	 */
	private static ResourceBundle getResourceBundle(){
		if(resourceBundle == null){
			resourceBundle = CommonComponent.getCommonResourcesIface().getResourceBundle();
		}
		return resourceBundle;
	}
	
	public static String getMesssage(String key){
		// The bundle is loaded once and cached. A missing key throws MissingResourceException.
		if(resourceBundle == null){
			resourceBundle = CommonComponent.getCommonResourcesIface().getResourceBundle();
		}
		return resourceBundle.getString(key);
	}
	
	/**
	 * Verifica si 2 X509Certificate son el mismo.
	 * 
	 * Se comparan:
	 * 	- IssuerName + NumeroSerial
	 * 	y
	 * 	- clave pública
	 * 
	 * @param c1 X509Certificate certificado 1 de la comparación
	 * @param c2 X509Certificate certificado 2 de la comparación
	 * @return <code>true</code> si ambos X509Certificate son iguales, y <code>false</code> en caso contrario
	 */
	public static boolean areX509CertificateEquals(X509Certificate c1, X509Certificate c2) {
		boolean equals = true;
		// A null on either side gives false, even when both are null.
		if(c1 == null || c2 == null){
			equals = false;
		}else if(!c1.getIssuerX500Principal().equals(c2.getIssuerX500Principal())){
			equals = false;
		}else if(!c1.getSerialNumber().equals(c2.getSerialNumber())){
			equals = false;
		}else if(!Util.equalsBlock(c1.getPublicKey().getEncoded(), c2.getPublicKey().getEncoded())){
			equals = false;
		}
		return equals;
	}

	/**
	 * Localiza el indice en una colección de X509Certificate a partir de un X509Certificate.
	 * 
	 * Usa para ello el método areX509CertificateEquals(X509Certificate c1, X509Certificate c2)
	 * @param x509 Certificado a localizar
	 * @param X509StringChain Colección de certificados
	 * @return indice en la colección del X509Certificate o en su defecto, -1 si el X509Certificate
	 * 		no se ha localizado en la colección descrita.
	 * @see #areX509CertificateEquals(X509Certificate, X509Certificate)
	 */
	public static int indexOfX509Certificate(X509Certificate x509,
			X509Certificate[] X509StringChain) {
		int index = -1;
		if(x509 != null && X509StringChain != null && X509StringChain.length > 0){
			// The index of the first match is returned. No match, a null certificate, or a null or
			// empty chain gives -1.
			for(int i = 0; i < X509StringChain.length && index == -1 ; i++){
				X509Certificate chainElement = X509StringChain[i];
				if(areX509CertificateEquals(chainElement, x509)){
					index = i;
				}
			}
		}
		return index;
	}
	
	public static String orderDN(String DN) {

		log.writeTrace(30, "Entra a ordenar DN");

		// The tokenizer splits on commas that are not escaped or quoted.
		X509NameTokenizer xnt = new X509NameTokenizer(DN);
		String DN2 = "";
		while (xnt.hasMoreTokens()) {

			String token = xnt.nextToken();

			int posicionIgual = token.indexOf("=");

			// A token without "=" gives -1 here, so the whole token ends up inside the quotes.
			String tokenModificado = token.substring(0, posicionIgual + 1);
			String valor = token.substring(posicionIgual + 1);
			valor = "\"" + valor + "\"";

			tokenModificado = tokenModificado + valor;

			if ("".equals(DN2)) {
				DN2 = tokenModificado;
			} else {
				// Each new RDN is put in front, which reverses the order. Example: "CN=A,O=B"
				// becomes "O=\"B\",CN=\"A\"" before X509Name renders it again.
				DN2 = tokenModificado + "," + DN2;
			}
		}

		X509Name x509Name = new X509Name(DN2);

		DN = x509Name.toString();

		return DN;
	}
}
