/*
 * Describes one certificate policy: its OID and the list of qualifiers that ExtensionEncoder
 * encodes for it. Beside the list sits a single working qualifier, qualifier; newQualifier
 * replaces it, and the private helpers for the CPS URI, notice numbers, organization, qualifier id
 * and explicit text read and write only that object. A working qualifier is encoded only after
 * addQualifier puts it in qualifiers, since the encoder reads policyId and qualifiers directly.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Definición de una entrada de PolicyEntry
 */
public final class PolicyEntry {
    public final DERObjectIdentifier getPolicyId() {
        return policyId;
    }

    private void setPolicyId(final DERObjectIdentifier policyId) {
        this.policyId = policyId;
    }

    private void addQualifier(final PolicyQualifier qualifier) {
        // Stores the reference, so adding the working qualifier and then calling newQualifier
        // keeps the added one intact.
        qualifiers.add(qualifier);
    }

    public final Vector getQualifiers() {
        return qualifiers;
    }

    private void setQualifiers(final Vector qualifiers) {
        this.qualifiers = qualifiers;
    }

    private PolicyQualifier getQualifier() {
        return qualifier;
    }

    private void setQualifier(final PolicyQualifier qualifier) {
        this.qualifier = qualifier;
    }

    private PolicyQualifier newQualifier() {
        // Starts a fresh qualifier and returns it for direct filling; the old one is discarded
        // unless it was already added.
        this.qualifier = new PolicyQualifier();
        return qualifier;
    }

    private String getCpsUri() {
        return this.qualifier.getCpsUri();
    }

    private void setCpsUri(String cpsUri) {
        this.qualifier.cpsUri = cpsUri;
    }

    private Vector getNoticeNumbers() {
        return this.qualifier.getNoticeNumbers();
    }

    private void setNoticeNumbers(Vector noticeNumbers) {
        this.qualifier.noticeNumbers = noticeNumbers;
    }

    private String getOrganization() {
        return this.qualifier.getOrganization();
    }

    private void setOrganization(String organization) {
        this.qualifier.organization = organization;
    }

    private DERObjectIdentifier getQualifierId() {
        return this.qualifier.getQualifierId();
    }

    private void setQualifierId(DERObjectIdentifier qualifierId) {
        this.qualifier.qualifierId = qualifierId;
    }

    private String getExplicitText() {
        return this.qualifier.getExplicitText();
    }

    private void setExplicitText(String explicitText) {
        this.qualifier.explicitText = explicitText;
    }

    // <editor-fold defaultstate="collapsed" desc="variables">
    public DERObjectIdentifier policyId;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    public Vector qualifiers = new Vector();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    public PolicyQualifier qualifier = new PolicyQualifier();
    // </editor-fold>

}
