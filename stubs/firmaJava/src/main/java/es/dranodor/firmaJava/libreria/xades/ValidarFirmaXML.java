// Stand-in for the signing library "firmaJava" (outside code, not served): XAdES signature validation.
package es.dranodor.firmaJava.libreria.xades;

import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;
import es.dranodor.firmaJava.policy.PolicyResult;

import java.io.File;
import java.security.Key;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Validación de firmas XAdES envueltas. */
public class ValidarFirmaXML {

	private static final String XADES_122 = "http://uri.etsi.org/01903/v1.2.2#";
	private static final String XADES_132 = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * Valida la primera firma del documento y extrae sus datos.
	 * @param ruta ruta base para resolver referencias relativas
	 * @param extra sin uso
	 */
	public ResultadoValidacion validar(Document documento, String ruta, Object extra) throws FirmaXMLError {
		NodeList firmas = documento == null ? null : documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (firmas == null || firmas.getLength() == 0) {
			throw new FirmaXMLError("No se ha encontrado ninguna firma en el documento");
		}
		Element firma = (Element) firmas.item(0);
		Element qp = primero(firma, "*", "QualifyingProperties");
		XAdESSchemas esquema;
		if (qp != null && XADES_122.equals(qp.getNamespaceURI())) {
			esquema = XAdESSchemas.XAdES_122;
		} else if (qp != null && XADES_132.equals(qp.getNamespaceURI())) {
			esquema = XAdESSchemas.XAdES_132;
		} else {
			throw new FirmaXMLError("La firma no es XAdES 1.2.2 ni 1.3.2");
		}
		String ns = qp.getNamespaceURI();

		DOMValidateContext ctx = new DOMValidateContext(new SelectorCertificado(), firma);
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
		if (ruta != null) {
			ctx.setBaseURI(new File(ruta).toURI().toString());
		}
		Element sp = primero(qp, ns, "SignedProperties");
		if (sp != null && sp.hasAttributeNS(null, "Id")) {
			ctx.setIdAttributeNS(sp, null, "Id");
		}

		boolean valida;
		CertPath cadena;
		Date fecha = null;
		try {
			XMLSignature xmlFirma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			valida = xmlFirma.validate(ctx);
			cadena = CertificateFactory.getInstance("X.509").generateCertPath(certificados(xmlFirma.getKeyInfo()));
			Element hora = primero(qp, ns, "SigningTime");
			if (hora != null) {
				fecha = DatatypeFactory.newInstance().newXMLGregorianCalendar(hora.getTextContent().trim()).toGregorianCalendar().getTime();
			}
		} catch (Exception e) {
			throw new FirmaXMLError("Error validando la firma: " + e.getMessage(), e);
		}
		ArrayList<String> roles = new ArrayList<String>();
		NodeList nodos = qp.getElementsByTagNameNS(ns, "ClaimedRole");
		for (int i = 0; i < nodos.getLength(); i++) {
			roles.add(nodos.item(i).getTextContent().trim());
		}
		List<PolicyResult> politicas = new ArrayList<PolicyResult>();
		nodos = qp.getElementsByTagNameNS(ns, "SigPolicyId");
		for (int i = 0; i < nodos.getLength(); i++) {
			Element id = primero((Element) nodos.item(i), ns, "Identifier");
			if (id != null) {
				politicas.add(new PolicyResult(id.getTextContent().trim()));
			}
		}
		return new ResultadoValidacion(valida, new DatosFirma(fecha, roles, cadena, esquema, politicas));
	}

	private static Element primero(Element padre, String ns, String nombre) {
		NodeList nodos = padre.getElementsByTagNameNS(ns, nombre);
		return nodos.getLength() == 0 ? null : (Element) nodos.item(0);
	}

	/** Certificados X.509 del KeyInfo, en su orden. */
	private static List<X509Certificate> certificados(KeyInfo ki) {
		List<X509Certificate> lista = new ArrayList<X509Certificate>();
		if (ki != null) {
			for (Object dato : ki.getContent()) {
				if (dato instanceof X509Data) {
					for (Object c : ((X509Data) dato).getContent()) {
						if (c instanceof X509Certificate) {
							lista.add((X509Certificate) c);
						}
					}
				}
			}
		}
		return lista;
	}

	/** Toma la clave pública del primer certificado del KeyInfo. */
	private static class SelectorCertificado extends KeySelector {

		public KeySelectorResult select(KeyInfo ki, Purpose proposito, AlgorithmMethod metodo, XMLCryptoContext ctx)
				throws KeySelectorException {
			List<X509Certificate> lista = certificados(ki);
			if (lista.isEmpty()) {
				throw new KeySelectorException("La firma no incluye el certificado del firmante");
			}
			final Key clave = lista.get(0).getPublicKey();
			return () -> clave;
		}
	}
}
