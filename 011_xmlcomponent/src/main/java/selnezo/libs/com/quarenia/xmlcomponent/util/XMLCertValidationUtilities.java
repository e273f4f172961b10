package selnezo.libs.com.quarenia.xmlcomponent.util;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData;

/**
 * Comprobaciones del certificado del firmante en la verificaci&oacute;n de firmas XMLDSig
 * ({@link XMLDSigData}) y XAdES ({@link SignedDoc}). El resultado queda en el estado de la firma
 * (<code>setInvalidSignature(c&oacute;digo, firma)</code>) con los c&oacute;digos de resultado de la
 * verificaci&oacute;n: 2 certificado caducado o todav&iacute;a no vigente, 3 no es de confianza, 4
 * revocado, 5 estado desconocido, 7 uso de la clave no v&aacute;lido para firmar.
 */
public class XMLCertValidationUtilities {

	/** Certificado caducado o todav&iacute;a no vigente */
	public static final int STATE_OUT_OF_VALIDITY = 2;

	/** Certificado que no es de confianza */
	public static final int STATE_NOT_TRUSTED = 3;

	/** Certificado revocado */
	public static final int STATE_REVOKED = 4;

	/** Estado del certificado desconocido */
	public static final int STATE_UNKNOWN = 5;

	/** Uso de la clave no v&aacute;lido */
	public static final int STATE_KEY_USAGE = 7;

	/** Log */
	private static Log log = UtilLogs.getLog(XMLCertValidationUtilities.class);

	/**
	 * Estado de las firmas de un documento.
	 */
	private interface SignatureStates {
		void setInvalidSignature(Integer code, int index);
	}

	/**
	 * Comprueba el certificado del firmante de una firma XMLDSig.
	 *
	 * @param data Firmas del documento
	 * @param cert Certificado del firmante
	 * @param date Fecha de la comprobaci&oacute;n (<code>null</code> la actual)
	 * @param results Resultados de los certificados de las firmas: si no es v&aacute;lido se a&ntilde;ade el de esta firma
	 * @param index Firma
	 * @return <code>true</code> si es v&aacute;lido
	 * @see #verifyCertsForVerify(SignedDoc, X509Certificate, Date, ArrayList, int)
	 */
	public static boolean verifyCertsForVerify(final XMLDSigData data, X509Certificate cert, Date date, ArrayList results, int index) {
		return verifyCert(new SignatureStates() {
			public void setInvalidSignature(Integer code, int i) {
				data.setInvalidSignature(code, i);
			}
		}, cert, date, results, index);
	}

	/**
	 * Comprueba el certificado del firmante de una firma XAdES: que est&eacute; vigente en la fecha
	 * y que su uso de clave (si lo indica) permita firmar (<code>digitalSignature</code> o
	 * <code>nonRepudiation</code>). Si no es v&aacute;lido, se marca la firma como no v&aacute;lida y se
	 * a&ntilde;ade a los resultados el estado del certificado.
	 *
	 * @param sigDoc Firmas del documento
	 * @param cert Certificado del firmante
	 * @param date Fecha de la comprobaci&oacute;n (<code>null</code> la actual)
	 * @param results Resultados de los certificados de las firmas (<code>ResultVerifyCertInfo</code> por firma)
	 * @param index Firma
	 * @return <code>true</code> si es v&aacute;lido
	 */
	public static boolean verifyCertsForVerify(final SignedDoc sigDoc, X509Certificate cert, Date date, ArrayList results, int index) {
		return verifyCert(new SignatureStates() {
			public void setInvalidSignature(Integer code, int i) {
				sigDoc.setInvalidSignature(code, i);
			}
		}, cert, date, results, index);
	}

	/**
	 * Comprueba el resultado de la validaci&oacute;n del certificado del firmante de una firma XMLDSig.
	 *
	 * @param rvci Resultado de la validaci&oacute;n
	 * @param data Firmas del documento
	 * @param results Resultados de los certificados de las firmas
	 * @param index Firma
	 * @return <code>true</code> si todos los certificados son v&aacute;lidos
	 * @see #checkRevocationResultForVerify(ResultVerifyCertInfo, SignedDoc, ArrayList, int)
	 */
	public static boolean checkRevocationResultForVerify(ResultVerifyCertInfo rvci, final XMLDSigData data, ArrayList results, int index) {
		return checkStatus(rvci, new SignatureStates() {
			public void setInvalidSignature(Integer code, int i) {
				data.setInvalidSignature(code, i);
			}
		}, results, index);
	}

	/**
	 * Comprueba el resultado de la validaci&oacute;n (vigencia, confianza y revocaci&oacute;n) de los
	 * certificados de una firma XAdES: si el estado de alguno (<code>getState()[i][0]</code>, 0 el
	 * firmante) no es v&aacute;lido, se marca la firma con el primero que no lo sea. El resultado
	 * queda en los resultados de los certificados de las firmas.
	 *
	 * @param rvci Resultado de la validaci&oacute;n
	 * @param sigDoc Firmas del documento
	 * @param results Resultados de los certificados de las firmas
	 * @param index Firma
	 * @return <code>true</code> si todos los certificados son v&aacute;lidos
	 */
	public static boolean checkRevocationResultForVerify(ResultVerifyCertInfo rvci, final SignedDoc sigDoc, ArrayList results, int index) {
		return checkStatus(rvci, new SignatureStates() {
			public void setInvalidSignature(Integer code, int i) {
				sigDoc.setInvalidSignature(code, i);
			}
		}, results, index);
	}

	/**
	 * Vigencia y uso de la clave del certificado del firmante.
	 */
	private static boolean verifyCert(SignatureStates states, X509Certificate cert, Date date, ArrayList results, int index) {
		Date when = (date != null) ? date : new Date();
		int code = 0;
		if (cert == null) {
			code = STATE_UNKNOWN;
		} else {
			try {
				cert.checkValidity(when);
			} catch (CertificateExpiredException e) {
				log.writeTrace(30, "El certificado del firmante " + index + " estaba caducado el " + when);
				code = STATE_OUT_OF_VALIDITY;
			} catch (CertificateNotYetValidException e) {
				log.writeTrace(30, "El certificado del firmante " + index + " no estaba vigente el " + when);
				code = STATE_OUT_OF_VALIDITY;
			}
			boolean[] keyUsage = cert.getKeyUsage();
			if (code == 0 && keyUsage != null && !keyUsage[0] && !(keyUsage.length > 1 && keyUsage[1])) {
				log.writeTrace(30, "El uso de la clave del certificado del firmante " + index + " no permite firmar");
				code = STATE_KEY_USAGE;
			}
		}
		if (code == 0)
			return true;

		states.setInvalidSignature(Integer.valueOf(code), index);
		ResultVerifyCertInfo rvci = new ResultVerifyCertInfo();
		rvci.setState(new Integer[][] { { Integer.valueOf(code) } });
		rvci.setResultInfo(new ResultInfo(false, "", ""));
		setResult(results, index, rvci);
		return false;
	}

	/**
	 * Estado de los certificados de la validaci&oacute;n.
	 */
	private static boolean checkStatus(ResultVerifyCertInfo rvci, SignatureStates states, ArrayList results, int index) {
		if (rvci == null) {
			states.setInvalidSignature(Integer.valueOf(STATE_UNKNOWN), index);
			return false;
		}
		setResult(results, index, rvci);
		Integer[][] state = rvci.getState();
		if (state == null) {
			// Sin estado de los certificados (el motor no lo comprueba): se dan por validos
			return true;
		}
		for (int i = 0; i < state.length; i++) {
			Integer code = (state[i] != null && state[i].length > 0) ? state[i][0] : null;
			if (code == null) {
				log.writeTrace(30, "Estado desconocido del certificado " + i + " de la firma " + index);
				states.setInvalidSignature(Integer.valueOf(STATE_UNKNOWN), index);
				return false;
			}
			if (code.intValue() != 0) {
				log.writeTrace(30, "Estado " + code + " del certificado " + i + " de la firma " + index);
				// Un certificado de la cadena no valido hace que el del firmante no sea de confianza
				states.setInvalidSignature((i == 0 || code.intValue() == STATE_REVOKED) ? code : Integer.valueOf(STATE_NOT_TRUSTED), index);
				return false;
			}
		}
		return true;
	}

	/**
	 * Pone el resultado de los certificados de una firma en su posici&oacute;n.
	 */
	private static void setResult(ArrayList results, int index, ResultVerifyCertInfo rvci) {
		if (results == null)
			return;
		if (index < results.size()) {
			results.set(index, rvci);
		} else {
			while (results.size() < index)
				results.add(null);
			results.add(rvci);
		}
	}
}
