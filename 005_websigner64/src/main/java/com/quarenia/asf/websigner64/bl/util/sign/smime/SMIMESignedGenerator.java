package com.quarenia.asf.websigner64.bl.util.sign.smime;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.IOException;
import java.util.Enumeration;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7Data;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.signers.SignerInfo;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Generador de firmas S/MIME/CMS (Cryptographic Message Syntax). Los
 * objetos creados haciendo uso de esta clase se encapsulan en
 * un cuerpo MIME.
 */
public class SMIMESignedGenerator extends SMIMEGenerator
{
	private static Log log = UtilLogs.getLog( SMIMESignedGenerator.class );

	public static final String DIGEST_SHA1 = "1.3.14.3.2.26";
	public static final String DIGEST_MD5 = "1.2.840.113549.2.5";

	public static final String ENCRYPTION_RSA = "1.2.840.113549.1.1.1";
	public static final String ENCRYPTION_DSA = "1.2.840.10040.4.3";

	private MimeBodyPart contentBodyPart;
	private PKCS7Data encapsulatedData;
	private PKCS7SignedData cmsEncapsulatedObject;

	/**
	 * Se inicializa el generador con el MimeBodyPart como contenido.
	 *
	 * @param mimeContent MimeBodyPart con el contenido que se va a firmar.
	 */
	public SMIMESignedGenerator( MimeBodyPart mimeContent )
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en el constructor." );
		// A null argument is only traced, and contentBodyPart stays null, so getContent then
		// returns null.
		if (mimeContent != null)
		{
            // introduce un stream para poder cachearlo.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            contentBodyPart = makeContentBodyPart( mimeContent );

			byte[] plainData;
			try{
                // Para los bodyparts, lo hacemos con la firma, portante lo cacheamos.
                this.contentBodyPart.writeTo( bOut );
				plainData = bOut.toByteArray();
			}catch( Exception e){
				throw new SMIMEException( "No puede escribir un MimeBodyPart en un stream.", e );
			}
			new PKCS7Data( plainData );
		}else{
			log.writeTrace( 10, "Contenido nulo.");
		}
		log.writeTrace( 20, "Saliendo del constructor." );
	}//public SMIMESignedGenerator( MimeBodyPart mimeContent ) throws SMIMEException

	/**
	 * Se inicializa el generador con el MimeMessage como contenido.
	 *
	 * @param mimeContent MimeMessage con el contenido que se va a firmar.
	 */
	public SMIMESignedGenerator( MimeMessage mimeContent )
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en el constructor." );
		if( mimeContent != null )
		{
            // introduce un stream para poder cachearlo.
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            contentBodyPart = makeContentBodyPart( mimeContent );
            byte[] plainData;
            // Para los bodyparts, lo hacemos con la firma, portante lo cacheamos.
			try {
                this.contentBodyPart.writeTo( bOut );
				plainData = bOut.toByteArray();
			}catch( Exception e ) {
				throw new SMIMEException( "No se puede escribir el cuerpo del mensaje al stream.", e );
			}
			new PKCS7Data( plainData );
		}else{
			log.writeTrace( 10, "Mensaje nulo.");
		}
		log.writeTrace( 20, "Saliendo del constructor." );
	}

	/**
	 * Devuelve el objeto PKCS7SignedData.
	 *
	 * @return El objeto PKCS7SignedData.
	 */
	public PKCS7SignedData getCMSEncapsulatedObject()
	{
		return this.cmsEncapsulatedObject;
	}//public PKCS7SignedData getCMSEncapsulatedObject()

	/**
	 * Asigna un objeto PKCS7SignedData que se ha procesado de fuera.
	 *
	 * @param cmsEncapsulatedObject PKCS7SignedData con el contenido que se va a firmar.
	 */
	public void setCMSEncapsulatedObject( PKCS7SignedData cmsEncapsulatedObject )
	{
		this.cmsEncapsulatedObject = cmsEncapsulatedObject;
	}//public void setCMSEncapsulatedObject( PKCS7SignedData cmsEncapsulatedObject )

	/**
	 * Devuelve el objeto MimeBodyPart generado.
	 *
	 * @return El objeto MimeBodyPart.
	 */
	public MimeBodyPart getContent()
	{
		return this.contentBodyPart;
	}//public MimeBodyPart getContent()

	/**
	 * Appends "; micalg=" and then one name per distinct digest algorithm, in signer order. For
	 * example, signers SHA-1, SHA-1, SHA-256 give "; micalg=sha1,sha-256". An OID outside the five
	 * mapped ones becomes "unknown", and no signers add nothing.
	 */
	private void appendMicalg( StringBuffer sb ){
		boolean isfFirst = true;
		Enumeration si = cmsEncapsulatedObject.getSignerInfos().listSignerInfos();
		while( si.hasMoreElements() ){
			SignerInfo obj = (SignerInfo) si.nextElement();
			if( isfFirst ){
				sb.append( "; micalg=");
			}
			if( obj.getDigestAlgID().getAlgorithm().equals( DIGEST_SHA1 )){
				// Duplicates are found by searching the whole buffer, protocol text included, not
				// only the micalg list.
				if( sb.toString().indexOf( "sha1" ) == -1 ){
					if( !isfFirst )
						sb.append( ",");
					sb.append("sha1");
				}
			} else if( obj.getDigestAlgID().getAlgorithm().equals( DIGEST_MD5 ) ){
				if( sb.toString().indexOf( "md5" ) == -1 ){
					if( !isfFirst )
						sb.append( ",");
					sb.append("md5");
				}
			} else {
				String oid = obj.getDigestAlgID().getAlgorithm();
				String name = "2.16.840.1.101.3.4.2.1".equals( oid ) ? "sha-256" : "2.16.840.1.101.3.4.2.2".equals( oid ) ? "sha-384"
						: "2.16.840.1.101.3.4.2.3".equals( oid ) ? "sha-512" : "unknown";
				if( sb.toString().indexOf( name ) == -1 )
					sb.append( isfFirst ? "" : "," ).append( name );
			}
			isfFirst = false;
		}
	}//private void appendMicalg( StringBuffer sb )

	/**
	 * Devuelve una envoltura MIME multi-part que contiene el objeto CMS preparado. El contenido es
	 * sin firmar.
	 *
	 * @return El objeto MIME multi-part.
	 */
	public MimeMultipart make()
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en make." );
		// setCMSEncapsulatedObject must have been called first, since this dereferences the field.
		// Detaching mutates the shared object, so a later makeEncapsulated call switches it back
		// to attached.
		this.cmsEncapsulatedObject.setDetached( true );

		log.writeTrace( 20, "Despues de pkcs7SignedData.setDetached(true)");

        StringBuffer spf = new StringBuffer("signed; protocol=\"application/pkcs7-signature\"");
		appendMicalg( spf );

		InternetHeaders igHeader = new InternetHeaders();
		igHeader.addHeader( "Content-Type", "application/pkcs7-signature; name=smime.p7s; smime-type=signed-data");
		igHeader.addHeader( "Content-Disposition", "attachment; filename=\"smime.p7s\"");
		igHeader.addHeader( "Content-Description", "S/MIME Cryptographic Signature");

		log.writeTrace( 30, "Despues de igHeader.addHeader");

		try {
			log.writeTrace( 30, "Antes de introducir Content-Transfer-Encoding");
			MimeBodyPart signature;
			if( this.useBase64){
				igHeader.addHeader( "Content-Transfer-Encoding", "base64");
				log.writeTrace( 30, "useBase64");
				// The MIME Base64 encoder wraps output into 76-character lines separated by CRLF.
				signature = new MimeBodyPart( igHeader, java.util.Base64.getMimeEncoder().encode( this.cmsEncapsulatedObject.getEncoded() ));
			}else{
				// Without Base64, the raw DER bytes go out with the inherited encoding value as
				// the declared transfer encoding.
				igHeader.addHeader( "Content-Transfer-Encoding", this.encoding);
				log.writeTrace( 30, "No useBase64");
				signature = new MimeBodyPart( igHeader, this.cmsEncapsulatedObject.getEncoded() );
			}
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// The subtype string yields multipart/signed with the protocol and micalg parameters
			// built above.
			MimeMultipart mm = new MimeMultipart( spf.toString());
			// Serializes the content only for the trace below; the part added is the same object.
			this.contentBodyPart.writeTo(bOut);
			log.writeTrace( 30, "Antes de ejecutar addBodyPart con el contenido:\n" + new String( bOut.toByteArray() ) );
			// Content first, signature second: the order SMIMESigned(MimeMultipart) reads as parts
			// 0 and 1.
			mm.addBodyPart( this.contentBodyPart);

			bOut= new ByteArrayOutputStream();
			signature.writeTo(bOut);
			log.writeTrace( 30, "Antes de ejecutar addBodyPart con la firma:\n" + new String( bOut.toByteArray() ) );

			mm.addBodyPart( signature);
			log.writeTrace( 30, "Antes de mm.getContentType(): " + mm.getContentType() );

            log.writeTrace( 20, "Saliendo de make." );
			return mm;
		}
		catch( IOException e ){
			throw new SMIMEException( "Excepcion codificando la firma.", e );
		}
		catch( MessagingException e ) {
			log.writeTrace( 10, "Excepcion: " + TBSException.getStackTrace( e ) );
			throw new SMIMEException( "Excepci\u00f3n uniendo el multi-part.", e );
		}
	}//public MimeMultipart make()

	/**
	 * Devuelve un MimeBodyPart que contiene el objeto CMS luego de aplicarle la firma.
	 * La envoltura contiene el contenido.
	 *
	 * @return The MIME body part.
	 */
	public MimeBodyPart makeEncapsulated()
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en makeEncapsulated." );
		// Attached form keeps the signed content inside the DER structure, so this single p7m part
		// carries both content and signature.
		this.cmsEncapsulatedObject.setDetached( false );
		InternetHeaders igHeader = new InternetHeaders();
		igHeader.addHeader( "Content-Type", "application/pkcs7-mime; name=smime.p7m; smime-type=signed-data; protocol=\"application/pkcs7-signature\"" );
		igHeader.addHeader( "Content-Disposition", "attachment; filename=\"smime.p7m\"");
		igHeader.addHeader( "Content-Description", "S/MIME Cryptographic Signature");
		try {
			MimeBodyPart signature;
			if( this.useBase64 ) {
				igHeader.addHeader( "Content-Transfer-Encoding", "base64");
				signature = new MimeBodyPart( igHeader, java.util.Base64.getMimeEncoder().encode( this.cmsEncapsulatedObject.getEncoded() ));
			}
			else
			{
				igHeader.addHeader( "Content-Transfer-Encoding", this.encoding);
				signature = new MimeBodyPart( igHeader, this.cmsEncapsulatedObject.getEncoded() );
			}
			log.writeTrace( 20, "Saliendo de makeEncapsulated." );
			return signature;
		}
		catch( IOException e )
		{
			throw new SMIMEException( "Excepcion codificando firma.", e );
		}
		catch( MessagingException e )
		{
			throw new SMIMEException( "Excepcion uniendo el multi-part.", e );
		}
	}//public MimeBodyPart makeEncapsulated()
}//public class SMIMESignedGenerator extends SMIMEGenerator
