/*
 * Checked exception for a certificate judged invalid; its four constructors mirror Exception's, so
 * callers can give a message, a cause, both or neither.
 */
package es.dranodor.facturae.sign;

/**
 * Se produce cuando un certificado no es válido
 */
public class InvalidCertificateException extends Exception {

	public InvalidCertificateException() {
		super();
	}

	public InvalidCertificateException(String message) {
		super(message);
	}

	public InvalidCertificateException(Throwable cause) {
		super(cause);
	}

	public InvalidCertificateException(String message, Throwable cause) {
		super(message, cause);
	}
}
