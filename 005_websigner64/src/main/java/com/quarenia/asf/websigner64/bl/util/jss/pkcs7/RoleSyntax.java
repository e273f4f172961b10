package com.quarenia.asf.websigner64.bl.util.jss.pkcs7;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.OutputStream;

import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.EXPLICIT;
import org.mozilla.jss.asn1.IA5String;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.Tag;

/**
 * Rol del firmante (RFC 3281, atributo role 2.5.4.72):
 * <pre>
 * RoleSyntax ::= SEQUENCE {
 *     roleAuthority  [0] GeneralNames OPTIONAL,
 *     roleName       [1] GeneralName }
 * </pre>
 * El nombre del rol va como uniformResourceIdentifier ([6] IA5String) y no se
 * indica autoridad del rol. Al ser GeneralName un CHOICE, [1] es EXPLICIT.
 */
public class RoleSyntax implements ASN1Value {

	/** Etiqueta: SEQUENCE. */
	public static final Tag TAG = SEQUENCE.TAG;

	/** Etiqueta del campo roleName. */
	private static final Tag ROLE_NAME = new Tag(1);

	/** Etiqueta de uniformResourceIdentifier dentro de GeneralName. */
	private static final Tag URI = new Tag(6);

	private ANY roleName;

	/**
	 * @param role nombre del rol (caracteres IA5)
	 * @throws CharConversionException si el rol tiene caracteres fuera de IA5
	 */
	public RoleSyntax(String role) throws CharConversionException {
		if (role == null) {
			throw new IllegalArgumentException("RoleSyntax necesita el nombre del rol");
		}
		try {
			roleName = new ANY(ASN1Util.encode(URI, new IA5String(role)));
		} catch (InvalidBERException e) {
			throw new IllegalStateException("Codificacion del rol no valida: " + e.getMessage(), e);
		}
	}

	public Tag getTag() {
		return TAG;
	}

	public void encode(OutputStream ostream) throws IOException {
		encode(TAG, ostream);
	}

	public void encode(Tag implicitTag, OutputStream ostream) throws IOException {
		SEQUENCE seq = new SEQUENCE();
		seq.addElement(new EXPLICIT(ROLE_NAME, roleName));
		seq.encode(implicitTag, ostream);
	}
}
