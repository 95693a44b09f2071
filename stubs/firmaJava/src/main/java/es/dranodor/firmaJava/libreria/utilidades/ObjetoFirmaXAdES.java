// Stand-in for the signing library "firmaJava" (outside code, not served): enveloped XAdES signer.
package es.dranodor.firmaJava.libreria.utilidades;

import es.dranodor.firmaJava.configuracion.Configuracion;
import es.dranodor.firmaJava.libreria.errores.ClienteError;
import es.dranodor.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import es.dranodor.firmaJava.libreria.xades.ParametrosFirmaXML;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Firma XAdES-BES (o XAdES-EPES con política) envuelta en el elemento raíz del documento. */
class ObjetoFirmaXAdES implements InterfazObjetoDeFirma {

	private static final String XADES_122 = "http://uri.etsi.org/01903/v1.2.2#";
	private static final String XADES_132 = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private static final String TIPO_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

	private final PrivateKey clave;
	private final X509Certificate[] cadena;

	/** Configuración, leída en initSign. */
	private final Configuracion conf;

	ObjetoFirmaXAdES(PrivateKey clave, X509Certificate[] cadena, Configuracion conf) {
		this.clave = clave;
		this.cadena = cadena;
		this.conf = conf;
	}

	/** Copia addEPES, EPESPolicyManager y xadesSchema de la configuración a ParametrosFirmaXML. */
	public void initSign() throws ClienteError {
		String esquema = conf.getValor("xadesSchema");
		if (!XADES_122.equals(esquema) && !XADES_132.equals(esquema)) {
			throw new ClienteError("Esquema XAdES no soportado: " + esquema);
		}
		boolean epes = "S".equals(conf.getValor("addEPES"));
		String politica = conf.getValor("EPESPolicyManager");
		if (epes && (politica == null || politica.trim().length() == 0)) {
			throw new ClienteError("No se ha indicado la política de firma");
		}
		ParametrosFirmaXML.addEPES = epes;
		ParametrosFirmaXML.policy = epes ? politica : null;
		ParametrosFirmaXML.xadesSchema = esquema;
	}

	/** @see InterfazObjetoDeFirma#sign(Document) */
	public Document sign(Document documento) throws ClienteError {
		if (documento == null || documento.getDocumentElement() == null) {
			throw new ClienteError("No hay documento que firmar");
		}
		try {
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			String idFirma = "Signature-" + UUID.randomUUID();
			String idPropiedades = idFirma + "-SignedProperties";
			Element propiedades = propiedadesXAdES(documento, idFirma, idPropiedades);
			Element firmadas = (Element) propiedades.getFirstChild();

			DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
			Transform c14n = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null);
			List<Transform> transformaciones = Arrays.asList(
					fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), c14n);
			Reference refDocumento = fac.newReference("", sha256, transformaciones, null, idFirma + "-Documento");
			Reference refPropiedades = fac.newReference("#" + idPropiedades, sha256, Collections.singletonList(c14n),
					TIPO_SIGNED_PROPERTIES, null);
			SignedInfo si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(RSA_SHA256, null), Arrays.asList(refDocumento, refPropiedades));

			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Arrays.asList(cadena))));
			XMLObject objeto = fac.newXMLObject(Collections.singletonList(new DOMStructure(propiedades)), null, null, null);
			XMLSignature firma = fac.newXMLSignature(si, ki, Collections.singletonList(objeto), idFirma, null);

			DOMSignContext ctx = new DOMSignContext(clave, documento.getDocumentElement());
			ctx.setDefaultNamespacePrefix("ds");
			ctx.setIdAttributeNS(firmadas, null, "Id");
			firma.sign(ctx);
			return documento;
		} catch (Exception e) {
			throw new ClienteError("Error firmando el documento: " + e.getMessage(), e);
		}
	}

	/** Construye QualifyingProperties con SignedProperties como primer hijo. */
	private Element propiedadesXAdES(Document doc, String idFirma, String idPropiedades) throws Exception {
		String ns = ParametrosFirmaXML.xadesSchema;
		X509Certificate certificado = cadena[0];
		Element qp = doc.createElementNS(ns, "xades:QualifyingProperties");
		qp.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", ns);
		qp.setAttributeNS(null, "Target", "#" + idFirma);
		Element sp = hijo(qp, ns, "xades:SignedProperties");
		sp.setAttributeNS(null, "Id", idPropiedades);
		Element ssp = hijo(sp, ns, "xades:SignedSignatureProperties");
		hijo(ssp, ns, "xades:SigningTime").setTextContent(
				DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
		Element cert = hijo(hijo(ssp, ns, "xades:SigningCertificate"), ns, "xades:Cert");
		Element resumen = hijo(cert, ns, "xades:CertDigest");
		hijo(resumen, XMLSignature.XMLNS, "ds:DigestMethod").setAttributeNS(null, "Algorithm", DigestMethod.SHA256);
		hijo(resumen, XMLSignature.XMLNS, "ds:DigestValue").setTextContent(
				Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificado.getEncoded())));
		Element emisor = hijo(cert, ns, "xades:IssuerSerial");
		hijo(emisor, XMLSignature.XMLNS, "ds:X509IssuerName").setTextContent(certificado.getIssuerX500Principal().getName());
		hijo(emisor, XMLSignature.XMLNS, "ds:X509SerialNumber").setTextContent(certificado.getSerialNumber().toString());
		if (ParametrosFirmaXML.addEPES) {
			Element politica = hijo(hijo(ssp, ns, "xades:SignaturePolicyIdentifier"), ns, "xades:SignaturePolicyId");
			hijo(hijo(politica, ns, "xades:SigPolicyId"), ns, "xades:Identifier").setTextContent(ParametrosFirmaXML.policy);
		}
		return qp;
	}

	private static Element hijo(Element padre, String ns, String nombre) {
		Element e = padre.getOwnerDocument().createElementNS(ns, nombre);
		padre.appendChild(e);
		return e;
	}
}
