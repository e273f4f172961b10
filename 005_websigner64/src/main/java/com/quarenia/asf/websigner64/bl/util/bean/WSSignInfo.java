/*
 * Holds the options and payload for one signing request as a serializable, cloneable bean. The
 * document and an optional detached part are kept as raw byte arrays, and string and Base64
 * accessors convert to and from those arrays. The string accessors choose a charset from tipo and
 * encoding at the moment of each call. For tipo 2, 5 or 10 they detect it through detectEncoding
 * and Util.getEncoding. Otherwise they use the set encoding passed through Util.checkEncoding, or
 * ISO-8859-1 when none is set. Set tipo and encoding before setData or setDataDetached and leave
 * them unchanged until the matching getter, or the text may come back decoded with a different
 * charset.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

public class WSSignInfo implements Serializable, Cloneable {

    /**
     * Shared by all instances; print writes each option through it at trace level 20.
     */
    private static Log log = UtilLogs.getLog(WSSignInfo.class);
    
    public static final String UTF_8_encoding = "UTF-8";
    public static final String ISO_8859_1_encoding = "ISO-8859-1";
    /**
     * None of the methods here refers to these identifier constants, and setAlgoritmo stores its
     * argument without checking it against them.
     */
    public static final String SHA1_Algorithm = "1.3.14.3.2.26";
    public static final String SHA256_Algorithm = "2.16.840.1.101.3.4.2.1";
    public static final String SHA512_Algorithm = "2.16.840.1.101.3.4.2.3";
    public static final String MD2_Algorithm = "1.2.840.113549.2.2";
    public static final String MD5_Algorithm = "1.2.840.113549.2.5";

    private static final long serialVersion = 1L;
    private int tipo;
    private String pathFileToReturn = null;
    private byte[] dataBytes = null;
    private String issuer = null;
    private String serialNumber = null;
    /**
     * Stays -1 until setCertSeleccionado is called; nothing here checks its range.
     */
    private int certSeleccionado = -1;
    private boolean detached = false;
    private String algoritmo = null;
    private String idCert = null;
    private boolean inner = false;
    private boolean enveloped = false;
    private boolean signDate = false;
    private int signType;
    private boolean byHash = false;
    private boolean includeSigningCertificate = false;
    private String encoding = null;
    private String pathDocument = null;
    private String pathDataDetached = null;
    private byte[] dataDetachedBytes = null;
    /**
     * Kept as text and null until setAttachedCertPathLength runs, after which it is always one of
     * "0", "1", "2" or "-1".
     */
    private String attachedCertPathLength = null;
    private boolean byBlockAutoTempGeneration   = false;

    /**
     * Protected, so instances come from subclasses or classes in this package; the assignments
     * repeat the field initializers, and tipo and signType keep the int default 0.
     */
    protected WSSignInfo() {
        super();
        this.pathFileToReturn = null;
        this.dataBytes = null;
        this.issuer = null;
        this.serialNumber = null;
        this.certSeleccionado = -1;
        this.detached = false;
        this.algoritmo = null;
        this.idCert = null;
        this.inner = false;
        this.enveloped = false;
        this.signDate = false;
        this.byHash = false;
        this.includeSigningCertificate = false;
        this.encoding = null;
        this.pathDocument = null;
        this.pathDataDetached = null;
        this.dataDetachedBytes = null;
        this.attachedCertPathLength = null;
        this.byBlockAutoTempGeneration = false;
    }

    public String getAttachedCertPathLength() {
        return this.attachedCertPathLength;
    }

    public void setAttachedCertPathLength(String attachedCertPathLength) {
        // Anything other than exactly "0", "1" or "2", including null, an empty string or " 1"
        // with a space, is stored as "-1"; for example "3" becomes "-1" while "2" is kept as "2".
        if(attachedCertPathLength != null 
                && ( attachedCertPathLength.equals("0") 
                    || attachedCertPathLength.equals("1") 
                    || attachedCertPathLength.equals("2")) )
            this.attachedCertPathLength = attachedCertPathLength;
        else
            this.attachedCertPathLength = "-1";
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    /**
     * Returns null when no bytes are set, and also when the chosen charset is unsupported, because
     * the exception is caught and data keeps its initial null.
     */
    public String getData() {
        String data = null;
        if (dataBytes == null) {
            return null;
        }

        // Comparing String.valueOf(tipo) with "2", "5" and "10" amounts to testing tipo == 2, 5 or
        // 10. For example, tipo 5 takes the detection branch, while tipo 3 with encoding null
        // decodes as ISO-8859-1.
        try {
            // para los tipos 2, 5 y 10 se detecta el encoding del documento;
            // en otro caso se usa el encoding indicado o ISO-8859-1.
            if("2".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "5".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "10".equalsIgnoreCase(String.valueOf(this.getTipo()))) {
                // new String(byte[]) without a charset decodes with the platform default only to
                // give Util.getEncoding text to inspect; the bytes are then decoded a second time
                // with the charset name it returns.
                data = new String(this.dataBytes, this.detectEncoding(new String(this.dataBytes))); // detectar encoding para el documento
            }
            else {
                if (encoding != null && !"".equals(encoding))
                    data = new String(this.dataBytes, Util.checkEncoding(encoding));
                else
                    data = new String(this.dataBytes, ISO_8859_1_encoding);
            }
        } catch (UnsupportedEncodingException ex) {
        }

        return data;
    }

    /**
     * Mirror of getData: the same tipo and encoding rules pick the charset. A null argument clears
     * the bytes, but an unsupported charset is caught and leaves dataBytes holding whatever it
     * held before.
     */
    public void setData(String data) {

        if (data == null) {
            this.dataBytes = null;
            return;
        }

        try {
            // para los tipos 2, 5 y 10 se detecta el encoding del documento;
            // en otro caso se usa el encoding indicado o ISO-8859-1.
            if("2".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "5".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "10".equalsIgnoreCase(String.valueOf(this.getTipo()))) {
                // Here detection runs on the caller's string itself rather than on bytes, and the
                // returned name is the charset used to encode it.
                this.dataBytes = data.getBytes(this.detectEncoding(data));
            }
            else {
                if (encoding != null && !"".equals(encoding)) {
                    this.dataBytes = data.getBytes(Util.checkEncoding(encoding));
                }
                else
                    this.dataBytes = data.getBytes(ISO_8859_1_encoding);
            }
        } catch (UnsupportedEncodingException ex) {
        }
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Stores the caller's array itself, so later writes into that array show through getDataBytes,
     * getData and getDataB64.
     */
    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    /**
     * Base64 of the raw bytes, independent of tipo and encoding.
     */
    public String getDataB64() {
        if (dataBytes == null) {
            return null;
        }
        return BASE64Encoder.encode(dataBytes);
    }

    /**
     * Replaces the bytes with the decoded Base64 text; null clears them.
     */
    public void setDataB64(String data) {
        if (data == null) {
            this.dataBytes = null;
            return;
        }

        this.dataBytes = BASE64Decoder.decode(data);
    }

    /**
     * Same charset rules and null results as getData, applied to dataDetachedBytes; the same tipo
     * and encoding fields govern both payloads.
     */
    public String getDataDetached() {
        String data = null;
        if (dataDetachedBytes == null) {
            return null;
        }

        try {
            // para los tipos 2, 5 y 10 se detecta el encoding del documento;
            // en otro caso se usa el encoding indicado o ISO-8859-1.
            if("2".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "5".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "10".equalsIgnoreCase(String.valueOf(this.getTipo()))) { 
                data = new String(this.dataDetachedBytes, this.detectEncoding(new String(this.dataDetachedBytes)));
            }
            else {
                if (encoding != null && !"".equals(encoding))
                    data = new String(this.dataDetachedBytes, Util.checkEncoding(encoding));
                else
                    data = new String(this.dataDetachedBytes, ISO_8859_1_encoding);
            }
        } catch (UnsupportedEncodingException ex) {
        }

        return data;
    }

    /**
     * Same charset rules as setData: null clears dataDetachedBytes, and an unsupported charset
     * leaves the previous bytes in place.
     */
    public void setDataDetached(String data) {
        if (data == null) {
            this.dataDetachedBytes = null;
            return;
        }

        try {
            // para los tipos 2, 5 y 10 se detecta el encoding del documento;
            // en otro caso se usa el encoding indicado o ISO-8859-1.
            if("2".equalsIgnoreCase(String.valueOf(this.getTipo())) 
                || "5".equalsIgnoreCase(String.valueOf(this.getTipo()))
                || "10".equalsIgnoreCase(String.valueOf(this.getTipo()))) {
                    this.dataDetachedBytes = data.getBytes(this.detectEncoding(data));
            }
            else {
                if (encoding != null && !"".equals(encoding))
                    this.dataDetachedBytes = data.getBytes(Util.checkEncoding(encoding));
                else
                    this.dataDetachedBytes = data.getBytes(ISO_8859_1_encoding);
            }
        } catch (UnsupportedEncodingException ex) {
        }
    }

    public byte[] getDataDetachedBytes() {
        return dataDetachedBytes;
    }

    /**
     * Keeps the reference it is given, as setDataBytes does.
     */
    public void setDataDetachedBytes(byte[] dataDataDetachedBytesBytes) {
        this.dataDetachedBytes = dataDataDetachedBytesBytes;
    }

    /**
     * Base64 of the detached bytes, unaffected by tipo and encoding.
     */
    public String getDataDetachedB64() {
        if (dataDetachedBytes == null) {
            return null;
        }
        return BASE64Encoder.encode(dataDetachedBytes);
    }

    /**
     * Null clears the detached bytes; otherwise they become the decoded Base64.
     */
    public void setDataDetachedB64(String data) {
        if (data == null) {
            this.dataDetachedBytes = null;
            return;
        }

        this.dataDetachedBytes = BASE64Decoder.decode(data);
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getCertSeleccionado() {
        return certSeleccionado;
    }

    public void setCertSeleccionado(int certSeleccionado) {
        this.certSeleccionado = certSeleccionado;
    }

    public boolean isDetached() {
        return detached;
    }

    public void setDetached(boolean detached) {
        this.detached = detached;
    }

    public boolean isByBlockAutoTempGeneration() { return this.byBlockAutoTempGeneration; }

    public void setByBlockAutoTempGeneration(boolean byBlockAutoTempGeneration) {
        this.byBlockAutoTempGeneration = byBlockAutoTempGeneration;
    }

    public String getAlgoritmo() {
        return algoritmo;
    }

    public void setAlgoritmo(String algoritmo) {
        this.algoritmo = algoritmo;
    }

    public String getIdCert() {
        return idCert;
    }

    public void setIdCert(String idCert) {
        this.idCert = idCert;
    }

    public boolean isEnveloped() {
        return enveloped;
    }

    public void setEnveloped(boolean embedValidationInfo) {
        this.enveloped = embedValidationInfo;
    }

    public boolean isSignDate() {
        return signDate;
    }

    public void setSignDate(boolean signDate) {
        this.signDate = signDate;
    }

    public int getSignType() {
        return signType;
    }

    public void setSignType(int signType) {
        this.signType = signType;
    }

    public boolean isByHash() {
        return byHash;
    }

    public void setByHash(boolean byHash) {
        this.byHash = byHash;
    }

    public boolean isIncludeSigningCertificate() {
        return includeSigningCertificate;
    }

    public void setIncludeSigningCertificate(boolean fullAttachedCertificate) {
        this.includeSigningCertificate = fullAttachedCertificate;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getPathDocument() {
        return pathDocument;
    }

    public void setPathDocument(String filePath) {
        this.pathDocument = filePath;
    }

    public String getPathDataDetached() {
        return pathDataDetached;
    }

    public void setPathDataDetached(String pathDataDetached) {
        this.pathDataDetached = pathDataDetached;
    }

    public void setPathFileToReturn(String pathFileToReturn) {
        this.pathFileToReturn = pathFileToReturn;
    }

    public String getPathFileToReturn() {
        return this.pathFileToReturn;
    }

    public boolean isInner() {
        return inner;
    }

    public void setInner(boolean inner) {
        this.inner = inner;
    }
    
    /**
     * Hands Util.getEncoding the text and a preferred charset name: the set encoding when it is
     * non-empty, and UTF-8 otherwise. The returned name is used directly both to build Strings and
     * in getBytes.
     */
    private String detectEncoding(String data) {
        if (encoding != null && !"".equals(encoding))
            return Util.getEncoding(data, encoding);
        else
            return Util.getEncoding(data, UTF_8_encoding); // encoding por defecto UTF-8
    }

    /**
     * Object.clone copies field by field, so the clone shares the same byte arrays: writing into
     * an array shows in both objects, while a setter on one replaces only its own reference.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("This should not occur since we implement Cloneable");
        }
    }

    public void ckeckParameters()
            throws Exception, Throwable {
    }

    /**
     * The payloads appear only as "!= null" or "null", and an empty decoded string is reported as
     * "null". Each of getData and getDataDetached is decoded twice per call, with the
     * tipo-dependent charset rules applied each time.
     */
    public void print() {
        log.writeTrace(20, "\tgetTipo: " + this.getTipo());
        log.writeTrace(20, "\tisDetached: " + this.isDetached());
        log.writeTrace(20, "\tisSignDate: " + this.isSignDate());
        log.writeTrace(20, "\tgetSignType: " + this.getSignType());
        log.writeTrace(20, "\tgetCertSeleccionado: " + this.getCertSeleccionado());
        log.writeTrace(20, "\tisIncludeSigningCertificate: " + this.isIncludeSigningCertificate());
        log.writeTrace(20, "\tgetIssuer: " + this.getIssuer());
        log.writeTrace(20, "\tgetSerialNumber: " + this.getSerialNumber());
        log.writeTrace(20, "\tgetData: " + ((this.getData() != null && !this.getData().equals("")) ? "!= null" : "null"));
        log.writeTrace(20, "\tgetPathDocument: " + this.getPathDocument());
        log.writeTrace(20, "\tgetPathDataDetached: " + this.getPathDataDetached());
        log.writeTrace(20, "\tgetDataDetached: " + ((this.getDataDetached() != null && !this.getDataDetached().equals("")) ? "!= null" : "null"));
        log.writeTrace(20, "\tisInner: " + this.isInner());
        log.writeTrace(20, "\tisEnveloped: " + this.isEnveloped());
        log.writeTrace(20, "\tisByHash: " + this.isByHash());
        log.writeTrace(20, "\tgetAlgoritmo: " + this.getAlgoritmo());
        log.writeTrace(20, "\tgetAttachedCertPathLength: " + this.getAttachedCertPathLength());
        log.writeTrace(20, "\tgetEncoding: " + this.getEncoding());
        log.writeTrace(20, "\tgetIdCert: " + this.getIdCert());
        log.writeTrace(20, "\tgetPathFileToReturn: " + this.getPathFileToReturn());
        log.writeTrace(20, "\tisByBlockAutoTempGeneration: " + this.isByBlockAutoTempGeneration());
    }
}
