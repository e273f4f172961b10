/*
 * Declares CAdES signing and verification: three sign_dataCADES overloads return the signature as
 * bytes and differ in whether the data and a signing certificate with its chain are supplied, and
 * verifyDataLevelCADES takes the signature in both its JSS and PKCS7 parsed forms and returns its
 * results in a Vector.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.pkix.cms.SignedData;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;

public interface CAdESSignerIface {

    public byte[] sign_dataCADES(WSCADESSignInfo wsSigningInfo, Object obj, byte[] data) throws Throwable;

    public byte[] sign_dataCADES(WSCADESSignInfo wsSigningInfo, Object obj) throws Throwable;

    public byte[] sign_dataCADES(WSCADESSignInfo wsSigningInfo, Object obj, byte[] data,
            StructureCertificates signatureCertificate, ArrayList certificateChain) throws Throwable;

    public Vector verifyDataLevelCADES(WSCADESVerifyInfo wsVerifyingInfo, Boolean detachedFlag, SignedData signedData,
            PKCS7SignedData infoSignature, File detachedTmpFile) throws Exception;

}
