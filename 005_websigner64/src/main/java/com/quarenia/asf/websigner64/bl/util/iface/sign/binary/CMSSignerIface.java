/*
 * Declares CMS signing and verification: three sign_dataCMS overloads return the signature as
 * bytes, with includeData passed on every call and the data, encapsulated data, certificate and
 * chain supplied only by some overloads; verifyDataLevelCMS returns its results in a Vector, and
 * verifyCertCMS reports on one signer's certificate as an int.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.pkix.cms.SignedData;
import org.mozilla.jss.pkix.cms.SignerInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;

public interface CMSSignerIface {

    public byte[] sign_dataCMS(WSCMSSignInfo wsSigningInfo, Object obj, byte[] data, byte[] encapsulatedData, boolean includeData) throws Throwable;

    public byte[] sign_dataCMS(WSCMSSignInfo wsSigningInfo, Object obj, boolean includeData) throws Throwable;

    public byte[] sign_dataCMS(WSCMSSignInfo wsSigningInfo, Object obj, byte[] data, byte[] encapsulatedData, boolean includeData,
            StructureCertificates signatureCertificate, ArrayList certificateChain) throws Throwable;

    /**
     * Unlike the CAdES verifier it takes no detached flag, only the temporary file.
     */
    public Vector verifyDataLevelCMS(WSCMSVerifyInfo wsVerifyingInfo, SignedData signedData, PKCS7SignedData infoSignature,
            File detachedTmpFile) throws Exception;

    public int verifyCertCMS(StructureCertificates isAuthCertStr, InputStream certIn, SignerInfo certSI,
            boolean validityCheck, boolean ocspCheck) throws Exception;
}
