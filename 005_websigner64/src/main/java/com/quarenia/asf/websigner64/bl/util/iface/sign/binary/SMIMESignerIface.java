/*
 * Declares S/MIME signing, which returns bytes, and verification, which returns its results in a
 * Vector.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.binary;

import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;

import java.util.Vector;

public interface SMIMESignerIface {

    public byte[] sign_dataSMIME(WSSMIMESignInfo wsSigningInfo, Object obj) throws Throwable;

    public Vector verifyDataSMIME(WSVerifyInfo smimeRequest) throws Throwable;
}
