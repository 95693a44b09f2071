package zennelio.ioNA.utils;

import java.util.Base64;

public class Base64Coder {

	/**
	 * Decodifica texto en base64, que puede venir partido en líneas.
	 */
	public static byte[] parseBase64Binary(String texto) {
		return Base64.getMimeDecoder().decode(texto);
	}
}
