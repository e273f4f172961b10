package com.quarenia.asf.websigner64.bl.util.sign.smime.handlers;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

/**
 * Manejador JavaBeans Activation del tipo MIME application/pkcs7-mime (registrado en el mailcap por
 * SMIMESigner). El contenido es el objeto PKCS#7/CMS en binario: se lee entero (ya descodificado)
 * como byte[], de modo que la parte puede escribirse m&aacute;s de una vez, y se escribe tal cual; la
 * codificaci&oacute;n de transferencia (base64) la aplica JavaMail al escribir la parte.
 */
public class pkcs7_mime implements DataContentHandler {

	private static Log log = UtilLogs.getLog(pkcs7_mime.class);

	private static final ActivationDataFlavor FLAVOR = new ActivationDataFlavor(byte[].class, "application/pkcs7-mime", "S/MIME PKCS#7");

	/**
	 * Sabores de datos soportados: el contenido como byte[].
	 * @return el sabor application/pkcs7-mime.
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { FLAVOR };
	}

	/**
	 * Devuelve el contenido en el sabor pedido, o null si no es el soportado.
	 */
	public Object getTransferData(DataFlavor flavor, DataSource ds) throws IOException {
		return FLAVOR.equals(flavor) ? getContent(ds) : null;
	}

	/**
	 * Devuelve el objeto PKCS#7 de la parte (binario, sin la codificaci&oacute;n de transferencia).
	 * @param ds origen de datos de la parte.
	 * @return byte[] con el DER.
	 */
	public Object getContent(DataSource ds) throws IOException {
		InputStream in = ds.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeTo(in, ds.getContentType(), out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Escribe el objeto PKCS#7 en binario.
	 * @param obj InputStream o byte[] con el DER, o la MimePart que lo contiene.
	 * @param mimeType tipo MIME (application/pkcs7-mime).
	 * @param os destino.
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
		log.writeTrace(30, "Escribiendo contenido " + mimeType);
		if (obj instanceof byte[]) {
			os.write((byte[]) obj);
		} else if (obj instanceof InputStream) {
			InputStream in = (InputStream) obj;
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				os.write(buffer, 0, n);
			}
		} else if (obj instanceof MimePart) {
			try {
				((MimePart) obj).writeTo(os);
			} catch (MessagingException e) {
				throw new IOException("No se puede escribir la parte application/pkcs7-mime: " + e.getMessage(), e);
			}
		} else {
			throw new IOException("Objeto no soportado para application/pkcs7-mime: " + (obj == null ? "null" : obj.getClass().getName()));
		}
	}
}
