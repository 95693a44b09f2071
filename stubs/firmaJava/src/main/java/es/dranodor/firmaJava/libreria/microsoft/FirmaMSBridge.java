// Stand-in for the signing library "firmaJava" (outside code, not served): Windows store access.
package es.dranodor.firmaJava.libreria.microsoft;

import es.dranodor.firmaJava.configuracion.EnumAlmacenCertificados;
import es.dranodor.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.dranodor.firmaJava.libreria.xades.InterfazFirma;
import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Acceso al almacén de certificados de Windows. El almacén se sustituye por el fichero PKCS#12
 * con su nombre (por ejemplo MY.p12) en la carpeta de la propiedad de sistema firmaJava.almacen.
 */
public class FirmaMSBridge implements InterfazFirma {

	/** @see InterfazFirma#getAllCertificates(String) */
	public Vector<X509Certificate> getAllCertificates(String almacen) throws FirmaXMLError {
		return UtilidadFirmaElectronica.getCertificadosConClave(EnumAlmacenCertificados.ALMACEN_EXPLORER, almacen);
	}
}
