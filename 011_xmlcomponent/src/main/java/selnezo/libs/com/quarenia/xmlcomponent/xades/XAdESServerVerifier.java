package selnezo.libs.com.quarenia.xmlcomponent.xades;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultDataObjectFormatInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.SignatureStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.timestamp.ResultVerifyTimeStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.ResponderID;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util.UtilXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xades132.XAdESTimeStampType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.KeyInfoType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.impl.SignatureTypeImpl;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLVerifyHolder;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.TimeStampWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLCertValidationUtilities;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.ResultAddXAdES;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESExtractor;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESParamsChecker;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESTimesInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESUpdates;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.XAdESXLRevocationChecker;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades122.XAdESServerVerifier122;
import selnezo.libs.com.quarenia.xmlcomponent.xades.util.xades132.XAdESServerVerifier132;
import javax.xml.bind.JAXBElement;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import java.security.MessageDigest;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.resolvers.DetachedDataResolver;

/**
 * Encloses functionality for verification of a XAdES signature document.
 */
public class XAdESServerVerifier
{
	/**
	 * Logger
	 */
	private static Log log = UtilLogs.getLog(XAdESServerVerifier.class);

	
	/**
	 * Checks that the XML component has been initialized.
	 * 
	 * @param xmlcomp
	 */	
	public XAdESServerVerifier(final XMLComponent xmlcomp)
	{
		// check that the parameter has been initialized
		if (xmlcomp == null)
		{
			String mensaje = "El componente XML no se ha inicializado";
			log.writeTrace(10, mensaje);
			throw new XMLComponentException("XadesServerVerifier: " + mensaje);
		}
	}

	
	/**
	 * <p>
	 * Verifies every signature of the document: signer certificate, XAdES levels, certificate revocation
	 * and signature value. Invalid signatures are marked in the signed document and get a null entry in
	 * the result list. When requested, valid signatures are updated to a higher subtype.
	 * </p>
	 * 
	 * @param params verification parameters
	 * @param infoXadesLevels holder of the signed document and of the signature time-stamps found
	 * @param checkCertsStatus whether the certificate status is checked
	 * @return certificate verification results, one per signature
	 * @throws Exception
	 */
	private ResultVerifyCertInfoSet verifySignaturesInternal(final ParamsVerifyXAdESInfo params, ResultAddXAdES infoXadesLevels, boolean checkCertsStatus) throws Exception
	{
		log.writeTrace(20, "Entrando en verificaFirmasInterno");

		ResultVerifyCertInfoSet res = new ResultVerifyCertInfoSet();
		res.setResultInfo(new ResultInfo(false));

		SignedDoc sigDoc = infoXadesLevels.getSigDoc();
		
		log.writeTrace(30, "Numero de DataFiles(): " + sigDoc.countDataFiles());
		log.writeTrace(30, "Numero de Firmas(): " + sigDoc.countSignatures());
		
		XMLVerifyHolder thisHolder;
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < sigDoc.countSignatures(); ++i)
		{
			thisHolder = new XMLVerifyHolder();
			thisHolder.indexOfSigner = i;
			boolean isValid = true; 
			
			// check signer's specific data
			thisHolder.thisSig = sigDoc.getSignature(thisHolder.indexOfSigner);
			
			// Get the signature element to obtain the namespaces surrounding the node that are needed to resolve some xpath queries
			Node signatureNode = XMLUtil.getNodeById(sigDoc.getOriginalDocument(), thisHolder.thisSig.getId());	
			((SignatureTypeImpl) thisHolder.thisSig).setPrefixNamespaceHashtable(XMLUtil.getHierachyNamespaces(sigDoc.getOriginalDocument(), signatureNode));
			
			thisHolder.signersCert = UtilXMLDSig.findSignersCertificate(thisHolder.thisSig,
				XMLComponent.getCertSearchEngineDAO(), sigDoc, params.getDataType());
			
			if (thisHolder.signersCert == null)
			{
				list.add(thisHolder.indexOfSigner, null);
				
				sigDoc.setInvalidSignature(new Integer(11), thisHolder.indexOfSigner);
				log.writeTrace(30, "KeyInfo sin certificado, siguiente ...");
				isValid = false;
						
			}
	
			else
			{
				// check CompletePathCertificateRefs or CertificateValues or both
				thisHolder.completePath = sigDoc.getCertificatePath(thisHolder.signersCert, thisHolder.thisSig);
				
				// Guardamos la fecha de validacion por los parametros
				((SignatureTypeImpl) thisHolder.thisSig).getTimesInXades()
					.setValidationTimeInParams(params.getValidationDate());
				
				// verify the signature time-stamp (XAdES-T)
				ResultVerifyTimeStampInfo resTst = verifyXadesT(thisHolder.thisSig,
					params.getVerifyTimeStamp().booleanValue(), thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());
	
				if (resTst.getResultInfo().getError())
				{
					list.add(thisHolder.indexOfSigner, null);

					sigDoc.setInvalidSignature(new Integer(17), thisHolder.indexOfSigner);
					log.writeTrace(30, "Firma sin TimeStamp, siguiente ...");
					isValid = false;
				}
				else
				{
					log.writeTrace(30, "Pasamos a verificar los certificados de la firma " + thisHolder.thisSig.getId() + " ...");
					sigDoc.addElementToInvalidSignatures(new Integer(0));
					if (thisHolder.thisSig.getKeyInfo() == null)
					{
						list.add(thisHolder.indexOfSigner, null);
						sigDoc.setInvalidSignature(new Integer(12), thisHolder.indexOfSigner);
						log.writeTrace(30, "Firma sin KeyInfo, siguiente ...");
						isValid = false;
					}
				}
			}

			Date dateToVerifyWith = null;
			// verify the certificates and the XAdES levels of the signature
			if (isValid)
			{
				dateToVerifyWith = ((SignatureTypeImpl) thisHolder.thisSig).getTimesInXades().getDateToVerifyWith();
				isValid = XMLCertValidationUtilities.verifyCertsForVerify(sigDoc, thisHolder.signersCert, dateToVerifyWith,
					list, thisHolder.indexOfSigner);
	
				// check xadesbes validity
				if (isValid)
				{
					ResultInfo resBES = null;
					if (10L == params.getDataType().longValue())
						resBES = XAdESServerVerifier132.verifyXadesBes(thisHolder.thisSig, params.getVerifyTimeStamp(),
							thisHolder.indexOfSigner, thisHolder.signersCert, params.getValidationDate(), sigDoc,
							params.getDisableSigningTimeAttributeCheck());
					else
						resBES = XAdESServerVerifier122.verifyXadesBes(thisHolder.thisSig, params.getVerifyTimeStamp(),
							thisHolder.indexOfSigner, thisHolder.signersCert, params.getValidationDate(), sigDoc,
							params.getDisableSigningTimeAttributeCheck());
					if (resBES.getError())
					{
						list.add(thisHolder.indexOfSigner, null);
						if ("XMLCOMPONENT_VXB_FFNV".equals(resBES.getSubCode()))
							sigDoc.setInvalidSignature(new Integer(24), thisHolder.indexOfSigner);
						else
							sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
						isValid = false;
					}
					else
					{
						
						// check xadesepes validity
						boolean ok = false;
						if (10L == params.getDataType().longValue())
							ok = XAdESServerVerifier132.verifyXadesEPES(thisHolder.thisSig, sigDoc.getEncoding());
						else
							ok = XAdESServerVerifier122.verifyXadesEPES(thisHolder.thisSig, sigDoc.getEncoding());
	
						if (!ok)
						{
							list.add(thisHolder.indexOfSigner, null);
							sigDoc.setInvalidSignature(new Integer(19), thisHolder.indexOfSigner);
							isValid = false;
							log.writeTrace(20, "Politica no valida para la firma " + thisHolder.thisSig.getId());
						}
						else
						{
							// check xadesc validity
							ok = false;
							if (10L == params.getDataType().longValue())
								ok = XAdESServerVerifier132.verifyXadesC(thisHolder.thisSig, thisHolder.completePath, sigDoc);
							else
								ok = XAdESServerVerifier122.verifyXadesC(thisHolder.thisSig, thisHolder.completePath, sigDoc);
							if (!ok) 
							{
								list.add(thisHolder.indexOfSigner, null);
								sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
								isValid = false;
								log.writeTrace(20,"Verificacion del Xades C no satisfactoria para la firma" + thisHolder.indexOfSigner);
							}
							else
							{
								// check xadesx validity
								ResultVerifyTimeStampInfo resTstX = verifyXadesX(thisHolder.thisSig, params.getVerifyTimeStamp(), thisHolder.indexOfSigner, sigDoc, params.getDataType());
								if (resTstX.getResultInfo().getError())
								{
									list.add(thisHolder.indexOfSigner, null);
									sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
									isValid = false;
									log.writeTrace(20,"Verificacion del Xades X no satisfactoria para la firma" + thisHolder.indexOfSigner);
								}
								else
								{
									// check xadesxl validity
									ResultInfo xlRes = null;
									if (10L == params.getDataType().longValue())
										xlRes = XAdESServerVerifier132.verifyXadesXL(thisHolder.thisSig, sigDoc);
									else
										xlRes = XAdESServerVerifier122.verifyXadesXL(thisHolder.thisSig, sigDoc);
									if (xlRes.getError())
									{
										list.add(thisHolder.indexOfSigner, null);
										sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
										isValid = false;
										log.writeTrace(20,"Verificacion del Xades XL no satisfactoria para la firma " + thisHolder.indexOfSigner + ". Subcode error " +  xlRes.getSubCode());
									}
									else
									{
										// check xadesa validity
										ResultVerifyTimeStampInfoSet resTstA = verifyXadesA(thisHolder.thisSig, params.getVerifyTimeStamp().booleanValue(), thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());
										if  (resTstA.getResultInfo().getError())
										{
											list.add(thisHolder.indexOfSigner, null);
											sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
											isValid = false;
											log.writeTrace(20,"Verificacion del Xades A no satisfactoria para la firma" + thisHolder.indexOfSigner);
										}
										else
										{
											// check that the times extracted from the signature are consistent
											ok = ((SignatureTypeImpl) thisHolder.thisSig).getTimesInXades().verifyAllTimes();
											if (!ok)
											{
												list.add(thisHolder.indexOfSigner, null);
												sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
												log.writeTrace(20, "Verificacion de los tiempos extraidos en el Xades no es logica para la firma " + thisHolder.indexOfSigner);
												isValid = false;
											}
											
										}
									}
								}
							}							
						}
					}
				}
			}

			if(isValid)
			{
				// XAdES-XL subtypes carry their own revocation data
				boolean isU = false;
				int type = sigDoc.getXadesSubType();
				if(type == 11 || type == 8
						|| type == 9 || type == 10)
				{
					isU = true;
				}
				if (isU)
				{
					log.writeTrace(20, "Comprobando Revocacion mediante los datos contenidos en el XAdES-XL");
					// Perform revocation checking using the validation data contained in the XAdES-XL
					log.writeTrace(20, "Comprobando Revocacion mediante los datos contenidos en el XAdES-XL");
					XAdESXLRevocationChecker xadesX1Checker = new XAdESXLRevocationChecker(params, thisHolder, sigDoc);
					thisHolder.resX509Info = xadesX1Checker.check(params.getDataType(), checkCertsStatus);

				}
				else
				{
					log.writeTrace(20, "Comprobando Revocacion mediante X509Validator");
					// check the signer's certificate revocation
					X509Certificate signersCert = thisHolder.signersCert;

					if((SignatureTypeImpl)thisHolder.thisSig != null && ((SignatureTypeImpl)thisHolder.thisSig).getTimesInXades() != null && ((SignatureTypeImpl)thisHolder.thisSig).getTimesInXades()
						.getDateToVerifyWith() != null)
						dateToVerifyWith = ((SignatureTypeImpl)thisHolder.thisSig).getTimesInXades()
							.getDateToVerifyWith();
					
					
					log.writeTrace(30,"Los certificados se verifican con fecha: " + dateToVerifyWith);
					thisHolder.resX509Info = CommonCertValidationUtilities.verifyCertStatusForVerify(params, checkCertsStatus, signersCert, dateToVerifyWith);
				}
				if (thisHolder.resX509Info != null && !thisHolder.resX509Info.getResultInfo().getError())
				{
					list.add(thisHolder.indexOfSigner, thisHolder.resX509Info);
					XMLCertValidationUtilities.checkRevocationResultForVerify(thisHolder.resX509Info, sigDoc, list, thisHolder.indexOfSigner);
				}
				else if(thisHolder.resX509Info != null)
				{
					log.writeTrace(10, "Error verificando los certificados.");
					res.setResultInfo(thisHolder.resX509Info.getResultInfo());
				}
				else
				{
					log.writeTrace(10, "Error desconocido verificando los certificados.");
					res.setResultInfo(new ResultInfo(true,
						"XMLCOMPONENT_VFI_DVC",
						Util.getMesssage("XMLCOMPONENT_VFI_DVC")));
				}
	
	
				// si el certificado es erroneo, no seguir verificando
				if (res.getResultInfo().getError())
				{
					return res;
				}
				// Seguir verificando la firma solo si no dio error el cert
				else if(sigDoc.isValidSignature(thisHolder.indexOfSigner))
				{
					log.writeTrace(30,"Estado del certificado despues de validar todas las revocaciones: GOOD");
					// verify signature
					validateSignature(params, thisHolder, sigDoc);
					
					log.writeTrace(20,"Se anade no repudio?? " + params.getRegisterOperationInNonRepudiation());
					// Solo se procede a la elevacion si la verificacion de la firma ha sido correcta y se ha pedido un subtipo.
					if (thisHolder.errorsList.size() == 0 && params.getSubtypeToUpdate().intValue() != 0)
					{
						log.writeTrace(20, "La verificacion de la firma  ha sido correcta, se procede a subirla al subtipo: " + params.getSubtypeToUpdate());
						// Comprobacion de los tipos de sellos (sello simple o sello con registro de operacion)
						ResultInfo resTST = searchSignatureTimeStamps(params, thisHolder, sigDoc, infoXadesLevels);
						if (resTST.getError())
						{
							res.setResultInfo(resTST);
							return res;
						}
						
						ResultVerifyCertInfoSet resUpdate = updateSignatureFormat(params, thisHolder, sigDoc, infoXadesLevels, list);
						if (resUpdate.getResultInfo() != null && resUpdate.getResultInfo().getError())
						{
							res.setResultInfo(resUpdate.getResultInfo());
							log.writeTrace(20, "Se ha producido un error en la elevacion de la firma: " + resUpdate.getResultInfo().getMessage());
						}
					}
					else
					{
						// Comprobacion de los tipos de sellos (sello simple o sello con registro de operacion)
						res.setResultInfo(searchSignatureTimeStamps(params, thisHolder, sigDoc, infoXadesLevels));
						if (res.getResultInfo().getError())
						{
							return res;
						}
					}
				}
			}
		}
		if(sigDoc.countSignatures() == 0)
		{
			//General error
			List errs = new ArrayList();
			errs.add(new DigiDocException(98, "This document is not signed!", null));
		}
		
		res.setArrayList(list);
		log.writeTrace(20, "Saliendo de verificaFirmasInterno ...");
		
		infoXadesLevels.setSigDoc(sigDoc);
		
		return res;
	}
	
	private static ResultVerifyCertInfo checkRevocationXadesXL(ParamsVerifyXAdESInfo params, 
		boolean checkCertsStatus, SignedDoc sigDoc,	XMLVerifyHolder thisHolder)
	{
		log.writeTrace(20, "Comprobando Revocacion mediante los datos contenidos en el XAdES-XL");

		XAdESXLRevocationChecker xadesX1Checker = new XAdESXLRevocationChecker(params, thisHolder, sigDoc);
		// Checking revocation according to XAdES-X-L (the needed data is included in the signature)
		ResultVerifyCertInfo resXadesX1Res = xadesX1Checker.check(params.getDataType(), checkCertsStatus);
		return resXadesX1Res;
	}

	private void validateSignature(final ParamsVerifyXAdESInfo params, XMLVerifyHolder thisHolder, SignedDoc sigDoc)
	{
		log.writeTrace(30,"Pasamos a verificar firma " + thisHolder.thisSig.getId() + " ...");
		
		//
		// DigiDoc funcions
		//
		thisHolder.errs = sigDoc.validate(false, params.getDataType().longValue());
		
		thisHolder.errorsList = verifySign(thisHolder.thisSig.getId(), sigDoc, !params.getCheckIntegrity().booleanValue(), params.getOriginallySignedData(), params.getUseDigestValue().booleanValue(), thisHolder.signersCert);
		if (!thisHolder.errorsList.isEmpty())
		{
			thisHolder.errs.addAll(thisHolder.errorsList);
			sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
		}
		else
		{
			sigDoc.setValidCertificate(thisHolder.signersCert, thisHolder.indexOfSigner);
		}
	}
	

	/**
	 * Verifies the signature value of the signature with the given id.
	 * 
	 * @param signId
	 *            Signature ID.
	 * @param sigDoc
	 *            Signed document.
	 * @param respectOrder
	 *            Passed to the signature value check.
	 * @param data
	 *            Signed data, or its hash when useDigestValue is set.
	 * @param useDigestValue
	 *            Whether data is a hash value.
	 * @param signersCert
	 *            Signer's certificate found for the signature (null: the one in the KeyInfo).
	 * @return List of errors or empty list.
	 */
	private static ArrayList verifySign(String signId, SignedDoc sigDoc, boolean respectOrder, byte[] data, boolean useDigestValue, X509Certificate signersCert)
	{
		log.writeTrace(20, "Entrando en verifySign");

		ArrayList errors = new ArrayList();

		Node doc = sigDoc.getOriginalDocument().cloneNode(true);

		try
		{
			Node signatureValue = XMLUtil.getNodeById(doc, signId);
		
			XMLSignature sig = new XMLSignature((Element) signatureValue, "");
			KeyInfo ki = sig.getKeyInfo();
			X509Certificate cert = signersCert != null ? signersCert : ki.getX509Certificate();
        
			/*
			 * Resolvemos igual que en generacion, pero a nivel local, para poder controlar los errores del resolver
			 */
			if (!useDigestValue && data != null)
				sig.addResourceResolver(new DetachedDataResolver(data));
			sig.addResourceResolver(XMLUtil.getResourceResolver());
          
  			if (!checkSignatureValue(sig, cert, useDigestValue ? data : null, respectOrder))
			{
				String msg = "Not valid signature";
				log.writeTrace(10, msg);
				errors.add(new Exception(msg));
			}
		}
		catch (Throwable e)
		{
			log.writeTrace(10, "Se ha producido una excepcion en verifySign. Excepcion:" + TBSException.getStackTrace(e));
			errors.add(e);
		} finally
		{
			log.writeTrace(20, "Saliendo de verifySign");
		}

		return errors;
	}

	/**
	 * Checks the SignatureValue over the SignedInfo and the references with xmlsec 1.4.8: the digest of the
	 * references to external data is compared with digestValue when it is given (signature by hash), and
	 * only the references to the SignedProperties are checked when onlySignedProperties is set.
	 */
	private static boolean checkSignatureValue(XMLSignature sig, X509Certificate cert, byte[] digestValue, boolean onlySignedProperties) throws Exception
	{
		SignedInfo si = sig.getSignedInfo();
		SignatureAlgorithm sa = new SignatureAlgorithm(si.getSignatureMethodElement(), sig.getBaseURI());
		sa.initVerify(cert.getPublicKey());
		sa.update(si.getCanonicalizedOctetStream());
		if (!sa.verify(sig.getSignatureValue()))
			return false;
		for (int i = 0; i < si.getLength(); i++)
		{
			Reference ref = si.item(i);
			if (onlySignedProperties && (ref.getType() == null || !ref.getType().endsWith("SignedProperties")))
				continue;
			boolean external = ref.getURI() != null && ref.getURI().length() > 0 && !ref.getURI().startsWith("#");
			if (external && digestValue != null ? !MessageDigest.isEqual(ref.getDigestValue(), digestValue) : !ref.verify())
				return false;
		}
		return true;
	}

	private static boolean verifyXadesLevels(ParamsVerifyXAdESInfo params, XMLVerifyHolder thisHolder, SignedDoc sigDoc, ArrayList list) 
	{
		ResultInfo resBES = null;
		if (10L == params.getDataType().longValue())
			resBES = XAdESServerVerifier132.verifyXadesBes(thisHolder.thisSig, params.getVerifyTimeStamp(),
				thisHolder.indexOfSigner, thisHolder.signersCert, params.getValidationDate(), sigDoc,
				params.getDisableSigningTimeAttributeCheck());
		else
			resBES = XAdESServerVerifier122.verifyXadesBes(thisHolder.thisSig, params.getVerifyTimeStamp(),
				thisHolder.indexOfSigner, thisHolder.signersCert, params.getValidationDate(), sigDoc,
				params.getDisableSigningTimeAttributeCheck());
		if (resBES.getError())
		{
			list.add(thisHolder.indexOfSigner, null);
			if ("XMLCOMPONENT_VXB_FFNV".equals(resBES.getSubCode()))
				sigDoc.setInvalidSignature(new Integer(24), thisHolder.indexOfSigner);
			else
				sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);

			return false;
		}

		// check xadesepes validity
		boolean ok = false;
		if (10L == params.getDataType().longValue())
			ok = XAdESServerVerifier132.verifyXadesEPES(thisHolder.thisSig, sigDoc.getEncoding());
		else
			ok = XAdESServerVerifier122.verifyXadesEPES(thisHolder.thisSig, sigDoc.getEncoding());
		if (!ok)
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(19), thisHolder.indexOfSigner);
			log.writeTrace(20, "Politica no valida para la firma " + thisHolder.thisSig.getId());
			return false;
		}
			
		// check xadesc validity
		ok = false;
		if (10L == params.getDataType().longValue())
			ok = XAdESServerVerifier132.verifyXadesC(thisHolder.thisSig, thisHolder.completePath, sigDoc);
		else
			ok = XAdESServerVerifier122.verifyXadesC(thisHolder.thisSig, thisHolder.completePath, sigDoc);
		if (!ok) 
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
			log.writeTrace(20,"Verificacion del Xades C no satisfactoria para la firma" + thisHolder.indexOfSigner);
			return false;
		}

		// check xadesx validity
		ResultVerifyTimeStampInfo resTst = verifyXadesX(thisHolder.thisSig, params.getVerifyTimeStamp(), thisHolder.indexOfSigner, sigDoc, params.getDataType());
		if(resTst.getResultInfo().getError())
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
			log.writeTrace(20,"Verificacion del Xades X no satisfactoria para la firma" + thisHolder.indexOfSigner);
			return false;
		}

		// check xadesxl validity
		ResultInfo xlRes = null;
		if (10L == params.getDataType().longValue())
			xlRes = XAdESServerVerifier132.verifyXadesXL(thisHolder.thisSig, sigDoc);
		else
			xlRes = XAdESServerVerifier122.verifyXadesXL(thisHolder.thisSig, sigDoc);
		if (xlRes.getError())
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(1), thisHolder.indexOfSigner);
			log.writeTrace(20,"Verificacion del Xades XL no satisfactoria para la firma " + thisHolder.indexOfSigner + ". Subcode error " +  xlRes.getSubCode());
			return false;
		}

		// check xadesa validity
		ResultVerifyTimeStampInfoSet resTstA = verifyXadesA(thisHolder.thisSig, params.getVerifyTimeStamp().booleanValue(), thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());
		if  (resTstA.getResultInfo().getError())
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
			log.writeTrace(20,"Verificacion del Xades A no satisfactoria para la firma" + thisHolder.indexOfSigner);
			return false;
		}

		// check that the times extracted from the signature are consistent
			ok = ((SignatureTypeImpl) thisHolder.thisSig).getTimesInXades().verifyAllTimes();
			
		if (!ok) 
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(16), thisHolder.indexOfSigner);
			log.writeTrace(20, "Verificacion de los tiempos extraidos en el Xades no es logica para la firma " + thisHolder.indexOfSigner);
			return false;
		}

	return true;
	}

	private static boolean checkSignerAndTimeStamp(ParamsVerifyXAdESInfo params, XMLVerifyHolder thisHolder, SignedDoc sigDoc, ArrayList list) throws Exception
	{
		thisHolder.thisSig = sigDoc.getSignature(thisHolder.indexOfSigner);

		// Get the signature element to obtain the namespaces surrounding the node that are needed to resolve some xpath queries
		Node signatureNode = XMLUtil.getNodeById(sigDoc.getOriginalDocument(), thisHolder.thisSig.getId());	
		((SignatureTypeImpl) thisHolder.thisSig).setPrefixNamespaceHashtable(XMLUtil.getHierachyNamespaces(sigDoc.getOriginalDocument(), signatureNode));
		thisHolder.signersCert = UtilXMLDSig.findSignersCertificate(thisHolder.thisSig,
			XMLComponent.getCertSearchEngineDAO(), sigDoc, params.getDataType());

		// Si hay error se añade null en la lista y se marca la firma como invalida
		if(thisHolder.signersCert == null)
		{
			list.add(thisHolder.indexOfSigner, null);
			sigDoc.setInvalidSignature(new Integer(11), thisHolder.indexOfSigner);
			log.writeTrace(30, "KeyInfo sin certificado, siguiente ...");
			return false;
		}
		else
		{
			// check CompletePathCertificateRefs or CertificateValues or both
			thisHolder.completePath = sigDoc.getCertificatePath(thisHolder.signersCert, thisHolder.thisSig);
			
			// Guardamos la fecha de validacion por los parametros
			((SignatureTypeImpl) thisHolder.thisSig).getTimesInXades()
				.setValidationTimeInParams(params.getValidationDate());
			
			// verify the signature time-stamp (XAdES-T)
			ResultVerifyTimeStampInfo resTst = verifyXadesT(thisHolder.thisSig,
				params.getVerifyTimeStamp().booleanValue(), thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());

			if (resTst.getResultInfo().getError())
			{
				list.add(thisHolder.indexOfSigner, null);
				sigDoc.setInvalidSignature(new Integer(17), thisHolder.indexOfSigner);
				log.writeTrace(30, "Firma sin TimeStamp, siguiente ...");
				return false;
			}
			else
			{
				log.writeTrace(30, "Pasamos a verificar los certificados de la firma " + thisHolder.thisSig.getId() + " ...");
				sigDoc.addElementToInvalidSignatures(new Integer(0));
				if (thisHolder.thisSig.getKeyInfo() == null)
				{
					list.add(thisHolder.indexOfSigner, null);
					sigDoc.setInvalidSignature(new Integer(12), thisHolder.indexOfSigner);
					log.writeTrace(30, "Firma sin KeyInfo, siguiente ...");
					return false;
				}
				return true;
			}
		}

	}
	private static ResultVerifyCertInfoSet updateSignatureFormat(ParamsVerifyXAdESInfo params, XMLVerifyHolder thisHolder, SignedDoc sigDoc, ResultAddXAdES infoXadesLevels, ArrayList list) throws Exception
	{
		ResultVerifyCertInfoSet res = new ResultVerifyCertInfoSet();
		
		Document originalDocument = sigDoc.getOriginalDocument();
		
		ResultInfo resUpdate = new ResultInfo(false);
		
		int signatureType;
		if(10L == params.getDataType().longValue())
			signatureType = sigDoc.getSignatureSubType132(thisHolder.thisSig);
		else
			signatureType = sigDoc.getSignatureSubType122(thisHolder.thisSig);
		
		// debug message
		log.writeTrace(30, "Subtipo de firma ANTES de la subida: " + signatureType);
		log.writeTrace(30, "Subtipo de firma que se pide: " + params.getSubtypeToUpdate());
		
		String output = XAdESUpdates.composeXADESOutputFormat(thisHolder.thisSig, signatureType, params, thisHolder.resX509Info, infoXadesLevels, thisHolder.indexOfSigner, resUpdate, sigDoc, params.getDataType());

		// debug message
		int newSignatureType;
		if(10L == params.getDataType().longValue())
			newSignatureType = sigDoc.getSignatureSubType132(thisHolder.thisSig);
		else
			newSignatureType = sigDoc.getSignatureSubType122(thisHolder.thisSig);
		
		log.writeTrace(30, "Subtipo de firma DESPUES de la subida: " + newSignatureType);
		
		if (!resUpdate.getError() && output != null && !output.equals(""))
		{
			originalDocument = sigDoc.insertDataToOriginalDoc(sigDoc, originalDocument, output, thisHolder.thisSig);
			
			// originalDocument:
			log.writeTrace(30, "OriginalDocument despues subida: " + new String(XMLUtil.nodeToBytesExactly(originalDocument.getDocumentElement(), null)));

			if(params.getSubtypeToUpdate().intValue() != newSignatureType)
			{
				// Hemos pedido elevar al XADES-XL, pero la firma no ha quedado ni como XAdES Long 1 ni como long 2
				if(params.getSubtypeToUpdate().intValue() == 8 ){
					if(newSignatureType != 9 && newSignatureType != 10)
					{
						ResultInfo info = new ResultInfo(true, "XMLCOMPONENT_VER_SUBT3", Util.getMesssage("XMLCOMPONENT_VER_SUBT3"));
						log.writeTrace(10, "XMLCOMPONENT_VER_SUBT3" + ": El subtido requerido es XADES_XL pero el de la firma no es ni XL1 ni XL2");
					}
				}
			}
		}
		else
		{
			log.writeTrace(20, "No se anadio tags para el nuevo XADES.");
			if(params.getSubtypeToUpdate().intValue() > newSignatureType)
			{
				thisHolder.errorsList.add(new Exception(resUpdate.getMessage()));
				sigDoc.setInvalidSignature(new Integer(22), thisHolder.indexOfSigner);
				ResultVerifyCertInfo resClient = (ResultVerifyCertInfo)list.get(thisHolder.indexOfSigner);
				if(resClient != null && resClient.getResultInfo() != null && !resClient.getResultInfo().getError())
				{
					resClient.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VER_SUBT", resUpdate.getMessage()));
				}
			}
		}
		log.writeTrace(30, "Despues de construir el nuevo Xades: " + XMLUtil.nodeToStringExactly(originalDocument.getDocumentElement()));
		
		res.setResultInfo(new ResultInfo(false));
		return res;
	}

	
	/**
	 * <p>This private method obtains the present signature time-stamps (XAdES-T, XAdES-X and XAdES-A)
	 * and stores them for the signer in the remote signature stamp array.</p> 
	 * 
	 * @param params
	 * @param thisHolder
	 * @param sigDoc
	 * @param infoXadesLevels
	 * @return
	 * @throws Exception
	 */
	private static ResultInfo searchSignatureTimeStamps(ParamsVerifyXAdESInfo params, XMLVerifyHolder thisHolder, SignedDoc sigDoc, ResultAddXAdES infoXadesLevels) throws Exception
	{
		ResultInfo result = new ResultInfo(false);
		log.writeTrace(20, "Entrando en searchSignatureTimeStamps");
		
		if(infoXadesLevels.getRemoteSignatureStampInfoSetArray() == null || infoXadesLevels.getRemoteSignatureStampInfoSetArray().length == 0)
		{
			// Inicializamos nuestro array de sellados
			infoXadesLevels.setRemoteSignatureStampInfoSetArray(new RemoteSignatureStampInfoSet[sigDoc.countSignatures()]);
			// Inicializamos nuestro array por firmas
			for(int j = 0; j < infoXadesLevels.getRemoteSignatureStampInfoSetArray().length; j++)
			{
				infoXadesLevels.getRemoteSignatureStampInfoSetArray()[j] = new RemoteSignatureStampInfoSet();
			}
		}
		
		ArrayList list = new ArrayList();
		int i = 0; // order count variable
		ResultVerifyTimeStampInfo resultVerifyTimeStampInfo;

		int signatureType;
		if(10L == params.getDataType().longValue())
			signatureType = sigDoc.getSignatureSubType132(thisHolder.thisSig);
		else
			signatureType = sigDoc.getSignatureSubType122(thisHolder.thisSig);

		// Solo se calculan los timestamps si la firma tiene como minimo XAdES-T
		if (signatureType >= 3)
		{
			ResultVerifyTimeStampInfo resTst = verifyXadesT(thisHolder.thisSig,
				true, thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());

			// informing that the signature timestamp
			SignatureStampInfo signatureTimeStampInfo = new SignatureStampInfo(resTst);
			signatureTimeStampInfo.setOrder(i++);
			signatureTimeStampInfo.setTipo("XADES-T");
			list.add(signatureTimeStampInfo);
		}

		// Gather XAdES-X timestamps
		if (signatureType >= 6)
		{
			// get XAdESExtractor proper instance
			XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(params.getDataType());
			List listaSigAndRefs;
			resultVerifyTimeStampInfo = new ResultVerifyTimeStampInfo();
			if ((listaSigAndRefs = xadesExtractor.getSigAndRefsTimeStampArrayList(thisHolder.thisSig)) != null && (!listaSigAndRefs.isEmpty()))
			{
				log.writeTrace(20, "Saliendo de searchSignatureTimeStamps");
				resultVerifyTimeStampInfo = verifySigAndRefsTimeStamp(thisHolder.thisSig,
					thisHolder.indexOfSigner, listaSigAndRefs, sigDoc, params.getDataType().longValue());
				// informing that the signature-and-refs timestamp
				SignatureStampInfo si = new SignatureStampInfo(resultVerifyTimeStampInfo);
				si.setOrder(i++);
				si.setTipo("XADES-X-TYPE-1");
				list.add(si);
			}
			else
			{
				List listaRefsOnlyTimeStamp;
				if ((listaRefsOnlyTimeStamp = xadesExtractor.getRefsOnlyTimeStampArrayList(thisHolder.thisSig)) != null && (!listaRefsOnlyTimeStamp.isEmpty()))
				{

					log.writeTrace(20, "Saliendo de searchSignatureTimeStamps");
					resultVerifyTimeStampInfo = verifyRefsOnlyTimeStamp(thisHolder.thisSig,
						thisHolder.indexOfSigner, listaRefsOnlyTimeStamp, sigDoc, params.getDataType().longValue());
					// informing that the refs-only timestamp
					SignatureStampInfo si = new SignatureStampInfo(resultVerifyTimeStampInfo);
					si.setOrder(i++);
					si.setTipo("XADES-X-TYPE-2");
					list.add(si);
				}
			}
		}

		// Gather XAdES-A timestamps
		if (signatureType >= 11)
		{
			ResultVerifyTimeStampInfoSet result2 = verifyXadesA(thisHolder.thisSig,
				true, thisHolder.indexOfSigner, sigDoc, params.getDataType().longValue());
			if (result2.getResultInfo().getError())
			{
				thisHolder.errorsList.add(result2.getResultInfo());
				result = result2.getResultInfo();
			}
			else
			{
				// Cada sello de archivo se guarda como un objeto SignatureStamp con su orden y tipo
				boolean existenSellosConError = false;

				for (int j = 0; j < result2.getArrayList().size(); j++)
				{
					ResultVerifyTimeStampInfo resTemp =
						(ResultVerifyTimeStampInfo)result2.getArrayList().get(j);
					SignatureStampInfo infoTemp = new SignatureStampInfo((ResultVerifyTimeStampInfo)result2.getArrayList().get(j));
					infoTemp.setOrder(i++);
					infoTemp.setTipo("XADES-A");
					if(resTemp.getResultInfo().getError())
					{
						existenSellosConError = true;
					}
					list.add(infoTemp);
				}
				
				if(existenSellosConError)
				{
					result = new ResultInfo(true, "XMLCOMPONENT_SSTS_ETS", Util.getMesssage("XMLCOMPONENT_SSTS_ETS"));
				}
			}
		}
		
		// get the array in which the signature-timestamps found will be
		// added
		RemoteSignatureStampInfoSet signatureInfoSet = new RemoteSignatureStampInfoSet();
		
		// We add all the timestamps found
		signatureInfoSet.setArray((SignatureStampInfo[])list.toArray(new SignatureStampInfo[list.size()]));
		
		// add the timestamp-set to the response array
		infoXadesLevels.getRemoteSignatureStampInfoSetArray()[thisHolder.indexOfSigner] = signatureInfoSet;
		
		// debug
		log.writeTrace(20, "Saliendo de searchSignatureTimeStamps");
		return result;
	}

	/**
	 * Creates a ResultVerifyInfoSet object from the data obtained in the signature verification.
	 * 
	 * @param sigDoc signed document object
	 * @param xadesVersionType XAdES version data type
	 * @param xadesSignatureSubType XAdES subtype of the document
	 * @param verifyCertResult certificate verification results, one per signature
	 * @param appendCertificateToResult whether the signer's certificate is included in the result
	 * @param remoteSigStampArray signature time-stamps found, one set per signature
	 * @return ResultVerifyInfoSet object with populated data
	 */
	private static ResultVerifyInfoSet newResultVerifyInfoSet(SignedDoc sigDoc, int xadesVersionType, int xadesSignatureSubType, ResultVerifyCertInfoSet verifyCertResult, boolean appendCertificateToResult, RemoteSignatureStampInfoSet[] remoteSigStampArray)
	{
		log.writeTrace(30, "Entrando en newResultVerifyInfoSet");
		boolean errorFlag = false;
		if (sigDoc == null)
			return new ResultVerifyInfoSet();

		ArrayList newList = new ArrayList();
		ArrayList verifyCertResultList = verifyCertResult.getArrayList();
		Vector signatures = new Vector();
		
		int[] nestedLevels = new int[sigDoc.countSignatures()];

		for (int i = 0; i < sigDoc.countSignatures(); i++)
		{
			signatures.addElement(sigDoc.getSignature(i));
		}

		if (signatures.size() != verifyCertResultList.size())
		{
			ResultVerifyInfoSet resultInfoSet = new ResultVerifyInfoSet(newList);
			log.writeTrace(20, "Numero de firmas (" + signatures.size() + ") y de resultados de infos ("
				+ verifyCertResultList.size() + ") de verificacion no coinciden");
			resultInfoSet.setResultInfo(new ResultInfo(true,
				"XMLCOMPONENT_NRV_NCN",
				Util.getMesssage("XMLCOMPONENT_NRV_NCN")
				.replaceAll("<NUM_FIRMAS>", Integer.toString(signatures.size()))
				.replaceAll("<NUM_RESULT_INFOS>", Integer.toString(verifyCertResultList.size()))));
			
			return resultInfoSet;
		}

		// Get data objects format section information. Note that the section will not be built in case the proper elements are not present
		XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(xadesVersionType);
		
		for (int i = 0; i < signatures.size(); i++)
		{
			SignatureTypeImpl signatureTypeImpl = (SignatureTypeImpl)signatures.elementAt(i);
			ResultVerifyInfo resultVerifyInfo = null;
			
			try
			{
				// Getting certificate
				X509Certificate x509Certificate = null;

				CertInfo certInfo = null;
				if ((x509Certificate = UtilXMLDSig.getSignersCertificate(signatureTypeImpl.getKeyInfo())) != null)
				{
					certInfo = XMLComponent.getCertInfoEngineIface().getCertInfo(x509Certificate);
				}
				else
				{
					log.writeTrace(30, "Certificado no encontrado...");

					certInfo = new CertInfo();
					KeyInfoType keyInfo = ((SignatureType)signatures.elementAt(i)).getKeyInfo();
					
					certInfo.setIssuer(UtilXMLDSig.getX509IssuerSerial(
						UtilXMLDSig.getX509Data(keyInfo)).getX509IssuerName());
					certInfo.setSerialNumber(UtilXMLDSig.getX509IssuerSerial(
						UtilXMLDSig.getX509Data(keyInfo)).getX509SerialNumber());
					certInfo.setSerialNumberInString(UtilXMLDSig.getX509IssuerSerial(
						UtilXMLDSig.getX509Data(keyInfo)).getX509SerialNumber().toString(16));
					certInfo.setSubject("id = " + keyInfo.getId());
					
				}
				
				// init result object -set general certificate data
				resultVerifyInfo = new ResultVerifyInfo(certInfo);
				
				// get signature-properties -object
				Object signatureProperties = UtilXMLDSig.getQualifyingProperties(sigDoc.getSignature(i));
				
				// check verify result code
				if (sigDoc.getStateSignature(i) != null)
				{
					int result = ((Integer)sigDoc.getStateSignature(i)).intValue();
					if(result == 22)
					{
						// Una firma que no se ha podido subir de formato pero es valida se devuelve como valida
						log.writeTrace(20, "La firma no se ha actualizado pero es valida. La devolvemos como SIGNATURE_OK");
						result = 0;
					}
					log.writeTrace(20, "Estado de la firma("+ i + "): " + result);
					resultVerifyInfo.setVerifyResult(Util.translateVerifyResult(result));
					
					// Incorporating XAdES - DataObjectsFormat Section (optional for both managed XAdES signature types 122 and 132)
					List newListDataObjectFormat = xadesExtractor.getDataObjectFormatList(sigDoc.getSignature(i));
					
					if(newListDataObjectFormat != null)
					{
						ResultDataObjectFormatInfo[] dataObjectsFormatResultInfo = new ResultDataObjectFormatInfo[newListDataObjectFormat.size()];	
						for(int k = 0; k < newListDataObjectFormat.size(); k++)
						{
							dataObjectsFormatResultInfo[k] = xadesExtractor.getDataObjectFormat(newListDataObjectFormat.get(k));
						}
						resultVerifyInfo.setDataObjectFormat(dataObjectsFormatResultInfo);
					}
					
				}
				else
				{
					log.writeTrace(20, "Error verificando, estado de la firma("+ i + ") == NULL ");
					resultVerifyInfo.setVerifyResult(0);
				}
				
				if (signatureProperties != null)
				{
					// Incorporating signing time
					XMLGregorianCalendar xmlGregorianCalendar = xadesExtractor.getSigningTime(sigDoc.getSignature(i));
					if (xmlGregorianCalendar != null)
					{
						resultVerifyInfo.setSignDate(xmlGregorianCalendar.toGregorianCalendar().getTime());
					}
					
					// user notices
					String[] userNotices = xadesExtractor.getUserNotices(sigDoc.getSignature(i));
					if (userNotices != null)
					{
						resultVerifyInfo.setUserNotices(userNotices);
					}
					
				}
				// set server responses
				ResultVerifyCertInfo verifyRevocationResponse = (ResultVerifyCertInfo)verifyCertResultList.get(i);
				resultVerifyInfo.setServerRevocationResponse(verifyRevocationResponse);
				nestedLevels[i] = ((SignatureTypeImpl)signatureTypeImpl).getNestedLevel();
				
				if (resultVerifyInfo.getVerifyResult().intValue() == 0)
				{
					resultVerifyInfo.setCaducity(x509Certificate.getNotAfter());
					if(remoteSigStampArray != null && remoteSigStampArray[i] != null && remoteSigStampArray[i].getArray() != null && remoteSigStampArray[i].getArray().length > 0)
					{												
						resultVerifyInfo.setSignatureStamps(remoteSigStampArray[i]);
						Date endOfValidityDate = Util.calculateEndOfValidityDateForSignature(resultVerifyInfo, xadesVersionType, xadesSignatureSubType);
						resultVerifyInfo.setCaducity(endOfValidityDate);
					}
				}				
				if(appendCertificateToResult)
				{
					if (x509Certificate != null)
					{
						resultVerifyInfo.setCert(BASE64Encoder.encode(x509Certificate.getEncoded()));
					}
					else
					{
						log.writeTrace(20, "No se puede incluir un certificado que no se ha encontrado ");
					}
				}
				if (verifyRevocationResponse != null && verifyRevocationResponse.getResultInfo() != null)
				{
					resultVerifyInfo.setResultInfo(((ResultVerifyCertInfo)verifyCertResultList.get(i)).getResultInfo());
				}

			}
			// Si hay error se informa la firma en cuestion y se marca el error general a la salida
			catch (Exception e)
			{
				log.writeTrace(10, "Error validando la firma.");
				log.writeTrace(10, "Error "+ TBSException.getStackTrace(e));
				resultVerifyInfo = new ResultVerifyInfo();
				resultVerifyInfo.setVerifyResult(Util.translateVerifyResult((Integer)sigDoc.getStateSignature(i)));
				resultVerifyInfo.setResultInfo(new ResultInfo(true,
					"XMLCOMPONENT_NRV_EVF",
					Util.getMesssage("XMLCOMPONENT_NRV_EVF") + ": " + e.getMessage()));
				errorFlag = true; 
			}
			
			//Añadimos la informacion extra al certificado y la version Xades
			String subtypeStringDescription = Util.getXAdESSubtypeDescriptionFromXAdESSubtypeIntConstant(xadesSignatureSubType);
			String signatureFormatString = "XADES_1_2_2";
			
			if(10L == xadesVersionType)
			{
				signatureFormatString = "XADES_1_3_2";
			}
			log.writeTrace(20, "Tipo de firma: " + signatureFormatString);
			log.writeTrace(20, "Subtipo de firma: " + subtypeStringDescription);
			// Setting signature format (Xades)
			resultVerifyInfo.setSignatureFormat(signatureFormatString);

			// Setting signature subtype format
			resultVerifyInfo.setSignatureSubtypeFormatForAdESSignatures(subtypeStringDescription);

			newList.add(resultVerifyInfo);
			
		}
		
		int nestedLevel = 0;
		int signerIndex = 1;
		
		// loop over the signatures found
		for (int k = (signatures.size()-1); k >= 0; k--)
		{
			if(k == (signatures.size()-1))
			{
				((ResultVerifyInfo)newList.get(k)).setLevel(signerIndex);
				nestedLevel = nestedLevels[k];
			}
			else
			{
				if(nestedLevels[k] < nestedLevel)
				{
					nestedLevel = nestedLevels[k];
					// increase the signer index
					signerIndex++;
				}
				((ResultVerifyInfo)newList.get(k)).setLevel(signerIndex);
			}
		}
				
		ResultVerifyInfoSet resultInfoSet = new ResultVerifyInfoSet(newList);
		resultInfoSet.setResultInfo(new ResultInfo(errorFlag));
		log.writeTrace(30, "Saliendo de newResultVerifyInfoSet");
		return resultInfoSet;
	}
	
	
	private static ResultVerifyTimeStampInfo verifyRefsOnlyTimeStamp(SignatureType signature, int signerIndex, List timeStampsList, SignedDoc sigDoc, long dataType) throws Exception

	{
		log.writeTrace(30, "Verificando el RefsOnlyTimeStamp");
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();

		// get XAdESExtractor proper instance
		XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(dataType);
		for (int i = 0; i < timeStampsList.size(); i++)
		{
			Object timeStamp = timeStampsList.get(i);

			if (timeStamp != null)
			{
				List includeList = null;
				includeList = xadesExtractor.getTimeStampTypeInclude(timeStamp);
				int includeListSize = includeList.size();

				if ((includeList.isEmpty()) && (dataType == 10L))
				{
					XAdESTimeStampType jaxbObject = (XAdESTimeStampType) ((JAXBElement)timeStamp).getValue();
					result = TimeStampWrapper.verifyRefsOnlyTimeStamp(jaxbObject, sigDoc, signerIndex, true);
				}
				else
				{
					// Check the Includes Id
					if (includeListSize == 2)
					{
						// check if both references are satisfied by the includes
						String completeCerts = xadesExtractor.getCompleteCertificateRefsId(signature);
						String completeCrls = xadesExtractor.getCompleteRevocationRefsTypeId(signature);

						if ((completeCerts == null) || (completeCrls == null))
						{
							log.writeTrace(10, "Error verificando el Timestamp ((RefsOnlyTimeStamp). Alguno de los elementos a verificar no tienen Id. Firma " + signature.getId());
							result.setResultInfo(new ResultInfo(true,
								"XMLCOMPONENT_VXX_INC1",
								Util.getMesssage("XMLCOMPONENT_VXX_INC1") + " Firma " + signature.getId()));
							return result;
						}
						else
						{
							// put the includes's uris in a hash-map
							HashMap uris = new HashMap();
							for (int k = 0; k < includeList.size(); k++)
							{
								String uri = xadesExtractor.getIncludeTypeURI(includeList, k);
								uris.put(uri.substring(1), Boolean.TRUE);
							}
							boolean certsIncluded = uris.get(completeCerts) != null;
							boolean crlsIncluded = uris.get(completeCrls) != null;

							if (!certsIncluded || !crlsIncluded)
							{
								log.writeTrace(10, "No se soportan timestamps (RefsOnlyTimeStamp) sin includes a los elementos CompleteCertificateRefs y CompleteRevocationRefs. Firma " + signerIndex);
								result.setResultInfo(new ResultInfo(true,
									"XMLCOMPONENT_VXX_INC3",
									Util.getMesssage("XMLCOMPONENT_VXX_INC3") + " Firma " + signature.getId()));
								return result;
							}
						}

					}
					else
					{
						log.writeTrace(10, "No se soportan timestamps (RefsOnlyTimeStamp) con un numero de includes distinto de dos (CompleteCertificateRefs y CompleteRevocationRefs). Firma " + signature.getId());
						result.setResultInfo(new ResultInfo(true,
							"XMLCOMPONENT_VXX_INC2",
							Util.getMesssage("XMLCOMPONENT_VXX_INC2") +
							" Firma " + signature.getId()));
						return result;
					}
					
					result = TimeStampWrapper.verifyTimeStampGeneralized(signerIndex, timeStamp, sigDoc, dataType, true);
				}

				if (result.getResultInfo().getError())
				{
					log.writeTrace(10, "Timestamp no valido para la Firma " + signature.getId() + ". " + result.getResultInfo().getMessage());
						return result;
					}
				else
				{
					((SignatureTypeImpl)signature).getTimesInXades().getRefsOnlyTS().add(result.getTimeStampInfo().getTimeStampGenerationDate());
				}
			}
		}
		return result;

	}
	
	/**
	 * Verifies the SigAndRefs-TimeStamps of the signature
	 * @param signature
	 * @param signerIndex
	 * @param timeStampsList
	 * @param sigDoc
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	private static ResultVerifyTimeStampInfo verifySigAndRefsTimeStamp(SignatureType signature, int signerIndex, List timeStampsList, SignedDoc sigDoc, long dataType) throws Exception

	{
		log.writeTrace(30, "Verificando el SigAndRefsTimeStamp");
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();

		// get XAdESExtractor proper instance
		XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(dataType);
		for (int i = 0; i < timeStampsList.size(); i++)
		{
			Object timeStamp = timeStampsList.get(i);

			if (timeStamp != null)
			{
				
				List includeList = null;
				includeList = xadesExtractor.getTimeStampTypeInclude(timeStamp);
				int includeListSize = includeList.size();

				if ((includeList.isEmpty()) && (dataType == 10L))
				{
					XAdESTimeStampType jaxbObject = (XAdESTimeStampType) ((JAXBElement)timeStamp).getValue();
					result = TimeStampWrapper.verifySigAndRefsTimeStamp(jaxbObject, sigDoc, signerIndex, true);
				}
				else
				{

					// Check the Includes Id
					if (includeListSize >= 3)
					{
						// check if all references are satisfied by the includes
						String completeCerts = xadesExtractor.getCompleteCertificateRefsId(signature);
						String completeCrls = xadesExtractor.getCompleteRevocationRefsTypeId(signature);
						String signatureValue = signature.getSignatureValue().getId();
						List timeStampsL = null;
						boolean timeStampsFound = (((timeStampsL = xadesExtractor.getSignatureTimeStampList(signature)) != null) && (!timeStampsL.isEmpty()));
						String timeStampsValue = null;
						if (timeStampsFound)
						{
							timeStampsValue = xadesExtractor.getTimeStampTypeId(timeStampsL.get(0));
						}

						if ((completeCerts == null) || (completeCrls == null) ||
							(signatureValue == null) || (timeStampsFound == true && timeStampsValue == null))
						{
							log.writeTrace(10, "Error verificando el Timestamp ((SigAndRefsTimeStamp). Alguno de los elementos a verificar no tienen Id. Firma " + signature.getId());
							result.setResultInfo(new ResultInfo(true,
								"XMLCOMPONENT_VXX_INC1",
								Util.getMesssage("XMLCOMPONENT_VXX_INC1") + " Firma " + signature.getId()));
							return result;
						}
						else
						{
							// put the includes's uris in a hash-map
							HashMap uris = new HashMap();
							for (int k = 0; k < includeList.size(); k++)
							{
								String uri = xadesExtractor.getIncludeTypeURI(includeList, k);
								uris.put(uri.substring(1), Boolean.TRUE);
							}
							boolean certsIncluded = uris.get(completeCerts) != null;
							boolean crlsIncluded = uris.get(completeCrls) != null;
							boolean signatureValueIncluded = uris.get(signatureValue) != null;
							boolean timeStampIncluded = true;
							if(timeStampsFound)
							{
								timeStampIncluded = uris.get(timeStampsValue) != null;
							}

							if (!certsIncluded || !crlsIncluded || !signatureValueIncluded || !timeStampIncluded)
							{
								log.writeTrace(10, "No se soportan timestamps (SigAndRefsTimeStamp) sin includes a los elementos SignatureValue, CompleteCertificateRefs y CompleteRevocationRefs. Firma " + signature.getId());
								result.setResultInfo(new ResultInfo(true,
									"XMLCOMPONENT_VXX_INC3",
									Util.getMesssage("XMLCOMPONENT_VXX_INC3") + " Firma " + signature.getId()));
								return result;
							}
						}

					}
					else
					{
						log.writeTrace(10, "No se soportan timestamps (SigAndRefsTimeStamp) con un numero de includes menor de tres (SignatureValue, " +
							"SignatureTimeStamps, CompleteCertificateRefs y CompleteRevocationRefs). Firma " + signature.getId());
						result.setResultInfo(new ResultInfo(true,
							"XMLCOMPONENT_VXX_INC2",
							Util.getMesssage("XMLCOMPONENT_VXX_INC2") +
							" Firma " + signature.getId()));
						return result;
					}
					result = TimeStampWrapper.verifyTimeStampGeneralized(signerIndex, timeStamp, sigDoc, dataType, true);
				}

				if (result.getResultInfo().getError())
				{
					log.writeTrace(10, "Timestamp no valido para la firma " + signature.getId() + ". " + result.getResultInfo().getMessage());
						return result;
					}
				else
				{
					((SignatureTypeImpl)signature).getTimesInXades().getSigAndRefsTS().add(result.getTimeStampInfo().getTimeStampGenerationDate());
				}
			}
		}
		return result;

	}
	
	/**
	 * Verifies the present Archive-Timestamps, all at once.
	 * 
	 * @param xadesSignature XAdES signature
	 * @param checkTimeStamp false if the timestamps are not to be checked
	 * @param signerIndex index of concrete signer
	 * @param sigDoc used signature document
	 * @param dataType XAdES version data type
	 * @return result information of the verification
	 */
	private static ResultVerifyTimeStampInfoSet verifyXadesA(SignatureType xadesSignature, boolean checkTimeStamp, int signerIndex, SignedDoc sigDoc, long dataType)
	{
		log.writeTrace(30, "Entrando en verifyXadesA");
		ResultVerifyTimeStampInfoSet result = new ResultVerifyTimeStampInfoSet(new ArrayList());
		result.setResultInfo(new ResultInfo());
		if(checkTimeStamp)
		{
			// check if signature allows XAdES A
			if(XMLComponent.isXAdESAAllowed())
			{
				// check if the signature is of type XAdES-A
				int signatureType;
				if(10L == dataType)
					signatureType = sigDoc.getSignatureSubType132(xadesSignature);
				else
					signatureType = sigDoc.getSignatureSubType122(xadesSignature);
				if (signatureType >= 11)
				{
					try
					{
						// get XAdESExtractor proper instance
						XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(dataType);
						List archiveTimeStampsList = xadesExtractor.getArchiveTimeStampList(xadesSignature);
						if (archiveTimeStampsList == null || archiveTimeStampsList.isEmpty())
						{
							log.writeTrace(10, "No existe timestamp (ArchiveTimeStamp) en la Firma " + xadesSignature.getId());
							// informing that no archive-timestamps have been specified in the document
							result.setResultInfo(new ResultInfo(true,
								"XMLCOMPONENT_VXA_NTS", 
								Util.getMesssage("XMLCOMPONENT_VXA_NTS") + " " + xadesSignature.getId()));
							return result;
						}
						else
						{
							// iterate over the existing archive-timestamps
							for(int q = 0; q < archiveTimeStampsList.size(); q++)
							{
								Object timeStamp = archiveTimeStampsList.get(q);
							if (timeStamp != null)
							{
								ResultVerifyTimeStampInfo timestampResult = new ResultVerifyTimeStampInfo();
								if(10L == dataType)
									timestampResult = XAdESServerVerifier132.verifyArchiveTimeStamp(signerIndex, timeStamp, sigDoc, true);
								else
									timestampResult = XAdESServerVerifier122.verifyArchiveTimeStamp(signerIndex, timeStamp, sigDoc, true);
								// informing that the archive-timestamp is not valid
								if(timestampResult.getResultInfo().getError())
								{
									log.writeTrace(10, "Timestamp (ArchiveTimeStamp) no valido para la Firma " + xadesSignature.getId() + ". " + result.getResultInfo().getMessage());
									result.setResultInfo(timestampResult.getResultInfo());
									return result;
								}
								else
								{
									// store the generation date and the timestamp result
									((SignatureTypeImpl)xadesSignature).getTimesInXades().getArchiveTS().add(timestampResult.getTimeStampInfo().getTimeStampGenerationDate());
										result.getArrayList().add(timestampResult);	
								}
							}
							}
						}
					}
					catch(Exception e)
					{
						log.writeTrace(10, "Error obteniendo el Timestamp (ArchiveTimeStamp)" + signerIndex + ". " + TBSException.getStackTrace(e));
						result.setResultInfo(new ResultInfo(true,
							"XMLCOMPONENT_VXA_TSNV",
							Util.getMesssage("XMLCOMPONENT_VXA_TSNV") + " " + signerIndex + ". " + e.getMessage()));
					}
				}
				else
				{
					log.writeTrace(20, "No encontrados los elementos pertenecientes a Xades A.");
				}
			}
			else
			{
				log.writeTrace(20, "No permitida verificacion de XADES A.");
			}
		}
		else
		{
			log.writeTrace(30, "No se verifica timestamp, no se verifica Xades A.");
		}
		log.writeTrace(30, "Saliendo de verifyXadesA");
		return result;
	}
	
	/**
	 * This method verifies the SignatureTimeStamp in order to check if the xades-bes-epes is valid on timely basis.
	 * @param xadesSignature --> XAdES signature object to check
	 * @param checkTimeStamp --> false if not verify will be made
	 * @param signerIndex --> the number of signer
	 * @param sigDoc --> used signature document
	 * @param dataType --> XAdES version data type
	 * @return
	 */
	private static ResultVerifyTimeStampInfo verifyXadesT(SignatureType xadesSignature, boolean checkTimeStamp, int signerIndex, SignedDoc sigDoc, long dataType)
	{
		log.writeTrace(30, "Entrando en verifyXadesT");
		// init
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		result.setResultInfo(new ResultInfo());
		
		// Check if Xades T signatures are allowed
		if(XMLComponent.isXAdESTAllowed())
		{
			
			// get XAdESExtractor proper instance
			XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(dataType);
			// getting signature timestamp object (if present)
			try
			{
				List signatureTimestampsList = xadesExtractor.getSignatureTimeStampList(xadesSignature);
				Object signatureTimeStamp = null;
				try
				{
					if (signatureTimestampsList != null && signatureTimestampsList.size() > 0)
					signatureTimeStamp = signatureTimestampsList.get(0);
				}	catch(NullPointerException nu) {
					log.writeTrace(20, "Sellos sin cargar en firma: " + xadesSignature.getId());
				}	finally
				{
					if (checkTimeStamp)
					{
						// Check if signatureTimeStamp is null due to non-existent timeStamp or timeStamp not loaded
						if (signatureTimestampsList == null || signatureTimestampsList.size() == 0)
						{
							log.writeTrace(20, "No existe timestamp (SignatureTimeStamp) en la firma " + xadesSignature.getId());
							result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VXT_NTS", Util.getMesssage("XMLCOMPONENT_VXT_NTS") + " " + xadesSignature.getId()));
							return result;
						}
						else
						{
							
							if(dataType == 10L)
							{
								XAdESTimeStampType jaxbObject = (XAdESTimeStampType) ((JAXBElement)signatureTimeStamp).getValue();
								result = TimeStampWrapper.verifySignatureTimeStamp(jaxbObject, sigDoc, signerIndex, true);
							}
							else
							{
								
								// check the includes's Id 
								if (xadesExtractor.getIncludeSize(signatureTimeStamp) == 1)
								{
									String uri = xadesExtractor.getUriInInclude(signatureTimeStamp);

									String signatureValue = xadesSignature.getSignatureValue().getId();
									if ((uri == null) || (signatureValue == null) || !(uri.substring(1).equals(signatureValue)))
									{
										// No se soportan TimeStamps sin include si los identificadores no son legibles
										log.writeTrace(10, "No se soportan timestamps (SignatureTimeStamp) sin Includes explicitos. Firma " + xadesSignature.getId());
										result.setResultInfo(new ResultInfo(true,
											"XMLCOMPONENT_VXT_INC2",
											Util.getMesssage("XMLCOMPONENT_VXT_INC2") + " Firma " + xadesSignature.getId()));
										return result;								
									}
								}
								else
								{
									// only one explicit include is supported
									log.writeTrace(10,"No se soportan timestamps (SignatureTimeStamp) sin Includes explicitos. Firma  " + xadesSignature.getId());
									result.setResultInfo(new ResultInfo(true,
										"XMLCOMPONENT_VXT_INC1",
										Util.getMesssage("XMLCOMPONENT_VXT_INC1") + " " + "Firma " + xadesSignature.getId()));
									return result;								
								}							
								
								result = TimeStampWrapper.verifyTimeStampGeneralized(signerIndex, signatureTimeStamp, sigDoc, dataType, true);
	
								if (result.getResultInfo().getError())
								{
									log.writeTrace(10, "Timestamp (SignatureTimeStamp) no valido para la firma " + xadesSignature.getId() + ". " + result.getResultInfo().getMessage());
									result.setResultInfo(new ResultInfo(true,
										"XMLCOMPONENT_VXT_TSNV",
										Util.getMesssage("XMLCOMPONENT_VXT_TSNV") + " " + xadesSignature.getId() + ". " + result.getResultInfo().getMessage()));
										return result;
								}
							}
						}
					}
					else
					{
						// Aun sin verificar el timestamp, cargamos sus datos en los datos internos de la firma
						if(signatureTimeStamp != null)
						{
							log.writeTrace(20, "No se verifica timestamp, pero se cargara la fecha del sellado.");
							try
							{
								if(dataType == 10L)
								{
									XAdESTimeStampType jaxbObject = (XAdESTimeStampType) ((JAXBElement)signatureTimeStamp).getValue();
									result = TimeStampWrapper.verifySignatureTimeStamp(jaxbObject, sigDoc, signerIndex, false);
								}										
								else
								{
									// El sello IGUAL se puede verificar, para cargar fechas
									result = TimeStampWrapper.verifyTimeStampGeneralized(signerIndex, signatureTimeStamp, sigDoc, dataType, false);
								}
							}
							catch(Exception except)
							{
								log.writeTrace(20, "No se cargara la fecha del sellado.");
							}
						}
					}
					// Rellenamos la fecha de tiempo del sello
					if (result != null && result.getTimeStampInfo() != null)
					{
						((SignatureTypeImpl)xadesSignature).getTimesInXades().setSignatureTS(result.getTimeStampInfo().getTimeStampGenerationDate());
					}
				}
											
			}
			catch(Exception catchedException)
			{
				log.writeTrace(10, "Error obteniendo el Timestamp (SignatureTimeStamp)" + signerIndex + ". " + TBSException.getStackTrace(catchedException));
				result.setResultInfo(new ResultInfo(true, 
					"XMLCOMPONENT_VXT_TSNV",
					"Error obteniendo el Timestamp (SignatureTimeStamp)" + signerIndex + ". " + catchedException.getMessage()));
				return result;
			}
		}
		else
		{
			log.writeTrace(30, "No permitida verificacion de XADES T.");
		}

		log.writeTrace(30, "Saliendo de verifyXadesT");
		return result;
	
	}
	
	/**
	 * This method verifies the SigAndRefsTimeStamp or RefsOnlyTimeStamp in order to check if the xades-x is valid on timely basis.
	 * @param xadesSignature --> XAdES signature object to check
	 * @param checkTimeStamp --> false if not verify will be made
	 * @param signerIndex --> the number of signer
	 * @param sigDoc --> used signature document
	 * @param dataType --> XAdES version data type
	 * @return
	 */
	private static ResultVerifyTimeStampInfo verifyXadesX(SignatureType xadesSignature, boolean checkTimeStamp, int signerIndex, SignedDoc sigDoc, long dataType)
	{
		log.writeTrace(30, "Entrando en verifyXadesX");		
		// init
		ResultVerifyTimeStampInfo result = new ResultVerifyTimeStampInfo();
		result.setResultInfo(new ResultInfo());
		
		if(checkTimeStamp)
		{
			try
			{
				// check if the signature is XAdES-X
				int signatureType;
				if(10L == dataType)
					signatureType = sigDoc.getSignatureSubType132(xadesSignature);
				else
					signatureType = sigDoc.getSignatureSubType122(xadesSignature);
				if (signatureType >= 6)
				{
					
					// get XAdESExtractor proper instance
					XAdESExtractor xadesExtractor = XAdESExtractor.getInstance(dataType);
					List listaSigAndRefs = xadesExtractor.getSigAndRefsTimeStampList(xadesSignature);
					List listaRefsOnlyTimeStamp = xadesExtractor.getRefsOnlyTimeStampList(xadesSignature);

					// verify the timestamps found
					if((listaSigAndRefs != null && !listaSigAndRefs.isEmpty()))
					{
						log.writeTrace(30, "Saliendo de verifyXadesX");
						return verifySigAndRefsTimeStamp(xadesSignature, signerIndex, listaSigAndRefs, sigDoc, dataType);
					}

					else if((listaRefsOnlyTimeStamp != null && !listaRefsOnlyTimeStamp.isEmpty()))
					{
						log.writeTrace(30, "Saliendo de verifyXadesX");
						return verifyRefsOnlyTimeStamp(xadesSignature, signerIndex, listaRefsOnlyTimeStamp, sigDoc, dataType);
					}

					else
					{
						log.writeTrace(20, "No encontrados los elementos pertenecientes a Xades X.");
					}
				}
			}
			catch(Throwable exception) 
			{
				log.writeTrace(10, "Error " + TBSException.getStackTrace(exception));
				result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_VXX_ERR", Util.getMesssage("XMLCOMPONENT_VXX_ERR") + ": " + exception.getMessage()));
				return result;
			}
		}
		else
		{
			log.writeTrace(20, "No se verifica timestamp, no se verifica Xades X.");
		}

		log.writeTrace(30, "Saliendo de verifyXadesX");
		result.setResultInfo(new ResultInfo());
		return result;
	}
	
	
	/**
	 * Returns true if the OCSP Response is valid, verifying the signer of the OCSP response
	 * @param OCSPResponse OCSP response to check
	 * @param signature signature whose time-stamps give the validity period
	 * @param signerIndex number of the OCSP response, used in the log
	 * @return
	 * @throws Exception
	 */
	public static boolean checkOCSPResponse(BasicOCSPResponse OCSPResponse, SignatureType signature, int signerIndex) throws Exception
	{
		X509Certificate certOCSPResponder = null;
		// The responderID is needed to check that the certificate found belongs to the OCSP responder
		ResponderID responderID = OCSPResponse.getResponderID();		
		
		if (OCSPResponse.containsCertificates())
		{
			log.writeTrace(30, "La respuesta OCSP contiene certificados, buscamos el certificado firmante de la respuesta OCSP entre los certificados incluidos");				
			X509Certificate[] arrangedCerts = null;
			X509Certificate[] incCerts = OCSPResponse.getCertificates();
			
			if((arrangedCerts = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.arrangeCertificateChain(incCerts, false)) != null && arrangedCerts.length > 0)
			{
				log.writeTrace(30, "Se ha podido construir la cadena de certificacion del certificado firmante de la respuesta OCSP. Se devuelve el certificado firmante (primero de la cadena)");					
				
				// check that the first certificate of the chain belongs to the ResponderID
				if(responderID.isResponderIdFor(arrangedCerts[0]))
				{					
					certOCSPResponder = arrangedCerts[0];	
				}
				else
				{
					// the certificate does not belong to the responder -> not valid
					log.writeTrace(30, "El certificado incluido en la respuesta no pertenece al responder OCSP." + LogConstants.LS + "O su nombre no coincide con el asunto del certificado de firma o su clave p\u00fablica no coincide con el identificador del responder.");
				}
			}
			else
			{
				log.writeTrace(30, "No se puede contruir una cadena de certificacion a partir de los certs incluidos en la respuesta. Se verifica la respuesta para localizar el certificado firmante entre el conjunto de certificados.");				
				
				certOCSPResponder = OCSPResponse.verify(Util.getProviders());
			}
			
			// The certificate taken from the response is only used if its chain reaches the trusted key store
			if(certOCSPResponder!=null && !CommonCertValidationUtilities.chainsToTrustKS(XMLComponent.getCertInfoEngineIface().getConfidenceKeyStore(), certOCSPResponder, incCerts))
			{
				log.writeTrace(10, "El certificado firmante incluido en la respuesta OCSP no llega al almacen de confianza, no se usa");
				certOCSPResponder = null;
			}
		}
		else
		{
			log.writeTrace(30, "La respuesta OCSP no contiene certificados");			
		}
		
		// If the signer certificate was not found in the response, it is searched in the trusted key store
		if(certOCSPResponder==null)
		{
			certOCSPResponder = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util.Util.findOCSPResponderSignerCertificateInTrustKSForOCSPResponse(XMLComponent.getCertInfoEngineIface().getConfidenceKeyStore(), OCSPResponse, Util.getProviders());
		}
		
		boolean validOCSPResponse; 
		
		if(certOCSPResponder==null)
		{
			// The signer (OCSP responder) certificate has not been found, so the OCSP response cannot be verified.
			validOCSPResponse=false;
			
			log.writeTrace(10, "Certificado firmante de la respuesta OCSP numero: "+ signerIndex +", no encontrado dentro del almacen de confianza, no se puede verificar la respuesta OCSP, se da por invalida");
			
		}
		else
		{
			log.writeTrace(30, "Certificado firmante de la respuesta OCSP numero: "+ signerIndex +", encontrado, se procede a verificar la respuesta OCSP");	
			
			XAdESTimesInfo timesInXades = ((SignatureTypeImpl)signature).getTimesInXades();
			
			// debug
			log.writeTrace(30, "***********************************************************");
			log.writeTrace(30, "****   Mostramos los sellos que existen en la firma   *****");
			log.writeTrace(30, "***********************************************************");
			log.writeTrace(30, "Signing time: " + timesInXades.getSigningTime());
			log.writeTrace(30, "Sello AdES-T: " + timesInXades.getSignatureTS());
			Date dateToCheckFirstExpiry = null;
			if(timesInXades.getSigAndRefsTS() != null && timesInXades.getSigAndRefsTS().size() > 0)
			{
				for(int i=0; i<timesInXades.getSigAndRefsTS().size(); i++)
				{
					log.writeTrace(30, "Sello AdES-X-TYPE-1 (" + i + "): " + timesInXades.getSigAndRefsTS().get(i));
					if(dateToCheckFirstExpiry == null)
					{
						// Tomamos el primer sello encontrado
						dateToCheckFirstExpiry = (Date)timesInXades.getSigAndRefsTS().get(i);
					}
				}
			}
			else
			{
				log.writeTrace(30, "No existen sellos AdES-X-TYPE-1");
			}
			if(timesInXades.getRefsOnlyTS() != null && timesInXades.getRefsOnlyTS().size() > 0)
			{
				for(int i=0; i<timesInXades.getRefsOnlyTS().size(); i++)
				{
					log.writeTrace(30, "Sello AdES-X-TYPE-2 (" + i + "): " + timesInXades.getRefsOnlyTS().get(i));
					if(dateToCheckFirstExpiry == null)
					{
						// Tomamos el primer sello encontrado
						dateToCheckFirstExpiry = (Date)timesInXades.getRefsOnlyTS().get(i);
					}
				}
			}
			else
			{
				log.writeTrace(30, "No existen sellos AdES-X-TYPE-2");
			}
			if(timesInXades.getArchiveTS() != null && timesInXades.getArchiveTS().size() > 0)
			{
				for(int i=0; i<timesInXades.getArchiveTS().size(); i++)
				{
					log.writeTrace(30, "Sello AdES-A (" + i + "): " + timesInXades.getArchiveTS().get(i));
					if(dateToCheckFirstExpiry == null)
					{
						// Tomamos el primer sello encontrado
						dateToCheckFirstExpiry = (Date)timesInXades.getArchiveTS().get(i);
					}
				}
			}
			else
			{
				log.writeTrace(30, "No existen sellos AdES-A");
			}
			
			validOCSPResponse = OCSPResponse.verifyOCSPResponseSignatureAndCheckValidPeriodForAdES(certOCSPResponder, timesInXades.getSignatureTS(), dateToCheckFirstExpiry);
			
			if(validOCSPResponse)
			{
				log.writeTrace(10,"Respuesta OCSP numero: "+ signerIndex +" valida, firma de la respuesta OCSP correcta");
			}
			else
			{
				log.writeTrace(10,"Respuesta OCSP numero: "+ signerIndex +" invalida, firma de la respuesta OCSP incorrecta");			
			}
			
		}
		
		return validOCSPResponse;
	}
	
	
	/**
	 * Verifies a signed XAdES document and builds the verification result, including
	 * the (possibly updated) signature encoded in BASE64.
	 * 
	 * @param request verification request
	 * @param checkCertsStatus whether the certificate status is checked
	 * @return
	 * @throws Exception
	 */
	public ResultVerifyInfoSet verifyXAdES(ParamsVerifyInfo request, boolean checkCertsStatus) throws Exception
	{
		log.writeTrace(20, "Entrando en verifyXAdES");
		
		byte[] headerPIs = XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(null, request);
		
		// Obtenemos los datos de la peticion de verificacion
		ParamsVerifyXAdESInfo paramsVerifyXadesInfo = new ParamsVerifyXAdESInfo(request);

		ResultVerifyInfoSet result = new ResultVerifyInfoSet();

		String xmlString = new String(paramsVerifyXadesInfo.getDataInDEREncoding(), XMLUtil.getEncoding(paramsVerifyXadesInfo.getDataInDEREncoding(), "UTF-8"));
		xmlString = XMLUtil.toWSSecurity(xmlString);
		
		String realEncoding = XMLUtil.getEncoding(xmlString, "UTF-8");
		log.writeTrace(30, "Se utiliza encoding: " + realEncoding);
		
		SAXDigiDocFactory parser = new SAXDigiDocFactory(paramsVerifyXadesInfo.getCheckIntegrity().booleanValue());
		
		SignedDoc sigDoc = parser.readSignedDoc(xmlString.getBytes(realEncoding), paramsVerifyXadesInfo.getDataType().longValue(), paramsVerifyXadesInfo.getOriginallySignedData());
		sigDoc.setEncoding(realEncoding);
		
		
		ResultInfo res = XAdESParamsChecker.checkVerifyParams(paramsVerifyXadesInfo, sigDoc);
		
		if(res.getError())
		{
			result.setResultInfo(res);
			return result;
		}
		
		ResultAddXAdES infoXadesLevels = new ResultAddXAdES(sigDoc, null, null);
		
		// inicializamos el array de sellos
		if(infoXadesLevels.getRemoteSignatureStampInfoSetArray() == null || infoXadesLevels.getRemoteSignatureStampInfoSetArray().length == 0)
		{
			// Inicializamos nuestro array de sellados
			infoXadesLevels.setRemoteSignatureStampInfoSetArray(new RemoteSignatureStampInfoSet[sigDoc.countSignatures()]);
			// Inicializamos nuestro array por firmas
			for(int i = 0; i < infoXadesLevels.getRemoteSignatureStampInfoSetArray().length; i++)
			{
				infoXadesLevels.getRemoteSignatureStampInfoSetArray()[i] = new RemoteSignatureStampInfoSet();
			}
		}
		
		ResultVerifyCertInfoSet resultVerifySignature = verifySignaturesInternal(paramsVerifyXadesInfo, infoXadesLevels, checkCertsStatus);
		
		if(resultVerifySignature.getResultInfo().getError())
		{
			log.writeTrace(10, "Error en la verificacion del XadesServer.");
			result.setResultInfo(resultVerifySignature.getResultInfo());
			return result;
		}
		
		result = newResultVerifyInfoSet(sigDoc, paramsVerifyXadesInfo.getDataType().intValue(), sigDoc.getXadesSubType(), resultVerifySignature, paramsVerifyXadesInfo.getIncludeCerts().booleanValue(), infoXadesLevels.getRemoteSignatureStampInfoSetArray());
		
		String headerPIsStr;
		if(headerPIs.length > 0)
		{
			headerPIsStr = new String(headerPIs, realEncoding);
		}
		else
		{
			headerPIsStr = "<?xml version=\"1.0\" encoding=\"" + realEncoding + "\"?>";
		}
		String newSignature = headerPIsStr + XMLUtil.nodeToStringExactly(sigDoc.getOriginalDocument().getDocumentElement());
		
		log.writeTrace(20, "XAdES verificado: \n" + newSignature);
		
		// save the updated document in BASE64 form
		result.setSignatureUpdatedEncodedInBase64(BASE64Encoder.encode(newSignature.getBytes(realEncoding)));
		
		
		log.writeTrace(20, "Saliendo de verifyXAdES");
		return result;
	}
	
}
