/*
 * Holds the CA flag and path length that ExtensionEncoder turns into a basic constraints
 * extension.
 */
package com.quarenia.asf.websigner64.easycert;

/**
 * Definición de BasicConstraintsParams
 */
public final class BasicConstraintsParams implements CertValue {
    public final int getPathLength() {
        return pathLength;
    }

    private void setPathLength(final int pathLength) {
        this.pathLength = pathLength;
    }

    public final boolean isCa() {
        return isCa;
    }

    private void setCa(final boolean ca) {
        this.isCa = ca;
    }

    /**
     * -1 means no path length; any other value is encoded only when isCa is true.
     */
    private int pathLength = -1;

    private boolean isCa;
}
