/*
 * Declares XML-DSig signing in the same shape as the XAdES interface, returning a String from an
 * XmlHashExtraData and an include-certificate flag, along with verification that returns a Vector.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.xml;

import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;

import java.util.Vector;

public interface XMLDSignIface {
    public String sign_dataXML(WSXMLSignInfo wsSigningInfo, XmlHashExtraData xAdESConfigurator, boolean includeCertificate) throws Throwable;

    public Vector verifyDataXML(WSXMLVerifyInfo wsVerifyingInfo) throws Throwable;
}
