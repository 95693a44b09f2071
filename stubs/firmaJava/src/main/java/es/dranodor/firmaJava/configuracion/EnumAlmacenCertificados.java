// Stand-in for the signing library "firmaJava" (outside code, not served): certificate store kinds.
package es.dranodor.firmaJava.configuracion;

/** Tipos de almacén de certificados. */
public enum EnumAlmacenCertificados {
	/** Almacén de Windows (aquí, fichero PKCS#12 con el nombre del almacén). */
	ALMACEN_EXPLORER,
	/** Almacén de un perfil de Mozilla (aquí, fichero PKCS#12 en la carpeta del perfil). */
	ALMACEN_MOZILLA
}
