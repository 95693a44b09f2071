/*
 * Answers GET requests on a control endpoint, and process ignores every other method. get picks
 * one of three replies by query parameter. EXIT writes a closing message and then calls
 * IONA.exit(), and VERSION returns IONA.getVersion(). With neither parameter, it builds a
 * plain-text status page from the version, the Printer.listaImpresoras output and Log.getLogs,
 * with each list framed by dashed rules.
 */
package zennelio.ioNA.handlers;

import java.io.IOException;

import zennelio.ioNA.IONA;
import zennelio.ioNA.Logger.Log;
import zennelio.ioNA.utils.Printer;

public class ControlHandler extends HttpHandler {

	
	public void get(Request request) throws IOException {
		// EXIT is checked before VERSION, so a request that carries both only gets the closing
		// message and the exit call.
		if(request.isParameter("EXIT")){
			request.writeResponse("Cerrando el servidor");
			IONA.exit();
			return;
		} else if (request.isParameter("VERSION")) {
			request.writeResponse(IONA.getVersion());
			return;
		}
		
		
		
		String response = "ZENNELIO ioNA  (c) ZENNELIO - 2016  "+IONA.getVersion()+"\n\nEstado : activo";
		
		response += "\n\n\nLista de impresoras";
		response +="\n------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
		response += "\n"+Printer.listaImpresoras("S", "\n");
		response +="\n------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
	    response += "\n\n\nUltimos eventos";	
	    response +="\n------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
		response += "\n"+Log.getLogs();
		response +="\n------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
		
	
		request.writeResponse(response);
	}

	
	@Override
	public void process(Request request) throws IOException {
		// Any request method other than GET returns without writing a response.
		if("GET".equals(request.getRequestMethod())) {
			get(request);
		}
	}

}
