package com.quarenia.asf.websigner64.xmlcipher;

import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedData;
import com.quarenia.asf.websigner64.bl.cipher.xml.xmlenc.EncryptedKey;
import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.pkix.cert.Certificate;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.util.Stack;

import javax.crypto.Cipher;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;

/**
 * Esta Clase funciona como un Handler de eventos SAX, que es llamado cada vez
 * que se encuentra un tag en el documento XML. Copia el documento a la salida
 * y, al encontrar un xenc:EncryptedData, acumula su cabecera para obtener la
 * informacion del KeyInfo (certificado, clave de transporte y algoritmo) y
 * descifra el contenido del CipherValue hacia la salida.
 */
public class DecryptingHandler extends DefaultHandler {
    static private Log log = UtilLogs.getLog(DecryptingHandler.class);
    // output escribir el valor decifrado
    public OutputStream output = null;
    // analizador del KeyInfo
    private EncryptedDataReader keyInfoParser = new EncryptedDataReader();
    // buffer donde se acumula el EncryptedData
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Sized from the algorithm URI when the data CipherValue starts, then filled from the first
     * decoded bytes.
     */
    private byte[] iv;

    // 3. Secretos
    // ------------------------------------------------------------------------------------------
    // certificado con la clave privada
    private StructureCertificates certificates = null;
    // clave privada del certificado
    private PrivateKey privateKey = null;
    // clave de transporte en bytes, tomada del EncryptedKey
    private byte[] transportKey = null;
    // algoritmo de encriptacion
    private AlgorithmID algorithm = null;
    // indicador para bloque de IV
    private boolean firstBlock = false;
    // desincriptador
    private Cipher cipher = null;
    // esta dentro de un EncryptedData
    private boolean inEncryptedData = false;
    // profundidad
    private int depth = 0;
    // donde se entra al tag
    private int encryptedDataDepth = -1;
    // si se encuentra en el CipherValue de los datos
    private boolean inCipherValue = false;
    // pila de elementos abiertos
    private Stack elementStack = new Stack<>();
    // almacenar temporalmente el texto
    private StringBuffer pendingText = new StringBuffer();
    // buffer de desincriptacion
    private byte[] decryptedBuffer = null;
    // tamano total de la data
    private long totalLength = 0L;
    // encoding
    public String encoding = null;
    // lo que precede al elemento raiz en el documento (declaracion XML, comentarios...)
    public String prolog = "";

    // checks if it is the enclosure of the template
    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attributes) throws SAXException {
        // Pushed before any check, so elementStack.search also sees the element being opened.
        this.elementStack.push(qName);
        this.depth++;

        String _temp = new StringBuilder("<").append(qName).toString();

        int length = attributes.getLength();
        for (int i = 0; i < length; i++) {
            String attributeName = attributes.getQName(i);
            String attributeValue = attributes.getValue(attributeName);
            _temp += " " + attributeName + "=\"" + XmlUtil.escape(attributeValue, true) + "\"";
        }

        _temp += ">";

        try {
            // Matched case-insensitively on the exact qName, so only the xenc prefix is
            // recognized.
            if (qName.equalsIgnoreCase("xenc:EncryptedData")) {
                this.encryptedDataDepth = this.depth;
                this.inEncryptedData = true;
                // Reset for each EncryptedData, and firstBlock set, so each element's header is
                // parsed alone and its IV is read from its own data.
                this.buffer.reset(); // cada EncryptedData tiene su cabecera
                // para que despues se extraiga los bits del IV
                this.firstBlock = true;
            }

            if (this.inEncryptedData) {
                // Inside an EncryptedData the markup is collected in buffer, not written, because
                // the element is replaced by its decrypted content. Stack.search returns -1 when
                // no EncryptedKey is open, so only the data CipherValue triggers the key lookup.
                this.buffer.write(_temp.getBytes(this.encoding));

                // si se encuentra en inicio del dato cifrado
                // si encuentra el valor lo extraer de el
                if (qName.equalsIgnoreCase("xenc:CipherValue")
                        && this.elementStack.search("xenc:EncryptedKey") == -1) {
                    // falta por llenar el buffer pues falta el tag de final
                    this.buffer.write(new String(
                            "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData>")
                            .getBytes(this.encoding));
                    // indica que se entro al CipherValue de los datos
                    this.inCipherValue = true;
                    // The appended end tags let the header parse on its own. They assume
                    // CipherValue sits in CipherData directly under EncryptedData, all with the
                    // xenc prefix.
                    InputSource inputSource = new InputSource(
                            new ByteArrayInputStream(this.buffer.toByteArray()));
                    inputSource.setEncoding(this.encoding); // la cabecera se acumula en este encoding

                    // leer el nodo EncryptedData
                    EncryptedData encryptedData = this.keyInfoParser
                            .readEncryptedData(inputSource);

                    // la clave cifrada del destinatario
                    EncryptedKey encryptedKey = null;
                    // para obtener el certificado
                    this.certificates = null;

                    // si el archivo contiene varias claves cifradas se recorren
                    // para recuperar la clave privada
                    int num = encryptedData.getNumKeys();

                    // The first EncryptedKey whose certificate, or else whose issuer and serial,
                    // matches a keystore entry wins. encryptedKey keeps that entry after the
                    // break.
                    for (int i = 0; i < num; i++) {
                        // obtiene todo la informacion de la llave
                        encryptedKey = encryptedData.getEncryptedKey(i);
                        Certificate cert = null;
                        String issuer = null;
                        Object serial = null;

                        // se extrae el certificado del destinatario de la clave cifrada
                        cert = encryptedKey.getRecipientsCertificate();

                        if (cert != null) {
                            issuer = cert.getInfo().getIssuer().getRFC1485();
                            // serial is cast to BigInteger below, so both sources must yield one.
                            serial = cert.getInfo().getSerialNumber();
                        } else {
                            issuer = encryptedKey.getIssuer();
                            serial = encryptedKey.getSerialNumber();
                        }

                        // si encontro el issuer y el serial
                        if (issuer != null && serial != null) {
                            this.certificates = WebSignerCore.keyStoreManager.getCertificateStructure(
                                            issuer, new INTEGER((BigInteger) serial));
                            if (this.certificates != null) {
                                break;
                            }
                        }
                    }


                    // If no key matches an entry in the keystore, the parse ends here.
                    if (this.certificates == null) {
                        throw new SAXException("No se encontró ningún certificado");
                    }
                    // obtener estos valores para ser usados en el cipherBlock
                    this.privateKey = this.certificates.getPrivateKey();
                    // el objet EncryptedKey
                    this.transportKey = encryptedKey.getTransportKeyData();
                    // el algoritmo de cifrado
                    String uri = XmlUtil.algorithmUriToName(encryptedData
                            .getEncryptionMethod());
                    // el algoritmo genererico para poder cifrar
                    this.algorithm = AlgorithmID.getAlgOIDByName(uri);
                    // el tamano del vector de inicializacion
                    if (uri.indexOf("AES") >= 0) {
                        this.iv = new byte[16];
                    } else {
                        this.iv = new byte[8];
                    }

                    // se crea el desincriptador
                    if (this.cipher == null) {
                        // Created only once per handler, before the real IV is known. The first
                        // decoded block re-initializes it with the IV read from the data.
                        this.cipher = WebSignerCore.keyStoreManager.initDecrypt(
                                this.certificates, this.algorithm,
                                this.transportKey, this.privateKey, this.iv);

                    }

                }

            } else {
                // el prologo (declaracion XML...), si la raiz no es un EncryptedData (que lo lleva cifrado)
                output.write(((this.depth == 1 ? this.prolog : "") + _temp).getBytes(this.encoding));
            }

            return;
        } catch (Throwable e) {
            // A canceled operation is rethrown with Util.OPERATION_CANCELED as the message, and no
            // stack trace is logged.
            if (Util.isCanceledOperation(e.getMessage())) {
                String msg = Util.OPERATION_CANCELED;
                log.writeTrace(20, msg);
                throw new SAXException(msg);
            }

            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }

    }

    @Override
    public void endElement(String namespaceURI, String sName, String qName)
            throws SAXException {
        try {

            String _temp = new StringBuilder("</").append(qName).append(">")
                    .toString();
            byte[] finalBuff = null;

            if (this.inEncryptedData) {

                // The EncryptedData end tag is written nowhere, so the element disappears from the
                // output.
                if (this.encryptedDataDepth == this.depth) {
                    // es el fin del documento XML cifrado
                    this.inEncryptedData = false;
                    this.encryptedDataDepth = -1;

                } else {

                    // si se encuentra en el cipherValue
                    if (qName.equalsIgnoreCase("xenc:CipherValue")
                            && this.inCipherValue) {
                        // al final del cipherValue se termina de descifrar y se
                        // escribe el resto en la salida
                        finalBuff = this.cipher.doFinal();
                        // doFinal releases the last plaintext bytes held by the cipher, after all
                        // Base64 groups have gone through update.
                        this.output.write(finalBuff);
                        this.output.flush();

                        this.inCipherValue = false;

                    } else {
                        // Other end tags inside EncryptedData, including the end tag of the
                        // EncryptedKey's CipherValue, go to buffer for the header parse.
                        this.buffer.write(_temp.getBytes(this.encoding));
                    }
                }
            } else {
                output.write(_temp.getBytes(this.encoding));
            }
            // sacar el flag de lo que ya se ha cerrado
            this.elementStack.pop();
            // disminuir el stack
            this.depth--;
            return;
        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        try {
            String finalStr = null;

            if (this.inEncryptedData) {

                if (this.inCipherValue) {
                    // recuperar los caracteres del bloque en formato Base64
                    char[] cipherBlockChars = new char[length];
                    System.arraycopy(ch, start, cipherBlockChars, 0, length);
                    // convertir los caracteres en un string
                    String cipherBlockStr = new String(cipherBlockChars);
                    // Whitespace is stripped because the Base64 text may be wrapped across lines
                    // and arrive in several chunks.
                    finalStr = cipherBlockStr.replaceAll("\\s", "");
                    // se acumula el texto pendiente hasta tener bloques Base64
                    // completos
                    this.pendingText.append(finalStr);

                    // Only whole 4-character groups are decoded, and the rest waits in
                    // pendingText. For example, 10 pending chars decode 8 and keep 2, while 1 to 3
                    // chars wait entirely.
                    int max = this.pendingText.length();

                    // base64Decoder utiliza en grupos de 4
                    if (max % 4 != 0 && max > 4) {
                        max = max - max % 4;
                    }

                    // The first block waits until it surely holds the IV: max/4*3 bytes, less up
                    // to 2 padding bytes. For a 16-byte IV that needs 24 chars, which give at
                    // least 16 bytes.
                    if (max >= 4 && (!this.firstBlock || max / 4 * 3 - 2 >= this.iv.length)) {
                        // toma la parte completa de pendingText
                        String block = this.pendingText.substring(0, max);
                        // y la elimina del texto pendiente
                        this.pendingText = this.pendingText.delete(0, max);

                        byte[] cipherBlockBytes = Base64Decoder.decodeBytes(block
                                .getBytes(this.encoding));

                        // se extrae el IV del primer bloque
                        if (this.firstBlock) {
                            // -> se extraen los primeros bytes que son el IV
                            System.arraycopy(cipherBlockBytes, 0, this.iv, 0,
                                    this.iv.length);

                            // inicializa el cifrador con el IV
                            this.cipher = WebSignerCore.keyStoreManager.initDecrypt(
                                    this.certificates, this.algorithm,
                                    this.transportKey, this.privateKey, this.iv);

                            // se coge solo el resto de la informacion diferente al IV
                            byte[] afterIV = new byte[cipherBlockBytes.length
                                    - this.iv.length];
                            // The bytes after the IV are the first ciphertext, and they go through
                            // update like any later block.
                            System.arraycopy(cipherBlockBytes, this.iv.length, afterIV, 0,
                                    cipherBlockBytes.length - this.iv.length);

                            // pasarlos a los de la salida
                            cipherBlockBytes = afterIV;
                            this.firstBlock = false;

                        }

                        this.totalLength += cipherBlockBytes.length;
                        // desencriptar el dato
                        this.decryptedBuffer = (byte[]) this.cipher
                                .update(cipherBlockBytes);

                        if (this.decryptedBuffer != null) {
                            this.output.write(this.decryptedBuffer);
                            this.output.flush();
                        }
                    }
                } else {
                    // Text outside the data CipherValue is escaped again so that buffer parses
                    // back to the same header.
                    String temp = XmlUtil.escape(new String(ch, start, length), false);
                    this.buffer.write(temp.getBytes(this.encoding));
                }

            } else {
                String temp = XmlUtil.escape(new String(ch, start, length), false);
                output.write(temp.getBytes(this.encoding));
            }

            return;
        } catch (Throwable e) {
            log.writeTrace(10, TBSException.getStackTrace(e));
            throw new SAXException(new Exception(e));
        }

    }
}
