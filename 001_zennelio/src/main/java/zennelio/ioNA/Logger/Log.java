/*
 * Sends each message to the java.util.logging logger named zennelio.ioNA and also keeps a
 * timestamped text copy, with level and any exception, in a bounded in-memory list that getLogs
 * joins line by line. Every handler thread shares that list, so each write and read holds its
 * lock.
 */
package zennelio.ioNA.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registro de ioNA: escribe en java.util.logging y guarda los últimos eventos para la página de estado.
 */
public class Log {

	private static final int MAX_EVENTOS = 50;

	private static final Logger logger = Logger.getLogger("zennelio.ioNA");

	private static final LinkedList<String> eventos = new LinkedList<String>();

	public static void log(Level level, String mensaje) {
		log(level, mensaje, null);
	}

	public static void log(Level level, String mensaje, Throwable ex) {
		logger.log(level, mensaje, ex);
		String evento = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + " " + level.getName() + " " + mensaje;
		if (ex != null)
			evento += " : " + ex;
		synchronized (eventos) {
			eventos.addLast(evento);
			// Keeps at most 50 entries: adding the 51st drops the oldest.
			if (eventos.size() > MAX_EVENTOS)
				eventos.removeFirst();
		}
	}

	public static String getLogs() {
		StringBuilder logs = new StringBuilder();
		synchronized (eventos) {
			for (String evento : eventos)
				logs.append(evento).append("\n");
		}
		return logs.toString();
	}
}
