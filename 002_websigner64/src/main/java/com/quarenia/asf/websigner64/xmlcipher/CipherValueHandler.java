package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.RecordingInputStream;

/**
 * Handler that walks a cipher template while a RecordingInputStream copies
 * its bytes to the output. When the CipherValue of the EncryptedKey's KeyInfo
 * starts, recording is stopped; once that CipherValue ends, the remaining
 * bytes of the template are recorded into the buffer instead of the output.
 */
public class CipherValueHandler extends DefaultHandler {

    // 1. AtributosPrivados
    // -----------------------------------------------------------------------------------
    private static Log log = UtilLogs.getLog(CipherValueHandler.class);

    // 2. Atributospublicos
    // ------------------------------------------------------------------------------------------
    public ByteArrayOutputStream buffer;

    /**
     * Must be set before parsing starts: the handler reads its tempBuf, stops and restarts
     * recording, and redirects its output to buffer.
     */
    public RecordingInputStream recorder;

    // el encoding usado para convertir los datos
    public String encoding;
    // estado del recorrido: 1 tras EncryptedKey, 2 tras su KeyInfo
    private int depth;
    /**
     * True from the start of the tracked CipherValue to its end tag; only then are text chunks
     * matched against the recorder's tempBuf.
     */
    private boolean inCipherValue;
    private String lastText;
    /**
     * Set at the CipherValue start so that only its first text chunk sends to the output the
     * template bytes that precede it.
     */
    private boolean skipNextText;

    // 3. contructor
    // -------------------------------------------------------------------------------------------------
    public CipherValueHandler() {
        this.buffer = new ByteArrayOutputStream();
        this.depth = 0;
        this.inCipherValue = false;
        this.lastText = "";
        this.skipNextText = false;
    }

    // detecta el inicio del CipherValue de la plantilla
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) throws SAXException {
        try {
            if (qName.contains("EncryptedKey")) this.depth = 0; // el KeyInfo de cada EncryptedKey no es el del EncryptedData
            // Depth 2 means an EncryptedKey and then a KeyInfo have closed. The next CipherValue
            // start stops recording, so its text never reaches the output.
            if (this.depth == 2 && qName.contains("CipherValue")) {
                this.inCipherValue = true;
                this.skipNextText = true;
                this.recorder.setIsRecording(false);

            }

            return;

        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }
    }

    // busca el final del cipherValue
    @Override
    public void endElement(String nameSpaceURI, String sName, String qName)
            throws SAXException {

        // Only end tags advance the state. qName is matched with contains, so any prefix is
        // accepted.
        if (qName.contains("EncryptedKey")) {
            this.depth = 1;
        }

        if (this.depth == 1 && qName.contains("KeyInfo")) {
            this.depth = 2;
        }

        if (this.depth == 2 && qName.contains("CipherValue")) {
            this.inCipherValue = false;

            try {
                // -------------------------------------------------------------------------
                // se busca en el buffer crudo el ultimo texto leido (el valor del
                // cipherValue) para hallar donde termina
                // (NO MODIFICAR): se toma el dato crudo, es decir se respetan todos los
                // bytes entrados
                // -------------------------------------------------------------------------
                String tmp = new String(this.recorder.tempBuf, this.encoding);
                // Byte offset of the last chunk. It is found on the decoded string and re-encoded
                // so multi-byte characters count right: in UTF-8 a prefix "ñ<a>" is 4 chars but 5
                // bytes. If the chunk is absent, substring throws and the catch turns it into a
                // SAXException.
                int start = tmp.substring(0, tmp.indexOf(this.lastText)).getBytes(this.encoding).length;

                // la nueva salida
                byte[] buffToDecrypt = new byte[this.recorder.tempBuf.length
                        - this.lastText.getBytes(this.encoding).length - start];
                // Drops everything up to the end of that chunk, so what remains starts with the
                // closing CipherValue tag.
                System.arraycopy(this.recorder.tempBuf, start
                                + this.lastText.getBytes(this.encoding).length, buffToDecrypt,
                        0, buffToDecrypt.length);
                // se conservan solo los bytes posteriores al valor del cipherValue
                this.recorder.tempBuf = buffToDecrypt;
                // el resto se graba en el buffer
                this.recorder.output = this.buffer;
                // From here the rest of the template is recorded into buffer, which
                // writeFirstPartOfCipherTemplate returns as the tail.
                this.recorder.setIsRecording(true);

            } catch (Throwable e) {
                log.writeTrace(10, TBSException.getStackTrace(e));
                throw new SAXException(new Exception(e));
            }
        }
    }

    /*
     * characters(char[], int, int) Receive notification of character
     * data inside an element. By default, do nothing. Application
     * writers may override this method to take specific actions for
     * each chunk of character data (such as adding the data to a node
     * or buffer, or printing it to a file). Parameters: ch - the
     * characters from the XML document. start - the start position in
     * the array. length - the number of characters to read from the
     * array.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {

            // en el primer texto del cipherValue se envia a la salida lo que el
            // buffer crudo tiene antes de ese texto
            if (this.inCipherValue != false) {
                // extrae el contenido del buffer
                String tmp = new String(this.recorder.tempBuf, this.encoding);
                // primer byte donde empieza el valor del cipherValue
                int end = tmp.indexOf(new String(ch, start, length));
                byte[] buffToTransfer = null;

                if (this.skipNextText) {
                    buffToTransfer = tmp.substring(0, end).getBytes(this.encoding);
                    this.recorder.output.write(buffToTransfer);
                }

                this.skipNextText = false;
            }

            // Recording is off only inside the CipherValue, so lastText ends up as its final
            // chunk.
            if (!this.recorder.getIsRecording()) {
                this.lastText = new String(ch, start, length);
            }

            return;
        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }
    }

}
