package fenteLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Setup bajo la pantalla X de .ci/run. El desinstalador va el último: main deja Setup en modo desinstalación.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SetupTest {

	/**
	 * Root key passed to WinRegistry together with RUN, both when the test writes the Zennelio
	 * IONA entry and when it checks that the entry is gone.
	 */
	static final int HKLM = 0x80000002;
	static final String RUN = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

	/**
	 * The window opened by the current test, either by abrir or found after Setup.main; while it
	 * stays null, cerrar does nothing.
	 */
	JFrame setup;

	@AfterEach
	void cerrar() throws Exception {
		// Disposing on the event dispatch thread and waiting for it means the window is no longer
		// showing when the next test searches Window.getWindows.
		if (setup != null)
			SwingUtilities.invokeAndWait(() -> setup.dispose());
	}

	@Test
	@Order(1)
	void instalaLosJarsConSiguienteCarpetaSiguiente() throws Exception {
		// A Zennelio/ioNA path under a fresh temporary directory; the test expects both jars to be
		// inside it after the second click.
		File carpeta = new File(Files.createTempDirectory("setup").toFile(), "Zennelio/ioNA");
		abrir();
		assertNotNull(((JLabel) componente(setup, "jLabel2")).getIcon());
		assertFalse(componente(setup, "UnInstall").isShowing());
		pulsar("jButton1");
		SwingUtilities.invokeAndWait(() -> ((JTextField) componente(setup, "jDirectorio")).setText(carpeta.getPath()));
		pulsar("jButton2");
		// The test requires a size above 1,000,000 bytes, so an empty or tiny ioNA.jar does not
		// pass.
		assertTrue(new File(carpeta, "ioNA.jar").length() > 1000000);
		assertTrue(new File(carpeta, "ionaUpdate.jar").isFile());
		// Aquí no hay Java de 32 bits en /Program Files (x86)/Java: instalar se detiene tras copiar los jars
		assertEquals("Error en la instalación", ((JLabel) componente(setup, "resultado")).getText());
	}

	@Test
	@Order(2)
	void elBotonDeCarpetaAbreElSelectorYAnadeLaSubcarpeta() throws Exception {
		File elegida = Files.createTempDirectory("apps").toFile();
		abrir();
		pulsar("jButton1");
		// invokeLater leaves the test thread free to find and answer the chooser while the click
		// is still being handled; the loop then looks at every showing window, up to 100 times at
		// 100 ms intervals.
		SwingUtilities.invokeLater(() -> ((AbstractButton) componente(setup, "jButton3")).doClick());
		JFileChooser selector = null;
		for (int i = 0; i < 100 && selector == null; i++) {
			Thread.sleep(100);
			for (Window ventana : Window.getWindows())
				if (ventana.isShowing() && componente(ventana, null) != null)
					selector = (JFileChooser) componente(ventana, null);
		}
		assertNotNull(selector, "no se ha abierto el selector de carpeta");
		JFileChooser abierto = selector;
		SwingUtilities.invokeAndWait(() -> {
			abierto.setSelectedFile(elegida);
			abierto.approveSelection();
		});
		// The empty task returns only after the events queued before it have run, so jDirectorio
		// is read after the chooser's result reaches it.
		SwingUtilities.invokeAndWait(() -> { });
		// With elegida at /tmp/apps1, the field must read /tmp/apps1/Zennelio/ioNa as an absolute
		// path.
		assertEquals(new File(elegida, "Zennelio/ioNa").getAbsolutePath(), ((JTextField) componente(setup, "jDirectorio")).getText());
	}

	@Test
	@Order(3)
	void conInstalacionPrevia_cierraIoNAYDesinstala() throws Exception {
		File registro = File.createTempFile("registro", ".properties");
		// Points the winregistry.file system property at a new temporary file before any
		// WinRegistry call in this test.
		System.setProperty("winregistry.file", registro.getPath());
		File carpeta = Files.createTempDirectory("ioNA").toFile();
		for (String jar : new String[] { "ioNA.jar", "ionaUpdate.jar" })
			Files.copy(getClass().getResourceAsStream("/resources/" + jar), new File(carpeta, jar).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File update = new File(carpeta, "ionaUpdate.jar");
		// Writes a Run entry holding a quoted javaw command line for ionaUpdate.jar; the test
		// later checks that uninstalling removes it.
		WinRegistry.writeStringValue(HKLM, RUN, "Zennelio IONA", "\"javaw.exe\" -jar \"" + update.getAbsolutePath() + "\"");

		// waitFor covers only the launched ionaUpdate.jar process, so the loop afterwards polls
		// until ioNA answers. The redirect overwrites target/ioNA.log rather than appending to it.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", update.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/ioNA.log")).start().waitFor();
		for (int i = 0; i < 100 && !ioNAResponde(); i++)
			Thread.sleep(100);
		assertTrue(ioNAResponde(), "ionaUpdate.jar no ha arrancado ioNA");

		Setup.main(new String[0]);
		// Setup.main must stop ioNA, so the test waits until port 8000 stops answering and only
		// then looks for the window.
		for (int i = 0; i < 100 && ioNAResponde(); i++)
			Thread.sleep(100);
		assertFalse(ioNAResponde(), "Setup no ha cerrado ioNA");
		AtomicReference<JFrame> ventana = new AtomicReference<JFrame>();
		for (int i = 0; i < 100 && ventana.get() == null; i++) {
			Thread.sleep(100);
			// Reads the window list on the event dispatch thread every 100 ms until a showing
			// Setup appears or 100 tries pass.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof Setup && w.isShowing())
						ventana.set((JFrame) w);
			});
		}
		setup = ventana.get();
		assertTrue(componente(setup, "UnInstall").isShowing());
		// In removal mode, jButton5 must delete the install folder and the Run entry and report
		// the result in resultado.
		pulsar("jButton5");
		assertFalse(carpeta.exists());
		assertNull(WinRegistry.readString(HKLM, RUN, "Zennelio IONA"));
		assertEquals("Instalación finalizada", ((JLabel) componente(setup, "resultado")).getText());
	}

	/**
	 * Builds and shows Setup on the event dispatch thread. A checked constructor exception is
	 * wrapped because the Runnable cannot throw it; invokeAndWait then throws
	 * InvocationTargetException.
	 */
	void abrir() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				setup = new Setup();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			setup.setVisible(true);
		});
	}

	/**
	 * doClick runs the button's listeners on the event dispatch thread, and invokeAndWait waits
	 * for them, so their synchronous work is done when pulsar returns.
	 */
	void pulsar(String boton) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) componente(setup, boton)).doClick());
	}

	/** El componente de ese nombre, o con nombre null el JFileChooser, dentro del contenedor. */
	static Component componente(Container contenedor, String nombre) {
		// Depth-first search in child order, where a matching child is returned before its own
		// children are searched. Gives null when nothing matches, which the chooser polling relies
		// on.
		for (Component hijo : contenedor.getComponents()) {
			if (nombre == null ? hijo instanceof JFileChooser : nombre.equals(hijo.getName()))
				return hijo;
			Component encontrado = hijo instanceof Container ? componente((Container) hijo, nombre) : null;
			if (encontrado != null)
				return encontrado;
		}
		return null;
	}

	/**
	 * An IOException counts as not answering, including a refused connection and, from openStream,
	 * an HTTP status of 400 or more; a successful stream is closed at once.
	 */
	static boolean ioNAResponde() {
		try {
			new URL("http://127.0.0.1:8000/control?VERSION=1").openStream().close();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
