package com.quarenia.asf.websigner64.easycert;

/**
 * Definición del límite monetario para valor QualifiedElectronicSignature
 */
public final class MonetaryLimit {
    /**
     * The encoder writes currency as a PrintableString.
     */
    public final String getCurrency() {
        return currency;
    }

    private void setCurrency(final String currency) {
        this.currency = currency;
    }

    /**
     * The encoder reads amount directly from the field and splits off its trailing zeros as a
     * power-of-ten exponent.
     */
    public final int getAmount() {
        return amount;
    }

    private void setAmount(final int amount) {
        this.amount = amount;
    }

    // <editor-fold defaultstate="collapsed" desc="variables">
    String currency;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="variables">
    int amount;
    // </editor-fold>

}
