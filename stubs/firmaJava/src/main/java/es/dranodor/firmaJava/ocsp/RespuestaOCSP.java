// Stand-in for the signing library "firmaJava" (outside code, not served): OCSP answer.
package es.dranodor.firmaJava.ocsp;

/** Resultado de una consulta OCSP. */
public class RespuestaOCSP {

	/** Código: 0 válido, 1 revocado, 2 desconocido, 4 a 8 error del servidor. */
	private final int nroRespuesta;

	RespuestaOCSP(int nroRespuesta) {
		this.nroRespuesta = nroRespuesta;
	}

	/**
	 * Devuelve el código de la respuesta: 0 válido, 1 revocado, 2 desconocido; 4 petición mal
	 * formada, 5 error interno, 6 reintentar más tarde, 7 firma requerida, 8 no autorizado.
	 */
	public int getNroRespuesta() {
		return nroRespuesta;
	}
}
