package es.dranodor.facturae.sign;

/**
 * Se produce cuando no se ha podido realizar la firma
 */
public class SigningException extends Exception {

	public SigningException(String message) {
		super(message);
	}

	public SigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
