/*
 * Encrypts and decrypts XML following the W3C XML Encryption namespace, either on whole byte
 * arrays held in memory or by streaming through SAX handlers. Encryption makes one symmetric
 * session key and one RSA-wrapped copy of it for each recipient certificate, held in a shared
 * EncryptedData, then encrypts either the whole input or only the elements whose ids are listed.
 * Decryption finds an EncryptedKey whose recipient is in the key store, unwraps the session key,
 * and splits the IV from the front of the cipher value. The in-memory decryption reports its
 * outcome as a status code and payload rather than throwing.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedKey;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.iface.cipher.xml.XMLCipherIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkix.cert.Certificate;
import com.quarenia.asf.websigner64.xmlcipher.DecryptingHandler;
import com.quarenia.asf.websigner64.xmlcipher.CipherWritingHandler;
import com.quarenia.asf.websigner64.xmlcipher.EncryptedDataReader;
import com.quarenia.asf.websigner64.xmlcipher.XmlUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

public class XMLCipher implements XMLCipherIface {

    /**
     * Shared by every instance, so trace output from all callers goes to one logger.
     */
    private static Log log = UtilLogs.getLog(XMLCipher.class);

    /**
     * Singleton that does the symmetric and asymmetric crypto and composes the IV with the cipher
     * data; the key store is reached through its static keyStoreManager instead.
     */
    private WebSignerCore webSignerCore = WebSignerCore.getInstance();

    /**
     * Passes null key and IV, so the main overload generates a fresh session key.
     */
    public byte[] cipher_dataXMLEnc(WSXMLCipherInfo av_cipherInfo, StructureCertificates[] av_tcCerts, AlgorithmID av_algorithmOID) throws Throwable {
    	return cipher_dataXMLEnc(av_cipherInfo, av_tcCerts, av_algorithmOID, null, null);
    }
    
	/**
	 * Returns the ciphered XML as bytes, or null when the algorithm has no natural name or no
	 * xmlenc URI. Every recipient gets the same session key, each copy wrapped with that
	 * recipient's public key, so any one of their private keys can decrypt the whole result.
	 */
	public byte[] cipher_dataXMLEnc(	WSXMLCipherInfo av_cipherInfo, StructureCertificates[] av_tcCerts, AlgorithmID av_algorithmOID,
								   		SecretKey    av_sessionKey,
								   		byte[] av_iv) throws Throwable {
		log.writeTrace(20, "Entering cipher_dataXMLEnc, algorithm: " + av_algorithmOID.objectID);
		byte[] 				li_cipherData = null;
		EncryptedKey 		li_cipherKey = null;
		Certificate 		lti_temCert = null;
		X509Certificate 	lti_tempCertX509 = null;
		SecretKey 			li_sessionKey = null;
		EncryptedData       lti_encryptedData = null;
		// Both lookups must succeed for encryption to run; if either gives null, the else branch
		// only logs and the method returns null.
		String              li_algorithmName = Util.oid2naturalName(av_algorithmOID.objectID);
		String              li_xmlAlgUri = XmlUtil.getXmlencAlgorithmUri(li_algorithmName);
		
		if (av_algorithmOID.objectID != null && li_algorithmName != null && li_xmlAlgUri != null) {
			// Generate session key.
			// If there is an specified key use it.
			if (av_sessionKey == null) {
				li_sessionKey = WebSignerCore.keyStoreManager.generateSymmetricKey(av_algorithmOID);
			} else {
				li_sessionKey = av_sessionKey;
			}
			
			// The result is not used: every encrypted element gets its own IV.
			if (av_iv == null) {
				Util.generateIV(li_algorithmName, av_algorithmOID.objectID);
			}

			// Compose XML encrypted element and XMLECs.
			log.writeTrace(30,"Antes de construir el EncryptedData");
			// A single EncryptedData carries every recipient key and is reused for each encrypted
			// element, so all elements share the same key set.
			lti_encryptedData = new EncryptedData(null,null,null,
					"http://www.w3.org/2001/04/xmlenc#",li_xmlAlgUri);
			
			for (int i=0; i<av_tcCerts.length; i++){
				log.writeTrace(30, "Certificate number  " + i);

				// Add XML encrypted KEY element.
				// First convert certificate to the Certificate type.
				lti_temCert = Util.X509CertToMozillaCert(av_tcCerts[i].getCertificate());
				// Now convert it to an X509Certificate.
				lti_tempCertX509 = Util.CertificateToX509(lti_temCert);		

				// The wrapped key is tagged with the RSA PKCS#1 v1.5 URI; the certificate and
				// issuer plus serial are embedded, which is what decryptSingleElement matches on.
				li_cipherKey = new EncryptedKey(null, null, 
						"http://www.w3.org/2001/04/xmlenc#rsa-1_5",
						null,null,lti_temCert);
				li_cipherKey.setKeyName(lti_tempCertX509.getSubjectDN().getName());
				li_cipherKey.setAsymetricAlgId(AlgorithmID.rsa);
				li_cipherKey.setUseSKI(false);
				li_cipherKey.setAddCertifcate(true);
				li_cipherKey.setAddIssuerAndSerial(true);
				li_cipherKey.setAddSKI(false);
				// Wraps the session key with this recipient's certificate; its output is what the
				// decryptor later hands back as transport key data.
				li_cipherKey.setTransportKeyData(webSignerCore.encryptAsymmetric(av_tcCerts[i].getCertificate(), li_sessionKey));
				lti_encryptedData.addEncryptedKey(li_cipherKey);
			}

			// Get XML encoding.
			String encoding = XmlUtil.extractEncoding(av_cipherInfo.getDataToCipherBytes(), "ISO-8859-1");
			// Without ids the whole input is encrypted as arbitrary data; with ids only those
			// elements are replaced, and the rest of the document stays readable.
			if( av_cipherInfo.getIdsToReplace() != null && av_cipherInfo.getIdsToReplace().length > 0) {
				// This document will hold the structure of the xml to cipher when using ids
				Document xmlToCipher = XmlUtil.parseDocument(av_cipherInfo.getDataToCipherBytes(), false, true, encoding);
				
				if (av_cipherInfo.isEncryptOnlyContent()) {
					// Cipher the content of the ids
					log.writeTrace(30, "Se realiza el cifrado del contenido de los ids.");
					for(int i = 0; i < av_cipherInfo.getIdsToReplace().length; i++) {
						// Each id is looked up in the document as already changed by earlier
						// iterations, so an id inside an element encrypted earlier would no longer
						// be found.
						Element elementToEncrypt = (Element) XmlUtil.findElementById(xmlToCipher, av_cipherInfo.getIdsToReplace()[i]);
						String xmlContents = XmlUtil.serializeChildren(elementToEncrypt);
						byte[] data = xmlContents.getBytes(encoding);
						byte[] cipheredData = encryptSingleElement(data, av_algorithmOID, li_sessionKey, lti_encryptedData, encoding);
						// The EncryptedData XML is parsed back into a node so it can replace the
						// children, leaving the element's own tag in clear.
						XmlUtil.replaceContentById(xmlToCipher, XmlUtil.parseDocument(cipheredData, false, true, encoding).getFirstChild(), av_cipherInfo.getIdsToReplace()[i]);
					}
				} else {
					// Cipher the content and tag of the ids
					log.writeTrace(30, "Se realiza el cifrado de los ids.");
					for(int i = 0; i < av_cipherInfo.getIdsToReplace().length; i++) {
						Element elementToEncrypt = (Element) XmlUtil.findElementById(xmlToCipher, av_cipherInfo.getIdsToReplace()[i]);
						String xmlTag = XmlUtil.serializeXml(elementToEncrypt, true);
						byte[] data = xmlTag.getBytes(encoding);
						byte[] cipheredData = encryptSingleElement(data, av_algorithmOID, li_sessionKey, lti_encryptedData, encoding);
						// Here the whole element, tag included, is replaced by the EncryptedData
						// node.
						XmlUtil.replaceElementById(xmlToCipher, XmlUtil.parseDocument(cipheredData, false, true, encoding).getFirstChild(), av_cipherInfo.getIdsToReplace()[i]);
					}
				}
				// Whatever appears before the root element, such as an XML declaration, is taken
				// from the original bytes and put back in front, because serializing only the root
				// element would drop it.
				String xmlPrefix = XmlUtil.getPrefixBeforeRoot(xmlToCipher, av_cipherInfo.getDataToCipherBytes(), encoding);
				String xmlRoot   = XmlUtil.serializeXml(xmlToCipher.getDocumentElement(), true);
				String xmlFinish = xmlPrefix + xmlRoot;
				li_cipherData = xmlFinish.getBytes(encoding);
			} else {
				// Complete cipher of the data
				log.writeTrace(30, "Se realiza el cifrado completo de los datos.");
				li_cipherData = encryptSingleElement(av_cipherInfo.getDataToCipherBytes(), av_algorithmOID, li_sessionKey, lti_encryptedData, encoding);
			}
			log.writeTrace(20, "Obtenidos los datos cifrados.");
		} else {
			log.writeTrace(10, "Algoritmo no soportado.");
		}
		log.writeTrace(20, "Saliendo de cipher_dataXMLEnc");
		return li_cipherData;
	}
	
	// dataBuffer must contain the data to cipher, encoding the encoding of
	// this dataBuffer. Only add the ciphered data to the encryptedData object,
	// this object must contain the configurated keys.
	private byte[] encryptSingleElement(byte[] dataBuffer, AlgorithmID av_algorithmOID, SecretKey av_sessionKey, EncryptedData encryptedData, String encoding) throws Exception {
		log.writeTrace(20, "Entrando en encryptXMLSingleElement");
		
		byte[] lti_iv = null;

		// Generate IV.
		lti_iv = Util.generateIV(av_algorithmOID.getImplementationName(), av_algorithmOID.objectID);

		byte[] cipherData = webSignerCore.encryptSymmetric(dataBuffer, av_algorithmOID, av_sessionKey, lti_iv);
		encryptedData.setXmlns("http://www.w3.org/2001/04/xmlenc#");
		encryptedData.setEncoding(encoding);
		encryptedData.setDataStatus(1);
		// The stored value is the IV joined with the ciphertext; decryptSingleElement expects the
		// IV at its front, 16 bytes for AES and 8 otherwise.
		encryptedData.setData(webSignerCore.composeIvAndCipherData(lti_iv, cipherData));
		encryptedData.setDataStatus(3);
		
		log.writeTrace(20, "Saliendo de encryptXMLSingleElement");
		// The returned XML reflects only this call's data, because the shared object's data is
		// overwritten on each call.
		return encryptedData.toXML();
	}
	
    /**
     * Returns a two-entry Vector: a status code as a string, then a payload. -10 means success
     * with the plaintext or rebuilt XML, -12 an XML parse error with its message, -11 no matching
     * recipient certificate with an empty payload, and -13 cancellation or any other failure with
     * a message. Errors are caught here rather than thrown.
     */
    public Vector decryptDataLevelXMLEnc(WSDecryptInfo av_decryptInfo, byte[] av_cipherData){
    	String encoding;
    	EncryptedDataReader encryptedDataReader;
    	Document xmlDoc;
    	log.writeTrace(20, "Entrando en decryptDataLevelXMLEnc");
    	Vector li_plainData = new Vector();
    	try{
    		encryptedDataReader = new EncryptedDataReader();
    		
    		encoding = XmlUtil.extractEncoding(av_cipherData, "ISO-8859-1");
			xmlDoc = XmlUtil.parseDocument(av_cipherData, false, true, encoding);
	   		// A root EncryptedData means the whole input was encrypted as arbitrary data;
	   		// otherwise it is a document with some elements encrypted.
	   		if( XmlUtil.isEncryptedData(xmlDoc.getDocumentElement())) {
	   			// Caso de cifrado de datos arbitrarios
	   			log.writeTrace(30,"El cifrado es de datos arbitrarios.");
	   			xmlDoc = XmlUtil.parseDocument(av_cipherData, false, true, encoding);
	   			String onlyChildEncryptedData = XmlUtil.serializeXml(xmlDoc.getDocumentElement(), true);
	   			EncryptedData encryptedElement = decryptSingleElement(onlyChildEncryptedData.getBytes(encoding), encoding, encryptedDataReader);
	   			li_plainData.addElement(new Integer(-10).toString());
				// The decrypted bytes are decoded with the encoding of the encrypted wrapper, not
				// any encoding declared inside the plaintext.
				li_plainData.addElement(new String(encryptedElement.getData(),encoding));
	   		} else {
	   			// Caso de cifrado de datos xml
	   			log.writeTrace(30,"El cifrado es de datos parciales.");
	   			NodeList result  = XmlUtil.getEncryptedDataElements(xmlDoc);
	   			// Always takes item 0 and never advances, so the loop ends only if each
	   			// replacement removes that node from result; result must therefore follow changes
	   			// made to xmlDoc.
	   			while(result.getLength() > 0) {
	   				Node encryptedDataNode = result.item(0);
	   				String onlyChildEncryptedData = XmlUtil.serializeXml((Element)encryptedDataNode, true);
	   				EncryptedData encryptedElement = decryptSingleElement(onlyChildEncryptedData.getBytes(encoding), encoding, encryptedDataReader);
	   				byte[] encryptedElementData = encryptedElement.getData();
	   				try{
	   					// The plaintext is parsed as a standalone document; this works when a
	   					// whole element, tag included, was encrypted.
	   					XmlUtil.replaceNode(xmlDoc, XmlUtil.parseDocument(encryptedElementData, false, false, encoding).getDocumentElement(), encryptedDataNode);
	   				}catch( SAXParseException saxException ) {
	   					log.writeTrace(30, "Excepcion controlada: " + saxException.getMessage());
	   					// Puede que se haya producido el error por que se esta cifrando solo el contenido del tag.
	   					XmlUtil.replaceChildrenWithXml(xmlDoc, encryptedDataNode.getParentNode(), encryptedElementData, encoding);
	   				}
	   			}
	   			// The prologue before the root is restored, as on the encrypt path.
	   			String xmlPrefix = XmlUtil.getPrefixBeforeRoot(xmlDoc, av_cipherData, encoding);
	   			String xmlRoot = XmlUtil.serializeXml(xmlDoc.getDocumentElement(), true);
	   			String xmlFinished = xmlPrefix + xmlRoot;
	   			li_plainData.addElement(new Integer(-10).toString());
	   			li_plainData.addElement(xmlFinished);
	   		}
	    log.writeTrace(30, "Obtenidos datos originales.");
	    }catch (Throwable e) {
	    	if ( e instanceof SAXParseException ) {
	    		log.writeTrace(10, "Error en el parseo XML: " + e.getMessage());
	    		li_plainData.addElement(new 
	    				Integer(-12).toString());
	    		li_plainData.addElement("Error en el parseo XML: " + e.getMessage());
	    	} else if (Util.CERTIFICATE_NOT_FOUND.equals(e.getMessage())) {
	    		log.writeTrace(10, "Recipient certificate not found");
	    		li_plainData.addElement(new Integer(-11).toString());
	    		li_plainData.addElement("");
	    	} else if (Util.isCanceledOperation(e.getMessage())) {
	    		log.writeTrace(20, Util.OPERATION_CANCELED);
	    		li_plainData.addElement(new 
	    				Integer(-13).toString());
	    		li_plainData.addElement(Util.OPERATION_CANCELED);
	    	} else {
				log.writeTrace(10, "Error durante el cifrado: "+e.getMessage());
				log.writeTrace(10, TBSException.getStackTrace(e));
				li_plainData.addElement(new 
						Integer(-13).toString()); 
				li_plainData.addElement(e.getMessage());
	    	}
		}finally{
			log.writeTrace(20, "Saliendo de decryptDataLevelXMLEnc");
		}
      return li_plainData;
    }
	
	// Decrypts one EncryptedData element with the private key of the first
	// recipient found in the key store; throws CERTIFICATE_NOT_FOUND if none is found.
	private EncryptedData decryptSingleElement(byte[] actualData,
			String encoding, EncryptedDataReader encryptedDataReader)
			throws Throwable {
		// The first EncryptedKey whose recipient is found in the key store wins; after the loop
		// encryptedKey still refers to that matching key, whose transport data is then unwrapped.
		log.writeTrace(20, "Entrando en decrypSingleElement");
		StructureCertificates psce = null;
		InputSource source = new InputSource(new ByteArrayInputStream(actualData));
		source.setEncoding(encoding);
		EncryptedData encryptedData = encryptedDataReader.readEncryptedData(source);
		EncryptedKey encryptedKey = null;
		String issuer = null;
		Object serialNumber = null;
		int numKeys = encryptedData.getNumKeys();
		for( int i=0; i<numKeys; i++ ) {
			encryptedKey = encryptedData.getEncryptedKey(i);
			Certificate certificate = encryptedKey.getRecipientsCertificate();
			if(null != certificate) {
				// An embedded certificate takes priority; only without one are the issuer and
				// serial fields of the EncryptedKey itself used.
				issuer = certificate.getInfo().getIssuer().getRFC1485();
				serialNumber = certificate.getInfo().getSerialNumber();
			} else {
				issuer = encryptedKey.getIssuer();
				serialNumber = encryptedKey.getSerialNumber();
			}
			if(null != issuer && null != serialNumber ) {
				// The serial number is cast to BigInteger, so any other type here fails with a
				// ClassCastException.
				psce = WebSignerCore.keyStoreManager.getCertificateStructure(issuer, new INTEGER((BigInteger)serialNumber));
				if(null != psce) {
					break;
				}
			}
		}
		if(null == psce) {
			throw new Exception(Util.CERTIFICATE_NOT_FOUND);
		}
		PrivateKey li_privateKey = psce.getPrivateKey();
		byte[]     li_transportKeyData = encryptedKey.getTransportKeyData();
		String encryptionAlg = encryptedData.getEncryptionMethod();
		encryptionAlg = XmlUtil.algorithmUriToName(encryptionAlg);
		AlgorithmID li_algorithmID = AlgorithmID.getAlgOIDByName(encryptionAlg);
		byte[] li_cipherDatabyte = encryptedData.getData();
		byte[] tempData = null;
		byte[] tempIv = null;
		// IV length comes from the algorithm name: 16 when it contains "AES", otherwise 8. For
		// example, 40 bytes of AES data split into a 16-byte IV and 24 bytes of ciphertext.
		if(encryptionAlg.indexOf("AES") >= 0) {
			tempIv = new byte[16];
		}else {
			tempIv = new byte[8];
		}
		// Data shorter than the IV gives a negative array size and throws before any decryption.
		tempData = new byte[li_cipherDatabyte.length - tempIv.length];
		System.arraycopy(li_cipherDatabyte, 0, tempIv, 0, tempIv.length);
		System.arraycopy(li_cipherDatabyte, tempIv.length, tempData, 0, tempData.length);
		// Unwraps the session key with the private key, then decrypts the ciphertext with the IV
		// taken from the front.
		tempData = webSignerCore.decrytpData(psce, li_algorithmID, 
				li_transportKeyData, 
				tempData,
				li_privateKey,
				tempIv);
		// The returned object holds the plaintext in place of the cipher value.
		encryptedData.setData(tempData);
		encryptedData.setDataStatus(1);
		log.writeTrace(20, "Saliendo de decrypSingleElement");
		return encryptedData;
	}

	
	/**
	 * File variant that always starts with headerWritten set to false.
	 */
	public void cipher_dataXMLEnc(WSXMLCipherInfo av_cipherInfo,
			FileInputStream av_fis, FileOutputStream av_fos,
			StructureCertificates[] av_tcCerts, AlgorithmID av_algorithmOID,
			SecretKey av_sessionKey, byte[] av_iv)
			throws Throwable {
		cipher_dataXMLEnc(av_cipherInfo, av_fis, av_fos, av_tcCerts, av_algorithmOID, av_sessionKey, av_iv, false);
	}

	/**
	 * All the encryption work happens inside CipherWritingHandler as SAX events arrive; this
	 * method only copies the settings into its fields before parsing, so they must all be set
	 * before parseStream starts. Unlike the in-memory path, the encoding comes from the cipher
	 * info, not from the input.
	 */
	public void cipher_dataXMLEnc(WSXMLCipherInfo av_cipherInfo, InputStream av_inputStream, OutputStream av_outputStream,
			StructureCertificates[] av_tcCerts, AlgorithmID av_algorithmOID,
			SecretKey    av_sessionKey, byte[] iv, boolean headerWritten) throws Throwable {
		SAXParser saxParser = null;
		CipherWritingHandler cipherWritingHandler = null;
		String encoding;
		
		cipherWritingHandler = new CipherWritingHandler(this);
		cipherWritingHandler.encryptOnlyContent = av_cipherInfo.isEncryptOnlyContent();
		cipherWritingHandler.idsToEncrypt = av_cipherInfo.getIdsToReplace();
		cipherWritingHandler.info = av_cipherInfo;
		cipherWritingHandler.certificates = av_tcCerts;
		cipherWritingHandler.algorithm = av_algorithmOID;
		cipherWritingHandler.secretKey = av_sessionKey;
		cipherWritingHandler.iv = iv;
		cipherWritingHandler.output = av_outputStream;
		cipherWritingHandler.headerWritten = headerWritten;
		encoding = Util.checkEncoding(av_cipherInfo.getEncoding());
		cipherWritingHandler.encoding = encoding;
		saxParser = XmlUtil.createSaxParser();
        XmlUtil.parseStream(saxParser, av_inputStream, encoding, cipherWritingHandler);
	}

	/**
	 * Streams the input through DecryptingHandler, which writes the result to av_fos. Failures are
	 * rethrown; a cancellation becomes a new Exception whose message is exactly
	 * OPERATION_CANCELED, so callers can tell it apart by message.
	 */
	public void decryptDataLevelXMLEnc(WSDecryptInfo av_decryptInfo,
			FileInputStream av_fis, FileOutputStream av_fos)
			throws Throwable {
		Throwable tr = null;
		SAXParser saxParser = null;
		DecryptingHandler decryptingHandler = null;

		log.writeTrace(20, "Entrando en decryptDataLevelXMLEnc");
		decryptingHandler = new DecryptingHandler();
		decryptingHandler.encoding = Util.checkEncoding(av_decryptInfo.getEncoding());
		decryptingHandler.output = av_fos;
		try {
			saxParser = XmlUtil.createSaxParser();
	        XmlUtil.parseStream(saxParser, av_fis, decryptingHandler.encoding, decryptingHandler);			
		} catch ( Throwable e ) {
			tr = e;
			if (Util.isCanceledOperation(e.getMessage())) {
				log.writeTrace(20, Util.OPERATION_CANCELED);
				throw new Exception(Util.OPERATION_CANCELED);
			} else {
				log.writeTrace(10, TBSException.getStackTrace(tr));
		        // Any other failure is logged with its stack trace and wrapped as the cause of a
		        // new Exception.
		        throw new Exception(tr);			
			}
       }
	}
	
}
