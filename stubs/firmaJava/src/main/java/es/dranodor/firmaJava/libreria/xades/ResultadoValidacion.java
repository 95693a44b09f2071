// Stand-in for the signing library "firmaJava" (outside code, not served): validation result.
package es.dranodor.firmaJava.libreria.xades;

/** Resultado de la validación de una firma. */
public class ResultadoValidacion {

	private final boolean validate;
	private final DatosFirma datosFirma;

	ResultadoValidacion(boolean validate, DatosFirma datosFirma) {
		this.validate = validate;
		this.datosFirma = datosFirma;
	}

	public boolean isValidate() {
		return validate;
	}

	public DatosFirma getDatosFirma() {
		return datosFirma;
	}
}
