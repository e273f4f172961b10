package com.quarenia.asf.websigner64.bl.util.sign.smime.mimewrapper;

import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Content that can be written as one MIME part. getContent gives the wrapped object itself or a
 * copy, depending on the implementation.
 */
public interface MIMEProcessable {

    /**
     * Escribe el objeto en un stream
     * 
     * @param out
     *            stream donde se escribe el objeto
     * @throws IOException
     * @throws SMIMEException
     */
    void write(OutputStream out) throws IOException, SMIMEException;

    /**
     * Devuelve el objeto
     * 
     * @return el objeto
     */
    public Object getContent();
}
