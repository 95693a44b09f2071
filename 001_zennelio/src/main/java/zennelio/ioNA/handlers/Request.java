/*
 * Wraps one HttpExchange: the constructor puts the raw query parameters into one map, adds those
 * from the body of a form-encoded POST, and copies sessionID out. Handlers read parameters through
 * it and send a single plain-text UTF-8 response.
 */
package zennelio.ioNA.handlers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Petición HTTP recibida por ioNA: parámetros de la query y del cuerpo de un POST de formulario.
 */
public class Request {

	private final HttpExchange exchange;

	private final Map<String, String> parametros = new HashMap<String, String>();

	public String sessionID;

	public Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		leeParametros(exchange.getRequestURI().getRawQuery());
		String tipo = exchange.getRequestHeaders().getFirst("Content-Type");
		// Only form-encoded POST bodies are read; they are parsed after the query, so the body's
		// value wins on a duplicate name.
		if ("POST".equals(exchange.getRequestMethod()) && tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; )
				cuerpo.write(buf, 0, n);
			leeParametros(cuerpo.toString("UTF-8"));
		}
		sessionID = getParameter("sessionID");
	}

	private void leeParametros(String texto) throws IOException {
		if (texto == null || texto.length() == 0)
			return;
		// Each pair splits at its first '=' before decoding: a=b%3Dc gives a -> b=c, and a bare
		// name gets an empty value.
		for (String par : texto.split("&")) {
			int igual = par.indexOf('=');
			String nombre = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			parametros.put(URLDecoder.decode(nombre, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
		}
	}

	public String getRequestMethod() {
		return exchange.getRequestMethod();
	}

	public boolean isParameter(String nombre) {
		return parametros.containsKey(nombre);
	}

	public String getParameter(String nombre) {
		return parametros.get(nombre);
	}

	public void writeResponse(String respuesta) throws IOException {
		writeResponseCode(respuesta, 200);
	}

	public void writeResponseCode(String respuesta, int codigo) throws IOException {
		byte[] bytes = respuesta.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// The length is the count of UTF-8 bytes, not characters: "Ñ" counts as 2.
		exchange.sendResponseHeaders(codigo, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
