/*
 * A SAX handler that decrypts a document containing xenc:EncryptedData as a stream. Content
 * outside the encrypted data is re-serialized to output, and the EncryptedData element is replaced
 * by its plaintext. Markup inside EncryptedData is buffered as text until the data's own
 * CipherValue starts. The buffer is then closed with synthetic end tags and parsed to read the
 * encryption method and keys. A certificate holding a private key is looked up by issuer and
 * serial, and a Cipher is prepared. The CipherValue text is base64-decoded in groups of four, its
 * leading IV is split off, and the rest goes to Cipher.update, with doFinal called at the end tag.
 * Callers set output and encoding first.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedKey;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.factory.EncryptedDataSAXParser;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util.BASE64DecoderStream;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.util.XMLCipherUtils;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkix.cert.Certificate;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Stack;

import javax.crypto.Cipher;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

public class ByBlockDecryptXMLHandler extends DefaultHandler {

	static Log log = UtilLogs.getLog(ByBlockDecryptXMLHandler.class);
    // Flujo de salida.
    public OutputStream output = null;
    // Objeto que se encarga del parseo del encryptedData
    private EncryptedDataSAXParser encryptedDataParser = new EncryptedDataSAXParser();
    // El objeto encryptedData sin el cipherValue
    private ByteArrayOutputStream encryptedDataWithoutCipherData = new ByteArrayOutputStream();

    /**
     * The length is chosen from the algorithm name, and the array is filled from the first decoded
     * cipher bytes.
     */
    private byte[] iv = null;
    /**
     * This field and the three after it are set in startElement and reused in characters to
     * re-create the Cipher once the IV is known.
     */
    private StructureCertificates structureCertificate = null;
    private PrivateKey privateKey = null;
    private byte[] transportKeyData = null;
    private AlgorithmID simAlgOID = null;
    /**
     * True from the EncryptedData start tag until the IV has been taken from the cipher value.
     */
    private boolean first = false;
    /**
     * Created in startElement only if still null, using a zeroed IV. It is then replaced in
     * characters once the real IV has been read.
     */
    private Cipher objCipher = null;
    // Bandera que indica si encontró el EncryptedData.
    private boolean found = false;
    // Profundidad actual y del tag donde inicia el EncryptedData
    private int deepCounter = 0;
    /**
     * Holds the depth of the EncryptedData start tag, or -1 when outside it.
     */
    private int startTagDeep = -1;
    // Flag para saber si se encontró el cipherValue.
    private boolean cipherValueFound = false;
    
	/**
	 * Holds the names of the open elements, so a CipherValue can be identified as nested inside an
	 * EncryptedKey.
	 */
	private Stack<String> stack=new Stack<String>();

	/**
	 * Carries base64 characters left between characters calls that do not yet form a full group of
	 * four.
	 */
	private StringBuffer bufs = new StringBuffer();
    
    // Buffer temporal con el resultado del descifrado
    private byte[] cipherTemp = null;
    /**
     * A running total of ciphertext bytes passed to update.
     */
    private long todeciphercounter = 0;
    public String encoding = null;
    
    public ByBlockDecryptXMLHandler(){

    	
    }
    
    /**
     * Cuando se encuentra el EncryptedData, todo se redirige al buffer
     * con el fin de obtener los datos del certificado.
     * Cuando encuentra el CipherValue se dirige lo que se recibe al ObjCipher.
     */

    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
    	
    	stack.push(qName);
    	deepCounter++;
        // The start tag is rebuilt from the qualified name and the escaped attribute values,
        // because SAX delivers parsed events rather than the source text.
        String startTag = "<"+qName; 
        int count = attrs.getLength();
        for (int i = 0; i < count; i++) {
        	String name  = attrs.getQName(i);
            String value = attrs.getValue(name);
        	startTag = startTag + " " + name + "=" + "\""+ escapeXml(value)+"\"";
        }
        startTag = startTag + ">";
    	
    	try {
	    	// The match ignores case but needs the literal "xenc:" prefix.
	    	if (qName.equalsIgnoreCase("xenc:EncryptedData")){
				startTagDeep = deepCounter;
				found = true;
				first = true;
			} 
			
			if (found) {
				encryptedDataParser.init();
				encryptedDataWithoutCipherData.write(startTag.getBytes(encoding));
				if (qName.equalsIgnoreCase("xenc:CipherValue")){
					// search returns -1 when no EncryptedKey is open, so a key's CipherValue is
					// only buffered. Only the data's own CipherValue starts decryption.
					if (stack.search("xenc:EncryptedKey") == -1){
						// These closing tags make the buffer well-formed, following the nesting
						// EncryptedData, CipherData, CipherValue, so it can be parsed without the
						// cipher text.
						encryptedDataWithoutCipherData.write(new String("</xenc:CipherValue>" +
								"</xenc:CipherData>" +
								"</xenc:EncryptedData>").getBytes(encoding));
						cipherValueFound = true;
						
						InputSource inputSource = new InputSource(new ByteArrayInputStream(encryptedDataWithoutCipherData.toByteArray()));
				        EncryptedData readEncryptedData = encryptedDataParser.readEncryptedDataWithoutData(inputSource);
				        
				        int numKeys = readEncryptedData.getNumKeys();
				        int j =0;
				    	structureCertificate = null;
				    	EncryptedKey encryptedKey = null;
				    	// The first key whose issuer and serial resolve to a stored certificate is
				    	// used. Those come from the embedded certificate when present, otherwise
				    	// from the fields recorded on the key.
				    	while (j < numKeys) {
				    		encryptedKey = readEncryptedData.getEncryptedKey(j);
				    		Certificate recipientsCertificate = encryptedKey.getRecipientsCertificate();
				    		String rfc1485 = null;
				                Object id = null;
				    		if (recipientsCertificate != null) {
				    			rfc1485 = recipientsCertificate.getInfo().getIssuer().getRFC1485();
				    			id = recipientsCertificate.getInfo().getSerialNumber();
				    		} else {
				    			rfc1485 = encryptedKey.getIssuer();
				    			id = encryptedKey.getSerialNumber();
				    		}
				    		if (rfc1485 != null && id != null) {
				    			structureCertificate = WebSignerCore.keyStoreManager.getCertificateStructure(rfc1485, new INTEGER((BigInteger) id));
				    			if (structureCertificate != null){
				    				break;
				    			}
				    		}
				    		j++;
				    	}
				    	// Decryption cannot go on without a matching private key, so the parse is
				    	// aborted.
				    	if (structureCertificate == null) {
							throw new SAXException("No se encontró ningún certificado");
				    	}
				    	
				    	privateKey = structureCertificate.getPrivateKey();
				        transportKeyData = encryptedKey.getTransportKeyData();
					    String simAlgorithmName = XMLCipherUtils.getAlgorithmNameByNameSpace(readEncryptedData.getEncryptionMethod());
					    simAlgOID = AlgorithmID.getAlgOIDByName(simAlgorithmName);
					    // The IV is 16 bytes when the name contains "AES" and 8 bytes otherwise.
					    if (simAlgorithmName.indexOf("AES") > -1) {
					    	iv = new byte[16];
					    } else {
					    	iv = new byte[8];
					    }
					    if (objCipher == null){
					        objCipher = WebSignerCore.keyStoreManager.initDecrypt(structureCertificate, 
					        		simAlgOID, transportKeyData, privateKey, iv);
					    }
					    // This returns early because the start tag is already in the buffer and
					    // must not reach output.
					    return;
					}
			
				}
		
		} else {
			// Outside EncryptedData, the rebuilt tag goes straight to the output.
			output.write(startTag.getBytes(encoding));
		}

	        return;
        
    	}catch(Throwable e){ 
		
		if (Util.isCanceledOperation(e.getMessage())) {
			log.writeTrace(20,Util.OPERATION_CANCELED);
			// The cancel marker is kept as the message instead of being wrapped, so message-based
			// cancellation checks still match it.
			throw new SAXException(Util.OPERATION_CANCELED);
		} else {
  	  	  	log.writeTrace(10, TBSException.getStackTrace(e));
    		throw new SAXException(new Exception(e));
		}
    	}
    	
    }

    /**
     * Cuando termina el cipherValue se hace el doFinal y se escribe
     * el resultado en la salida.
     * Cuando termina el encryptedData se apaga el flag.
     */
    
    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
    	try{
	        String endTag = "</"+qName+">";
	        if (found){
				// The EncryptedData end tag itself is never written, so only the plaintext
				// replaces the element in output.
				if (startTagDeep == deepCounter) {
				    found = false;
				    startTagDeep = -1;
				} else {
					if (qName.equalsIgnoreCase("xenc:CipherValue") && cipherValueFound){
						// Se hace el update final.
						byte[] cipherTemp = null;
						// doFinal releases the last block, including any padding handling done by
						// the Cipher.
						cipherTemp = objCipher.doFinal();
						output.write(cipherTemp);
						output.flush();
						cipherValueFound = false;
					} else {
						encryptedDataWithoutCipherData.write(endTag.getBytes(encoding));
					}
				}
	        } else {
				output.write(endTag.getBytes(encoding));
	        }
	        
			// Popping and decrementing come last, so the depth comparison above uses the depth of
			// the element that is closing.
			stack.pop();
			deepCounter--;

    	}catch(Throwable e){ 
			log.writeTrace(10, TBSException.getStackTrace(e));
    		throw new SAXException(new Exception(e));
    	}
    	
    	return;
    }
    
    /**
     * Cuando se encuentra el cipherValue, el buffer se redirige al objeto
     * Cipher para hacer el decrypt.
     * Las otras partes del EncryptedData se acumulan en el buffer y lo que
     * queda fuera del EncryptedData se pasa directamente al output.
     */
    
    public void characters(char buf [], int offset, int len) throws SAXException {
    	
    	try{
			if (found){
				if (cipherValueFound){
					char [] bufaux = new char[len];
					System.arraycopy(buf, offset, bufaux, 0, len);
					String sBufAux = new String(bufaux);
					// Whitespace is removed because base64 inside XML may be wrapped across lines.
					sBufAux = sBufAux.replaceAll("\\s", ""); 
					bufs.append(sBufAux);
					int legalLen = bufs.length();
					// The length is cut down to a multiple of four. For example, 10 characters
					// decode 8 and keep 2 for the next call.
					if (legalLen % 4 != 0 && legalLen > 4){
						legalLen -= legalLen % 4;
					}
					// The first decode waits for enough characters to cover the IV. For a 16-byte
					// IV, (16+2)/3*4 = 24 characters, which is 18 bytes; for an 8-byte IV it is 12
					// characters, which is 9 bytes.
					if (legalLen >= 4 && (!first || legalLen >= ((iv.length + 2) / 3) * 4)){
						// hay información suficiente para hacer el decode.
						String toDecode = bufs.substring(0, legalLen);
						bufs = bufs.delete(0, legalLen);
						byte[] b64decoded = BASE64DecoderStream.decode(toDecode.getBytes(encoding));
						
						byte[] toDecipher = null;
						if (first){
							// The leading iv.length bytes become the IV and the Cipher is
							// re-created with it. Only the remaining bytes are ciphertext.
							System.arraycopy(b64decoded, 0, iv, 0, iv.length);
							// Se crea el object Cipher para el descifrado
							objCipher = WebSignerCore.keyStoreManager.initDecrypt(structureCertificate, 
					        		simAlgOID, transportKeyData, privateKey, iv);
							toDecipher = new byte[b64decoded.length - iv.length];
							System.arraycopy(b64decoded, iv.length, toDecipher, 0, b64decoded.length - iv.length);
							first = false;
						} else {
							toDecipher = b64decoded;
						}
						todeciphercounter += toDecipher.length;
						cipherTemp = objCipher.update(toDecipher);

						// update can return null when no complete block is available yet.
						if (cipherTemp != null) {
							output.write(cipherTemp);
							output.flush();
						}
					}
				} else {
					String sBuf = new String(buf, offset, len); 
					encryptedDataWithoutCipherData.write(sBuf.getBytes(encoding));
				}
			} else {
	        	String str = new String(buf, offset, len);
	        	// SAX gives unescaped text, so it is escaped again to keep the output well-formed.
	        	output.write(escapeXml(str).getBytes(encoding));
	        }
			
			return;
			
    	}catch(Throwable e){ 
			log.writeTrace(10, TBSException.getStackTrace(e));
    		throw new SAXException(new Exception(e));
    	}
    }

    /**
     * "&" is replaced first so the entities produced afterwards are not escaped twice. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input is returned unchanged.
     */
    private static String escapeXml(String s) {
    	if (s == null) {
    		return s;
    	}
    	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
