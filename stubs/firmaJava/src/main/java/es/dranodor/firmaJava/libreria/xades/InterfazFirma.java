// Stand-in for the signing library "firmaJava" (outside code, not served): certificate store access.
package es.dranodor.firmaJava.libreria.xades;

import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.security.cert.X509Certificate;
import java.util.Vector;

/** Acceso a un almacén de certificados. */
public interface InterfazFirma {

	/** Devuelve los certificados del almacén que tienen clave privada. */
	Vector<X509Certificate> getAllCertificates(String almacen) throws FirmaXMLError;
}
