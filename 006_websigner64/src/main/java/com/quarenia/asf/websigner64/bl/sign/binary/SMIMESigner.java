/*
 * Produces and verifies S/MIME signatures on MIME messages by wrapping the CMS signer and the
 * PKCS#7 verifier reached through WebSignerCore. Signing enters through sign_dataSMIME, which
 * resolves and checks the signer's certificates. signMime then parses the input and takes one of
 * three paths: a first signature, a parallel co-signature or a sequential co-signature. Each path
 * hands a MimeMessage to signMimeMessage, which CMS-signs the message content and rebuilds it in
 * place as multipart/signed or application/pkcs7-mime. Rebuilding renews the Message-ID, so
 * signMime records the original ID with extractMessageId first and writes it back into the output
 * bytes with replaceMessageID. Verification pulls the base64 signed data out of the message and
 * delegates to the PKCS#7/CMS/CAdES verifier.
 */
package com.quarenia.asf.websigner64.bl.sign.binary;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSSMIMESignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.iface.sign.binary.SMIMESignerIface;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkix.cms.SignedData;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEResultInfo;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMESigned;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMESignedGenerator;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMEUtils;

import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Keeps no per-call state; each call builds its own session, message and result, and shares only
 * the static logger and the core singleton.
 */
public class SMIMESigner implements SMIMESignerIface{

	private static Log log = UtilLogs.getLog(SMIMESigner.class);
	
	/**
	 * Singleton core captured per instance and used only to resolve the signer's certificate
	 * structure; the static helpers below fetch the singleton themselves because they cannot reach
	 * this field.
	 */
	private WebSignerCore core = WebSignerCore.getInstance();
	
	// FIRMA SMIME
	
	/**
	 * Firma el documento binario segun el esquema S-MIME
	 * @param info Parametros con la configuracion de la firma y los datos a firmar
	 * @param dataObject Mensaje S/MIME ya firmado al que se añaden firmantes, o null
	 * @return contenido firmado
	 * @throws Throwable 
	 */
	public byte[] sign_dataSMIME(WSSMIMESignInfo info, Object dataObject) throws Throwable{
	
		// Certificate resolution and the usage check run before any MIME parsing or signing
		// starts.
		StructureCertificates structureCertificates = core.getStructureCertificates(info);
			
		Util.verificaUsoCert(structureCertificates);
		
		//Generar la firma S/MIME
		byte [] result = signMime(info, dataObject, structureCertificates);
		
		// May be null when signMime meets a prior message that is neither application/pkcs7-mime
		// nor multipart/signed.
		return result;
	}

	/**
	 * Genera la firma S/MIME
	 * 
	 * @param info Configuracion de la firma
	 * @param signedDataObject Firma en caso de que sea cofirma o contrafirma, sera null en caso de que sea la primera firma.
	 * @param sCerts Certificados del firmante
	 * @return bytes que son la firma S/MIME.
	 * @throws Throwable
	 */
	private byte[] signMime(WSSMIMESignInfo info, Object signedDataObject, StructureCertificates sCerts) throws Throwable{
		// Stays null only on the early return; every other path either assigns it or throws.
		byte[] smimeResult = null;
		try{
			log.writeTrace(20, "Entrando en sign.");
					
			log.writeTrace(30,(signedDataObject == null ? "ObjSignedData es NULL" : "ObjSignedData no es NULL" ));
			// Every path below hands this same info to the CMS signer, so each signature made here
			// is requested as attached.
			info.setDetached(false);
			SMIMEResultInfo resultInfo = new SMIMEResultInfo(false, "");
			
			// Registers the pkcs7_mime content handler in the process-wide JavaBeans Activation
			// command map so JavaMail can decode application/pkcs7-mime parts; the entry is added
			// again on every call, and the cast throws if the default map is of another type,
			// which the catch below wraps.
			MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
			
			mc.addMailcap("application/pkcs7-mime;; x-java-content-handler=com.quarenia.asf.websigner64.bl.util.sign.smime.handlers.pkcs7_mime"); 
	
			CommandMap.setDefaultCommandMap(mc);
			
			Properties props = System.getProperties();
			// getDefaultInstance returns the shared JavaMail session, so these system properties
			// only take effect when that session is first created.
			Session sess = Session.getDefaultInstance( props, null );

			MimeMessage msg = null;
			String message_id = null;
			//1. Creamos un MIME Message a partir del InputStream
			byte [] dataStream = null;
	
			// A non-null argument must be a byte array holding an already signed message; this
			// branch adds a signer to it instead of creating a first signature.
			if (signedDataObject != null) {
				
				log.writeTrace(30,"Añadir un firmante a una firma SMIME");
				
				dataStream = (byte[])signedDataObject;
				
				ByteArrayInputStream inputStream = new ByteArrayInputStream(dataStream);
	
				msg = new MimeMessage(sess, inputStream);
							
				// Comprobamos que el mensaje ya esté firmado (S/MIME o MIME)
				if (msg.getContentType().indexOf("application/pkcs7-mime")!=-1){
					log.writeTrace(30,"Añadiendo firmates a un mensaje application/pkcs7-mime.");
					
					// The existing SignedData is pulled out and the encapsulated message is signed
					// again with it, so the new signer sits beside the old ones in one CMS
					// structure.
					SMIMESigned message = new SMIMESigned(msg);
					signedDataObject = getSignedDataObjectFromSMIME(message);
					MimeMessage signedPart = message.getContentAsMimeMessage(sess);
					resultInfo = signMimeMessage(signedPart, info, signedDataObject);
						
					if (resultInfo.getError()) {
						if (Util.isCanceledOperation(resultInfo.getMessage())){
							throw new Exception(Util.OPERATION_CANCELED);
						}
						else{
							log.writeTrace(10, "Error interno durante la firma(1).");
							throw new Exception("Error interno durante la firma");
						}
					}
					// The re-signed inner content replaces the outer message body while the outer
					// headers stay as parsed.
					msg.setContent(signedPart.getContent(), signedPart.getContentType());
					msg.saveChanges();
				} else {
					// Any content type other than the two handled ones ends in the null return
					// below, without an exception.
					if ((msg.getContentType().indexOf("multipart/signed")!=-1)){
						log.writeTrace(30,"Añadiendo firmantes a un mensaje multipart/signed.");
						
						//Calculamos el id.
						SMIMESigned message = new SMIMESigned((MimeMultipart)msg.getContent());
						
						// Besides returning the original ID, this sets it as msg's Message-ID
						// header; it is null when the raw bytes lack the exact text 'Message-ID:
						// '.
						message_id = extractMessageId(dataStream, msg);
														
						// isInner chooses between signing the signed content again beside the
						// existing signers (false) and signing the whole multipart/signed message
						// so the new signature wraps the old one (true).
						if(!info.isInner()){
							//Aplicamos los firmantes en paralelo
							log.writeTrace(30, "Aplicando los firmantes en paralelo");
							
							info.setDataBytes(message.getRawContent());
							
							signedDataObject = getSignedDataObjectFromSMIME(message);
							MimeMessage signedPart = message.getContentAsMimeMessage(sess);
							resultInfo = signMimeMessage(signedPart, info, signedDataObject);
							
							if (resultInfo.getError()) {
								if (Util.isCanceledOperation(resultInfo.getMessage())){
									throw new Exception(Util.OPERATION_CANCELED);
								}
								else{
									log.writeTrace(10, "Error interno durante la firma(2).");
									throw new Exception("Error interno durante la firma");
								}
							}
							
							// The cast relies on signMimeMessage having set a MimeMultipart, which
							// is what it does when the output format is multipart/signed.
							MimeMultipart container = (MimeMultipart) signedPart.getContent();
				
							log.writeTrace(30,"Contenido del mensaje: " + msg.getContent() );
							msg.setContent(container, container.getContentType());
														
							msg.saveChanges();
						}else{
							//Aplicamos la firmas secuencialmente
							log.writeTrace(30, "Aplicando la firmas secuencialmente.");
							
							//Se firma el mensaje completo conservando su Message-ID original
							ByteArrayOutputStream rawMsgOS = new ByteArrayOutputStream();
							msg.writeTo(rawMsgOS);
							
							//Reemplazamos el ID
							if (message_id != null){
								byte[] rawData = replaceMessageID(rawMsgOS.toByteArray(), message_id);
								info.setDataBytes(rawData);
							}
							
							signedDataObject = getSignedDataObjectFromSMIME(message);
							
							// msg itself is the data here, so signMimeMessage replaces the full
							// multipart/signed message with a new signature that encloses it.
							resultInfo = signMimeMessage(msg, info, signedDataObject);		
												
							if (resultInfo.getError()) {
								if (Util.isCanceledOperation(resultInfo.getMessage())){
									throw new Exception(Util.OPERATION_CANCELED);
								}
								else{
									log.writeTrace(10, "Error interno durante la firma(2).");
									throw new Exception("Error interno durante la firma");
								}
							}	
						}												
					} else {
						log.writeTrace(10, "No se ha firmado el mensaje.");
						return null;
					}
				}
	
			} else {
					log.writeTrace(30, "Creando un PKCS7 Signed Data de datos MIME");
					
					//Convertir los caracteres de nueva linea
					dataStream = SMIMEUtils.addCRsPrecedingToLFs(info.getDataBytes());
					
					ByteArrayInputStream inputStream = new ByteArrayInputStream(dataStream);
					msg = new MimeMessage(sess, inputStream);
					 
					message_id = extractMessageId(dataStream, msg);
										
					// signedDataObject is null on this path, so the CMS signer receives no prior
					// signature.
					resultInfo = signMimeMessage(msg, info, signedDataObject);
					
					if (resultInfo.getError()) {
						if (Util.isCanceledOperation(resultInfo.getMessage())){
							throw new Exception(Util.OPERATION_CANCELED);
						}
						else{
							log.writeTrace(10, "Error interno durante la firma(4).");
							throw new Exception("Error interno durante la firma.");
						}
					}	
				
			}
			
			
			//Array de bytes con los datos firmados del mensaje.
			ByteArrayOutputStream rawMsgOS = new ByteArrayOutputStream();
			// Every branch reaching here has already replaced msg's content in place, so
			// serialising msg yields the signed result.
			msg.writeTo(rawMsgOS);
		
			//Evitar que el nuevo mensaje no tenga el id original, al reconstruir el mensaje la identificación
			//es distinta.
			if(message_id != null)
				smimeResult = replaceMessageID(rawMsgOS.toByteArray(), message_id);
			else smimeResult = rawMsgOS.toByteArray();
		}
		catch(Throwable t){
			// Cancellations are rethrown unchanged so callers can still match the cancel message;
			// any other failure becomes a plain Exception whose message carries the cause text and
			// stack trace.
			if (Util.isCanceledOperation(t.getMessage())){
				log.writeTrace(20, " " + t.getMessage());
				throw t;
			}
			else{
				log.writeTrace(10, "Error mientras firmaba: " + t.getMessage() + LogConstants.LS + TBSException.getStackTrace(t));
				throw new Exception("Error mientras firmaba: " + t.getMessage() + LogConstants.LS + TBSException.getStackTrace(t));
			}
		}
		
		log.writeTrace(20, "Saliendo de sign.");
		
		return smimeResult;

	}
	
	
	/**
	 * Signs one message in place and reports failure through the returned SMIMEResultInfo rather
	 * than by throwing; callers must check getError before using mimeMessage.
	 */
	private static SMIMEResultInfo signMimeMessage(MimeMessage mimeMessage, WSSMIMESignInfo info, Object signedDataObject) {
		try{
			
			log.writeTrace(20, "Entrando en signMimeMessage");
			
			SMIMEResultInfo result = new SMIMEResultInfo(false, "");
						
			// The generator is built from the message before its content is replaced below, and
			// its content bytes are exactly what the CMS signer signs.
			SMIMESignedGenerator signedGenerator = new SMIMESignedGenerator(mimeMessage);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			signedGenerator.getContent().writeTo(baos);
		
			log.writeTrace(20, "Invocamos a CMS en cliente para realizar la firma.");
				
			byte[] p7CMS = null;
			
			try{
				// Overwrites any data bytes the caller had set on info, so the CMS signature
				// always covers the generator's content.
				info.setDataBytes(baos.toByteArray());
				
				// The existing SignedData, or null, is passed so the CMS signer can add the new
				// signer to a prior signature.
				p7CMS = WebSignerCore.getInstance().t_cmsSignerHelper.sign_dataCMS(info, signedDataObject, true);
				
				// A null CMS result counts as a failure, the same as an exception.
				if(p7CMS == null){
					result.setError(true);
					result.setMessage("CMS no devuelve ningun resultado.");
				}
			}catch(Exception e){
				if (Util.isCanceledOperation(e.getMessage())){
					log.writeTrace(20, " " + Util.OPERATION_CANCELED);
					result.setError(true);
					result.setMessage(Util.OPERATION_CANCELED);
				}
				else{
					log.writeTrace(10, "Excepción originada en el proceso de firma CMS: " + e.getMessage() + LogConstants.LS + TBSException.getStackTrace(e));
					result.setError(true);
					result.setMessage("Error interno en la firma CMS: " + e.getMessage());
				}
			}
			
			// Failures return before any parsing, so mimeMessage is left untouched; cancellations
			// are logged at a lower level than real errors.
			if (result.getError()){
				if (Util.isCanceledOperation(result.getMessage())){
					log.writeTrace(20, " " + Util.OPERATION_CANCELED);
				}
				else{ 
					log.writeTrace(10, result.getMessage());
				}
				return result;
			}
					
			//Preparamos los datos para la generacion de la firma S/MIME.
			PKCS7SignedData cmsSignedData = PKCS7SignedData.getInstance(p7CMS);
			
			log.writeTrace(10,"(objPKCS7SignedData==null) - > " + (cmsSignedData==null));

			signedGenerator.setCMSEncapsulatedObject(cmsSignedData);

			boolean isMIME = false;
			
			// Only the exact string multipart/signed selects multipart output; null or any other
			// value gives the encapsulated application/pkcs7-mime body.
			if ("multipart/signed".equals(info.getOutputFormat())){
				isMIME = true;
			}
						
			if(isMIME){
				log.writeTrace(30,"Formato de entrada-salida es Multipart");
				MimeMultipart mimeMultipart = signedGenerator.make();
				
				mimeMessage.setContent(mimeMultipart,mimeMultipart.getContentType());						
				mimeMessage.saveChanges();
				
			}else{
				log.writeTrace(30,"Formato de entrada-salida es BodyPart (application/pkcs7-mime)");
				MimeBodyPart mimeBodyPart = signedGenerator.makeEncapsulated();
								
				mimeMessage.setContent(mimeBodyPart.getContent(),mimeBodyPart.getContentType());
				// Each of these three headers must be present on the generated body part; a
				// missing one raises an exception that the catch below turns into an error result.
				mimeMessage.setHeader("Content-Disposition", mimeBodyPart.getHeader("Content-Disposition")[0]);
				mimeMessage.setHeader("Content-Description", mimeBodyPart.getHeader("Content-Description")[0]);
				mimeMessage.setHeader("Content-Transfer-Encoding", mimeBodyPart.getHeader("Content-Transfer-Encoding")[0]);
				
				mimeMessage.saveChanges();	
			}
			
			log.writeTrace(20, "Saliendo de signMimeMessage");
			
			return result;
		
		}catch(Throwable t){
			// Any failure after the CMS call, including parsing or MIME errors, becomes an error
			// result carrying the message.
			log.writeTrace(10, "Error mientras firmaba: " + t.getMessage() + LogConstants.LS + TBSException.getStackTrace(t));
			SMIMEResultInfo result = new SMIMEResultInfo(true, "Error mientras firmaba: " + t.getMessage());
			return result;
		}
			
	}
	
	/**
	 * Also sets or removes the Message-ID header on msg, as setCorrectMessageIDValue does.
	 */
	private String extractMessageId(byte[] msgRawData, MimeMessage msg){
		String message_id = null;
				
		//Buscar Message-ID
		message_id = setCorrectMessageIDValue(msgRawData, msg, null);		
		
		return message_id;
	}

	//Obtener el Message-ID del mensaje original
	/**
	 * Establece el valor del Message-ID en msg y lo devuelve en un String
	 * 
	 * @param msgRawData Datos en bruto del mensaje original
	 * @param msg Mensaje en el que se establece el Message-ID
	 * @param originalMimeMessage No se utiliza
	 * @return Message-ID original, o null si no se encuentra
	 */
	 private static String setCorrectMessageIDValue(byte[] msgRawData, MimeMessage msg, InputStream originalMimeMessage) {
	
		try{
			
			log.writeTrace(20, "Entrando en setCorrectMessageIDValue.");
	
			String message_id = new String();
			
			int initPosId = 0;
			// The raw bytes are decoded with the platform default charset and searched for the
			// first exact, case-sensitive 'Message-ID: ', which may also match text in the body.
			initPosId = new String(msgRawData).indexOf("Message-ID: ");
			
			if (initPosId>=0){
				String nuevaCadena = new String(msgRawData);
				nuevaCadena = nuevaCadena.substring(initPosId, nuevaCadena.length());
				// Skips the 12-character label and stops one character before the first line feed,
				// dropping the CR: 'Message-ID: <a@b>\r\n' yields '<a@b>'. Without a following
				// line feed the substring call throws and the method returns null.
				message_id = nuevaCadena.substring(12,nuevaCadena.indexOf("\n")-1);			
				
				log.writeTrace(30, "Message-ID cabecera original encontrada: " + message_id);
				
				msg.setHeader("Message-ID", message_id);
				log.writeTrace(30,"Despues de msg.setHeader(\"Message-ID\", message_id: " + msg.getHeader("Message-ID")[0]);
				log.writeTrace(20, "Saliendo de setCorrectMessageIDValue.");
				return message_id;
			} else {
				log.writeTrace(10, "Message-ID no encontrado.");
				// JavaMail header lookup ignores case, so a header spelled differently from the
				// search text, such as Message-Id, is removed here and the caller gets null.
				if (msg.getHeader("Message-ID") != null && msg.getHeader("Message-ID")[0] != null && 
						msg.getHeader("Message-ID")[0].length() > 0){
					msg.removeHeader("Message-ID");
				}
				return null;
			}
		}catch(Exception e){
			e.getStackTrace();
			log.writeTrace(10, "Error buscando Message-ID original: " + e.getMessage());
			// Any parsing or header failure is reported as no ID found.
			return null;
		}
	}

	/**
	 * Rewrites the value of the first 'Message-ID: ' header in serialised message bytes and keeps
	 * everything around it.
	 */
	private static byte [] replaceMessageID(byte[] rawData, String message_id){
		log.writeTrace(20, "Entrando en replaceMessageID: original id: " + message_id);
		String msg = new String(rawData);
		int initPosId;
		StringBuffer sb = new StringBuffer("");
		
		initPosId = msg.indexOf("Message-ID: ");
		if (initPosId>=0){
			// Keeps the text up to and including the label, then resumes at the character before
			// the first line feed, cutting out the old value: 'Message-ID: <new@x>\r\nX' with
			// '<old@y>' becomes 'Message-ID: <old@y>\r\nX'.
			String primera_parte = msg.substring(0,initPosId+12);
			String fin = msg.substring(initPosId, msg.length());
			String fin_contenidoId = fin.substring(fin.indexOf("\n")-1, fin.length());
			
			sb.append(primera_parte).append(message_id).append(fin_contenidoId);
			log.writeTrace(20, "Saliendo de replaceMessageID: original id: " + message_id);
			return sb.toString().getBytes();	
						
		} else {
			log.writeTrace(30, "No sereemplaza el Message-ID.");
			// Without the label the bytes are still decoded and re-encoded with the default
			// charset rather than returned as given.
			return msg.getBytes();
		}
	}


	
	// VERIFICACION DE FIRMAS SMIME	
	
	public Vector verifyDataSMIME(WSVerifyInfo info) throws Throwable{
		
		log.writeTrace(30, "Entrando en verifySMIME");
		Properties props = System.getProperties();
		Session sess = Session.getDefaultInstance( props, null );

		// info's data bytes must hold the whole signed message, which is parsed here as MIME.
		MimeMessage msg = new MimeMessage(sess, new ByteArrayInputStream(info.getDataBytes()));
		SMIMESigned s = null;
		
		// In multipart/signed the signed content travels beside the signature, so it goes to the
		// verifier as detached data after the same line-ending conversion used when signing.
		if (msg.isMimeType("multipart/signed")) {
		    MimeMultipart mm = (MimeMultipart)msg.getContent();
		    s = new SMIMESigned(mm);
		    info.setDetachedDataBytes(SMIMEUtils.addCRsPrecedingToLFs(s.getRawContent()));
		} else if (msg.isMimeType("application/pkcs7-mime") || msg.isMimeType("application/x-pkcs7-mime")){
		    s = new SMIMESigned(msg);
		} else {
		    log.writeTrace(30, "No se ha firmado el mensaje.");
		    log.writeTrace(30," (msg==null)  = " + (msg==null));
		    throw new Exception(Util.INVALID_FORMAT);
		}
		
		// The verifier works from the base64 signed data set next; the original bytes are saved
		// and put back afterwards so info keeps its input, though an exception from the verifier
		// skips the restore.
		byte[] originalData = info.getDataBytes();
		info.setDataB64(s.getB64SignedData());
		
		// Returns whatever Vector the PKCS#7/CMS/CAdES verifier produces, unchanged.
		Vector result = WebSignerCore.getInstance().t_p7SignerHelper.verifyDataPKCS7_CMS_CADES(info,null);
		
		info.setDataBytes(originalData);
		
		return result;
	}
		
	/**
	 * Obtiene el objeto SignedData del documento SMIME
	 * 
	 * @param mime Documento S/MIME firmado.
	 * @return Objecto SignedData que se puede utilizar para verificar la firma.
	 */
	private static SignedData getSignedDataObjectFromSMIME(SMIMESigned mime) throws Exception{
		SignedData signedData = null;
		// Encoding runs outside the try, so its exceptions propagate without the wrapping below.
		byte[] encodedSignedData = mime.getSignedData().getEncoded();
		
		try{
			log.writeTrace(30, "Entrando en getSignedDataObjectFromSMIME");
			
			int nivel = 0;
			boolean end = false;
			
			// Every pass sets end to true or throws, so the loop body runs once.
			while(end == false){
				log.writeTrace(30,"Nivel es igual a " + ++nivel);
				
				//intentamos decodificar PKCS#7
				ContentInfo contentInfo = (ContentInfo) ASN1Util.decode(ContentInfo.getTemplate(), encodedSignedData);
				
				// 1.2.840.113549.1.7.2 = signedData
				if (contentInfo != null && contentInfo.getContentType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.7.2"))) {
					try {
							
						log.writeTrace(30,"SignedData nivel " + nivel);
						
						// Hacemos el cast al CMS ContentInfo
						org.mozilla.jss.pkix.cms.ContentInfo cmsContentInfo = 
								(org.mozilla.jss.pkix.cms.ContentInfo) ASN1Util.decode(
										org.mozilla.jss.pkix.cms.ContentInfo.getTemplate(), encodedSignedData);
		
						// The second decode, as a CMS ContentInfo, gives access to the interpreted
						// SignedData.
						signedData = (SignedData)cmsContentInfo.getInterpretedContent();
						
						end = true;
					}catch(InvalidBERException t){
						log.writeTrace(10, "Error formato del documento incorrecto " + t.getMessage() + "\n" + TBSException.getStackTrace(t));
						throw new Exception(t);
					}
				}
				else{
					log.writeTrace(30, "El tipo de objeto a verficar no es un SignedData.");
					log.writeTrace(30, "El tipo de objeto a verficar es: " + contentInfo.getContentType());
					// For any other content type the method returns null, which callers pass on to
					// the CMS signer.
					end = true;
				}	
			}//del while
			
		}catch(Throwable t){
			log.writeTrace(10, "Throwable: " + TBSException.getStackTrace(t));
		    // Every failure, including the InvalidBERException rethrown above, reaches the caller
		    // wrapped in a further Exception.
		    throw new Exception(t);
		}
		return signedData;


	}
}
