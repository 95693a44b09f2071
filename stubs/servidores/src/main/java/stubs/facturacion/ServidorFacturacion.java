// Sustituto de la aplicación web de facturación: /facturas devuelve la lista de facturas
// pedidas (objetos Java serializados) y /impresion el PDF de una factura.
package stubs.facturacion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorFacturacion {

	private static final String RECURSO_DATOS = "/stubs/facturacion/facturas.txt";
	private static final String[] SERIES = { "a", "o", "d", "r", "s", "as", "os", "ds", "rt", "rts", "rd" };

	static class Factura {
		String serie, codigo, cliente, importe;
		long numero;
	}

	/** Arranca el servidor en 127.0.0.1:puerto (0 = puerto libre); datos null = fichero de ejemplo incluido. */
	public static HttpServer iniciar(int puerto, File datos) throws IOException {
		final List<Factura> facturas = cargar(datos == null ? ServidorFacturacion.class.getResourceAsStream(RECURSO_DATOS) : new FileInputStream(datos));
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		servidor.createContext("/facturas", intercambio -> {
			Object respuesta;
			try {
				respuesta = seleccionar(facturas, leerPeticion(intercambio.getRequestBody()));
			} catch (Exception e) {
				respuesta = e;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream salida = new ObjectOutputStream(bytes);
			salida.writeObject(respuesta);
			salida.close();
			enviar(intercambio, 200, "application/octet-stream", bytes.toByteArray());
		});
		servidor.createContext("/impresion", intercambio -> {
			Map<String, String> parametros = parametros(intercambio.getRequestURI().getRawQuery());
			Factura factura = buscar(facturas, parametros);
			if (factura == null) {
				enviar(intercambio, 404, "text/plain; charset=UTF-8", "Factura no encontrada".getBytes("UTF-8"));
				return;
			}
			enviar(intercambio, 200, "application/pdf", pdf(factura, parametros.get("leyenda")));
		});
		servidor.start();
		return servidor;
	}

	private static List<Factura> cargar(InputStream entrada) throws IOException {
		if (entrada == null)
			throw new IOException("No se encuentra el fichero de datos " + RECURSO_DATOS);
		List<Factura> facturas = new ArrayList<Factura>();
		BufferedReader lector = new BufferedReader(new InputStreamReader(entrada, "UTF-8"));
		try {
			for (String linea; (linea = lector.readLine()) != null;) {
				String[] campos = linea.trim().split("\\|", -1);
				if (linea.trim().startsWith("#") || campos.length < 5)
					continue;
				Factura f = new Factura();
				f.serie = campos[0].trim().toUpperCase();
				f.numero = Long.parseLong(campos[1].trim());
				f.codigo = campos[2].trim();
				f.cliente = campos[3].trim();
				f.importe = campos[4].trim();
				facturas.add(f);
			}
		} finally {
			lector.close();
		}
		Collections.sort(facturas, (x, y) -> x.serie.equals(y.serie) ? Long.compare(x.numero, y.numero) : x.serie.compareTo(y.serie));
		return facturas;
	}

	private static Properties leerPeticion(InputStream cuerpo) throws Exception {
		try {
			return (Properties) new ObjectInputStream(cuerpo).readObject();
		} catch (Exception e) {
			throw new Exception("Petición no válida: se esperaba un java.util.Properties serializado");
		}
	}

	private static String[] seleccionar(List<Factura> facturas, Properties p) throws Exception {
		String codigo = p.getProperty("codigo_generacion");
		Map<String, Long[]> rangos = new HashMap<String, Long[]>();
		if (codigo == null || codigo.isEmpty()) {
			for (String x : SERIES) {
				if (!"S".equals(p.getProperty("serie_" + x + "_impresion")))
					continue;
				Long desde = limite(p, x, "desde"), hasta = limite(p, x, "hasta");
				if (desde != null && hasta != null && desde > hasta)
					throw new Exception("Rango no válido en la serie " + x.toUpperCase());
				rangos.put(x.toUpperCase(), new Long[] { desde, hasta });
			}
		}
		List<String> resultado = new ArrayList<String>();
		for (Factura f : facturas) {
			Long[] r = rangos.get(f.serie);
			boolean elegida = codigo != null && !codigo.isEmpty() ? codigo.equals(f.codigo)
					: r != null && (r[0] == null || f.numero >= r[0]) && (r[1] == null || f.numero <= r[1]);
			if (elegida)
				resultado.add(f.serie + "|" + f.numero);
		}
		return resultado.toArray(new String[0]);
	}

	private static Long limite(Properties p, String serie, String cual) throws Exception {
		String valor = p.getProperty("serie_" + serie + "_" + cual);
		if (valor == null || valor.trim().isEmpty())
			return null;
		try {
			return Long.valueOf(valor.trim());
		} catch (NumberFormatException e) {
			throw new Exception("Rango no válido en la serie " + serie.toUpperCase());
		}
	}

	private static Factura buscar(List<Factura> facturas, Map<String, String> q) {
		for (String x : SERIES) {
			String numero = q.get("serie_" + x + "_desde") != null ? q.get("serie_" + x + "_desde") : q.get("serie_" + x + "_hasta");
			if (!"S".equals(q.get("serie_" + x + "_impresion")) || numero == null)
				continue;
			for (Factura f : facturas)
				if (f.serie.equals(x.toUpperCase()) && String.valueOf(f.numero).equals(numero.trim()))
					return f;
		}
		return null;
	}

	private static Map<String, String> parametros(String consulta) throws IOException {
		Map<String, String> resultado = new HashMap<String, String>();
		if (consulta != null)
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0)
					resultado.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		return resultado;
	}

	private static byte[] pdf(Factura f, String leyenda) throws IOException {
		PDDocument documento = new PDDocument();
		try {
			PDPage pagina = new PDPage(PDRectangle.A4);
			documento.addPage(pagina);
			PDType1Font fuente = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDPageContentStream contenido = new PDPageContentStream(documento, pagina);
			contenido.beginText();
			contenido.setFont(fuente, 18);
			contenido.newLineAtOffset(60, 770);
			contenido.showText("Factura " + f.serie + "-" + f.numero);
			contenido.setFont(fuente, 12);
			contenido.setLeading(18);
			contenido.newLine();
			String[] lineas = { "Serie: " + f.serie, "Número: " + f.numero, "Código de generación: " + f.codigo, "Cliente: " + f.cliente,
					"Importe: " + f.importe, "", leyenda == null ? "" : leyenda };
			for (String linea : lineas) {
				contenido.newLine();
				contenido.showText(imprimible(fuente, linea));
			}
			contenido.endText();
			contenido.close();
			ByteArrayOutputStream salida = new ByteArrayOutputStream();
			documento.save(salida);
			return salida.toByteArray();
		} finally {
			documento.close();
		}
	}

	/** Sustituye por '?' los caracteres que la fuente Helvetica no puede codificar. */
	private static String imprimible(PDType1Font fuente, String texto) {
		StringBuilder resultado = new StringBuilder();
		for (char c : texto.toCharArray()) {
			try {
				fuente.encode(String.valueOf(c));
				resultado.append(c);
			} catch (Exception e) {
				resultado.append('?');
			}
		}
		return resultado.toString();
	}

	private static void enviar(HttpExchange intercambio, int estado, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(estado, cuerpo.length);
		OutputStream salida = intercambio.getResponseBody();
		salida.write(cuerpo);
		salida.close();
	}

	/** Uso: puerto [ficheroDatos]. */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Uso: ServidorFacturacion puerto [ficheroDatos]");
			System.exit(1);
		}
		HttpServer servidor = iniciar(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("Servidor de facturación escuchando en http://127.0.0.1:" + servidor.getAddress().getPort()
				+ "/ (rutas /facturas y /impresion)");
	}
}
