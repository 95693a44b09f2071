/*
 * Each read reloads the whole properties file, and each write or delete reloads it, changes it and
 * saves it back; the hkey number becomes plain text in the key.
 */
package fenteLor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the Windows registry, a host not on this machine: the values are kept in a
 * properties file, given by the system property "winregistry.file" (by default
 * .winregistry.properties in the user's home), under "hkey\key\name".
 */
public class WinRegistry {

    private static File fichero() {
        return new File(System.getProperty("winregistry.file", System.getProperty("user.home") + "/.winregistry.properties"));
    }

    private static Properties lee() throws IOException {
        Properties valores = new Properties();
        if (fichero().exists()) {
            InputStream in = new FileInputStream(fichero());
            try {
                valores.load(in);
            } finally {
                in.close();
            }
        }
        return valores;
    }

    private static void guarda(Properties valores) throws IOException {
        OutputStream out = new FileOutputStream(fichero());
        try {
            valores.store(out, "Registro de Windows (stand-in)");
        } finally {
            out.close();
        }
    }

    public static String readString(int hkey, String key, String valueName) throws IOException {
        return lee().getProperty(hkey + "\\" + key + "\\" + valueName);
    }

    public static void writeStringValue(int hkey, String key, String valueName, String value) throws IOException {
        Properties valores = lee();
        valores.setProperty(hkey + "\\" + key + "\\" + valueName, value);
        guarda(valores);
    }

    public static void deleteValue(int hkey, String key, String valueName) throws IOException {
        Properties valores = lee();
        valores.remove(hkey + "\\" + key + "\\" + valueName);
        guarda(valores);
    }
}
