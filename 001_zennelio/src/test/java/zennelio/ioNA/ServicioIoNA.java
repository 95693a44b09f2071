package zennelio.ioNA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Arranca target/ioNA.jar como lo arrancan sus usuarios y le hace peticiones en el puerto 8000.
 */
public class ServicioIoNA {

	/** Arranca ioNA con las opciones de la máquina virtual dadas y espera a que responda. */
	public static Process iniciar(String... opciones) throws Exception {
		List<String> comando = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java"));
		comando.addAll(Arrays.asList(opciones));
		comando.addAll(Arrays.asList("-jar", "target/ioNA.jar"));
		Process iona = new ProcessBuilder(comando).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/ioNA.log"))).start();
		for (int i = 0; i < 100 && iona.isAlive(); i++) {
			try {
				get("/control?VERSION=1");
				return iona;
			} catch (IOException ex) {
				Thread.sleep(100);
			}
		}
		iona.destroy();
		throw new IllegalStateException("ioNA no ha arrancado: " + comando);
	}

	public static void parar(Process iona) throws Exception {
		if (iona != null && iona.isAlive()) {
			iona.destroy();
			iona.waitFor();
		}
	}

	/** Cuerpo de la respuesta a GET http://127.0.0.1:8000 + ruta, sea cual sea su código. */
	public static String get(String ruta) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8000" + ruta).openConnection();
		return lee(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
	}

	public static String lee(InputStream in) throws IOException {
		ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; )
			cuerpo.write(buf, 0, n);
		in.close();
		return cuerpo.toString("UTF-8");
	}
}
