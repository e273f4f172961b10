/*
 * Carries the input and options for one signature verification as a serializable, cloneable bean.
 * The signed data and optional detached data are held as byte arrays, with string and Base64
 * accessors over them. The string accessors always pass the current encoding through
 * Util.checkEncoding, whatever tipo is. Set encoding before setData or setDetachedData, and leave
 * it unchanged until the matching getter. Integrity and certificate-validity checks start on,
 * chain verification starts off, and print traces the options plus whether each byte array is
 * present.
 */
package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

public class WSVerifyInfo implements Serializable, Cloneable {

    private static Log log = UtilLogs.getLog(WSVerifyInfo.class);
    
    public static final String UTF_8_encoding = "UTF-8";
    public static final String ISO_8859_1_encoding = "ISO-8859-1";
    
    private static final long serialVersion = 1L;
    private byte[] dataBytes = null;
    private byte[] detachedDataBytes = null;
    /**
     * setTipo is protected, so only subclasses or classes in this package can move it from the int
     * default 0.
     */
    private int tipo;
    private boolean verifyCertChain = false;
    private String policyIdentifier = null;
    private boolean byHash = false;
    private String encoding = null;
    private String pathOfDataToVerify = null;
    private String pathOfDetachedData = null;
    /**
     * Set to true here and again in the constructor, so both flags stay on unless a caller turns
     * them off.
     */
    private boolean checkIntegrity = true;  // (standard) hacer chequeo de integridad del documento.
    private boolean verifyCertValidity = true;  // (standard) verificar la validez del certificado.

    public boolean isVerifyCertValidity() {
        return verifyCertValidity;
    }

    public void setVerifyCertValidity(boolean verifyCertValidity) {
        this.verifyCertValidity = verifyCertValidity;
    }

    public boolean isCheckIntegrity() {
        return checkIntegrity;
    }

    public void setCheckIntegrity(boolean checkIntegrity) {
        this.checkIntegrity = checkIntegrity;
    }

    /**
     * Protected, so objects come from subclasses or this package; checkIntegrity and
     * verifyCertValidity are the only options that start true.
     */
    protected WSVerifyInfo() {
        super();
        this.dataBytes = null;
        this.detachedDataBytes = null;
        this.verifyCertChain = false;
        this.policyIdentifier = null;
        this.byHash = false;
        this.encoding = null;
        this.pathOfDataToVerify = null;
        this.pathOfDetachedData = null;
        this.checkIntegrity = true;  // requerido por defecto
        this.verifyCertValidity = true;  // requerido por defecto
    }

    public String getPolicyIdentifier() {
        return policyIdentifier;
    }

    public void setPolicyIdentifier(String policyIdentifier) {
        this.policyIdentifier = policyIdentifier;
    }

    public String getPathOfDataToVerify() {
        return pathOfDataToVerify;
    }

    public void setPathOfDataToVerify(String pathOfDataToVerify) {
        this.pathOfDataToVerify = pathOfDataToVerify;
    }

    public String getPathOfDetachedData() {
        return pathOfDetachedData;
    }

    public void setPathOfDetachedData(String pathOfDetachedData) {
        this.pathOfDetachedData = pathOfDetachedData;
    }

    public String getData() {
        String data = null;
        if (dataBytes == null) {
            return null;
        }
        try {
            // encoding goes to Util.checkEncoding even when it is null, and the name it returns
            // decodes the bytes. An unsupported name is caught, so the method returns null, just
            // as it does when no bytes are set.
            String enc = Util.checkEncoding(encoding);
            data = new String(dataBytes, enc);
        } catch (UnsupportedEncodingException ex) {
        }
        return data;
    }

    /**
     * A null argument clears the bytes, whereas an unsupported charset is caught and leaves the
     * previous dataBytes untouched.
     */
    public void setData(String data) {
        if (data == null) {
            this.dataBytes = null;
            return;
        }

        try {
            this.dataBytes = data.getBytes(Util.checkEncoding(encoding));
        } catch (UnsupportedEncodingException ex) {
        }
    }

    /**
     * Base64 of the raw bytes, regardless of encoding.
     */
    public String getDataB64() {
        if (dataBytes == null) {
            return null;
        }
        return BASE64Encoder.encode(dataBytes);
    }

    /**
     * Null clears the bytes; otherwise they are replaced by the decoded Base64.
     */
    public void setDataB64(String data) {
        if (data == null) {
            this.dataBytes = null;
            return;
        }

        this.dataBytes = BASE64Decoder.decode(data);
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    /**
     * Stores the caller's array itself; later writes into it show through every getter.
     */
    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    public byte[] getDetachedDataBytes() {
        return detachedDataBytes;
    }

    /**
     * Keeps the given reference, as setDataBytes does.
     */
    public void setDetachedDataBytes(byte[] detachedDataBytes) {
        this.detachedDataBytes = detachedDataBytes;
    }

    public String getDetachedDataB64() {
        if (detachedDataBytes == null) {
            return null;
        }
        return BASE64Encoder.encode(detachedDataBytes);
    }

    public void setDetachedDataB64(String data) {
        if (data == null) {
            this.detachedDataBytes = null;
            return;
        }

        this.detachedDataBytes = BASE64Decoder.decode(data);
    }

    /**
     * Same decoding as getData, over detachedDataBytes: null when absent or when the charset is
     * unsupported.
     */
    public String getDetachedData() {
        String data = null;
        if (detachedDataBytes == null) {
            return null;
        }
        try {
            String enc = Util.checkEncoding(encoding);
            data = new String(detachedDataBytes, enc);
        } catch (UnsupportedEncodingException ex) {
        }
        return data;
    }

    /**
     * Null clears the detached bytes; an unsupported charset is caught and keeps the previous
     * value.
     */
    public void setDetachedData(String data) {
        if (data == null) {
            this.detachedDataBytes = null;
            return;
        }

        try {
            this.detachedDataBytes = data.getBytes(Util.checkEncoding(encoding));
        } catch (UnsupportedEncodingException ex) {
        }
    }

    public int getTipo() {
        return tipo;
    }

    protected void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public boolean isVerifyCertChain() {
        return verifyCertChain;
    }

    public void setVerifyCertChain(boolean verifyCertChain) {
        this.verifyCertChain = verifyCertChain;
    }

    public boolean isByHash() {
        return byHash;
    }

    public void setByHash(boolean byHash) {
        this.byHash = byHash;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Shallow copy: the clone shares both byte arrays with the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new Error("This should not occur since we implement Cloneable");
        }
    }

    /**
     * Never decodes the payloads; it logs only whether each byte array is non-null, so tracing
     * does not depend on encoding.
     */
    public void print() {
        log.writeTrace(20, "\tgetTipo: " + this.getTipo());
        log.writeTrace(20, "\tisVerifyCertChain: " + this.isVerifyCertChain());
        log.writeTrace(20, "\tisVerifyCertValidity: " + this.isVerifyCertValidity());
        log.writeTrace(20, "\tisCheckIntegrity: " + this.isCheckIntegrity());
        log.writeTrace(20, "\tgetPolicyIdentifier: " + this.getPolicyIdentifier());
        log.writeTrace(20, "\tisByHash: " + this.isByHash());
        log.writeTrace(20, "\tgetEncoding: " + this.getEncoding());
        log.writeTrace(20, "\tgetDataBytes() != null: " + (this.getDataBytes() != null));
        log.writeTrace(20, "\tthis.getDetachedDataBytes() != null: " + (this.getDetachedDataBytes() != null));
        log.writeTrace(20, "\tgetPathOfDataToVerify: " + this.getPathOfDataToVerify());
        log.writeTrace(20, "\tgetPathOfDetachedData: " + this.getPathOfDetachedData());
    }
}
