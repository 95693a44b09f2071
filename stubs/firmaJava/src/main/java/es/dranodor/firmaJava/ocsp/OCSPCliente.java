// Stand-in for the signing library "firmaJava" (outside code, not served): OCSP client.
package es.dranodor.firmaJava.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** Cliente OCSP (RFC 6960) por HTTP POST. */
public class OCSPCliente {

	/** Valor que indica que el servidor se toma del propio certificado. */
	private static final String MULTIPLE = "MULTIPLE";

	/** Tiempo máximo de conexión y de lectura, en milisegundos. */
	private static final int TIEMPO_MAXIMO = 30000;

	/** URL del servidor OCSP, o MULTIPLE. */
	private final String servidor;

	/**
	 * @param servidor URL del servidor OCSP, o "MULTIPLE" para tomarla del acceso a la información
	 * de la autoridad (AIA) de cada certificado
	 */
	public OCSPCliente(String servidor) {
		this.servidor = servidor;
	}

	/** Consulta el estado del certificado. */
	public RespuestaOCSP validateCert(X509Certificate certificado) throws OCSPClienteError, OCSPProxyException {
		try {
			String url = MULTIPLE.equals(servidor) ? urlServidor(certificado) : servidor;
			if (url == null || url.trim().length() == 0) {
				throw new OCSPClienteError("No se ha podido determinar el servidor OCSP del certificado");
			}
			byte[] peticion = new OCSPReqBuilder().addRequest(identificador(certificado)).build().getEncoded();
			return interpretar(new OCSPResp(enviar(url.trim(), peticion)), certificado);
		} catch (OCSPClienteError | OCSPProxyException e) {
			throw e;
		} catch (Exception e) {
			throw new OCSPClienteError("Error en la consulta OCSP: " + e.getMessage(), e);
		}
	}

	/** URL del servidor OCSP del AIA (id-ad-ocsp) del certificado, o null. */
	private static String urlServidor(X509Certificate certificado) throws IOException {
		byte[] extension = certificado.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (extension == null) {
			return null;
		}
		AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
		for (AccessDescription acceso : aia.getAccessDescriptions()) {
			GeneralName ubicacion = acceso.getAccessLocation();
			if (AccessDescription.id_ad_ocsp.equals(acceso.getAccessMethod())
					&& ubicacion.getTagNo() == GeneralName.uniformResourceIdentifier) {
				return ((ASN1String) ubicacion.getName()).getString();
			}
		}
		return null;
	}

	/**
	 * CertID con SHA-1 sin certificado emisor: hash del nombre del emisor, identificador de clave
	 * de la autoridad (AKI) y número de serie.
	 */
	private static CertificateID identificador(X509Certificate certificado) throws Exception {
		byte[] hashNombre = MessageDigest.getInstance("SHA-1").digest(certificado.getIssuerX500Principal().getEncoded());
		byte[] extension = certificado.getExtensionValue(Extension.authorityKeyIdentifier.getId());
		byte[] hashClave = extension == null ? null
				: AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension)).getKeyIdentifierOctets();
		if (hashClave == null) {
			throw new OCSPClienteError("El certificado no tiene identificador de clave de la autoridad");
		}
		return new CertificateID(new CertID(CertificateID.HASH_SHA1, new DEROctetString(hashNombre),
				new DEROctetString(hashClave), new ASN1Integer(certificado.getSerialNumber())));
	}

	/**
	 * Envía la petición por POST y devuelve el cuerpo de la respuesta. Sin respuesta, lanza
	 * OCSPProxyException si hay proxy HTTP configurado y OCSPClienteError si no.
	 */
	private static byte[] enviar(String url, byte[] peticion) throws OCSPClienteError, OCSPProxyException {
		HttpURLConnection http = null;
		try {
			URLConnection conexion = new URL(url).openConnection();
			if (!(conexion instanceof HttpURLConnection)) {
				throw new OCSPClienteError("El servidor OCSP no es una URL HTTP: " + url);
			}
			http = (HttpURLConnection) conexion;
			http.setConnectTimeout(TIEMPO_MAXIMO);
			http.setReadTimeout(TIEMPO_MAXIMO);
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/ocsp-request");
			http.setRequestProperty("Accept", "application/ocsp-response");
			try (OutputStream salida = http.getOutputStream()) {
				salida.write(peticion);
			}
			ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
			try (InputStream entrada = http.getInputStream()) {
				byte[] bloque = new byte[4096];
				for (int n = entrada.read(bloque); n >= 0; n = entrada.read(bloque)) {
					cuerpo.write(bloque, 0, n);
				}
			}
			return cuerpo.toByteArray();
		} catch (IOException e) {
			String proxy = System.getProperty("http.proxyHost");
			if (proxy != null && proxy.trim().length() > 0) {
				throw new OCSPProxyException("Error conectando con el servidor OCSP " + url + " a través del proxy " + proxy + ": " + e.getMessage(), e);
			}
			throw new OCSPClienteError("Error conectando con el servidor OCSP " + url + ": " + e.getMessage(), e);
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
	}

	/**
	 * Traduce la respuesta OCSP al código de {@link RespuestaOCSP}.
	 */
	private static RespuestaOCSP interpretar(OCSPResp respuesta, X509Certificate certificado) throws Exception {
		// Estados de error del servidor (RFC 6960): 1 mal formada, 2 error interno, 3 reintentar, 5 firma requerida, 6 no autorizado.
		int[] codigos = {0, 4, 5, 6, -1, 7, 8};
		int estado = respuesta.getStatus();
		if (estado < 0 || estado >= codigos.length || codigos[estado] < 0) {
			throw new OCSPClienteError("Estado de respuesta OCSP desconocido: " + estado);
		}
		if (estado != OCSPResp.SUCCESSFUL) {
			return new RespuestaOCSP(codigos[estado]);
		}
		if (!(respuesta.getResponseObject() instanceof BasicOCSPResp)) {
			throw new OCSPClienteError("La respuesta OCSP no es del tipo básico");
		}
		BasicOCSPResp basica = (BasicOCSPResp) respuesta.getResponseObject();
		X509CertificateHolder[] certificados = basica.getCerts();
		if (certificados.length > 0 && !basica.isSignatureValid(new JcaContentVerifierProviderBuilder().build(certificados[0]))) {
			throw new OCSPClienteError("La firma de la respuesta OCSP no es válida");
		}
		for (SingleResp unica : basica.getResponses()) {
			if (certificado.getSerialNumber().equals(unica.getCertID().getSerialNumber())) {
				CertificateStatus situacion = unica.getCertStatus();
				if (situacion == CertificateStatus.GOOD) {
					return new RespuestaOCSP(0);
				}
				return new RespuestaOCSP(situacion instanceof RevokedStatus ? 1 : 2);
			}
		}
		throw new OCSPClienteError("La respuesta OCSP no incluye el certificado consultado");
	}
}
