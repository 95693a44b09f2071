// Sustituto del servidor OCSP de una autoridad de certificación: responde a peticiones
// OCSP (POST DER) con estado bueno, revocado o desconocido, firmado con la clave de la CA.
package stubs.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorOCSP {

	private static final String TIPO_RESPUESTA = "application/ocsp-response";

	/** Arranca el servidor en 127.0.0.1:puerto (0 = puerto libre) y lo devuelve ya iniciado. */
	public static HttpServer iniciar(int puerto, final PrivateKey claveCA, X509Certificate certCA, Set<BigInteger> revocados) throws IOException {
		final X509CertificateHolder certificado;
		final DigestCalculatorProvider resumenes;
		try {
			certificado = new JcaX509CertificateHolder(certCA);
			resumenes = new JcaDigestCalculatorProviderBuilder().build();
		} catch (CertificateEncodingException | OperatorCreationException e) {
			throw new IOException("No se puede preparar el servidor OCSP: " + e.getMessage(), e);
		}
		final Set<BigInteger> series = revocados == null ? Collections.<BigInteger>emptySet() : new HashSet<BigInteger>(revocados);
		// Every revoked serial gets this same revocation time, one day before the server started,
		// and no reason. Under RFC 6960, a responder instead reports the time at which each
		// certificate was revoked.
		final Date fechaRevocacion = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);

		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		servidor.createContext("/", intercambio -> {
			OCSPResp respuesta;
			try {
				respuesta = responder(leer(intercambio.getRequestBody()), claveCA, certificado, series, resumenes, fechaRevocacion);
			} catch (Exception e) {
				System.err.println("Error generando la respuesta OCSP: " + e);
				respuesta = respuestaError(OCSPRespBuilder.INTERNAL_ERROR);
			}
			enviar(intercambio, respuesta);
		});
		servidor.start();
		return servidor;
	}

	private static OCSPResp responder(byte[] peticionDER, PrivateKey claveCA, X509CertificateHolder certificado, Set<BigInteger> revocados,
			DigestCalculatorProvider resumenes, Date fechaRevocacion) throws Exception {
		OCSPReq peticion;
		try {
			peticion = new OCSPReq(peticionDER);
		} catch (Exception e) {
			return respuestaError(OCSPRespBuilder.MALFORMED_REQUEST);
		}
		SubjectPublicKeyInfo claveResponder = certificado.getSubjectPublicKeyInfo();
		BasicOCSPRespBuilder constructor = new BasicOCSPRespBuilder(claveResponder, resumenes.get(CertificateID.HASH_SHA1));
		for (Req entrada : peticion.getRequestList()) {
			CertificateID id = entrada.getCertID();
			CertificateStatus estado;
			if (!id.matchesIssuer(certificado, resumenes))
				estado = new UnknownStatus();
			else if (revocados.contains(id.getSerialNumber()))
				estado = new RevokedStatus(fechaRevocacion);
			else
				estado = CertificateStatus.GOOD;
			constructor.addResponse(id, estado);
		}
		ContentSigner firmante = new JcaContentSignerBuilder("SHA256withRSA").build(claveCA);
		BasicOCSPResp basica = constructor.build(firmante, new X509CertificateHolder[] { certificado }, new Date());
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basica);
	}

	private static OCSPResp respuestaError(int estado) {
		try {
			return new OCSPRespBuilder().build(estado, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void enviar(HttpExchange intercambio, OCSPResp respuesta) throws IOException {
		byte[] cuerpo = respuesta.getEncoded();
		intercambio.getResponseHeaders().set("Content-Type", TIPO_RESPUESTA);
		intercambio.sendResponseHeaders(200, cuerpo.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(cuerpo);
		salida.close();
	}

	private static byte[] leer(InputStream entrada) throws IOException {
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		byte[] bufer = new byte[4096];
		int leidos;
		while ((leidos = entrada.read(bufer)) != -1)
			datos.write(bufer, 0, leidos);
		entrada.close();
		return datos.toByteArray();
	}

	/** Uso: puerto ficheroCA.p12 clave [serieRevocada ...] (series en decimal). */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Uso: ServidorOCSP puerto ficheroCA.p12 clave [serieRevocada ...]");
			System.exit(1);
		}
		int puerto = Integer.parseInt(args[0]);
		char[] clave = args[2].toCharArray();
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		FileInputStream fichero = new FileInputStream(args[1]);
		try {
			almacen.load(fichero, clave);
		} finally {
			fichero.close();
		}
		PrivateKey claveCA = null;
		X509Certificate certCA = null;
		for (Enumeration<String> alias = almacen.aliases(); alias.hasMoreElements() && claveCA == null;) {
			String nombre = alias.nextElement();
			Key k = almacen.isKeyEntry(nombre) ? almacen.getKey(nombre, clave) : null;
			if (k instanceof PrivateKey) {
				claveCA = (PrivateKey) k;
				certCA = (X509Certificate) almacen.getCertificate(nombre);
			}
		}
		if (claveCA == null) {
			System.err.println("No hay ninguna clave privada en " + args[1]);
			System.exit(1);
		}
		Set<BigInteger> revocados = new HashSet<BigInteger>();
		for (int i = 3; i < args.length; i++)
			revocados.add(new BigInteger(args[i]));
		HttpServer servidor = iniciar(puerto, claveCA, certCA, revocados);
		System.out.println("Servidor OCSP escuchando en http://127.0.0.1:" + servidor.getAddress().getPort() + "/ (CA: "
				+ certCA.getSubjectX500Principal().getName() + ", revocados: " + revocados + ")");
	}
}
