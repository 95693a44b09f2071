package es.dranodor.facturae.sign;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Fachada de servicios de firma de facturas Facturae.
 */
public interface ISignFacade {

	/**
	 * Configura la fachada: almacén de certificados, política de firma, esquema XAdES y servidor OCSP.
	 */
	void init(Properties environmentProperties) throws ConfigurationException;

	/**
	 * Certificados de firma del almacén configurado, o null si no hay almacén accesible.
	 */
	List<X509Certificate> getSignCertificates();

	/**
	 * Firma el documento con la clave privada del certificado indicado.
	 */
	Document sign(X509Certificate signCertificate, Document xmlDoc) throws SigningException;

	/**
	 * Valida la firma del documento y devuelve sus datos (fecha, roles, certificado, esquema y política).
	 */
	Map<String, Object> validate(Document xmlDoc) throws InvalidSignatureException;

	/**
	 * Valida el certificado contra el servidor OCSP configurado.
	 */
	void validateCert(X509Certificate certificate) throws InvalidCertificateException;
}
