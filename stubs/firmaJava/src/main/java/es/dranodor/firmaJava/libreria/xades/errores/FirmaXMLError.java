// Stand-in for the signing library "firmaJava" (outside code, not served): store and validation error.
package es.dranodor.firmaJava.libreria.xades.errores;

/** Error de acceso al almacén o de validación de una firma XML. */
public class FirmaXMLError extends Exception {

	private static final long serialVersionUID = 1L;

	public FirmaXMLError(String mensaje) {
		super(mensaje);
	}

	public FirmaXMLError(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
