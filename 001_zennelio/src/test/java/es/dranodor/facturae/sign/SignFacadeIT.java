/*
 * Integration tests that configure the signing facade from Properties built by the helper init.
 * They check settings that init rejects, the error when a Mozilla-profile store lacks the
 * requested certificate, and OCSP answers from a local responder. System properties set here stay
 * set for later tests in the same JVM.
 */
package es.dranodor.facturae.sign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import es.dranodor.facturae.sign.comp09beta.SignDranoDorComp09betaFacade;
import es.dranodor.facturae.sign.comp09beta.UnknownCertificateException;
import stubs.ocsp.ServidorOCSP;
import zennelio.ioNA.Certificados;

/**
 * Configuración de la fachada de firma y validación de certificados por OCSP.
 */
class SignFacadeIT {

	@Test
	void initRechazaMozillaSinPerfil_esquemaDesconocido_yAlmacenDesconocido() {
		// Each rejection is checked only by a fragment of its message.
		assertTrue(assertThrows(ConfigurationException.class, () -> init("store", "mozilla")).getMessage().contains("perfil de Mozilla"));
		assertTrue(assertThrows(ConfigurationException.class, () -> init("sign.xades.schema", "1.4.1")).getMessage().contains("XAdES"));
		assertTrue(assertThrows(ConfigurationException.class, () -> init("store", "windows")).getMessage().contains("almacén"));
	}

	@Test
	void signDesdeUnPerfilDeMozillaSinElCertificado_nombraMozilla() throws Exception {
		File perfil = Files.createTempDirectory("perfil").toFile();
		// The profile's PKCS#12 store holds only a CN=Otro key, while signing asks for a fresh
		// CN=Firmante certificate that cannot be in it.
		new Certificados("CN=Otro").guarda(new File(perfil, "certificados.p12"), "1234");
		// The store password comes from a system property, not from the facade's Properties.
		System.setProperty("firmaJava.clave", "1234");
		SignDranoDorComp09betaFacade facade = init("store", "mozilla", "store.mozilla.profile", perfil.getPath());
		// Only the exception message is checked; the document argument is null.
		assertEquals("Error accediendo a almacen de mozilla", assertThrows(SigningException.class, () -> facade.sign(new Certificados("CN=Firmante").certificado, null)).getMessage());
	}

	@Test
	void validateCert_bueno_revocado_desconocido_ySinServidor() throws Exception {
		Certificados ca = new Certificados("CN=CA Prueba");
		Certificados bueno = new Certificados("CN=Bueno", 20, ca);
		Certificados revocado = new Certificados("CN=Revocado", 21, ca);
		Certificados ajeno = new Certificados("CN=Ajeno", 20, new Certificados("CN=Otra CA"));
		// init accepts an empty store value, so this facade is used only for validateCert.
		SignDranoDorComp09betaFacade facade = init("store", "");
		// Before the responder starts, nothing listens on port 8021, where the certificates' OCSP
		// address points, so the query fails as an InvalidCertificateException.
		assertTrue(assertThrows(InvalidCertificateException.class, () -> facade.validateCert(bueno.certificado)).getMessage().startsWith("Error realizando la consulta OCSP"));
		// The responder signs with the CA key and is given serial 21 as revoked. Serial 20 from
		// the same CA is therefore good, and CN=Ajeno also has serial 20 but a different issuer,
		// so it is unknown.
		HttpServer ocsp = ServidorOCSP.iniciar(8021, ca.claves.getPrivate(), ca.certificado, Collections.singleton(BigInteger.valueOf(21)));
		try {
			facade.validateCert(bueno.certificado);
			assertThrows(RevokedCertificateException.class, () -> facade.validateCert(revocado.certificado));
			assertThrows(UnknownCertificateException.class, () -> facade.validateCert(ajeno.certificado));
		} finally {
			ocsp.stop(0);
		}
	}

	/**
	 * Takes alternating keys and values, so an odd count throws ArrayIndexOutOfBoundsException;
	 * init's ConfigurationException goes to the caller.
	 */
	static SignDranoDorComp09betaFacade init(String... clavesYValores) throws ConfigurationException {
		Properties propiedades = new Properties();
		for (int i = 0; i < clavesYValores.length; i += 2)
			propiedades.setProperty(clavesYValores[i], clavesYValores[i + 1]);
		SignDranoDorComp09betaFacade facade = new SignDranoDorComp09betaFacade();
		facade.init(propiedades);
		return facade;
	}
}
