/*
 * Integration tests that start a local invoicing server on port 8020 and an ioNA process, call
 * /printFacturas with different ranges, printers and options, and check the text answer or the PDF
 * files the PDF print queue writes to $HOME/PDF. New output is found by listing that folder before
 * a request and polling for new files after it, so tests must not print to that queue at the same
 * time.
 */
package zennelio.ioNA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import com.sun.net.httpserver.HttpServer;

import stubs.facturacion.ServidorFacturacion;

/**
 * Impresión de facturas por ioNA con la aplicación de facturación stand-in y la impresora PDF de CUPS.
 */
class PrintFacturasIT {

	/**
	 * Base query naming the invoice-list and print URLs on the port-8020 server; tests append
	 * ranges and options.
	 */
	static final String FACTURACION = "/printFacturas?url_facturas=http://127.0.0.1:8020/facturas&url_impresion=http://127.0.0.1:8020/impresion";

	static final File PDF = new File(System.getProperty("user.home"), "PDF");

	static HttpServer facturacion;
	static Process iona;

	@BeforeAll
	static void arrancar() throws Exception {
		facturacion = ServidorFacturacion.iniciar(8020, null);
		iona = ServicioIoNA.iniciar();
	}

	@AfterAll
	static void parar() throws Exception {
		ServicioIoNA.parar(iona);
		facturacion.stop(0);
	}

	@Test
	void unRangoDeDosFacturas_imprimeDosTrabajos() throws Exception {
		List<String> antes = impresos();
		// Series A from 1 to 2 must produce two new PDF files, one for each invoice.
		assertEquals("Facturas impresas", ServicioIoNA.get(FACTURACION + "&serie_a_desde=1&serie_a_hasta=2&leyenda=Copia"));
		String nuevos = impresosNuevos(antes, 2).toString();
		assertTrue(nuevos.contains("Factura_A_1") && nuevos.contains("Factura_A_2"), nuevos);
	}

	@Test
	void cadenaDeInicioYEtiquetas_lleganALaImpresoraConLaFactura() throws Exception {
		List<String> antes = impresos();
		// The init string is passed URL-encoded and goes to the printer as a job of its own before
		// the invoice, so two new files are expected; etiquetas=4 sets the label size.
		assertEquals("Facturas impresas", ServicioIoNA.get(FACTURACION + "&codigo_generacion=G3&impresora=PDF&init_string=%1B%40&etiquetas=4"));
		List<String> nuevos = impresosNuevos(antes, 2);
		assertEquals(2, nuevos.size(), nuevos.toString());
		for (String impreso : nuevos) {
			if (impreso.contains("Factura_O_1")) {
				PDDocument etiqueta = Loader.loadPDF(new File(PDF, impreso));
				// A quarter of A4 height: 297 / 25.4 × 72 ≈ 841.9 pt, divided by 4 ≈ 210.5 pt,
				// within half a point.
				assertEquals(297 / 25.4 * 72 / 4, etiqueta.getPage(0).getMediaBox().getHeight(), 0.5);
				etiqueta.close();
			}
		}
		assertTrue(nuevos.toString().contains("Factura_O_1"), nuevos.toString());
	}

	@Test
	void sinFacturasEnElRango_noHayDatos() throws Exception {
		// No invoices between 10 and 20 give the answer NO HAY DATOS instead of a print.
		assertEquals("NO HAY DATOS", ServicioIoNA.get(FACTURACION + "&serie_a_desde=10&serie_a_hasta=20"));
	}

	@Test
	void rangoAlReves_respondeElMensajeDelServidor() throws Exception {
		// A reversed range is refused by the invoicing server, and its message ends ioNA's answer.
		assertTrue(ServicioIoNA.get(FACTURACION + "&serie_a_desde=3&serie_a_hasta=1").endsWith("Rango no válido en la serie A"));
	}

	@Test
	void impresoraInexistente_respondeConElError() throws Exception {
		// When the named printer is not installed, the exception message from PrintHandler.print
		// becomes the answer.
		assertEquals("No se ha encontrado la impresora NOEXISTE", ServicioIoNA.get(FACTURACION + "&serie_a_desde=1&serie_a_hasta=1&impresora=NOEXISTE"));
	}

	@Test
	void laLeyendaLlegaEnteraALaAplicacion_ySinLeyendaNoSeEnvia() throws Exception {
		List<String> consultas = new ArrayList<String>();
		// A second server on a free port records each raw query to /impresion and answers 404, so
		// the parameters sent can be checked without printing.
		HttpServer impresion = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		impresion.createContext("/impresion", intercambio -> {
			consultas.add(intercambio.getRequestURI().getRawQuery());
			intercambio.sendResponseHeaders(404, -1);
			intercambio.close();
		});
		impresion.start();
		String url = "/printFacturas?url_facturas=http://127.0.0.1:8020/facturas&serie_a_desde=1&serie_a_hasta=1&url_impresion=http://127.0.0.1:" + impresion.getAddress().getPort() + "/impresion";
		// The legend holds &, spaces and Ñ, and must arrive as one encoded parameter rather than
		// split at its &.
		ServicioIoNA.get(url + "&leyenda=" + URLEncoder.encode("Copia & original Ñ", "UTF-8"));
		ServicioIoNA.get(url);
		impresion.stop(0);
		List<String> conLeyenda = new ArrayList<String>();
		// Decoding after splitting on & makes an intact legend show as one item.
		for (String parametro : consultas.get(0).split("&"))
			conLeyenda.add(URLDecoder.decode(parametro, "UTF-8"));
		assertTrue(conLeyenda.contains("leyenda=Copia & original Ñ"), consultas.get(0));
		// The second request had no leyenda, so its query must not carry one, not even an empty
		// one.
		assertFalse(consultas.get(1).contains("leyenda"), consultas.get(1));
	}

	/** Ficheros que la impresora PDF de CUPS (cups-pdf) ha dejado en $HOME/PDF. */
	static List<String> impresos() {
		String[] ficheros = PDF.list();
		// list returns null for a missing folder, which counts as no files; the copy is mutable so
		// callers can removeAll.
		return new ArrayList<String>(ficheros == null ? new ArrayList<String>() : Arrays.asList(ficheros));
	}

	/** Los ficheros nuevos, cuando hay tantos como se esperan y CUPS no tiene trabajos pendientes. */
	static List<String> impresosNuevos(List<String> antes, int cuantos) throws Exception {
		List<String> nuevos = new ArrayList<String>();
		// Polls every 100 ms for up to 200 rounds (about 20 s) until there are enough new files
		// and lpstat shows no pending jobs on the PDF queue. On timeout it returns whatever is
		// new, and the caller's assertions then fail.
		for (int i = 0; i < 200 && (nuevos.size() < cuantos || !ServicioIoNA.lee(new ProcessBuilder("lpstat", "-o", "PDF").start().getInputStream()).isEmpty()); i++) {
			Thread.sleep(100);
			nuevos = impresos();
			nuevos.removeAll(antes);
		}
		return nuevos;
	}
}
