/*
 * Declares XAdES signing, which returns a String built from an XmlHashExtraData configuration and
 * a flag for including the certificate, and verification, which returns a Vector.
 */
package com.quarenia.asf.websigner64.bl.util.iface.sign.xml;

import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;

import java.util.Vector;

public interface XAdESSignerIface {

    public String sign_dataXades(WSXADESSignInfo wsSigningInfo, XmlHashExtraData xAdESConfigurator, boolean includeCertificate) throws Throwable;

    public Vector verifyDataXADES(WSXADESVerifyInfo wsVerifyingInfo) throws Throwable;
}
