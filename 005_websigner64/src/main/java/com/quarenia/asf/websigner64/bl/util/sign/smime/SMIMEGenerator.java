package com.quarenia.asf.websigner64.bl.util.sign.smime;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.IOException;
import java.util.Enumeration;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Base de los generadores S/MIME: codificaci&oacute;n de transferencia de la parte que
 * lleva la firma y preparaci&oacute;n de la parte MIME cuyo contenido se firma.
 */
public class SMIMEGenerator
{
	private static Log log = UtilLogs.getLog( SMIMEGenerator.class );

	/** Indica si la parte con la firma se codifica en base64. */
	protected boolean useBase64 = true;

	/** Content-Transfer-Encoding de la parte con la firma. */
	protected String encoding = "base64";

	/**
	 * Constructor por defecto.
	 */
	protected SMIMEGenerator()
	{
	}

	/**
	 * Completa las cabeceras Content-* de la parte (tipo y codificaci&oacute;n de transferencia
	 * que tendr&aacute; al escribirse), para que los bytes firmados sean los que luego se env&iacute;an.
	 *
	 * @param content parte a firmar.
	 * @return la misma parte, con sus cabeceras Content-* fijadas.
	 * @throws SMIMEException si no se pueden calcular las cabeceras.
	 */
	protected MimeBodyPart makeContentBodyPart( MimeBodyPart content )
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en makeContentBodyPart(MimeBodyPart)." );
		try {
			// Un mensaje auxiliar con el mismo contenido y cabeceras: saveChanges() calcula
			// las cabeceras Content-* que falten como lo haria al escribirse la parte.
			MimeMessage aux = new MimeMessage( (Session) null );
			aux.setDataHandler( content.getDataHandler() );
			Enumeration headers = content.getAllHeaders();
			while( headers.hasMoreElements() ){
				Header hdr = (Header) headers.nextElement();
				aux.setHeader( hdr.getName(), hdr.getValue() );
			}
			aux.saveChanges();
			headers = aux.getAllHeaders();
			while( headers.hasMoreElements() ){
				Header hdr = (Header) headers.nextElement();
				if( hdr.getName().toLowerCase().startsWith( "content-" ) ){
					content.setHeader( hdr.getName(), hdr.getValue() );
				}
			}
		} catch( MessagingException e ) {
			throw new SMIMEException( "No se pueden fijar las cabeceras de la parte a firmar.", e );
		}
		log.writeTrace( 20, "Saliendo de makeContentBodyPart(MimeBodyPart)." );
		return content;
	}

	/**
	 * Crea la parte MIME que se firma a partir de un mensaje: sus cabeceras y su contenido
	 * tal como se escriben, sin las cabeceras propias del mensaje Message-ID y MIME-Version
	 * (las pone el mensaje que contendr&aacute; la firma).
	 *
	 * @param message mensaje a firmar.
	 * @return la parte con el contenido del mensaje.
	 * @throws SMIMEException si el mensaje no se puede leer.
	 */
	protected MimeBodyPart makeContentBodyPart( MimeMessage message )
	throws SMIMEException
	{
		log.writeTrace( 20, "Entrando en makeContentBodyPart(MimeMessage)." );
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			message.writeTo( bOut );
			MimeBodyPart content = new MimeBodyPart( new ByteArrayInputStream( bOut.toByteArray() ) );
			content.removeHeader( "Message-ID" );
			content.removeHeader( "MIME-Version" );
			log.writeTrace( 20, "Saliendo de makeContentBodyPart(MimeMessage)." );
			return content;
		} catch( MessagingException e ) {
			throw new SMIMEException( "No se puede leer el mensaje a firmar.", e );
		} catch( IOException e ) {
			throw new SMIMEException( "No se puede obtener el contenido del mensaje a firmar.", e );
		}
	}
}
