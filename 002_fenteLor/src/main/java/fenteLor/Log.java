/*
 * Sends each message, with or without a throwable, to a single shared java.util.logging logger
 * named fenteLor.Setup, at the level the caller gives.
 */
package fenteLor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private static final Logger logger = Logger.getLogger("fenteLor.Setup");

    public static void log(Level level, String mensaje) {
        logger.log(level, mensaje);
    }

    public static void log(Level level, String mensaje, Throwable ex) {
        logger.log(level, mensaje, ex);
    }
}
