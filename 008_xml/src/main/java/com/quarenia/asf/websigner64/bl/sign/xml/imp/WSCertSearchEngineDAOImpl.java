/*
 * Looks up certificates held by WebSignerCore.keyStoreManager for the common component: by policy
 * name and serial, by subject key identifier, and as a chain of issuers built by matching DN
 * strings. Both single-certificate lookups store the found structure in the shared
 * WSExtraParamsHandler, so later provider, signature and digest choices in WSProviderEngineImpl
 * use that structure's key store. Chains are built only from certificates the key store manager
 * holds.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.imp;

import com.quarenia.asf.websigner64.bl.core.WebSignerCore;
import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

import selnezo.libs.com.quarenia.commoncomponent.iface.CertSearchEngineDAO;
import selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler.ExtraParamsHandlersManager;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;

public class WSCertSearchEngineDAOImpl implements CertSearchEngineDAO {
  public WSCertSearchEngineDAOImpl() {
  }

  /**
   * Records the structure as the current one in the handler before returning its certificate.
   */
  public X509Certificate getCertificate(String policyName, BigInteger serial) {
    StructureCertificates sc = WebSignerCore.keyStoreManager.getStructure(policyName, serial);

    WSExtraParamsHandler wsExtraParamsHandler = (WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler();

    wsExtraParamsHandler.setStructureCertificates(sc);

    return sc.getCertificate();
  }

  /**
   * Any exception while fetching the structure at the resolved index, such as an index with no
   * entry, yields null instead of being passed on.
   */
  public X509Certificate getCertificate(byte[] skid) {

    int index = WebSignerCore.keyStoreManager.getIndexFromSubjectKeyIdentifier(skid);

    try
      {
        StructureCertificates sc = WebSignerCore.keyStoreManager.getStructure(index);

        WSExtraParamsHandler wsExtraParamsHandler = (WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler();

        wsExtraParamsHandler.setStructureCertificates(sc);

        return sc.getCertificate();
      }
    catch (Exception e)
      {
        return null;
      }
  }

  /**
   * This method return the certificate chain for the gived certificate.
   * 
   * @param x509certificate
   *          X509Certificate
   * @param i
   *          int
   * @return X509Certificate[]
   */
  public X509Certificate[] getCertificateChain(X509Certificate x509certificate, int i) {
    // The chain starts at the direct issuer of the given certificate, not at the certificate
    // itself, and is null instead of empty when nothing is found or when i is 0 or below -1; for
    // example, with an intermediate and a root held, i = 2 or -1 gives intermediate then root, and
    // i = 1 gives only the intermediate.
    X509Certificate tempCert = null;
    X509Certificate certificates[] = null;
    Vector vc = new Vector();
    int limit;

    tempCert = findIssuerCertificate(x509certificate);

    if (i > 0)
      {
        // At most i certificates, stopping at a self-signed one
        for (limit = 0; (limit < i) && (tempCert != null); limit++)
          {
            vc.addElement(tempCert);

            // Issuer and subject are compared ignoring case; a self-signed certificate ends the
            // walk after being added, so a root appears once at the end.
            if (!tempCert.getIssuerDN().getName().toLowerCase().equals(tempCert.getSubjectDN().getName().toLowerCase()))
              {
                tempCert = findIssuerCertificate(tempCert);
                if (tempCert == null)
                  tempCert = null;
              }
            else
              tempCert = null;
          }
      }
    else if (i == -1)
      {
        // The whole chain up to a self-signed certificate
        while (tempCert != null)
          {
            vc.addElement(tempCert);

            if (!tempCert.getIssuerDN().getName().toLowerCase().equals(tempCert.getSubjectDN().getName().toLowerCase()))
              {
                tempCert = findIssuerCertificate(tempCert);
                if (tempCert == null)
                  tempCert = null;
              }
            else
              tempCert = null;
          }
      }

    if (vc.size() > 0)
      {
        certificates = new X509Certificate[vc.size()];

        for (int y = 0; y < vc.size(); y++)
          {
            certificates[y] = (X509Certificate) vc.get(y);
          }
      }

    return certificates;
  }

  /**
   * Scans the structures in order and returns the first whose subject DN string exactly equals the
   * issuer DN string of xc, unlike the case-insensitive self-signed test above; it returns null
   * when none match or a parse fails.
   */
  private static X509Certificate findIssuerCertificate(X509Certificate xc) {

    // Not recursive: only the direct issuer certificate is returned.
    X509Certificate issuerCert = null;
    CertificateFactory cf = null;
    X509Certificate cXc = null;
    X509Certificate cTempXc = null;

    Vector certificates = WebSignerCore.keyStoreManager.structCertificate;

    try
      {
        for (int index = 0; index < certificates.size(); index++)
          {
            cTempXc = ((StructureCertificates) certificates.elementAt(index)).getCertificate();

            cf = CertificateFactory.getInstance("X509");

            // Both certificates are parsed again through the same factory, so both DN strings
            // being compared are produced by one implementation.
            cXc = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(xc.getEncoded()));

            cTempXc = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cTempXc.getEncoded()));

            if (cXc.getIssuerDN().getName().equals(cTempXc.getSubjectDN().getName()))
              {
                issuerCert = ((StructureCertificates) certificates.elementAt(index)).getCertificate();
                break;
              }
          }
      }
    catch (CertificateException ce)
      {
        ce.printStackTrace();
        issuerCert = null;
      }

    return issuerCert;
  }
}
