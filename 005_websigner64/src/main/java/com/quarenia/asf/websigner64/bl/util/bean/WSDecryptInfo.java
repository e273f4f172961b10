package com.quarenia.asf.websigner64.bl.util.bean;

import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

/**
 * Bean con los datos necesarios para descifrar correctamente.
 */
public class WSDecryptInfo implements Serializable, Cloneable {

	/** Utilidad para el traceo. */
	private static Log log = UtilLogs.getLog(WSDecryptInfo.class);
	
	/** Encoding UTF-8. */
	public static final String UTF_8_encoding = "UTF-8";
	
	/** Encoding ISO-8859-1. */
	public static final String ISO_8859_1_encoding = "ISO-8859-1";

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** bytes a descifrar. */
	private byte[] dataBytes = null;
	
	/** Encoding. */
	private String encoding = null;	
	
	/** Path del fichero a descifrar. */
	private String pathOfDataToDecrypt = null;
   
   /** Path del fichero de salida. */
   private String pathFileToReturn = null;
	
	/**
	 * Constructor por defecto.
	 */
	public WSDecryptInfo() {
		// Unlike WSCipherInfo, this constructor is public and the bean has no type field.
		dataBytes = null;
		encoding = null;
		pathOfDataToDecrypt = null;
      pathFileToReturn = null;
	}
	
	/**
	 * Devuelve el valor del campo dataBytes.
	 * @return el valor del campo dataBytes.
	 */
	public byte[] getDataBytes() {
		// Returns the stored array itself, not a copy.
		return dataBytes;
	}

	/**
	 * Establece el valor del campo dataBytes.
	 * @param dataBytes el nuevo valor para el campo dataBytes.
	 */
	public void setDataBytes(byte[] dataBytes) {
		// Stores the reference. The String and Base64 setters write this same field, and the last
		// call wins.
		this.dataBytes = dataBytes;
	}
	
	/**
	 * Devuelve el contenido de dataBytes como cadena, con el encoding indicado.
	 * @return el contenido de dataBytes como cadena.
	 */
	public String getData() {
		if (dataBytes == null) {
			return null;
		} else {
			String res = null;
			try {
				// The encoding is read on every call. Set it before setData so both directions use
				// the same charset.
				String strEncoding = Util.checkEncoding(encoding);
				res = new String(dataBytes, strEncoding);
			} catch (UnsupportedEncodingException e) {
			}
			return res;
		}
	}

	/**
	 * Establece el valor del campo dataBytes, a partir de un string.
	 * @param data el nuevo valor para el campo dataBytes.
	 */
	public void setData(String data) {
		if (data == null) {
			dataBytes = null;
		} else {
			// Only bytes are stored, so the encoding in effect now fixes their form.
			String strEncoding = Util.checkEncoding(encoding);
			try {
				dataBytes = data.getBytes(strEncoding);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}
		
	/**
	 * Devuelve el contenido de dataBytes, en base 64.
	 * @return el contenido de dataBytes, en base 64.
	 */
	public String getDataB64() {
		// The Base64 form is computed from the current bytes on every call.
		if (dataBytes == null) {
			return null;
		} else {
			return BASE64Encoder.encode(dataBytes);
		}
	}
	
	/**
	 * Establece el valor del campo dataBytes a partir de base 64.
	 * @param dataB64 el nuevo valor para el campo dataBytes, en base 64.
	 */
	public void setDataB64(String dataB64) {
		// A null argument clears the data.
		if (dataB64 == null) {
			dataBytes = null;
		} else {
			dataBytes = BASE64Decoder.decode(dataB64);
		}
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
	 * Devuelve el valor del campo pathOfDataToDecrypt.
	 * @return el valor del campo pathOfDataToDecrypt.
	 */
	public String getPathOfDataToDecrypt() {
		return pathOfDataToDecrypt;
	}
	
	/**
	 * Establece el valor del campo pathOfDataToDecrypt.
	 * @param pathOfDataToDecrypt el nuevo valor para el campo pathOfDataToDecrypt.
	 */
	public void setPathOfDataToDecrypt(String pathOfDataToDecrypt) {
		this.pathOfDataToDecrypt = pathOfDataToDecrypt;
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
			// The clone is shallow, so dataBytes is shared with the original.
			return super.clone();
		} catch(CloneNotSupportedException e) {
			throw new Error("This should not occur since we implement Cloneable");
		}
	}
	
	/**
	 * Escribe los par&acute;metros a traza a modo de log.
	 */
	public void print() {
		log.writeTrace(20, "\tgetEncoding: " + this.getEncoding());
		// Only the presence of the data is logged, never its bytes.
		log.writeTrace(20, "\tgetDataBytes != null: " + (this.getDataBytes() != null));
		log.writeTrace(20, "\tgetPathOfDataToDecrypt: " + this.getPathOfDataToDecrypt());
		log.writeTrace(20, "\tgetPathFileToReturn: " + this.getPathFileToReturn());
	}
	
}
