/*
 * Builds a JDK built-in HTTP or HTTPS server on a given port. In HTTPS mode the server's TLSv1.2
 * context is assembled in memory from a PEM certificate embedded in the code and an RSA private
 * key given as Base64 DER text. The key is decoded by a small recursive ASN.1 reader that collects
 * its integers, and these are turned into CRT key parts. Every HTTPS connection is set up to
 * require a client certificate. getSSLContext parses the certificate and key again on each call.
 */
package zennelio.ioNA.http;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import zennelio.ioNA.Logger.Log;
import zennelio.ioNA.utils.Base64Coder;

public class Server 
{

	/**
	 * The PEM text, including its BEGIN and END lines, is parsed by the standard X.509 certificate
	 * factory; a parse error reaches the caller.
	 */
	protected static X509Certificate getServerCertificate() throws Exception 
	{
		String cert = "-----BEGIN CERTIFICATE-----\n"+
				"MIIG4zCCBcugAwIBAgIQDHf/VPHRmDYoDnB7bq5TgDANBgkqhkiG9w0BAQsFADBZ\n"+
				"MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMTMwMQYDVQQDEypE\n"+
				"aWdpQ2VydCBHbG9iYWwgRzIgVExTIFJTQSBTSEEyNTYgMjAyMCBDQTEwHhcNMjUw\n"+
				"NjExMDAwMDAwWhcNMjYwNzEyMjM1OTU5WjB1MQswCQYDVQQGEwJFUzESMBAGA1UE\n"+
				"CBMJQmFyY2Vsb25hMSAwHgYDVQQHExdTYW50IEFuZHJldSBkZSBsYSBCYXJjYTEX\n"+
				"MBUGA1UEChMORHJvbmFzIDIwMDIgU0wxFzAVBgNVBAMTDmlvbmEubmFjZXguY29t\n"+
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2KnzWjIfvoKgRXLg1kSo\n"+
				"/GUr4JN0K0dsI5sl3LgHKercFsBRx2mGZrB3WkACrS4PTZTCt4h9+TKYwsiRo3SJ\n"+
				"zwJILgU29ifT3Znr0APnxgZYuAjaZBx0eBaf6f9JWd+dilFnFrFZ4fzlKuFj5amU\n"+
				"8w3hxTJXK2RoAn/dy2Itj+m8xrPksTTJ0Ge1Zc1tSgNI4yLgtrKQZAcMHtgnaoL3\n"+
				"wNv9mmUfmQ8pW0yHNfr3zM2LYD17XY2GQ4BRPtUCRv7NtgRBxyBdt3n+cBJ7oasE\n"+
				"2g1PaIBBCEgtyI5Oa+8cmw7z3eklP9a6mD+vN6jqxFFyKc0+29e3/buuOq9Ggrys\n"+
				"MQIDAQABo4IDiTCCA4UwHwYDVR0jBBgwFoAUdIWAwGbH3zfez70pN6oDHb7tzRcw\n"+
				"HQYDVR0OBBYEFNucJ0jwDn/bWYvUlzVEDL2UDnhFMBkGA1UdEQQSMBCCDmlvbmEu\n"+
				"bmFjZXguY29tMD4GA1UdIAQ3MDUwMwYGZ4EMAQICMCkwJwYIKwYBBQUHAgEWG2h0\n"+
				"dHA6Ly93d3cuZGlnaWNlcnQuY29tL0NQUzAOBgNVHQ8BAf8EBAMCBaAwHQYDVR0l\n"+
				"BBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMIGfBgNVHR8EgZcwgZQwSKBGoESGQmh0\n"+
				"dHA6Ly9jcmwzLmRpZ2ljZXJ0LmNvbS9EaWdpQ2VydEdsb2JhbEcyVExTUlNBU0hB\n"+
				"MjU2MjAyMENBMS0xLmNybDBIoEagRIZCaHR0cDovL2NybDQuZGlnaWNlcnQuY29t\n"+
				"L0RpZ2lDZXJ0R2xvYmFsRzJUTFNSU0FTSEEyNTYyMDIwQ0ExLTEuY3JsMIGHBggr\n"+
				"BgEFBQcBAQR7MHkwJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2ljZXJ0LmNv\n"+
				"bTBRBggrBgEFBQcwAoZFaHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29tL0RpZ2lD\n"+
				"ZXJ0R2xvYmFsRzJUTFNSU0FTSEEyNTYyMDIwQ0ExLTEuY3J0MAwGA1UdEwEB/wQC\n"+
				"MAAwggF9BgorBgEEAdZ5AgQCBIIBbQSCAWkBZwB2ANgJVTuUT3r/yBYZb5RPhauw\n"+
				"+Pxeh1UmDxXRLnK7RUsUAAABl183l54AAAQDAEcwRQIgWMlRfUurx22pP/EAMD5i\n"+
				"9QA9HpzPe5LzI/W9OEaRGksCIQDOzEsce+SnPiyIj2Gb7Hf2QYAhT+FwxDJ846X6\n"+
				"AWFwLgB1AMIxfldFGaNF7n843rKQQevHwiFaIr9/1bWtdprZDlLNAAABl183l4EA\n"+
				"AAQDAEYwRAIgbYBNpH50gMM5cHKDHzkRLQUd4ZpJa8QJbjlJTISnrI0CIBiC4tSw\n"+
				"yftE0t0+LImKnMVh0EXUfcF44UuHkX2+iJgeAHYAlE5Dh/rswe+B8xkkJqgYZQHH\n"+
				"0184AgE/cmd9VTcuGdgAAAGXXzeXlgAABAMARzBFAiEA4L7e1qtJt3kwpdjP4CP8\n"+
				"wATYJuOcOXBEPfFuq3ouIlgCIFKnLTPcSRbwqzAjYm8Dqvl3q/2HwVIMJ5vhhqQl\n"+
				"oiNkMA0GCSqGSIb3DQEBCwUAA4IBAQCapwYheHfKwm/IjyK90lHsrCsaVzg+9mjl\n"+
				"8NeUjXH/IgM4b8mtRipkyN1fI0Z1b1CtHLCPhA+9D2NPSljwDtzp/gKoxHMBTFVb\n"+
				"HSAC2yJyrhO9UGf/F758whNvqUALWFWR1zyg2qqSCqt7Z+2SnIkjcitAP4FwKsRn\n"+
				"Lx7pKZPtvlKvtRSpcod4H081lzm/kAVyVjMM/rVa3BUYgJJr2ctkKx0SGepFAexj\n"+
				"YliLVwBEeFZ/vU8zFq0EhkLCd9klBfW+02i57eRKGU2QuyCG+d95TaOUHDbBR9Lq\n"+
				"1ksa7XuV9mJvjtczoprCtmtirHQJubc/x+EzLWwbhthEhd7Fk/4A\n"+
				"-----END CERTIFICATE-----\n";
		         
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(cert.getBytes("UTF-8")));
	}

	/**
	 * The Base64 text is decoded to DER bytes and flattened into a list of integers. A parse error
	 * or an unexpected tag is thrown to the caller.
	 */
	protected static RSAPrivateKey getPrivateKey() throws Exception 
	{
		String key = "YOUR_RSA_PRIVATE_KEY_BASE64";
		
		byte encoded[] = Base64Coder.parseBase64Binary(key);
		
		KeyFactory factory = KeyFactory.getInstance("RSA");

		// we need to convert the ASN.1 encoded key into integers to work with the KeySpec classes.
		List<BigInteger>rsaIntegers = new ArrayList<BigInteger>();
        ASN1Parse(encoded, rsaIntegers);
        if (rsaIntegers.size() < 8)
        {
            throw new Exception ("does not appear to be a properly formatted RSA key");
        }

		// Indexes follow the field order of the ASN.1 RSA private key structure, where index 0 is
		// the version and is not used.
		BigInteger publicExponent = rsaIntegers.get(2);
		BigInteger privateExponent = rsaIntegers.get(3);
		BigInteger modulus = rsaIntegers.get(1);
		BigInteger primeP = rsaIntegers.get(4);
		BigInteger primeQ = rsaIntegers.get(5);
		BigInteger primeExponentP = rsaIntegers.get(6);
		BigInteger primeExponentQ = rsaIntegers.get(7);
		BigInteger crtCoefficient = rsaIntegers.get(8);

        KeySpec spec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
        return (RSAPrivateKey) factory.generatePrivate(spec);
	}
	
	/**
	 * Reads tag-length-value entries one after another. A SEQUENCE (0x30) is read recursively into
	 * the same list, so nested integers are added in document order, and an INTEGER (0x02) becomes
	 * a BigInteger. Any other tag is rejected.
	 */
	private static void ASN1Parse(byte[] b, List<BigInteger> integers) throws Exception {
		
		int pos = 0;
		while (pos < b.length) {
		    byte tag = b[pos++];
		    // The byte is sign-extended, but the tests below mask it. A short form such as 0x05 is
		    // the length itself, while a long form such as 0x82 0x01 0x0A means two more bytes
		    // follow, giving (0x01 << 8) | 0x0A = 266.
		    int length = b[pos++];
		    if ((length & 0x80) != 0) {
		        int extLen = 0;
		        for (int i = 0 ; i < (length & 0x7F) ; ++i) {
		            extLen = (extLen << 8) | (b[pos++] & 0xFF);
		        }
		        length = extLen;
		    }

		    byte[] contents = new byte[length];
		    // A declared length that goes past the end of the array makes arraycopy throw, so
		    // truncated input fails here.
		    System.arraycopy(b, pos, contents, 0, length);
		    pos += length;

		    if (tag == 0x30) {
		        ASN1Parse(contents, integers);
		    } else if (tag == 0x02) { // ASN.1 INTEGER
		        // BigInteger reads the bytes as two's complement, so the leading zero byte that
		        // DER adds before a high-bit value keeps the number positive.
		        integers.add(new BigInteger(contents));
		    } else {
		        throw new Exception("Unsupported ASN.1 tag " + tag + " encountered.  Is this a valid RSA key?");
		    }
		}
	}
	

	/**
	 * A new context and in-memory keystore are built on each call from the embedded certificate
	 * and the decoded key.
	 */
	public static SSLContext getSSLContext() throws Exception  
	{
		
		X509Certificate cert = Server.getServerCertificate();
		RSAPrivateKey key = Server.getPrivateKey();
		
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		KeyStore keystore = KeyStore.getInstance("JKS");
		// Loading with a null stream creates an empty keystore, which must happen before entries
		// can be set.
		keystore.load(null);
		keystore.setCertificateEntry("CA", cert);
		// The certificate is the only entry in the key's chain, and the same password must be
		// passed to the KeyManagerFactory below or the key cannot be recovered.
		keystore.setKeyEntry("key-alias", key, "changeit".toCharArray(), new Certificate[]{cert});

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keystore, "changeit".toCharArray());
		
		KeyManager[] km = kmf.getKeyManagers();
		
		// Null trust managers leave the platform's default trust store to check peer certificates,
		// including client certificates once client auth is required.
		context.init(km, null, null);
		
		return context;
	}
	
	
	/**
	 * A backlog of 0 lets the system choose its default queue length. The server returned is bound
	 * but not started, and the caller must add contexts and start it.
	 */
	public static HttpServer create(boolean https, int puerto) throws Exception
	{
		InetSocketAddress address = new InetSocketAddress(puerto);
		if(https)
		{
			HttpsServer httpsServer = HttpsServer.create(address, 0);
			final SSLContext sslContext = getSSLContext();
			
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext ) 
			{
				@Override
				public void configure(HttpsParameters params) 
				{
					try{
	            		   SSLContext c = Server.getSSLContext();
	            		   SSLEngine engine = c.createSSLEngine();
	            		   // get the enabled parameters
	            		   params.setNeedClientAuth(true);
	            		   params.setCipherSuites(engine.getEnabledCipherSuites());  // enabled cipherSuites
	            		   params.setProtocols(engine.getEnabledProtocols());  // enabled protocols 
	            		   
	            		   // get the default settings for server accepting the connection.
	            		   SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
	            		   // setSSLParameters replaces the settings above, so client auth goes in these parameters
	            		   defaultSSLParameters.setNeedClientAuth(true);
	            		   params.setSSLParameters(defaultSSLParameters);
	            		 
					} catch (Exception ex) {                        
						// The exception is only logged and not rethrown.
						Log.log(Level.SEVERE, "Failed to create HTTPS port", ex);
					}
	      		   
				}
			});	
			
				return httpsServer;
		}
		return HttpServer.create(address, 0);
	}
}
