/*
 * Signs a Facturae XML file: it loads signing settings from a classpath resource, lets the signing
 * facade list the user's certificates, picks one, signs the parsed document and writes the result
 * beside the input. inicializaProperties must run before iniciarFirma, because the facade is
 * configured from the loaded properties and the picker uses the chosen locale. Without it, init
 * receives an empty Properties and the dialog uses the default locale.
 */
package zennelio.ioNA.facturae;

import java.io.File;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import es.dranodor.facturae.sign.comp09beta.SignDranoDorComp09betaFacade;
import zennelio.ioNA.Logger.Log;

/**
 * Firma facturas Facturae con un certificado del usuario: deja la factura firmada en &lt;nombre&gt;.xsig junto a la original.
 */
public class Signer {

	private final Properties properties = new Properties();

	private Locale idioma = Locale.getDefault();

	public void inicializaProperties(String idioma) throws Exception {
		InputStream in = Signer.class.getResourceAsStream("firma.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		// The language code is lowercased, so "ES" becomes the locale "es".
		this.idioma = new Locale(idioma.toLowerCase());
	}

	public void iniciarFirma(String file) throws Exception {
		SignDranoDorComp09betaFacade facade = new SignDranoDorComp09betaFacade();
		facade.init(properties);
		X509Certificate certificado = eligeCertificado(facade.getSignCertificates());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps element and attribute namespaces in the DOM passed to sign.
		dbf.setNamespaceAware(true);
		Document factura = dbf.newDocumentBuilder().parse(new File(file));
		Document firmada = facade.sign(certificado, factura);

		// Strips only an extension that comes after the last slash or backslash, then adds .xsig:
		// /tmp/a.b/factura.xml becomes /tmp/a.b/factura.xsig, and /tmp/a.b/factura also becomes
		// /tmp/a.b/factura.xsig.
		File xsig = new File(file.replaceFirst("\\.[^./\\\\]*$", "") + ".xsig");
		// A default Transformer writes the DOM as it is to the file, replacing any earlier .xsig
		// of the same name.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(firmada), new StreamResult(xsig));
		Log.log(Level.INFO, "Factura firmada en " + xsig.getAbsolutePath());
	}

	/**
	 * Con un solo certificado se usa ese; con varios el usuario elige uno por su titular.
	 */
	private X509Certificate eligeCertificado(List<X509Certificate> certificados) throws Exception {
		// A null or empty list stops signing with an exception before any dialog is shown.
		if (certificados == null || certificados.isEmpty())
			throw new Exception("No se ha encontrado ningún certificado de firma");
		if (certificados.size() == 1)
			return certificados.get(0);
		// Titles are the subject names in list order, so the chosen string's index leads back to
		// its certificate; when two certificates share a subject, indexOf finds the first.
		String[] titulares = new String[certificados.size()];
		for (int i = 0; i < titulares.length; i++)
			titulares[i] = certificados.get(i).getSubjectX500Principal().getName();
		// Sets the default locale for Swing components created afterwards, so the dialog follows
		// the requested language.
		JComponent.setDefaultLocale(idioma);
		Object elegido = JOptionPane.showInputDialog(null, "Seleccione el certificado de firma", "ZENNELIO ioNA",
				JOptionPane.QUESTION_MESSAGE, null, titulares, titulares[0]);
		// Null means the dialog was cancelled or closed.
		if (elegido == null)
			throw new Exception("No se ha seleccionado ningún certificado");
		return certificados.get(Arrays.asList(titulares).indexOf(elegido));
	}
}
