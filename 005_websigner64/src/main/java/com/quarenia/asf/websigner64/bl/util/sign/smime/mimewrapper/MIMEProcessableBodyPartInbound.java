package com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEException;

import java.io.IOException;
import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * Parte MIME recibida (la parte firmada de un multipart/signed): se escribe tal como
 * lleg&oacute;, con sus cabeceras y su contenido sin recodificar, que es lo que cubre la firma.
 * La canonicalizaci&oacute;n de fines de l&iacute;nea la hace quien verifica (SMIMEUtils.addCRsPrecedingToLFs).
 */
public class MIMEProcessableBodyPartInbound implements MIMEProcessable {

    private static Log log = UtilLogs.getLog(MIMEProcessableBodyPartInbound.class);

    private BodyPart bodyPart;

    /**
     * Constructor general de la clase
     * 
     * @param bodyPart parte recibida
     */
    public MIMEProcessableBodyPartInbound(BodyPart bodyPart) {
	log.writeTrace(20, "Entrando en el Constructor.");
	this.bodyPart = bodyPart;
    }

    /**
     * Escribe la parte recibida en un stream
     * 
     * @param out
     *            stream donde se escribe la parte
     * @throws IOException
     * @throws SMIMEException si la parte no se puede escribir
     */
    public void write(OutputStream out) throws IOException, SMIMEException {
	try {
	    log.writeTrace(20, "Entrando en write.");
	    bodyPart.writeTo(out);
	} catch (MessagingException e) {
	    throw new SMIMEException("can't write inbound BodyPart to stream.", e);
	}
    }

    /**
     * Devuelve la parte recibida.
     * 
     * @return la parte (BodyPart).
     */
    public Object getContent() {
	return bodyPart;
    }
}
