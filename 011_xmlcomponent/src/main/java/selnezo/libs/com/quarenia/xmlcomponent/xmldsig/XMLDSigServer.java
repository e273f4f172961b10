/*
 * Handles XML signatures in three ways: it extracts the originally signed content from a signed
 * XML, it creates new XMLDSig signatures, and it checks given data against the signatures in an
 * XML. getXMLDSigFinalDocument parses the input into XMLDSigData and then calls getFinalDocument,
 * which walks each signature's references and joins the content it keeps. sign gathers
 * certificates, keys and algorithms, then hands the document to XMLDSigData.signXml. Most failures
 * come back as a ResultInfo with its error flag set rather than as exceptions. The signature
 * namespace prefix is stored twice: per thread in a ThreadLocal and library-wide through the
 * Apache XML Security Constants. A setXMLSignaturePrefix overload must run before getFinalDocument
 * so that its final namespace stripping matches the document's prefix.
 */
package selnezo.libs.com.quarenia.xmlcomponent.xmldsig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import selnezo.libs.com.quarenia.commoncomponent.sa.common.ResultInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.policymanager.AlgorithmInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.RemoteSignatureStampInfoSet;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultFinalDocumentInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.signature.ResultSignInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.ResultVerifyCertInfo;
import selnezo.libs.com.quarenia.commoncomponent.sa.x509validator.SignCertsIntermediateInformation;
import selnezo.libs.com.quarenia.commoncomponent.util.CommonCertValidationUtilities;
import selnezo.libs.com.quarenia.commoncomponent.util.Util;
import selnezo.libs.com.quarenia.commoncomponent.util.UtilLogs;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogConstants;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Decoder;
import selnezo.libs.com.quarenia.tbsutil.util.BASE64Encoder;
import selnezo.libs.com.quarenia.xmlcomponent.XMLComponent;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLComponentException;
import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.XMLNodeCheckException;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.BasicText;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.XMLUtil;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.XMLDsigDalFactory;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.factory.dal.XMLDsigDAL;
import selnezo.libs.com.quarenia.xmlcomponent.sa.signature.ParamsSignXMLInfo;
import selnezo.libs.com.quarenia.xmlcomponent.util.XMLUtilProperties;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.ResultAddXMLDSig;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigData;
import selnezo.libs.com.quarenia.xmlcomponent.xmldsig.util.XMLDSigParamsChecker;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.Constants;

/**
 * Each instance holds only the XMLComponent passed to its constructor. The static members share
 * the logger and the per-thread prefix, so a prefix set during one call stays on that thread and
 * is seen by the next call there.
 */
public class XMLDSigServer {

  /**
   * The constant CLIENT_KEYSTORE_TYPE.
   */
  public static final String CLIENT_KEYSTORE_TYPE = "PKCS12";

  /**
   * Private static final Log object used to write trace and error messages in
   * the log.
   */
  private static Log log = UtilLogs.getLog(XMLDSigServer.class);

  /**
   * The component.
   */
  private XMLComponent component;

  /**
   * Constructs a new xMLDSigServer.
   *
   * @param component the component
   */
  public XMLDSigServer(XMLComponent component) {
    // Rejecting null here means every later XMLDSigData.getInstance call in this class receives a
    // usable component.
    if (component == null) {
      log.writeTrace(10, "El componente XML no se ha inicializado");
      throw new XMLComponentException(
          "XMLDSigServer: El componente XML no se ha inicializado"); //$NON-NLS-1$
    }
    this.component = component;
  }

  /** The constant prefix. */
  private static ThreadLocal prefix = new PrefixThreadLocal();

  /**
   * Static threadlocal class for prefix threadlocal variable.
   */
  static final class PrefixThreadLocal extends ThreadLocal {

    /**
     * Called lazily once per thread, on that thread's first get before any set.
     */
    @Override
    protected final Object initialValue() {
      return new String(""); //$NON-NLS-1$
    }
  }

  /**
   * Sets the PREEFIX value.
   *
   * @param value valor prefijo
   */
  private static void setPrefix(String value) {
    // Only the setXMLSignaturePrefix overloads write here, and nothing clears the value, so a
    // pooled thread keeps the last prefix until the next detection overwrites it.
    prefix.set(value);
  }

  /**
   * Gets the PREFIX value.
   *
   * @return valor valor del prefijo del threadlocal
   */
  public static String getPREFIX() {
    // The cast holds because only Strings are ever stored, by setPrefix and by initialValue.
    return (String) prefix.get();
  }

  /**
   * Gets the final document. Si no se recibe 'docStream' se utilizan los
   * bytes del XML.
   *
   * @param xmlBytes El XML
   * @param docStream El inputStream
   * @param signatureFormat El formato de firma utilizado (XMLDSIG, XADES_1_2_2
   *        o XADES_1_3_2)
   * @return El ResultFinalDocumentInfo con el documento
   */
  public ResultFinalDocumentInfo getXMLDSigFinalDocument(byte[] xmlBytes,
      InputStream docStream, long signatureFormat) {
    log.writeTrace(20, "Entrando en getXMLDSigFinalDocument."); //$NON-NLS-1$
    ResultFinalDocumentInfo result = new ResultFinalDocumentInfo();
    // Either input is enough. When both are given the stream wins and the bytes are ignored, and
    // an empty array with no stream is rejected just like null.
    if (docStream == null && (xmlBytes == null || xmlBytes.length <= 0)) {
      log.writeTrace(10, "Error en los parametros"); //$NON-NLS-1$
      result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_GFDB_EPR",
          Util.getMesssage("XMLCOMPONENT_GFDB_EPR"))); //$NON-NLS-1$
      log.writeTrace(20, "Saliendo de getXMLDSigFinalDocument."); //$NON-NLS-1$
      return result;
    }
    String XMLSignatureFormat = "";
    // The long is narrowed to int before matching, so only 2 (XMLDSIG), 5 (XADES_1_2_2) and 10
    // (XADES_1_3_2) pass. 0 or any other value returns the parameter error before parsing, and a
    // value such as 4294967298 narrows to 2 and is accepted.
    switch ((int) signatureFormat) {
    case 2:
      XMLSignatureFormat = "XMLDSIG";
      break;

    case 5:
      XMLSignatureFormat = "XADES_1_2_2";
      break;

    case 10:
      XMLSignatureFormat = "XADES_1_3_2";
      break;

    case 0:
    default:
      log.writeTrace(10, "Error en los parametros"); //$NON-NLS-1$
      result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_GFDB_EPR",
          Util.getMesssage("XMLCOMPONENT_GFDB_EPR"))); //$NON-NLS-1$
      log.writeTrace(20, "Saliendo de getXMLDSigFinalDocument."); //$NON-NLS-1$
      return result;
    }

    XMLDSigData xmlData;
    // The prefix is detected only from the byte form. With a stream, the thread keeps whatever
    // prefix an earlier call left, or an empty one, and that prefix drives the namespace stripping
    // in getFinalDocument.
    if (docStream == null) {
      // Extrae el prefijo de la firma del documento
      setXMLSignaturePrefix(xmlBytes);
      log.writeTrace(20, "Despu\u00e9s de setXMLSignaturePrefix()."); //$NON-NLS-1$
      xmlData = XMLDSigData.getInstance(xmlBytes, this.component);
    } else {
      xmlData = XMLDSigData.getInstance(docStream, this.component);
    }
    // This parse-failure return skips the exit trace and leaves the signature format unset on the
    // result.
    if (xmlData == null || xmlData.getResultInfo().getError()) {
      log.writeTrace(10, "Error parseando el XML recibido como parametro."); //$NON-NLS-1$
      result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_GFDB_EPX",
          Util.getMesssage("XMLCOMPONENT_GFDB_EPX"))); //$NON-NLS-1$
      return result;
    }
    log.writeTrace(30, "Despues de recibir XML como parametro."); //$NON-NLS-1$
    // getFinalDocument can return null, for example on an unsupported payload type or encoding,
    // and the result is still marked as a success below.
    result.setData(getFinalDocument(xmlData));
    // The format label is only echoed back; the extraction above works the same for all three
    // formats.
    result.setSignatureFormat(XMLSignatureFormat);
    result.setResultInfo(new ResultInfo(false, "", "")); //$NON-NLS-1$//$NON-NLS-2$
    log.writeTrace(20, "Saliendo de getFinalDocumentBS."); //$NON-NLS-1$
    return result;
  }

  /**
   * Obtiene el contenido del documento firmado que se pretende amparar.
   *
   * @param xmlData El objeto que contiene los datos sobre la firma
   * @return El byte[] con el contenido del documento firmado
   */
  private static byte[] getFinalDocument(XMLDSigData xmlData) {
    log.writeTrace(20, "Entrando en getFinalDocument"); //$NON-NLS-1$
    // The branch depends on the runtime type of the parsed payload. A String means signatures
    // inside this document (enveloped). An XMLDSigData means nested enveloping levels that must be
    // unwrapped first.
    if (xmlData == null || xmlData.getData() == null) {
      log.writeTrace(10, "Parametros erroneos. Null o contenido null."); //$NON-NLS-1$
      return null;
    }
    // result gathers the UTF-8 text of each reference that is kept. vectReferenceURI records the
    // URIs already added, so a URI signed by several references or signatures is added only once.
    String result = ""; //$NON-NLS-1$
    List vectReferenceURI = new ArrayList();
    XMLDSigData data = xmlData;
    if (data.getData() instanceof String) {
      // Es una firma enveloped
      log.writeTrace(30, "es una firma enveloped"); //$NON-NLS-1$
      // Every signature element is processed, and each one adds its references to the same shared
      // result.
      Vector firmas = xmlData.getSignatures();
      for (int firma = 0; firma < firmas.size(); firma++) {
        log.writeTrace(30, "Estamos en la firma: " + firma); //$NON-NLS-1$
        Node nodoFirma = (Node) firmas.elementAt(firma);
        XMLSignature xmlSignature;
        try {
          // The empty base URI means each reference is resolved against the document that owns the
          // signature element.
          xmlSignature = new XMLSignature((Element) nodoFirma, ""); //$NON-NLS-1$
          String referenceURI;
          for (int elem_reference = 0; elem_reference < xmlSignature
              .getSignedInfo().getLength(); elem_reference++) {
            // The content is dereferenced and transformed before the URI is inspected. If a
            // reference cannot be resolved, the exception is caught outside this inner loop, so
            // the remaining references of this signature are skipped and setData is not reached
            // for it.
            XMLSignatureInput xmlSignatureInput =
                xmlSignature.getSignedInfo().getReferencedContentAfterTransformsItem(
                    elem_reference);
            Reference reference =
                xmlSignature.getSignedInfo().item(elem_reference);
            // A reference without a URI attribute contributes nothing and does not stop the loop.
            if ((referenceURI = reference.getURI()) == null) {
              log.writeTrace(15, "ATENCION: la firma contiene referencias a null. Se ignora la referencia"); //$NON-NLS-1$
              continue;

            } else if (referenceURI.equals("")) { //El documento entero a sido firmado //$NON-NLS-1$
              if (!vectReferenceURI.contains(referenceURI)) {
                result += new String(xmlSignatureInput.getBytes(), "UTF-8"); //$NON-NLS-1$
                vectReferenceURI.add(referenceURI);
              }
              log.writeTrace(30, "Firmando el documento entero"); //$NON-NLS-1$
              continue;

            } else {
              Document doc = xmlData.getDocument();
              // References whose Type is one of the two XAdES SignedProperties URIs point at
              // signature metadata rather than signed data, so they go to the skip branch at the
              // end.
              if (!reference.getType().equals("http://uri.etsi.org/01903/v1.2.2#SignedProperties") &&
                  !reference.getType().equals("http://uri.etsi.org/01903/v1.3.2#SignedProperties")) {
                log.writeTrace(30, "Firmando un id"); //$NON-NLS-1$
                Element element;
                // The element is looked up by ID after every '#' is removed, so "#obj1" becomes
                // "obj1". If no element has that ID, the checks below are skipped and the content
                // is still added.
                if ((element = XMLUtil.getElementById(doc, referenceURI.replaceAll("#", ""))) != null) { //$NON-NLS-1$ //$NON-NLS-2$
                  // A signedproperties element (case-insensitive) is skipped only when its parent
                  // has an attribute with local name target whose value, without '#', equals this
                  // signature's Id ignoring case. For example, Target="#Sig1" matches Id "sig1".
                  if (element.getLocalName().toLowerCase().equals("signedproperties")) { //$NON-NLS-1$
                    boolean isProperty = false;
                    Node signatureNode = (Node) element.getParentNode();
                    NamedNodeMap nnm;
                    if ((nnm = signatureNode.getAttributes()) != null) {
                      for (int i = 0; i < nnm.getLength(); i++) {
                        Node n = nnm.item(i);
                        if (n.getLocalName().toLowerCase().equals("target") &&
                            n.getNodeValue().replaceAll("#", "").toLowerCase().equals(xmlSignature.getId().toLowerCase())) {
                          log.writeTrace(30, "Los datos son SignedProperties. Se ignoran"); //$NON-NLS-1$
                          isProperty = true;
                          break;
                        }
                      }
                      // A non-matching target falls through to the later checks, and that content
                      // can still be added.
                      if (isProperty) {
                        continue;
                      }
                    }
                  }

                  // A SignatureProperty is skipped only when the reference URI contains
                  // "TimeStamp" (case-sensitive regex) and its Target equals "#" plus the
                  // signature Id ignoring case. Any other SignatureProperty is treated as signed
                  // data.
                  if (element.getLocalName().toLowerCase().equals("signatureproperty")) {
                    log.writeTrace(30, "Es un signatureproperty. Se mira si es un 'timestamp' valido."); //$NON-NLS-1$
                    String targetName = element.getAttribute("Target");
                    log.writeTrace(30, "Target: " + targetName); //$NON-NLS-1$
                    log.writeTrace(30, "SignedId: " + referenceURI); //$NON-NLS-1$
                    if (referenceURI.matches(".*(TimeStamp).*")) { //$NON-NLS-1$
                      log.writeTrace(30, "Se encontr\u00f3 TimeStamp"); //$NON-NLS-1$
                      if (targetName.equalsIgnoreCase("#" + xmlSignature.getId())) { //$NON-NLS-1$
                        log.writeTrace(30, "#" + xmlSignature.getId());
                        log.writeTrace(30, "No son datos originales. Se ignora este nodo.");
                        continue;
                      }
                    }
                  }

                  // References to KeyInfo are left out of the extracted content.
                  if (element.getLocalName().toLowerCase().equals("keyinfo")) {
                    continue;
                  }


                }
                // The same reference index is dereferenced a second time, and this new input is
                // what the parse below and the append after it use.
                xmlSignatureInput =
                    xmlSignature.getSignedInfo().getReferencedContentAfterTransformsItem( //$NON-NLS-1$
                        elem_reference);
                try {
                  DocumentBuilder db;
                  // The bytes are parsed as XML to test whether the content is an Object wrapper.
                  // If the root's local name is Object, the first valid child replaces the input,
                  // so only the wrapped payload is kept.
                  Document document =
                      XMLUtil.doInputSourceParse((db = XMLUtil.getDOMParser()),
                          new ByteArrayInputStream(
                              xmlSignatureInput.getBytes()), "UTF-8"); //$NON-NLS-1$
                  Node rootNode = document.getFirstChild();
                  if (rootNode != null &&
                      rootNode.getLocalName().equals("Object")) { //$NON-NLS-1$
                    // El contenido original era un XML
                    Node xmlnd = XMLUtil.getFirstChildValid(rootNode);
                    xmlSignatureInput = new XMLSignatureInput(xmlnd);
                  }
                } catch (ParserConfigurationException e) {
                  log.writeTrace(20,
                      "ParserConfigurationException al tratar de parsear el contenido por si es un XML, el contenido no tiene porque ser obligatoriamente un XML por lo que procedemos a incluir los bytes como nos vienen en el contenido a devolver"); //$NON-NLS-1$
                  // For content that does not parse as XML, the method returns these raw bytes at
                  // once. Text gathered earlier is dropped, and the namespace stripping and
                  // encoding step at the end does not run.
                  return xmlSignatureInput.getBytes();
                } catch (SAXException e) {
                  log.writeTrace(20,
                      "SAXException al tratar de parsear el contenido por si es un XML, el contenido no tiene porque ser obligatoriamente un XML por lo que procedemos a incluir los bytes como nos vienen en el contenido a devolver"); //$NON-NLS-1$
                  return xmlSignatureInput.getBytes();
                }
                // The content is decoded as UTF-8 no matter what encoding the document declares.
                // The XAdES 1.2.2 namespace declaration, including its leading space, is then
                // removed as plain text.
                String content = new String(xmlSignatureInput.getBytes(), "UTF-8"); //$NON-NLS-1$
                content = BasicText.replaceAllSubstring(content,
                    " xmlns:xades=\"http://uri.etsi.org/01903/v1.2.2#\"", "", false, 0); //$NON-NLS-1$ //$NON-NLS-2$
                if (!vectReferenceURI.contains(referenceURI)) {
                  result += content;
                  vectReferenceURI.add(referenceURI);
                }
              } else {
                log.writeTrace(30, "Los datos son SignedProperties. Se ignoran"); //$NON-NLS-1$
                continue;
              }

            }
          }
          // The payload is overwritten with the running text after each signature. When the loop
          // ends it holds content from every signature that finished, while a signature that threw
          // leaves the previous value.
          data.setData(result);
          log.writeTrace(30, "es una firma enveloped:" + data.getData()); //$NON-NLS-1$
        } catch (XMLSignatureException e) {
          log.writeTrace(10, "Error en la generacion de la firma"); //$NON-NLS-1$
        } catch (XMLSecurityException e) {
          log.writeTrace(10, "Error en"); //$NON-NLS-1$
        } catch (IOException e) {
          log.writeTrace(10, "Error de IO"); //$NON-NLS-1$
        }
      }
    } else {
      log.writeTrace(20, "es una firma enveloping"); //$NON-NLS-1$
      //Es una firma enveloping
      while (!(data.getData() instanceof String)) {
        if (data.getData() instanceof XMLDSigData) {
          XMLDSigData data1 = (XMLDSigData) data.getData();
          log.writeTrace(30, "data1 es : " + data1.toString()); //$NON-NLS-1$
          if (data1.getData() instanceof String) {
            //Ambas referencias estan en un mismo nodo
            Node signature = (Node) data.getSignature(0);
            XMLSignature xmlSignature;
            // result is reset here, so only the innermost level's references end up in the output.
            result = ""; //$NON-NLS-1$
            try {
              xmlSignature = new XMLSignature((Element) signature, ""); //$NON-NLS-1$
              log.writeTrace(30, "xmlSignature:" + xmlSignature.toString()); //$NON-NLS-1$
              String signedId;
              for (int elem_reference = 0; elem_reference < xmlSignature.getSignedInfo().getLength(); elem_reference++) {
                XMLSignatureInput xmlSignatureInput =
                    xmlSignature.getSignedInfo().getReferencedContentAfterTransformsItem(
                        elem_reference);

                Reference reference =
                    xmlSignature.getSignedInfo().item(elem_reference);
                signedId = reference.getURI();

                log.writeTrace(10, "signed Id:" + signedId); //$NON-NLS-1$

                // As in the enveloped branch, a reference without a URI is skipped.
                if (signedId == null) {
                  log.writeTrace(15, "ATENCION: la firma contiene referencias a null. Se ignora la referencia"); //$NON-NLS-1$
                  continue;
                }

                // A whole-document reference is added once, using the transformed bytes fetched at
                // the top of the loop.
                if (signedId.equals("")) {
                  //Documento entero
                  log.writeTrace(30, "es el doc entero:" + xmlData.getDocument().toString()); //$NON-NLS-1$
                  String content1 =
                      new String(xmlSignatureInput.getBytes(), "UTF-8"); //$NON-NLS-1$
                  System.out.println("una referencia:" + content1); //$NON-NLS-1$
                  if (!vectReferenceURI.contains(signedId)) {
                    result += content1;
                    vectReferenceURI.add(signedId);
                  }
                  log.writeTrace(30, "es el doc entero,finaldata:" + result); //$NON-NLS-1$
                  continue;
                } else {
                  Document doc = xmlData.getDocument();
                  // Same SignedProperties type filter as the enveloped branch. This branch has no
                  // timestamp check and no Object unwrapping, so the content is added as
                  // dereferenced.
                  if (!reference.getType().equals("http://uri.etsi.org/01903/v1.2.2#SignedProperties") &&
                      !reference.getType().equals("http://uri.etsi.org/01903/v1.3.2#SignedProperties")) {
                    log.writeTrace(30, "Firmando un id"); //$NON-NLS-1$
                    Element elementById;
                    // The ID lookup removes every '#'. When no element matches, the content is
                    // added without the checks below.
                    if ((elementById =
                        XMLUtil.getElementById(doc, signedId.replaceAll("#", ""))) != null) { //$NON-NLS-1$ //$NON-NLS-2$

                      // Skipped under the same parent Target test used in the enveloped branch:
                      // the target value without '#' equals this signature's Id ignoring case.
                      if (elementById.getLocalName().toLowerCase().equals("signedproperties")) {
                        boolean isProperty = false;
                        Node signatureNode = (Node) elementById.getParentNode();
                        NamedNodeMap nnm;
                        if ((nnm = signatureNode.getAttributes()) != null) {
                          for (int i = 0; i < nnm.getLength(); i++) {
                            Node n = nnm.item(i);
                            if (n.getLocalName().toLowerCase().equals("target") &&
                                n.getNodeValue().replaceAll("#", "").toLowerCase().equals(xmlSignature.getId().toLowerCase())) {
                              log.writeTrace(30, "Los datos son SignedProperties. Se ignoran"); //$NON-NLS-1$
                              isProperty = true;
                              break;
                            }
                          }
                          if (isProperty) {
                            continue;
                          }
                        }
                      }

                      if (elementById.getLocalName().toLowerCase().equals("keyinfo")) {
                        continue;
                      }

                    }
                    // The content is decoded as UTF-8 and added only if its URI was not seen
                    // before, by this signature or any earlier one.
                    String content = new String(xmlSignatureInput.getBytes(), "UTF-8"); //$NON-NLS-1$
                    if (!vectReferenceURI.contains(signedId)) {
                      result += content;
                      vectReferenceURI.add(signedId);
                    }
                  } else {
                    log.writeTrace(30, "Los datos son SignedProperties. Se ignoran"); //$NON-NLS-1$
                    continue;
                  }
                }

              }
              log.writeTrace(30,
                  "es una firma enveloped:" + data.getData()); //$NON-NLS-1$
            } catch (XMLSignatureException e) {
              log.writeTrace(10, "Error en la generacion de la firma"); //$NON-NLS-1$
            } catch (XMLSecurityException e) {
              log.writeTrace(10, "Error en"); //$NON-NLS-1$
            } catch (IOException e) {
              log.writeTrace(10, "Error de IO"); //$NON-NLS-1$
            }
          }
          // The loop steps one level down and stops once this level's payload is a String.
          data = data1;
        } else {
          // Any payload that is neither a String nor a nested XMLDSigData ends the extraction with
          // null.
          log.writeTrace(10, "Formato de XML Signature erroneo."); //$NON-NLS-1$
          return null;
        }
      }
      // data is now the innermost level. Its String payload is replaced by the joined text, or by
      // whatever was gathered before an exception.
      data.setData(result);
      log.writeTrace(10,
          "es una firma enveloping:" + data.getData()); //$NON-NLS-1$
    }

    // Both branches meet here with the extracted text stored as the payload of data.
    result = (String) data.getData();

    // Textual XMLDSig namespace declarations are removed, first with the thread's prefix and then
    // as a default namespace. With prefix "ds" the first pattern is ' xmlns:ds="' plus
    // SignatureSpecNS plus '"'. With an empty prefix it becomes ' xmlns:="…"', which ordinary XML
    // does not contain.
    String finalResult =                                 //quitamos xmlns:xxx
        BasicText.replaceAllSubstring(result,
            " xmlns:" + getPREFIX() + "=\"" +                  //$NON-NLS-1$//$NON-NLS-2$
            Constants.SignatureSpecNS + "\"", "", false, 0); //$NON-NLS-1$ //$NON-NLS-2$
    finalResult =
        BasicText.replaceAllSubstring(finalResult, " xmlns=\"" +                //quitamos los xmlns que se hayan //$NON-NLS-1$
            Constants.SignatureSpecNS + "\"", "", false, 0); //$NON-NLS-1$ //$NON-NLS-2$
    //insertados

    try {
      log.writeTrace(20, "Saliendo de getFinalDocument"); //$NON-NLS-1$
      // The output encoding is read from the text's own XML declaration, with UTF-8 as the
      // default. The plain getBytes call is used only to feed that detection.
      return finalResult.getBytes(XMLUtil.getEncoding(finalResult.getBytes(), "UTF-8")); //$NON-NLS-1$
    } catch (UnsupportedEncodingException e) {
      log.writeTrace(10, "No soporta la codificacion."); //$NON-NLS-1$
      return null;
    }

  }

  /**
   * Sign.
   *
   * @param signParams Los parametros de firma.
   * @param doc El InputStream con el documento
   * @param sigfile El InputStream con el XML si se pretende firmar un XML firme
   * @param isNick the is nick
   * @return El ResultSignInfo con la firma generada
   */
  public ResultSignInfo sign(final ParamsSignXMLInfo signParams,
      InputStream doc, InputStream sigfile, boolean isNick) {
    log.writeTrace(20, "Entrando en sign"); //$NON-NLS-1$
    ResultSignInfo result;
    result = new ResultSignInfo();
    // The result is filled in first so that every early error return still reports the data type.
    result.setSignedDataType(signParams.getDataType());
    result.setResultInfo(new ResultInfo(false, "", "")); //$NON-NLS-1$//$NON-NLS-2$
    try {
      // Extrae los procesamientos que había en el XML antes de generar la firma
      byte[] preference =
          XMLUtil.extractHeaderProcessingInstructionsAndRemoveIt(doc, sigfile,
              signParams);
      // Se realizan todas las comprobaciones de las entradas necesarias para firmar.
      ParamsSignXMLInfo checkParams =
          XMLDSigParamsChecker.checkXMLSignatureParams(signParams, doc, sigfile, this.component);

      //Si hubo algun error en los parametros
      if (checkParams.getResultInfo().getError()) {
        result.setResultInfo(checkParams.getResultInfo());
        return result;
      }

      log.writeTrace(20,
          "Procedemos a localizar los certificados antes de generar las firmas"); //$NON-NLS-1$
      SignCertsIntermediateInformation signCerts;
      // With isNick the entries in getSignatureCertificates are keystore aliases; otherwise the
      // cert info engine resolves the certificates and keys from the parameters.
      if (!isNick) {
        signCerts = getSignCertificatesInfo(signParams);
      } else {
        signCerts = getCertificatesFromKeyStore(signParams);
      }
      if (signCerts == null) {
        log.writeTrace(10, "Imposible recuperar los certificados de firma"); //$NON-NLS-1$
        result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_ECF", //$NON-NLS-1$
            Util.getMesssage("XMLCOMPONENT_SIG_ECF"))); //$NON-NLS-1$
        return result;
      }
      if (signCerts.getResultInfo().getError()) {
        result.setResultInfo(signCerts.getResultInfo());
        return result;
      }
      X509Certificate[] certs = signCerts.getObjArrayX509Certificate();
      PrivateKey[] keys = signCerts.getObjArrayPrivateKey();
      AlgorithmInfo algHash;
      // Comprobar algoritmo hash
      if (isNick) {
        algHash =
            XMLComponent.getProviderEngineIface().getAlgorithmResponse(
                signParams.getDigestAlgorithm(), true);
      } else {
        algHash =
            XMLComponent.getProviderEngineIface().getAlgorithm(
                signParams.getDigestAlgorithm());
      }
      if (algHash == null) {
        log.writeTrace(10,
            "El algoritmo Hash especificado no es un algoritmo valido"); //$NON-NLS-1$
        result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_NHS", //$NON-NLS-1$
            Util.getMesssage("XMLCOMPONENT_SIG_NHS"))); //$NON-NLS-1$
        return result;
      }
      // Comprobar algoritmo de firma digital
      AlgorithmInfo algSignature = null;
      // A signature algorithm value of 0 skips the lookup, and algSignature reaches
      // verifiCertsForSign as null.
      if (signParams.getSignatureAlgorithm().intValue() != 0) {
        algSignature =
            XMLComponent.getProviderEngineIface().getAlgorithm(
                signParams.getSignatureAlgorithm());
        if (algSignature == null) {
          log.writeTrace(10,
              "El algoritmo de firma especificado no es un algoritmo valido"); //$NON-NLS-1$
          result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_NSA", //$NON-NLS-1$
              Util.getMesssage("XMLCOMPONENT_SIG_NSA"))); //$NON-NLS-1$
          return result;
        }
      }
      // verifiCertsForSign reports failures by writing into result, so the check below reads
      // result and not the return value. The returned array is attached later as server revocation
      // responses.
      ResultVerifyCertInfo[] resultVerify =
          CommonCertValidationUtilities.verifiCertsForSign(signParams, certs,
              keys, algSignature, result);
      if (result.getResultInfo().isError()) {
        return result;
      }
      ResultAddXMLDSig resultAddXMLDSig = new ResultAddXMLDSig(null, null);

      // One stamp info set per entry in getSignatureCertificates. The array is sized from the
      // parameters, not from the resolved certs array.
      resultAddXMLDSig.setRemoteSignatureStampInfoSetArray(
          new RemoteSignatureStampInfoSet[signParams.getSignatureCertificates().length]);
      for (int i = 0; i < resultAddXMLDSig.getRemoteSignatureStampInfoSetArray().length; i++) {
        resultAddXMLDSig.getRemoteSignatureStampInfoSetArray()[i] =
            new RemoteSignatureStampInfoSet();
      }

      XMLDSigData xmlDSigData = new XMLDSigData();
      BufferedInputStream originalDocument = null;
      String inputDocCont = null;
      String enc;

      // Si no es detached, el documento original se lee del doc o, en su defecto, del sigfile
      if (!signParams.getDetached()) {
        if (doc != null) {
          originalDocument = new BufferedInputStream(doc);
        } else if (sigfile != null) {
          originalDocument = new BufferedInputStream(sigfile);
        }
      }

      // The encoding is fixed once here. It is used to decode DER data, to decode the signed
      // Base64 output and to encode it again.
      enc = resolveEncoding(originalDocument, signParams);
      // Sin streams, el contenido a firmar se toma de los datos en DER
      if (doc == null && sigfile == null) {
        if ((signParams.getSignedDataInDEREncoding() != null) &&
            (signParams.getSignedDataInDEREncoding().length != 0)) {
          inputDocCont =
              new String(signParams.getSignedDataInDEREncoding(), enc);
        } else if (signParams.getDataInDEREncoding() != null &&
            signParams.getDataInDEREncoding().length > 0) {
          inputDocCont = new String(signParams.getDataInDEREncoding(), enc);
        }
      }
      if (!signParams.getSequential()) {
        log.writeTrace(30, "Aplicando los firmantes en paralelo"); //$NON-NLS-1$
      } else {
        log.writeTrace(30, "Aplicando los firmantes secuencialmente"); //$NON-NLS-1$
      }
      // buildIncludedCertificates runs before signXml and can throw, which lands in the generic
      // error handler below.
      ResultSignInfo responseSign =
          xmlDSigData.signXml(inputDocCont, originalDocument, enc, certs,
              buildIncludedCertificates(certs,
                  signParams.getAttachedCertPathLength().intValue()), keys,
              algHash.getAlgDescription(),
              signParams, resultAddXMLDSig);

      // The signed output is decoded from Base64 and read as text in the resolved encoding, so the
      // header can be added as a string.
      String xmlSigned =
          new String(BASE64Decoder.decode(responseSign.getSignedDataInBase64()),
              enc);
      // The original header goes back when one was extracted. Otherwise a declaration naming the
      // encoding is created; with enc "ISO-8859-1" the output starts <?xml version="1.0"
      // encoding="ISO-8859-1"?>.
      if (preference.length > 0) {
        xmlSigned = new String(preference, enc) + xmlSigned;
      } else {
        xmlSigned = "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>" + xmlSigned; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }

      log.writeTrace(20,
          "XMLDSig generado: \n" + xmlSigned); //$NON-NLS-1$
      responseSign.setServerRevocationResponses(resultVerify);
      // The text is encoded again in the same encoding, so the declared encoding and the actual
      // bytes agree.
      responseSign.setSignedDataInBase64(BASE64Encoder.encode(xmlSigned.getBytes(enc)));
      return responseSign;
    } catch (Throwable ex) {
      log.writeTrace(10, "Error mientras firmaba: " + ex.getMessage() +
          LogConstants.LS + TBSException.getStackTrace(ex)); //$NON-NLS-1$
      result = new ResultSignInfo();
      result.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_EMF", //$NON-NLS-1$
          Util.getMesssage("XMLCOMPONENT_SIG_EMF") + ": " + ex.getMessage())); //$NON-NLS-1$
      return result;
    } finally {
      log.writeTrace(20, "Saliendo de sign"); //$NON-NLS-1$
    }
  }

  /**
   * Gets the certificatesAndPrivateKeysToSignResponses.
   *
   * @param signParams the signParams
   * @return the certificatesAndPrivateKeysToSignResponses
   * @throws KeyStoreException the keyStoreException exception
   * @throws NoSuchAlgorithmException the noSuchAlgorithmException exception
   * @throws UnrecoverableKeyException the unrecoverableKeyException exception
   */
  private static SignCertsIntermediateInformation getCertificatesFromKeyStore(
      final ParamsSignXMLInfo signParams) throws KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException {
    log.writeTrace(20,
        "Entrando en getCertificatesAndPrivateKeysToSignResponses"); //$NON-NLS-1$
    SignCertsIntermediateInformation signCerts =
        new SignCertsIntermediateInformation();
    signCerts.setResultInfo(new ResultInfo(false, "", "")); //$NON-NLS-1$ //$NON-NLS-2$
    X509Certificate[] certs = null;
    PrivateKey[] keys = null;
    // Without aliases both arrays stay null, and the final check returns the CPN error.
    if ((signParams.getSignatureCertificates() == null) ||
        (signParams.getSignatureCertificates().length <= 0)) {
      log.writeTrace(20,
          "No se encontraron certificados para firmar en los parametros pasados"); //$NON-NLS-1$
    } else if ((signParams.getSignatureCertificates() != null) &&
        (signParams.getSignatureCertificates().length > 0)) {
      log.writeTrace(30, "Looking for the certificate in the request (ocsp) key store"); //$NON-NLS-1$
      //buscamos el certificado en el keyStore
      String ALIAS = ""; //$NON-NLS-1$
      int n = signParams.getSignatureCertificates().length;
      certs = new X509Certificate[n];
      keys = new PrivateKey[n];
      // The keystore is fetched once for the alias and certificate lookups; the private key read
      // further down fetches it again.
      KeyStore ks =
          XMLComponent.getOCSPEngineIface().getOcspKeyStore();
      for (int k = 0; k < n; k++) {
        if ((ALIAS = signParams.getSignatureCertificates()[k].toLowerCase()) == null) {
          log.writeTrace(10,
              "Nick nulo en los parametros."); //$NON-NLS-1$
          signCerts.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_GCPK_NNN",
              Util.getMesssage("XMLCOMPONENT_GCPK_NNN")));
          return signCerts;
        }

        // The first alias missing from the keystore ends the method. The alias replaces the
        // <ALIAS> placeholder in the message.
        if (!ks.containsAlias(ALIAS)) {
          log.writeTrace(10,
              "El certificado" + ALIAS + " no se encuentra en el keystore."); //$NON-NLS-1$ //$NON-NLS-2$
          signCerts
              .setResultInfo(new ResultInfo(
                  true,
                  "XMLCOMPONENT_GCPK_CNK", //$NON-NLS-1$
                  Util.getMesssage(
                      "XMLCOMPONENT_GCPK_CNK").replaceAll("<ALIAS>", ALIAS))); //$NON-NLS-1$ //$NON-NLS-1$
          return signCerts;
        }

        X509Certificate cert =
            (X509Certificate) ks.getCertificate(ALIAS);
        certs[k] = cert;
        String keyPwd = null;
        // The password is looked up only when the alias resolves to a certificate; a null password
        // returns the ECPBD error with the alias added.
        if (cert != null) {

          // El certificado está en el keystore
          if ((keyPwd =
              XMLComponent.getOCSPEngineIface().getOCSPCertificatePassword(
                  ALIAS)) == null) {
            log.writeTrace(10, "Error al obtener de BBDD el password"); //$NON-NLS-1$
            signCerts
                .setResultInfo(new ResultInfo(true,
                    "XMLCOMPONENT_GCPK_ECPBD", //$NON-NLS-1$
                    "XMLCOMPONENT_GCPK_ECPBD " +
                        ALIAS + '.')); //$NON-NLS-1$
            return signCerts;
          }
        }
        // The key is recovered with the password for this alias, filling keys in step with certs
        // by index.
        keys[k] =
            (PrivateKey) XMLComponent.getOCSPEngineIface().getOcspKeyStore().getKey(
                ALIAS, keyPwd.toCharArray());

      }
    }
    // Only the first entry of each array is tested for null; later entries are passed on as they
    // are.
    if ((certs == null) || (certs.length <= 0) || (keys == null) || (keys.length <= 0) ||
        (certs[0] == null) ||
        (keys[0] == null)) {
      log.writeTrace(10,
          "Certificado de firma o la clave privada no funciona en el keyStore."); //$NON-NLS-1$
      signCerts.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_GCPK_CPN", //$NON-NLS-1$
          Util.getMesssage("XMLCOMPONENT_GCPK_CPN"))); //$NON-NLS-1$
      return signCerts;
    }
    signCerts.setObjArrayPrivateKey(keys);
    signCerts.setObjArrayX509Certificate(certs);
    return signCerts;
  }

  /**
   * Gets the certificatesAndPrivateKeysToSign.
   *
   * @param signParams the signParams
   * @return the certificatesAndPrivateKeysToSign
   * @throws Exception the exception
   */
  private static SignCertsIntermediateInformation getSignCertificatesInfo(
      final ParamsSignXMLInfo signParams) throws Exception {
    log.writeTrace(20,
        "Entrando en getCertificatesAndPrivateKeysToSign"); //$NON-NLS-1$
    SignCertsIntermediateInformation signCerts =
        new SignCertsIntermediateInformation();
    signCerts.setResultInfo(new ResultInfo(false, "", ""));
    try {
      // The preset success info is replaced by whatever the cert info engine returns.
      signCerts =
          XMLComponent.getCertInfoEngineIface().getSignCertsIntermediateInformation(
              signParams);
      // An error result is rebuilt with the engine's own subcode and message; a missing ResultInfo
      // gets the NRCF error.
      if ((signCerts == null) || (signCerts.getResultInfo() == null) ||
          (signCerts.getResultInfo().getError())) {
        if ((signCerts != null) && (signCerts.getResultInfo() != null)) {
          signCerts.setResultInfo(new ResultInfo(true, signCerts.getResultInfo().getSubCode(),
              signCerts.getResultInfo().getMessage()));
        } else {
          signCerts.setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_NRCF", //$NON-NLS-1$
              Util.getMesssage("XMLCOMPONENT_SIG_NRCF"))); //$NON-NLS-1$
        }
        return signCerts;
      }
      return signCerts;
    } catch (Throwable e) {
      signCerts
          .setResultInfo(new ResultInfo(true, "XMLCOMPONENT_SIG_ERCF", //$NON-NLS-1$
              Util.getMesssage("XMLCOMPONENT_SIG_ERCF"))); //$NON-NLS-1$
      log.writeTrace(10,
          "Error en getCertificatesAndPrivateKeysToSign. Excepcion: " + TBSException.getStackTrace(e)); //$NON-NLS-1$
      return signCerts;
    } finally {
      log.writeTrace(20, "Saliendo de getCertificatesAndPrivateKeysToSign"); //$NON-NLS-1$
    }
  }

  /**
   * Sets the XMLSignature prefix.
   *
   * @param xml El xml
   */
  public void setXMLSignaturePrefix(String xml) {
    String special = ""; //$NON-NLS-1$
    String prefixSpecial = "ds"; //$NON-NLS-1$
    String otherSpecial = "dsig"; //$NON-NLS-1$
    // The prefix is found by plain substring search. "<ds:Signature" wins over "<dsig:Signature",
    // any other prefix or none gives an empty one, and "<ds:SignatureValue" also counts as a
    // match.
    if (xml.indexOf("<" + prefixSpecial + ":Signature") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
      special = "ds"; //$NON-NLS-1$
    } else if (xml.indexOf("<" + otherSpecial + ":Signature") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$
      special = "dsig"; //$NON-NLS-1$
    }
    try {
      // This sets the prefix library-wide for Apache XML Security, while setPrefix below affects
      // only the current thread.
      Constants.setSignatureSpecNSprefix(special);
    } catch (XMLSecurityException e) {
      log.writeTrace(10,
          "Error estableciendo prefijo xmldsig por defecto"); //$NON-NLS-1$
    }
    setPrefix(special);
  }

  /**
   * Sets the XMLSignature prefix.
   *
   * @param document El document
   */
  public void setXMLSignaturePrefix(Document document) {
    String prefix = ""; //$NON-NLS-1$
    Node node;
    NodeList nodeList;
    // "*" matches Signature elements in any namespace. The loop keeps the prefix of the last one,
    // so with several signatures the final element decides.
    if ((nodeList = document.getElementsByTagNameNS("*", "Signature")) == null) { //$NON-NLS-1$ //$NON-NLS-2$
      log.writeTrace(20, "No existe ning\u00fan nodo de firma"); //$NON-NLS-1$
    } else {
      int numFirmas = nodeList.getLength();
      log.writeTrace(20, "Total firmas: " + numFirmas); //$NON-NLS-1$
      if (numFirmas > 0) {
        for (int numFirma = 0; numFirma < numFirmas; numFirma++) {
          if ((node = nodeList.item(numFirma)) != null) {
            prefix = node.getPrefix();
            if (prefix == null) {
              prefix = ""; //$NON-NLS-1$
            }
            log.writeTrace(20, "Prefijo: " + prefix); //$NON-NLS-1$
          } else {
            log.writeTrace(20, "Nodo vacio"); //$NON-NLS-1$
          }
        }
      }
    }
    try {
      // As in the String overload, the detected prefix is applied both library-wide and to this
      // thread.
      Constants.setSignatureSpecNSprefix(prefix);
    } catch (XMLSecurityException e) {
      log.writeTrace(10,
          "Error estableciendo prefijo xmldsig por defecto"); //$NON-NLS-1$
    }
    setPrefix(prefix);
  }

  /**
   * Sets the XMLSignature prefix.
   *
   * @param xml El xml
   */
  public void setXMLSignaturePrefix(byte[] xml) {
    // The bytes are decoded with the platform default charset, which is enough to find the ASCII
    // tag markers searched for.
    setXMLSignaturePrefix(new String(xml));
  }

  /**
   * Comprueba que el byte[] extraido de un XML firmado se corresponde a la
   * firma X.
   *
   * @param signedData El objeto firmado obtenido de la firma
   * @param signature El byte[] con la firma a comprobar
   * @param doc El InputStream con el documento
   * @param sigfile El InputStream con el XML si se pretende firmar un XML firmado
   * @param documentType El tipo de documento
   * @return the result info
   */
  public ResultInfo checkSignedData(final byte[] signedData,
      String signature, final InputStream doc, final InputStream sigfile,
      final String documentType) {
    log.writeTrace(20, "Entrando en checkSignedData."); //$NON-NLS-1$
    // El resultado a devolver.
    ResultInfo result = new ResultInfo(false, "", ""); //$NON-NLS-1$//$NON-NLS-2$
    XMLDSigData xmlData;
    // The signature is read from sigfile only when both streams are given; otherwise it is
    // Base64-decoded from the signature string.
    if (doc != null && sigfile != null) {
      // La firma se recibe por inputStream
      xmlData = XMLDSigData.getInstance(sigfile, this.component);
    } else {
      // La firma se recibe por byte[]
      xmlData =
          XMLDSigData.getInstance(BASE64Decoder.decode(signature), this.component);
    }
    // La firma no se ha podido procesar
    if (xmlData == null || xmlData.getData() == null) {
      log.writeTrace(10, "Formado de la firma XML no correcto."); //$NON-NLS-1$
      result =
          new ResultInfo(true, "XMLCOMPONENT_CSD_FIC", Util.getMesssage("XMLCOMPONENT_CSD_FIC")); //$NON-NLS-1$//$NON-NLS-2$
      return result;
    }
    // Obtenemos la última firma muy útil cuando las firmas son: enveloped dentro de enveloping
    XMLDSigData data = xmlData;
    // Los datos no son un enveloping una firma enveloped
    while (!(data.getData() instanceof String)) {
      if (data.getData() instanceof XMLDSigData) {
        data = (XMLDSigData) data.getData();
      } else {
        // Los datos no son un enveloping ni una firma enveloped
        log.writeTrace(10, "Formato de la firma XML no correcto."); //$NON-NLS-1$
        result = new ResultInfo(true, "XMLCOMPONENT_CSD_FIN",
            Util.getMesssage("XMLCOMPONENT_CSD_FIN")); //$NON-NLS-1$
        return result;
      }
    }
    // Obtenemos el número de firmas que hay en el XML
    int numFirmas = data.numeroFirmas();
    Properties p;
    try {
      p = XMLUtilProperties.getXMLComponentProperties();
    } catch (Exception e1) {
      log.writeTrace(10, "No encontrado el archivo de propiedades"); //$NON-NLS-1$
      result =
          new ResultInfo(true, "XMLCOMPONENT_CSD_NPF", Util.getMesssage("XMLCOMPONENT_CSD_NPF")); //$NON-NLS-1$//$NON-NLS-2$
      return result;
    }
    // Signatures are tried in order, and invalid ones are skipped. The first valid signature whose
    // node matches returns success, while an exception on any valid one ends with the ENN error.
    for (int i = 0; i < numFirmas; i++) {
      // Esta firma es válida por lo que procedemos a comprobar el raw data contra el anterior
      if (data.isValidSignature(i)) {
        // Obtenemos el XMLDSigDAL para hacer las comprobaciones.
        XMLDsigDAL xmlDsigDAL;
        try {
          // A new DAL is built from the component properties for each valid signature, and its
          // context is set from the innermost document.
          xmlDsigDAL = XMLDsigDalFactory.createXMLDsigDal(p);
        } catch (Exception e1) {
          log.writeTrace(10, "Error creando un objeto XMLDsigDAL"); //$NON-NLS-1$
          result =
              new ResultInfo(true, "XMLCOMPONENT_CSD_ECX",
                  Util.getMesssage("XMLCOMPONENT_CSD_ECX")); //$NON-NLS-1$
          return result;
        }
        xmlDsigDAL.obtainContext(data.getDocument());
        try {
          boolean valid;
          // Without signedData bytes, the doc stream is read to a string and encoded again in its
          // own declared encoding, UTF-8 by default, before the comparison.
          if (signedData == null && doc != null) {
            String aux = Util.convertStreamToString(doc);
            String enc = XMLUtil.getEncoding(aux, "UTF-8"); //$NON-NLS-1$
            valid =
                xmlDsigDAL.checkNode((Node) data.getSignature(i), aux.getBytes(enc),
                    documentType);
          } else {
            valid =
                xmlDsigDAL.checkNode((Node) data.getSignature(i),
                    signedData, documentType);
          }
          // A mismatch moves on to the next signature instead of failing.
          if (valid) {
            return result;
          }
        } catch (XMLNodeCheckException e) {
          log.writeTrace(10, "Error chequeando un nuevo nodo"); //$NON-NLS-1$
          result =
              new ResultInfo(true, "XMLCOMPONENT_CSD_ENN",
                  Util.getMesssage("XMLCOMPONENT_CSD_ENN")); //$NON-NLS-1$
          return result;
        } catch (Exception e) {
          log.writeTrace(10, "Error chequeando un nuevo nodo"); //$NON-NLS-1$
          result =
              new ResultInfo(true, "XMLCOMPONENT_CSD_ENN",
                  Util.getMesssage("XMLCOMPONENT_CSD_ENN")); //$NON-NLS-1$
          return result;
        }
      }
    }
    // Los datos proporcionados no se encuentran firmados
    result =
        new ResultInfo(true, "XMLCOMPONENT_CSD_RFN", Util.getMesssage("XMLCOMPONENT_CSD_RFN")); //$NON-NLS-1$//$NON-NLS-2$
    return result;
  }

  /**
   * Determina el encoding del documento a firmar; UTF-8 si es detached.
   */
  private static String resolveEncoding(BufferedInputStream bufStream,
      ParamsSignXMLInfo signParams) {
    String encoding = "UTF-8"; //$NON-NLS-1$

    // A detached signature always uses UTF-8 without reading anything. Otherwise the stream's
    // declaration is used, then the signed DER data's, then the plain DER data's.
    if (!signParams.getDetached()) {
      if (bufStream != null) {
        encoding = XMLUtil.getEncoding(bufStream, "UTF-8"); //$NON-NLS-1$
      } else {
        if ((signParams.getSignedDataInDEREncoding() != null) &&
            (signParams.getSignedDataInDEREncoding().length > 0)) {
          if (signParams.getSignedDataInDEREncoding() != null) {
            encoding =
                XMLUtil.getEncoding(
                    signParams.getSignedDataInDEREncoding(),
                    "UTF-8"); //$NON-NLS-1$
          }
        } else {
          encoding =
              XMLUtil.getEncoding(signParams.getDataInDEREncoding(),
                  "UTF-8"); //$NON-NLS-1$
        }
      }
    }
    return encoding;
  }

  /**
   * Construye, por cada firmante, el array de certificados a incluir en la firma.
   */
  private static Vector buildIncludedCertificates(X509Certificate[] certificates,
      int attachedCertPathLength) throws Exception {
    Vector includedCertificates = new Vector();
    // Each signer adds one array, except in mode 0, which adds nothing and leaves the vector
    // empty.
    for (int k = 0; k < certificates.length; k++) {
      if (attachedCertPathLength == 0) {
        log.writeTrace(30, "NOT_INCLUDED_CERTS: No se quiere incluir certificados"); //$NON-NLS-1$
      } else if (attachedCertPathLength == 1) {
        log.writeTrace(30, "A\u00f1adiendo solo el certificado firmante al mensaje firmado."); //$NON-NLS-1$
        // Mode 1 with two signers gives two one-element arrays, each holding only that signer's
        // certificate.
        includedCertificates.addElement(new X509Certificate[] {certificates[k]});
      } else if (attachedCertPathLength == 2) {
        log.writeTrace(30, "A\u00f1adiendo todos las cadenas de ceritificados para ser firmado el mensaje"); //$NON-NLS-1$
        // Mode 2 puts the signer at index 0, ahead of the path returned by
        // Util.getCertificatePathByAppOp.
        Vector certCaBD = Util.getCertificatePathByAppOp(certificates[k]);
        certCaBD.insertElementAt(certificates[k], 0);
        includedCertificates
            .addElement(certCaBD.toArray(new X509Certificate[0]));
      } else {
        log.writeTrace(30, "No se especific\u00f3 si se quieren incluir certificados. A\u00f1adiendo solo el certificado firmante al mensaje firmado."); //$NON-NLS-1$
        // Any other mode adds an empty array per signer, so the vector still has one entry per
        // certificate.
        includedCertificates.addElement(new X509Certificate[] {});
      }
    }
    return includedCertificates;
  }
}
