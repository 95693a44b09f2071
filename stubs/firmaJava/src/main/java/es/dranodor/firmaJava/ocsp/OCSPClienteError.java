// Stand-in for the signing library "firmaJava" (outside code, not served): OCSP query error.
package es.dranodor.firmaJava.ocsp;

/** Error en la consulta OCSP. */
public class OCSPClienteError extends Exception {

	private static final long serialVersionUID = 1L;

	public OCSPClienteError(String mensaje) {
		super(mensaje);
	}

	public OCSPClienteError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
