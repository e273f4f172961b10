/*
 * Collects certificate policy entries for ExtensionEncoder, which reads only the policies Vector.
 * A cursor, currentEntry, is filled through the private helpers, which write straight into that
 * PolicyEntry's package-visible fields. A filled currentEntry is encoded only after it is passed
 * to addEntry, because the policies Vector is the only thing the encoder reads.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Definición de CertificatePoliciesParams
 */
public final class CertificatePoliciesParams implements CertValue {
    public final Vector getPolicies() {
        return policies;
    }

    private void setPolicies(final Vector policies) {
        this.policies = policies;
    }

    /**
     * Define el elemento PolicyEntry
     */
    private void setCurrentEntry(final PolicyEntry currentEntry) {
        this.currentEntry = currentEntry;
    }

    private PolicyEntry getCurrentEntry() {
        return currentEntry;
    }

    /**
     * Define el elemento newEntry
     */
    private void newEntry() {
        // Replaces the cursor without adding the previous entry to policies, so an entry not yet
        // passed to addEntry is dropped.
        this.currentEntry = new PolicyEntry();
    }

    /**
     * Define el elemento addEntry
     */
    private void addEntry(final PolicyEntry entry) {
        // Vector.add stores the reference, not a copy, so later changes to the entry still show up
        // when the list is encoded.
        this.policies.add(entry);
    }

    /**
     * Define el elemento getCurrentPolicyId
     */
    private DERObjectIdentifier getCurrentPolicyId() {
        return this.currentEntry.getPolicyId();
    }

    private void setCurrentPolicyId(final DERObjectIdentifier policyId) {
        this.currentEntry.policyId = policyId;
    }

    /**
     * Define el elemento addCurrentQualifier
     */
    private void addCurrentQualifier(final PolicyQualifier qualifier) {
        // Appends to the cursor's qualifier list; the single qualifier slot set by
        // setCurrentQualifier is a separate field that ExtensionEncoder never reads.
        this.currentEntry.qualifiers.add(qualifier);
    }

    private Vector getCurrentQualifiers() {
        return this.currentEntry.getQualifiers();
    }

    private void setCurrentQualifiers(final Vector qualifiers) {
        this.currentEntry.qualifiers = qualifiers;
    }

    /**
     * Define el elemento PolicyQualifier actual
     */
    private PolicyQualifier getCurrentQualifier() {
        return this.currentEntry.qualifier;
    }

    private void setCurrentQualifier(final PolicyQualifier qualifier) {
        this.currentEntry.qualifier = qualifier;
    }

    // <editor-fold defaultstate="collapsed" desc="variables">
    private Vector policies = new Vector();
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    private PolicyEntry currentEntry = new PolicyEntry();
    // </editor-fold>

}
