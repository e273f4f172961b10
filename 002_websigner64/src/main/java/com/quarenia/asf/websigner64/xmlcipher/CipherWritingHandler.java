package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.cipher.xml.XMLCipher;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLCipherInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.RecordingInputStream;

/**
 * El handler de eventos SAX creado en el proceso de encriptar. Copia el
 * documento a la salida y cifra los elementos objetivo (o todo el documento),
 * envolviendolos en la plantilla de cifrado.
 */

public class CipherWritingHandler extends DefaultHandler {

    // 1. AtributosPrivados
    // -----------------------------------------------------------------------------------
    static private Log log = UtilLogs.getLog(CipherWritingHandler.class);
    // escribe los datos cifrados en la salida
    private EncryptedOutputStream writer = null;
    // stream de salida
    public OutputStream output = null;
    // aqui se encuentra el cifrador
    private Cipher cipher = null;

    // 2. Atributos publicos para implementar en XMLCipher
    // ------------------------------------------------------------------------------------------
    // certificados
    public StructureCertificates[] certificates;
    // algoritmo de cifrado
    public AlgorithmID algorithm;
    // secretkey
    public SecretKey secretKey;
    // vector de inicializacion
    public byte[] iv;
    // un array de nombres en caso de querer cifrar por partes
    public String[] idsToEncrypt = null;
    // si solo se va a cifrar el contenido se coloca el indicador a true
    public boolean encryptOnlyContent = false;
    // parte final de la plantilla de cifrado, que se escribe tras los datos
    // cifrados
    private byte[] header = null;
    // informacion de la operacion de cifrado
    public WSXMLCipherInfo info;
    // indicador para saber si ha escrito el header
    public boolean headerWritten = false;
    // un identficador para saber si se encuentra en el objetivo
    private boolean inTarget = false;
    // si esta encriptando
    private boolean encrypting = false;
    // contador
    private int depth = 0;
    // contador
    private int targetDepth = -1;
    // encoding
    public String encoding = null;
    // lo que precede al elemento raiz en el documento (declaracion XML, comentarios...)
    public String prolog = "";

    // la clase XMLcipher
    private XMLCipher xmlCipher = null;

    // 3. contructor
    // ------------------------------------------------------------------------------------------
    private CipherWritingHandler() {
    }

    /**
     * writeFirstPartOfCipherTemplate builds each template through this xmlCipher, so this
     * constructor must be used.
     */
    public CipherWritingHandler(XMLCipher xmlCipher) {
        this.xmlCipher = xmlCipher;
    }

    /*
           * startElement(String, String, String, org.xml.sax.Attributes)
           * Receive notification of the beginning of an element. The Parser
           * will invoke this method at the beginning of every element in the
           * XML document; there will be a corresponding endElement() event for
           * every startElement() event (even when the element is empty). All of
           * the element's content will be reported, in order, before the
           * corresponding endElement() event. This event allows up to three name
           * components for each element: the Namespace URI; the local name; and
           * the qualified (prefixed) name.
           */
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {

        this.depth++;

        // Markup is rebuilt from the SAX events. Attribute values are escaped with the attribute
        // mode (true), and character data with false.
        String _temp = new StringBuilder("<").append(qName).toString();

        int length = atts.getLength();
        for (int i = 0; i < length; i++) {
            String attributeName = atts.getQName(i);
            String attributeValue = atts.getValue(attributeName);

            _temp += " " + atts.getQName(i) + "=\"" + XmlUtil.escape(atts.getValue(i), true) + "\"";

            // Both the attribute name and the id value are compared ignoring case. A match makes
            // this element a target at the current depth.
            if (attributeName.equalsIgnoreCase("id") && this.idsToEncrypt != null) {
                for (int j = 0; j < this.idsToEncrypt.length; j++) {
                    if (attributeValue.equalsIgnoreCase(this.idsToEncrypt[j])) {
                        this.targetDepth = this.depth;
                        this.encrypting = true;
                        this.inTarget = true;
                    }
                }
            }
        }
        _temp += ">";
        // SAX no da el prologo (declaracion XML...): se escribe delante del elemento raiz (cifrado si se cifra la raiz)
        if (this.depth == 1 && !this.headerWritten) {
            _temp = this.prolog + _temp;
        }

        // With no ids, the first element seen, the root, becomes the target and stays so until its
        // end tag, so the whole document is encrypted.
        if (!this.encrypting && (idsToEncrypt == null || idsToEncrypt.length == 0)) {
            this.targetDepth = this.depth;
            this.encrypting = true;
            this.inTarget = true;
        }

        try {
            if (this.encrypting) {
                // Created once, wrapping output, and reused for every target.
                if (this.writer == null) {
                    this.writer = new EncryptedOutputStream(this.output);
                }

                if (this.inTarget) {
                    // Si va a cifrar solo el contenido se escribe la etiqueta de
                    // apertura sin cifrar
                    if (this.encryptOnlyContent && this.headerWritten == false) {
                        // Only the opening tag stays in clear, ahead of the template, so the
                        // element wraps its encrypted content.
                        output.write(_temp.getBytes(this.encoding));
                    }

                    // cada elemento cifrado tras el primero usa un vector de inicializacion nuevo
                    if (this.cipher != null) {
                        this.iv = Util.generateIV(this.algorithm.getImplementationName(),
                                this.algorithm.objectID);
                    }

                    // The template head goes to output now, and its tail is kept in header for the
                    // target's end tag, so the ciphertext lands between them. The same iv goes
                    // into the template and the cipher, and is then written ahead of the
                    // ciphertext, where DecryptingHandler reads it from the first decoded block.
                    this.header = writeFirstPartOfCipherTemplate(this.output,
                            this.algorithm, this.secretKey, this.info,
                            this.iv, this.certificates);

                    // inicializa el cifrador con el vector de inicializacion actual
                    this.cipher = WebSignerCore.keyStoreManager.initEncrypt(
                            this.algorithm, this.secretKey, this.iv);

                    // enviar el iv primero
                    writer.write(this.iv);
                    byte[] temp = null;

                    // Without encryptOnlyContent the opening tag itself is encrypted, so
                    // decryption restores the whole element.
                    if (!this.encryptOnlyContent) {
                        temp = this.cipher.update(_temp.getBytes(this.encoding));
                        if (temp != null) {
                            writer.write(temp, 0, temp.length);
                        }
                    }

                    // Cleared so that nested elements inside the target only feed cipher.update.
                    this.inTarget = false;
                } else {

                    byte[] temp = this.cipher.update(_temp.getBytes(this.encoding));
                    if (temp != null) {
                        writer.write(temp, 0, temp.length);
                    }

                }
            } else {
                output.write(_temp.getBytes(this.encoding));
            }
        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }
    }

    /**
     * endElement(String, String, String)&nbsp;This method is a callback from
     * the SAX Parser, and is fired when a close element tag is encountered.
     * Inside the target the closing tag is encrypted; at the end of the target
     * the cipher is finished and the rest of the cipher template is written.
     */
    @Override
    public void endElement(String namespaceURI, String sName, String qName)
            throws SAXException {
        try {
            String _temp = new StringBuilder("</").append(qName).append(">")
                    .toString();

            if (this.encrypting) {


                // depth is decremented only after this check, so it equals targetDepth exactly at
                // the target's own end tag.
                if (this.targetDepth == this.depth) {
                    this.encrypting = false;
                    this.targetDepth = -1;

                    byte[] value = null;

                    if (!this.encryptOnlyContent) {
                        // doFinal closes this target. The next target gets a fresh IV and a new
                        // cipher from initEncrypt.
                        value = this.cipher.doFinal(_temp.getBytes(this.encoding));
                    } else {
                        value = this.cipher.doFinal();
                    }



                    if (this.writer == null) {
                        this.writer = new EncryptedOutputStream(output);
                    }

                    if (value != null) {
                        writer.write(value, 0, value.length);
                    }

                    // Flushing before header is written straight to output keeps any bytes the
                    // writer still holds ahead of the template tail.
                    writer.flush();

                    output.write(this.header);

                    if (this.encryptOnlyContent ) {
                        if (!this.headerWritten){
                            // Closing tag in clear, matching the opening tag written before the
                            // template.
                            output.write(_temp.getBytes(this.encoding));
                        }
                    }


                } else {
                    byte[] temp = this.cipher.update(_temp.getBytes(this.encoding));
                    if (temp != null) {
                        writer.write(temp, 0, temp.length);
                    }
                }

            } else {
                output.write(_temp.getBytes(this.encoding));
            }
            this.depth--;

            return;

        } catch (Throwable ex) {
            log.writeTrace(10, TBSException.getStackTrace(ex));
            throw new SAXException(new Exception(ex));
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
     *
     * un solo tag puede contener muchas llamadas a este metodo
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        try {
            if (this.encrypting) {
                // Text is escaped before encryption so that the decrypted bytes are markup again.
                String _temp = XmlUtil.escape(new String(ch, start, length), false);
                byte[] temp = this.cipher.update(_temp.getBytes(this.encoding));
                if (temp != null) {
                    writer.write(temp, 0, temp.length);
                }

            } else {
                String _temp = XmlUtil.escape(new String(ch, start, length), false);
                output.write(_temp.getBytes(this.encoding));
            }

        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }
    }

    /*
     * Este metodo escribe en oStream la primera parte de la plantilla de
     * cifrado y devuelve la parte que sigue al CipherValue de los datos
     *
     */
    private byte[] writeFirstPartOfCipherTemplate(OutputStream oStream,
                                                  AlgorithmID algorithm, SecretKey key, WSXMLCipherInfo info,
                                                  byte[] iv, StructureCertificates[] certificates) throws Throwable {
        log.writeTrace(20,
                "Entrando en writeFirstPartOfCipherTemplate");

        byte[] valueToSend = null;

        byte[] _iv = iv;
        // A null iv is replaced by a fresh one for this template only; the iv field of the handler
        // is not changed.
        if (iv == null) {
            _iv = Util.generateIV(algorithm.getImplementationName(),
                    algorithm.objectID);
        }

        // Cloning leaves the caller's info untouched while idsToReplace is cleared for the
        // template.
        WSXMLCipherInfo templateInfo = (WSXMLCipherInfo) info.clone(); // la plantilla es la de un documento entero
        templateInfo.setIdsToReplace(null);
        valueToSend = this.xmlCipher.cipher_dataXMLEnc(templateInfo, certificates, algorithm, key, _iv);

        Document document = null;
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory
                .newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        ByteArrayInputStream bis = new ByteArrayInputStream(valueToSend);

        // Parsing and re-serializing only the document element drops any prolog from the template,
        // so its bytes start at the root tag.
        document = XmlUtil.parseDocumentStream(builder, bis,
                Util.checkEncoding(info.getEncoding()));

        // obtiene la estructura para el envio de datos
        valueToSend = XmlUtil.serializeNode(document.getDocumentElement()).trim().getBytes(
                Util.checkEncoding(info.getEncoding()));

        // stream del recorder
        RecordingInputStream recorderInput = new RecordingInputStream(
                new ByteArrayInputStream(valueToSend), oStream);
        // se crea el SAXPARSER
        SAXParser saxParser = XmlUtil.createSaxParser();
        // este es el recorder que se usa para extraer la info
        CipherValueHandler handler = new CipherValueHandler();
        // The handler stops the recorder at the data CipherValue, drops that value, and sends the
        // remainder to its own buffer.
        handler.recorder = recorderInput;

        // mandar el tipo de encoding
        handler.encoding = Util.checkEncoding(info.getEncoding());
        // inicia el parser
        XmlUtil.parseStream(saxParser, recorderInput,
                handler.encoding, handler);

        log.writeTrace(20,
                "Saliendo de writeFirstPartOfCipherTemplate");

        // The returned tail starts at the closing tag of that CipherValue.
        return handler.buffer.toByteArray();
    }
}
