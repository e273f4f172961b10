/*
 * Encrypts a file into XML Encryption form and decrypts such files by handing file streams to the
 * core's XML cipher helper. cipher_data derives an IV from the symmetric algorithm's name and OID
 * and gets a fresh symmetric key from the shared static key store manager. It then streams the
 * input to the output file. When the input does not parse as XML and no ids to replace are set, it
 * wraps the input in an added element and encrypts only the content. decryptDataLevelXMLEnc reads
 * both paths from the decrypt info and reports the outcome as a two-string array instead of
 * throwing.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.byblock;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCipherInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSDecryptInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.File;

import javax.crypto.SecretKey;

import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.SequenceInputStream;

public class XMLCipherByBlockManager
{

    static Log log = UtilLogs.getLog(XMLCipherByBlockManager.class);

    public XMLCipherByBlockManager()
    {
    }
    
	/**
	 * cipherInfo must be a WSXMLCipherInfo, because it is cast on every helper call. The encrypted
	 * result goes to outputFile, and the method always returns null.
	 */
	public static String cipher_data(WebSignerCore webSigner, File inputFile, File outputFile, StructureCertificates[] structureCertificate, 
			AlgorithmID algorithm, WSCipherInfo cipherInfo) throws Throwable {

		log.writeTrace(20, "Entrando en cipher_data file streaming.");

		AlgorithmID simAlgOID = null;
		byte[] iv = null;
		SecretKey simKey = null;

		simAlgOID = (AlgorithmID) algorithm;
		String algName = Util.oid2naturalName(simAlgOID.objectID);
		String algOID = simAlgOID.objectID;
		// The IV and the key built here are passed unchanged to both encryption attempts, so the
		// fallback reuses them.
		iv = Util.generateIV(algName, algOID);

		simKey = WebSignerCore.keyStoreManager.generateSymmetricKey(simAlgOID);
		cipherInfo.setData("a");

		log.writeTrace(20, "Es XML");
		cipherInfo.setData("<tag>a</tag>");
    		
		try{
				
			// This stream is consumed by the failed parse, so the fallback opens a new
			// FileInputStream on the same file.
			webSigner.t_xmlCipherHelper.cipher_dataXMLEnc(((WSXMLCipherInfo) cipherInfo), new FileInputStream(inputFile), 
				new FileOutputStream(outputFile), 
				structureCertificate, algorithm, simKey, iv);
			
			
		}catch(SAXException e){
			
			// Only SAX parse failures reach the fallback; any other exception from the helper
			// propagates to the caller.
			log.writeTrace(10, TBSException.getStackTrace(e));
			
			//No es un xml válido.
			if( ((WSXMLCipherInfo) cipherInfo).getIdsToReplace() == null){
				
				// The binary fallback runs only when no element ids were requested, because
				// targeting elements needs a parsable tree; otherwise the parse error is rethrown
				// below.
				log.writeTrace(10, "No se puede parsear el documento como un XML. Se cifra como datos binarios.");
				
				FileInputStream inputStreamReloaded = new FileInputStream(inputFile);
				((WSXMLCipherInfo) cipherInfo).setEncryptOnlyContent(true);
				// The wrapper tags are encoded with the info's encoding so they match the file
				// bytes. For example, input "abc" is streamed as "<tagAdded>abc</tagAdded>".
				ByteArrayInputStream xmlBegin = new ByteArrayInputStream("<tagAdded>".getBytes(cipherInfo.getEncoding()));
				ByteArrayInputStream xmlEnd = new ByteArrayInputStream("</tagAdded>".getBytes(cipherInfo.getEncoding()));
				SequenceInputStream xmlAdded	= new SequenceInputStream(xmlBegin, inputStreamReloaded);
				// Chaining [begin + file] and then [+ end] yields the three parts in document
				// order.
				SequenceInputStream xmlAdded1	= new SequenceInputStream(xmlAdded, xmlEnd);
				
				webSigner.t_xmlCipherHelper.cipher_dataXMLEnc(((WSXMLCipherInfo) cipherInfo), xmlAdded1, 
					new FileOutputStream(outputFile), 
					structureCertificate, algorithm, simKey, iv, true);
				
			} else {
				throw e;
			}

		}
		
		return null;

	}
	
    /**
     * On success it returns {"-10", output path}. On any Throwable it returns {"0", message},
     * where a cancelled operation gives Util.OPERATION_CANCELED as the message.
     */
    public static String[] decryptDataLevelXMLEnc(WebSignerCore web, WSDecryptInfo decInfo) throws Throwable{
    	

		File inputFile = new File(decInfo.getPathOfDataToDecrypt());
		File outputFile = new File(decInfo.getPathFileToReturn());
		
			try{
			
				web.t_xmlCipherHelper.decryptDataLevelXMLEnc(decInfo, 
					new FileInputStream(inputFile), 
					new FileOutputStream(outputFile));
				
			}catch(Throwable e){
				
				// Cancellation is detected from the exception message alone and is logged at level
				// 20 without a stack trace.
				if (Util.isCanceledOperation(e.getMessage())){
					log.writeTrace(20,Util.OPERATION_CANCELED);
					String message[] = new String[2];
					message[0] = "0";
					message[1] = Util.OPERATION_CANCELED;
			    	return message;
				} else {
					log.writeTrace(10, TBSException.getStackTrace(e));
					String message[] = new String[2];
					message[0] = "0";
					message[1] = e.getMessage();
			    	return message;
				}
				
				
			}
			
			
		String message[] = new String[2];
		message[0] = "-10";
		message[1] =  decInfo.getPathFileToReturn();
    	return message;
    	
    }

}
