package zennelio.ioNA;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zennelio.ioNA.Logger.Log;
import zennelio.ioNA.handlers.ControlHandler;
import zennelio.ioNA.handlers.FacturaeHandler;
import zennelio.ioNA.handlers.HttpHandler;
import zennelio.ioNA.handlers.PrintFacturasHandler;
import zennelio.ioNA.handlers.Request;
import zennelio.ioNA.http.Server;

/**
 * ZENNELIO ioNA: servicio local que firma facturas Facturae e imprime facturas para la aplicación web.
 * Arranque: java -jar ioNA.jar [https]
 */
public class IONA {

	private static final int PUERTO = 8000;

	private static volatile boolean salir = false;

	public static void main(String[] args) {
		boolean https = args.length > 0 && "https".equals(args[0]);
		try {
			HttpServer servidor = Server.create(https, PUERTO);
			ruta(servidor, "/control", ControlHandler.class);
			ruta(servidor, "/facturae", FacturaeHandler.class);
			ruta(servidor, "/printFacturas", PrintFacturasHandler.class);
			servidor.setExecutor(Executors.newCachedThreadPool());
			servidor.start();
			Log.log(Level.INFO, "ioNA " + getVersion() + " escuchando en el puerto " + PUERTO + (https ? " (https)" : ""));
		} catch (Exception ex) {
			Log.log(Level.SEVERE, "No se ha podido iniciar ioNA en el puerto " + PUERTO, ex);
			System.exit(1);
		}
	}

	/**
	 * Cada petición la atiende un handler nuevo: PrintFacturasHandler guarda en campos el estado de la petición.
	 */
	private static void ruta(HttpServer servidor, String ruta, final Class<? extends HttpHandler> handler) {
		servidor.createContext(ruta, new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handler.newInstance().process(new Request(exchange));
				} catch (Exception ex) {
					Log.log(Level.SEVERE, "Error atendiendo " + exchange.getRequestURI(), ex);
				} finally {
					exchange.close();
				}
				if (salir) {
					Log.log(Level.INFO, "ioNA cerrado");
					System.exit(0);
				}
			}
		});
	}

	public static String getVersion() {
		return "v3.4";
	}

	/**
	 * Cierra ioNA en cuanto se ha enviado la respuesta de la petición en curso.
	 */
	public static void exit() {
		salir = true;
	}
}
