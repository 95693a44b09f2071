// Stand-in for the signing library "firmaJava" (outside code, not served): signing error.
package es.dranodor.firmaJava.libreria.errores;

/** Error en el proceso de firma. */
public class ClienteError extends Exception {

	private static final long serialVersionUID = 1L;

	public ClienteError(String mensaje) {
		super(mensaje);
	}

	public ClienteError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
