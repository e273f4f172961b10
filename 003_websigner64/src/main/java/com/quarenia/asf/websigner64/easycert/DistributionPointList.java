package com.quarenia.asf.websigner64.easycert;

/**
 * Definición de ListaDP para Certificados y CRL
 */
public final class DistributionPointList implements CertValue {
    /**
     * Capacity is fixed. getSize reports the capacity, not how many entries were added, and
     * unfilled slots stay null.
     */
    private DistributionPointList(final int size) {
        entries = new KeyUsageExtension[size];
        this.size = size;
    }

    /**
     * Define el elemento addEntry
     */
    private void addEntry(final KeyUsageExtension entry) {
        // Adding beyond the capacity throws ArrayIndexOutOfBoundsException.
        this.entries[count] = entry;
        count++;
    }

    /**
     * Define el elemento getEntry
     */
    public final KeyUsageExtension getEntry(final int pos) {
        return entries[pos];
    }

    /**
     * Define el elemento getSize
     */
    public final int getSize() {
        return size;
    }

    private int size;
    private KeyUsageExtension[] entries;

    private int count = 0;
}
