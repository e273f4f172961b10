/*
 * Declares PKCS#7 signing, verification and a helper: three sign_dataPKCS7 overloads return
 * signature bytes, with the later ones taking a precomputed digest and the last also a signature
 * serial, certificate and chain; verifyDataPKCS7_CMS_CADES takes a request and a data file and
 * returns a Vector; verifyCert returns an int; createDigestInfo builds bytes from a digest and a
 * signature algorithm.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkcs7.SignerInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

public interface PKCS7SignerIface {

    public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSigningInfo, Object obj) throws Throwable;

    public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSigningInfo, Object obj, byte[] digest,
            byte[] data) throws Throwable;

    public byte[] sign_dataPKCS7(WSPKCS7SignInfo wsSigningInfo, Object obj, byte[] digest,
            byte[] signatureSerial, StructureCertificates signatureCertificate, ArrayList certificateChain) throws Throwable;

    /**
     * This is the only method here that declares no checked exception, so callers need no try
     * block for it.
     */
    public Vector verifyDataPKCS7_CMS_CADES(WSVerifyInfo pkcs7Request, File dataFile);

    public int verifyCert(StructureCertificates isAuthCertStr, InputStream certIn, SignerInfo certSI, boolean validityCheck, boolean ocspCheck) throws Exception;

    public byte[] createDigestInfo(byte[] digest, SignatureAlgorithm signatureAlgorithm) throws NoSuchAlgorithmException, IOException;

}
