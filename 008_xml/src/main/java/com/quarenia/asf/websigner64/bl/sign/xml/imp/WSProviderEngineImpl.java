/*
 * Chooses cryptographic providers and algorithm objects for the common component, preferring the
 * key store of the structure currently held in WSExtraParamsHandler. loadProviders lists that key
 * store's provider first and then every installed provider, so one name can appear twice.
 * getAlgorithm maps numeric algorithm identifiers to an OID, name, description and type.
 * getSignatureInstance and getMessageDigestInstance go through the key store when a structure is
 * set and through default lookups otherwise, so the certificate lookups that set the structure
 * must run first for the key store to be used.
 */
package com.quarenia.asf.websigner64.bl.sign.xml.imp;

import com.quarenia.asf.websigner64.bl.util.integration.StructureCertificates;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;

import selnezo.libs.com.quarenia.commoncomponent.iface.ProviderEngineIface;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.util.extraparamshandler.ExtraParamsHandlersManager;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfo;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;

public class WSProviderEngineImpl implements ProviderEngineIface {

  public WSProviderEngineImpl() {
  }

  public ProviderInfoSet loadProviders() {

    StructureCertificates structureCertificates = null;

    structureCertificates = ((WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler()).getStructureCertificates();

    ProviderInfoSet providerInfoSet = null;
    ArrayList listProviderInfo = new ArrayList();
    ProviderInfo providerInfo = new ProviderInfo();

    // The key store's provider comes first when a certificate structure is set, then all installed providers.

    if (structureCertificates != null)
      {
        // The name comes from the provider that backs the selected structure's key store, and it
        // is placed ahead of the installed providers.
        providerInfo.setProviderName(structureCertificates.getKeyStore().store.getProvider().getName());
        listProviderInfo.add(providerInfo);
      }

    // Installed providers are added in the order Security returns them, which is their preference
    // order.
    Provider[] providers = Security.getProviders();

    if (providers != null)
      for (int i = 0; i < providers.length; i++)
        {
          providerInfo = new ProviderInfo();

          providerInfo.setProviderName(providers[i].getName());

          listProviderInfo.add(providerInfo);
        }

    providerInfoSet = new ProviderInfoSet(listProviderInfo);

    return providerInfoSet;
  }

  /**
   * Returns null for any identifier outside 1 to 18; the type follows the comment above the
   * switch, so for example identifier 15 gives SHA-256 with type 3, a message digest.
   */
  public AlgorithmInfo getAlgorithm(Long algId) throws Exception {

    String oid = null;
    String algName = null;
    String algDescription = null;
    int algType = 0;
    AlgorithmInfo algorithmInfo = null;

    // Algorithm types: 1 public key, 2 symmetric, 3 message digest, 4 key wrap, 5 key agreement
    switch (algId.intValue())
      {

      case 1:
        oid = "1.3.14.3.2.26";
        algName = "SHA";
        algDescription = "SHA1";
        algType = 3;
        break;
      case 2:
        oid = "1.2.840.113549.2.5";
        algName = "MD5";
        algDescription = "MD5";
        algType = 3;
        break;
      case 3:
        oid = "1.3.14.3.2.7";
        algName = "DES/CBC/PKCS5Padding";
        algDescription = "DES";
        algType = 2;
        break;
      case 4:
        oid = "1.2.840.113549.3.7";
        algName = "3DES/CBC/PKCS5Padding";
        algDescription = "3DES";
        algType = 2;
        break;
      case 5:
        oid = "2.16.840.1.101.3.4.1.2";
        algName = "AES/CBC/PKCS5Padding";
        algDescription = "AES";
        algType = 2;
        break;
      case 6:
        oid = "1.3.6.1.4.1.188.7.1.1.2";
        algName = "IDEA/CBC/PKCS5Padding";
        algDescription = "IDEA";
        algType = 2;
        break;
      case 7:
        oid = "1.2.840.113549.1.1.1";
        algName = "RSA";
        algDescription = "RSA";
        algType = 1;
        break;
      case 8:
        oid = "1.2.840.10040.4.1";
        algName = "DSA";
        algDescription = "DSA";
        algType = 1;
        break;
      case 9:
        oid = "1.2.840.10046.2.1";
        algName = "DH";
        algDescription = "DH";
        algType = 1;
        break;
      case 10:
        oid = "1.2.840.113549.1.9.16.3.7";
        algName = "RC2WrapRC2";
        algDescription = "RC2Wrap";
        algType = 4;
        break;
      case 11:
        oid = "1.2.840.113549.1.9.16.3.6";
        algName = "3DESWrap3DES";
        algDescription = "3DESWrap";
        algType = 4;
        break;
      case 12:
        oid = "1.2.840.113549.1.9.16.3.5";
        algName = "ESDH";
        algDescription = "ESDH";
        algType = 5;
        break;
      case 13:
        oid = "1.2.840.113549.3.2";
        algName = "RC2/CBC/PKCS5Padding";
        algDescription = "RC2";
        algType = 2;
        break;
      case 14:
        oid = "2.16.840.1.101.3.4.1.42";
        algName = "AES256/CBC/PKCS5Padding";
        algDescription = "AES256";
        algType = 2;
        break;
      case 15:
        oid = "2.16.840.1.101.3.4.2.1";
        algName = "SHA-256";
        algDescription = "SHA-256";
        algType = 3;
        break;
      case 16:
        oid = "1.2.840.113549.1.1.7";
        algName = "RSA/OAEP";
        algDescription = "RSA/OAEP";
        algType = 1;
        break;
      case 17:
        oid = "2.16.840.1.101.3.4.1.22";
        algName = "AES192/CBC/PKCS5Padding";
        algDescription = "AES192";
        algType = 2;
        break;
      case 18:
        oid = "2.16.840.1.101.3.4.2.3";
        algName = "SHA-512";
        algDescription = "SHA-512";
        algType = 3;
        break;
      default:
        return null;
      }

    // All five values from the chosen case are copied into a new object on each call.
    algorithmInfo = new AlgorithmInfo();

    algorithmInfo.setAlgId(algId);
    algorithmInfo.setAlgDescription(algDescription);
    algorithmInfo.setAlgName(algName);
    algorithmInfo.setAlgType(algType);
    algorithmInfo.setOid(oid);

    return algorithmInfo;
  }

  /**
   * Gives the same result for either value of isResponse.
   */
  public AlgorithmInfo getAlgorithmResponse(Long algId, boolean isResponse) throws Exception {
    return getAlgorithm(algId);
  }

  /**
   * With a structure set, the name is mapped to an AlgorithmID and the signature is taken from
   * that key store; an unmapped name or a NoSuchProviderException, which is printed, gives null.
   * Without a structure, AlgorithmID chooses the provider from providerInfoSet.
   */
  public Signature getSignatureInstance(String signAlg, ProviderInfoSet providerInfoSet) throws NoSuchAlgorithmException {

    AlgorithmID algorithmID = null;
    StructureCertificates sc = ((WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler()).getStructureCertificates();

    Signature signature = null;

    if (sc != null)
      {
        try
          {
            if ((algorithmID = AlgorithmID.getAlgOIDByName(signAlg)) != null)
              signature = sc.getKeyStore().getSignature(algorithmID.getAlgorithm());
          }
        catch (NoSuchProviderException e)
          {
            e.printStackTrace();
          }
      }
    else
      {
        algorithmID = AlgorithmID.getAlgOIDByName(signAlg);
        signature = algorithmID.getSignatureInstance(providerInfoSet);
      }

    return signature;
  }

  public MessageDigest getMessageDigestInstance(String messageDigest) throws NoSuchAlgorithmException {
    StructureCertificates sc;
    MessageDigest md;

    // With a certificate structure set, try the key store's digest first, else use the default providers

    sc = ((WSExtraParamsHandler) ExtraParamsHandlersManager.getExtraParamsHandler()).getStructureCertificates();

    if (sc != null)
      {
        // When the key store offers no digest for the name, AlgorithmID's default instance is used
        // instead; with no structure, MessageDigest.getInstance throws NoSuchAlgorithmException
        // for an unknown name.
        md = sc.getKeyStore().getMessageDigest(messageDigest);

        if (md == null)
          {
            AlgorithmID algorithmID = AlgorithmID.getAlgOIDByName(messageDigest);
            md = algorithmID.getMessageDigestInstance();
          }
      }
    else
      md = MessageDigest.getInstance(messageDigest);

    return md;
  }
}
