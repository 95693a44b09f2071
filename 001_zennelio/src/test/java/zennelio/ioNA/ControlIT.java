/*
 * Integration tests for /control that run in a fixed order against one ioNA process: status page,
 * then version, then shutdown. The shutdown ends the shared process, so it must come last among
 * those three. The final test starts its own https process, which must fail at startup.
 */
package zennelio.ioNA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ControlIT {

	static Process iona;

	@BeforeAll
	static void arrancar() throws Exception {
		iona = ServicioIoNA.iniciar();
	}

	@AfterAll
	static void parar() throws Exception {
		ServicioIoNA.parar(iona);
	}

	@Test
	@Order(1)
	void paginaDeEstadoConVersionImpresorasYEventos() throws Exception {
		String estado = ServicioIoNA.get("/control");
		// The status text starts with the banner and version and must list the default printer PDF
		// and the startup event that IONA.main logs.
		assertTrue(estado.startsWith("ZENNELIO ioNA  (c) ZENNELIO - 2016  v3.4\n\nEstado : activo"), estado);
		assertTrue(estado.contains("\nPDF (predeterminada)\n"), estado);
		assertTrue(estado.contains("INFO ioNA v3.4 escuchando en el puerto 8000"), estado);
	}

	@Test
	@Order(2)
	void version() throws Exception {
		assertEquals("v3.4", ServicioIoNA.get("/control?VERSION=1"));
	}

	@Test
	@Order(3)
	void exitResponde_yTerminaElProceso() throws Exception {
		// EXIT answers first, then the process must end with code 0 within 10 seconds.
		assertEquals("Cerrando el servidor", ServicioIoNA.get("/control?EXIT=1"));
		assertTrue(iona.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, iona.exitValue());
	}

	@Test
	@Order(4)
	void httpsSinClavePrivada_loRegistraYTermina() throws Exception {
		// Startup with https is expected to fail here: main logs the error and exits with 1.
		// Stderr is merged so that message can be read from the output.
		Process https = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/ioNA.jar", "https")
				.redirectErrorStream(true).start();
		String salida = ServicioIoNA.lee(https.getInputStream());
		assertTrue(https.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, https.exitValue());
		assertTrue(salida.contains("No se ha podido iniciar ioNA en el puerto 8000"), salida);
	}
}
