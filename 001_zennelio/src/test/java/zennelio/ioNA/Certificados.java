/*
 * Builds RSA key pairs and X.509 certificates for tests with Bouncy Castle: either a self-signed
 * CA, or a user certificate signed by a given CA that carries an OCSP address. It can also save a
 * key with its certificate to a PKCS#12 file. The public fields let tests hand the certificate to
 * the signing facade and the CA key and certificate to an OCSP responder.
 */
package zennelio.ioNA;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Certificados de prueba: una CA y certificados de usuario con su servidor OCSP en 127.0.0.1:8021.
 */
public class Certificados {

	public final KeyPair claves;
	public final X509Certificate certificado;

	/** Una CA nueva. */
	public Certificados(String sujeto) throws Exception {
		// Serial 1 and no issuer make a self-signed CA certificate.
		this(sujeto, 1, null);
	}

	/** Un certificado con número de serie <code>serie</code> emitido por <code>ca</code> (null: autofirmado de CA). */
	public Certificados(String sujeto, long serie, Certificados ca) throws Exception {
		KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
		generador.initialize(2048);
		claves = generador.generateKeyPair();
		// The issuer is the CA's subject in the RFC 2253 text from X500Principal.getName, or the
		// subject itself when self-signed.
		X500Name emisor = new X500Name(ca == null ? sujeto : ca.certificado.getSubjectX500Principal().getName());
		long ahora = System.currentTimeMillis();
		// Valid from one day before creation to 365 days after (86400000 ms is one day), so a
		// small clock difference does not make it not yet valid.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(emisor, BigInteger.valueOf(serie),
				new Date(ahora - 86400000L), new Date(ahora + 86400000L * 365), new X500Name(sujeto), claves.getPublic());
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(claves.getPublic()));
		// Only a CA gets a critical basicConstraints with cA set. A user certificate instead gets
		// the authority key identifier and an authorityInfoAccess OCSP URI on port 8021, the port
		// the OCSP tests use.
		if (ca == null) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		} else {
			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca.certificado));
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:8021/")));
		}
		// The CA's private key signs user certificates; a CA signs its own.
		PrivateKey firmante = ca == null ? claves.getPrivate() : ca.claves.getPrivate();
		certificado = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(firmante)));
	}

	/** Guarda la clave y el certificado en el almacén PKCS#12 <code>fichero</code>. */
	public void guarda(File fichero, String clave) throws Exception {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		almacen.load(null, null);
		// One entry under the alias firma, protected by the same password as the store; the chain
		// holds only this certificate, not its CA.
		almacen.setKeyEntry("firma", claves.getPrivate(), clave.toCharArray(), new Certificate[] { certificado });
		FileOutputStream out = new FileOutputStream(fichero);
		almacen.store(out, clave.toCharArray());
		out.close();
	}
}
