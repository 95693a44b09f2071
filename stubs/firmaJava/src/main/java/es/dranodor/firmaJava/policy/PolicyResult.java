// Stand-in for the signing library "firmaJava" (outside code, not served): signature policy found.
package es.dranodor.firmaJava.policy;

/** Política de firma encontrada en una firma validada. */
public class PolicyResult {

	/** Identificador de la política. */
	private final String policyId;

	public PolicyResult(String policyId) {
		this.policyId = policyId;
	}

	public String getPolicyId() {
		return policyId;
	}
}
