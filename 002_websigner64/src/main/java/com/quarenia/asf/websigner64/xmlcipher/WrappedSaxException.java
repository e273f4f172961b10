/*
 * Turns an XmlCipherException into a SAXException subclass that keeps its code, message and cause,
 * and rebuilds the original through toState.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import org.xml.sax.SAXException;

/**
 * Exception applied to packing ("tunneling") Throwable-exceptions with SAX
 * Parsers.
 */
public final class WrappedSaxException
		extends SAXException {

	static final private long serialVersionUID = 0x1L;

	/**
	 * Starts as null in the constructor; only rethrow sets it, and only when the source exception
	 * has a wrapped cause.
	 */
	private Throwable cause;
	private int code;

	public WrappedSaxException(int code, String mensaje) {
		super(mensaje);
		this.code = code;
		this.cause = null;
	}

	private int getCode() {
		return code;
	}

	private Throwable getWrappedCause() {
		return this.cause;
	}

	private void setWrappedCause(Throwable t) {
		this.cause = t;
	}

	public static void rethrow(XmlCipherException e) throws WrappedSaxException {
		final WrappedSaxException wrapper = new WrappedSaxException(
				e.getCode(), e.getMessage());
		if (e.getWrappedCause() != null) {
			wrapper.setWrappedCause(e.getWrappedCause());
		}
		throw wrapper;
	}

	/**
	 * The rebuilt exception's cause is null unless rethrow copied one.
	 */
	public final XmlCipherException toState() {
		return new XmlCipherException(this.code, this.getMessage(),
				this.cause);
	}
}
