package selnezo.libs.com.quarenia.xmlcomponent.common.util.factory;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import selnezo.libs.com.quarenia.xmlcomponent.common.exceptions.DigiDocException;
import selnezo.libs.com.quarenia.xmlcomponent.common.util.SignedDoc;

/**
 * Lectura de documentos XAdES firmados en el modelo {@link SignedDoc}.
 */
public interface DigiDocFactory {

	/**
	 * Lee un documento XAdES firmado.
	 *
	 * @param data Documento firmado
	 * @param digestAlgorithmNameSpace Algoritmo de resumen (URI XMLDSig) con el que se van a generar nuevas firmas
	 *            sobre el documento (<code>null</code> el de las firmas que tiene)
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Documento le&iacute;do
	 * @throws DigiDocException Si el documento no se puede leer o no es un documento XAdES correcto
	 * @throws JAXBException Si las firmas no se pueden pasar al modelo
	 */
	public SignedDoc readSignedDoc(byte[] data, String digestAlgorithmNameSpace, long dataType) throws DigiDocException, JAXBException;

	/**
	 * Lee un documento XAdES firmado de un stream.
	 *
	 * @param signedDoc Documento en el que se dejan los datos le&iacute;dos (<code>null</code> uno nuevo)
	 * @param digestAlgorithmNameSpace Algoritmo de resumen (URI XMLDSig) con el que se van a generar nuevas firmas
	 *            sobre el documento (<code>null</code> el de las firmas que tiene)
	 * @param is Stream con el documento firmado (se lee hasta el final)
	 * @param dataType Formato: 5 XAdES 1.2.2, 10 XAdES 1.3.2
	 * @return Documento le&iacute;do
	 * @throws DigiDocException Si el documento no se puede leer o no es un documento XAdES correcto
	 * @throws JAXBException Si las firmas no se pueden pasar al modelo
	 */
	public SignedDoc readSignedDoc(SignedDoc signedDoc, String digestAlgorithmNameSpace, InputStream is, long dataType) throws DigiDocException,
			JAXBException;
}
