package com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEException;

import java.io.IOException;
import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import javax.mail.BodyPart;
import javax.mail.MessagingException;

/**
 * Wraps a JavaMail BodyPart. getContent returns the same instance, so changes made to it also
 * change what write produces later.
 */
class MIMEProcessableBodyPart implements MIMEProcessable {

    private static Log log = UtilLogs.getLog(MIMEProcessableBodyPart.class);

    private BodyPart bodyPart;

    /**
     * Constructor general de la clase
     * 
     * @param bodyPart
     */
    protected MIMEProcessableBodyPart(BodyPart bodyPart) {
	log.writeTrace(20, "Entrando en el Constructor.");
	this.bodyPart = bodyPart;
    }

    /**
     * Escribe el objeto en un stream
     * 
     * @param out
     *            stream donde se escribe el objeto
     * @throws IOException
     * @throws SMIMEException
     */
    public void write(OutputStream out) throws IOException, SMIMEException {
	try {
	    log.writeTrace(20, "Entrando en write.");
	    bodyPart.writeTo(out);
	} catch (MessagingException e) {
	    // MessagingException is wrapped so callers handle only the IOException and SMIMEException
	    // declared by the interface.
	    throw new SMIMEException("can't write BodyPart to stream.", e);
	}
    }

    /**
     * Devuelve el objeto.
     * 
     * @return el objeto.
     */
    public Object getContent() {
	return bodyPart;
    }
}
