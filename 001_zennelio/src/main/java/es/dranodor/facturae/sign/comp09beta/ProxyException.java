package es.dranodor.facturae.sign.comp09beta;

import es.dranodor.facturae.sign.InvalidCertificateException;

/**
 * Se produce cuando se ha intentado hacer uso de un proxy incorrectamente
 */
public class ProxyException extends InvalidCertificateException {

	public ProxyException() {
		super();
	}

	public ProxyException(String message) {
		super(message);
	}

	public ProxyException(Throwable cause) {
		super(cause);
	}

	/**
	 * validateCert uses this to wrap OCSPProxyException, keeping its message and cause.
	 */
	public ProxyException(String message, Throwable cause) {
		super(message, cause);
	}
}
