/*
 * Holds one certificate policy for the certificate policies extension. It keeps the policy OID,
 * the list of qualifiers that OctetExtensions encodes, and a separate current qualifier whose
 * fields the flat getters and setters read and write. The current qualifier reaches the encoding
 * only once it is also passed to addPolicyQualifier. initPolicyQualifier swaps in a fresh current
 * qualifier for the next one.
 */
package com.quarenia.asf.websigner64.bl.easycert.extensions;

import java.math.BigInteger;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class PolInformation {

    public DERObjectIdentifier certPolicyId;
    public Vector<PolicyQualifier> policyQualifiers = new Vector<PolicyQualifier>();
    /**
     * Working qualifier used by the delegating accessors below; it starts as an empty
     * PolicyQualifier rather than null.
     */
    public PolicyQualifier policyQualifier = new PolicyQualifier();

    public DERObjectIdentifier getCertPolicyId() {
        return certPolicyId;
    }

    public void setCertPolicyId(DERObjectIdentifier certPolicyId) {
        this.certPolicyId = certPolicyId;
    }

    public void addPolicyQualifier(PolicyQualifier pol) {
        policyQualifiers.add(pol);
    }

    public Vector<PolicyQualifier> getPolicyQualifiers() {
        return policyQualifiers;
    }

    /**
     * Replaces the list reference itself, so later addPolicyQualifier calls append to the caller's
     * vector.
     */
    public void setPolicyQualifiers(Vector<PolicyQualifier> policyQualifiers) {
        this.policyQualifiers = policyQualifiers;
    }

    public PolicyQualifier getPolicyQualifier() {
        return policyQualifier;
    }

    public void setPolicyQualifier(PolicyQualifier policyQualifier) {
        this.policyQualifier = policyQualifier;
    }

    public PolicyQualifier initPolicyQualifier() {
        // The previous current qualifier is only detached from this field; if it was already added
        // to the list it stays there.
        return (policyQualifier = new PolicyQualifier());
    }

    public String getCpsuri() {
        return policyQualifier.cpsuri;
    }

    public void setCpsuri(String cpsuri) {
        policyQualifier.cpsuri = cpsuri;
    }

    public Vector<BigInteger> getNumbers() {
        return policyQualifier.numbers;
    }

    public void setNumbers(Vector<BigInteger> numbers) {
        policyQualifier.numbers = numbers;
    }

    public String getOrganization() {
        return policyQualifier.organization;
    }

    public void setOrganization(String organization) {
        policyQualifier.organization = organization;
    }

    public DERObjectIdentifier getPolicyQualifierId() {
        return policyQualifier.PolicyQualifierId;
    }

    public void setPolicyQualifierId(DERObjectIdentifier policyQualifierId) {
        policyQualifier.PolicyQualifierId = policyQualifierId;
    }

    public String getExplicitText() {
        return policyQualifier.explicitText;
    }

    public void setExplicitText(String explicitText) {
        policyQualifier.explicitText = explicitText;
    }

}
