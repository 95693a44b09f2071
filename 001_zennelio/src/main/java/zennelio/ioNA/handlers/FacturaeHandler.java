/*
 * Signs a file named by the request through Signer. With a file parameter it loads properties for
 * idioma (default ES), starts the signature and replies OK. Without one it still replies OK but
 * signs nothing. Any exception yields ERROR with status 404.
 */
package zennelio.ioNA.handlers;

import java.io.IOException;

import zennelio.ioNA.facturae.Signer;

public class FacturaeHandler extends HttpHandler{

	@Override
	public void process(Request request) throws IOException {
		String file=null;
		String idioma="ES";
		
		try {
			Signer signer = new Signer();
			
			if (request.isParameter("file")) {
				try {
					file = request.getParameter("file");
					
					if (request.isParameter("idioma"))
						idioma = request.getParameter("idioma");
					
					signer.inicializaProperties(idioma);
					signer.iniciarFirma(file);
					
					request.writeResponse("OK");
					return;
				} catch (Exception ex) {
					request.writeResponseCode("ERROR", 404);
					ex.printStackTrace();
					return;
				}
			} 
	
			request.writeResponse("OK");
			
			return;
			
		} catch (Exception ex) {
			request.writeResponseCode("ERROR", 404);
			return;
		}
	}

}
