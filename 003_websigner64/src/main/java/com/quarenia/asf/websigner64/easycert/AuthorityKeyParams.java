/*
 * Carries the authority key identifier inputs: an optional key identifier, an optional issuer name
 * and a serial number. ExtensionEncoder uses the key identifier when it is present, adds issuer
 * and serial only when the issuer name is set, and encodes nothing when both are null.
 */
package com.quarenia.asf.websigner64.easycert;

import java.math.BigInteger;

/**
 * Definición de AuthorityKeyParams para KeyIdentifier
 */
public final class AuthorityKeyParams implements CertValue {
    public final byte[] getKeyIdentifier() {
        return keyIdentifier;
    }

    private void setKeyIdentifier(final byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public final String getIssuerName() {
        return issuerName;
    }

    private void setIssuerName(final String issuerName) {
        this.issuerName = issuerName;
    }

    /**
     * The serial defaults to zero, so an issuer-based identifier built without setting it carries
     * serial 0.
     */
    public final BigInteger getSerialNumber() {
        return serialNumber;
    }

    private void setSerialNumber(final BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    // <editor-fold defaultstate="collapsed" desc="variables">
    private byte[] keyIdentifier = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    private String issuerName;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    private BigInteger serialNumber = BigInteger.ZERO;
    // </editor-fold>

}
