package com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEException;

import java.io.IOException;
import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class MIMEProcessableByteArray implements MIMEProcessable {

    private static Log log = UtilLogs.getLog(MIMEProcessableByteArray.class);

    /**
     * The array is stored without copying, so changes the caller makes to it afterwards show up in
     * write.
     */
    private byte[] content;

    /**
     * Constructor general de la clase
     * 
     * @param content
     *            byte array a escribir
     */
    public MIMEProcessableByteArray(byte[] content) {
	log.writeTrace(20, "Entrando en el Constructor.");
	this.content = content;
    }

    /**
     * Escribe el array en un stream
     * 
     * @param out
     *            stream
     * @throws IOException
     */
    public void write(OutputStream out) throws IOException, SMIMEException {
	log.writeTrace(20, "Entrando en write.");
	out.write(content);
    }

    /**
     * Obtiene el array escrito en el objeto
     * 
     * @return array escrito en el objeto
     */
    public Object getContent() {
	// Returns a copy so callers cannot change the bytes that write sends. A null array makes this
	// and write throw NullPointerException.
	return content.clone();
    }
}
