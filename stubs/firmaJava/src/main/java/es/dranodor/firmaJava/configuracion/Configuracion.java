// Stand-in for the signing library "firmaJava" (outside code, not served): signature options.
package es.dranodor.firmaJava.configuracion;

import java.util.HashMap;
import java.util.Map;

/** Valores de configuración de la firma, por nombre. */
public class Configuracion {

	/** Valores configurados. */
	private final Map<String, String> valores = new HashMap<String, String>();

	/** Carga los valores por defecto: sin EPES y esquema XAdES 1.3.2. */
	public void cargarConfiguracion() {
		valores.put("addEPES", "N");
		valores.put("xadesSchema", "http://uri.etsi.org/01903/v1.3.2#");
	}

	/** Fija un valor de configuración. */
	public void setValor(String nombre, String valor) {
		valores.put(nombre, valor);
	}

	/** Devuelve un valor de configuración, o null si no está fijado. */
	public String getValor(String nombre) {
		return valores.get(nombre);
	}
}
