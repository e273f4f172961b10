/*
 * Holds one policy qualifier, whose qualifierId decides which fields ExtensionEncoder reads. For
 * the CPS qualifier it uses cpsUri; for the user notice it uses noticeNumbers, organization and
 * explicitText, each of them optional. The fields are package-visible, so PolicyEntry and the
 * encoder access them directly.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Definición de PolicyQualifier
 */
public final class PolicyQualifier {
    public final String getCpsUri() {
        return cpsUri;
    }

    private void setCpsUri(final String cpsUri) {
        this.cpsUri = cpsUri;
    }

    /**
     * Elements must be BigInteger; they are encoded only when organization is non-null, as part of
     * the notice reference.
     */
    public final Vector getNoticeNumbers() {
        return noticeNumbers;
    }

    private void setNoticeNumbers(final Vector noticeNumbers) {
        this.noticeNumbers = noticeNumbers;
    }

    public final String getOrganization() {
        return organization;
    }

    private void setOrganization(final String organization) {
        this.organization = organization;
    }

    public final DERObjectIdentifier getQualifierId() {
        return qualifierId;
    }

    private void setQualifierId(final DERObjectIdentifier qualifierId) {
        this.qualifierId = qualifierId;
    }

    /**
     * Null leaves the explicit text out of the user notice; otherwise it is encoded as a
     * VisibleString.
     */
    public final String getExplicitText() {
        return explicitText;
    }

    private void setExplicitText(final String explicitText) {
        this.explicitText = explicitText;
    }

    // <editor-fold defaultstate="collapsed" desc="variables">
    String cpsUri = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    String organization = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    DERObjectIdentifier qualifierId;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    Vector noticeNumbers = new Vector();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    String explicitText = null;
    // </editor-fold>

}
