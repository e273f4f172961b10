package com.quarenia.asf.websigner64.bl.sign.binary;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCADESVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSCMSVerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSPKCS7VerifyInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSSignInfo;
import com.quarenia.asf.websigner64.bl.util.bean.WSVerifyInfo;
import org.mozilla.jss.asn1.ANY;
import org.mozilla.jss.asn1.ASN1Util;
import org.mozilla.jss.asn1.ASN1Value;
import org.mozilla.jss.asn1.CHOICE;
import org.mozilla.jss.asn1.GeneralizedTime;
import org.mozilla.jss.asn1.IA5String;
import org.mozilla.jss.asn1.INTEGER;
import org.mozilla.jss.asn1.InvalidBERException;
import org.mozilla.jss.asn1.NULL;
import org.mozilla.jss.asn1.OBJECT_IDENTIFIER;
import org.mozilla.jss.asn1.OCTET_STRING;
import org.mozilla.jss.asn1.SEQUENCE;
import org.mozilla.jss.asn1.SET;
import org.mozilla.jss.asn1.Tag;
import org.mozilla.jss.asn1.UTCTime;
import org.mozilla.jss.asn1.UTF8String;
import org.mozilla.jss.crypto.DigestAlgorithm;
import org.mozilla.jss.crypto.SignatureAlgorithm;
import org.mozilla.jss.pkcs7.Attribute;
import org.mozilla.jss.pkcs7.ContentInfo;
import com.quarenia.asf.websigner64.bl.util.jss.pkcs7.RoleSyntax;
import org.mozilla.jss.pkcs7.SignedData;
import org.mozilla.jss.pkcs7.SignerInfo;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cades.ESSCertID;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cades.IssuerSerial;
import com.quarenia.asf.websigner64.bl.util.jss.pkix.cades.SigningCertificate;
import org.mozilla.jss.pkix.cert.Certificate;
import org.mozilla.jss.pkix.cert.CertificateInfo;
import org.mozilla.jss.pkix.cms.IssuerAndSerialNumber;
import org.mozilla.jss.pkix.cms.SignerIdentifier;
import org.mozilla.jss.pkix.primitive.AlgorithmIdentifier;
import org.mozilla.jss.pkix.primitive.DirectoryString;
import org.mozilla.jss.pkix.primitive.Name;
import com.quarenia.asf.websigner64.bl.util.sign.smime.SMIMECapabilitiesAlgorithms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.ParseError;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.structures.AlgorithmID;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7Data;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.pkcs7.PKCS7SignedData;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayInputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.ByteArrayOutputStream;
import selnezo.libs.com.quarenia.tbsutil.stream.FileInputStream;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;

/**
 * Clase de Utilidades usadas para generar distintos tipos de firmas unificadas bajo una estructura comun
 * 
 */
public class UtilBinarySign {

  private static Log log = UtilLogs.getLog(UtilBinarySign.class);

  /**
   * Crea los atributos necesarios para generar la firma. El verdadero valor de este m&eacute;todo es usado cuando se generan
   * firmas en formato AdES. Se firma mediante firmas detached. El atributo id-messageDigest sirve para contener el valor del hash
   * de los datos acuales y poder hacer la firma detached.
   * @param digest Datos que se tratan en la firma
   * @param format Formato de firma por el cual se solicit&oacute; la firma
   * @param signingCert Certificado con el que se va a firmar
   * @param contentType ID del tipo de contenido que se va a firmar
   * @param signInfo Informacion de la firma solicitada
   * @return Datos que componen una lista de atributos de una firma
   * @throws Exception
   */
  protected static SET createAttributes(byte[] digest, String format, Certificate signingCert, OBJECT_IDENTIFIER contentType, WSSignInfo signInfo)
      throws Exception {
    log.writeTrace(20, "Entrando en createAttributes");
    SET attrs = new SET();
    SET digestAttributeValue = new SET();
    digestAttributeValue.addElement(new OCTET_STRING(digest));

    // Format "1" (PKCS#7) uses org.mozilla.jss.pkcs7.Attribute, and "3", "4" and "7" use the
    // pkix.primitive one. The readers below cast by format, so mixing the two classes breaks them.
    if (format.equals("1")) {
      // Anhade el digest de los atributos para poder hacer la firma detached
      // Setear atributo de digest de los datos
      attrs.addElement(new Attribute(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.4"), digestAttributeValue));
    } else if (format.equals("3") || format.equals("7") || format.equals("4")) {
      // Anhade el digest de los atributos para poder hacer la firma detached
      attrs.addElement(new org.mozilla.jss.pkix.primitive.Attribute(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.4"),
          digestAttributeValue));
    }

    // Setear tipo de contenido
    SET contentTypeJSS = new SET();

    // A null content type becomes ContentInfo.DATA before it is encoded.
    if (contentType == null) {
      // por defecto es tipo dato, pero si firmamos datos nunca pasa por aqui
      // porque en el content type llega el tipo de los datos
      contentType = ContentInfo.DATA;
    }

    contentTypeJSS.addElement(contentType);

    if (format.equals("1")) {
      // insertar el content type para el PKCS7
      attrs.addElement(new Attribute(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.3"), contentTypeJSS));
    } else if (format.equals("3")
        || format.equals("7")
        || format.equals("4")) {
      // insertar el content type para el CMS
      attrs.addElement(new org.mozilla.jss.pkix.primitive.Attribute(new OBJECT_IDENTIFIER(
          "1.2.840.113549.1.9.3"), contentTypeJSS));
    }
    // Obteniendo todos los atributos requeridos del leve de
    // bloqueo
    if (format.equals("7")) {
      // For format "7", signInfo must be a WSCADESSignInfo, because every optional attribute below
      // casts to it.
      attrs.addElement(buildSigningCertificateAttribute(signingCert));
      // Anhade la politica de firma si la tenemos
      if (((WSCADESSignInfo) signInfo).getPolicyIdentifier() != null && !"".equals(((WSCADESSignInfo) signInfo).getPolicyIdentifier())) {
        attrs.addElement(getSignaturePolicyIdentifierAttribute((WSCADESSignInfo) signInfo));
      }
      // Anhade los hint del contenido
      if (((WSCADESSignInfo) signInfo).getContentHints() != null) {
        attrs.addElement(getContentHintsAttribute((WSCADESSignInfo) signInfo));
      }
      // Anhade el rol del firmante
      if (((WSCADESSignInfo) signInfo).getRole() != null && !"".equals(((WSCADESSignInfo) signInfo).getRole())) {
        attrs.addElement(getRoleAttribute((WSCADESSignInfo) signInfo));
      }
      // Anhade la localizacion del firmante
      if (((WSCADESSignInfo) signInfo).getLocation() != null) {
        attrs.addElement(getSignerLocationAttribute((WSCADESSignInfo) signInfo));
      }
      // Anhade tipo de compromiso que la firma implica
      if (((WSCADESSignInfo) signInfo).getSelectedCommitmentType() != null) {
        attrs.addElement(getCommitmentTypeIndicationAttribute((WSCADESSignInfo) signInfo));
      }
    }
    if (format.equals("4")) {
      // This builds the same structure as buildIssuerSerialAttribute. Keep both in step.
      CertificateInfo certificateInfo = signingCert.getInfo();
      // Setear el Identificador del certificado.
      OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.11");
      SET attributeValue = new SET();
      // IssuerAndSerialNumber
      Name issuer_1 = certificateInfo.getIssuer();
      INTEGER serialNumber_1 = certificateInfo.getSerialNumber();
      IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer_1, serialNumber_1);
      CHOICE cIssuerAndSerialNumber = new CHOICE(new Tag(0L), issuerAndSerialNumber);
      SET values = new SET();
      values.addElement(cIssuerAndSerialNumber);
      org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
          attributeType, values);
      attrs.addElement(attributeAux);
      attrs.addElement(buildSigningCertificateAttribute(signingCert));
    }

    // For formats other than "1", "3", "4" and "7", the signing time is not added even when asked
    // for.
    if (signInfo.isSignDate()) {
      if (format.equals("1")) {
        // Se settea el atributo de la fecha de firma para que pueda ser
        // verificado y no caduque en el tiempo
        SET signingTime = createSigningTimeSet();

        attrs.addElement(new Attribute(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.5"), signingTime));
      } else if (format.equals("3")
          || format.equals("7")
          || format.equals("4")) {
        // Se settea el atributo de la fecha de firma para que pueda ser
        // verificado y no caduque en el tiempo
        SET signingTime = createSigningTimeSet();

        attrs.addElement(new org.mozilla.jss.pkix.primitive.Attribute(new OBJECT_IDENTIFIER(
            "1.2.840.113549.1.9.5"), signingTime));
      }
    }

    log.writeTrace(20, "Saliendo de createAttributes");
    return attrs;
  }

  /**
   * Construye el SignerInfo de una firma cuyo valor ya se ha calculado con el almac&eacute;n del certificado (JSS solo
   * crea SignerInfo firmando &eacute;l mismo con una clave NSS). El identificador del firmante decide el tipo: con un
   * IssuerAndSerialNumber de PKCS#7 se crea un SignerInfo PKCS#7 v1.5 (digestEncryptionAlgorithm = algoritmo de cifrado,
   * p. ej. rsaEncryption); con un SignerIdentifier, un SignerInfo CMS (versi&oacute;n 1 o 3 seg&uacute;n el identificador,
   * signatureAlgorithm = algoritmo de firma con resumen).
   * @param signerId IssuerAndSerialNumber de PKCS#7 o SignerIdentifier de CMS
   * @param signedAttributes atributos firmados, o null si se firmaron los datos
   * @param signature valor de la firma
   * @param signatureAlgorithm algoritmo de firma con el que se calcul&oacute;
   * @return org.mozilla.jss.pkcs7.SignerInfo u org.mozilla.jss.pkix.cms.SignerInfo
   * @throws Exception si no se puede codificar
   */
  protected static ASN1Value createSignerInfo(ASN1Value signerId, SET signedAttributes, byte[] signature,
      SignatureAlgorithm signatureAlgorithm) throws Exception {
    // The kind of signerId decides the output: a SignerIdentifier gives a CMS SignerInfo, anything
    // else a PKCS#7 one. Only a subject key identifier raises the version to 3.
    boolean cms = signerId instanceof SignerIdentifier;
    boolean ski = cms && SignerIdentifier.SUBJECT_KEY_IDENTIFIER.equals(((SignerIdentifier) signerId).getType());
    // The elements follow the SignerInfo field order. Reordering them makes the decode below fail.
    SEQUENCE signerInfo = new SEQUENCE();
    signerInfo.addElement(new INTEGER(ski ? 3 : 1));
    signerInfo.addElement(signerId);
    // The digest algorithm is taken from the signature algorithm. It has to be the one used on
    // signedAttributes, or verifiers will compute a different hash.
    signerInfo.addElement(new AlgorithmIdentifier(signatureAlgorithm.getDigestAlg().toOID(), null));
    // Signed attributes go in with context tag [0]. If the data itself was signed (null), the
    // field is left out.
    if (signedAttributes != null) {
      signerInfo.addElement(new Tag(0L), signedAttributes);
    }
    // PKCS#7 expects the bare encryption algorithm here, for example rsaEncryption. CMS expects
    // the combined signature-with-digest algorithm.
    OBJECT_IDENTIFIER signatureOID = cms ? signatureAlgorithm.toOID() : signatureAlgorithm.getRawAlg().toOID();
    signerInfo.addElement(new AlgorithmIdentifier(signatureOID, null));
    signerInfo.addElement(new OCTET_STRING(signature));
    // Encoding and then decoding through the library template turns this generic SEQUENCE into a
    // typed SignerInfo.
    byte[] encoded = ASN1Util.encode(signerInfo);
    if (cms) {
      return ASN1Util.decode(org.mozilla.jss.pkix.cms.SignerInfo.getTemplate(), encoded);
    }
    return ASN1Util.decode(SignerInfo.getTemplate(), encoded);
  }

  public static org.mozilla.jss.pkix.primitive.Attribute getDefaultSequenceSMIMECapabilities() {
    log.writeTrace(20, "Entrando en getDefaultSMIMECapabilities");
    SET attributeValue = new SET(); // attr values

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.15");
    SEQUENCE algs = new SEQUENCE();
    SMIMECapabilitiesAlgorithms smimeCapabilitiesA = new SMIMECapabilitiesAlgorithms();
    smimeCapabilitiesA.initDefaultAlgorithms();

    // The capabilities list is written in this order, symmetric, then signature, then key
    // encipherment, and S/MIME reads that order as preference.
    for (Iterator iter = smimeCapabilitiesA.getSymmetricAlgorithms().iterator(); iter.hasNext();) {
      ASN1Value element = (ASN1Value) iter.next();
      algs.addElement(element);
    }

    for (Iterator iter = smimeCapabilitiesA.getSignatureAlgorithms().iterator(); iter.hasNext();) {
      ASN1Value element = (ASN1Value) iter.next();
      algs.addElement(element);
    }

    for (Iterator iter = smimeCapabilitiesA.getKeyEnciphermentAlgorithms().iterator(); iter.hasNext();) {
      ASN1Value element = (ASN1Value) iter.next();
      algs.addElement(element);
    }

    attributeValue.addElement(algs);

    org.mozilla.jss.pkix.primitive.Attribute attributeAux1 = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);

    log.writeTrace(30, "Saliendo de getDefaultSMIMECapabilities");
    return attributeAux1;
  }

  /**
   * Construye el atributo con el IssuerAndSerialNumber del certificado del firmante.
   * @param signingCertInfo Informacion del certificado del firmante
   * @return Atributo con el IssuerAndSerialNumber
   */
  private static org.mozilla.jss.pkix.primitive.Attribute buildIssuerSerialAttribute(
      CertificateInfo signingCertInfo) {
    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.11"); // attr type

    SET attributeValue = new SET(); // attr values

    Name issuer_1 = signingCertInfo.getIssuer();
    INTEGER serialNumber_1 = signingCertInfo.getSerialNumber();

    IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(issuer_1, serialNumber_1);
    CHOICE cIssuerAndSerialNumber = new CHOICE(new Tag(0L), issuerAndSerialNumber);
    SET values = new SET();
    values.addElement(cIssuerAndSerialNumber);

    org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, values);

    return attributeAux;
  }

  /**
   * Construye el atributo SigincCertificate para las firmas AdES sin la posibilidad de personalizarlas.
   * @param signingCert Certificado del firmante
   * @return Atributo firments SigningCertificate
   */
  private static org.mozilla.jss.pkix.primitive.Attribute buildSigningCertificateAttribute(
      Certificate signingCert) {
    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.12"); // attr type -
    // id-aa-signingCertificate

    // SigningCertificate
    org.mozilla.jss.pkix.primitive.Attribute attributeAux = null;

    SET attributeValue = new SET(); // attr values

    // Returns null if the certificate cannot be encoded or hashed. The error is only logged, so
    // callers receive null instead of an exception.
    try {
      // Calculando el hash del certificado.
      ByteArrayOutputStream aux = new ByteArrayOutputStream();
      signingCert.encode(aux);
      byte[] encoded_1 = aux.toByteArray();
      aux.close();
      // The ESSCertID hash is SHA-1 over the whole DER-encoded certificate.
      byte[] hashedEncoded = (MessageDigest.getInstance("SHA-1")).digest(encoded_1);

      // Montando el IssuerSerial
      CertificateInfo signingCertInfo = signingCert.getInfo();
      Name issuer_1 = signingCertInfo.getIssuer();
      INTEGER serialNumber_1 = signingCertInfo.getSerialNumber();

      IssuerSerial trustedCertsID = new IssuerSerial(issuer_1, serialNumber_1);

      ESSCertID signingCertID = new ESSCertID(new OCTET_STRING(hashedEncoded), trustedCertsID);
      SigningCertificate SCer = new SigningCertificate(signingCertID);
      SET values = new SET();
      values.addElement(SCer);
      attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(attributeType, values);

    } catch (Exception e) {
      log.writeTrace(10, "Excepción: " + TBSException.getStackTrace(e));
    }
    return attributeAux;
  }

  /**
   * Construye el atributo signingTime para las firmas PKCS#7 sin la posibilidad de personalizarlas.
   * @return Atributo con la firma informada y create desde el host
   */
  private static Attribute getPkcs7SigningTimeAttribute() {
    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.5"); // attr type - id-signingTime

    SET attributeValue = createSigningTimeSet();// attr values

    return new Attribute(attributeType, attributeValue);

  }

  /**
   * Construye el atributo signingTime para las firmas firmas en formato CMS con Adjunto y/o AdES sin la posibilidad de
   * personalizarlas.
   * @return Atributo con la firma informada y creada desde el host
   */
  private static org.mozilla.jss.pkix.primitive.Attribute getSigningTimeAttribute() {
    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.5"); // attr type - id-signingTime

    SET attributeValue = createSigningTimeSet();// attr values

    return new org.mozilla.jss.pkix.primitive.Attribute(attributeType, attributeValue);

  }

  private static SET createSigningTimeSet() {
    SET attributeValue;// attr values
    attributeValue = new SET();
    Object signingTime = null;
    GregorianCalendar cal = new GregorianCalendar(); // Cogemos la fecha del servidor
    Date today = (Date) cal.getTime();
    log.writeTrace(30, "Fecha de firma: " + today);

    // Lo transformamos. Cualquier fecha entre 1950 y 2049 debe cogerse como
    // UTC y codificarse en UTC
    GregorianCalendar calInicio = new GregorianCalendar(1950, 0, 1);
    Date dateInicio = calInicio.getTime();
    GregorianCalendar calFin = new GregorianCalendar(2049, 11, 31);
    Date dateFin = calFin.getTime();
    // Codificacion en UTC
    if (today.after(dateInicio) && today.before(dateFin)) {
      // UTCTime is used only strictly inside the window from calInicio to calFin, both at local
      // midnight in the default time zone. Anything else, including the bounds, is encoded as
      // GeneralizedTime.
      signingTime = new UTCTime(today);
    } else {
      signingTime = new GeneralizedTime(today);// generalized time
    }
    attributeValue.addElement((ASN1Value) signingTime);
    return attributeValue;
  }

  private static org.mozilla.jss.pkix.primitive.Attribute getSignaturePolicyIdentifierAttribute(WSCADESSignInfo signInfo)
      throws Exception {
    log.writeTrace(20, "Entando en getSignaturePolicyIdentifierAttribute");

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.15");
    SET attributeValue = new SET();
    OBJECT_IDENTIFIER policyIdentifier = new OBJECT_IDENTIFIER(signInfo.getPolicyIdentifier());

    SEQUENCE sequenceSignPolicyID = new SEQUENCE();

    String hashAlgOID = "1.3.14.3.2.26";
    OBJECT_IDENTIFIER hashAlgI = null;
    // Hash algorithm choice: an explicit OID wins, then one inferred from the length of the
    // precalculated hash, then the default in hashAlgOID.
    if (signInfo.getPrecalculatedPolicyHashAlgorithm() != null && !"".equals(signInfo.getPrecalculatedPolicyHashAlgorithm())) {
      hashAlgOID = signInfo.getPrecalculatedPolicyHashAlgorithm();
      hashAlgI = new OBJECT_IDENTIFIER(hashAlgOID);
    } else if (signInfo.getPrecalculatedPolicyHash() != null && !"".equals(signInfo.getPrecalculatedPolicyHash())) {
      // calculamos el algoritmo de hash en funcion del hash precalculado
      byte[] thePrecalculatedPolicyHash = signInfo.getPrecalculatedPolicyHash();
      hashAlgOID = getHashAlgorithmOid(thePrecalculatedPolicyHash); // 1.2.840.113549.2.2 MD2 8 bytes
      // 1.2.840.113549.2.5 MD5 16 bytes
      // 1.3.14.3.2.26 SHA-1 20 bytes
      // 2.16.840.1.101.3.4.2.1 SHA-256 32 bytes
      // 2.16.840.1.101.3.4.2.3 SHA-512 64 bytes

      hashAlgI = new OBJECT_IDENTIFIER(hashAlgOID);

    } else
      hashAlgI = new OBJECT_IDENTIFIER(hashAlgOID);

    SEQUENCE hashAlg = new SEQUENCE();
    hashAlg.addElement(hashAlgI);
    hashAlg.addElement(new NULL());

    OCTET_STRING hash = null;
    // Hash value: the precalculated bytes as given, else the digest of the document loaded from
    // the policy URI, else an empty OCTET STRING.
    if (signInfo.getPrecalculatedPolicyHash() != null && !"".equals(signInfo.getPrecalculatedPolicyHash())) {
      hash = new OCTET_STRING(signInfo.getPrecalculatedPolicyHash());
    } else if (signInfo.getPolicyURI() != null && !"".equals(signInfo.getPolicyURI())) {
      // vamos a cargar el recurso desde la uri para poder saber el hash
      log.writeTrace(20, "cargando datos desde URI: " + signInfo.getPolicyURI());
      URI uri = new URI(signInfo.getPolicyURI());
      byte[] uriData = null;
      try {
        // Any failure while loading, including an Error, is wrapped in an Exception, so building
        // the attribute fails as a whole.
        uriData = loadDataFromUri(uri);
      } catch (Throwable t) {
        log.writeTrace(20, "Error cargando datos desde URI: " + signInfo.getPolicyURI());
        t.printStackTrace();
        throw new Exception(t);
      }
      log.writeTrace(20, "Calculando hash de la politica con algoritmo " + hashAlgI);
      // The document is hashed with the same algorithm that goes into hashAlg, so the attribute
      // stays consistent.
      java.security.MessageDigest md = AlgorithmID.getAlgOIDByName(hashAlgOID).getMessageDigestInstance();
      hash = new OCTET_STRING(md.digest(uriData));
    } else {
      hash = new OCTET_STRING((new String()).getBytes());
    }

    sequenceSignPolicyID.addElement(hashAlg);
    sequenceSignPolicyID.addElement(hash);
    // The URI qualifier is appended after the hash only when a policy URI is present.
    if (signInfo.getPolicyURI() != null && !"".equals(signInfo.getPolicyURI())) {
      SEQUENCE uriPolicy = new SEQUENCE();
      // OID - policy uri
      uriPolicy.addElement(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.5.1"));
      IA5String uri = new IA5String(signInfo.getPolicyURI());
      uriPolicy.addElement(uri);
      sequenceSignPolicyID.addElement(uriPolicy);
    }
    attributeValue.addElement(new org.mozilla.jss.pkix.primitive.Attribute(policyIdentifier,
        sequenceSignPolicyID));
    org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);
    log.writeTrace(20, "Saliendo de getSignaturePolicyIdentifierAttribute");
    return attributeAux;
  }

  private static org.mozilla.jss.pkix.primitive.Attribute getContentHintsAttribute(WSCADESSignInfo signInfo)
      throws Exception {
    log.writeTrace(20, "Entando en getContentHintsAttribute");

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.4");
    SET attributeValue = new SET();
    SEQUENCE hintsContentDescriptionData = new SEQUENCE();
    // The description is optional and comes before the content type OID. The OID must hold a valid
    // dotted value.
    if (signInfo.getContentHints().getContentHintsContentDescription() != null && !"".equals(signInfo.getContentHints().getContentHintsContentDescription())) {
      hintsContentDescriptionData.addElement(new UTF8String(signInfo.getContentHints().getContentHintsContentDescription()));
    }
    hintsContentDescriptionData.addElement(new OBJECT_IDENTIFIER(signInfo.getContentHints().getContentHintsContentTypeOID()));
    attributeValue.addElement(hintsContentDescriptionData);
    org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);
    log.writeTrace(20, "Saliendo de getContentHintsAttribute");
    return attributeAux;
  }

  private static org.mozilla.jss.pkix.primitive.Attribute getRoleAttribute(WSCADESSignInfo signInfo) throws Exception {
    log.writeTrace(20, "Entando en getRoleAttribute");

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("2.5.4.72");
    SEQUENCE roleAttr = new SEQUENCE();
    SET attributeValue = new SET();
    RoleSyntax roleSyntax = new RoleSyntax(signInfo.getRole());
    roleAttr.addElement(roleSyntax);

    attributeValue.addElement(roleAttr);
    org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);
    log.writeTrace(20, "Saliendo de getRoleAttribute");
    return attributeAux;
  }
  
  private static org.mozilla.jss.pkix.primitive.Attribute getSignerLocationAttribute(WSCADESSignInfo signInfo)
      throws Exception {
    log.writeTrace(20, "Entando en getSignerLocationAttribute");

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.17");
    SET attributeValue = new SET();
    SEQUENCE signerLocationSequence = new SEQUENCE();

    // Country and locality are each added only when non-empty. With no fields set, the attribute
    // holds an empty SEQUENCE.
    if (signInfo.getLocation().getCountryName() != null && !"".equals(signInfo.getLocation().getCountryName())) {
      signerLocationSequence.addElement(new DirectoryString(signInfo.getLocation().getCountryName()));
    }
    if (signInfo.getLocation().getLocalityName() != null && !"".equals(signInfo.getLocation().getLocalityName())) {
      signerLocationSequence.addElement(new DirectoryString(signInfo.getLocation().getLocalityName()));
    }
    if (signInfo.getLocation().getPostalAddress1() != null && !"".equals(signInfo.getLocation().getPostalAddress1())) {
      SEQUENCE postalAddress = new SEQUENCE();
      postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress1()));
      if (signInfo.getLocation().getPostalAddress2() != null && !"".equals(signInfo.getLocation().getPostalAddress2())) {
        postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress2()));
        if (signInfo.getLocation().getPostalAddress3() != null && !"".equals(signInfo.getLocation().getPostalAddress3())) {
          postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress3()));

          if (signInfo.getLocation().getPostalAddress4() != null && !"".equals(signInfo.getLocation().getPostalAddress4())) {
            postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress4()));

            if (signInfo.getLocation().getPostalAddress5() != null && !"".equals(signInfo.getLocation().getPostalAddress5())) {
              postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress5()));
              
              if (signInfo.getLocation().getPostalAddress6() != null && !"".equals(signInfo.getLocation().getPostalAddress6())) {
                postalAddress.addElement(new DirectoryString(signInfo.getLocation().getPostalAddress6()));
              }
            }
          }
        }
      }
      signerLocationSequence.addElement(postalAddress);
    }

    attributeValue.addElement(signerLocationSequence);
    org.mozilla.jss.pkix.primitive.Attribute attributeResp = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);
    log.writeTrace(20, "Saliendo de getSignerLocationAttribute");
    return attributeResp;
  }

  private static org.mozilla.jss.pkix.primitive.Attribute getCommitmentTypeIndicationAttribute(WSCADESSignInfo signInfo)
      throws Exception {
    log.writeTrace(20, "Entando en getCommitmentTypeIndicationAttribute");

    OBJECT_IDENTIFIER attributeType = new OBJECT_IDENTIFIER("1.2.840.113549.1.9.16.2.16");
    SEQUENCE commitmentTypeIndications = new SEQUENCE();

    // Without a commitment type OID, the attribute carries an empty SEQUENCE. Descriptions are
    // ignored in that case.
    if (signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeOID() != null) {
      SEQUENCE commitmentTypeIndication = new SEQUENCE();
      SEQUENCE commitmentTypeId = new SEQUENCE();
      log.writeTrace(30, "CommitmentTypeOID: " + signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeOID());
      log.writeTrace(30, "CommitmentTypesDescription: " + signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription());
      commitmentTypeId.addElement(new OBJECT_IDENTIFIER(signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeOID()));
      if (signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription() != null
          && signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription().size() > 0) {
        for (int j = 0; j < signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription().size(); j++) {
          // Every entry in the description list must be a String. Each one is added after the OID
          // as an IA5String.
          commitmentTypeId.addElement(new IA5String((String) signInfo.getSelectedCommitmentType().getSelectedCommitmentTypeDescription().get(j)));
        }

      }
      commitmentTypeIndication.addElement(commitmentTypeId);
      commitmentTypeIndications.addElement(commitmentTypeIndication);
    }

    SET attributeValue = new SET();
    attributeValue.addElement(commitmentTypeIndications);

    org.mozilla.jss.pkix.primitive.Attribute attributeAux = new org.mozilla.jss.pkix.primitive.Attribute(
        attributeType, attributeValue);
    log.writeTrace(20, "Saliendo de getCommitmentTypeIndicationAttribute");
    return attributeAux;
  }

  /**
   * recupera el atributo messageDigest del set de atributos firmados
   * @param set del tipo signedAttributes
   * @param format formato de firma pkcs7 o cms
   * @return Campo de los atributos con el hash de los datos firmados.
   */
  public static ASN1Value getMessageDigestAttribute(SET set, String format) {
    log.writeTrace(20, "Entando en getMessageDigestAttribute");
    ASN1Value ret = null;
    // If the messageDigest attribute appears more than once, the last one wins. Formats other than
    // "1", "3" and "7" always give null.
    for (int i = 0; i < set.size(); i++) {
      if (format.equals("1")) {
        Attribute signingAttributeI = (Attribute) set.elementAt(i);
        if (signingAttributeI.getType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.4"))) {
          ret = signingAttributeI;
        }

      } else if (format.equals("3") || format.equals("7")) {
        org.mozilla.jss.pkix.primitive.Attribute signingAttributeI = (org.mozilla.jss.pkix.primitive.Attribute) set
            .elementAt(i);
        if (signingAttributeI.getType().equals(new OBJECT_IDENTIFIER("1.2.840.113549.1.9.4"))) {
          ret = signingAttributeI;
        }
      }
    }
    log.writeTrace(20, "Saliendo de getMessageDigestAttribute");
    return ret;
  }

  /**
   * Recupera el valor del hash informado en el atributo messageDigest de los signedAttributes
   * @param ret atributo messageDigest
   * @param format formato de firma pkcs7 o cms
   * @return valor del hash
   */
  public static byte[] getMessageDigestAttributeValue(ASN1Value ret, String format) {
    log.writeTrace(20, "Entrando en getMessageDigestAttributeValue");
    byte[] hmd = null;
    // Returns null when the attribute is null, the format is not handled, or the BER does not
    // parse.
    if (ret != null) {
      try {
        if (format.equals("1")) {
          // Only the first value is read. getContents returns the octets inside the OCTET STRING,
          // that is, the bare digest.
          ANY messageDigest = (ANY) ((Attribute) ret).getValues().elementAt(0);
          hmd = messageDigest.getContents();
        } else if (format.equals("3") || format.equals("7")) {
          ANY messageDigest = (ANY) ((org.mozilla.jss.pkix.primitive.Attribute) ret).getValues().elementAt(0);
          hmd = messageDigest.getContents();
        }
      } catch (InvalidBERException e) {
        log.writeTrace(10, "Error obteniendo contenido de messageDigest: " + TBSException.getStackTrace(e));
      }
    }
    log.writeTrace(20, "Saliendo de getMessageDigestAttributeValue");
    return hmd;
  }

  /**
   * Returns 0 when integrity holds or was not asked for (or there is no messageDigest attribute),
   * -6 when the digest does not match, and -1 when there is no data to check against.
   */
  public static int checkSignAndIntegrity(boolean isPADESTimeStampedData, WSVerifyInfo verifyInfo, ASN1Value oSignedData, PKCS7SignedData sd,
      ASN1Value signerInfo, File dataFile) {
    log.writeTrace(20, "Entrando en checkSignAndIntegrity");
    int bytesPorValidar = 0;
    WSVerifyInfo insignia = verifyInfo;
    SET signedAttributes = null; // Es el SET con todos los atributos, esta en el CMS como signedAttributes
    boolean hasContent = false;
    ASN1Value messageDigest = null;
    String format = getFormatFromVerifyInfo(insignia);
    if (format.equals("1")) {
      signedAttributes = ((SignerInfo) signerInfo).getAuthenticatedAttributes();
      hasContent = ((SignedData) oSignedData).getContentInfo().hasContent();
    } else if (format.equals("3") || format.equals("7")) {
      signedAttributes = ((org.mozilla.jss.pkix.cms.SignerInfo) signerInfo).getSignedAttributes();
      hasContent = ((org.mozilla.jss.pkix.cms.SignedData) oSignedData).getContentInfo().hasContent();
    }

    // por bloques el fichero es el contenido del nivel interior; el de un nivel anidado no esta entero en memoria
    boolean nestedByBlock = isPADESTimeStampedData && hasContent && sd != null && sd.getData() instanceof PKCS7SignedData;
    // nestedByBlock is computed above from hasContent before this line clears it. Moving the clear
    // earlier would turn off the nested path.
    if (isPADESTimeStampedData) {
      hasContent = false;
    }
    if (signedAttributes != null) {
      messageDigest = getMessageDigestAttribute(signedAttributes, format);
    }

    if (verifyInfo.isCheckIntegrity() && messageDigest != null) {
      byte hmd[] = getMessageDigestAttributeValue(messageDigest, format);
      log.writeTrace(20, "Tenemos que mirar integridad");
      byte[] originalData = null;
      FileInputStream originalDataStream = null;

      // Detached signature without PAdES: the data comes from the bytes the caller put in
      // verifyInfo.
      if (!hasContent && !isPADESTimeStampedData) {
        originalData = verifyInfo.getDetachedDataBytes();
      } else if (isPADESTimeStampedData) {
        // PAdES data is read from a file. An explicit dataFile takes precedence over the path in
        // verifyInfo. If opening fails, the stream stays null and the result falls through to -1.
        if (dataFile == null) {
          try {
            File f = new File(verifyInfo.getPathOfDetachedData());
            int pdfLength = (new Long(f.length()).intValue());

            originalDataStream = new FileInputStream(f);
          } catch (Exception e) {
            log.writeTrace(10, "Error obteniendo datos de getPathOfDetachedData: " + TBSException.getStackTrace(e));
          }
        } else {
          try {
            int pdfLength = (new Long(dataFile.length()).intValue());
            originalDataStream = new FileInputStream(dataFile);
          } catch (Exception e) {
            log.writeTrace(10, "Error obteniendo datos de detachedDataForPDF: " + TBSException.getStackTrace(e));
          }
        }
      }

      if (!hasContent && originalData != null) {
        // firma detached
        // Nos toca comprobar la integridad con los datos separados de la firma
        log.writeTrace(20, "Firma detached, datos separados distintos de null");
        if (checkIntegrity(signerInfo, new ByteArrayInputStream(originalData), hmd, format, isPADESTimeStampedData, verifyInfo.isByHash())) {
          bytesPorValidar = 0;
        } else {
          bytesPorValidar = -6;
        }
      } else if (originalDataStream != null) {
        // Tenemos los datos en un fichero.
        // Hacemos el checkIntegrity por bloques
        log.writeTrace(20, "Firma detached, datos separados distintos de null (by block).");

        InputStream signedStream = originalDataStream;
        try {
          // The plain file stream is closed here and replaced by the rebuilt encoding of the inner
          // SignedData, because that encoding is what the outer level signed.
          if (nestedByBlock) { // lo firmado es el SignedData interior tal como esta en el fichero (PKCS#7: sin su cabecera)
            originalDataStream.close();
            signedStream = nestedStream((PKCS7SignedData) sd.getData(), dataFile == null ? new File(verifyInfo.getPathOfDetachedData()) : dataFile, format.equals("1"));
          }
        } catch (IOException e) {
          log.writeTrace(10, "Error recomponiendo la firma anidada: " + TBSException.getStackTrace(e));
          signedStream = null;
        }
        // With a nested level the stream holds an encoding, not a precalculated hash, so the
        // byHash comparison is turned off.
        if (checkIntegrity(signerInfo, signedStream, hmd, format, isPADESTimeStampedData, verifyInfo.isByHash() && !nestedByBlock)) {
          bytesPorValidar = 0;
        } else {
          bytesPorValidar = -6;
        }
      } else if (!hasContent && originalData == null) {
        // es firma detached y no tenemos los datos separados con lo que no podemos mirar la integridad
        log.writeTrace(20, "es firma detached y no tenemos datos separados asi que no podemos mirar integridad");
        bytesPorValidar = -1;
      } else if (hasContent) {
        ASN1Value info = null;
        try {
          if (format.equals("1")) {
            info = ((SignedData) oSignedData).getContentInfo().getInterpretedContent();
          } else if (format.equals("3") || format.equals("7")) {
            info = ((org.mozilla.jss.pkix.cms.SignedData) oSignedData).getContentInfo().getContent();
          }
        } catch (InvalidBERException e) {
          log.writeTrace(10, "Error obteniendo contenido de signedData: " + TBSException.getStackTrace(e));
        }

        byte[] contenido = null;
        log.writeTrace(20, "es firma atached tomamos como datos separados los contenidos en la firma");
        // Attached content is either raw data (OCTET_STRING) or a nested SignedData. The nested
        // one is re-encoded, and its outer header is stripped for PKCS#7.
        if (info != null) {
          if (info instanceof OCTET_STRING) {
            // contenido es octeString firmamos datos
            log.writeTrace(20, "Tenemos datos");
            contenido = ((OCTET_STRING) info).toByteArray();
          } else if (info instanceof SignedData) {
            // firmamos datos firmados y lo tenemos en contenido y lo codicamos en bytes
            log.writeTrace(20, "Tenemos datos firmados");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
              ((SignedData) info).encode(((SignedData) info).getTag(), baos);
            } catch (IOException e) {
              log.writeTrace(10, "Error obteniendo datos de P7Data: " + TBSException.getStackTrace(e));
            }
            byte[] datosFirmados = baos.toByteArray();
            contenido = getData4SignedData(datosFirmados, format);
          } else if (info instanceof org.mozilla.jss.pkix.cms.SignedData) {
            log.writeTrace(20, "Tenemos datos firmados");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
              ((org.mozilla.jss.pkix.cms.SignedData) info)
                  .encode(((org.mozilla.jss.pkix.cms.SignedData) info).getTag(), baos);
            } catch (IOException e) {
              log.writeTrace(10, "Error obteniendo datos de P7Data: " + TBSException.getStackTrace(e));
            }
            byte[] datosFirmados = baos.toByteArray();
            contenido = getData4SignedData(datosFirmados, format);
          }

          // If nothing could be taken from the attached content, the detached bytes are used
          // instead. These may be null as well.
          if (contenido == null) {
            log.writeTrace(20, "No tenemos datos en el signData, tratamos de tomarlos de los dataDetached");
            contenido = originalData;
          }

          // Hacemos un ckeck integrity con contenido. es un atached!!!
          if (checkIntegrity(
              signerInfo,
              new ByteArrayInputStream(contenido),
              getMessageDigestAttributeValue(messageDigest, format),
              format,
              isPADESTimeStampedData,
              verifyInfo.isByHash())) {
            bytesPorValidar = 0; // Integridad comprobada
            // When data is attached and detached data is also supplied, both must match the
            // messageDigest. A mismatch with the detached bytes turns a good result into -6.
            if (verifyInfo.getDetachedData() != null && ((Object) info instanceof PKCS7Data)) {
              log.writeTrace(30,
                  "La integridad es correcta, " + "sin embargo comprobamos tambien que los datos informados"
                      + " en el dataDetcached coinciden con los datos attached de la firma");
              if (!checkIntegrity(
                  signerInfo,
                  new ByteArrayInputStream(originalData),
                  getMessageDigestAttributeValue(messageDigest, format),
                  format,
                  isPADESTimeStampedData,
                  verifyInfo.isByHash())) {
                log.writeTrace(
                    10,
                    "No damos por buena la integridad de la firma attached, aunque realmente lo es, "
                        + "porque los datos informados por el usuario en el atributo dataDetached, "
                        + "no coinciden con el contenido firmado por la firma attached.");
                bytesPorValidar = -6;

              }
            }
          } else {
            bytesPorValidar = -6;
          }
        } else {
          log.writeTrace(10, "es firma atached sin datos en la firma");
          bytesPorValidar = -1;
        }
      }
    } else {
      log.writeTrace(20, "No tenemos que mirar la integridad");
      bytesPorValidar = 0; // No comprobamos integridad
    }

    log.writeTrace(20, "Saliendo de checkSignAndIntegrity");
    return bytesPorValidar;
  }

  /**
   * Octetos que la firma encapsulada sd ocupa en un fichero firmado por bloques, con los datos del nivel mas
   * interno en data: cabecera, contenido (el fichero o el nivel siguiente) y lo que sigue al contenido.
   * @param withoutHeader sin la cabecera del SignedData (PKCS#7: se firma el contenido del [0])
   */
  private static InputStream nestedStream(PKCS7SignedData sd, File data, boolean withoutHeader) throws IOException {
    // Set the content size as it stands in the signed file so the encoding gets the same header
    // and length octets, then take the bytes.
    sd.setExplicitContentSize(nestedExtraSize(sd, data));
    byte[] encoded = sd.getEncoded();
    // Put the size back to -1 so sd is left as it was. This call must stay paired with the one
    // above, or later encodings of sd would carry the file-based size.
    sd.setExplicitContentSize(-1);
    // head is how many octets come before the content: the full encoding minus what follows the
    // content minus the content itself.
    int head = (int) (encoded.length - sd.afterContent.length - sd.contentLength);
    // For PKCS#7 the signed bytes begin after the outer tag and length. With a long-form length
    // such as 0x82 the skip is 2 + 2 = 4 octets (tag, 0x82, two length octets). With a short-form
    // length such as 0x45 it is 2.
    int skip = withoutHeader ? 2 + ((encoded[1] & 0x80) != 0 ? encoded[1] & 0x7f : 0) : 0;
    byte[] before = java.util.Arrays.copyOfRange(encoded, skip, head);
    // The content is either the next nested level, rebuilt whole with its own header
    // (withoutHeader false), or, at the innermost level, the file itself.
    InputStream content = sd.getData() instanceof PKCS7SignedData ? nestedStream((PKCS7SignedData) sd.getData(), data, false)
        : new FileInputStream(data);
    // The result is header, then content, then the trailing octets. This order gives back the
    // signed byte sequence without loading the file into memory.
    return new java.io.SequenceInputStream(new java.io.SequenceInputStream(new ByteArrayInputStream(before), content),
        new ByteArrayInputStream(sd.afterContent));
  }

  /** Octetos del contenido de sd en el fichero que su codificacion no escribe. */
  private static long nestedExtraSize(PKCS7SignedData sd, File data) throws IOException {
    // At the innermost level the content is the whole file, so every byte of it is missing from
    // the encoding.
    if (!(sd.getData() instanceof PKCS7SignedData))
      return data.length();
    PKCS7SignedData inner = (PKCS7SignedData) sd.getData();
    // Work out the inner levels first, since the inner encoding has to be given its own in-file
    // content size.
    long extra = nestedExtraSize(inner, data);
    inner.setExplicitContentSize(extra);
    // Size of the inner level as it stands in the file: its encoding with the explicit size set,
    // plus the octets that encoding does not write. For example, 60 + 1000 = 1060.
    long inFile = inner.getEncoded().length + extra;
    inner.setExplicitContentSize(-1);
    // The difference from the inner level's plain encoding is what this level's encoding misses.
    // With a plain encoding of 75, the result is 1060 - 75 = 985.
    return inFile - inner.getEncoded().length;
  }

  private static boolean checkIntegrity(ASN1Value signerInfo, InputStream originalDataStream, byte[] hashDataHexa, String format,
      boolean isPADESTimeStampedData, boolean byHash) {
    log.writeTrace(20, "Entrando en checkIntegrity");
    boolean coincidena = false;
    // sacakmos el algoritmo de hash utilizado
    String hashAlg = null;
    try {

      // A null stream means the data could not be reached, and this always counts as a mismatch.
      if (originalDataStream != null) {
        if (format.equals("1")) {
          hashAlg = DigestAlgorithm.fromOID(((SignerInfo) signerInfo).getDigestAlgorithmIdentifer().getOID()).toString();

        } else if (format.equals("3") || format.equals("7")) {
          hashAlg = DigestAlgorithm.fromOID(((org.mozilla.jss.pkix.cms.SignerInfo) signerInfo)
              .getDigestAlgorithmIdentifer().getOID()).toString();
        }

        byte[] hashDataCalculated = null;
        // With byHash the stream already holds the hash, so it is read whole and compared as it
        // is, without hashing.
        if (!byHash) {
          hashDataCalculated = calculateDigest(hashAlg, originalDataStream);
        } else {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          int leido = 0;
          byte[] bloque = new byte[256];
          do {

            try {
              leido = originalDataStream.read(bloque);
            } catch (IOException e) {
              e.printStackTrace();
            }
            if (leido >= 0) {
              baos.write(bloque, 0, leido);
            }
          } while (leido >= 0);

          hashDataCalculated = baos.toByteArray();
        }

        // Comparing the Base64 forms is the same as comparing the bytes.
        String calculateEncode64 = BASE64Encoder.encode(hashDataHexa);
        String obtenidoEncode64 = BASE64Encoder.encode(hashDataCalculated);
        if (calculateEncode64.equals(obtenidoEncode64)) {
          log.writeTrace(20, "Coincide (datos separados): " + obtenidoEncode64);
          log.writeTrace(20, "Coincide (messageDigest): " + calculateEncode64);

          if (format.equals("1")) {
            log.writeTrace(20, "Firmante: " + ((SignerInfo) signerInfo).getIssuerAndSerialNumber());
          } else if (format.equals("3") || format.equals("7")) {
            log.writeTrace(20, "Firmante: " + ((org.mozilla.jss.pkix.cms.SignerInfo) signerInfo).getSignerIdentifier());
          }
          coincidena = true;
        } else {
          // no coincide el digest
          log.writeTrace(20, "No coincide (datos separados): " + obtenidoEncode64);
          log.writeTrace(20, "No coincide (messageDigest): " + calculateEncode64);

          if (format.equals("1")) {
            log.writeTrace(20, "Firmante: " + ((SignerInfo) signerInfo).getIssuerAndSerialNumber());
          } else if (format.equals("3") || format.equals("7")) {
            log.writeTrace(20, "Firmante: " + ((org.mozilla.jss.pkix.cms.SignerInfo) signerInfo).getSignerIdentifier());
          }
          log.writeTrace(20, "No coincide el campo messageDigest de la firma con el hash calculado a partir de los datos originales");
          coincidena = false;
        }

      } else {
        log.writeTrace(10, "No se puede comprobar la integridad de la firma porque no se puede acceder a los datos originales");
        coincidena = false;
      }

    } catch (NoSuchAlgorithmException e) {
      log.writeTrace(10, "Algoritmo para diggest no soportado");
      coincidena = false;
    }

    log.writeTrace(20, "Saliendo de checkIntegrity");
    return coincidena;
  }

  private static String getFormatFromVerifyInfo(WSVerifyInfo verifyInfo) {
    log.writeTrace(20, "Entrando en getFormatFromVerifyInfo");
    String format = null;
    // The first matching type wins, so a subclass of an earlier type gets the earlier code. An
    // unlisted type gives null.
    if ((Object) verifyInfo instanceof WSPKCS7VerifyInfo) {
      log.writeTrace(20, "Formato PKCS7");
      format = "1";
    } else if (verifyInfo instanceof WSCMSVerifyInfo) {
      log.writeTrace(20, "Formato CMS");
      format = "3";
    } else if (verifyInfo instanceof WSCADESVerifyInfo) {
      log.writeTrace(20, "Formato CADES");
      format = "7";
    }
    log.writeTrace(20, "Saliendo de getFormatFromVerifyInfo");
    return format;

  }

  /**
   * recibimos los datos firmados por una firma pkcs7 y recuperamos los datos para los que se hizo la firma (sea tipo data o signedData).
   * en una sequencia, separamos la cabecera de la sequencia para obtener los datos firmados realmente.
   * @param datos datos codificados de la firma
   * @param format formato de firma
   * @return datos sin la cabecera de la secuencia
   */
  private static byte[] getData4SignedData(byte[] datos, String format) {
    log.writeTrace(20, "Entrando en getData4SignedData");
    byte[] rec = null;
    try {
      long tamDatos = 0;
      // 1. separar la cabecera de tag y tamaño de la secuencia de datos
      if (format.equals("1")) {
        ByteArrayInputStream baisEnvelope_1 = new ByteArrayInputStream(datos);
        selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler compilador = new selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler(
            baisEnvelope_1);
        long longitud = compilador.sequence();

        // Header size is one tag octet plus the length octets. If these come to 3 octets, 4 bytes
        // are dropped.
        tamDatos = selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.compiler.Compiler.calculaNumeroBytesCodificacion((int) longitud) + 1;

      }

      // For formats other than "1", nothing is stripped and the data is copied whole. A ParseError
      // gives null.
      int intTamDatos = (new Long(tamDatos)).intValue();
      rec = new byte[datos.length - intTamDatos];
      System.arraycopy(datos, intTamDatos, rec, 0, datos.length - intTamDatos);

    } catch (ParseError e) {
      log.writeTrace(10, "Error parseando datos: " + TBSException.getStackTrace(e));
    }

    log.writeTrace(20, "Saliendo de getData4SignedData");
    return rec;
  }

  /**
   * retorna el arreglo de datos con el hash calculado usando el algoritmo requerido
   * @param alg nombre del algoritmo de hash
   * @param rawDataIS datos de los que se calcula el hash
   * @return hash calculado, o null si hubo un error
   */
  private static byte[] calculateDigest(String alg, InputStream rawDataIS) {
    log.writeTrace(20, "Entrando en calculateDigest");
    int read;
    byte[] rec = null;
    try {

      String algID = alg;
      // The algorithm name from DigestAlgorithm is used directly as the lookup key.
      AlgorithmID algMes = AlgorithmID.getAlgOIDByName(algID);// el id == el nombre en ste caso

      java.security.MessageDigest md_5 = algMes.getMessageDigestInstance();

      byte[] buffer_10 = new byte[256];

      // The data is hashed in 256-byte blocks, so large inputs never sit in memory. IO errors and
      // unknown algorithms give null.
      do {
        read = rawDataIS.read(buffer_10);
        if (read >= 0) {
          md_5.update(buffer_10, 0, read);
        }
      } while (read >= 0);

      rec = md_5.digest();
    } catch (IOException e) {
      log.writeTrace(10, "Error calculando digest: " + TBSException.getStackTrace(e));
    } catch (NoSuchAlgorithmException e) {
      log.writeTrace(10, "Error calculando digest: " + TBSException.getStackTrace(e));
    }
    log.writeTrace(20, "Saliendo de calculateDigest");
    return rec;
  }

  /**
   * Evalua el tamano del hash y retorna el identificador OID del algoritmo que
   * se utilizo para generar el hash correspondiente
   * @param thePrecalculatedPolicyHash hash precalculado
   * @return OID del algoritmo de hash
   * @throws Exception si el tamano del hash no corresponde a ningun algoritmo conocido
   */
  private static String getHashAlgorithmOid(byte[] thePrecalculatedPolicyHash) throws Exception {
    // Hash length in bytes maps to algorithm OID: 8, 16, 20, 32 and 64 are accepted. Any other
    // length, for example 48, throws.
    if (thePrecalculatedPolicyHash.length == 8)
      return "1.2.840.113549.2.2";
    if (thePrecalculatedPolicyHash.length == 16)
      return "1.2.840.113549.2.5";
    if (thePrecalculatedPolicyHash.length == 20)
      return "1.3.14.3.2.26";
    if (thePrecalculatedPolicyHash.length == 32)
      return "2.16.840.1.101.3.4.2.1";
    if (thePrecalculatedPolicyHash.length == 64)
      return "2.16.840.1.101.3.4.2.3";
    throw new Exception("INVALID HASH SIZE");
  }

  private static byte[] loadDataFromUri(URI uri) throws Throwable {
    URL url = null;
    log.writeTrace(30, "URI original que se va a obtener: " + uri);
    InputStream uriObtainedStream = null;
    if (uri.toString().indexOf("file:///") != -1) {
      log.writeTrace(30, "Cargando recurso desde protocolo file");
      File f = new File(uri);
      uriObtainedStream = new FileInputStream(f);

    } else {
      url = uri.toURL();
      log.writeTrace(30, "URL real que se va a obtener: " + url);
      uriObtainedStream = url.openStream();
    }

    // leemos el resultado del input stream
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] dataPedida = null;
    byte[] bloque = new byte[80];

    int leido = 0;
    // available() does not return -1, so the loop ends when read returns -1.
    while (uriObtainedStream.available() != -1 && leido != -1) {
      leido = uriObtainedStream.read(bloque);
      if (leido > 0) {
        baos.write(bloque, 0, leido);
      }
    }
    dataPedida = baos.toByteArray();
    log.writeTrace(30, "Datos obtenidos: " + dataPedida.length);

    return dataPedida;
  }

}
