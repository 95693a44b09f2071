// Stand-in for the signing library "firmaJava" (outside code, not served): store and signer helpers.
package es.dranodor.firmaJava.libreria.utilidades;

import es.dranodor.firmaJava.configuracion.Configuracion;
import es.dranodor.firmaJava.configuracion.EnumAlmacenCertificados;
import es.dranodor.firmaJava.libreria.errores.ClienteError;
import es.dranodor.firmaJava.libreria.microsoft.FirmaMSBridge;
import es.dranodor.firmaJava.libreria.mozilla.FirmaMozilla;
import es.dranodor.firmaJava.libreria.xades.InterfazFirma;
import es.dranodor.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** Utilidades de acceso a los almacenes de certificados y de obtención de objetos de firma. */
public class UtilidadFirmaElectronica {

	/** Final del CN de los certificados de autenticación del DNIe. */
	private static final String SUFIJO_AUTENTICACION = "(AUTENTICACI\u00d3N)";

	/** Devuelve el gestor del almacén indicado. */
	public static InterfazFirma getSignatureInstance(EnumAlmacenCertificados almacen) {
		if (almacen == EnumAlmacenCertificados.ALMACEN_MOZILLA) {
			return new FirmaMozilla();
		}
		return new FirmaMSBridge();
	}

	/** Devuelve los certificados sin los de autenticación del DNIe. */
	public static Vector<X509Certificate> filtraDNIe(Vector<X509Certificate> certificados) {
		Vector<X509Certificate> resultado = new Vector<X509Certificate>();
		for (X509Certificate certificado : certificados) {
			String cn = null;
			for (RDN rdn : X500Name.getInstance(certificado.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)) {
				if (rdn.getFirst().getValue() instanceof ASN1String) {
					cn = ((ASN1String) rdn.getFirst().getValue()).getString();
				}
			}
			if (cn == null || !cn.trim().endsWith(SUFIJO_AUTENTICACION)) {
				resultado.add(certificado);
			}
		}
		return resultado;
	}

	/**
	 * Devuelve un objeto de firma con la clave privada del certificado indicado. El perfil sólo se
	 * usa en el almacén de Mozilla; en el de Windows se usa el almacén "MY".
	 */
	public static InterfazObjetoDeFirma getSignatureObject(EnumAlmacenCertificados almacen, X509Certificate certificado,
			String perfil, Configuracion conf) throws ClienteError {
		try {
			KeyStore ks = cargarAlmacen(almacen, almacen == EnumAlmacenCertificados.ALMACEN_MOZILLA ? perfil : "MY");
			for (Enumeration<String> alias = ks.aliases(); alias.hasMoreElements();) {
				String nombre = alias.nextElement();
				if (ks.isKeyEntry(nombre) && certificado.equals(ks.getCertificate(nombre))) {
					Certificate[] cadena = ks.getCertificateChain(nombre);
					return new ObjetoFirmaXAdES((PrivateKey) ks.getKey(nombre, clave()),
							Arrays.copyOf(cadena, cadena.length, X509Certificate[].class), conf);
				}
			}
		} catch (FirmaXMLError e) {
			throw new ClienteError(e.getMessage(), e);
		} catch (Exception e) {
			throw new ClienteError("Error obteniendo la clave privada: " + e.getMessage(), e);
		}
		throw new ClienteError("No se ha encontrado la clave privada del certificado "
				+ certificado.getSubjectX500Principal().getName());
	}

	/**
	 * Devuelve los certificados de las entradas con clave privada del almacén indicado.
	 * @param ruta nombre del almacén de Windows o carpeta del perfil de Mozilla
	 */
	public static Vector<X509Certificate> getCertificadosConClave(EnumAlmacenCertificados almacen, String ruta) throws FirmaXMLError {
		KeyStore ks = cargarAlmacen(almacen, ruta);
		Vector<X509Certificate> certificados = new Vector<X509Certificate>();
		try {
			for (Enumeration<String> alias = ks.aliases(); alias.hasMoreElements();) {
				String nombre = alias.nextElement();
				if (ks.isKeyEntry(nombre) && ks.getCertificate(nombre) instanceof X509Certificate) {
					certificados.add((X509Certificate) ks.getCertificate(nombre));
				}
			}
		} catch (Exception e) {
			throw new FirmaXMLError("Error leyendo el almacén de certificados: " + e.getMessage(), e);
		}
		return certificados;
	}

	/** Abre el fichero PKCS#12 que sustituye al almacén. */
	private static KeyStore cargarAlmacen(EnumAlmacenCertificados almacen, String ruta) throws FirmaXMLError {
		if (ruta == null || ruta.trim().length() == 0) {
			throw new FirmaXMLError("No se ha indicado el almacén de certificados");
		}
		File fichero;
		if (almacen == EnumAlmacenCertificados.ALMACEN_MOZILLA) {
			fichero = new File(ruta, "certificados.p12");
		} else {
			fichero = new File(System.getProperty("firmaJava.almacen", System.getProperty("user.home")), ruta + ".p12");
		}
		if (!fichero.isFile()) {
			throw new FirmaXMLError("No existe el almacén de certificados " + fichero.getAbsolutePath());
		}
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream entrada = new FileInputStream(fichero)) {
				ks.load(entrada, clave());
			}
			return ks;
		} catch (Exception e) {
			throw new FirmaXMLError("No se puede leer el almacén de certificados " + fichero.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/** Clave de los almacenes, de la propiedad de sistema firmaJava.clave. */
	private static char[] clave() {
		return System.getProperty("firmaJava.clave", "").toCharArray();
	}
}
