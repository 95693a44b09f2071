// Stand-in for the signing library "firmaJava" (outside code, not served): OCSP proxy error.
package es.dranodor.firmaJava.ocsp;

/** Error de conexión con el servidor OCSP a través del proxy configurado. */
public class OCSPProxyException extends Exception {

	private static final long serialVersionUID = 1L;

	public OCSPProxyException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
