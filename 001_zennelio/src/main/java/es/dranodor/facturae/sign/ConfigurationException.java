package es.dranodor.facturae.sign;

/**
 * Se produce cuando la configuración de la fachada de firma no es válida
 */
public class ConfigurationException extends Exception {

	public ConfigurationException(String message) {
		super(message);
	}
}
