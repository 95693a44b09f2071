package es.dranodor.facturae.sign.comp09beta;

import es.dranodor.facturae.sign.InvalidCertificateException;

/**
 * Se produce cuando el servidor OCSP devuelve algún error indeterminado
 */
public class OCSPServerException extends InvalidCertificateException {

	/**
	 * Thrown by validateCert, with no message, when the OCSP response number is 4 to 8.
	 */
	public OCSPServerException() {
		super();
	}

	public OCSPServerException(String message) {
		super(message);
	}

	public OCSPServerException(Throwable cause) {
		super(cause);
	}

	public OCSPServerException(String message, Throwable cause) {
		super(message, cause);
	}

}
