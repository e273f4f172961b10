/*
 * Checked exception for key store failures; it carries two shared message texts, for an invalid
 * key store type or browser and for one the operating system cannot use.
 */
package com.quarenia.asf.websigner64.bl.util.wskeystore.exception;

public class WSKeyStoreException extends Exception {

    private static final long serialVersionUID = 1L;
    public static final String INVALID_KEYSTORE_TYPE_EXCEPTION = "Invalid KeyStore type or browser";
    public static final String UNCOMPATIBLE_SO_KS_EXCEPTION = "KeyStore type or browser uncompatible with SO";

    private WSKeyStoreException() {
    }

    public WSKeyStoreException(String msg) {
	super(msg);
    }

    public WSKeyStoreException(String msg, Throwable e) {
	super(msg, e);
    }

    /**
     * Copies the cause's message into this exception, so a null cause throws NullPointerException
     * here.
     */
    public WSKeyStoreException(Throwable cause) {
	super(cause.getMessage(), cause);
    }

}
