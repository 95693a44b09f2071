package es.dranodor.facturae.sign;

/**
 * Se produce cuando la firma de un documento no es válida
 */
public class InvalidSignatureException extends Exception {

	public InvalidSignatureException(String message) {
		super(message);
	}

	public InvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
