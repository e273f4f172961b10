package com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper;

import javax.mail.BodyPart;

/**
 * Parte MIME recibida (la parte firmada de un multipart/signed): se escribe tal como
 * lleg&oacute;, con sus cabeceras y su contenido sin recodificar, que es lo que cubre la firma.
 * La canonicalizaci&oacute;n de fines de l&iacute;nea la hace quien verifica (SMIMEUtils.addCRsPrecedingToLFs).
 */
public class MIMEProcessableBodyPartInbound extends MIMEProcessableBodyPart {

    /**
     * Constructor general de la clase
     * 
     * @param bodyPart parte recibida
     */
    public MIMEProcessableBodyPartInbound(BodyPart bodyPart) {
	super(bodyPart);
    }
}
