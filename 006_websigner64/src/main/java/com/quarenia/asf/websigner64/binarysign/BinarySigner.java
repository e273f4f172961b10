/*
 * Signs a file by streaming it, without holding its content in memory, and verifies or unpacks
 * PKCS#7-style signed files. Signing checks the certificate and the operation privilege, then
 * digests or signs the file stream. For inner signatures it first skips the ASN.1 header of the
 * already signed file. A format helper then builds the signature, and for attached signatures the
 * file's bytes are spliced between the encoded prefix and the trailing part of that structure.
 * Verification either reads the signature into memory beside a detached data file, or extracts
 * attached content to a temporary file and verifies against it.
 */
package com.quarenia.asf.websigner64.binarysign;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.core.WebSignerSecurityManager;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPDFSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7SignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;
import org.mozilla.jss.pkcs7.ContentInfo;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkix.cert.Certificate;
import com.quarenia.asf.websigner64.bl.util.sign.pdf.SignatureAppearance;
import com.quarenia.asf.websigner64.bl.util.wskeystore.keystore.WindowsKeyStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7Data;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

public class BinarySigner {
	/**
	 * Shared trace logger; the numeric first argument of writeTrace is the trace level used
	 * throughout this class.
	 */
	private static Log log = UtilLogs.getLog(BinarySigner.class);
	
	/**
	 * Runs the whole signing in one pass and writes the result to outputFile, except for PDF,
	 * where the PDF helper produces the output. The document2 argument is an existing signed
	 * structure whose content type affects whether signed attributes are needed; it may be null.
	 */
	private static void signDataByBlockOneStep(WebSignerCore sf,Object document,File dataFileO, File outputFile, WSSignInfo su, Object document2) throws Throwable
	{
		byte[] b_p7 = null;
		byte[] digest = null;
		byte[] firma = null;
		boolean EST = false;
		// When true, only a digest of the data is computed and the helper signs over attributes;
		// when false, the raw data stream is signed directly.
		boolean ATTRS = false;
		
		StructureCertificates structureCertificates;
		
		structureCertificates = WebSignerCore.getInstance().getStructureCertificates(su);
		Util.verificaUsoCert(structureCertificates);
		// Problems found here are only written to the trace. Any exception raised inside is
		// logged, or traced as a cancellation when its message says so, and then rethrown.
		try {
			{
				java.security.cert.X509Certificate x509CertStrut=structureCertificates.getCertificate();
				Certificate cert=Util.X509CertToMozillaCert(x509CertStrut);
				log.writeTrace(20,"Certificado utilizado para firmar: "+cert.getInfo().getIssuer().getRFC1485());
				boolean isSignUse=Util.certificateSignUse(cert);
				if(!isSignUse)
				{
					log.writeTrace(20,"Certificado no permitido para la firma digital");
				}
				else
				{
					boolean isValidoSigner=Util.certificateValidity(cert);
					if(!isValidoSigner)
					{
						log.writeTrace(20,"El certificado está caducado");
					}
				}
			}
			
		} catch(Throwable e) {
			Throwable baos=e;
			if(Util.isCanceledOperation(e.getMessage()))
			{
				log.writeTrace(20,Util.OPERATION_CANCELED);
			}
			else
			{
				log.writeTrace(10,"Error: "+e.getMessage());
				log.writeTrace(10,TBSException.getStackTrace(baos));
			}
			throw baos;
		}
		String msgDenied="Se denegó la operación de certificado";
		// The privilege key is the issuer DN, then ";SERIALNUM=", then the serial number; the
		// subject DN is passed separately. A refusal aborts signing with an exception.
		boolean checkCertifLic=WebSignerSecurityManager.checkCertificateOperationPrivilege(
				structureCertificates.getCertificate().getIssuerDN()+";SERIALNUM="+structureCertificates.getCertificate().getSerialNumber(),
				structureCertificates.getCertificate().getSubjectDN().toString());
		if(!checkCertifLic)
		{
			log.writeTrace(20,msgDenied);
			throw new Exception(msgDenied);
		}
		
		boolean isWindowsRSAWithHashKey=false;
		// An RSA public key of this JDK class, taken from the Windows keystore, marks the case
		// that needs signed attributes when signing by hash.
		if(structureCertificates.getKeyStore() instanceof WindowsKeyStore)
		{
			String namePubKey=structureCertificates.getCertificate().getPublicKey().getClass().getName();
			if(namePubKey.equals("sun.security.rsa.RSAPublicKeyImpl"))
			{
				isWindowsRSAWithHashKey=true;
			}
		}
		
		// PKCS#7 compares an existing document's content type with DATA, while CMS and CAdES
		// compare it with DIGESTED_DATA. In the CAdES branch the trailing instanceof test is
		// always true, so CAdES always uses attributes.
		if(su instanceof WSPKCS7SignInfo)
		{
			boolean hasOtherContentType = document2!=null && !((SignedData)document2).getContentInfo().getContentType().equals(ContentInfo.DATA);
			ATTRS = su.isSignDate() || su.isInner() || hasOtherContentType || (isWindowsRSAWithHashKey && su.isByHash());
		}
		else if(su instanceof WSCMSSignInfo)
		{
			boolean hasOtherContentType = document2!=null && !((org.mozilla.jss.pkix.cms.SignedData)document2).getContentInfo().getContentType().equals(ContentInfo.DIGESTED_DATA);
			ATTRS = su.isSignDate() || su.isInner() || hasOtherContentType || (isWindowsRSAWithHashKey && su.isByHash());
		}
		else if(su instanceof WSCADESSignInfo)
		{
			boolean hasOtherContentType = document2!=null && !((org.mozilla.jss.pkix.cms.SignedData)document2).getContentInfo().getContentType().equals(ContentInfo.DIGESTED_DATA);
			ATTRS = su.isSignDate() || su.isInner() || hasOtherContentType || (isWindowsRSAWithHashKey && su.isByHash()) || (su instanceof WSCADESSignInfo);
		}
		
		
		
		FileInputStream dataStream=null;
		//Para los Inner (Sólo PKCS#7, CMS y CAdES) tenemos que saltar la parte codificada
		dataStream = new FileInputStream(dataFileO);
		if(su.isInner() && ( (su instanceof WSPKCS7SignInfo) ||
			(su instanceof WSCMSSignInfo) ||
			(su instanceof WSCADESSignInfo) ) )
		{
			// Compiler consumes the stream while measuring the header, so the file is reopened at
			// 147 and skipped by the accumulated pos. The fixed 11 is added as the code states.
			Compiler cmp = new Compiler(dataStream);
			long pos=0;
			
			
			pos += Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
			cmp.oid();
			
			cmp.getNextToken();
			int t=cmp.longitud();
			t = Compiler.calculaNumeroBytesCodificacion(t) + 1;
			
			cmp.getToken(t);
			pos += 11 + t;
			
			// PKCS#7 has one more SEQUENCE header to skip before the content than CMS and CAdES.
			if( (su instanceof WSPKCS7SignInfo) )
			{
				pos+=Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
			}
			
			dataStream = new FileInputStream(dataFileO);
			dataStream.skip(pos);
		}
		// The stream is consumed here, either by the digest or by the signature, so later steps
		// that need the content reopen the file.
		if (ATTRS) {
			log.writeTrace(20,"SI hay atributos. Se precalcula el digest de los datos.");
			digest = sf.keyStoreManager.digest(structureCertificates, su.getAlgoritmo() , dataStream);
			
			log.writeTrace(30,"Digest precalculado");
		}
		else {
			log.writeTrace(30,"NO hay atributos. Se precalcula la firma de los datos");
			firma = sf.keyStoreManager.sign(structureCertificates, su.getAlgoritmo() , structureCertificates.getPrivateKey(), dataStream);
			log.writeTrace(30,"Firma precalculada");
		}
		log.writeTrace(20,"Se va a generar la firma sin contenido");
		//firma sin contenido
		su.setData("a");
		
		// Every non-PDF branch fills b_p7; PDF returns before b_p7 is used.
		ArrayList certChain;
		if( su instanceof WSPKCS7SignInfo ) {
			WSPKCS7SignInfo pkcs7_su = (WSPKCS7SignInfo)su;
			
			certChain = sf.getCertChain(structureCertificates, su.getAttachedCertPathLength(),su);
			b_p7 = sf.t_p7SignerHelper.sign_dataPKCS7(pkcs7_su,document2,digest,firma,structureCertificates, certChain);
		}
		else if( su instanceof WSCMSSignInfo ) {
			WSCMSSignInfo cms_su = (WSCMSSignInfo)su;
			
			certChain = sf.getCertChain(structureCertificates, su.getAttachedCertPathLength(),su);
			b_p7 = sf.t_cmsSignerHelper.sign_dataCMS(cms_su,document2,digest,firma,EST, structureCertificates, certChain);
		}
		else if( su instanceof WSCADESSignInfo ) {
			WSCADESSignInfo cades_su = (WSCADESSignInfo)su;
			
			certChain = sf.getCertChain(structureCertificates, su.getAttachedCertPathLength(),su);
			b_p7 = sf.t_cadesSignerHelper.sign_dataCADES(cades_su,document2,digest,structureCertificates, certChain);
		}
		
		else if( su instanceof WSPDFSignInfo ) {
			WSPDFSignInfo pdf_su = (WSPDFSignInfo)su;
			// PDF signing is forced to a detached, by-hash form with no data, so the helper works
			// only from the digest.
			SignatureAppearance sap = SignatureAppearance.getSignatureAppearance(document);
	
			pdf_su.setData(null);
			pdf_su.setDetached(true);
			
			pdf_su.setByHash(true);
			certChain = sf.getCertChain(structureCertificates, su.getAttachedCertPathLength(),su);
			sf.t_pdfSignerHelper.sign_dataPDF(pdf_su,document2,digest,sap,structureCertificates, certChain);
			// Returns before the attached or detached writing below, so nothing is written to
			// outputFile in this method for PDF.
			return;
		}
		
		if (!su.isDetached()) 
		{
			log.writeTrace(20,"Firma atached: Se va a añadir el contenido firmado.");
			
			if (su instanceof WSPKCS7SignInfo || su instanceof WSCMSSignInfo || su instanceof WSCADESSignInfo) 
			{
				log.writeTrace(20,"Se va a actualizar el tamaño y a insertar el contenido");
				// The structure is encoded once before afterContent and contentLength are read
				// from it, and encoded again after the explicit size is set.
				PKCS7SignedData pkcs7SignedData = PKCS7SignedData.getInstance(b_p7);
				
				log.writeTrace(30,"Tamaño del contenido: "+dataFileO.length());
				pkcs7SignedData.getEncoded();
				byte[] after = pkcs7SignedData.afterContent;
				long insertLength=pkcs7SignedData.contentLength;
				// Only inner signatures already carry content inside b_p7 whose length must be
				// left out. Otherwise the space reserved for content is zero.
				if(!su.isInner())
				{
					insertLength=0;
				}
				dataStream = new FileInputStream(dataFileO);
				
				long pos=0;
				// Only CMS and CAdES re-skip the header here; for inner PKCS#7 pos stays 0 and the
				// file is copied from its first byte.
				if( su.isInner() && (su instanceof WSCMSSignInfo || su instanceof WSCADESSignInfo) ) {
					log.writeTrace(30,"Es inner y CMS/CAdES. Salto de cabecera");
					
					Compiler cmp = new Compiler(dataStream);
					pos += Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
					cmp.oid();
					cmp.getNextToken();
					int t=cmp.longitud();
					t = Compiler.calculaNumeroBytesCodificacion(t) + 1;
					cmp.getToken(t);
					pos += 11 + t;
					
					dataStream = new FileInputStream(dataFileO);
					dataStream.skip(pos);
				}
				
				//Indicamos el tamaño que se necesita marcado para su salto
				pkcs7SignedData.setExplicitContentSize(dataFileO.length()-insertLength-pos);
				
				// Re-encoding after setExplicitContentSize makes the length fields cover the
				// content that is about to be streamed.
				b_p7=pkcs7SignedData.getEncoded();
				// Se escribe la firma hasta el punto donde va el contenido
				int loopSize = b_p7.length-after.length-(int)insertLength;
				// The prefix length comes from loopSize, computed on the line above. For example,
				// with b_p7 of 500 bytes, after of 40 and insertLength 0, loopSize is 460, so 460
				// prefix bytes are written, then the whole data file, then the 40 trailing bytes.
				FileOutputStream fos=new FileOutputStream(outputFile);
				fos.write(b_p7, 0, loopSize);
				
				log.writeTrace(30,"Se va a escribir el contenido a fichero");
				// The content is copied in 128-byte chunks until read returns -1, so file size
				// does not affect memory use.
				byte[] buffer=new byte[128];
				int leidoN;
				do
				{
					leidoN=dataStream.read(buffer);
					if(leidoN!=-1)
					{
						fos.write(buffer,0,leidoN);
					}
				}
				while(leidoN!=-1);
				log.writeTrace(30,"Se termino de escribir el contenido a fichero");
				fos.write(after, 0, after.length);
				
				fos.close();
			}
		}
		else
		{
			// For detached signatures the encoded structure is the complete output.
			log.writeTrace(20,"No hace falta insertar el contenido");
			FileOutputStream fos=null;
			fos= new FileOutputStream(outputFile);
			fos.write(b_p7);
			fos.close();
		}
		
		dataStream.close();
		log.writeTrace(20,"Saliendo de signDataByBlockOneStep");
	}
	
	/**
	 * Verifies a signature and returns the result of sf.verify. With a non-null dataFile,
	 * signedStream holds only the signature and is read fully into memory. Otherwise the content
	 * is extracted to a temporary file, which is deleted after verification.
	 */
	private static String[] verifySignature(WebSignerCore sf,WSVerifyInfo vi, FileInputStream signedStream, File dataFile) throws Throwable
	{
		File fileInfemero = null;
		File dataFileSigned = null;
		byte[][] data = new byte[1][];
		if(dataFile!=null)
		{
			log.writeTrace(20,"Hay datos detached");
			dataFileSigned = dataFile;
			//asi lo leemos todo en memoria
			byte[] buf=new byte[128];
			int leidoN=-1;
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			do
			{
				leidoN=signedStream.read(buf);
				if(leidoN!=-1)
				{
					baos.write(buf,0,leidoN);
				}
			}
			while(leidoN!=-1);
			data[0]=baos.toByteArray();
		}
		else {
			log.writeTrace(20,"Se obtienen los datos originales ");
			
			// Only the temporary name is reserved here; the file is deleted and then recreated by
			// the FileOutputStream below.
			fileInfemero = File.createTempFile("content", "bin");
			fileInfemero.delete();
			
			FileOutputStream fos=new FileOutputStream(fileInfemero);
			// The parser writes the attached content to fos and keeps the signature structure in
			// memory.
			PKCS7SignedData pkcs7SignedData = PKCS7SignedData.getInstanceWithoutAttachedData(signedStream, fos);
			fos.close();
			Object data2 = pkcs7SignedData.getData();
			// Walks nested signed data until the PKCS7Data leaf is found, then marks it as
			// detached so that the encoding below excludes the content.
			for(;;)
			{
				if(data2 instanceof PKCS7Data)
				{
					((PKCS7Data)data2).setDetachedContent();
					break;
				}
				data2 = ((PKCS7SignedData)data2).getData();
			}
			data[0] = pkcs7SignedData.getEncoded();
			dataFileSigned = fileInfemero;
		}
		log.writeTrace(20,"Se va a verificar la firma");
		vi.setDataBytes(data[0]);
		vi.setDetachedData(null);
		// The verifier receives the signature bytes in memory and reads the content from this
		// path.
		vi.setPathOfDetachedData(dataFileSigned.getAbsolutePath());
		String[] resultVerify = sf.verify(vi, dataFileSigned);
		if(fileInfemero!=null)
		{
			fileInfemero.delete();
		}
		return resultVerify;
	}
	
	/**
	 * Parses a signed file, writes its attached content to dataFileO, and sets the in-memory
	 * content to the bytes of "a". The cast assumes the content sits directly under the outer
	 * signed data.
	 */
	private static Object getInstanceWithoutAttachedData(File fileStripped,File dataFileO) throws Throwable{
		Object v_pkcs7stream = PKCS7SignedData.getInstanceWithoutAttachedData(new FileInputStream(fileStripped), new FileOutputStream(dataFileO));
		((PKCS7Data)((PKCS7SignedData)v_pkcs7stream).getData()).setData("a".getBytes());
		return v_pkcs7stream;
	}
	
	/**
	 * Decides the detached flag by extracting any attached content into a temporary file. For
	 * example, a zero-length result sets detached to true. The parsed structure is returned and
	 * the temporary file is deleted.
	 */
	private static Object parseDetachedState(WSSignInfo su,File dataFileO) throws Throwable{
		File dataFileO2 = File.createTempFile("content", "check");
		dataFileO2.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(dataFileO2);
		Object v_pkcs7stream = PKCS7SignedData.getInstanceWithoutAttachedData(new FileInputStream(dataFileO), fos);
		fos.close();
		if(dataFileO2.length()>0)
		{
			su.setDetached(false);
		}
		else
		{
			su.setDetached(true);
		}
		dataFileO2.delete();
		return v_pkcs7stream;
	}
	
	
	/**
	 * Measures the ASN.1 header through dataStream and returns a new stream on dataFileO
	 * positioned at the content. For example, if the first calculaNumeroBytesCodificacion call
	 * returns 3, pos starts at 4; if the second returns 2, t becomes 3 and pos becomes 4 + 11 + 3
	 * = 18. PKCS#7 then adds one more SEQUENCE header.
	 */
	private static FileInputStream skipToContent(WSSignInfo signInfo,FileInputStream dataStream,File dataFileO) throws ParseError, IOException
	{
		FileInputStream dataStreamResult;
		long pos=0;
		Compiler cmp = new Compiler(dataStream);
		
		pos = Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
		cmp.oid();
		cmp.getNextToken();
		
		int t=cmp.longitud();
		t = Compiler.calculaNumeroBytesCodificacion(t) + 1;
		cmp.getToken(t);
		pos += 11 + t;
		
		boolean isInnerPKCS7=(signInfo instanceof WSPKCS7SignInfo);
		if(isInnerPKCS7)
		{
			pos+=Compiler.calculaNumeroBytesCodificacion((int) cmp.sequence()) + 1;
		}
		
		dataStreamResult=new FileInputStream(dataFileO);
		dataStreamResult.skip(pos);
		return dataStreamResult;
	}
}
