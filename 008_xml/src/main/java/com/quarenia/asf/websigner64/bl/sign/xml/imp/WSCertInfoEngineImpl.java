/*
 * Adapts the web signer's key store and certificate utilities to the common component's
 * certificate information interface. getSignCertsIntermediateInformation resolves each requested
 * signing certificate to a key store structure, checks it with Util.verificaUsoCert, records it in
 * the shared WSExtraParamsHandler and collects its private key and certificate.
 * verificaCertsStatus decodes Base64 certificates and marks each one as valid or not valid, either
 * against a given date or through Util; validateFromDataS routes to it with the signing date.
 * getCertInfo prints issuer and subject names using Bouncy Castle lookup tables extended with
 * extra attribute names. Most failures are reported through ResultInfo objects instead of being
 * thrown.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.imp;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.Util;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertInfoEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.CertTypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ParamsSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSubtypeInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ParamsX509Info;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler.ExtraParamsHandlersManager;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Declares no fields; the shared state it uses lives in WebSignerCore.keyStoreManager and in the
 * WSExtraParamsHandler returned by ExtraParamsHandlersManager.
 */
public class WSCertInfoEngineImpl implements CertInfoEngineIface {

  /**
   * Fills the key and certificate arrays in the same order as the signature certificate entries,
   * and each entry is turned by Integer.valueOf into an index into the key store manager.
   */
  public SignCertsIntermediateInformation getSignCertsIntermediateInformation(ParamsSignInfo paramsSignInfo) throws Exception {

    SignCertsIntermediateInformation certsIntermediateInformation = null;
    X509Certificate[] arrayX509Certificate = null;
    PrivateKey[] arrayPrivateKey = null;
    ResultInfo resultInfo = null;

    // Initialization
    certsIntermediateInformation = new SignCertsIntermediateInformation();

    // The result starts as a non-error with empty texts and is replaced only if a step inside the
    // try throws.
    resultInfo = new ResultInfo(false, "", "");

    certsIntermediateInformation.setResultInfo(resultInfo);

    try
      {
        // Both arrays are sized from the same list, so position i in the keys always belongs to
        // position i in the certificates.
        arrayPrivateKey = new PrivateKey[paramsSignInfo.getSignatureCertificates().length];

        arrayX509Certificate = new X509Certificate[paramsSignInfo.getSignatureCertificates().length];

        for (int i = 0; i < paramsSignInfo.getSignatureCertificates().length; i++)
          {
            int idx = Integer.valueOf((paramsSignInfo.getSignatureCertificates())[i]).intValue();
            StructureCertificates sc = WebSignerCore.keyStoreManager.getStructure(idx);

            // The check runs before the structure is recorded or its key is taken; if it throws,
            // the catch below turns the exception into an error result and neither array is
            // attached.
            Util.verificaUsoCert(sc);

            WSExtraParamsHandler wsExtraParamsHandler = (WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler();

            // Each pass overwrites the handler's structure, so after the loop it holds the last
            // requested certificate, which WSProviderEngineImpl reads to pick its provider,
            // signature and digest.
            wsExtraParamsHandler.setStructureCertificates(sc);

            arrayPrivateKey[i] = sc.getPrivateKey();

            arrayX509Certificate[i] = sc.getCertificate();
          }

        // Add the keys and certificates to the intermediate object
        certsIntermediateInformation.setObjArrayPrivateKey(arrayPrivateKey);

        certsIntermediateInformation.setObjArrayX509Certificate(arrayX509Certificate);
      }
    catch (Exception e)
      {
        // The error flag is set with the exception message; because the setters above run only
        // after the loop, partly filled arrays are never attached.
        resultInfo = new ResultInfo(true, "", e.getMessage());
        certsIntermediateInformation.setResultInfo(resultInfo);
      }

    return certsIntermediateInformation;
  }

  /**
   * Returns one single-entry state row per input certificate, 0 for valid and 2 for not valid.
   */
  public ResultVerifyCertInfo verificaCertsStatus(ParamsX509Info paramsX509Info, Date date, boolean includeRevocationInfo) {
    // Initialization
    ResultVerifyCertInfo resultVerifyCertInfo = new ResultVerifyCertInfo();

    ResultInfo resultInfo = new ResultInfo(false, "", "");

    resultVerifyCertInfo.setResultInfo(resultInfo);
    resultVerifyCertInfo.setResponses(null);

    // Each row is allocated before parsing, so a row exists even for a certificate that fails to
    // parse.
    Integer state[][] = new Integer[paramsX509Info.getCertArray().length][];

    for (int i = 0; i < state.length; i++)
      {
        state[i] = new Integer[1];

        try
          {
            CertificateFactory cf = CertificateFactory.getInstance("x509");

            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(BASE64Decoder.decode(paramsX509Info.getCertArray()[i])));

            boolean valid;
            // With a date, checkValidity signals an expired or not-yet-valid certificate with a
            // CertificateException subclass, caught here as not valid; for example, a certificate
            // whose validity ended the year before the date gets state 2.
            if (date != null)
              {
                try
                  {
                    cert.checkValidity(date);
                    valid = true;
                  }
                catch (java.security.cert.CertificateException ce)
                  {
                    valid = false;
                  }
              }
            else
              valid = Util.certificateValidity(Util.X509CertToMozillaCert(cert));

            // 0 = valid, 2 = not valid
            if (valid)
              state[i][0] = 0;
            else
              state[i][0] = 2;
              
          }
        catch (java.security.cert.CertificateException e)
          {
            // A certificate that cannot be parsed keeps a null entry in its row and makes the
            // overall result an error; later certificates are still checked, and a later failure
            // overwrites this message.
            resultInfo = new ResultInfo(true, "", e.getMessage());
            resultVerifyCertInfo.setResultInfo(resultInfo);
            e.printStackTrace();
          }
      }

    resultVerifyCertInfo.setState(state);

    return resultVerifyCertInfo;
  }

  /**
   * Accepts every certificate for the signing operation without inspecting it.
   */
  public boolean verificaUsoCertSignatureOperation(X509Certificate cert) {
    return true;
  }

  /**
   * Both names are reparsed from the JDK's DN string into an X509Name and printed with an extended
   * symbol table, so a dn qualifier attribute is labelled DN.
   */
  public CertInfo getCertInfo(X509Certificate cert) throws Exception {
    // Initialization
    CertInfo certInfo = new CertInfo();

    String dn = cert.getIssuerDN().getName();

    // The default tables are cloned so the added aliases do not change Bouncy Castle's shared
    // static tables for other callers.
    Hashtable oids = (Hashtable) X509Name.DefaultLookUp.clone();

    oids.put("dn_qualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnqualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnq", new DERObjectIdentifier("2.5.4.46"));
    oids.put("title", new DERObjectIdentifier("2.5.4.12"));

    Hashtable symbols = (Hashtable) X509Name.DefaultSymbols.clone();

    symbols.put(new DERObjectIdentifier("2.5.4.46"), "DN");

    // Passing false for the reverse flag both when parsing and when printing keeps the attributes
    // in the order of the source string.
    certInfo.setIssuer(new X509Name(false, oids, dn).toString(false, symbols));

    certInfo.setSerialNumber(cert.getSerialNumber());
    // The hex form is lowercase with no prefix; for example, serial 255 becomes "ff".
    certInfo.setSerialNumberInString(cert.getSerialNumber().toString(16));

    certInfo.setSubjectKeyIdentifier(selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.x509.X509Certificate.getSubjectKeyIdentifier(cert));

    dn = cert.getSubjectDN().getName();
    oids = (Hashtable) X509Name.DefaultLookUp.clone();

    oids.put("dn_qualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnqualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnq", new DERObjectIdentifier("2.5.4.46"));
    oids.put("title", new DERObjectIdentifier("2.5.4.12"));

    symbols = (Hashtable) X509Name.DefaultSymbols.clone();

    symbols.put(new DERObjectIdentifier("2.5.4.46"), "DN");

    certInfo.setSubject(new X509Name(false, oids, dn).toString(false, symbols));

    certInfo.setNotAfter(cert.getNotAfter());
    certInfo.setNotBefore(cert.getNotBefore());

    // getCertTypeInfo returns null, so the type info set here is always null.
    certInfo.setCertTypeInfo(getCertTypeInfo(cert));

    certInfo.setCertItems(null);
    certInfo.setResultInfo(new ResultInfo(false, "", ""));

    return certInfo;
  }

  /**
   * Returns null for any certificate.
   */
  public CertTypeInfo getCertTypeInfo(X509Certificate cert) throws Exception {
    return null;
  }

  /**
   * Returns -1 when the handler asks for chain verification, which is its default, and 0
   * otherwise; getCertificateChain in this package treats -1 as the whole chain and 0 as no
   * certificates.
   */
  public int getLimitVerify(X509Certificate cert) throws Exception {

    if (((WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler()).getVerifyCertChain())
      return -1;
    else
      return 0;
  }

  /**
   * Sets revocation info off and no repudiation on in the caller's own params object, then checks
   * validity at refSignDate; if refSignDate is null, verificaCertsStatus falls back to
   * Util.certificateValidity.
   */
  public ResultVerifyCertInfo validateFromDataS(ParamsX509Info paramsX509Info, ArrayList refData, Date refSignDate, Date refCurrentDate) {

    ResultVerifyCertInfo resultVerifyCertInfo = new ResultVerifyCertInfo();
    resultVerifyCertInfo.setResultInfo(new ResultInfo());

    paramsX509Info.setIncludeRevocationInfo(false);
    paramsX509Info.setNotUseRepudation(true);

    ResultVerifyCertInfo result = verificaCertsStatus(paramsX509Info, refSignDate, paramsX509Info.getIncludeRevocationInfo());

    return result;
  }

  /**
   * Returns the issuer name in the same format that getCertInfo produces.
   */
  private static String getIssuerDn(X509Certificate cert) {

    String dn = cert.getIssuerDN().getName();

    String resp = "";
    Hashtable oids = (Hashtable) X509Name.DefaultLookUp.clone();

    oids.put("dn_qualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnqualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnq", new DERObjectIdentifier("2.5.4.46"));
    oids.put("title", new DERObjectIdentifier("2.5.4.12"));

    Hashtable symbols = (Hashtable) X509Name.DefaultSymbols.clone();

    symbols.put(new DERObjectIdentifier("2.5.4.46"), "DN");

    resp = new X509Name(false, oids, dn).toString(false, symbols);

    return resp;
  }

  /**
   * Returns the subject name in the same format that getCertInfo produces.
   */
  private static String getSubjectDn(X509Certificate cert) {

    String dn = cert.getSubjectDN().getName();
    String resp = "";

    Hashtable oids = (Hashtable) X509Name.DefaultLookUp.clone();

    oids.put("dn_qualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnqualifier", new DERObjectIdentifier("2.5.4.46"));
    oids.put("dnq", new DERObjectIdentifier("2.5.4.46"));
    oids.put("title", new DERObjectIdentifier("2.5.4.12"));

    Hashtable symbols = (Hashtable) X509Name.DefaultSymbols.clone();

    symbols.put(new DERObjectIdentifier("2.5.4.46"), "DN");

    resp = new X509Name(false, oids, dn).toString(false, symbols);

    return resp;
  }

  /**
   * Returns null; no confidence key store is supplied.
   */
  public TbscryptoKS getConfidenceKeyStore() {
    return null;
  }

  /**
   * Returns null for any type and subtype.
   */
  public ResultSubtypeInfo getSubtypeToUpdateAfterCheckSettings(int type, String initialSubtype) {
    return null;
  }
}
