/*
 * Normalises raw MIME bytes so that each LF has a CR before it and every zero byte is removed, and
 * parses such bytes into a JavaMail body part. addCRsPrecedingToLFs works in fixed stages: it
 * counts bytes for trace logging, copies while inserting CRs, then copies again without zeros.
 * toMimeBodyPart is independent of it and only converts parsing failures into SMIMEException. The
 * only shared state is the class-wide log, set once in the static block.
 */
package com.quarenia.asf.websigner64.bl.util.sign.smime;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class SMIMEUtils
{
	/**
	 * Assigned once when the class loads and used by every trace call in addCRsPrecedingToLFs.
	 */
	private static Log log;

	static{
		log = UtilLogs.getLog(SMIMEUtils.class);
	}
	/**
	 * Devuelve un array de bytes donde se han añadido los CR que falten
	 * y se han eliminado los caracteres nulos
	 *
	 * @param abMimeDataToCheckWithoutCRs Array original
	 * @return byte[] resultante con los CR debidamente aplicados
	 */
	@SuppressWarnings("unused")
	public static byte[] addCRsPrecedingToLFs(byte[] abMimeDataToCheckWithoutCRs)
			throws Exception {
		int numLFs = 0;
		// LF, CR and NUL are counted only for the log; only numLFs affects the output size. A null
		// array fails here with NullPointerException.
		for (int i = 0; i < abMimeDataToCheckWithoutCRs.length; i++) {
			if (abMimeDataToCheckWithoutCRs[i] == 0x0a) {
				numLFs++;
			}
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) LFs = " + numLFs);
		int numCRs = 0;
		for (int i = 0; i < abMimeDataToCheckWithoutCRs.length; i++) {
			if (abMimeDataToCheckWithoutCRs[i] == 0x0d) {
				numCRs++;
			}
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) CRs = " + numCRs);
		
		int numNULLs = 0;
		for (int i = 0; i < abMimeDataToCheckWithoutCRs.length; i++) {
			if (abMimeDataToCheckWithoutCRs[i] == 0x0) {
				numNULLs++;
			}
		}
		log.writeTrace(30, "(abMimeDataToCheckWithoutCRs) NULLs = " + numNULLs);

		// The array is sized for one inserted CR per LF, the worst case, so an LF that already has
		// its CR leaves an unused zero slot at the tail. Example: "a\r\nb\n" (5 bytes, 2 LFs) gets
		// 7 slots, holds "a\r\nb\r\n" (6 bytes) and leaves one trailing zero.
		byte[] abMimeDataToCheckWithCRs = new byte[abMimeDataToCheckWithoutCRs.length
				+ numLFs];
		if (numLFs > 0) {
			for (int indexSource = 0, indexDest = 0; indexSource < abMimeDataToCheckWithoutCRs.length; indexSource++, indexDest++) {
				if (abMimeDataToCheckWithoutCRs[indexSource] == 0x0a) {
					// The previous source byte decides, so an existing CRLF is kept as is, and an
					// LF at index 0 always gets a CR.
					if ((indexSource == 0)
							|| (abMimeDataToCheckWithoutCRs[indexSource - 1] != 0x0d)) {
						abMimeDataToCheckWithCRs[indexDest] = 0x0d;
						indexDest++;
					}
				}
				// indexDest has already moved past any inserted CR, so the original byte lands
				// after it.
				abMimeDataToCheckWithCRs[indexDest] = abMimeDataToCheckWithoutCRs[indexSource];
			}
		} else {
			// With no LFs the arrays have equal length and the copy is the input unchanged.
			System.arraycopy(abMimeDataToCheckWithoutCRs, 0,
					abMimeDataToCheckWithCRs, 0,
					abMimeDataToCheckWithCRs.length);
		}
		
		// This count covers both zeros from the input and the unused tail slots, so removing zeros
		// below also trims that tail; the example above ends at 6 bytes.
		int numNULLsWithCR = 0;
		for (int i = 0; i < abMimeDataToCheckWithCRs.length; i++) {
			if (abMimeDataToCheckWithCRs[i] == 0x0) {
				numNULLsWithCR++;
			}
		}
		log.writeTrace(30, "(abMimeDataToCheckWithCRs) NULLs = " + numNULLsWithCR);
		
		byte abMimeDataToCheckWithCRsCtrlNulls[] = new byte[abMimeDataToCheckWithCRs.length - numNULLsWithCR];
		if (numNULLsWithCR > 0){
			String msg = "Elimino NULLs sobre (abMimeDataToCheckWithCRsCtrlNulls)";
			log.writeTrace(30, msg);
			int indexNuevo = 0;
			for (int i = 0; i < abMimeDataToCheckWithCRs.length; i++){
				if (abMimeDataToCheckWithCRs[i] != 0x0){
					abMimeDataToCheckWithCRsCtrlNulls[indexNuevo] = abMimeDataToCheckWithCRs[i];
					indexNuevo++;
				}
			}
			
			// These recounts on the compacted array only feed the trace log and do not change the
			// result.
			int numNULLsWithCR2 = 0;
			for (int i = 0; i < abMimeDataToCheckWithCRsCtrlNulls.length; i++) {
				if (abMimeDataToCheckWithCRsCtrlNulls[i] == 0x0) {
					numNULLsWithCR2++;
				}
			}
			
			log.writeTrace(30, "(abMimeDataToCheckWithCRsCtrlNulls) Numero NULLs = "+ numNULLsWithCR2);
			
			int numLFsWithCR2 = 0;
			for (int i = 0; i < abMimeDataToCheckWithCRsCtrlNulls.length; i++) {
				if (abMimeDataToCheckWithCRsCtrlNulls[i] == 0x0a) {
					numLFsWithCR2++;
				}
			}
			log.writeTrace(30,
					"(abMimeDataToCheckWithCRsCtrlNulls) Numero LFs = "
							+ numLFsWithCR2);
			
			int numCRsWithCR2 = 0;
			for (int i = 0; i < abMimeDataToCheckWithCRsCtrlNulls.length; i++) {
				if (abMimeDataToCheckWithCRsCtrlNulls[i] == 0x0d) {
					numCRsWithCR2++;
				}
			}
			
			log.writeTrace(30, "(abMimeDataToCheckWithCRsCtrlNulls) Numero CRs = "+ numCRsWithCR2);
		}
		else{
			String msg = "No existe el caracter nul, genero el array de salida";
			log.writeTrace(30, msg);
			// With no zeros the intermediate array is already full, so a plain copy of equal
			// length is returned.
			System.arraycopy(abMimeDataToCheckWithCRs, 0, abMimeDataToCheckWithCRsCtrlNulls, 0, abMimeDataToCheckWithCRsCtrlNulls.length);

		}
		return abMimeDataToCheckWithCRsCtrlNulls;

	}

	public static MimeBodyPart toMimeBodyPart(
			byte[] content)
			throws SMIMEException
		{
			ByteArrayInputStream in = new ByteArrayInputStream(content);

			try
			{
				MimeBodyPart		bp;
				
				// JavaMail reads headers and body from the whole array; a MessagingException is
				// rethrown as SMIMEException with it as the cause.
				bp = new MimeBodyPart(in);
				
				return bp;
			}
			catch (MessagingException e)
			{
				throw new SMIMEException("exception creating body part.", e);
			}
		}
}
