// Stand-in for the signing library "firmaJava" (outside code, not served): current signature options.
package es.dranodor.firmaJava.libreria.xades;

/** Opciones de la firma en curso. */
public class ParametrosFirmaXML {

	/** Indica si se añade la política de firma (XAdES-EPES). */
	public static boolean addEPES;

	/** Identificador de la política de firma. */
	public static String policy;

	/** Espacio de nombres XAdES a utilizar. */
	public static String xadesSchema;

	static {
		initialize();
	}

	/** Restablece los valores por defecto: sin EPES, sin política y XAdES 1.3.2. */
	public static void initialize() {
		addEPES = false;
		policy = null;
		xadesSchema = "http://uri.etsi.org/01903/v1.3.2#";
	}
}
