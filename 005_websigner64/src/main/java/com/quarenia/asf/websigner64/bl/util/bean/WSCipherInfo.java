package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.UTF16LEConverter;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

/**
 * Bean con los datos necesarios para cifrar correctamente.
 */
public class WSCipherInfo implements Serializable, Cloneable {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSCipherInfo.class);
	
	/** Encoding UTF-8. */
	public static final String UTF_8_encoding = "UTF-8";
	
	/** Encoding ISO-8859-1. */
	public static final String ISO_8859_1_encoding = "ISO-8859-1";
	
	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** bytes a cifrar. */
	private byte[] dataToCipherBytes = null;
	
	/** Path de dataToCipherBytes. */
	private String pathOfDataToCipher = null;
	
	/** certificado seleccionado. */
	private String[] selectedCerts = null;
	
	/** Campo issuer. */
	private String issuer = null;
	
	/** Campo serial number. */
	private String serialNumber = null;
	
	/** array de certificados. */
	private String[] arrayCerts = null;
	
	/** Tipo. */
	private int type;
	
	/** Algoritmo. */
	private String algorithm = null;
	
	/** Encoding. */
	private String encoding = null;
	
	/** Path del fichero de salida. */
	private String pathFileToReturn = null;
	
	/**
	 * Constructor por defecto.
	 */
	protected WSCipherInfo() {
		// The constructor is protected, so instances come only from subclasses or this package,
		// and those subclasses set the type. Until one does, type keeps the int default 0.
		dataToCipherBytes = null;
		pathOfDataToCipher = null;
		selectedCerts = null;
		issuer = null;
		serialNumber = null;
		arrayCerts = null;
		algorithm = null;
		encoding = null;
		pathFileToReturn = null;
	}
	
	/**
	 * Devuelve el valor del campo dataToCipherBytes.
	 * @return el valor del campo dataToCipherBytes.
	 */
	public byte[] getDataToCipherBytes() {
		// Returns the stored array itself, so changes made by the caller alter this bean's data.
		return dataToCipherBytes;
	}

	/**
	 * Establece el valor del campo dataToCipherBytes.
	 * @param dataToCipher el nuevo valor para el campo dataToCipherBytes.
	 */
	public void setDataToCipherBytes(byte[] dataToCipher) {
		// Stores the reference as given. setData, setDataB64 and this setter all write the same
		// field, so the last call wins.
		this.dataToCipherBytes = dataToCipher;
	}
	
	/**
	 * Devuelve el contenido de dataToCipherBytes como cadena, con el encoding indicado.
	 * @return el contenido de dataToCipherBytes como cadena.
	 */
	public String getData() {
		// With no data set, the text view is null as well.
		if (dataToCipherBytes == null) {
			return null;
		} else {
			String res = null;
			try {
				// The encoding is read again on every call. Set it before setData: changing it in
				// between decodes the same stored bytes with a different charset.
				String strEncoding = Util.checkEncoding(encoding);
				res = new String(dataToCipherBytes, strEncoding);
			} catch (UnsupportedEncodingException e) {
			}
			return res;
		}
	}

	/**
	 * Establece el valor del campo dataToCipherBytes, a partir de un string.
	 * @param dataToCipher el nuevo valor para el campo dataToCipherBytes.
	 */
	public void setData(String dataToCipher) {
		if (dataToCipher == null) {
			dataToCipherBytes = null;
		} else {
			// Only the bytes are kept, not the string, so the encoding in effect at this moment
			// decides their form.
			String strEncoding = Util.checkEncoding(encoding);
			try {
				dataToCipherBytes = dataToCipher.getBytes(strEncoding);
			} catch (UnsupportedEncodingException e2) {
				// If the JVM does not support the checked encoding name, the bytes come from
				// UTF16LEConverter instead of the requested encoding.
				UTF16LEConverter utf16LE = new UTF16LEConverter(dataToCipher);
				log.writeTrace(10, "Tras constructor UTF16LEConverter");
				dataToCipherBytes = utf16LE.getBytes();
			}
		}
	}
		
	/**
	 * Devuelve el contenido de dataToCipherBytes, en base 64.
	 * @return el contenido de dataToCipherBytes, en base 64.
	 */
	public String getDataB64() {
		// The Base64 view is computed from the stored bytes on every call; nothing is cached.
		if (dataToCipherBytes == null) {
			return null;
		} else {
			return BASE64Encoder.encode(dataToCipherBytes);
		}
	}
	
	/**
	 * Establece el valor del campo dataToCipherBytes a partir de base 64.
	 * @param dataToCipher el nuevo valor para el campo dataToCipherBytes, en base 64.
	 */
	public void setDataB64(String dataToCipher) {
		// A null argument clears the data, the same as setData(null).
		if (dataToCipher == null) {
			dataToCipherBytes = null;
		} else {
			dataToCipherBytes = BASE64Decoder.decode(dataToCipher);
		}
	}
	
	/**
	 * Devuelve el valor del campo pathOfDataToCipher.
	 * @return el valor del campo pathOfDataToCipher.
	 */
	public String getPathOfDataToCipher() {
		return pathOfDataToCipher;
	}

	/**
	 * Establece el valor del campo pathOfDataToCipher.
	 * @param pathOfDataToCipher el nuevo valor para el campo pathOfDataToCipher.
	 */
	public void setPathOfDataToCipher(String pathOfDataToCipher) {
		this.pathOfDataToCipher = pathOfDataToCipher;
	}	
	
	/**
	 * Devuelve el valor del campo selectedCerts.
	 * @return el valor del campo selectedCerts.
	 */
	public String[] getCertSeleccionado() {
		return selectedCerts;
	}

	/**
	 * Establece el valor del campo selectedCerts.
	 * @param selectedCerts el nuevo valor para el campo selectedCerts.
	 */
	public void setCertSeleccionado(String[] selectedCerts) {
		this.selectedCerts = selectedCerts;
	}
	
	/**
	 * Devuelve el valor del campo Issuer.
	 * @return el valor del campo Issuer.
	 */
	public String getIssuer() {
		return issuer;
	}

	/**
	 * Establece el valor del campo Issuer.
	 * @param Issuer el nuevo valor para el campo Issuer.
	 */
	public void setIssuer(String Issuer) {
		this.issuer = Issuer;
	}
	
	/**
	 * Devuelve el valor del campo SerialNumber.
	 * @return el valor del campo SerialNumber.
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Establece el valor del campo SerialNumber.
	 * @param SerialNumber el nuevo valor para el campo SerialNumber.
	 */
	public void setSerialNumber(String SerialNumber) {
		this.serialNumber = SerialNumber;
	}
	
	/**
	 * Devuelve el valor del campo arrayCerts.
	 * @return el valor del campo arrayCerts.
	 */
	public String[] getArrayCerts() {
		return arrayCerts;
	}

	/**
	 * Establece el valor del campo arrayCerts.
	 * @param arrayCerts el nuevo valor para el campo arrayCerts.
	 */
	public void setArrayCerts(String[] arrayCerts) {
		this.arrayCerts = arrayCerts;
	}
	
	/**
	 * Devuelve el valor del campo type.
	 * @return el valor del campo type.
	 */
	protected int getTipo() {
		return type;
	}
	
	/**
	 * Establece el valor del campo type.
	 * @param type el nuevo valor para el campo type.
	 */
	protected void setTipo(int type) {
		this.type = type;
	}
	
	/**
	 * Devuelve el valor del campo algorithm.
	 * @return el valor del campo algorithm.
	 */
	public String getAlgoritmo() {
		return algorithm;
	}
	
	/**
	 * Establece el valor del campo algorithm.
	 * @param algorithm el nuevo valor para el campo algorithm.
	 */
	public void setAlgoritmo(String algorithm) {
		this.algorithm = algorithm;
	}
	
	/**
	 * Devuelve el valor del campo encoding.
	 * @return el valor del campo encoding.
	 */
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * Establece el valor del campo encoding.
	 * @param encoding el nuevo valor para el campo encoding.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
   /**
    * Devuelve el valor del campo pathFileToReturn.
    * @return el valor del campo pathFileToReturn.
    */
   public String getPathFileToReturn() {
      return pathFileToReturn;
   }

   /**
    * Establece el valor del campo pathFileToReturn.
    * @param pathFileToReturn el nuevo valor para el campo pathFileToReturn.
    */
   public void setPathFileToReturn(String pathFileToReturn) {
      this.pathFileToReturn = pathFileToReturn;
   }
	
	/**
	 * {@inheritDoc}
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone is shallow, so the clone shares dataToCipherBytes, selectedCerts and
			// arrayCerts with the original. Writing into one of those arrays shows up in both
			// beans.
			return super.clone();
		} catch(CloneNotSupportedException e) {
			// This is reached only if Cloneable is removed from the class declaration.
			throw new Error("This should not occur since we implement Cloneable");
		}
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tgetTipo: " + this.getTipo());
		// For certificates and data only their presence is logged, so their contents never reach
		// the trace. Issuer and serial number are written in full.
		log.writeTrace(20, "\tgetCertSeleccionado != null: " + (this.getCertSeleccionado() != null));
		log.writeTrace(20, "\tgetArrayCerts != null: " + (this.getArrayCerts() != null));
		log.writeTrace(20, "\tgetIssuer: " + this.getIssuer());
		log.writeTrace(20, "\tgetSerialNumber: " + this.getSerialNumber());
		log.writeTrace(20, "\tgetAlgoritmo: " + this.getAlgoritmo());
		log.writeTrace(20, "\tgetEncoding: " + this.getEncoding());
		log.writeTrace(20, "\tgetDataToCipherBytes != null: " + (this.getDataToCipherBytes() != null));
		log.writeTrace(20, "\tgetPathOfDataToCipher: " + this.getPathOfDataToCipher());
		log.writeTrace(20, "\tgetPathFileToReturn: " + this.getPathFileToReturn());
	}
	
}
