// Stand-in for the signing library "firmaJava" (outside code, not served): data of a signature.
package es.dranodor.firmaJava.libreria.xades;

import es.dranodor.firmaJava.policy.PolicyResult;

import java.security.cert.CertPath;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Datos extraídos de una firma validada. */
public class DatosFirma {

	private final Date fechaFirma;
	private final ArrayList<String> roles;
	private final CertPath cadenaFirma;
	private final XAdESSchemas esquema;
	private final List<PolicyResult> politicas;

	DatosFirma(Date fechaFirma, ArrayList<String> roles, CertPath cadenaFirma, XAdESSchemas esquema, List<PolicyResult> politicas) {
		this.fechaFirma = fechaFirma;
		this.roles = roles;
		this.cadenaFirma = cadenaFirma;
		this.esquema = esquema;
		this.politicas = politicas;
	}

	public Date getFechaFirma() {
		return fechaFirma;
	}

	public ArrayList<String> getRoles() {
		return roles;
	}

	public CertPath getCadenaFirma() {
		return cadenaFirma;
	}

	public XAdESSchemas getEsquema() {
		return esquema;
	}

	public List<PolicyResult> getPoliticas() {
		return politicas;
	}
}
