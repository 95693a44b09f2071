package es.dranodor.facturae.sign.comp09beta;

import es.dranodor.facturae.sign.ConfigurationException;
import es.dranodor.facturae.sign.ISignFacade;
import es.dranodor.facturae.sign.InvalidCertificateException;
import es.dranodor.facturae.sign.InvalidSignatureException;
import es.dranodor.facturae.sign.RevokedCertificateException;
import es.dranodor.facturae.sign.SigningException;
import es.dranodor.firmaJava.configuracion.Configuracion;
import es.dranodor.firmaJava.configuracion.EnumAlmacenCertificados;
import es.dranodor.firmaJava.libreria.errores.ClienteError;
import es.dranodor.firmaJava.libreria.microsoft.FirmaMSBridge;
import es.dranodor.firmaJava.libreria.mozilla.FirmaMozilla;
import es.dranodor.firmaJava.libreria.utilidades.UtilidadFirmaElectronica;
import es.dranodor.firmaJava.libreria.xades.DatosFirma;
import es.dranodor.firmaJava.libreria.xades.InterfazFirma;
import es.dranodor.firmaJava.libreria.xades.InterfazObjetoDeFirma;
import es.dranodor.firmaJava.libreria.xades.ParametrosFirmaXML;
import es.dranodor.firmaJava.libreria.xades.ResultadoValidacion;
import es.dranodor.firmaJava.libreria.xades.ValidarFirmaXML;
import es.dranodor.firmaJava.libreria.xades.XAdESSchemas;
import es.dranodor.firmaJava.libreria.xades.errores.FirmaXMLError;
import es.dranodor.firmaJava.ocsp.OCSPCliente;
import es.dranodor.firmaJava.ocsp.OCSPClienteError;
import es.dranodor.firmaJava.ocsp.OCSPProxyException;
import es.dranodor.firmaJava.ocsp.RespuestaOCSP;
import es.dranodor.firmaJava.policy.PolicyResult;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Fachada de servicios de firma.
 * <p>Implementación de la fachada {@link ISignFacade} utilizando como soporte la librería del
 * portal de administración electrónica.</p>
 * <p>Versión compatible con la versión betha de la litetería del map.</p>
 */
public class SignDranoDorComp09betaFacade implements ISignFacade {
	
    /** Propiedad que indica el tipo de tipo de almacenamiento utilizado. */
    private final static String PROP_STORE = "store";
    
    /** Indicador de almacen Internet Explorer. */
    private final static String PROP_STORE_IEXPLORER = "iexplorer";
    
    /** Indicador de almacen Mozilla. */
    private final static String PROP_STORE_MOZILLA = "mozilla";
    
    /** Propiedad que indica el perfil en almacenamiento de Mozilla. */
    private final static String PROP_MOZILLA_PROFILE = "store.mozilla.profile";
    
    /** Propiedad que indica el policy utilizado en el proceso de firma. */
    private final static String PROP_POLICY = "sign.policy";

    /** Propiedad que indica el esquema XAdES a utilizar. */
    private final static String PROP_XADES_SCHEMA = "sign.xades.schema";

	/** Propiedad que indica el servidor usado para validación OCSP. */
	private final static String PROP_OCSP_SERVER = "ocsp.server";

    /** Valor del XAdES schema para la versión del estándar 1.2.2. */
    private final static String XADES_SCHEMA_122 = "http://uri.etsi.org/01903/v1.2.2#";
    
    /** Valor del XAdES schema para la versión del estándar 1.3.2. */
    private final static String XADES_SCHEMA_132 = "http://uri.etsi.org/01903/v1.3.2#";

    /** Sistema de logs. */
	private final static Log logger = LogFactory.getLog(SignDranoDorComp09betaFacade.class);

    /** Instancia del gestor del almacen para el proceso de firma. */
    private InterfazFirma iStore = null;

    /** Cadena que indica el profile de Mozilla utilizado en la firma. */
    private String mozillaProfile = null;
    
    /** Cadena que indica el policy para realizar la firma. */
    private String policy = null;
    
    /** Identificador de la versión del schema XAdES a utilizar. */
    private String schema = XADES_SCHEMA_132;
    
    /** Servidor usado para realizar la consulta OCSP. Por defecto Multiple. */
    private String ocspServer = "MULTIPLE";
    
    /**
     * @see es.dranodor.facturae.sign.ISignFacade#init(java.util.Properties)
     */
    public void init(Properties environmentProperties) throws ConfigurationException {
    	
        // gestión del almacén
    	String tmpStr = environmentProperties.getProperty(PROP_STORE);
    	// An absent or blank store falls back to Internet Explorer. Non-blank values are compared
    	// exactly, without trimming or case folding, so " mozilla" fails init.
    	if (tmpStr == null || "".equals(tmpStr.trim()) || PROP_STORE_IEXPLORER.equals(tmpStr)) {
    		//Es el almacén por defecto así que su instancia por defecto
    		iStore = UtilidadFirmaElectronica.getSignatureInstance(EnumAlmacenCertificados.ALMACEN_EXPLORER);
    	}else if (PROP_STORE_MOZILLA.equals(tmpStr)) {
    		// debe indicarse ruta al profile de mozilla
    		mozillaProfile = environmentProperties.getProperty(PROP_MOZILLA_PROFILE);
    		// A blank profile is rejected here because getSignCertificates and sign pass this path
    		// straight to the Mozilla store.
    		if (mozillaProfile == null || "".equals(mozillaProfile.trim())) {
    			//No se ha indicado el perfil de firefox.
    			throw new ConfigurationException("No se ha indicado ruta al perfil de Mozilla");
    		}
    		//Tipo de almacén mozilla.
    		iStore = UtilidadFirmaElectronica.getSignatureInstance(EnumAlmacenCertificados.ALMACEN_MOZILLA);
    	} else {
    		//Existen más tipos de almacenes pero por ahora se considera el resto no soportados
    		throw new ConfigurationException("No se ha indicado tipo de almacén de certificados");
    	}
    	
    	//Policy
    	policy = environmentProperties.getProperty(PROP_POLICY);
    	
    	//XAdES Schema
    	tmpStr = environmentProperties.getProperty(PROP_XADES_SCHEMA);
    	// Only the exact string "1.2.2" selects the older schema. Null, blank or "1.3.2" select
    	// 1.3.2, and any other value fails init.
    	if ("1.2.2".equals(tmpStr)){
    		schema = XADES_SCHEMA_122;
    	}else if (tmpStr == null || "".equals(tmpStr.trim()) || "1.3.2".equals(tmpStr)){
    		schema = XADES_SCHEMA_132;
    	}else{
    		throw new ConfigurationException("Esquema de firma XAdES no reconocido");
    	}
    	
		//OCSP Server
    	ocspServer = environmentProperties.getProperty(PROP_OCSP_SERVER, "MULTIPLE");
    	// The getProperty default applies only when the key is absent, so an empty or whitespace
    	// value is reset to MULTIPLE here.
    	if ("".equals(ocspServer.trim())) {
    		//se considera que es el por defecto
    		ocspServer = "MULTIPLE";
    	}
    }


    
    /**
     * @see es.dranodor.facturae.sign.ISignFacade#getSignCertificates()
     */
    public List<X509Certificate> getSignCertificates() {
		//Si iStore es nulo retornamos nulo
		if (iStore != null) {
			try {
				// comprobación tipo almacén
				Vector<X509Certificate> certify = null;
				// Explorer certificates come from the fixed "MY" store and Mozilla ones from the
				// profile path. Both lists go through filtraDNIe, and a null list stays null.
				if (iStore instanceof FirmaMSBridge) {
					//es explorer
					certify = iStore.getAllCertificates("MY");
					if (certify != null) {
						certify = UtilidadFirmaElectronica.filtraDNIe(certify);
					}
				} else {
					//Es mozilla
					certify = iStore.getAllCertificates(mozillaProfile);
					if (certify != null) {
						certify = UtilidadFirmaElectronica.filtraDNIe(certify);
					}
				}
				return certify;
			} catch (FirmaXMLError e) {
				//Lanzaremos los errores de acceso con sistema de logs
				logger.error("Error accediendo a almacén de certificados: " + e.getMessage());
				if (logger.isDebugEnabled()) logger.debug(e);
				// A store access error returns null, the same as having no store, so callers
				// cannot tell the two apart.
				return null;
			}
		} else {
			return null;//No hay un almacén instanciado
		}
    }

    /**
     * @see es.dranodor.facturae.sign.ISignFacade#sign(java.security.cert.X509Certificate, org.w3c.dom.Document)
     */
    public Document sign(X509Certificate signCertificate, Document xmlDoc)
    		throws SigningException {
		// comprobación de si existe almacen de certificados
		if (iStore != null) {
			//Comenzamos la firma
			//Datos Firma.
			Configuracion conf = new Configuracion();
			//Cargamos la configuración por defecto
			conf.cargarConfiguracion();
			InterfazObjetoDeFirma firma = null;					
			// comprobación tipo de almacén
			if (iStore instanceof FirmaMSBridge) {
				//Es explorer, obtención del objeto de firma
				try {
					// An empty string is passed because the Explorer store takes no profile path.
					firma = UtilidadFirmaElectronica.getSignatureObject(EnumAlmacenCertificados.ALMACEN_EXPLORER, signCertificate, "", conf);
				} catch (Exception e) {
					throw new SigningException("Error accediendo a almacen de internet explorer", e);
				}
			} else if (iStore instanceof FirmaMozilla) {
				//Es mozilla, obtención del objeto de firma
				try {
					firma = UtilidadFirmaElectronica.getSignatureObject(EnumAlmacenCertificados.ALMACEN_MOZILLA, signCertificate, mozillaProfile, conf);
				} catch (Exception e) {
					throw new SigningException("Error accediendo a almacen de mozilla", e);
				}
			} else {
				//No existe tratamiento para el tipo de almacen instanciado.
				//Existen más tipos de almacenes pero por ahora se considera el resto no soportados
				throw new SigningException("Almacén no reconocido");
			}
			//Almacén y recursos cargados pasamos a ejecutar la firma.
	        //'initialize' resets the current signature options to their default values
			try {
				// The policy and schema options are written to conf after the signature object has
				// been obtained. A null policy turns EPES off.
				if (policy != null) {
					// la configuración en ParametrosFirmaXML
					conf.setValor("addEPES", "S");
					conf.setValor("EPESPolicyManager", policy);
				} else {
					conf.setValor("addEPES", "N");
				}
				// esquema de firma XAdES
				conf.setValor("xadesSchema", schema);
				
				//Comenzamos el proceso de firma inicializando el objeto y firmando.
				firma.initSign();
				// The finally block calls ParametrosFirmaXML.initialize() after success, after
				// ClienteError and after any other exception. This stops one call's policy or
				// schema from carrying over to the next signature.
				return firma.sign(xmlDoc);
			} catch (ClienteError e) {
				throw new SigningException("Error realizando la firma", e);
			} finally {
				//Se resetean los datos de la firma a sus valores iniciales
				ParametrosFirmaXML.initialize();
			}
		} else {
			throw new SigningException("No hay almacén para acceder a clave privada");
		}
    }
    
    /**
     * @see es.dranodor.facturae.sign.ISignFacade#validate(org.w3c.dom.Document)
     */
    public Map<String, Object> validate(Document xmlDoc) throws InvalidSignatureException {
    	//Creación del validador de firmas.
        ValidarFirmaXML validator = new ValidarFirmaXML();
        ResultadoValidacion result = null;
        // The current working directory's absolute path is passed as the validation path, so
        // results can depend on where the process was started.
        try {
        	//Validación de firma. Ruta válida por defecto: directorio actual del sistema
        	result = validator.validar(xmlDoc, (new File("./")).getAbsolutePath(), null);
        } catch (FirmaXMLError e) {
        	throw new InvalidSignatureException("Error validando la firma: " + e.getMessage(), e);
		}
        // A result map is built only for a valid signature; any other outcome throws
        // InvalidSignatureException.
        if (result.isValidate()) {
			Map<String, Object> resultados = new HashMap<String, Object>();
        	// sign.certificate is always set to the first certificate of the signing chain. The
        	// other keys appear only when their data is present.
        	DatosFirma datosFirma = result.getDatosFirma();
        	// fecha firma
        	Date signDate = datosFirma.getFechaFirma();
        	if (signDate != null) {
        		resultados.put("sign.date", signDate);
        	}
        	// roles
        	ArrayList<String> roles = datosFirma.getRoles();
        	// Roles are stored only when the list is non-empty, so callers never get an empty
        	// roles list.
        	if (roles != null && roles.size() > 0){
        		resultados.put("sign.roles", roles);
        	}
        	// datos del certificado
        	resultados.put("sign.certificate", datosFirma.getCadenaFirma().getCertificates().get(0));
        	// esquema de firma
        	XAdESSchemas formatoFirma = datosFirma.getEsquema();
        	// The schema is reported in the same "1.2.2" / "1.3.2" form that init accepts. Other
        	// schemas leave the key absent.
        	switch (formatoFirma) {
        		case XAdES_122:
        			resultados.put(PROP_XADES_SCHEMA, "1.2.2");
        			break;
        		case XAdES_132:
        			resultados.put(PROP_XADES_SCHEMA, "1.3.2");
        			break;
        		default:
        			break;
        	}
        	//Policy
        	List<PolicyResult> policies = datosFirma.getPoliticas();
        	// Only the first policy's id is recorded, under the same key init reads.
        	if (policies != null && policies.size() > 0) {
        		resultados.put(PROP_POLICY, policies.get(0).getPolicyId());
        	}
        	return resultados;
        } else {
        	throw new InvalidSignatureException("Firma inválida");
        }
    }
    
	@Override
	public void validateCert(X509Certificate certificate) throws InvalidCertificateException {
		// Método de validación del certificado de la clave privada para la verificación.
		OCSPCliente operacionOCSP = new OCSPCliente(ocspServer);
		
		try {
			//La validación se ejecuta contra el servidor OCSP configurado.
			RespuestaOCSP respuestaOCSP = operacionOCSP.validateCert(certificate);
			// A missing response counts as a failure, not as a valid certificate.
			if (respuestaOCSP == null) {
				throw new InvalidCertificateException("Error realizando la consulta OCSP: no se ha recuperado resultado");
			}
			// The number maps to exceptions as follows: 1 is revoked, 2 is unknown, and 4 to 8 are
			// server failures. Every other value, including 0 and 3, falls through to default and
			// the certificate is accepted.
			switch (respuestaOCSP.getNroRespuesta()) {
			case 1:
				//Certificado revocado
				throw new RevokedCertificateException();
			case 2:
				//Certificado desconocido
				throw new UnknownCertificateException();
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				//La validación ha fallado por causas indeterminadas.
				throw new OCSPServerException();
			default:
				//OK
			}
		} catch (OCSPClienteError e) {
			throw new InvalidCertificateException("Error realizando la consulta OCSP: " + e.getMessage(), e);
		} catch (OCSPProxyException e) {
			//error de configuración de proxy
			throw new ProxyException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the OCSP client is reported as a generic query
			// failure with its message kept.
			throw new InvalidCertificateException("Error realizando la consulta OCSP: " + e.getMessage(), e);
		}
	}

}
