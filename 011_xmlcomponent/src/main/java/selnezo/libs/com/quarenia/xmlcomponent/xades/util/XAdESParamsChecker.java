package selnezo.libs.com.quarenia.xmlcomponent.xades.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.util.UtilXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.ReferenceType;
import selnezo.libs.com.quarenia.xmlcomponent.common.jaxball.xmldsig.SignatureType;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.ParamsChecker;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLConstants;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.DigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.impl.SAXDigiDocFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.SignaturePolicyIdentifierWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESParsedInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESCommitmentInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESDataObjectFormatInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESPolicyInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy.ParamsXAdESPolicyQualifier;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.policy.ParamsXAdESUserNoticeInfo;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData;
import javax.xml.bind.JAXBException;
import org.apache.commons.jxpath.JXPathContext;

public class XAdESParamsChecker {

    private static Log log = UtilLogs.getLog(XAdESParamsChecker.class);
    
	/**
	 * Comprueba los parámetros de firma XAdES sin datos ni firma en stream.
	 * @param objParams Parámetros de firma
	 * @param component Componente XML
	 * @return Parámetros de firma parseados con el resultado de la comprobación
	 * @throws IOException
	 */
	public static ParamsSignXAdESInfo checkXADESSignatureParams (ParamsSignXAdESInfo objParams, XMLComponent component)
    throws IOException {
		
		// There are no data or signed streams here, so only the byte fields of objParams are used.
		ParamsSignXAdESParsedInfo objParsedParams;
		objParsedParams = checkXADESSignatureParams(objParams, null, null, component);
		
		return objParsedParams;
	}
	
	/** 
     * Comprueba que los parámetros solicitados para un servicio de Firma sean coherentes y adecuados para 
     * la aplicación CSP, y cumplimenta un ParamsSignInfo acorde con lo solicitado.
     * 
     * @param objParams Estructura con los parámetros solicitados
     * @return estructura con el resultado de la operación
     */
    @SuppressWarnings("unchecked")
	public static ParamsSignXAdESParsedInfo checkXADESSignatureParams (ParamsSignXAdESInfo objParams, InputStream objBufferedInputStream, InputStream signedDoc, XMLComponent component)
    {
        log.writeTrace(20, "Entrando en checkSignatureParams.");
        
        ParamsSignXAdESParsedInfo objParsedParams = new ParamsSignXAdESParsedInfo();
        objParsedParams.setResultInfo(new ResultInfo(false,"",""));

        // Only dataType 5 and 10 are accepted for signing.
        if (objParams.getDataType().longValue() != 5L &&
        	objParams.getDataType().longValue() != 10L ) {

            objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_FMT", Util.getMesssage("XMLCOMPONENT_CSP_FMT")));
            return objParsedParams;
        }

        try {
            ResultInfo objResultInfoImpl = null;

            // The client-specific check runs first. Any exception it throws is turned into the
            // IMPL error code, not propagated.
            objResultInfoImpl = XMLComponent.getCheckParamsImpl().checkXAdESSignatureParams(objParams, objBufferedInputStream, signedDoc);
            if (objResultInfoImpl.getError() == true) {
                objParsedParams.setResultInfo(objResultInfoImpl);
                return objParsedParams;
            }
        } catch (Exception e) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_IMPL"));
            objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_IMPL", Util.getMesssage("XMLCOMPONENT_CSP_IMPL")));
            return objParsedParams;
        }

        // The core check changes objParams: the subtype, the policy defaults, the commitment flags
        // and the replicated format array. It must therefore run before the copy below, or the
        // parsed params would get the raw values.
        ResultInfo objResultInfo = checkXAdESSignatureParamsCore(objParams, objBufferedInputStream, signedDoc, component);

        if (objResultInfo.getError() == true) {
            objParsedParams.setResultInfo(objResultInfo);
            return objParsedParams;
        }

        // Copia de los parámetros
        try {
            ParamsChecker.copiaParams(objParams, objParsedParams);
        } catch(UnsupportedEncodingException e) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_CNS"));
            objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_CNS", Util.getMesssage("XMLCOMPONENT_CSP_CNS")));
            return objParsedParams;
        }


         
        // Agregamos a los parámetros parseados los parámetros específicos de XAdES
        
        objParsedParams.setExternalURLData(objParams.getExternalURLData());
        objParsedParams.setSignType(objParams.getSignType());
        objParsedParams.setSignSubType(objParams.getSignSubType());
        
        objParsedParams.setXPathsSignatureTargets(objParams.getXPathsSignatureTargets());
        objParsedParams.setPolicyInfo(objParams.getPolicyInfo());
        objParsedParams.setCommitmentInfo(objParams.getCommitmentInfo());
        objParsedParams.setLocationInfo(objParams.getLocationInfo());
        
        objParsedParams.setIncludePolicy(objParams.getIncludePolicy());
        objParsedParams.setIncludeSignerRole(objParams.getIncludeSignerRole());
        objParsedParams.setClaimedRoles(objParams.getClaimedRoles());
        
        // The format array is kept only if its first entry is non-null. Otherwise the parsed
        // params get null.
        if(objParams.getDataObjectFormatInfo()!=null && objParams.getDataObjectFormatInfo().length>0 && objParams.getDataObjectFormatInfo()[0]!=null) 
    		objParsedParams.setDataObjectFormatInfo(objParams.getDataObjectFormatInfo());
    	else 
    		objParsedParams.setDataObjectFormatInfo(null);


		log.writeTrace(30, "Antes de invocar al check dependiente del parser");
		objParsedParams = parseVerifyAndStore(objParsedParams, objBufferedInputStream, signedDoc);
		if (objParsedParams.getResultInfo().getError()) {
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SIG_CPE"));
			return objParsedParams;
		}
		// A successful parse must leave a SignedDoc. A missing one is reported with the same code
		// as a parse error.
		if (objParsedParams.getSignedDoc() == null) {
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SIG_CPE"));
			objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_CPE", Util.getMesssage("XMLCOMPONENT_SIG_CPE")));
			return objParsedParams;
		}

        log.writeTrace(30, "Saliendo de checkSignatureParams.");
        return objParsedParams;
    }
    
    /**
     * Verifica y coherencia de los parámetros
     * de la firma a realizar
     * @param objParams Parámetros de Firma
     * @param objBufferedInputStream Stream para caso de realizar Enveloped con InputStream
     * @param signedDoc Stream para caso de añadir firmas
     * 
     * @return EL resultado de la operación
     */
    private static ResultInfo checkXAdESSignatureParamsCore (ParamsSignXAdESInfo objParams, InputStream objBufferedInputStream, InputStream signedDoc, XMLComponent component)
    {
        ResultInfo objResultInfo = new ResultInfo(false,"","");
        
        // si ha marcado includeEPES, ponemos el subtype correcto
        // (sino, daría error)
        if (objParams.getSignSubType().intValue() == 0) {
       	 if (objParams.getIncludePolicy()) {
	            objParams.setSignSubType(2);
       	 } else {
	            objParams.setSignSubType(1);
       	 }
        }

        // Verificación de la disponibilidad de la operación según el Subtipo XAdES solicitado
        objResultInfo = checkSubTypeAllowed(objParams.getSignSubType());
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }

        // Comprobación básica de coherencia de los parámetros
        objResultInfo =  ParamsChecker.checkSignatureParams(objParams, objBufferedInputStream, signedDoc);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }


        if (objParams.getSignType().intValue()!=2){
	        // Comprobación que no nos mandan de datos un XMLDSIg o un XAdES
	        objResultInfo = checkBytesNotSigned(objParams.getDataInDEREncoding(), objParams.getDataType().longValue(), component);
	        if (objResultInfo.getError() == true) {
	        	return objResultInfo;
	        }
			        
	        // Comprobación que no nos mandan de streamData un XMLDSIg o un XAdES
	        objResultInfo = checkStreamNotSigned(objBufferedInputStream, objParams.getDataType().longValue(), component);
	        if (objResultInfo.getError() == true) {
	        	return objResultInfo;
	        }
        }
        
        // Si hay incompatibilidades lo avisamos aquí
		objResultInfo = checkTypeCompatibility(objParams, objBufferedInputStream, signedDoc);
	    if (objResultInfo.getError() == true) {
	        return objResultInfo;
	    }

        // validaciones según el SubTipo XAdES solicitado
		objResultInfo = checkSubTypeConsistency(objParams);

        if(objResultInfo.getError())
            return objResultInfo;


        if( objParams.getIncludeSignerRole() && (
                objParams.getClaimedRoles()==null ||
        		objParams.getClaimedRoles().length<=0 ||
        		objParams.getClaimedRoles()[0]==null ||
        		objParams.getClaimedRoles()[0].equals("") ) ) {
        	log.writeTrace(10, "se solicita la inclusión de signedRoles para los firmantes, pero no se han añadido.");
        	objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_ICRSC", Util.getMesssage("XMLCOMPONENT_CSP_ICRSC"));
        	return objResultInfo;
        }
        

        // Comprobación de los xPathsSignatureTargets
        objResultInfo = checkXPathsSignatureTargets(objParams, objBufferedInputStream, signedDoc);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }

        // Comprobación los IdsToSign si los hay
        objResultInfo =  checkIdsToSign(objParams, objBufferedInputStream, signedDoc);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }

        // Revisión de la información de Formatos si esta existe
        objResultInfo = checkDataObjectFormatInfo(objParams);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }
        
        // Revisión de la información de Policy si esta existe
        objResultInfo = checkPolicyInfo(objParams);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }

        // Revisión de la información de Compromiso
        objResultInfo = checkCommitmentInfo(objParams);
        if (objResultInfo.getError() == true) {
            return objResultInfo;
        }


        return new ResultInfo(false,"","");
    }      
    
    /**
     * Verifica la coherencia y consistencia de la 
     * información adicional suministrada en la firma
     * @param objParams Parámetros de firma con la información adicional
     * @return EL resultado de la operación
     */
	@SuppressWarnings("unchecked")
	private static ResultInfo checkPolicyInfo(ParamsSignXAdESInfo objParams) {
		log.writeTrace(30, " Verificando policyInfo proporcionada...");
	    ResultInfo objResultInfo = new ResultInfo(false,"","");
        ParamsXAdESPolicyInfo policyInfo = objParams.getPolicyInfo();

        if(policyInfo==null)
        	return objResultInfo;
        
        // An implied policy carries no identifier or hash to fill in, so the remaining checks are
        // skipped.
        if(SignaturePolicyIdentifierWrapper.POLICY_IMPLIED.equals(policyInfo.getPolicyIdentifier()))
        	return objResultInfo;
        
		// An empty policy identifier defaults to the policy URI.
		if(policyInfo.getPolicyIdentifier()==null || "".equals(policyInfo.getPolicyIdentifier())) 
			policyInfo.setPolicyIdentifier(policyInfo.getPolicyURI());

		// When no algorithm is given, the precomputed policy hash defaults to the XMLDSig SHA-1
		// URI.
		if(policyInfo.getPrecalculatedPolicyHashAlgorithm()==null)
			policyInfo.setPrecalculatedPolicyHashAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		
		for (ParamsXAdESPolicyQualifier paramsPolicyQualifier:(List<ParamsXAdESPolicyQualifier>) policyInfo.getSigPolicyQualifiers()) {
			if(paramsPolicyQualifier instanceof ParamsXAdESUserNoticeInfo) {
				ParamsXAdESUserNoticeInfo paramsUserNoticeInfo = (ParamsXAdESUserNoticeInfo) paramsPolicyQualifier;
				// A user notice that lists notice numbers must also name the organization they
				// belong to.
				if(paramsUserNoticeInfo.getNoticeNumbers()!=null
						&& !paramsUserNoticeInfo.getNoticeNumbers().isEmpty()) {
					String organization = paramsUserNoticeInfo.getOrganization();
					if (organization==null || "".equals(organization) ) {
		    			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_SPUN"));
		    			objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_SPUN", Util.getMesssage("XMLCOMPONENT_CSP_SPUN"));
		    			return objResultInfo;
		    		}
				}
			}
		}
		
        return objResultInfo;
	}
    
	/**
	 * Verifica la coherencia y consistencia de la 
	 * información adicional de compromiso adquirido con la firma
	 * @param objParams Parámetros de la firma que contienen la información
	 * @return EL resultado de la operación
	 */
	private static ResultInfo checkCommitmentInfo(ParamsSignXAdESInfo objParams) {
		log.writeTrace(30, " Entrando en checkCommitmentInfo.");
	    ResultInfo objResultInfo = new ResultInfo(false,"","");
	    
	    ParamsXAdESCommitmentInfo[] commitments = objParams.getCommitmentInfo();
	    
	    // An empty commitment array is normalised to null, so later steps only need to test for
	    // null.
	    if(commitments==null || commitments.length==0) {
	    	// Sin compromisos: se deja la información de compromiso a null
	    	objParams.setCommitmentInfo(null);
	    	return objResultInfo;
	    }
	    
	    // countReferences reads getIdsToSign() for signType 2. It relies on checkIdsToSign having
	    // already rejected a null or empty list, which is why this check runs after checkIdsToSign
	    // in the core sequence.
	    int nReferences = countReferences(objParams);
	    
	    for (ParamsXAdESCommitmentInfo paramsCommitment : commitments) {
	    	String selectedCommitmentTypeId = paramsCommitment.getSelectedCommitmentTypeId();
	    	if(selectedCommitmentTypeId==null || "".equals(selectedCommitmentTypeId)) {
	    		log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_CII"));
				objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_CII", Util.getMesssage("XMLCOMPONENT_CSP_CII"));
				return objResultInfo;
	    		
	    	}
		    // When the commitment does not cover all objects, the caller must give one flag per
		    // reference, in reference order.
		    if(!paramsCommitment.getAllSignedDataObjects()) {
		    	boolean[] includeObjectReference = paramsCommitment.getIncludeObjectReference();
		    	if(includeObjectReference==null) {
		    		log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_CIR")+": Null");
					objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_CIR", Util.getMesssage("XMLCOMPONENT_CSP_CIR"));
					return objResultInfo;
		    	}else if(includeObjectReference.length!=nReferences){
		    		log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_CIR")+": Numero de referencias");
					objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_CIR", Util.getMesssage("XMLCOMPONENT_CSP_CIR"));
					return objResultInfo;
		    	} else {
		    		// If every flag is true, the commitment is rewritten as covering all signed
		    		// data objects. For example, with 3 references, {true,true,true} becomes
		    		// allSignedDataObjects, while {true,false,true} is kept as given.
		    		boolean bAllObjectsReference = true;
		    		for (boolean includeReference:includeObjectReference) {
		    			bAllObjectsReference = includeReference && bAllObjectsReference;
		    		}
		    		
		    		if(bAllObjectsReference) {
		    			log.writeTrace(30, "El compromiso hace referencia a todos los objectos. Se cambia a AllSignedDataObject");
		    			paramsCommitment.setAllSignedDataObjects(true);
		    		}
		    	}
		    }
	    }
	    
	    log.writeTrace(30, " Saliendo de checkCommitmentInfo.");
	    return objResultInfo;
	}
    
	/**
	 * Verifica la coherencia y consistencia de la 
	 * información adicional de los formatos válidos para una 
	 * firma
	 * @param objParams Parámetros de Firma con la información adicional
	 * @return EL resultado de la operación
	 */
	private static ResultInfo checkDataObjectFormatInfo(ParamsSignXAdESInfo objParams) {
		log.writeTrace(30, " Verificando dataObjectFormatsProporcionados...");
	    ResultInfo objResultInfo = new ResultInfo(false,"","");
	    
	    
	    // An empty format array is normalised to null in the same way.
	    if(objParams.getDataObjectFormatInfo()==null || objParams.getDataObjectFormatInfo().length==0) {
	    	// Sin formatos: se deja la información de formatos a null
	    	objParams.setDataObjectFormatInfo(null);
	    	return objResultInfo;
	    }
	    
	    int nReferences = countReferences(objParams);
	    
	    ParamsXAdESDataObjectFormatInfo[] dataObjectFormatProporcionados = objParams.getDataObjectFormatInfo();
	    // A single format is applied to every reference. For example, 1 format and 3 references
	    // give an array of 3 slots that all hold the same instance, so a change to one slot shows
	    // in all of them. Any other count must equal the number of references exactly.
	    if(dataObjectFormatProporcionados.length==1)
	    	objParams.setDataObjectFormatInfo(replicateFormatInfo(dataObjectFormatProporcionados[0], nReferences));
	    else if( dataObjectFormatProporcionados.length!=nReferences) {
	        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_DOFN_NPFD"));
	        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_DOFN_NPFD", Util.getMesssage("XMLCOMPONENT_DOFN_NPFD"));
	        return objResultInfo;
	    }
	    
	    dataObjectFormatProporcionados = objParams.getDataObjectFormatInfo();
	   
	    int i=0;
	    for (i=0; i<dataObjectFormatProporcionados.length; i++) {
	    	ParamsXAdESDataObjectFormatInfo paramsDataObjectFormatInfo = dataObjectFormatProporcionados[i];
	    	
	    	// Null entries pass isFormatInfoSet, so only non-null entries with no description, no
	    	// MIME type and no OID cause a failure here.
	    	if( isFormatInfoSet(paramsDataObjectFormatInfo) ==false) {
	    		
	    		log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_DOFF_NPFD"));
	            objResultInfo = new ResultInfo(true, "XMLCOMPONENT_DOFF_NPFD", Util.getMesssage("XMLCOMPONENT_DOFF_NPFD"));
	            return objResultInfo;
	    	}
	    }
	    
	    return objResultInfo;
	}
	

	/**
	 * Devuelve el número de referencias realizadas (Numero de datas a firmar y por tanto, de referencias) 
	 * @param objParams Parámetros de la firma con información del numero de datas a firmar
	 * @return EL número de referencias realizadas
	 */
	private static int countReferences(ParamsSignXAdESInfo objParams) {
		// This is the number of data references the signature will carry. Every branch that is not
		// listed below keeps the default of 1.
		int ndatas = 1;
	    
	    // Adding a sequential signature to an already signed document always counts as a single
	    // reference, whatever the sign type.
	    if(objParams.getSignedDataInDEREncoding()!=null && objParams.getSequential()) {
	    	ndatas = 1;
	    }else if(objParams.getSignType().intValue()==3){
	    	// For signType 3, external URLs take precedence over referenceToSign. If both are
	    	// null, the count stays at 1.
	    	if(objParams.getExternalURLData()!=null) // Firmas de datas detached de ExternalURL
	    		ndatas = objParams.getExternalURLData().size();
	    	else if( objParams.getReferenceToSign()!=null)
	    		ndatas = objParams.getReferenceToSign().length;
	  
	    }else if(objParams.getSignType().intValue()==2) {
	    	ndatas = objParams.getIdsToSign().length;
	    	
	    }else if(objParams.getSignType().intValue()==0){
	    	ndatas = 1;
	    	
	    }else if(objParams.getSignType().intValue()==1){
	    	ndatas = 1;
	    }
		return ndatas;
	}
	
	/**
	 * Indica si un formato de firma tiene información configurada
	 * @param paramsDataObjectFormatInfo Parámetros del formato de Firma con la información
	 * @return true si es null o tiene descripción, tipo MIME u OID
	 */
	private static boolean isFormatInfoSet(ParamsXAdESDataObjectFormatInfo paramsDataObjectFormatInfo) {
		if(paramsDataObjectFormatInfo == null)
			return true;
		
		boolean bFormatInfoSet = false;
		
		if (paramsDataObjectFormatInfo.getDataObjectFormatDescription() != null
				&& !"".equals(paramsDataObjectFormatInfo.getDataObjectFormatDescription())
				)
			bFormatInfoSet = true;
		
		if (paramsDataObjectFormatInfo.getDataObjectFormatMimeType() != null
				&& !"".equals(paramsDataObjectFormatInfo.getDataObjectFormatMimeType())
				)
			bFormatInfoSet = true;
		
		if (paramsDataObjectFormatInfo.getDataObjectFormatOID() != null
				&& !"".equals(paramsDataObjectFormatInfo.getDataObjectFormatOID()) 
				)
			bFormatInfoSet = true;
		
		return bFormatInfoSet;
	}
	
	/**
	 * Replica un formato de firma tantas veces como indique el parametro ndatas
	 * @param formatToReplicate Formato de firma a replicar
	 * @param ndatas Numero de replicas que hacer
	 * @return Nuevo array de formatos con las replicas realizadas
	 */
	private static ParamsXAdESDataObjectFormatInfo[] replicateFormatInfo (ParamsXAdESDataObjectFormatInfo formatToReplicate, int ndatas) {

		ParamsXAdESDataObjectFormatInfo[] formatsGenerados = null;
		formatsGenerados = new ParamsXAdESDataObjectFormatInfo[ndatas];
		for (int i=0; i<ndatas; i++)
			formatsGenerados[i] = formatToReplicate;
		return formatsGenerados;
	}
	
	/**
	 * Comprueba que los identificadores a firmar, si los hay son 
	 * coherentes con el tipo de datas a firmar
	 * @param objParams Parámetros de la Firma con información de los Identificadores
	 * @param objBufferedInputStream Input Stream que se utiliza para la lectura en caso de firmas detached enveloped
	 * @param signedDoc Docuemento ya firmado con el que añadir una firma
	 * @return EL resultado de la operación
	 */
    private static ResultInfo checkIdsToSign (ParamsSignXAdESInfo objParams, InputStream objBufferedInputStream, InputStream signedDoc)
    {
        ResultInfo objResultInfo = new ResultInfo(false,"","");

        log.writeTrace(30, " Verificando IDs proporcionados...");


        // IDs to sign are accepted only when fresh data is given (bytes or stream) and no signed
        // document is given. When adding to a signed document, IDs are rejected unless signType is
        // 2.
        if(((objParams.getDataInDEREncoding()!=null && objParams.getDataInDEREncoding().length>0) || objBufferedInputStream!=null) &&
          ((objParams.getSignedDataInDEREncoding()==null || objParams.getSignedDataInDEREncoding().length<=0) && signedDoc==null) ) {
        	// XML sin firmar: se admiten IDs a firmar
        }else {
        	log.writeTrace(30, "Nos han proporcionado un XADES firmado para la adicion de firmas.");
	        if(objParams.getIdsToSign()!=null && objParams.getIdsToSign().length>0 && (objParams.getSignType().intValue()!=2)) {
	
		        log.writeTrace(10, 
		        		"Nos han proporcionado IDs a firmar y no se van a utilizar para nada. "+
		        		LogConstants.LS +
		        		"Ya que estos se utilizan para firmar partes de un XML sin formato de firma, es decir proporcionado en el campo 'data' del params solamente."
		        		);
		
		        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_IDsDATA", Util.getMesssage("XMLCOMPONENT_CSP_IDsDATA"));
		        return objResultInfo;
	        }
        }


        if(objParams.getSignType().intValue()==2) {
	    	if(objParams.getIdsToSign()==null || objParams.getIdsToSign().length==0) {
		        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NPFD"));
		        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_NPFD", Util.getMesssage("XMLCOMPONENT_CSP_NPFD"));
		        return objResultInfo;
	        }else {
	        	for(int i=0; i<objParams.getIdsToSign().length; i++) {
	        		if(objParams.getIdsToSign()[i]==null || objParams.getIdsToSign()[i].equals("")) {
				        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NEFN"));
				        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_NEFN", Util.getMesssage("XMLCOMPONENT_CSP_NEFN"));
				        return objResultInfo;
	        		}
	        	}
	        }
        }


        if(objParams.getSignType().intValue()==0) {
        	log.writeTrace(30, "ATACHED ENVELOPED");
	        // For signType 0, an IDs array is tolerated only if it has exactly one entry and that
	        // entry is null or empty. Any other non-null array is rejected.
	        if( objParams.getIdsToSign()!=null && objParams.getIdsToSign().length!=1) {
		        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_SAUI"));
		        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_SAUI", Util.getMesssage("XMLCOMPONENT_CSP_SAUI"));
		        return objResultInfo;
	        } else if (objParams.getIdsToSign() != null && objParams.getIdsToSign().length==1 &&
	        		objParams.getIdsToSign()[0]!=null && !objParams.getIdsToSign()[0].equals("")) {
	        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_SAUI"));
		        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_SAUI", Util.getMesssage("XMLCOMPONENT_CSP_SAUI"));
		        return objResultInfo;
	        }
        }


        if(objParams.getIdsToSign() != null && objParams.getIdsToSign().length > 0){
	        // Ahora chequeamos que los IDs a firmar no se repitan
	        for (int i=0;i<objParams.getIdsToSign().length;i++){
	            for (int x=0;x<objParams.getIdsToSign().length;x++){
	                // Each pair is compared in both orders. Two null entries also count as a
	                // repeat. The cost is quadratic in the number of IDs.
	                if((i != x) && (objParams.getIdsToSign()[x]!=null && objParams.getIdsToSign()[x].equals(objParams.getIdsToSign()[i])) ||
	                   ((i != x) && (objParams.getIdsToSign()[x]==null && objParams.getIdsToSign()[i]==null)) ) {
	
	                    log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NPIdR"));
	                    objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_NPIdR", Util.getMesssage("XMLCOMPONENT_CSP_NPIdR"));
	                    return objResultInfo;
	                }
	            }
	        }
        }



        return new ResultInfo(false,"","");

    }
            
    /**
     * Comprueba que los XPaths a firmar si los hay son 
     * coherentes con los datas a firmar
     * @param objParams Parámetros de la Firma con información de los XPath a firmar
     * @param objBufferedInputStream Input Stream que se utiliza para la lectura en caso de firmas detached enveloped
     * @param signedDoc Docuemento ya firmado con el que añadir una firma
     * @return EL resultado de la operación
     */
    private static ResultInfo checkXPathsSignatureTargets(ParamsSignXAdESInfo objParams, InputStream objBufferedInputStream, InputStream signedDoc)
    {
        ResultInfo objResultInfo = new ResultInfo(false,"","");
        log.writeTrace(30, " Verificando destinos de firmas xPaths...");


        // XPath targets are refused for signType 1 and signType 3, where there is no host document
        // to place the signature in.
        if(objParams.getSignType().intValue()==1 && objParams.getXPathsSignatureTargets()!=null && objParams.getXPathsSignatureTargets().length>0){
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_AtEIngXP"));
            objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_AtEIngXP", Util.getMesssage("XMLCOMPONENT_CSP_AtEIngXP"));
            return objResultInfo;
        }

        if(objParams.getSignType().intValue()==3 && objParams.getXPathsSignatureTargets()!=null && objParams.getXPathsSignatureTargets().length>0){
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_DetExtXP"));
            objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_DetExtXP", Util.getMesssage("XMLCOMPONENT_CSP_DetExtXP"));
            return objResultInfo;
        }

        // For non-sequential signType 0 or 2, there must be one XPath per signing certificate.
        // When no certificates are listed, there must be exactly one XPath. For example, 2
        // certificates need 2 XPaths, and 0 certificates need 1. A null XPath array is always
        // rejected here.
        if( objParams.getSequential()==false && ( 
        		objParams.getSignType().intValue()==0 ||
        		objParams.getSignType().intValue()==2) ) {
        	int i = 0;
        	if(objParams.getSignatureCertificates()!=null)
        		i = objParams.getSignatureCertificates().length;
        	
        	
        	if(objParams.getXPathsSignatureTargets() == null ||
        		(objParams.getXPathsSignatureTargets().length!= i && !(objParams.getXPathsSignatureTargets().length==1 && i==0))) {
	            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_FPINCOMP"));
	            objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_FPINCOMP", Util.getMesssage("XMLCOMPONENT_CSP_FPINCOMP"));
	            return objResultInfo;
        	}
        }

        if((objBufferedInputStream!=null || (objParams.getDataInDEREncoding()!=null && objParams.getDataInDEREncoding().length>0)) &&
        	// Comprobamos que no se nos ha aportado un XML ya firmado
        	((objParams.getSignedDataInDEREncoding()==null || objParams.getSignedDataInDEREncoding().length<=0) && signedDoc==null)) {
        	
            log.writeTrace(30, "Nos han proporcionado un XML para la creacion de firmas.");
            // A sequential signature on fresh, unsigned data of signType 0 or 2 needs exactly one
            // non-null XPath to place the first signature.
            if(objParams.getSequential()==true && 
            		objParams.getSignType().intValue()!=3 &&
            		(objParams.getSignType().intValue()!= 1 ) &&
            		(objParams.getXPathsSignatureTargets() == null || objParams.getXPathsSignatureTargets().length!=1 || objParams.getXPathsSignatureTargets()[0]==null )
            		){
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_FS1XP"));
                objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_FS1XP", Util.getMesssage("XMLCOMPONENT_CSP_FS1XP"));
                return objResultInfo;
            }
        }

        if(objParams.getXPathsSignatureTargets() != null && objParams.getXPathsSignatureTargets().length>0){
	        // Ahora chequeamos que los XPaths destino no apunten a una Signature
			for(int i=0; i<objParams.getXPathsSignatureTargets().length; i++){
			    // This is a plain substring test. Any target whose text contains "Signature"
			    // anywhere is rejected.
			    if(objParams.getXPathsSignatureTargets()[i] != null && objParams.getXPathsSignatureTargets()[i].indexOf("Signature")>=0){
			        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_DSNS"));
			        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_DSNS", Util.getMesssage("XMLCOMPONENT_CSP_DSNS"));
			        return objResultInfo;
				}
			}
        }


        return new ResultInfo(false,"","");

    }
         

    /**
     * Parsea el datas, y lo analiza para realizar los cheques necesarios
     * de datas
	 * @param objParams Parámetros de la firma que se va a generar (Se utilizan para realizar cheques con el datas a firmar) 
	 * @param objBufferedInputStream Buffer con los datas sin firma
	 * @param signedDoc Buffer con los datas firmados a los que se va añadir una firma 
	 * @return Estructura con los resultados de la operación y en caso de que haya ido bien, incluye el doc generado a partir del datas . 
	 */
	private static ParamsSignXAdESParsedInfo parseVerifyAndStore (ParamsSignXAdESParsedInfo objParams, InputStream objBufferedInputStream, InputStream signedDoc)
	{
		ParamsSignXAdESParsedInfo objParsedParams = objParams;
		log.writeTrace(20, "Entrando en parseVerifyAndStore");
		SignedDoc signedDocument = null;
		String encoding;
		boolean sequential;


		if(objBufferedInputStream == null &&
				signedDoc == null	){
			log.writeTrace(30, "Son los dos nulos");
		}

		// Generar un SignedDoc vacío
		try	{
			// An empty container is built up front for the fresh-data path. The signed-document
			// path replaces it with the one the factory reads.
			signedDocument = new SignedDoc ("DIGIDOC-XML", "1.3", 1, objParams.getDataType());
		} catch (DigiDocException e) {
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SIG_EPXGSD")+": "+TBSException.getStackTrace(e));
			objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_EPXGSD", Util.getMesssage("XMLCOMPONENT_SIG_EPXGSD")));
			return objParsedParams;
		}


		// Obtenemos el encoding de los datas
		if(objBufferedInputStream != null) {
			log.writeTrace(30, "Encoding 1");
			encoding = XMLUtil.getEncoding(objBufferedInputStream, "UTF-8");
		}else if(signedDoc != null){
			log.writeTrace(30, "Encoding 2");
			encoding = XMLUtil.getEncoding(signedDoc, "UTF-8");
		}else
			encoding = XMLUtil.getEncoding(objParams.getDataInDEREncoding(), "UTF-8");
		
		signedDocument.setEncoding(encoding);
		DocumentBuilder docBuilder = null;


		// Ahora analizamos los objBufferedInputStream o el signedDoc
		try	{
			docBuilder = XMLUtil.getDOMParser();
		} catch (ParserConfigurationException e) {
			objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_NGD", Util.getMesssage("XMLCOMPONENT_PVS_NGD")));
			log.writeTrace(10, "No se ha podido generar el DocumentBuilder xml: " + TBSException.getStackTrace(e));
			return objParsedParams;
		}
		
		// No signed input, either as a stream or as bytes, means a new signature over the given
		// data. Otherwise the existing signed document is loaded so signatures can be added to it.
		if (signedDoc == null && (objParams.getSignedDataInDEREncoding()==null || objParams.getSignedDataInDEREncoding().length<=0))
		{
			
			// Si el objBufferedInputStream me lo pasan en DER, lo cargo para verificar después
			if (objBufferedInputStream!=null || (objParams.getDataInDEREncoding()!=null && objParams.getDataInDEREncoding().length>0) || ((ParamsSignXAdESInfo)objParams).getExternalURLData()!=null || objParams.getUseDigestValue() ) {
				try	{
					if(objBufferedInputStream!=null) {
						// The same stream was already read by checkStreamNotSigned and by the
						// encoding detection, so it is rewound before parsing. This needs a stream
						// that supports mark/reset. If reset throws, the catch below treats the
						// data as binary.
						objBufferedInputStream.reset();
						signedDocument.setOriginalDocument(XMLUtil.doInputSourceParse(docBuilder, objBufferedInputStream, encoding));
						// Rewound again after parsing so that later steps that read the data
						// stream start from the first byte.
						objBufferedInputStream.reset();
					}else {
						if(objParams.getDataInDEREncoding()!=null)
							signedDocument.setOriginalDocument(XMLUtil.doInputSourceParse(docBuilder, new ByteArrayInputStream(objParams.getDataInDEREncoding()), encoding));						
					}


				} catch (Exception e) {
					// Only a parser failure with exactly this message becomes the empty-data
					// error. Any other failure treats the data as binary content rather than XML.
					// In both cases the original document ends up null.
					if (e.getMessage().equals("Premature end of file."))
					{
						log.writeTrace(30, Util.getMesssage("XMLCOMPONENT_PVS_ESD"));
						objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_ESD", Util.getMesssage("XMLCOMPONENT_PVS_ESD")));
					}
					else
					{	// Si no es XML, se tratan como datos binarios
						signedDocument.setDocumentAsBinaryData(objParams.getDataInDEREncoding());
					}
					signedDocument.setOriginalDocument(null);
				}
				
	
				// Generar datafiles
				ResultSignInfo objResultSignInfo = null;
				try {
					signedDocument.setEncoding(encoding);
					objResultSignInfo = signedDocument.generateDataFiles(objParams, docBuilder);
				} catch (TransformerException e) {
					log.writeTrace(10, "Error de generando DFs: " + TBSException.getStackTrace(e));
					objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EGDF", Util.getMesssage("XMLCOMPONENT_PVS_EGDF")));
					return objParsedParams;
				} catch (IOException e) {
					log.writeTrace(10, "Error de generando DFs: " + TBSException.getStackTrace(e));
					objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EGDF", Util.getMesssage("XMLCOMPONENT_PVS_EGDF")));
					return objParsedParams;
				} catch (SAXException e) {
					log.writeTrace(10, "Error de generando DFs: " + TBSException.getStackTrace(e));
					objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EGDF", Util.getMesssage("XMLCOMPONENT_PVS_EGDF")));
					return objParsedParams;
				} catch (DigiDocException e) {
					log.writeTrace(10, "Error de generando DFs: " + TBSException.getStackTrace(e));
					objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EGDF", Util.getMesssage("XMLCOMPONENT_PVS_EGDF")));
					return objParsedParams;
				} 
		        // objResultSignInfo is non-null here, because every exception from
		        // generateDataFiles returns early.
		        if (objResultSignInfo.getResultInfo().getError()) {
		            objParsedParams.setResultInfo(objResultSignInfo.getResultInfo());
					return objParsedParams;
		        }
			}
		} else
		{
			sequential = objParams.getSequential();
			// Cargar el signedDoc para añadir mas firmas
			try	{
				// Preparar la factoria para parsear según si es secuencial
				DigiDocFactory objDigiDocFactory = new SAXDigiDocFactory(sequential);
				String digestAlgorithmNameSpace = XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId(objParams.getDigestAlgorithm());

				if (signedDoc!=null) {
					// Cargar el signedDoc para añadir mas firmas
					log.writeTrace(10, "Antes de readSignedDoc");
					signedDocument = objDigiDocFactory.readSignedDoc (
							null,
							digestAlgorithmNameSpace,
							signedDoc,
							objParams.getDataType().longValue()
						);
				} else {
					signedDocument = objDigiDocFactory.readSignedDoc (
							objParams.getSignedDataInDEREncoding(),
							digestAlgorithmNameSpace,
							objParams.getDataType().longValue()
						);
				}
				
			} catch (JAXBException e) {
				log.writeTrace(10, "Error Parseando XADES, Generando un SignedDoc: " + TBSException.getStackTrace(e));
				objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EPXGSD", Util.getMesssage("XMLCOMPONENT_PVS_EPXGSD")));
				return objParsedParams;
			} catch (DigiDocException e) {
				log.writeTrace(10, "Error Parseando XADES, Generando un SignedDoc: " + TBSException.getStackTrace(e));
				objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_EPXGSD", Util.getMesssage("XMLCOMPONENT_PVS_EPXGSD")));
				return objParsedParams;
			}
			
			// Si me piden añadir firmas, me aseguro de que el
			// XAdES tiene al menos una firma
			objParsedParams = checkSignedDocSignatures(objParsedParams, signedDocument);
			if(objParsedParams.getResultInfo().getError())
				return objParsedParams;

			// A sequential signature of subtype 11 is refused if any existing signature is already
			// 11. The subtype of each existing signature is read with the 1.3.2 reader when
			// dataType is 10, and with the 1.2.2 reader otherwise.
			if(objParams.getSequential() && objParams.getSignSubType().intValue()==11){
				/* Si me piden añadir una firma secuencial de subtipo AA, no se permite
				 * si alguna de las firmas existentes ya es AA
				 */
				for(int i=0; i<signedDocument.countSignatures(); i++) {
					SignatureType aSignatureToCompare = signedDocument.getSignature(i);
					int signatureSubTypeCompare  = 0;
					if(objParams.getDataType().longValue()==10L)
						signatureSubTypeCompare = signedDocument.getSignatureSubType132(aSignatureToCompare);
					else
						signatureSubTypeCompare = signedDocument.getSignatureSubType122(aSignatureToCompare);
					
					if(signatureSubTypeCompare==11){
						log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_NSAA")+", ya que implicaría modificar las firmas anteriores.");
						objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_NSAA", Util.getMesssage("XMLCOMPONENT_PVS_NSAA")));
						return objParsedParams;
					}
					
				}
				
			}
		}   


		log.writeTrace(30, "SignedDoc analizado y verificado");
		objParsedParams.setSignedDoc(signedDocument);


		// Si hay XPATHS, aqui los buscamos
		if(objParams.getXPathsSignatureTargets() != null && objParams.getXPathsSignatureTargets().length!=0){
			log.writeTrace(30, "pasamos a verificar los XPATHs sobre el XML parseado");
			// This array is aligned by index with the XPath targets. Slot i holds the node that
			// XPath i resolved to.
			Node nodoXAdes[] = new Node[objParams.getXPathsSignatureTargets().length];

			for(int i=0; i<objParams.getXPathsSignatureTargets().length; i++){
				if(objParams.getXPathsSignatureTargets()[i] != null && !objParams.getXPathsSignatureTargets()[i].equals("")) {
					// Cargamos los XPATHS para buscar la parte del XML a firmar.
					try {
						// The XPath is evaluated with JXPath against the original DOM. A miss or
						// any evaluation error gives the same "node not found" result.
						JXPathContext nodoRaiz = JXPathContext.newContext(signedDocument.getOriginalDocument());
						Node nodoLocalizado = (Node) nodoRaiz.getPointer( objParams.getXPathsSignatureTargets()[i] ).getNode();

						if (nodoLocalizado != null) {
							log.writeTrace(30, "XPath encontrado ...");
							nodoXAdes[i] = nodoLocalizado;
						}
						else {
							log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_PNE"));
							objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_PNE", Util.getMesssage("XMLCOMPONENT_PVS_PNE")));
							return objParsedParams;
						}
					}
					catch (Exception e) {
						log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_PNE"));
						objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_PNE", Util.getMesssage("XMLCOMPONENT_PVS_PNE")));
						return objParsedParams;
					}
				}
				else{
					// XPath vacío: se toma el primer elemento del documento original
					Node nodo = signedDocument.getOriginalDocument().getFirstChild();
					log.writeTrace(20, "Verificamos el primer nodo:" + nodo.toString());
					while(nodo.getNodeType() != Node.ELEMENT_NODE){
						if((nodo=nodo.getNextSibling()) == null){
							log.writeTrace(20, "Siguiente hermano nulo");
						}
						else{
							log.writeTrace(20, "Siguiente hermano: " + nodo.toString());
						}
					}
					log.writeTrace(20, "Tipo del nodo elegido" + nodo.getNodeType() );
					nodoXAdes[i] = nodo;
					log.writeTrace(20, "la firma sea el ultimo elemento del documento");
				}
			}
			// This replaces any insertion node that checkSignedDocSignatures set, because the
			// XPath targets take precedence.
			objParsedParams.setParentNodeToInsert(nodoXAdes);
			log.writeTrace(30, "Saliendo de parseVerifyAndStore");
			return objParsedParams;

		}


		log.writeTrace(30, "Saliendo de parseVerifyAndStore");
		return objParsedParams;
	}
	
	/**
	 * Realiza cheques con las firmas del documento parseado en base a la petición de los parámetros de firma.
	 * del documento que se quiere firmar
	 * @param objParsedParams	Objeto con los resultados Parseados del datas y sus parametros
	 * @param signedDocument	Representación del datas ya en objetos SignedDoc.
	 * @return Objeto con el resultado final resultante de la comprobación
	 */
	private static ParamsSignXAdESParsedInfo checkSignedDocSignatures(ParamsSignXAdESParsedInfo objParsedParams, SignedDoc signedDocument) {
		
		// Si me piden añadir firmas, me aseguro de que el
		// XAdES tiene al menos una firma
		if(signedDocument.countSignatures()<=0) {
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_NS"));
			objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_NS", Util.getMesssage("XMLCOMPONENT_PVS_NS")));
			return objParsedParams;
		}else if( objParsedParams.getSequential()==true && objParsedParams.getSignType().intValue()!=1) {
			
			// With several top signatures and a sequential signature that is not signType 1, there
			// is no single signature to place the new one against, so exactly one non-null XPath
			// is required.
			if(signedDocument.getTopSignatures().size()>1 && (
					objParsedParams.getXPathsSignatureTargets()==null ||
					objParsedParams.getXPathsSignatureTargets().length!=1 || 
					objParsedParams.getXPathsSignatureTargets()[0]==null) ) {
				log.writeTrace(10, "Hay más de un top signature al que añadir firmas," +
						" luego no se puede generar un envelopedCounterSig, luego deben proporcionar exactamente un xPath para situar la primera firma secuencial");
				objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_FS1XP", Util.getMesssage("XMLCOMPONENT_PVS_FS1XP")));
				return objParsedParams;
				
			} else if( signedDocument.getTopSignatures().size()<=1 && (
					!(objParsedParams.getXPathsSignatureTargets()==null ||
					objParsedParams.getXPathsSignatureTargets().length==0)
					)) {
				log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_PUXP"));
				objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_PUXP", Util.getMesssage("XMLCOMPONENT_PVS_PUXP")));
				return objParsedParams;
			}
			
			
			if(signedDocument.getTopSignatures().size()<=1 ){
				// Con una sola firma superior, la nueva firma se sitúa respecto a ella
				try {
					// The new signature is placed relative to the element whose Id matches the
					// single top signature.
					SignatureType sig = (SignatureType)signedDocument.getTopSignatures().get(0);
					
					Node elemCmp = XMLUtil.getNodeById(signedDocument.getOriginalDocument(), sig.getId());
					objParsedParams.setParentNodeToInsert(new Node[] {elemCmp});
				} catch (TransformerException e) {
					log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_PVS_TSNE"));
					objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_PVS_TSNE", Util.getMesssage("XMLCOMPONENT_PVS_TSNE")));
					return objParsedParams;
				}
			}
			

		}
		
		// For non-sequential signType 2, the IDs requested must be the same set that the first
		// existing signature references. The count is compared first, then membership. Order does
		// not matter. For example, references "#a" and "#b" accept {"b","a"}.
		if( objParsedParams.getSequential() ==false &&
			objParsedParams.getSignType().intValue()==2 &&
			signedDocument.countSignatures() > 0
			) {
			// Aseguramos que se solicitan los mismos IDs que en la primera firma
			
			SignatureType firstSignature = signedDocument.getSignature(0);
			ArrayList signedIds = collectReferenceUris(firstSignature);
		
			if(signedIds.size()!= objParsedParams.getIdsToSign().length) {
				log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_IDsDI"));
		        objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_IDsDI", Util.getMesssage("XMLCOMPONENT_CSP_IDsDI")));
		        return objParsedParams;
			}else {
				for (String requestedId:objParsedParams.getIdsToSign()) {
					if(!signedIds.contains(requestedId)) {
						log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_IDsDI"));
				        objParsedParams.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_CSP_IDsDI", Util.getMesssage("XMLCOMPONENT_CSP_IDsDI")));
				        return objParsedParams;
					}
				}
			}
			
		}
		
		return objParsedParams;
	}
	
	/**
	 * Obtiene todos los identificadores de referencia para una firma
	 * @param firstSignature Firma
	 * @return Lista de Identificadores con la referencia
	 */
	private static ArrayList collectReferenceUris (SignatureType firstSignature) {
		ArrayList result = new ArrayList();
		for(ReferenceType aReference:firstSignature.getSignedInfo().getReference()) {
			// Only references without a Type attribute are collected.
			if(aReference.getType()==null || aReference.getType().equals("")) {
				String id = aReference.getURI();
				// The leading character of the URI is dropped. For example, "#a" becomes "a",
				// while an empty URI is kept as "".
				if(!id.equals(""))
					id=id.substring(1);
				result.add(id);
			}
		}
		return result;
	}

	

	
	private static ResultInfo checkTypeCompatibility (
			ParamsSignXAdESInfo objParams, 
			InputStream objBufferedInputStream, 
			InputStream signedDoc) {
		log.writeTrace(20, "Entrando en compruebaCompatibilidadesTipos");
		
		
	    // ahora viendo el parametro de data en firma detached externa.
	    if(objParams.getSignType().intValue()==3 && objParams.getDataInDEREncoding()!=null && !"".equals(objParams.getDataInDEREncoding())){
	    	log.writeTrace(10, "Data y DataEncoded distinto de null en firma detached externa. Parametros incorrectos");
	    	return new ResultInfo(true, "XMLCOMPONENT_CPX_PDEE", Util.getMesssage("XMLCOMPONENT_CPX_PDEE"));
	    }

        // ahora viendo el parametro de IdsToSign.
        if(objParams.getSignType().intValue()==3 && objParams.getIdsToSign() != null && objParams.getIdsToSign().length>0){
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CPX_PDEE2"));
            return new ResultInfo(true, "XMLCOMPONENT_CPX_PDEE2", Util.getMesssage("XMLCOMPONENT_CPX_PDEE2"));
        }

        // ahora viendo el parametro de objParams.getIncludeSubjectKeyIdentifier() y objParams.getSigningCertificateAndKeyInfoCombination()
        boolean[] signingCertificateAndKeyInfoCombinationMask = UtilXMLDSig.getSigningCertificateAndKeyInfoCombinationMask(objParams.getSigningCertificateAndKeyInfoCombination());
        // (sin combinación se usa la de por defecto con el SKI según getIncludeSubjectKeyIdentifier())
        if(objParams.getSigningCertificateAndKeyInfoCombination() != null && (
        		// La combinación incluye el SKI pero no se ha pedido incluir el SubjectKeyIdentifier
        		(!objParams.getIncludeSubjectKeyIdentifier() && signingCertificateAndKeyInfoCombinationMask[3] == true) ||
        		// Se ha pedido incluir el SubjectKeyIdentifier pero la combinación no incluye el SKI
        		(objParams.getIncludeSubjectKeyIdentifier() && signingCertificateAndKeyInfoCombinationMask[3] == false)
        	)) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CPX_EIP"));
            return new ResultInfo(true, "XMLCOMPONENT_CPX_EIP", Util.getMesssage("XMLCOMPONENT_CPX_EIP"));
        }

        // Ahora chequeamos de data y dataEncoded otra vez
        if(objParams.getDataInDEREncoding() != null && objParams.getExternalURLData()!=null) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CPX_DEDN"));
            return new ResultInfo(true, "XMLCOMPONENT_CPX_DEDN", Util.getMesssage("XMLCOMPONENT_CPX_DEDN"));
        }


    	int nUris = 0;
    	ArrayList uris = null;
        if(objParams.getExternalURLData() != null ) {
        	nUris = objParams.getExternalURLData().size();
        	uris = objParams.getExternalURLData();
        }
        // Any external entry that parses as a URI requires signType 3. Entries that fail to parse,
        // or are not strings, are ignored because the catch swallows every exception.
        for(int i=0; i<nUris; i++) {
	        try {
				new URI(new String((String) uris.get(i)));
				if(objParams.getSignType().intValue()!=3) {
		            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CPX_EIP2"));
		            return new ResultInfo(true, "XMLCOMPONENT_CPX_EIP2", Util.getMesssage("XMLCOMPONENT_CPX_EIP2"));
				}
			
		    } catch (Exception e) {
				// Si no es una URI válida, no se avisa
			}
        }


        // A non-sequential signType 1 cannot have more or fewer than one certificate, and cannot
        // start from already signed bytes.
        if( objParams.getSequential()==false && 
        		objParams.getSignType().intValue()==1 &&
        		objParams.getSignatureCertificates()!=null &&
        		objParams.getSignatureCertificates().length!=1
        	) {
			log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_P1F"));
			ResultInfo objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_P1F", Util.getMesssage("XMLCOMPONENT_CSP_P1F"));
			return objResultInfo;
        }else if( objParams.getSequential()==false &&
        		objParams.getSignType().intValue()==1 &&
        		objParams.getSignedDataInDEREncoding()!=null
        	) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_P1F"));
			ResultInfo objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_P1F", Util.getMesssage("XMLCOMPONENT_CSP_P1F"));
			return objResultInfo;
        }



        // The same rule as for signType 1 applies to non-sequential signType 3.
        if( objParams.getSequential()==false && 
        	objParams.getSignType().intValue()==3 &&
        	objParams.getSignatureCertificates()!=null &&
        	objParams.getSignatureCertificates().length!=1
        	) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_PDE"));
            ResultInfo objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_PDE", Util.getMesssage("XMLCOMPONENT_CSP_PDE"));
            return objResultInfo;
        }else if( objParams.getSequential()==false &&
        		objParams.getSignType().intValue()==3 &&
        		objParams.getSignedDataInDEREncoding()!=null
        	) {
	        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_PDE"));
				ResultInfo objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_PDE", Util.getMesssage("XMLCOMPONENT_CSP_PDE"));
				return objResultInfo;
        }
        
        
		// Si solo se ha aportado un documento firmado, comprobamos que su tipo sea compatible con el tipo de firma solicitado
        if(
        		((objParams.getDataInDEREncoding() == null || objParams.getDataInDEREncoding().length <= 0 ) && objBufferedInputStream==null) &&
        		((objParams.getSignedDataInDEREncoding() != null && objParams.getSignedDataInDEREncoding().length > 0 ) || signedDoc!=null)
        	){
        	
        	if(objParams.getSignType().intValue()==0) {
				if(signedDoc != null && isEnvelopingSignature(signedDoc)) {
	                log.writeTrace(10, "por inputstream.");
	                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromEING"));
					return new ResultInfo(true, "XMLCOMPONENT_CSP_NEEDFromEING", Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromEING"));
				}else if (objParams.getSignedDataInDEREncoding() != null && isEnvelopingSignature(new ByteArrayInputStream(objParams.getSignedDataInDEREncoding()))) {
	                log.writeTrace(10, "normal.");
	                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromEING"));
					return new ResultInfo(true, "XMLCOMPONENT_CSP_NEEDFromEING", Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromEING"));
				}
				
				
        	}
        	
        	if(objParams.getSignType().intValue()==1) {
				if(signedDoc != null && !isEnvelopingSignature(signedDoc)) {
	                log.writeTrace(10, "por inputstream.");
	                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromED"));
					return new ResultInfo(true, "XMLCOMPONENT_CSP_NEEDFromED", Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromED"));
				}else if (objParams.getSignedDataInDEREncoding() != null && !isEnvelopingSignature(new ByteArrayInputStream(objParams.getSignedDataInDEREncoding()))) {
	                log.writeTrace(10, "normal.");
	                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromED"));
					return new ResultInfo(true, "XMLCOMPONENT_CSP_NEEDFromED", Util.getMesssage("XMLCOMPONENT_CSP_NEEDFromED"));
				}
        	}
        }
        
        
        log.writeTrace(30, "Saliendo de compruebaCompatibilidadesTipos");
        return new ResultInfo(false,"","");
	}
	
	/**
	 * Verifica si una firma es enveloping mirando si el elemento raíz es Signature, con o sin prefijo
	 * @param e InputStream a procesar
	 * @return Valor indicativo de si enveloping
	 */
	private static boolean isEnvelopingSignature (InputStream e) {
	    boolean isEnveloping = false;
	    
		// The check needs mark/reset. Without it the stream is reported as not enveloping and is
		// left unread.
		if (e.markSupported()) {
			try {
				// The mark covers every byte available now, so the reset at the end returns the
				// caller's stream to where it started.
				e.mark(e.available());
				byte[] cbBuf = new byte[9];
				int i = e.read(cbBuf,0,5);
				String linea = new String(cbBuf);
				
				// An XML declaration is skipped first, so the bytes read next are the name of the
				// first element.
				if (linea.substring(0,5).equals("<?xml")) {
					int c;
					while ((c = e.read())!=60 && c != -1) {};
				} else {
					e.reset();
					int c;
					while ((c = e.read())!=60 && c != -1) {};
				}
				
				i = e.read(cbBuf,0,9);
				linea = new String(cbBuf);
	
				// The unprefixed case requires the first element name to start with "Signature".
				if (i > 0 && linea.substring(0, 9).equals("Signature")) {
				    log.writeTrace(30, "Es un enveloping sin prefijo");
				    isEnveloping = true;
				} else {
					e.reset();
					i = e.read(cbBuf,0,5);
					linea = new String(cbBuf);
					if (linea.substring(0,5).equals("<?xml")) {
						int c;
						while ((c = e.read())!=60 && c != -1) {};
					} else {
						e.reset();
					}
					// The prefixed case scans the first start tag, up to its closing delimiter,
					// for the characters of ":Signature".
					char[] carac = ":Signature".toCharArray();
					int l=0, k=0;
					while ((k=e.read()) != 62 && k != -1 && l<10)
						if (k==carac[l])
							l++;
					if (l==10) {
					    log.writeTrace(30, "Es un enveloping con prefijo");
						isEnveloping = true;
					}
				}
				e.reset();
			} catch (IOException ioe) {
				log.writeTrace(20, "Error al leer el InputStream");
			}
		} else {
			// Sin marcas no se puede comprobar
			log.writeTrace(20, "Marcas no suportadas");
		}
		
		if (!isEnveloping) {
	        log.writeTrace(30, "No es enveloping");
		}
		
		return isEnveloping;
	}


    /**
     * Comprueba que los datos supuestamente sin firmar no contengan
     * ya una firma XMLDSig o XAdES
     * 
     * @param data Datos a comprobar
     * @return EL resultado de la operación
     */
    private static ResultInfo checkBytesNotSigned (byte[] data, long dataType, XMLComponent component) {
        ResultInfo result = new ResultInfo(false,"","");
        
        // Null data passes. Otherwise two detectors are tried, XMLDSig and then XAdES. A parse
        // failure in either one counts as "not signed". Only an unsupported encoding is reported
        // as an error.
        if(data!=null) {
	        String resultString = null;
	        try {
				resultString = new String(data, XMLUtil.getEncoding(data, "UTF-8"));
		        
		        XMLDSigData xmlNotSigned = null;

		        try {
		        	xmlNotSigned = XMLDSigData.getInstance(data, component);
                    if (xmlNotSigned.numeroFirmas()>0)
                    {
                        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                        result = new ResultInfo(true, "XMLCOMPONENT_SXAD_SIG", Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                        return result;
                    }
		        } catch (Exception e) {
		        	// No es un xmlDS, por tanto lo consideramos OK
		            log.writeTrace(20, "No se trata de una firma XMLDSig");
		        }

		        
		        
		        SignedDoc signedDoc = null;
		        String auxEncoding = null;
		        try {
		        	resultString = XMLUtil.toWSSecurity(resultString);
		        	auxEncoding = XMLUtil.getEncoding(resultString, "UTF-8");
			        SAXDigiDocFactory objDigiDocFactory = new SAXDigiDocFactory();
		            signedDoc = objDigiDocFactory.readSignedDoc(resultString.getBytes(auxEncoding), dataType, null);
		            signedDoc.setEncoding(auxEncoding);
                    if (signedDoc.countSignatures() > 0)
                    {
                        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                        result = new ResultInfo(true, "XMLCOMPONENT_SXAD_SIG", Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                        return result;
                    }
		        } catch (Exception e) {
		        	// No es un XAdES, por tanto lo consideramos OK
		            log.writeTrace(20, "No se trata de una firma XAdES");
		        }
			} catch (UnsupportedEncodingException e1) {
		        // Encoding no soportado
	            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
	            result = new ResultInfo(true, "XMLCOMPONENT_CSP_ENC", Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
	            return result;
			}
        }
        
        return result;
    }
	

	/**
	 * Comprueba que el stream supuestamente sin firmar no contenga
	 * ya una firma XMLDSig o XAdES
	 * @param inputStream Stream que no queremos que este previamente firmado
	 * @param dataType Tipo de datos
	 * @return EL resultado de la operación
	 */
    private static ResultInfo checkStreamNotSigned (InputStream inputStream, long dataType, XMLComponent component) {
    	ResultInfo result = new ResultInfo(false,"","");
    	
    	// Reading here consumes the stream. parseVerifyAndStore rewinds it before its own parse.
    	if(inputStream!=null) {
	        XMLDSigData xmlNotSigned = null;
	
	        // comprobamos si es xmlDS o no.
	        try {
	        	xmlNotSigned = XMLDSigData.getInstance(inputStream, component);
	        	log.writeTrace(20, "AVAILABLE despues getInstance objBufferedInputStream: "+inputStream.available());
                if (xmlNotSigned.numeroFirmas()>0) {
                    log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                    result = new ResultInfo(true, "XMLCOMPONENT_SXAD_SIG", Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                    return result;
	            }
	        } catch (Exception e) {
	        	// No es un xmlDS, por tanto lo consideramos OK
	        	log.writeTrace(20, "No se trata de una firma XMLDSig");
	        }
	        
	        
	        
	        // comprobamos si es firma xades o no.
	        SignedDoc signedDoc = null;
	        try {
		        SAXDigiDocFactory objDigiDocFactory = new SAXDigiDocFactory();
	
	            signedDoc = objDigiDocFactory.readSignedDoc(inputStream, dataType);
                if (signedDoc.countSignatures()>0) {
                    log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                    result = new ResultInfo(true, "XMLCOMPONENT_SXAD_SIG", Util.getMesssage("XMLCOMPONENT_SXAD_SIG"));
                    return result;
                }
	        } catch (Exception e) {
	        	// No es un XAdES, por tanto lo consideramos OK
	        	log.writeTrace(20, "No se trata de una firma XAdES");
	        }
    	}
    	
        return result;
    }

    /**
     * Comprueba si el subtipo XAdES solicitado está permitido.
     *
     * @param subTypeSolicitado el subtype solicitado para la firma.
     *
     * @return el resultado de la operación, con error si el subtipo no está permitido.
     */
    private static ResultInfo checkSubTypeAllowed ( Integer subTypeSolicitado ) {
        boolean subtypeOk = false;
        
        ResultInfo resultadoValidacion = new ResultInfo (false, "", "");

	    // Subtype 1 is always accepted. The others depend on the component's flags: 2 EPES, 3 T, 4
	    // C, 6 and 7 X, 8 to 10 XL, and 11 A. Any other value, including 0 and 5, is rejected.
	    switch (subTypeSolicitado.intValue()) {
			case 1:
				subtypeOk = true;
				break;
			case 2:
				subtypeOk = XMLComponent.isXAdESEPESAllowed();
				break;
			case 3:
				subtypeOk = XMLComponent.isXAdESTAllowed();
				break;
			case 4:
				subtypeOk = XMLComponent.isXAdESCAllowed();
				break;
			case 6:
				subtypeOk = XMLComponent.isXAdESXAllowed();
				break;
			case 7:
				subtypeOk = XMLComponent.isXAdESXAllowed();
				break;
			case 8:
				subtypeOk = XMLComponent.isXAdESXLAllowed();
				break;
			case 9:
				subtypeOk = XMLComponent.isXAdESXLAllowed();
				break;
			case 10:
				subtypeOk = XMLComponent.isXAdESXLAllowed();
				break;
			case 11:
				subtypeOk = XMLComponent.isXAdESAAllowed();
				break;
			default:
				subtypeOk = false;
				break;
		}

        if (!subtypeOk) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CIP_TAG"));
            resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CIP_TAG", Util.getMesssage("XMLCOMPONENT_CIP_TAG"));
        }

        return resultadoValidacion;
    }

    /**
     * Comprueba la consistencia de los parámetros que dependen del SubTipo XAdES Solicitado.
     *
     * @param objParams en el que se solicita el subtipo y sus características.
     *
     * @return el resultado de la operación, con error si los parámetros no son consistentes con el subtipo.
     */
    private static ResultInfo checkSubTypeConsistency ( ParamsSignXAdESInfo objParams ) {
        // Se considera que hay política si se pide incluirla o si se ha proporcionado una
        boolean bHasPolicy = objParams.getIncludePolicy().booleanValue() || (objParams.getPolicyInfo()!=null);
        int subType = objParams.getSignSubType().intValue();

        // validaciones según el SubTipo XAdES solicitado
        ResultInfo resultadoValidacion = new ResultInfo();
        // Subtype 1 allows neither a policy nor a timestamp. Subtype 2 requires a policy and also
        // forbids a timestamp.
        if (subType == 1) {
            if (bHasPolicy==true) {
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_BESCP"));
                resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_BESCP", Util.getMesssage("XMLCOMPONENT_CSPC_BESCP"));
                return resultadoValidacion;
            }
            if (objParams.getTimeStamp()==true) {
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_BESCT"));
                resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_BESCT", Util.getMesssage("XMLCOMPONENT_CSPC_BESCT"));
                return resultadoValidacion;
            }
        }
        if (subType == 2) {
            if (bHasPolicy==false) {
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_EPESSP"));
                resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_EPESSP", Util.getMesssage("XMLCOMPONENT_CSPC_EPESSP"));
                return resultadoValidacion;
            }
            if (objParams.getTimeStamp()==true) {
                log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_EPESCT"));
                resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_EPESCT", Util.getMesssage("XMLCOMPONENT_CSPC_EPESCT"));
                return resultadoValidacion;
            }
        }
        // This is checked before the timestamp rule. So subtype 4 or higher with the wrong
        // verifySigningCerts setting and no timestamp reports this error, not the timestamp one.
        if (subType >= 4 && objParams.getVerifySigningCerts().intValue() != 2) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_CSF"));
            resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_CSF", Util.getMesssage("XMLCOMPONENT_CSPC_CSF"));
            return resultadoValidacion;
        }
        // Subtype 3 and above always require a timestamp.
        if (subType >= 3 && (objParams.getTimeStamp()==false)) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_TST"));
            resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_TST", Util.getMesssage("XMLCOMPONENT_CSPC_TST"));
            return resultadoValidacion;
        }
        if (subType != 1 && subType != 2 && subType != 3 && subType != 4 && subType != 6 && subType != 7
                && subType != 8 && subType != 9 && subType != 10 && subType != 11) {
            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSPC_OTHERS"));
            resultadoValidacion = new ResultInfo(true, "XMLCOMPONENT_CSPC_OTHERS", Util.getMesssage("XMLCOMPONENT_CSPC_OTHERS"));
        }

        return resultadoValidacion;
    }

    /** 
     * Comprueba que los parámetros solicitados para un servicio de Verificación de firma sean coherentes y adecuados para 
     * la aplicación XMLComponent, y cumplimenta un objeto con información específica para el verificador acorde 
     * con lo solicitado. 
     *  
     * @param paramsVerify Parámetros de la verificación ya cargados
     * @param objSignedDoc Firma cargada para la verificación
     * 
     * @return Resultado de la operación especificando el resultado de la operación.
     */
    public static ResultInfo checkVerifyParams (ParamsVerifyXAdESInfo paramsVerify, SignedDoc objSignedDoc)
    {
        log.writeTrace(20, "Entrando en checkVerifyParams.");
    	ResultInfo objResultInfo = new ResultInfo (false, "", "");
    	
        if (paramsVerify.getDataType().longValue() != 0L &&
            paramsVerify.getDataType().longValue() != 5L &&
            paramsVerify.getDataType().longValue() != 10L ) {

        	objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CVP_FMT", Util.getMesssage("XMLCOMPONENT_CVP_FMT"));
            return objResultInfo;
        }
        
        // dataType 0 means "detect from content". It is set to 10 when the XAdES 1.3.2 namespace
        // appears anywhere in the text, and to 5 otherwise.
        if ( paramsVerify.getDataType().longValue() == 0L ) {
        	try {
				// Comprobaremos para identificar de que tipo es
        		String signedFile = new String(paramsVerify.getDataInDEREncoding(), (XMLUtil.getEncoding(paramsVerify.getDataInDEREncoding(), "UTF-8")));
        		paramsVerify.setDataType(new Long(getDataTypeFromNamespace(signedFile)));
			} catch (UnsupportedEncodingException ex) {
	            log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
	            objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CSP_ENC", Util.getMesssage("XMLCOMPONENT_CSP_ENC"));
			}
        }
        
        
        
        // Verificación de la coherencia de los parámetros proporcionados por la implementación del cliente
        try {
	        objResultInfo = XMLComponent.getCheckParamsImpl().checkXAdESVerifyParams(paramsVerify);
	    } catch (Exception e) {
	        log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVP_IMPL"));
	        objResultInfo = new ResultInfo(true, "XMLCOMPONENT_CVP_IMPL", Util.getMesssage("XMLCOMPONENT_CVP_IMPL"));
	    }
        if (objResultInfo.getError()) {
        	return objResultInfo;
        }

        // Comprobación de coherencia de los datos proporcionados por el cliente
        objResultInfo = ParamsChecker.checkVerifyParams(paramsVerify);
        if (objResultInfo.getError()){
        	return objResultInfo;
        }

        // Comprobación de los parámetros de actualización
        objResultInfo = checkUpdateParams(paramsVerify, objSignedDoc);
        if (objResultInfo.getError()) {
        	return objResultInfo;
        }
        
        log.writeTrace(20, "Saliendo de checkVerifyParams.");
        return objResultInfo;
    }

    
    
    /**
     * Obtiene el tipo de datos XAdES según el namespace que aparece en el texto
     * 
     * @param namespace Texto de la firma
     * @return 10 si contiene el namespace XAdES 1.3.2, 5 en otro caso
     */
    private static long getDataTypeFromNamespace (String namespace) {
    	long result;

		// This is a plain substring search over the whole document, not a namespace lookup.
		if ( namespace.indexOf(XMLConstants.XADES_1_3_2_NAMESPACE) >= 0) {
		    result = 10L;
		} else {
            result = 5L;
		}
    	
    	return result;
    }
    
    /** 
     * Comprueba que los parámetros solicitados para un servicio de Incorporación de información XAdES
     * a una firma sean coherentes y adecuados para la 
     * aplicación CSP, y cumplimenta un objeto con información específica para el verificador acorde 
     * con lo solicitado. 
     *  
     * @param paramsVerify Parámetros de la verificación ya cargados
     * @param objSignedDoc Firma cargada para la verificación
     * 
     * @return Resultado de la operación especificando el resultado de la operación.
     */
	private static ResultInfo checkUpdateParams ( ParamsVerifyXAdESInfo paramsVerify, SignedDoc objSignedDoc )
    {
    	ResultInfo objResultInfo = null;

    	// Verificación de que todas las firmas sean del mismo tipo y de que las comprobaciones se hacen en función de estas
        int uSubType = objSignedDoc.getXadesSubType();
        // A negative value means the document mixes signature subtypes. This is accepted, and the
        // subtype check is skipped.
        if (uSubType < 0) {
        	// Ya no evitamos que haya firmas de diferente tipo
        	log.writeTrace(10, "Existen firmas de distinto tipo en el XADES proporcionado pero lo admitimos");
        } else {
            // A check on the subtype of the signatures already in the document.
            objResultInfo = checkSubTypeAllowed(uSubType); // si se queda corto, se avisa
            if (objResultInfo.getError()) {
                // hubo error pero cambiamos el lenguaje del mensaje
                objResultInfo.setSubCode("XMLCOMPONENT_CIP_TAV");
                objResultInfo.setMessage(Util.getMesssage("XMLCOMPONENT_CIP_TAV"));
            }
            if (objResultInfo.getError()) {
            	return objResultInfo;
            }
        }
        if ( paramsVerify.getSubtypeToUpdate().intValue() != 0 ) {
            // Zero means no update was requested, so only a nonzero target is checked against the
            // allowed subtypes.
            objResultInfo = checkSubTypeAllowed(paramsVerify.getSubtypeToUpdate()); // si se queda corto, se avisa
            if (objResultInfo.getError()) {
            	return objResultInfo;
            }
        }
		
    	// Actualizar a un subtipo 4 o superior (salvo 111) exige verifyCertPathRevocation
        if (!((paramsVerify.getVerifyCertPathRevocation() != null && paramsVerify.getVerifyCertPathRevocation()) ||
            paramsVerify.getSubtypeToUpdate() == null || paramsVerify.getSubtypeToUpdate().intValue() < 4 || paramsVerify.getSubtypeToUpdate().intValue() == 111)) {
           	objResultInfo = new ResultInfo(true, 
           			"XMLCOMPONENT_CVP_STE",
           			Util.getMesssage("XMLCOMPONENT_CVP_STE")
           	);
            return objResultInfo;
        }
		
        
        // Verificamos que no haya entidades en el XML
		objResultInfo = XMLUtil.checkEALEntityXML(paramsVerify.getDataInDEREncoding());
		if (objResultInfo.getError()) {
			log.writeTrace(10, "No se supero el cheque de entidades en XML: "+objResultInfo.getMessage());
			return new ResultInfo(true, objResultInfo.getSubCode(), objResultInfo.getMessage());
		}

		log.writeTrace(30, "Params to update: "+paramsVerify.getSubtypeToUpdate());
		// An update is pointless if its result is neither registered nor returned.
		if( !paramsVerify.getRegisterOperationInNonRepudiation() &&
				!paramsVerify.getReturnSignUpdated() &&
				paramsVerify.getSubtypeToUpdate().intValue() != 0 ) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVXA_NORE"));
        	return new ResultInfo( true, "XMLCOMPONENT_CVXA_NORE", Util.getMesssage("XMLCOMPONENT_CVXA_NORE") );
        }else if( paramsVerify.getSubtypeToUpdate().intValue() == 2 ) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVXA_EPES"));
        	return new ResultInfo( true, "XMLCOMPONENT_CVXA_EPES", Util.getMesssage("XMLCOMPONENT_CVXA_EPES") );
        }else if( !paramsVerify.getCheckRevocation() && paramsVerify.getSubtypeToUpdate().intValue() >= 4 ) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVXA_AIR"));
        	return new ResultInfo( true, "XMLCOMPONENT_CVXA_AIR", Util.getMesssage("XMLCOMPONENT_CVXA_AIR") );
        }else if( paramsVerify.getSubtypeToUpdate().intValue() != 0 && paramsVerify.getSubtypeToUpdate().intValue() <= uSubType ) {
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVXA_AI"));
        	return new ResultInfo( true, "XMLCOMPONENT_CVXA_AI", Util.getMesssage("XMLCOMPONENT_CVXA_AI") );
        	
        	// Casos combinación de actualizaciones no permitidas Avisamos
        }else if(
        		( uSubType == 6		&& (paramsVerify.getSubtypeToUpdate().intValue() == 7 || paramsVerify.getSubtypeToUpdate().intValue() == 10) )||
        		( uSubType == 7		&& (paramsVerify.getSubtypeToUpdate().intValue() == 6 || paramsVerify.getSubtypeToUpdate().intValue() == 9) )||
        		( uSubType == 9		&& paramsVerify.getSubtypeToUpdate().intValue() == 10 ) ||
        		( uSubType == 10	&& paramsVerify.getSubtypeToUpdate().intValue() == 9 ) 
        	){
        	log.writeTrace(10, Util.getMesssage("XMLCOMPONENT_CVXA_AI"));
        	return new ResultInfo( true, "XMLCOMPONENT_CVXA_AI", Util.getMesssage("XMLCOMPONENT_CVXA_AI") );
        }
        
        
        
        return new ResultInfo(false,"","");
    }

	/**
	 * Same as checkSubTypeAllowed, but a rejection is reported with the verification-side code and
	 * message.
	 */
	private static ResultInfo checkXadesSubType(int xadesSubType) {
		
		ResultInfo objResultInfo = checkSubTypeAllowed(xadesSubType); // si se queda corto, se avisa
        if (objResultInfo.getError())
        {
            // hubo error pero cambiamos el lenguaje del mensaje
            objResultInfo.setSubCode("XMLCOMPONENT_CIP_TAV");
            objResultInfo.setMessage(Util.getMesssage("XMLCOMPONENT_CIP_TAV"));
        }
        
        return objResultInfo;
	}    
    
}
