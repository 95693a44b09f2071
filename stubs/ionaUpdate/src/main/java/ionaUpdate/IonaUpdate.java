package ionaUpdate;

import java.io.File;

/**
 * Stand-in for the ioNA updater (ionaUpdate.jar), which is not in the first commit and whose
 * update server can't be had: it only starts ioNA.jar from its own folder with the same Java.
 */
public class IonaUpdate {

	public static void main(String[] args) throws Exception {
		File carpeta = new File(IonaUpdate.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		new ProcessBuilder(java, "-jar", new File(carpeta, "ioNA.jar").getAbsolutePath()).directory(carpeta).inheritIO().start();
	}
}
