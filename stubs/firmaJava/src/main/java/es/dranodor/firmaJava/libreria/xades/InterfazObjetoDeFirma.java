// Stand-in for the signing library "firmaJava" (outside code, not served): signature object.
package es.dranodor.firmaJava.libreria.xades;

import es.dranodor.firmaJava.libreria.errores.ClienteError;

import org.w3c.dom.Document;

/** Objeto que firma documentos con una clave privada. */
public interface InterfazObjetoDeFirma {

	/** Prepara la firma con la configuración actual. */
	void initSign() throws ClienteError;

	/** Añade una firma XAdES envuelta al documento y lo devuelve. */
	Document sign(Document documento) throws ClienteError;
}
