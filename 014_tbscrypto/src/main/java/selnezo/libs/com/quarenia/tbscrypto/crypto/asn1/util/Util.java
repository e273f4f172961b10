package selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.keystore.TbscryptoKS;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.ocsp.BasicOCSPResponse;
import selnezo.libs.com.quarenia.tbscrypto.crypto.asn1.provider.ProviderInfoSet;
import selnezo.libs.com.quarenia.tbsutil.logs.ConsoleLogGeneratorImpl;
import selnezo.libs.com.quarenia.tbsutil.logs.Log;
import selnezo.libs.com.quarenia.tbsutil.logs.LogGenerator;
import selnezo.libs.com.quarenia.tbsutil.logs.TBSException;

/**
 * Utilidades de la libreria tbscrypto: logs, proveedores JCA, cadenas de certificados
 * y comparacion/representacion de bloques de bytes.
 */
public class Util {

	/**
	 * Generador de logs fijado por la aplicacion (null: se usa la consola)
	 */
	private static volatile LogGenerator logGenerator = null;

	/**
	 * Generador por defecto cuando la aplicacion no ha fijado ninguno
	 */
	private static LogGenerator consoleGenerator = null;

	/**
	 * Generador a traves del que escriben todos los Log de la libreria: reenvia cada traza
	 * al generador actual, de modo que los Log creados antes de setLogGenerator tambien lo usan.
	 */
	private static final LogGenerator DELEGATE = new LogGenerator() {
		public Log getLog(Class clazz) {
			return new Log(clazz, this);
		}

		public void write(int level, String className, String message) {
			currentGenerator().write(level, className, message);
		}
	};

	private static final Log log = getLog(Util.class);

	/**
	 * Nombre del proveedor con el que la libreria decodifica certificados y CRLs
	 */
	private static final String PREFERRED_X509_PROVIDER = "SUN";

	/**
	 * Fijar el generador de logs de la libreria
	 *
	 * @param generator Generador por el que se escriben las trazas de tbscrypto
	 */
	public static void setLogGenerator(LogGenerator generator) {
		logGenerator = generator;
	}

	/**
	 * Log de una clase de la libreria
	 *
	 * @param clazz Clase que escribe las trazas
	 * @return Log que escribe por el generador fijado con setLogGenerator (o la consola)
	 */
	public static Log getLog(Class clazz) {
		return DELEGATE.getLog(clazz);
	}

	private static synchronized LogGenerator currentGenerator() {
		LogGenerator current = logGenerator;
		if (current != null)
			return current;
		if (consoleGenerator == null)
			consoleGenerator = new ConsoleLogGeneratorImpl();
		return consoleGenerator;
	}

	/**
	 * Compara dos bloques de bytes
	 *
	 * @return true si ambos son null o tienen el mismo contenido
	 */
	public static boolean equalsBlock(byte[] a, byte[] b) {
		if (a == null || b == null)
			return a == b;
		if (a.length != b.length)
			return false;
		for (int i = 0; i < a.length; i++)
			if (a[i] != b[i])
				return false;
		return true;
	}

	/**
	 * Representacion hexadecimal (mayusculas) de un bloque de bytes
	 *
	 * @param data Bytes a representar
	 * @param separator Texto entre cada dos bytes ("" para ninguno)
	 * @return Texto hexadecimal; "" si data es null
	 */
	public static String toString(byte[] data, String separator) {
		if (data == null)
			return "";
		String sep = separator == null ? "" : separator;
		StringBuilder sb = new StringBuilder(data.length * (2 + sep.length()));
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(Character.toUpperCase(Character.forDigit((data[i] >> 4) & 0x0f, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(data[i] & 0x0f, 16)));
		}
		return sb.toString();
	}

	/**
	 * Instancia de un motor JCA (CertificateFactory, Signature, Cipher...) del primer proveedor
	 * del conjunto que lo ofrezca; si ninguno lo ofrece, de los proveedores instalados.
	 *
	 * @param engine Clase del motor JCA (con metodos estaticos getInstance(String[, Provider]))
	 * @param algorithm Algoritmo o tipo pedido (p.ej. "X.509")
	 * @param providers Proveedores a probar en orden (puede ser null)
	 * @return La instancia creada
	 * @throws NoSuchAlgorithmException si ningun proveedor ofrece el algoritmo
	 */
	public static Object getInstance(Class engine, String algorithm, ProviderInfoSet providers) throws NoSuchAlgorithmException {
		if (engine == null || algorithm == null)
			throw new NoSuchAlgorithmException("Motor o algoritmo no indicado");
		Method withProvider;
		Method withoutProvider;
		try {
			withProvider = engine.getMethod("getInstance", String.class, Provider.class);
			withoutProvider = engine.getMethod("getInstance", String.class);
		} catch (NoSuchMethodException e) {
			throw new NoSuchAlgorithmException(engine.getName() + " no es un motor JCA");
		}
		if (providers != null) {
			for (Iterator it = providers.getProviders().iterator(); it.hasNext();) {
				Provider p = (Provider) it.next();
				try {
					return withProvider.invoke(null, algorithm, p);
				} catch (InvocationTargetException e) {
					log.writeTrace(30, "El proveedor " + p.getName() + " no ofrece " + engine.getName() + "." + algorithm + ": " + e.getCause());
				} catch (IllegalAccessException e) {
					throw new NoSuchAlgorithmException(e.getMessage());
				}
			}
		}
		try {
			return withoutProvider.invoke(null, algorithm);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof NoSuchAlgorithmException)
				throw (NoSuchAlgorithmException) cause;
			NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(engine.getName() + "." + algorithm + ": " + cause);
			nsae.initCause(cause);
			throw nsae;
		} catch (IllegalAccessException e) {
			throw new NoSuchAlgorithmException(e.getMessage());
		}
	}

	/**
	 * Nombre del proveedor instalado con el que la libreria decodifica certificados y CRLs X.509:
	 * el del JDK si esta, si no el primero que ofrezca CertificateFactory.X.509.
	 *
	 * @return Nombre del proveedor, o null si ninguno ofrece X.509
	 */
	public static String locateTbsCryptoProviderName() {
		Provider preferred = Security.getProvider(PREFERRED_X509_PROVIDER);
		if (preferred != null && preferred.getService("CertificateFactory", "X.509") != null)
			return preferred.getName();
		Provider[] installed = Security.getProviders("CertificateFactory.X.509");
		if (installed != null && installed.length > 0)
			return installed[0].getName();
		log.writeTrace(10, "Ningun proveedor instalado ofrece CertificateFactory.X.509");
		return null;
	}

	/**
	 * Ordena un conjunto de certificados como cadena de certificacion
	 *
	 * @param certs Certificados de una unica cadena, en cualquier orden
	 * @param reverse false: empieza por el certificado final (el que no emite a ningun otro);
	 *        true: empieza por el de la raiz
	 * @return La cadena ordenada, o null si los certificados no forman una unica cadena
	 */
	public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean reverse) {
		if (certs == null || certs.length == 0)
			return null;
		// El certificado final es el unico que no es emisor de ningun otro del conjunto
		X509Certificate leaf = null;
		for (int i = 0; i < certs.length; i++) {
			boolean issuesOther = false;
			for (int j = 0; j < certs.length && !issuesOther; j++)
				if (i != j && !isSelfIssued(certs[j]) && isIssuerOf(certs[i], certs[j]))
					issuesOther = true;
			if (!issuesOther) {
				if (leaf != null) {
					log.writeTrace(30, "Mas de un certificado final: no forman una unica cadena");
					return null;
				}
				leaf = certs[i];
			}
		}
		if (leaf == null) {
			log.writeTrace(30, "No hay certificado final: los certificados forman un ciclo");
			return null;
		}
		List chain = new ArrayList();
		chain.add(leaf);
		X509Certificate current = leaf;
		while (chain.size() < certs.length && !isSelfIssued(current)) {
			X509Certificate issuer = null;
			for (int i = 0; i < certs.length && issuer == null; i++)
				if (!chain.contains(certs[i]) && isIssuerOf(certs[i], current))
					issuer = certs[i];
			if (issuer == null)
				break;
			chain.add(issuer);
			current = issuer;
		}
		if (chain.size() != certs.length) {
			log.writeTrace(30, "Los certificados no forman una unica cadena (" + chain.size() + " de " + certs.length + ")");
			return null;
		}
		X509Certificate[] result = new X509Certificate[certs.length];
		for (int i = 0; i < result.length; i++)
			result[i] = (X509Certificate) chain.get(reverse ? result.length - 1 - i : i);
		return result;
	}

	private static boolean isSelfIssued(X509Certificate cert) {
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}

	private static boolean isIssuerOf(X509Certificate issuer, X509Certificate cert) {
		X500Principal issuerName = cert.getIssuerX500Principal();
		return issuerName.equals(issuer.getSubjectX500Principal());
	}

	/**
	 * Busca en el almacen de confianza el certificado que firmo una respuesta OCSP:
	 * el que corresponde al ResponderID de la respuesta y verifica su firma.
	 *
	 * @param trustKS Almacen de confianza (puede ser null)
	 * @param response Respuesta OCSP
	 * @param providers Proveedores para la verificacion (puede ser null)
	 * @return El certificado firmante, o null si no esta en el almacen
	 */
	public static X509Certificate findOCSPResponderSignerCertificateInTrustKSForOCSPResponse(TbscryptoKS trustKS, BasicOCSPResponse response, ProviderInfoSet providers) {
		if (trustKS == null || response == null) {
			log.writeTrace(30, "Sin almacen de confianza o sin respuesta OCSP");
			return null;
		}
		X509Certificate[] candidates;
		try {
			candidates = trustKS.getCertificates();
		} catch (Exception e) {
			log.writeTrace(10, "Error leyendo el almacen de confianza: " + TBSException.getStackTrace(e));
			return null;
		}
		for (int i = 0; i < candidates.length; i++) {
			if (response.getResponderID() != null && !response.getResponderID().isResponderIdFor(candidates[i]))
				continue;
			if (response.verifySignature(candidates[i], providers)) {
				log.writeTrace(30, "Firmante de la respuesta OCSP encontrado en el almacen de confianza: " + candidates[i].getSubjectX500Principal().getName());
				return candidates[i];
			}
		}
		log.writeTrace(30, "El firmante de la respuesta OCSP no esta en el almacen de confianza");
		return null;
	}
}
