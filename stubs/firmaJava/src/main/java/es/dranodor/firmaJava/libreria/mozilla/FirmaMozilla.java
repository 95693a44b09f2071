// Stand-in for the signing library "firmaJava" (outside code, not served): Mozilla store access.
package es.dranodor.firmaJava.libreria.mozilla;

import es.dranodor.firmaJava.configuracion.EnumAlmacenCertificados;
import es.dranodor.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.dranodor.firmaJava.libreria.xades.InterfazFirma;
import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Acceso al almacén de certificados de un perfil de Mozilla. El almacén se sustituye por el
 * fichero PKCS#12 certificados.p12 de la carpeta del perfil.
 */
public class FirmaMozilla implements InterfazFirma {

	/** @see InterfazFirma#getAllCertificates(String) */
	public Vector<X509Certificate> getAllCertificates(String perfil) throws FirmaXMLError {
		return UtilidadFirmaElectronica.getCertificadosConClave(EnumAlmacenCertificados.ALMACEN_MOZILLA, perfil);
	}
}
