/*
 * Wraps a signed S/MIME message so that the signed content, the signature structure and its Base64
 * text can be read, and so that a new signature can replace the old one. A multipart is read as
 * content in body part 0 and a detached signature in body part 1. A single part is read as a
 * signature structure whose encapsulated data, if any, becomes the content. The fields signedData,
 * b64SignedData and contentWithSignature are kept in step, and setSignedData rolls all three back
 * if rewriting the MIME part fails.
 */
package com.quarenia.asf.websigner64.bl.util.sign.smime;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper.MIMEProcessable;
import com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper.MIMEProcessableBodyPartInbound;
import com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper.MIMEProcessableByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7Data;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Envoltura alrededor de un objeto CMS SignedData.
 * <p>
 * Esta clase permite acceder al contenido y objeto CMS contenido en un mensaje MIME firmado.
 */
public class SMIMESigned
{
	/**
	 * Trace levels used in this class are 10 for failures, 20 for entry and exit, and 30 for step
	 * detail.
	 */
	private static Log log = UtilLogs.getLog( SMIMESigned.class );

    /**
     * Holds the MimeMultipart or Part given to the constructor; setSignedData may replace a lone
     * Part with a freshly built MimeBodyPart.
     */
    private Object contentWithSignature;
    /**
     * The signed content as a body part: part 0 of a multipart, or rebuilt from encapsulated bytes
     * for a single Part.
     */
    private MimeBodyPart content;

    private PKCS7SignedData signedData;
    /**
     * Base64 text of signedData's encoding, regenerated whenever signedData changes.
     */
    private String b64SignedData;
    /**
     * Source for getRawContent and getContentAsMimeMessage; it is null when the signature carries
     * no usable encapsulated data or decoding failed.
     */
    private MIMEProcessable processableContent;

    /**
     * Helper para obtener un InputStream de un MimeBodyPart.
     */
    private static InputStream extractStream(Part bodyPart)
        throws MessagingException
    {
       
        InputStream inStream;

        try
        {
            // JavaMail returns the part body already decoded from its Content-Transfer-Encoding,
            // so the parser receives the binary structure.
            inStream = bodyPart.getInputStream();
        }
        catch (IOException p)
        {
            // Wrapping the IOException means callers only have to handle MessagingException from
            // this helper.
            throw new MessagingException( "can't extract input stream: " + p);
        }

        return inStream;
    }

    /**
     * Helper para parsear el InputStream y generar un objeto PKCS7SignedData.
     */
    private static PKCS7SignedData parseSignedData(InputStream in)
    {
        return PKCS7SignedData.getInstance( in );
    }

    /**
     * Construye un objeto PKCS7SignedData desde un InputStream.
     */
    private void initFromStream(MIMEProcessable p, InputStream in)
    {
        // Sets the content source before parsing, so it is kept even if parsing throws.
        processableContent = p;
        this.signedData = parseSignedData(in);
    }

    /**
     * Construye un objeto PKCS7SignedData desde un InputStream.
     */
    private void parseStream(InputStream in)
    {
        PKCS7SignedData signedData = PKCS7SignedData.getInstance( in );
        
        this.signedData = signedData;
        
        try {
    		// Chooses the content from the encapsulated data. A data-type payload with bytes gives
    		// those bytes. A data type without content, such as a detached signature, gives null.
    		// The other checked type with content gives its whole encoding. Anything else gives
    		// null.
    		if (((PKCS7)signedData.getData()).getObjectID().equals(PKCS7Data.oid) &&
    				((PKCS7)signedData.getData()).hasContent()){
                // The cast assumes getData on a data-type payload returns the raw byte array.
                this.processableContent = new MIMEProcessableByteArray( (byte[])((PKCS7)signedData.getData()).getData());
        	}else if (((PKCS7)signedData.getData()).getObjectID().equals(PKCS7Data.oid)){
                this.processableContent = null;
    		}else if (((PKCS7)signedData.getData()).getObjectID().equals("1.2.840.113549.1.7.2") &&
    				((PKCS7)signedData.getData()).hasContent()){
                // Here the nested structure itself, not an inner payload, becomes the content, by
                // re-encoding it.
                this.processableContent = new MIMEProcessableByteArray( ((PKCS7)signedData.getData()).getEncoded());    			
    		}else{
    			this.processableContent = null;
    		}
		} catch (IOException e) {
			// A decoding failure is logged rather than thrown, so the signature still loads with
			// no content.
			this.processableContent = null;
			log.writeTrace(10, "No puede decodificar los datos " + TBSException.getStackTrace(e));
		}
    }

    /**
     * Construye un objeto PKCS7SignedData desde
     * un MIMEProcessable y
     * un objeto PKCS7SignedData.
     */
    private void storeState(MIMEProcessable processableContent, PKCS7SignedData signedData)
    {
        // Stores the content and signature together so the pair stays consistent before derived
        // fields are computed.
        this.processableContent = processableContent;
        this.signedData = signedData;
    }

    /**
     * Construye un objeto PKCS7SignedData desde un
     * objeto PKCS7SignedData.
     */
    private void resolveProcessable(PKCS7SignedData signedData)
    {
        // Applies the same content-selection branches as parseStream, but to an already parsed
        // signature object.
        this.signedData = signedData;
        
        try {
    		if (((PKCS7)signedData.getData()).getObjectID().equals(PKCS7Data.oid) &&
    				((PKCS7)signedData.getData()).hasContent()){
                this.processableContent = new MIMEProcessableByteArray( (byte[])((PKCS7)signedData.getData()).getData());
        	}else if (((PKCS7)signedData.getData()).getObjectID().equals(PKCS7Data.oid)){
                this.processableContent = null;
    		}else if (((PKCS7)signedData.getData()).getObjectID().equals("1.2.840.113549.1.7.2") &&
    				((PKCS7)signedData.getData()).hasContent()){
                this.processableContent = new MIMEProcessableByteArray( ((PKCS7)signedData.getData()).getEncoded());    			
            	}else {
    			this.processableContent = null;
    		}
		} catch (IOException e) {
			this.processableContent = null;
			log.writeTrace(10, "No puede decodificar los datos " + TBSException.getStackTrace(e));
		}
    }

    /**
     * Construye un objeto SMIMESigned a partir de un MimeMultipart.
     *
     * @param ibpMessage MimeMultipart a usar.
     */
    public SMIMESigned(MimeMultipart ibpMessage)
        throws MessagingException, IOException
    {
    	// Body part 0 is taken as the signed content and body part 1 as the detached signature;
    	// any further parts are ignored.
    	log.writeTrace(20, "Entrando en el constructor.");
        /**
         * Crea un Objeto MIMEProcessable.
         */
        MIMEProcessable contentT = new MIMEProcessableBodyPartInbound( ibpMessage.getBodyPart( 0) );

        /**
         * Crea un objeto PKCS7SignedData.
         */
        PKCS7SignedData p7s = parseSignedData( extractStream(ibpMessage.getBodyPart(1)) );

        // storeState must run before the Base64 line below, which reads the signedData field
        // rather than the local p7s.
        storeState(contentT, p7s);

        this.contentWithSignature = ibpMessage;
        // The cast requires body part 0 to be a MimeBodyPart.
        this.content = (MimeBodyPart)ibpMessage.getBodyPart(0);
        this.b64SignedData = BASE64Encoder.encode( signedData.getEncoded());
    }

    /**
     * Construye un objeto SMIMESigned desde un Part.
     *
     * @param mimePart Part a usar.
     */
    public SMIMESigned(Part mimePart)
    throws MessagingException, SMIMEException, SMIMEException, IOException {
    	/**
    	 * Crea un objeto PKCS7SignedData.
    	 */
    	log.writeTrace(20, "Entrando en el constructor.");
    	// parseStream fills both signedData and processableContent from the encapsulated data.
    	parseStream(extractStream( mimePart ));
    	// The content must be embedded in the signature here, because processableContent is
    	// dereferenced and its content cast to byte[] to rebuild the body part.
    	this.contentWithSignature = mimePart;
    	
    	/**
         * Extrae todo el contenido.
         */
    	this.content = SMIMEUtils.toMimeBodyPart( (byte[])processableContent.getContent() );
    	this.b64SignedData = BASE64Encoder.encode( signedData.getEncoded());
    	
    }

    /**
     * 
     * Obtiene un MimeBodyPart del contenido que ha sido firmado.
     * @return MimeBodyPart del contenido firmado.
     */
    public MimeBodyPart getContent()
    {
        return this.content;
    }

    /**
     * Obtiene un raw byte[] del contenido que ha sido firmado.
     *
     * @return contenido firmado.
     */
    public byte[] getRawContent(){
        try
        {
        	// Every failure, including a null processableContent, is caught below and turns into a
        	// logged null result.
        	ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            processableContent.write(bOut);
            return bOut.toByteArray();
        }
        catch (Exception e)
        {
        	log.writeTrace(10, "No puede extraer los datos " + TBSException.getStackTrace(e));
        }
        // Reached only after a logged failure.
        return null;
    }

    /**
     * Obtiene el objeto CMS SignedData.
     * @return CMS SignedData object.
     */
    public PKCS7SignedData getSignedData()
    {
        return this.signedData;
    }

    /**
     * Acepta un objeto CMS SignedData para reemplazar el objeto CMS SignedData actual.
     * Inyecta este nuevo CMS SignedData en el cuerpo del mensaje.
     *
     * @param signedData CMS SignedData object
     */
    public void setSignedData(PKCS7SignedData signedData){
    	// Snapshot of the three linked fields so the catch block can restore them if anything
    	// below throws.
    	Object lastContentWithSignature = this.contentWithSignature;
    	PKCS7SignedData lastSignedData = this.signedData;
    	String lastB64SignedData = this.b64SignedData;
            try {
            log.writeTrace(20, "Entrando en setSignedData.");
            this.signedData = signedData;
            // Encoding happens before the MIME target is checked, so the early returns below keep
            // the new signature and Base64 text.
            this.b64SignedData = BASE64Encoder.encode( signedData.getEncoded());
            Part mime = null;

        	// A multipart keeps its signature at index 1, matching the layout the multipart
        	// constructor reads.
        	if (this.contentWithSignature instanceof MimeMultipart)
        	{
        	    log.writeTrace(30, "MimeMultipart esta siendo modificado");
        		mime = ((MimeMultipart)contentWithSignature).getBodyPart(1);
        	}else if (contentWithSignature instanceof Part){
        	    log.writeTrace(30, "MimePart ha sido modificado.");
        		mime = (Part) contentWithSignature;        	
        	}else{
                return;
        	}
        	if (mime == null){
        	    return;
        	}
        	
            // Every existing header is copied onto the replacement part, so the type, disposition
            // and description of the old signature carry over.
            Enumeration hdrE = mime.getAllHeaders();
            InternetHeaders igHeader = new InternetHeaders();
            boolean isfCB64 = false;
            boolean isfChEnc = false;
            while( hdrE.hasMoreElements())
            {
            	Header hdr = (Header) hdrE.nextElement();
            	log.writeTrace(30, "Cabecera: " + hdr.getName() + " = " + hdr.getValue() );
            	igHeader.addHeader( hdr.getName(), hdr.getValue() );
            	// Header names and the value base64 are compared case-sensitively, so a header
            	// written as content-transfer-encoding or a value of BASE64 is not matched.
            	if( hdr.getName().equals( "Content-Transfer-Encoding")){
            		isfChEnc = true;
            	}
            	if( hdr.getName().equals( "Content-Transfer-Encoding") && hdr.getValue().equals( "base64")){
            		isfCB64 = true;
            	}
            }
            MimeBodyPart signature = null;
        	// No transfer encoding at all: one is added as base64 and the body is Base64 text. For
        	// example, a part with only Content-Type gains Content-Transfer-Encoding: base64.
        	if( !isfChEnc ){
        		igHeader.addHeader( "Content-Transfer-Encoding", "base64");
            	log.writeTrace(30,"Introduciendo un nuevo contenido");
        		signature = new MimeBodyPart( igHeader, BASE64Encoder.encode( this.signedData.getEncoded() ).getBytes());
        	} else {
            	if( isfCB64){
            		signature = new MimeBodyPart( igHeader, BASE64Encoder.encode( this.signedData.getEncoded() ).getBytes());
            	} else {
            		log.writeTrace(30, "Encontrada 7-bit o otra transferencia de contenido");
            		// Any other declared encoding, such as 7bit or binary, gets the raw encoded
            		// bytes under the copied header.
            		signature = new MimeBodyPart( igHeader, this.signedData.getEncoded() );
            	}
        	}
        	
        	// A lone Part is replaced by the new MimeBodyPart object rather than modified in
        	// place.
        	if (!(this.contentWithSignature instanceof MimeMultipart)){
        		if (this.contentWithSignature instanceof Part){
                    log.writeTrace(30, "MimePart ha sido modificada.");
                	this.contentWithSignature = signature;
        		}
        		return;
        	}
        	
            log.writeTrace(30, "MimeMultipart esta siendo modificada.");
        	MimeMultipart mmp = (MimeMultipart) contentWithSignature;
            // Removing index 1 and appending puts the new signature last, which is index 1 again
            // when the multipart has exactly two parts.
            mmp.removeBodyPart(1);
            mmp.addBodyPart( (MimeBodyPart)signature);
        }
        catch (Exception e)
        {
        	// Restores the snapshot fields; the failure is logged and not rethrown.
        	this.contentWithSignature = lastContentWithSignature;
        	this.signedData = lastSignedData;
        	this.b64SignedData = lastB64SignedData;
        	log.writeTrace(10, "Error introduciendo un nuevo p7: " + e.getMessage());
        }
    }

    /**
     * Devuelve las firmas codificadas en Base64 para el objeto.
     *
     * @return las firmas codificadas en Base64 para este objeto.
     */
    public String getB64SignedData()
    {
        return this.b64SignedData;
    }

    /**
     * Obtiene el contenido firmado en un MimeMessage apropiado.
     *
     * @param session to used by MIME provider.
     * @return the content.
     * @throws MessagingException on a MIME issue.
     */
    public MimeMessage getContentAsMimeMessage(Session session)
        throws MessagingException, IOException
    {
    	log.writeTrace(20, "Entrando en getContentAsMimeMessage.");
        byte[] m = null;
        // Only byte[] and MimePart contents are accepted; other types, including null, lead to a
        // MessagingException naming the type.
        Object content = this.processableContent.getContent();
        if (content instanceof byte[])
            m = (byte[])content;
        else if (content instanceof MimePart)
        {
        	MimePart part = (MimePart)content;
            if (part != null)
            {
            	// The part's reported size is used only as the buffer's initial capacity.
            	ByteArrayOutputStream bOut= new ByteArrayOutputStream(part.getSize());
                part.writeTo(bOut);
                m = bOut.toByteArray();
            }
            else
            {
                throw new MessagingException("No puede transformar el contenido de tipo MimePart con valor (null) en un MimeMessage.");
            }
        }
        else
        {
            String encoding = "<null>";
            if (content != null)
                encoding = content.getClass().getName();
            throw new MessagingException("No puede transformar el contenido de tipo " + encoding + " en un MimeMessage.");
        }
        if( m != null){
        	ByteArrayInputStream bIn = new ByteArrayInputStream(m);
            log.writeTrace(20, "Saliendo de getContentAsMimeMessage.");
        	// The bytes are parsed as a complete message, so they must begin with their own
        	// headers.
        	return new MimeMessage(session, bIn);
        }else{
        	return null;
        }
    }
    
    public Object getContentWithSignature(){
    	return this.contentWithSignature;
    }

    public byte[] getRawContentForMIMEMessageWithoutHeaders(Session session) throws Exception{
    	// Exact header names that are stripped from the regenerated content part; all other
    	// headers are kept.
    	HashSet ocultar = new HashSet();
    	ocultar.add("Content-Type");
    	ocultar.add("Content-Transfer-Encoding");
    	
    	MimeMessage mm = getContentAsMimeMessage(session);
        // The generator rebuilds the message as a content body part; only that part is used here
        // and nothing is signed.
        SMIMESignedGenerator mg = new SMIMESignedGenerator((mm));

        MimeBodyPart message = mg.getContent();
    	Enumeration hdrE = message.getAllHeaders();
    	
    	while( hdrE.hasMoreElements()){
    		Header hdr = (Header) hdrE.nextElement();
    		if (!ocultar.contains(hdr.getName())){
                continue;
    		}
    		// The headers removed are on the same body part whose header enumeration is being
    		// walked, since getContent returns the same object each time.
    		mg.getContent().removeHeader(hdr.getName());
    	}
    	
        // The result is the content part's headers that remain plus its body, as JavaMail writes
        // them.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        mg.getContent().writeTo(bOut);
        byte[] smime = bOut.toByteArray();
        return smime;
    }
}
