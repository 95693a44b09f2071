// Stand-in for the signing library "firmaJava" (outside code, not served): XAdES versions.
package es.dranodor.firmaJava.libreria.xades;

/** Versiones del esquema XAdES. */
public enum XAdESSchemas {
	/** http://uri.etsi.org/01903/v1.2.2# */
	XAdES_122,
	/** http://uri.etsi.org/01903/v1.3.2# */
	XAdES_132
}
