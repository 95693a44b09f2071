package es.dranodor.facturae.sign.comp09beta;

import es.dranodor.facturae.sign.InvalidCertificateException;

/**
 * Se produce cuando se valida un certificado que el servidor OCSP indica desconocido
 */
public class UnknownCertificateException extends InvalidCertificateException {

	/**
	 * validateCert throws this, with no message, when the OCSP response number is 2.
	 */
	public UnknownCertificateException() {
		super();
	}

	public UnknownCertificateException(String message) {
		super(message);
	}

	public UnknownCertificateException(Throwable cause) {
		super(cause);
	}

	public UnknownCertificateException(String message, Throwable cause) {
		super(message, cause);
	}

}
