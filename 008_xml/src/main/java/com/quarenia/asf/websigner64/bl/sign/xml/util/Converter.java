/*
 * Translates the web signer's signing and verification request beans into the parameter objects of
 * the XML signature component, and turns that component's verification results back into
 * level-grouped result vectors. For signing, each converter first chooses the data source: either
 * a single precomputed-digest reference built from XmlHashExtraData, or the raw bytes as plain
 * data or as already-signed data. It then sets the signature layout from the integer sign type and
 * resolves the signing certificate, either from a direct index or from issuer plus hex serial
 * through the shared WebSignerCore.keyStoreManager. After that it adds optional XAdES properties
 * and ends with a fixed block of internal flags. For verification, copyVerifyInfo fills the fields
 * that both formats share, and the result converters remap status codes and arrange the entries by
 * level.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.util;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.sign.xml.xmldsig.XmlHashExtraData;
import com.quarenia.asf.websigner64.bl.util.bean.WSCommitmentInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESDataObjectFormatInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESLocationInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESPolicyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSXMLVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.wskeystore.info.ResultVerifyLevelInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultVerifyInfoSet;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.wrapper.SignaturePolicyIdentifierWrapper;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsReferenceInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXAdESInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsVerifyXmlInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESCommitmentInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESDataObjectFormatInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESLocationInfo;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsXAdESPolicyInfo;

/**
 * Stateless holder of static conversion helpers; its only outside state is the static keystore
 * manager read when the certificate index is resolved.
 */
public class Converter {

    /**
     * Builds a ParamsSignXAdESInfo from a XAdES request. xmlHashExtraData is read only when
     * isByHash() is true, so it may be null otherwise. useInnerData lets the caller force the
     * bytes into the signed-data slot even when the request is not marked inner. The order of
     * steps matters: the digest-or-data decision must run before the sign-type switch, because
     * case 3 reads getUseDigestValue() to decide whether to add external URL data.
     */
    public static ParamsSignXAdESInfo convertWSParamsSignXADESInfoToXMLComponentParamsSignXADESInfo(WSXADESSignInfo signXAdESInfo, XmlHashExtraData xmlHashExtraData, boolean useInnerData) {
        ParamsSignXAdESInfo paramsSignXAdESInfo = new ParamsSignXAdESInfo();
        paramsSignXAdESInfo.setDataType(toDataTypeCode(signXAdESInfo.getTipo()));
        paramsSignXAdESInfo.setEncoding(signXAdESInfo.getEncoding());

        // True when either the request itself is inner or the caller forces it; it matters only on
        // the non-hash path, where it routes the bytes to signedData rather than data.
        boolean useSigndata =  signXAdESInfo.isInner() || useInnerData;



        // In hash mode no document bytes are sent; the component receives one reference carrying a
        // DER-encoded digest, its id, type, URI and transforms, all taken from xmlHashExtraData,
        // with the digest algorithm id derived from the request's algorithm OID.
        if (signXAdESInfo.isByHash()) {
            paramsSignXAdESInfo.setUseDigestValue(true);
            ParamsReferenceInfo pRefInfo = new ParamsReferenceInfo();

            pRefInfo.setDigestAlgorithm(toDigestAlgorithmId(signXAdESInfo.getAlgoritmo()));

            // El hash se pasa en formato DER
            pRefInfo.setDigestValueInDEREncoding(xmlHashExtraData.getDigest());

            // Id and type are copied as given, including null; only the URI below is rewritten.
            pRefInfo.setReferenceID(xmlHashExtraData.getSRefId());
            pRefInfo.setReferenceType(xmlHashExtraData.getSRefType());
            String rurl = xmlHashExtraData.getSRefUri();
            if (rurl != null) {
                if (xmlHashExtraData.getSRefUri().indexOf("http:") == -1 && xmlHashExtraData.getSRefUri().indexOf("https:") == -1 && xmlHashExtraData.getSRefUri().indexOf("file:") == -1) {
                    pRefInfo.setReferenceUri("file:///" + xmlHashExtraData.getSRefUri());
                } else {
                    pRefInfo.setReferenceUri(xmlHashExtraData.getSRefUri());
                }
            }
            pRefInfo.setTransforms(xmlHashExtraData.getATransforms());
            pRefInfo.setTransformsParams(xmlHashExtraData.getATransformsParams());

            // The request can describe only one hashed reference, so the array always has exactly
            // one element here.
            paramsSignXAdESInfo.setReferenceToSign(new ParamsReferenceInfo[]{pRefInfo});
            // Si usamos el udv no es necesario el data o el signedData
            paramsSignXAdESInfo.setDigestValueInDEREncoding(null);
            paramsSignXAdESInfo.setDataInDEREncoding(null);
            paramsSignXAdESInfo.setSignedDataInDEREncoding(null);

        } else {
            // Both non-hash branches pass the same bytes from getDataBytes(); they differ only in
            // which slot receives them, and the other slot is set to null so the component sees
            // just one source.
            if (useSigndata) {
                paramsSignXAdESInfo.setUseDigestValue(false);
                paramsSignXAdESInfo.setDataInDEREncoding(null);
                paramsSignXAdESInfo.setSignedDataInDEREncoding(signXAdESInfo.getDataBytes());
            } else {
                paramsSignXAdESInfo.setUseDigestValue(false);
                paramsSignXAdESInfo.setDataInDEREncoding(signXAdESInfo.getDataBytes());
                paramsSignXAdESInfo.setSignedDataInDEREncoding(null);
            }
        }

        // Codes 0 to 3 are passed through unchanged, and only 3 marks the signature detached. Any
        // other code leaves signType and detached untouched on the new object.
        switch (signXAdESInfo.getSignType()) {
            case 0:
                paramsSignXAdESInfo.setSignType(0);
                paramsSignXAdESInfo.setDetached(false);
                break;
            case 1:
                paramsSignXAdESInfo.setSignType(1);
                paramsSignXAdESInfo.setDetached(false);
                break;
            case 2:
                paramsSignXAdESInfo.setSignType(2);
                paramsSignXAdESInfo.setDetached(false);
                break;
            case 3:
                paramsSignXAdESInfo.setSignType(3);
                paramsSignXAdESInfo.setDetached(true);
                // For detached signatures built from data rather than a digest, the request's data
                // string is handed over as the single entry of the external URL list. In both
                // cases the DER data is cleared, overriding what the non-hash branch set earlier.
                if (!paramsSignXAdESInfo.getUseDigestValue()) {
                    ArrayList externalURLData = new ArrayList();
                    externalURLData.add(signXAdESInfo.getData());
                    paramsSignXAdESInfo.setExternalURLData(externalURLData);

                }
                paramsSignXAdESInfo.setDataInDEREncoding(null);
                break;

        }

        // NORMALIZO LA POLITICA
        paramsSignXAdESInfo.setSignSubType(1);
        // The subtype starts at 1 and is raised to 2 whenever a policy object is present, even
        // when the guard below finds no policy values and nothing else is copied.
        if (signXAdESInfo.getPolicy() != null) {
            // The guard checks the policy getters on the sign request itself, while the values
            // copied below come from the WSXADESPolicyInfo object returned by getPolicy().
            if (signXAdESInfo.getPolicyDescription() != null || signXAdESInfo.getPolicyIdentifier() != null
                    || signXAdESInfo.getPrecalculatedPolicyHash() != null || signXAdESInfo.getPrecalculatedPolicyHashAlgorithm() != null
                    || signXAdESInfo.getPolicyURI() != null) {

                WSXADESPolicyInfo policyInfo = signXAdESInfo.getPolicy();

                ParamsXAdESPolicyInfo pPolicyInfo = new ParamsXAdESPolicyInfo();
                // si es implied, solo se indica POLICY_IMPLIED sin URI
                if ("PolicyImplied".equalsIgnoreCase(policyInfo.getPolicyIdentifier())) {
                    // The comparison ignores case, so "policyimplied" matches too; in that branch
                    // no URI, hash, description or hash algorithm is copied.
                    pPolicyInfo.setPolicyIdentifier(SignaturePolicyIdentifierWrapper.POLICY_IMPLIED);
                    pPolicyInfo.setPolicyURI(null);
                } else {
                    pPolicyInfo.setPolicyIdentifier(policyInfo.getPolicyIdentifier());
                    pPolicyInfo.setPolicyURI(policyInfo.getPolicyURI());

                    // A precalculated hash is passed with isHashFromXml set to false; when no hash
                    // is given, that flag is left at the component's default.
                    if (policyInfo.getPrecalculatedPolicyHash() != null) {
                        pPolicyInfo.setPrecalculatedPolicyHash(policyInfo.getPrecalculatedPolicyHash());
                        pPolicyInfo.setIsHashFromXml(false);
                    }

                    pPolicyInfo.setPolicyDescription(policyInfo.getPolicyDescription());
                    if (policyInfo.getPrecalculatedPolicyHashAlgorithm() != null) {
                        // The algorithm goes from OID to the component's numeric id
                        // (toDigestAlgorithmId) and then through XMLUtil to a namespace, so an OID
                        // that toDigestAlgorithmId does not list reaches XMLUtil as a null id.
                        pPolicyInfo.setPrecalculatedPolicyHashAlgorithm(XMLUtil.getDigestAlgorithmNameSpaceByAsfConstantId(toDigestAlgorithmId(policyInfo.getPrecalculatedPolicyHashAlgorithm())));
                    }
                }
                paramsSignXAdESInfo.setPolicyInfo(pPolicyInfo);


                paramsSignXAdESInfo.setIncludePolicy(true);
            }
            // Runs for any non-null policy object, whether or not the inner block ran.
            paramsSignXAdESInfo.setSignSubType(2);
        }

        // A location is emitted when at least one of city, country, postal code or state is
        // non-null; empty strings count as present.
        if (signXAdESInfo.getLocation() != null
                && (signXAdESInfo.getLocation().getCity() != null
                || signXAdESInfo.getLocation().getCountryName() != null
                || signXAdESInfo.getLocation().getPostalCode() != null
                || signXAdESInfo.getLocation().getStateOrProvince() != null)) {

            ParamsXAdESLocationInfo pLocationInfo = new ParamsXAdESLocationInfo();
            WSXADESLocationInfo locationInfo = signXAdESInfo.getLocation();

            pLocationInfo.setCity(locationInfo.getCity());
            pLocationInfo.setCountryName(locationInfo.getCountryName());
            pLocationInfo.setPostalCode(locationInfo.getPostalCode());
            pLocationInfo.setStateOrProvince(locationInfo.getStateOrProvince());

            paramsSignXAdESInfo.setLocationInfo(pLocationInfo);
        }

        // CommitmentInfo
        if (signXAdESInfo.getSelectedCommitmentType() != null && signXAdESInfo.getSelectedCommitmentType().getSelectedCommitmentTypeOID() != null) {
            // Entered only when a commitment type OID is set; the result always holds one
            // commitment entry.
            WSCommitmentInfo cOmmitmentInfo = signXAdESInfo.getSelectedCommitmentType();
            ParamsXAdESCommitmentInfo[] arrayCommimentInfo = new ParamsXAdESCommitmentInfo[1];
            ParamsXAdESCommitmentInfo paramsCommitmentInfo = new ParamsXAdESCommitmentInfo();
            paramsCommitmentInfo.setSelectedCommitmentTypeId(cOmmitmentInfo.getSelectedCommitmentTypeOID());
            // Only the first description in the list is used and cast to String; any further
            // descriptions are dropped.
            if (signXAdESInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription() != null && signXAdESInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription().size() > 0) {
                paramsCommitmentInfo.setSelectedCommitmentTypeDescription((String) signXAdESInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription().get(0));
            }
            // The commitment is always declared to cover all signed data objects; no per-object
            // commitment is built.
            paramsCommitmentInfo.setAllSignedDataObjects(true);

            arrayCommimentInfo[0] = paramsCommitmentInfo;
            paramsSignXAdESInfo.setCommitmentInfo(arrayCommimentInfo);
        }

        // CERTIFICADO
        String indexcert = getCertificateIndex(signXAdESInfo);
        String[] indexcerts;
        // getCertificateIndex produces its value with Integer.toString, so the index travels as a
        // decimal string wrapped in a one-element array.
        if (indexcert != null) {
            indexcerts = new String[]{indexcert};
            paramsSignXAdESInfo.setSignatureCertificates(indexcerts);
        } else {
            paramsSignXAdESInfo.setSignatureCertificates(null);
        }

        // String-to-integer mapping for the attached chain length. Values other than "0", "1", "2"
        // and "-1" leave it null, and "-1" becomes 1.
        String attachedCertPathLength = signXAdESInfo.getAttachedCertPathLength();
        Integer certPathLength = null;
        if ("0".equals(attachedCertPathLength)) {
            certPathLength = 0;
        } else if ("1".equals(attachedCertPathLength)) {
            certPathLength = 1;
        } else if ("2".equals(attachedCertPathLength)) {
            certPathLength = 2;
        } else if ("-1".equals(attachedCertPathLength)) {
            certPathLength = 1;  // -1 se trata como 1
        }
        // The check below then overwrites null, empty and "0" with 1. Net result: "0", "1", "-1",
        // "" and null all end as 1, "2" stays 2, and something like "3" ends as null because it is
        // neither mapped nor defaulted.
        paramsSignXAdESInfo.setAttachedCertPathLength(certPathLength);

        // certPath
        if (signXAdESInfo.getAttachedCertPathLength() == null || "".equals(signXAdESInfo.getAttachedCertPathLength()) || "0".equals(signXAdESInfo.getAttachedCertPathLength())) {
            // Valor por defecto
            paramsSignXAdESInfo.setAttachedCertPathLength(1);
        }

        // When a format description is present it is copied field by field into a one-element
        // array; otherwise the component receives null.
        if (signXAdESInfo.getDataObjectFormatInfo() != null) {
            WSXADESDataObjectFormatInfo objInfo = signXAdESInfo.getDataObjectFormatInfo();
            ParamsXAdESDataObjectFormatInfo objFormatInfo = new ParamsXAdESDataObjectFormatInfo();
            ParamsXAdESDataObjectFormatInfo[] objFormatInfos = new ParamsXAdESDataObjectFormatInfo[1];

            objFormatInfo.setDataObjectFormatMimeType(objInfo.getDataObjectFormatMimeType());
            objFormatInfo.setDataObjectFormatOID(objInfo.getDataObjectFormatOID());
            objFormatInfo.setDataObjectFormatEncoding(objInfo.getDataObjectFormatEncoding());
            objFormatInfo.setDataObjectFormatDescription(objInfo.getDataObjectFormatDescription());
            objFormatInfos[0] = objFormatInfo;

            paramsSignXAdESInfo.setDataObjectFormatInfo(objFormatInfos);
        } else {
            paramsSignXAdESInfo.setDataObjectFormatInfo(null);
        }

        // The inner flag means two things in this method: here it requests a sequential signature,
        // and earlier it selected the signed-data slot.
        paramsSignXAdESInfo.setSequential(signXAdESInfo.isInner());
        paramsSignXAdESInfo.setIncludeSignDate(signXAdESInfo.isSignDate());
        // The chain passes the value through unchanged when it equals one of the listed names. Any
        // other value, including null or a different spelling, ends as null. The list is the same
        // as the one in normalizeXadesKeyInfoOption.
        String combinationValue = signXAdESInfo.getSigningCertificateAndKeyInfoCombination();
        String p = null;

        if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

       } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
           p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";
       }
        // A null combination is passed on when the request's value was not recognized.
        paramsSignXAdESInfo.setSigningCertificateAndKeyInfoCombination(p);


        // A non-empty element id becomes a one-element id list; null and "" both mean no explicit
        // id.
        if (signXAdESInfo.getElementToSign() != null && !"".equals(signXAdESInfo.getElementToSign())) {
            paramsSignXAdESInfo.setIdsToSign(new String[]{signXAdESInfo.getElementToSign()});
        } else {
            paramsSignXAdESInfo.setIdsToSign(null);
        }

        // El parentElement indica el destino de la firma por xpath.
        if (signXAdESInfo.getParentElement() != null && !"".equals(signXAdESInfo.getParentElement())) {
            paramsSignXAdESInfo.setXPathsSignatureTargets(new String[]{signXAdESInfo.getParentElement()});

            // si no se indica, se usa el documento entero salvo en enveloping y detached
        } else if (!signXAdESInfo.isInner() && (paramsSignXAdESInfo.getSignType().intValue() != 1) &&
                (paramsSignXAdESInfo.getSignType().intValue() != 3)) {
            paramsSignXAdESInfo.setXPathsSignatureTargets(new String[]{""});
        } else {
            paramsSignXAdESInfo.setXPathsSignatureTargets(null);
        }

        // The same algorithm id is set here at top level as on the hashed reference; an unlisted
        // OID yields null.
        paramsSignXAdESInfo.setDigestAlgorithm(toDigestAlgorithmId(signXAdESInfo.getAlgoritmo()));


        // XADES SpecialOptions
        // SignerRole
        if (signXAdESInfo.getRole() != null && signXAdESInfo.getRole().length > 0) {
            // Roles are copied as the same array, and the signer-role property is switched on only
            // when at least one role exists.
            paramsSignXAdESInfo.setClaimedRoles(signXAdESInfo.getRole());
            paramsSignXAdESInfo.setIncludeSignerRole(true);
        }

        boolean subjectKeyId;
          // The subject key identifier is included only when idCert is exactly "2"; any other
          // value, including null, turns it off.
          subjectKeyId = "2".equals(signXAdESInfo.getIdCert());
        paramsSignXAdESInfo.setIncludeSubjectKeyIdentifier(subjectKeyId);

        // An empty override URI is normalized to null so the component does not get a blank URI.
        if (signXAdESInfo.getOverrideUri() != null && !"".equals(signXAdESInfo.getOverrideUri())) {
            paramsSignXAdESInfo.setOverrideUri(signXAdESInfo.getOverrideUri());
        } else {
            paramsSignXAdESInfo.setOverrideUri(null);
        }

        // INTERNOS
        paramsSignXAdESInfo.setRegisterRevocationInf(false);
        // The same internal flags as in applyXadesDefaults: revocation info is not registered,
        // verification caches are bypassed, the signature is registered, and only the internal
        // keystore is used.
        paramsSignXAdESInfo.setIgnoreVerificationCaches(true);
        paramsSignXAdESInfo.setRegisterSign(true);
        paramsSignXAdESInfo.setUseExternalKeystores(false);

        paramsSignXAdESInfo.setAliasesPins(null);
        // Whichever branch ran above, the top-level digest value ends as null; in hash mode the
        // digest travels only inside the reference.
        paramsSignXAdESInfo.setDigestValueInDEREncoding(null);
        paramsSignXAdESInfo.setTimeStamp(false);
        paramsSignXAdESInfo.setSignatureAlgorithm(null);

        // No timestamp is requested, the signature algorithm is left null for the component to
        // choose, and signing-certificate verification is set to 0.
        paramsSignXAdESInfo.setVerifySigningCerts(0);

        return paramsSignXAdESInfo;
    }

    /**
     * XML-DSig counterpart of the XAdES converter, with the same rules for the hash, data and
     * certificate steps but without policy, location, commitment, roles, data format or key-info
     * combination. As before, xmlHashExtraData is read only in hash mode, and the data step must
     * run before the sign-type switch, which reads getUseDigestValue().
     */
    public static ParamsSignXMLInfo convertWSParamsSignXMLInfoToXMLComponentParamsSignXMLInfo(WSXMLSignInfo signXMLInfo, XmlHashExtraData xmlHashExtraData, boolean useinnerData){
        ParamsSignXMLInfo paramsSignXMLInfo = new ParamsSignXMLInfo();

        paramsSignXMLInfo.setDataType(toDataTypeCode(signXMLInfo.getTipo()));

        paramsSignXMLInfo.setEncoding(signXMLInfo.getEncoding());

        boolean useSigndata =  signXMLInfo.isInner() || useinnerData;

        // Unlike the XAdES path, the top-level digest value is not cleared inside this branch; the
        // shared null assignment further down covers it.
        if (signXMLInfo.isByHash()) {
            paramsSignXMLInfo.setUseDigestValue(true);

            ParamsReferenceInfo pRefInfo = new ParamsReferenceInfo();


            pRefInfo.setDigestAlgorithm(toDigestAlgorithmId(signXMLInfo.getAlgoritmo()));

            // El hash se pasa en formato DER
            pRefInfo.setDigestValueInDEREncoding(xmlHashExtraData.getDigest());

            pRefInfo.setReferenceID(xmlHashExtraData.getSRefId());
            pRefInfo.setReferenceType(xmlHashExtraData.getSRefType());
            String rurl = xmlHashExtraData.getSRefUri();
            if (rurl != null) {
                if (xmlHashExtraData.getSRefUri().indexOf("http:") == -1 && xmlHashExtraData.getSRefUri().indexOf("https:") == -1 && xmlHashExtraData.getSRefUri().indexOf("file:") == -1) {
                    pRefInfo.setReferenceUri("file:///" + xmlHashExtraData.getSRefUri());
                } else {
                    pRefInfo.setReferenceUri(xmlHashExtraData.getSRefUri());
                }
            }
            pRefInfo.setTransforms(xmlHashExtraData.getATransforms());
            pRefInfo.setTransformsParams(xmlHashExtraData.getATransformsParams());

            paramsSignXMLInfo.setReferenceToSign(new ParamsReferenceInfo[]{pRefInfo});
            // Si usamos el udv no es necesario el data o el signedData
            paramsSignXMLInfo.setDataInDEREncoding(null);
            paramsSignXMLInfo.setSignedDataInDEREncoding(null);

        } else {
            // Inner or forced-inner bytes go to signedData, all others to data, exactly as in the
            // XAdES converter.
            if (useSigndata) {
                paramsSignXMLInfo.setUseDigestValue(false);
                paramsSignXMLInfo.setDataInDEREncoding(null);
                paramsSignXMLInfo.setSignedDataInDEREncoding(signXMLInfo.getDataBytes());
            } else {
                paramsSignXMLInfo.setUseDigestValue(false);
                paramsSignXMLInfo.setDataInDEREncoding(signXMLInfo.getDataBytes());
                paramsSignXMLInfo.setSignedDataInDEREncoding(null);
            }
        }

        // Detached y enveloped según el signType
        switch (signXMLInfo.getSignType()) {
            // Codes 0 and 2 both produce an enveloped, non-detached signature, 1 produces neither
            // flag, and 3 produces a detached one. Other codes leave both flags untouched.
            case 0:
                paramsSignXMLInfo.setEnveloped(true);
                paramsSignXMLInfo.setDetached(false);
                break;
            case 1:
                paramsSignXMLInfo.setEnveloped(false);
                paramsSignXMLInfo.setDetached(false);
                break;
            case 2:
                paramsSignXMLInfo.setEnveloped(true);
                paramsSignXMLInfo.setDetached(false);
                break;
            case 3:
                paramsSignXMLInfo.setEnveloped(false);
                paramsSignXMLInfo.setDetached(true);
                // detached externa de una URL: se firma el recurso al que apunta, no el texto de la URL
                if (!paramsSignXMLInfo.getUseDigestValue() && isURL(signXMLInfo.getData())) {
                    // The one-element reference list replaces any earlier reference, which is safe
                    // here because this branch runs only outside hash mode. It carries just the
                    // URI; no digest or transforms are set on it.
                    ParamsReferenceInfo urlRef = new ParamsReferenceInfo();
                    urlRef.setReferenceUri(signXMLInfo.getData());
                    paramsSignXMLInfo.setReferenceToSign(new ParamsReferenceInfo[]{urlRef});
                    paramsSignXMLInfo.setDataInDEREncoding(null);
                }
                break;
        }

        // CERTIFICADO
        String indexcert = getCertificateIndex(signXMLInfo);
        String[] indexcerts;
        // The index always arrives as a decimal string from getCertificateIndex and is wrapped in
        // a one-element array.
        if (indexcert != null) {
            indexcerts = new String[]{indexcert};
            paramsSignXMLInfo.setSignatureCertificates(indexcerts);
        } else {
            paramsSignXMLInfo.setSignatureCertificates(null);
        }


        // toCertPathLength applies the same mapping as the inline XAdES chain; after the default
        // below, "3" still ends as null while "", null and "0" become 1.
        paramsSignXMLInfo.setAttachedCertPathLength(toCertPathLength(signXMLInfo.getAttachedCertPathLength()));

        // certPath
        if (signXMLInfo.getAttachedCertPathLength() == null || "".equals(signXMLInfo.getAttachedCertPathLength()) || "0".equals(signXMLInfo.getAttachedCertPathLength())) {
            // Valor por defecto
            paramsSignXMLInfo.setAttachedCertPathLength(1);
        }

        // Sequential mode mirrors the request's inner flag, exactly as in XAdES.
        paramsSignXMLInfo.setSequential(signXMLInfo.isInner());
        paramsSignXMLInfo.setIncludeSignDate(signXMLInfo.isSignDate());

        if (signXMLInfo.getElementToSign() != null && !"".equals(signXMLInfo.getElementToSign())) {
            paramsSignXMLInfo.setIdsToSign(new String[]{signXMLInfo.getElementToSign()});
        } else {
            paramsSignXMLInfo.setIdsToSign(null);
        }

        paramsSignXMLInfo.setDigestAlgorithm(toDigestAlgorithmId(signXMLInfo.getAlgoritmo()));

        paramsSignXMLInfo.setRegisterRevocationInf(false);
        paramsSignXMLInfo.setIgnoreVerificationCaches(true);
        paramsSignXMLInfo.setRegisterSign(true);
        paramsSignXMLInfo.setUseExternalKeystores(false);

        paramsSignXMLInfo.setAliasesPins(null);
        // Clears the top-level digest value after both data branches, so the hash mode sends it
        // only through the reference.
        paramsSignXMLInfo.setDigestValueInDEREncoding(null);
        paramsSignXMLInfo.setTimeStamp(false);
        paramsSignXMLInfo.setSignatureAlgorithm(null);

        paramsSignXMLInfo.setVerifySigningCerts(0);
        // The parent element is passed as given, null or empty included; the XAdES converter
        // instead turns it into XPath targets.
        paramsSignXMLInfo.setXMLParentElement(signXMLInfo.getParentElement());

        // Same rule as XAdES: the subject key identifier is included only for idCert "2".
        paramsSignXMLInfo.setIncludeSubjectKeyIdentifier("2".equals(signXMLInfo.getIdCert()));

        if (signXMLInfo.getOverrideUri() != null && !"".equals(signXMLInfo.getOverrideUri())) {
            paramsSignXMLInfo.setOverrideUri(signXMLInfo.getOverrideUri());
        } else {
            paramsSignXMLInfo.setOverrideUri(null);
        }

        return paramsSignXMLInfo;

    }

    /**
     * Reports whether java.net.URL accepts the string; any exception, such as a malformed or
     * scheme-less value or null, yields false. So "docs/a.xml" gives false, while a value with a
     * known scheme such as "file:" gives true.
     */
    private static boolean isURL(String data) {
        try {
            new java.net.URL(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves the signing certificate's keystore index as a string. Issuer plus serial take
     * priority when both are non-empty; otherwise the index chosen in the request is used
     * directly.
     */
    private static String getCertificateIndex(WSSignInfo wsSignInfo) {
        String retorno;
        int indexCert;

        if (wsSignInfo.getIssuer() != null && !"".equals(wsSignInfo.getIssuer()) && wsSignInfo.getSerialNumber() != null && !"".equals(wsSignInfo.getSerialNumber())) {

            String issuer = wsSignInfo.getIssuer();
            // The serial is parsed as hexadecimal, so "1A" becomes 26; a non-hex string makes
            // BigInteger throw NumberFormatException, which propagates to the caller.
            BigInteger serialNumber = new BigInteger(wsSignInfo.getSerialNumber(), 16);
            // The lookup goes through the static keystore manager shared across the core, so it
            // needs to be initialized before a sign conversion runs.
            indexCert = WebSignerCore.keyStoreManager.getIndexFromIssuerAndSerialNumber(issuer, serialNumber);
        } else {
            // Se recibe directamente el índice del certificado
            indexCert =  wsSignInfo.getCertSeleccionado();
        }

        // Conversion to a string happens for both branches, so this method as shown returns a
        // non-null value.
        retorno = Integer.toString(indexCert);

        return retorno;

    }

    /**
     * Verification requests for XAdES and XML differ only in the target type: both copy the shared
     * fields and clear the subtype to update.
     */
    public static ParamsVerifyXAdESInfo convertWSXADESVerifyInfoToXMLComponentParamsVerifyXAdESInfo(WSXADESVerifyInfo verifyXAdESInfo) {
        ParamsVerifyXAdESInfo paramsVerifyXAdESInfo = new ParamsVerifyXAdESInfo();

        copyVerifyInfo(verifyXAdESInfo, paramsVerifyXAdESInfo);


        paramsVerifyXAdESInfo.setSubtypeToUpdate(null);

        return paramsVerifyXAdESInfo;
    }

    /**
     * Same steps as the XAdES verify conversion, applied to the XML parameter type.
     */
    public static ParamsVerifyXmlInfo convertWSXMLVerifyInfoToXMLComponentParamsVerifyXMLInfo(WSXMLVerifyInfo verifyXMLInfo) {
        ParamsVerifyXmlInfo paramsVerifyXmlInfo = new ParamsVerifyXmlInfo();
        copyVerifyInfo(verifyXMLInfo, paramsVerifyXmlInfo);
        paramsVerifyXmlInfo.setSubtypeToUpdate(null);
        return paramsVerifyXmlInfo;
    }

    /**
     * Turns one component verification result into a level entry: the code is remapped and the
     * subject is replaced by the error message when the result reports an error.
     */
    public static ResultVerifyLevelInfo convertXMLComponentResultVerifyInfoToWSResultVerifyLevelInfo(ResultVerifyInfo xMLComponentResultVerifyInfo) {
        String subject;
        Integer verifyResult;
        int verifyResultCode = xMLComponentResultVerifyInfo.getVerifyResult();

        // Codes -1 to 5, 7 to 10, 16, 17, 19 and 20 keep their value; 22, 24 and 26 fold into 1;
        // 25 becomes -2; anything else, such as 6, passes through unchanged.
        if (verifyResultCode == 0) {
            verifyResult = 0;
        } else if (-1 == verifyResultCode) {
            verifyResult = -1;
        } else if (1 == verifyResultCode) {
            verifyResult = 1;
        } else if (2 == verifyResultCode) {
            verifyResult = 2;
        } else if (3 == verifyResultCode) {
            verifyResult = 3;
        } else if (4 == verifyResultCode) {
            verifyResult = 4;
        } else if (5 == verifyResultCode) {
            verifyResult = 5;
        } else if (7 == verifyResultCode) {
            verifyResult = 7;
        } else if (8 == verifyResultCode) {
            verifyResult = 8;
        } else if (9 == verifyResultCode) {
            verifyResult = 9;
        } else if (10 == verifyResultCode) {
            verifyResult = 10;
        } else if (20 == verifyResultCode) {
            verifyResult = 20;
        } else if (16 == verifyResultCode) {
            verifyResult = 16;
        } else if (17 == verifyResultCode) {
            verifyResult = 17;
        } else if (19 == verifyResultCode) {
            verifyResult = 19;
        } else if (22 == verifyResultCode) {
            // Worked case: a component code of 22 or 24 is reported as 1, the same as a plain code
            // 1, so callers cannot tell these apart afterwards.
            verifyResult = 1;
        } else if (24 == verifyResultCode) {
            verifyResult = 1;
        } else if (25 == verifyResultCode) {
            // Code 25 is the only input that yields -2.
            verifyResult = -2;
        } else if (26 == verifyResultCode) {
            verifyResult = 1;
        } else { // el resto se devuelve sin mapear
            // Codes outside the table are returned as they are, so new component codes reach
            // callers without being translated.
            verifyResult = verifyResultCode;
        }


        // An error flagged in the nested result info takes precedence, and its message replaces
        // the certificate subject; without result info, the subject is always used.
        if(xMLComponentResultVerifyInfo.getResultInfo()!=null && xMLComponentResultVerifyInfo.getResultInfo().getError()) {
            subject=xMLComponentResultVerifyInfo.getResultInfo().getMessage();
        }else{
            subject=xMLComponentResultVerifyInfo.getSubject();
        }

        ResultVerifyLevelInfo resultVerifyLevelInfo = new ResultVerifyLevelInfo(verifyResult, subject);

        return resultVerifyLevelInfo;
    }

    //Mapeo resultados
    private static Integer mapVerifyResultCode(int verifyResult) {
        // Applies the same table as convertXMLComponentResultVerifyInfoToWSResultVerifyLevelInfo,
        // with 22, 24 and 26 folding into 1, 25 into -2, and unknown codes passed through.
        Integer xmlVerifyResult;
        if (verifyResult == 0) {
            xmlVerifyResult = 0;
        } else if (-1 == verifyResult) {
            xmlVerifyResult = -1;
        } else if (1 == verifyResult) {
            xmlVerifyResult = 1;
        } else if (2 == verifyResult) {
            xmlVerifyResult = 2;
        } else if (3 == verifyResult) {
            xmlVerifyResult = 3;
        } else if (4 == verifyResult) {
            xmlVerifyResult = 4;
        } else if (5 == verifyResult) {
            xmlVerifyResult = 5;
        } else if (7 == verifyResult) {
            xmlVerifyResult = 7;
        } else if (8 == verifyResult) {
            xmlVerifyResult = 8;
        } else if (9 == verifyResult) {
            xmlVerifyResult = 9;
        } else if (10 == verifyResult) {
            xmlVerifyResult = 10;
        } else if (20 == verifyResult) {
            xmlVerifyResult = 20;
        } else if (16 == verifyResult) {
            xmlVerifyResult = 16;
        } else if (17 == verifyResult) {
            xmlVerifyResult = 17;
        } else if (19 == verifyResult) {
            xmlVerifyResult = 19;
        } else if (22 == verifyResult) {
            xmlVerifyResult = 1;
        } else if (24 == verifyResult) {
            xmlVerifyResult = 1;
        } else if (25 == verifyResult) {
            xmlVerifyResult = -2;
        } else if (26 == verifyResult) {
            xmlVerifyResult = 1;
        } else { // el resto se devuelve sin mapear
            xmlVerifyResult = verifyResult;
        }

        return xmlVerifyResult;
    }

    /**
     * Copia la información común de validación de WSVerifyInfo a ParamsVerifyInfo.
     *
     * @param wsVerify     datos de verificación recibidos (XML o XADES)
     * @param paramsVerify parámetros de verificación del módulo XMLComponent
     */
    private static void copyVerifyInfo(WSVerifyInfo wsVerify, ParamsVerifyInfo paramsVerify ){

        // Both verify converters rely on this to set every shared field. Revocation, timestamp and
        // certificate checks are forced off, and only integrity checking follows the request.
        paramsVerify.setDataType(toDataTypeCode(wsVerify.getTipo()));
        paramsVerify.setEncoding(wsVerify.getEncoding());

        // In hash mode the data bytes are set even when null and the detached bytes become the
        // originally signed data. Digest algorithm and value are cleared, so the component works
        // from those bytes alone.
        if (wsVerify.isByHash()) {
            paramsVerify.setDataInDEREncoding(wsVerify.getDataBytes());
            paramsVerify.setOriginallySignedData(wsVerify.getDetachedDataBytes());

            paramsVerify.setUseDigestValue(true);
            paramsVerify.setDigestAlgorithm(null);
            paramsVerify.setDigestValue(null);
        } else {
            byte[] dataBytes = wsVerify.getDataBytes();
            // Outside hash mode, null data bytes leave the component's default unset instead of
            // overwriting it with null.
            if (dataBytes != null) {
                paramsVerify.setDataInDEREncoding(dataBytes);
            }
            paramsVerify.setOriginallySignedData(wsVerify.getDetachedDataBytes());
            paramsVerify.setUseDigestValue(false);
            paramsVerify.setDigestAlgorithm(null);
            paramsVerify.setDigestValue(null);
        }



        // Integrity is the only check taken from the request; each of the other checks below is
        // fixed.
        paramsVerify.setCheckIntegrity(wsVerify.isCheckIntegrity());
        // Revocation of the signer and of its chain is never checked here, no validation date is
        // set, caches are bypassed, and no updated signature, certificates or non-repudiation
        // record is requested.
        paramsVerify.setCheckRevocation(false);
        paramsVerify.setVerifyCertPathRevocation(false);

        paramsVerify.setValidationDate(null);
        paramsVerify.setIgnoreVerificationCaches(true);
        paramsVerify.setVerifyTimeStamp(false);
        paramsVerify.setIncludeCerts(false);
        paramsVerify.setReturnSignUpdated(false);
        paramsVerify.setRegisterOperationInNonRepudiation(false);
    }

    /**
     * Applies the same four-way switch as the inline one in the XAdES converter, including the
     * external URL entry for detached non-hash signatures. It needs to run after useDigestValue
     * has been set, because case 3 reads it.
     */
    private static void applyXadesSignType(WSXADESSignInfo signInfo, ParamsSignXAdESInfo target) {
        switch (signInfo.getSignType()) {
            case 0:
                target.setSignType(0);
                target.setDetached(false);
                return;
            case 1:
                target.setSignType(1);
                target.setDetached(false);
                return;
            case 2:
                target.setSignType(2);
                target.setDetached(false);
                return;
            case 3:
                target.setSignType(3);
                target.setDetached(true);
                // getUseDigestValue() is read from the target, so the digest-or-data decision must
                // already have been written to it.
                if (!target.getUseDigestValue()) {
                    ArrayList externalURLData = new ArrayList();
                    externalURLData.add(signInfo.getData());
                    target.setExternalURLData(externalURLData);
                }
                target.setDataInDEREncoding(null);
                break;
        }
    }

    /**
     * Sets the same enveloped and detached flags as the inline XML switch, but case 3 does not add
     * the URL reference that the inline version builds.
     */
    private static void applyXmlSignType(WSXMLSignInfo signInfo, ParamsSignXMLInfo target) {
        switch (signInfo.getSignType()) {
            case 0:
                target.setEnveloped(true);
                target.setDetached(false);
                return;
            case 1:
                target.setEnveloped(false);
                target.setDetached(false);
                return;
            case 2:
                target.setEnveloped(true);
                target.setDetached(false);
                return;
            case 3:
                target.setEnveloped(false);
                target.setDetached(true);
                break;
        }
    }

    /**
     * Maps the request's data type to the component code: 5, 10 and 2 become their Long
     * equivalents and every other value becomes null, for example 7 maps to null.
     */
    private static Long toDataTypeCode(int tipo){
        Long code = null;
        // The int is compared through its decimal string, so the result is the same as a direct
        // numeric comparison.
        String sTipo = Integer.toString(tipo);
        if ("5".equals(sTipo)) {
            code = 5L;
        } else if ("10".equals(sTipo)) {
            code = 10L;
        } else if ("2".equals(sTipo)) {
            code = 2L;
        }
        return code;
    }

    /**
     * Parses the chain length from the fixed strings "0", "1", "2" and "-1" (the last mapped to
     * 1). Anything else, including null and "", returns null, so callers apply their own default
     * afterwards.
     */
    private static Integer toCertPathLength(String value) {
        Integer certPathLength = null;
        if ("0".equals(value)) {
            certPathLength = 0;
        } else if ("1".equals(value)) {
            certPathLength = 1;
        } else if ("2".equals(value)) {
            certPathLength = 2;
        } else if ("-1".equals(value)) {
            certPathLength = 1;
        }
        return certPathLength;
    }

    /**
     * Passes the XAdES signing-certificate and key-info option through when it equals one of the
     * listed names and returns null otherwise; the list matches the inline chain in the XAdES
     * converter.
     */
    private static String normalizeXadesKeyInfoOption(String combinationValue) {
        String p = null;
        if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_NOT_INCLUDE_KEY_INFO";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "INCLUDE_AND_SIGN_SIGNING_CERTIFICATE_AND_INCLUDE_AND_NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_INCLUDE_SIGNING_CERTIFICATE_AND_INCLUDE_AND_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";
        }
        return p;
    }

    /**
     * Accepts only the listed key-info combinations, which cover signing of KeyInfo and the
     * issuer, subject-key and certificate inclusions, and returns the input unchanged on a match.
     * Null or unlisted values return null.
     */
    private static String normalizeKeyInfoCombination(String combinationValue) {
        String p = null;
        if ("SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_NOT_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";

        } else if ("NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE".equals(combinationValue)) {
            p = "NOT_SIGN_KEY_INFO_AND_INCLUDE_ISSUER_AND_SERIAL_NUMBER_AND_NOT_INCLUDE_SUBJECT_KEY_IDENTIFIER_AND_NOT_INCLUDE_X509_SIGNING_CERTIFICATE";
        }
        return p;
    }

    /**
     * Maps a digest OID string to the component's numeric algorithm id: the four recognized OIDs
     * give 2, 1, 15 and 18. Null, unknown OIDs and the first listed OID all give null, so callers
     * cannot tell them apart.
     */
    private static Long toDigestAlgorithmId(String digestAlgorithm) {
        Long algorithmId = null;
        if ("1.2.840.113549.2.2".equals(digestAlgorithm)) {
            // This OID is named explicitly but still yields null, the same as an unrecognized
            // value.
            algorithmId = null;
        } else if ("1.2.840.113549.2.5".equals(digestAlgorithm)) {
            algorithmId = 2L;
        } else if ("1.3.14.3.2.26".equals(digestAlgorithm)) {
            algorithmId = 1L;
        } else if ("2.16.840.1.101.3.4.2.1".equals(digestAlgorithm)) {
            algorithmId = 15L;
        } else if ("2.16.840.1.101.3.4.2.3".equals(digestAlgorithm)) {
            algorithmId = 18L;
        }
        return algorithmId;
    }

    /**
     * Obtiene el OID del algoritmo de hash a partir de su identificador en XMLComponent.
     *
     * @return OID del algoritmo, o null si no se reconoce
     */
    public static String convertXMLComponentDigestAlgorithmToWSDigestAlgorithm(Long idAlgorithm) {

        // Reverse of toDigestAlgorithmId for ids 2, 1, 15 and 18, so "1.3.14.3.2.26" to 1 and back
        // round-trips. Any other id returns null, and a null argument throws NullPointerException
        // because equals is called on it.
        String algorithm = null;
        if (idAlgorithm.equals(2L)) { // MD5:
            algorithm = "1.2.840.113549.2.5";
        } else if (idAlgorithm.equals(1L)) { // SHA1:
            algorithm = "1.3.14.3.2.26";
        } else if (idAlgorithm.equals(15L)) { // SHA256:
            algorithm = "2.16.840.1.101.3.4.2.1";
        } else if (idAlgorithm.equals(18L)) { // SHA512:
            algorithm = "2.16.840.1.101.3.4.2.3";
        }
        return algorithm;
    }


    /**
     * Sets the fixed internal flags that the XAdES converter also sets inline: no revocation
     * registration, caches bypassed, signature registered, internal keystore only, no pins, digest
     * value, timestamp or signature algorithm, and verifySigningCerts 0.
     */
    private static void applyXadesDefaults(ParamsSignXAdESInfo paramsSignXAdESInfo) {
        paramsSignXAdESInfo.setRegisterRevocationInf(false);
        paramsSignXAdESInfo.setIgnoreVerificationCaches(true);
        paramsSignXAdESInfo.setRegisterSign(true);
        paramsSignXAdESInfo.setUseExternalKeystores(false);
        paramsSignXAdESInfo.setAliasesPins(null);
        paramsSignXAdESInfo.setDigestValueInDEREncoding(null);
        paramsSignXAdESInfo.setTimeStamp(false);
        paramsSignXAdESInfo.setSignatureAlgorithm(null);
        paramsSignXAdESInfo.setVerifySigningCerts(0);
    }

    /**
     * XML-DSig version of the same fixed flags, with the same values as the inline block in the
     * XML converter.
     */
    private static void applyXmlDefaults(ParamsSignXMLInfo paramsSignXMLInfo) {
        paramsSignXMLInfo.setRegisterRevocationInf(false);
        paramsSignXMLInfo.setIgnoreVerificationCaches(true);
        paramsSignXMLInfo.setRegisterSign(true);
        paramsSignXMLInfo.setUseExternalKeystores(false);
        paramsSignXMLInfo.setAliasesPins(null);
        paramsSignXMLInfo.setDigestValueInDEREncoding(null);
        paramsSignXMLInfo.setTimeStamp(false);
        paramsSignXMLInfo.setSignatureAlgorithm(null);
        paramsSignXMLInfo.setVerifySigningCerts(0);
    }

    /**
     * Agrupa los resultados de verificación por nivel. El nivel 0 contiene el
     * resultado global, que pasa a -1 si algún resultado no es correcto.
     *
     * @param verifyListInfo resultados de verificación de XMLComponent
     * @return vector de niveles, cada uno un vector de ResultVerifyLevelInfo
     */

    public static Vector convertXMLDSigResultVerifyInfoSet(ResultVerifyInfoSet verifyListInfo){

        // The outer vector is indexed by verification level, and each slot holds a vector of
        // ResultVerifyLevelInfo.
        Vector resultInfoSet = new Vector();


        // Si los datos de entrada no son correctos se devuelve el error
        if(verifyListInfo.getResultInfo().getError()){
            // When the component reports an input error, the result is just level 0 with a single
            // -1 entry carrying the message, and the individual results are not examined.
            Vector result = new Vector();
            result.insertElementAt(new ResultVerifyLevelInfo(new Integer(-1), verifyListInfo.getResultInfo().getMessage()), 0);
            resultInfoSet.insertElementAt(result, 0);
            return resultInfoSet;
        }

        // incializamos el resultinfoset con un minimo de 1 nivel de verificacion

        Vector result = new Vector();
        // The global entry sits at index 0 of level 0 and starts as 0; results with level 0 are
        // appended after it in the same inner vector.
        result.insertElementAt(new ResultVerifyLevelInfo(new Integer(0), verifyListInfo.getResultInfo().getMessage()), 0);
        resultInfoSet.insertElementAt(result, 0);


        // Each result is converted first and then filed under its own level. Worked case: results
        // at levels 0 and 2 give [[global, r0], [], [r2]].
        for (Iterator iterator = verifyListInfo.getArrayList().iterator(); iterator.hasNext();) {
            ResultVerifyInfo resultVerifyInfo = (ResultVerifyInfo) iterator.next();
            ResultVerifyLevelInfo verify = Converter.convertXMLComponentResultVerifyInfoToWSResultVerifyLevelInfo(resultVerifyInfo);
            int level = resultVerifyInfo.getLevel();
            // Any mapped code other than 0, including -2 from component code 25, turns the global
            // entry into -1 with an empty error string. A later success does not reset it.
            if (verify.getVerifyResult().intValue() != 0) {
                ((ResultVerifyLevelInfo) result.get(0)).setVerifyResult(new Integer(-1));
                ((ResultVerifyLevelInfo) result.get(0)).setError("");
            }
            // The level is taken as an index, so it must be zero or more; a negative level makes
            // Vector.get throw ArrayIndexOutOfBoundsException.
            addToVerifyLevel(resultInfoSet, level, verify);
        }


        return resultInfoSet;

    }

    /**
     * Añade el resultado en el nivel indicado.
     *
     * @param result vector de niveles
     * @param index  nivel en el que se añade
     * @param verify resultado a añadir
     */
    private static void addToVerifyLevel(Vector result, int index, ResultVerifyLevelInfo verify) {
        // Si el vector no tiene 'index' posiciones se rellena de vectores
        // vacios hasta llegar
        // a index
        if (result.size() <= index) {
            // Pads the level vector with empty inner vectors until it has index + 1 slots; for
            // example, size 1 and index 3 adds three vectors, giving size 4.
            for (; result.size() <= index;)
                result.add(new Vector());
        }

        // Una vez que index es una posición válida, se agrega el dato en el
        // vector
        ((Vector) result.get(index)).add(verify);
    }

    /**
     * Flat counterpart for XAdES: all converted results go into a single vector in iteration
     * order, wrapped as the only level. There is no global entry, error check or use of levels.
     */
    public static Vector convertXADESResultVerifyInfoSet(ResultVerifyInfoSet verifyListInfo) {

        Vector resultSet = new Vector();

        Vector result = new Vector();
        // Each result is converted with the same code mapping and subject rule as in the
        // level-grouped version.
        for (Iterator iterator = verifyListInfo.getArrayList().iterator(); iterator.hasNext();) {

            ResultVerifyInfo resultVerifyInfo = (ResultVerifyInfo) iterator.next();
            ResultVerifyLevelInfo verify = Converter.convertXMLComponentResultVerifyInfoToWSResultVerifyLevelInfo(resultVerifyInfo);
            result.add(verify);

        }
        // An empty result list still yields one level, holding an empty vector.
        resultSet.add(result);

        return resultSet;
    }

}
