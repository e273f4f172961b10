/*
 * Holds two parallel Vectors for an information access extension: ExtensionEncoder pairs methods
 * element i (an OID) with locations element i (a GeneralName). Both start empty and are filled
 * through the returned references.
 */
package com.quarenia.asf.websigner64.easycert;

import java.util.Vector;

/**
 * Lista de acceso a AIA
 */
public final class AccessDescriptionList implements CertValue {
    public final Vector getLocations() {
        return locations;
    }

    private void setLocations(final Vector locations) {
        this.locations = locations;
    }

    public final Vector getMethods() {
        return methods;
    }

    private void setMethods(final Vector methods) {
        this.methods = methods;
    }

    private Vector locations = new Vector();
    private Vector methods = new Vector();
}
