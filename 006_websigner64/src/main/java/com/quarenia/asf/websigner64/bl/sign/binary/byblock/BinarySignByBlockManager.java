/*
 * Signs large files as PKCS#7, CMS, CAdES or PDF signatures by streaming the content, and verifies
 * such signatures. signByBlock checks the certificate and the operation privilege, then
 * precalculates either a digest or a raw signature over the file stream. A format helper then
 * builds a signature around a one-character content. For attached signatures, signByBlock writes
 * that encoding's head, then the file bytes, then the encoding's tail to the output. verify splits
 * an attached signature into its content, written to a temporary file, and a content-less
 * encoding, then hands both to the core verifier. The other static methods parse an existing
 * signature for cosigning or nesting, or skip an inner signature's ASN.1 header so only its
 * content is hashed.
 */
package com.quarenia.asf.websigner64.bl.sign.binary.byblock;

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
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7Data;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileOutputStream;

/**
 * Only static members; the logger is the single field.
 */
public class BinarySignByBlockManager 
{
	static Log log = UtilLogs.getLog( BinarySignByBlockManager.class );
	
	/**
	 * Signs the file input into output. signedData is the existing signature and must match the
	 * info type: a pkcs7 SignedData for WSPKCS7SignInfo, or a cms SignedData for CMS or CAdES, or
	 * the casts below throw ClassCastException. For WSPDFSignInfo nothing is written to output
	 * here; the method returns right after the PDF helper.
	 */
	public static void signByBlock( WebSignerCore core,
			Object websignerIfaceImpl,
			File input,
			File output,
			WSSignInfo signInfo,
			Object signedData ) throws Throwable
	{
		byte[]								firmaDigital				= null;
		byte[]								preCalculatedDataDigest		= null; 
		byte[] 								preCalculatedSignature			= null;
		// Looked up through the WebSignerCore singleton rather than through the core argument.
		StructureCertificates 				structureCertificate		= WebSignerCore.getInstance().getStructureCertificates(signInfo);
		
		Util.verificaUsoCert(structureCertificate);
		
		/////// se comprueba si el certificado es valido para la firma
		////// y su fecha de caducidad (solo se registra en la traza)
		try
		{
			// An unsuitable or expired certificate only produces a trace line and signing goes on;
			// only a thrown error stops it.
			Certificate cert = Util.X509CertToMozillaCert(structureCertificate.getCertificate());
			log.writeTrace( 20, "Certificado utilizado para firmar: "+cert.getInfo().getIssuer().getRFC1485() );
			if ( !Util.certificateSignUse(cert) )
				log.writeTrace( 20, "Certificado no permitido para la firma digital" );
			else
				if ( !Util.certificateValidity(cert) )
					log.writeTrace( 20, "El certificado está caducado" );						
		}
		catch ( Throwable te)
		{
			// A cancelled operation is traced at level 20 without a stack trace, other errors at
			// level 10 with it; either way the original Throwable is rethrown.
			if ( Util.isCanceledOperation(te.getMessage()))
			{
				log.writeTrace(20, Util.OPERATION_CANCELED);				
			}
			else
			{
				log.writeTrace( 10, "Error: "+te.getMessage() );
				log.writeTrace( 10, TBSException.getStackTrace (te) );				
			}
			throw te;
		}
		
		// The privilege key is the issuer DN joined to the serial number with ";SERIALNUM=",
		// checked with the subject DN; a denial aborts before any data is read.
		if ( !WebSignerSecurityManager.checkCertificateOperationPrivilege( structureCertificate.getCertificate().getIssuerDN()+";SERIALNUM="+structureCertificate.getCertificate().getSerialNumber(),
				                           structureCertificate.getCertificate().getSubjectDN().toString() ) )
		{
			log.writeTrace( 20, "Se denegó la operación de certificado" );
			throw new Exception ("Se denegó la operación de certificado");
		}
		
		// True only for a Windows keystore whose public key class is the Sun RSA implementation;
		// with by-hash signing this forces signed attributes below.
		boolean isWindowsRsaKey = ((Object)structureCertificate.getKeyStore()) instanceof WindowsKeyStore &&
                                  structureCertificate.getCertificate().getPublicKey().getClass().getName().equals("sun.security.rsa.RSAPublicKeyImpl");
		boolean insertCTSD				= false;
		boolean signAtts				= false;
		// insertCTSD is set when an existing signature's content type is not plain data (PKCS#7)
		// or not digested data (CMS/CAdES). signAtts picks the precalculation path; CAdES always
		// has attributes, while PDF leaves both flags false.
		if ( signInfo instanceof WSPKCS7SignInfo )
		{
			SignedData	signedDataAux = (SignedData)signedData;
			insertCTSD				=  ( signedDataAux   != null && !signedDataAux.getContentInfo().getContentType().equals(ContentInfo.DATA) );
			signAtts				= signInfo.isSignDate()     ||
									  signInfo.isInner()      || 
									  insertCTSD              || 
									  (isWindowsRsaKey && signInfo.isByHash() );
		}
		else if ( signInfo instanceof WSCMSSignInfo ||            	
				signInfo instanceof WSCADESSignInfo )
		{
			org.mozilla.jss.pkix.cms.SignedData	signedDataAux = (org.mozilla.jss.pkix.cms.SignedData)signedData;
			insertCTSD				=  ( signedDataAux   != null && !signedDataAux.getContentInfo().getContentType().equals(ContentInfo.DIGESTED_DATA) );
			signAtts				= signInfo.isSignDate() || 
									  signInfo.isInner() ||
									  insertCTSD         ||
									  ( isWindowsRsaKey && signInfo.isByHash() ) ||
									  signInfo instanceof WSCADESSignInfo;

		}
		

		
		
		// For inner signing the stream is replaced with one positioned past the existing
		// signature's header, so only its content is hashed.
		FileInputStream inputStream = new FileInputStream( input );
		if ( signInfo.isInner() && 	
				  ( signInfo instanceof WSPKCS7SignInfo ||
					signInfo instanceof WSCMSSignInfo	||            	
					signInfo instanceof WSCADESSignInfo ) )
			inputStream = getDataToSign( signInfo, inputStream, input );
		///////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////
		// Se precalcula el digest (o la firma si no hay atributos que firmar)
		///////////////////////////////////////////////////////////////////////////////////
		if ( signAtts )
		{
			log.writeTrace( 20, "SI hay atributos. Se precalcula el digest de los datos." );
			// Reads the stream to its end, which is why the attached branch below reopens the file
			// instead of reusing this stream.
			preCalculatedDataDigest = WebSignerCore.keyStoreManager.digest(	structureCertificate,
										signInfo.getAlgoritmo(),
										inputStream );
			log.writeTrace( 30, "Digest precalculado" );
		}
		else if ( !( signInfo instanceof WSPDFSignInfo ) )
		{
			log.writeTrace( 30, "NO hay atributos. Se precalcula la firma de los datos" );
			// Without attributes, the data is signed directly with the private key. For PDF
			// neither value is precalculated here, so the PDF helper receives a null digest.
			preCalculatedSignature = WebSignerCore.keyStoreManager.sign(	structureCertificate,
															signInfo.getAlgoritmo(),
															structureCertificate.getPrivateKey(),
															inputStream );
			log.writeTrace( 30, "Firma precalculada" );
		}
		//////////////////////////////// FIN : Se precalcula el digest (o la firma si no hay atributos que firmar)
		///////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////
		// Se genera la firma sin contenido
		///////////////////////////////////////////////////////////////////////////////////
		log.writeTrace( 20, "Se va a generar la firma sin contenido" );
		// The helpers then build an attached structure with a one-character content slot, which
		// the attached branch resizes and fills from the file; the real data enters only through
		// the precalculated digest or signature.
		signInfo.setData("a");
		
		if ( signInfo instanceof WSPKCS7SignInfo )
		{
			// Each format gets the chain limited by getAttachedCertPathLength; only the PKCS#7 and
			// CMS helpers also get the precalculated signature, CAdES and PDF only the digest.
			ArrayList<X509Certificate>	certsToAdd	= core.getCertChain(structureCertificate, signInfo.getAttachedCertPathLength(),signInfo);
			firmaDigital = core.t_p7SignerHelper.sign_dataPKCS7 ( ( WSPKCS7SignInfo )signInfo, 
					                                                      signedData, 
					                                                      preCalculatedDataDigest, 
					                                                      preCalculatedSignature,
					                                                      structureCertificate,
					                                                      certsToAdd );
		}
			
		else 
			if ( signInfo instanceof WSCMSSignInfo )
			{
				ArrayList<X509Certificate>	certsToAdd	= core.getCertChain(structureCertificate, signInfo.getAttachedCertPathLength(),signInfo);
				firmaDigital = core.t_cmsSignerHelper.sign_dataCMS ( (WSCMSSignInfo)signInfo, 
						                                         signedData, 
						                                         preCalculatedDataDigest, preCalculatedSignature,
						                                         false,
						                                         structureCertificate,
						                                         certsToAdd );
			}
			else 
				if ( signInfo instanceof WSCADESSignInfo )
				{
					ArrayList<X509Certificate>	certsToAdd	= core.getCertChain(structureCertificate, signInfo.getAttachedCertPathLength(),signInfo);
					firmaDigital = core.t_cadesSignerHelper.sign_dataCADES ( ( WSCADESSignInfo ) signInfo, 
							signedData, 
							preCalculatedDataDigest, 
							structureCertificate,
							certsToAdd );
				}
				else
					if ( signInfo instanceof WSPDFSignInfo)
					{
						// PDF is forced to detached and by-hash with its data cleared; the return
						// skips the file writing below and the final stream close.
						SignatureAppearance			signatureAppearance	= SignatureAppearance.getSignatureAppearance(websignerIfaceImpl);
						signInfo.setData( null );
						signInfo.setDetached(true);
						signInfo.setByHash(true);
						ArrayList<X509Certificate>	certsToAdd	= core.getCertChain(structureCertificate, signInfo.getAttachedCertPathLength(),signInfo);
						core.t_pdfSignerHelper.sign_dataPDF ( (WSPDFSignInfo)signInfo, 
                                signedData, 
                                preCalculatedDataDigest,
								 signatureAppearance,
								 structureCertificate,
								 certsToAdd );
						return;
					}
		///////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////
		//// A PARTIR DE AQUI EL CONTENIDO DE LA FIRMA NO CONTENDRA DATOS
		if ( !signInfo.isDetached() )
		{
			log.writeTrace( 20, "Firma atached: Se va a añadir el contenido firmado." );
			if ( signInfo instanceof WSPKCS7SignInfo || 
					signInfo instanceof WSCMSSignInfo	||            	
					signInfo instanceof WSCADESSignInfo )
			{
				log.writeTrace( 20, "Se va a actualizar el tamaño y a insertar el contenido");
				
				// Reparsing and re-encoding adds the content tag. afterContent is the encoding
				// that follows the content; contentLength comes from the parse and is forced to
				// zero unless signing is inner.
				PKCS7SignedData signedDataASN1 = PKCS7SignedData.getInstance(firmaDigital);
				log.writeTrace( 30, "Tamaño del contenido: "+input.length() );
				firmaDigital = signedDataASN1.getEncoded(); //se serializa para incluir el el tag del contenido
				byte[]	afterContentEncoded		= signedDataASN1.afterContent;
				long	contentLength			= signedDataASN1.contentLength;
				if ( !signInfo.isInner() )
					contentLength = 0;
				// Reopened because the digest or signature step consumed the earlier stream.
				inputStream										= new FileInputStream( input );
				long	skip = 0;
				if ( signInfo.isInner() &&	( signInfo instanceof WSPKCS7SignInfo || signInfo instanceof WSCMSSignInfo	||            	
									signInfo instanceof WSCADESSignInfo ) )
				{
					// Counts the wrapping signature's leading bytes: one plus
					// calculaNumeroBytesCodificacion of the SEQUENCE length, a fixed 11 for the
					// OID, then the same for the next token. If both calls give 3, skip is 4 + 11
					// + 4 = 19. Unlike getDataToSign, no second SEQUENCE is skipped for PKCS#7.
					log.writeTrace( 30, "Es inner y CMS/CAdES. Salto de cabecera" );
					selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler c = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(inputStream);
					
					long seqLengthPrinted = c.sequence();
									
					long seqLength = (selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion((int)seqLengthPrinted))+1;
										
					c.oid();
					long oidtaglength = 11;
					
					c.getNextToken(); //asn1
					int lprinted = c.longitud();
					int l = (selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(lprinted))+1; //asn.1
					c.getToken(l); //asn1_der
					
					
					skip = seqLength + oidtaglength + l;
					inputStream = new FileInputStream( input );
					inputStream.skip(skip);
				}
					
				// The declared size must match what is streamed next. Non-inner example with a
				// 1000-byte file: contentLength and skip are 0, the size is 1000, and the output
				// is the prefix, then the 1000 file bytes, then afterContent.
				signedDataASN1.setExplicitContentSize( input.length()-contentLength-skip);
				firmaDigital = signedDataASN1.getEncoded(); //se serializa para incluir el contenido
				
				FileOutputStream outputStream = new FileOutputStream( output );
				// Writes the encoding up to the content position, dropping afterContent and, for
				// inner signing, contentLength more bytes. The order prefix, file bytes,
				// afterContent must be kept so the lengths in the prefix match what follows.
				outputStream.write( firmaDigital, 0, firmaDigital.length-afterContentEncoded.length-(int)contentLength );
				log.writeTrace( 30, "Se va a escribir el contenido a fichero"  );
				int 			read	 = 0;
				// Copies the remaining file in 128-byte chunks until read returns -1.
				byte[]			buffer	= new byte[128];
				do
				{
					read = inputStream.read(buffer);
					if ( read != -1 )
						outputStream.write( buffer,0,read );
				}while ( read != -1 );
				log.writeTrace( 30, "Se termino de escribir el contenido a fichero"  );
				outputStream.write( afterContentEncoded, 0, afterContentEncoded.length );
				outputStream.close();
			}
		}
		else //Firma detached: se escribe tal cual, sin contenido
		{
			log.writeTrace( 20, "No hace falta insertar el contenido" );
			// Detached signatures are written exactly as the helper encoded them.
			FileOutputStream outputStream = new FileOutputStream( output );
			outputStream.write( firmaDigital );
			outputStream.close();
		}
		///////////////////////////////////////////////////////////////////////////////////
		///////////////////////////////////////////////////////////////////////////////////
		inputStream.close();
		
		log.writeTrace( 20, "Saliendo de signDataByBlockOneStep" );
	}
	
	/**
	 * With detachedDataFile, the input bytes are the whole signature and that file is the data.
	 * Otherwise the attached content is streamed to a temporary file and the signature is
	 * re-encoded without it. Either way core.verify gets content-less bytes plus a data file, and
	 * its result is returned.
	 */
	public static String[] verify( WebSignerCore core,
                                   WSVerifyInfo verifyInfo,
                                   FileInputStream input,
                                   File detachedDataFile ) throws Throwable
	{
		File outTemp 		= null;
		File detachedInputFile = null;
		// A one-slot array that holds the content-less signature bytes.
		byte[][]			withoutContent	= ( byte[][] ) null;
		if ( detachedDataFile != null )
		{
			log.writeTrace(20, "Hay datos detached");
			detachedInputFile = detachedDataFile;
			withoutContent = new byte[1][];
			int 			read	 = 0;
			byte[]			buffer	= new byte[128];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads the entire signature into memory in 128-byte chunks.
			do
			{
				read = input.read(buffer);
				if ( read != -1 )
					out.write( buffer,0,read );
			}while ( read != -1 );
			withoutContent[0]			= out.toByteArray();
		}
		else
		{
			log.writeTrace(20, "Se obtienen los datos originales ");
			
			PKCS7SignedData	signedData = null;
			
			
			// createTempFile reserves a unique name; delete removes the empty file and the
			// FileOutputStream recreates it for the extracted content.
			outTemp = File.createTempFile("content",  "bin");
			outTemp.delete();
			FileOutputStream output = new FileOutputStream( outTemp );
			// Parses the signature while writing its attached content to the temporary file
			// instead of keeping it.
			signedData = PKCS7SignedData.getInstanceWithoutAttachedData( input, output );
			output.close();

			
						
			// Descends through nested SignedData to the innermost data object and marks it
			// detached, so the re-encoding carries no content.
			Object data = signedData.getData();
			while ( !(data instanceof PKCS7Data) )
				data = ((PKCS7SignedData)data).getData();
			((PKCS7Data)data).setDetachedContent();
			withoutContent = new byte[1][];
			withoutContent[0] = signedData.getEncoded();
			
			detachedInputFile = outTemp;
		}
		
		log.writeTrace(20, "Se va a verificar la firma" );
		byte[]	signature	= withoutContent[0];
		verifyInfo.setDataBytes( signature );
		verifyInfo.setDetachedData( null );
		// The verifier gets the data as a path and a file, with the in-memory detached data
		// cleared.
		verifyInfo.setPathOfDetachedData( detachedInputFile.getAbsolutePath() );
		String[] result = core.verify( verifyInfo, detachedInputFile );
		// Removes the temporary content file only when one was created, never the caller's
		// detached file.
		if ( outTemp != null )
			outTemp.delete();
		return result;
	}
	
	/**
	 * Parses an attached signature for cosigning, streaming its content into tempContFile and
	 * setting the in-memory content to the bytes of "a", as signByBlock does. The cast needs the
	 * top-level content to be PKCS7Data; nested signed data throws ClassCastException.
	 */
	public static Object getSignedDataCosign ( File inputFile, File tempContFile ) throws Throwable
	{
		FileInputStream inputStream = new FileInputStream ( inputFile );
		PKCS7SignedData			signedDataInput = PKCS7SignedData.getInstanceWithoutAttachedData( inputStream,
				new FileOutputStream(tempContFile));
		((PKCS7Data)signedDataInput.getData()).setData( "a".getBytes() );
		return signedDataInput;
	}
	
	/**
	 * Parses a signature for nesting and sets detachment from its content: any attached byte
	 * written to the temporary file makes the new signature attached, and an empty file makes it
	 * detached. The file is deleted before returning and is also registered with deleteOnExit.
	 */
	public static Object getSignedDataAddNested ( WSSignInfo signInfo, File inputFile )	 throws Throwable
	{
		File temp = File.createTempFile("content",  "check");
		temp.deleteOnExit();
		FileOutputStream detachedCheck = new FileOutputStream ( temp );
		FileInputStream		inputStream	= new FileInputStream ( inputFile );
		PKCS7SignedData	signedDataInput = PKCS7SignedData.getInstanceWithoutAttachedData(inputStream, detachedCheck);
		detachedCheck.close();
		if ( temp.length() > 0 )
			signInfo.setDetached(false);
		else
			signInfo.setDetached(true);
		temp.delete();
		return signedDataInput;
	}
	
	/**
	 * Returns a fresh stream on input positioned after the stored signature's header, so inner
	 * signing hashes just its content; the passed stream is consumed by the parser. Header sizes
	 * are counted as in signByBlock, and PKCS#7 skips one more SEQUENCE header, e.g. 19 + 4 = 23
	 * bytes if it also gives 3.
	 */
	public static FileInputStream getDataToSign( WSSignInfo signInfo, FileInputStream inputStream, File input ) throws ParseError, IOException
	{
		long skip = 0;
		selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler c = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(inputStream);
		
		long seqLengthPrinted = c.sequence();
		long seqLength = (selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion((int)seqLengthPrinted))+1;
		
		c.oid();
		long oidtaglength = 11;
		c.getNextToken(); //asn1
		int lprinted = c.longitud();
	
		int l = (selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion(lprinted))+1; //asn.1
		c.getToken(l); //asn1_der
		skip = seqLength + oidtaglength + l;
		
		if ( signInfo instanceof WSPKCS7SignInfo )
		{
			long seqLengthPrinted1 = c.sequence();//le quito 
			long seqLength1 = (selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion((int)seqLengthPrinted1))+1;//le quito
			skip += seqLength1;
		}
		inputStream = new FileInputStream( input );
		inputStream.skip( skip );
		return inputStream;
	}
}
