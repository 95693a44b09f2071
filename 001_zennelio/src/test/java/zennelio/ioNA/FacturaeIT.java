/*
 * Integration tests for Facturae signing. One starts an ioNA process whose signing store is a
 * temporary folder holding the test user's PKCS#12 file, asks it over HTTP to sign an invoice, and
 * validates the .xsig with the facade. Another signs in-process and alters the result. factura
 * writes a minimal Facturae 3.2.1 invoice and lee parses XML namespace-aware.
 */
package zennelio.ioNA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import es.dranodor.facturae.sign.InvalidSignatureException;
import es.dranodor.facturae.sign.comp09beta.SignDranoDorComp09betaFacade;

/**
 * Firma de facturas por ioNA con un certificado en el almacén del usuario.
 */
class FacturaeIT {

	static final String POLITICA = "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf";

	static File carpeta;
	static Certificados usuario;
	static Process iona;

	@BeforeAll
	static void arrancar() throws Exception {
		carpeta = Files.createTempDirectory("facturae").toFile();
		// The user certificate has serial 10 from a throwaway CA; only the user certificate is
		// compared later.
		usuario = new Certificados("CN=Usuario Prueba", 10, new Certificados("CN=CA Prueba"));
		// Saved as MY.p12 in the folder passed to ioNA as firmaJava.almacen, with its password
		// passed as firmaJava.clave.
		usuario.guarda(new File(carpeta, "MY.p12"), "1234");
		iona = ServicioIoNA.iniciar("-DfirmaJava.almacen=" + carpeta, "-DfirmaJava.clave=1234");
	}

	@AfterAll
	static void parar() throws Exception {
		ServicioIoNA.parar(iona);
	}

	@Test
	void firmaLaFacturaEnXsig_queLaFachadaValida() throws Exception {
		File factura = factura("factura.xml");
		// The path is URL-encoded so separators and spaces survive the query; ioNA answers OK and
		// leaves factura.xsig beside factura.xml.
		assertEquals("OK", ServicioIoNA.get("/facturae?idioma=ES&file=" + URLEncoder.encode(factura.getPath(), "UTF-8")));
		// Validated by a facade without init; the map must report the 1.3.2 XAdES schema, the
		// policy URL and the user's certificate.
		Map<String, Object> firma = new SignDranoDorComp09betaFacade().validate(lee(new File(carpeta, "factura.xsig")));
		assertEquals("1.3.2", firma.get("sign.xades.schema"));
		assertEquals(POLITICA, firma.get("sign.policy"));
		assertEquals(usuario.certificado, firma.get("sign.certificate"));
	}

	@Test
	void sinFichero_respondeOK_yConFicheroInexistente_ERROR() throws Exception {
		// With no file parameter ioNA still answers OK; with a file that does not exist it answers
		// ERROR.
		assertEquals("OK", ServicioIoNA.get("/facturae"));
		assertEquals("ERROR", ServicioIoNA.get("/facturae?file=" + URLEncoder.encode(new File(carpeta, "no.xml").getPath(), "UTF-8")));
	}

	@Test
	void unaFacturaCambiadaTrasFirmar_noEsValida() throws Exception {
		// These system properties point the in-process facade at the same store, since init gets
		// empty Properties; they stay set for the rest of the JVM.
		System.setProperty("firmaJava.almacen", carpeta.getPath());
		System.setProperty("firmaJava.clave", "1234");
		SignDranoDorComp09betaFacade facade = new SignDranoDorComp09betaFacade();
		facade.init(new Properties());
		Document firmada = facade.sign(usuario.certificado, lee(factura("cambiada.xml")));
		// Changing the signed invoice number must make validate throw InvalidSignatureException.
		firmada.getElementsByTagName("InvoiceNumber").item(0).setTextContent("2");
		assertThrows(InvalidSignatureException.class, () -> facade.validate(firmada));
	}

	static File factura(String nombre) throws Exception {
		File factura = new File(carpeta, nombre);
		FileOutputStream out = new FileOutputStream(factura);
		// Namespaced root with unqualified children; InvoiceNumber 1 is the value the alteration
		// test changes.
		out.write(("<fe:Facturae xmlns:fe=\"http://www.facturae.es/Facturae/2014/v3.2.1/Facturae\"><FileHeader><SchemaVersion>3.2.1</SchemaVersion></FileHeader>"
				+ "<Invoices><Invoice><InvoiceHeader><InvoiceNumber>1</InvoiceNumber><InvoiceSeriesCode>A</InvoiceSeriesCode></InvoiceHeader></Invoice></Invoices></fe:Facturae>").getBytes("UTF-8"));
		out.close();
		return factura;
	}

	static Document lee(File fichero) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(fichero);
	}
}
