package es.dranodor.facturae.sign;

/**
 * Se produce cuando se valida un certificado que el servidor OCSP indica revocado
 */
public class RevokedCertificateException extends InvalidCertificateException {

	public RevokedCertificateException() {
		super();
	}
}
