/*
 * A SAX handler that re-parses an XML Encryption template and drives a RecordingInputStream so the
 * raw bytes around the encrypted data's CipherValue can be split out. A cursor moves from 0 to 1
 * when an EncryptedKey element closes, and from 1 to 2 when a KeyInfo closes afterwards; only at 2
 * are CipherValue tags acted on. When CipherValue starts, recording stops. On the first text
 * chunk, the buffered bytes before that text are written to the stream's output. When CipherValue
 * ends, the buffer is trimmed past the last text and recording resumes into lastPart. Callers must
 * set inputReference and encoding before parsing.
 */
package com.quarenia.asf.websigner64.bl.cipher.xml.byblock.util;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.RecordingInputStream;

public class ByBlockCipherTemplateXMLHandler extends DefaultHandler {

	static Log log = UtilLogs.getLog(ByBlockCipherTemplateXMLHandler.class);
    // Cursor que indica la zona del XML donde se encuentra
    private int cursor = 0;
    // Indica si encontró el CipherValue
    private boolean found = false;
    // Referencia al input
    public RecordingInputStream inputReference = null; 
    /**
     * Holds the text of the latest characters call made while recording was off. endElement uses
     * it to find where the cipher value text ends in tempBuf.
     */
    private String lastFound = "";
    public String encoding = null;
    /**
     * True only between the CipherValue start tag and the first characters call after it.
     */
    private boolean first = false;
    /**
     * After CipherValue closes, this becomes the recording target and collects the bytes that
     * follow it.
     */
    public ByteArrayOutputStream lastPart = new ByteArrayOutputStream();
    
    /**
     * Prender el flag del cipherValue.
     */
    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
    	
    	try{
	        // Tag names are matched with contains, so any prefix works. The cursor is never reset,
	        // so a single parse handles only the first qualifying CipherValue region.
	        if (cursor == 2) {
	        	if (qName.contains("CipherValue")){
	        		found = true;
	        		first = true;
	                // Entramos en esta sección, hay que copiar
	                // el buffer a la salida 
	        		inputReference.setIsRecording(false);
	        	}
	        }
	        
	
	        return;
	        
    	}catch(Throwable e){ 
			log.writeTrace(10, TBSException.getStackTrace(e));
    		throw new SAXException(new Exception(e));
    	}
    	
    }

    /**
     * Apagar el flag del cipherValue.
     */
    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {

    	// These checks run in sequence on the same tag name, and the cursor only ever moves
    	// forward.
    	if (qName.contains("EncryptedKey")){
    		cursor = 1;
    	}
        if (cursor == 1){
        	if (qName.contains("KeyInfo")){
        		cursor = 2;
        	}
        }
        if (cursor == 2){
        	if (qName.contains("CipherValue")){
        		found = false;
        		
    			try {
    				// The byte offset is found by re-encoding the decoded prefix, so multibyte
    				// characters count correctly. For example, with tempBuf
    				// "XYZ</xenc:CipherValue>" and lastFound "XYZ", byteEnd is 3, so the kept
    				// bytes start at the end tag.
    				String tempBuf = new String(inputReference.tempBuf, encoding);
					int index = tempBuf.indexOf(lastFound);
					int byteEnd = tempBuf.substring(0, index + lastFound.length()).getBytes(encoding).length;
					byte[] auxTempBuf = new byte[inputReference.tempBuf.length - byteEnd];
					System.arraycopy(inputReference.tempBuf, 
							byteEnd, 
							auxTempBuf, 
							0, 
							auxTempBuf.length);
					inputReference.tempBuf = auxTempBuf;
					inputReference.output = lastPart;
					inputReference.setIsRecording(true);
    			} catch (Throwable e) {
    				log.writeTrace(10, TBSException.getStackTrace(e));
    	    		throw new SAXException(new Exception(e));
    			}
        
        	}
        }

        return;
    }
    
    /**
     * Escribir si está encendido.
     */
    public void characters(char buf [], int offset, int len) throws SAXException {

    	try{
			if (found){
	    		// On the first chunk, every byte of tempBuf before the value text is written out.
	    		// For example, "<xenc:CipherValue>ABC" with text "ABC" writes
	    		// "<xenc:CipherValue>".
	    		String tempBuf = new String(inputReference.tempBuf, encoding);
	    		if (first){
	    			String toFind = new String(buf, offset, len);	    			
	    			int index = tempBuf.indexOf(toFind);
	    			String stringToWrite = tempBuf.substring(0, index);
	        		byte[] toWrite = stringToWrite.getBytes(encoding);
	        		inputReference.output.write(toWrite);
	    		}
	    		first = false;
	    	}
	    	
	    	// This runs on every chunk while recording is off, so lastFound ends up holding the
	    	// final text chunk before the end tag.
	    	if (!inputReference.getIsRecording()){
	    		lastFound = new String(buf, offset, len);
	    	}

	    	return;
			
    	}catch(Throwable e){ 
			// Errors are wrapped in SAXException so they can travel through the SAX parser.
			log.writeTrace(10, TBSException.getStackTrace(e));
    		throw new SAXException(new Exception(e));
    	}
    	
    }
    
}
