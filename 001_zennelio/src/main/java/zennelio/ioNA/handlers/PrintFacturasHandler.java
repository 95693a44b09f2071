/*
 * Prints invoices in two stages for one request. First it turns the request's series ranges, or a
 * generation code, into form properties that HttpTransaction.execute sends to the url_facturas
 * address, and it reads back an array of entries. Each entry is a series and a number separated by
 * '|'. urlFacturacion turns each entry into a query URL on url_impresion that selects just that
 * one invoice, and the inherited print method is called with it. impresora, bandeja and papel are
 * set once, before the loop. Exceptions raised inside the try block become the reply text.
 */
package zennelio.ioNA.handlers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import zennelio.ioNA.http.HttpTransaction;
import zennelio.ioNA.utils.Printer;

/**
 * Uses fields and methods it does not declare itself, inherited from PrintHandler: request,
 * impresora, bandeja, printService, papel, showNoDataMessage, inicioImpresion, print and sinDatos.
 */
public class PrintFacturasHandler extends PrintHandler {
	
	
	/**
	 * Builds the form sent to url_facturas. Each series from a to rd adds the same keys:
	 * serie_X_impresion plus an optional serie_X_desde and serie_X_hasta. When a generation code
	 * is present, none of these series keys is written. The trailing options are copied only when
	 * non-null, while margen is always written.
	 */
	private Properties rellenaParametrosFacturas(String codigo_generacion,
			String serie_a_desde,String serie_a_hasta,
			String serie_o_desde,String serie_o_hasta,
			String serie_d_desde,String serie_d_hasta,
			String serie_r_desde,String serie_r_hasta,
			String serie_s_desde,String serie_s_hasta,
			String serie_as_desde,String serie_as_hasta,
			String serie_os_desde,String serie_os_hasta,
			String serie_ds_desde,String serie_ds_hasta,
			String serie_rt_desde,String serie_rt_hasta,
			String serie_rts_desde,String serie_rts_hasta,
			String serie_rd_desde,String serie_rd_hasta,
			String leyenda,
			String resumen,
			String departamentos,
			int margen,
			String email,
			String firmar,
			String logo
			) {
		
		Properties param = new Properties();

		// A non-empty codigo_generacion replaces all eleven series ranges. An empty string counts
		// as absent and falls through to the series branch.
		if (codigo_generacion != null && codigo_generacion.length()>0)
			param.setProperty("codigo_generacion", codigo_generacion);
		else {
		
			// The flag is N only when both bounds are null, and S if either is given, so a
			// one-sided range still prints. For example, serie_a_desde=10 with no hasta gives
			// serie_a_impresion=S and serie_a_desde=10, but no serie_a_hasta key.
			param.setProperty("serie_a_impresion", serie_a_desde==null && serie_a_hasta==null ? "N" : "S");
			// Null bounds are skipped because Properties, being a Hashtable, throws
			// NullPointerException when given a null value.
			if (serie_a_desde!=null)
				param.setProperty("serie_a_desde", serie_a_desde);
			if (serie_a_hasta!=null)
				param.setProperty("serie_a_hasta", serie_a_hasta);
			
			param.setProperty("serie_o_impresion", serie_o_desde==null && serie_o_hasta==null ? "N" : "S");
			if (serie_o_desde!=null)
				param.setProperty("serie_o_desde", serie_o_desde);
			if (serie_o_hasta!=null)
				param.setProperty("serie_o_hasta", serie_o_hasta);
	
			param.setProperty("serie_d_impresion", serie_d_desde==null && serie_d_hasta==null ? "N" : "S");
			if (serie_d_desde!=null)
				param.setProperty("serie_d_desde", serie_d_desde);
			if (serie_d_hasta!=null)
				param.setProperty("serie_d_hasta", serie_d_hasta);
			
			param.setProperty("serie_r_impresion", serie_r_desde==null && serie_r_hasta==null ? "N" : "S");
			if (serie_r_desde!=null)
				param.setProperty("serie_r_desde", serie_r_desde);
			if (serie_r_hasta!=null)
				param.setProperty("serie_r_hasta", serie_r_hasta);

			param.setProperty("serie_s_impresion", serie_s_desde==null && serie_s_hasta==null ? "N" : "S");
			if (serie_s_desde!=null)
				param.setProperty("serie_s_desde", serie_s_desde);
			if (serie_s_hasta!=null)
				param.setProperty("serie_s_hasta", serie_s_hasta);
	
			param.setProperty("serie_as_impresion", serie_as_desde==null && serie_as_hasta==null ? "N" : "S");
			if (serie_as_desde!=null)
				param.setProperty("serie_as_desde", serie_as_desde);
			if (serie_as_hasta!=null)
				param.setProperty("serie_as_hasta", serie_as_hasta);
			
			param.setProperty("serie_os_impresion", serie_os_desde==null && serie_os_hasta==null ? "N" : "S");
			if (serie_os_desde!=null)
				param.setProperty("serie_os_desde", serie_os_desde);
			if (serie_os_hasta!=null)
				param.setProperty("serie_os_hasta", serie_os_hasta);
	
			param.setProperty("serie_ds_impresion", serie_ds_desde==null && serie_ds_hasta==null ? "N" : "S");
			if (serie_ds_desde!=null)
				param.setProperty("serie_ds_desde", serie_ds_desde);
			if (serie_ds_hasta!=null)
				param.setProperty("serie_ds_hasta", serie_ds_hasta);
	
			param.setProperty("serie_rt_impresion", serie_rt_desde==null && serie_rt_hasta==null ? "N" : "S");
			if (serie_rt_desde!=null)
				param.setProperty("serie_rt_desde", serie_rt_desde);
			if (serie_rt_hasta!=null)
				param.setProperty("serie_rt_hasta", serie_rt_hasta);

			param.setProperty("serie_rts_impresion", serie_rts_desde==null && serie_rts_hasta==null ? "N" : "S");
			if (serie_rts_desde!=null)
				param.setProperty("serie_rts_desde", serie_rts_desde);
			if (serie_rts_hasta!=null)
				param.setProperty("serie_rts_hasta", serie_rts_hasta);
	
			param.setProperty("serie_rd_impresion", serie_rd_desde==null && serie_rd_hasta==null ? "N" : "S");
			if (serie_rd_desde!=null)
				param.setProperty("serie_rd_desde", serie_rd_desde);
			if (serie_rd_hasta!=null)
				param.setProperty("serie_rd_hasta", serie_rd_hasta);
			
		}
		
		
		// Same null guard as the bounds: each missing option leaves its key out of the form.
		if (leyenda != null)
			param.setProperty("leyenda", leyenda);

		if (resumen != null)
			param.setProperty("resumen", resumen);
		
		if (departamentos != null)
			param.setProperty("departamentos", departamentos);
		
		if (email != null)
			param.setProperty("email", email);

		if (firmar != null)
			param.setProperty("firmar", firmar);

		if (logo != null)
			param.setProperty("logo", logo);
		
		// margen is a primitive, so this key is always present; process passes 0 when the request
		// has none.
		param.setProperty("margen", String.valueOf(margen));
		
		return param;
	}
	

	/**
	 * Builds the print URL for one entry returned by url_facturas, limiting the query to a single
	 * invoice. The entry's series gets flag S, with desde and hasta both set to its number, and
	 * every other listed series gets flag N. The shared options follow, URL-encoded as UTF-8,
	 * except the number and margen, which are appended as they are.
	 */
	private String urlFacturacion(String url, String result, String leyenda, String resumen, String departamentos, int margen, String email, String firmar, String codigo_generacion, String logo) throws UnsupportedEncodingException {
		
		StringBuilder dir = new StringBuilder();
		dir.append(url);
		
		// split takes a regular expression, so the pipe is escaped; an unescaped '|' matches the
		// empty string and would split between every character. An entry such as 'RT|57' gives
		// serie RT and num 57. An entry without a '|' has no fact[1] and throws
		// ArrayIndexOutOfBoundsException, which process catches.
		String[] fact = result.split("\\|");
		
		String serie = fact[0];
		String num = fact[1];
		
		// Only eleven series codes are matched, and the comparison is case-sensitive. For 'A|123'
		// the URL starts
		// url?serie_a_impresion=S&serie_a_hasta=123&serie_a_desde=123&serie_o_impresion=N and
		// continues with N for the other nine series.
		if ( "A".equals(serie) ){
			dir.append("?serie_a_impresion=S");
			dir.append("&").append("serie_a_hasta="+num);
			dir.append("&").append("serie_a_desde="+num);
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "O".equals(serie) ) {
			dir.append("?serie_o_impresion=S");
			dir.append("&").append("serie_o_hasta="+num);
			dir.append("&").append("serie_o_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "D".equals(serie) ){
			dir.append("?serie_d_impresion=S");
			dir.append("&").append("serie_d_hasta="+num);
			dir.append("&").append("serie_d_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "R".equals(serie) ){
			dir.append("?serie_r_impresion=S");
			dir.append("&").append("serie_r_hasta="+num);
			dir.append("&").append("serie_r_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "S".equals(serie) ){
			dir.append("?serie_s_impresion=S");
			dir.append("&").append("serie_s_hasta="+num);
			dir.append("&").append("serie_s_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "AS".equals(serie) ){
			dir.append("?serie_as_impresion=S");
			dir.append("&").append("serie_as_hasta="+num);
			dir.append("&").append("serie_as_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "OS".equals(serie) ){
			dir.append("?serie_os_impresion=S");
			dir.append("&").append("serie_os_hasta="+num);
			dir.append("&").append("serie_os_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "DS".equals(serie) ){
			dir.append("?serie_ds_impresion=S");
			dir.append("&").append("serie_ds_hasta="+num);
			dir.append("&").append("serie_ds_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "RT".equals(serie) ){
			dir.append("?serie_rt_impresion=S");
			dir.append("&").append("serie_rt_hasta="+num);
			dir.append("&").append("serie_rt_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rts_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "RTS".equals(serie) ){
			dir.append("?serie_rts_impresion=S");
			dir.append("&").append("serie_rts_hasta="+num);
			dir.append("&").append("serie_rts_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rd_impresion=N");
		} else if ( "RD".equals(serie) ){
			dir.append("?serie_rd_impresion=S");
			dir.append("&").append("serie_rd_hasta="+num);
			dir.append("&").append("serie_rd_desde="+num);
			dir.append("&serie_a_impresion=N");
			dir.append("&serie_o_impresion=N");
			dir.append("&serie_d_impresion=N");
			dir.append("&serie_r_impresion=N");
			dir.append("&serie_s_impresion=N");			
			dir.append("&serie_as_impresion=N");
			dir.append("&serie_os_impresion=N");
			dir.append("&serie_ds_impresion=N");
			dir.append("&serie_rt_impresion=N");
			dir.append("&serie_rts_impresion=N");
		}

		// The generation code is added only when non-empty, the same test
		// rellenaParametrosFacturas applies. It sits alongside the single-invoice series flags.
		if (codigo_generacion != null && codigo_generacion.length()>0)
			dir.append("&codigo_generacion="+URLEncoder.encode(codigo_generacion, "UTF-8"));

		if (leyenda != null)
			dir.append("&leyenda="+URLEncoder.encode(leyenda, "UTF-8"));
		if (resumen != null)
			dir.append("&resumen="+URLEncoder.encode(resumen, "UTF-8"));
		if (departamentos != null)
			dir.append("&departamentos="+URLEncoder.encode(departamentos, "UTF-8"));

		dir.append("&tipo_impresion=I");
		dir.append("&margen="+margen);
		
		if (email!=null)
			dir.append("&email="+URLEncoder.encode(email, "UTF-8"));

		if (firmar!=null)
			dir.append("&firmar="+URLEncoder.encode(firmar, "UTF-8"));
		
		if (logo != null)
			dir.append("&logo="+URLEncoder.encode(logo, "UTF-8"));
		
		return dir.toString();
	}
	

	/**
	 * Reads every parameter up front and selects the printer. Then, inside one try block, it
	 * chooses papel, parses margen, asks url_facturas for the invoice list and prints each entry
	 * in turn. Paths through the try end with one of three reply texts: an error message, NO HAY
	 * DATOS or Facturas impresas.
	 */
	@Override
	public void process(Request request) throws IOException {
		// Stored in the inherited field first, so that field already holds this request when
		// inicioImpresion, print or sinDatos run.
		this.request = request;
		
		String url_facturas = request.getParameter("url_facturas");
		String url_impresion = request.getParameter("url_impresion");

		impresora = request.getParameter("impresora");
		bandeja = request.getParameter("bandeja");
		
		// With init_string present, printer setup goes through the inherited inicioImpresion
		// instead of Printer.setImpresora, and printService is not assigned here. Both calls sit
		// outside the try, so an exception from either leaves process rather than becoming the
		// reply text.
		if (request.isParameter("init_string")) {
			String init_string = request.getParameter("init_string");
			inicioImpresion(init_string);
		} else {
			printService = Printer.setImpresora(impresora);
		}
		
		// These values are passed through unchanged; rellenaParametrosFacturas and urlFacturacion
		// skip each one that is null.
		String codigo_generacion = request.getParameter("codigo_generacion");
		
		String serie_a_desde = request.getParameter("serie_a_desde");
		String serie_a_hasta = request.getParameter("serie_a_hasta");
		
		String serie_o_desde = request.getParameter("serie_o_desde");
		String serie_o_hasta = request.getParameter("serie_o_hasta");
		
		String serie_d_desde = request.getParameter("serie_d_desde");
		String serie_d_hasta = request.getParameter("serie_d_hasta");
		
		String serie_r_desde = request.getParameter("serie_r_desde");
		String serie_r_hasta = request.getParameter("serie_r_hasta");
		
		String serie_s_desde = request.getParameter("serie_s_desde");
		String serie_s_hasta = request.getParameter("serie_s_hasta");
		
		String serie_as_desde = request.getParameter("serie_as_desde");
		String serie_as_hasta = request.getParameter("serie_as_hasta");
		
		String serie_os_desde = request.getParameter("serie_os_desde");
		String serie_os_hasta = request.getParameter("serie_os_hasta");
		
		String serie_ds_desde = request.getParameter("serie_ds_desde");
		String serie_ds_hasta = request.getParameter("serie_ds_hasta");
		
		String serie_rt_desde = request.getParameter("serie_rt_desde");
		String serie_rt_hasta = request.getParameter("serie_rt_hasta");
		
		String serie_rts_desde = request.getParameter("serie_rts_desde");
		String serie_rts_hasta = request.getParameter("serie_rts_hasta");
		
		String serie_rd_desde = request.getParameter("serie_rd_desde");
		String serie_rd_hasta = request.getParameter("serie_rd_hasta");
		
		String leyenda = request.getParameter("leyenda");
		String resumen = request.getParameter("resumen");
		String departamentos = request.getParameter("departamentos");

		String email = request.getParameter("email");
    	String firmar = request.getParameter("firmar");
    	String logo = request.getParameter("logo");
    	
		try {
				// Without an etiquetas parameter, -1 is passed to Printer.getPapelEtiquetas. A
				// non-numeric value throws NumberFormatException, which is caught below and sent
				// back as the reply.
				if (request.isParameter("etiquetas")) {
					int num_eti = Integer.parseInt(request.getParameter("etiquetas"));
					papel = Printer.getPapelEtiquetas(num_eti);
				} else {
					papel = Printer.getPapelEtiquetas(-1);
				}
				
				// A missing margen defaults to 0. For example, margen=5 becomes 5, is sent as the
				// margen property and is later appended as &margen=5. A non-numeric value fails
				// the whole request through the catch below.
				int margen = Integer.parseInt(request.getParameter("margen") == null ? "0" : request.getParameter("margen") );

				Properties param = rellenaParametrosFacturas(codigo_generacion,
							serie_a_desde, serie_a_hasta,
							serie_o_desde, serie_o_hasta,
							serie_d_desde, serie_d_hasta,
							serie_r_desde, serie_r_hasta,
							serie_s_desde, serie_s_hasta,
							serie_as_desde, serie_as_hasta,
							serie_os_desde, serie_os_hasta,
							serie_ds_desde, serie_ds_hasta,
							serie_rt_desde, serie_rt_hasta,
							serie_rts_desde, serie_rts_hasta,
							serie_rd_desde, serie_rd_hasta,
							leyenda,
							resumen, departamentos, margen, email, firmar, logo);
				
				// The cast expects execute to return a String[] of entries shaped series|number;
				// any other non-null result throws ClassCastException, caught below. The request's
				// sessionID is passed along with the form built in param.
				String result[] = (String[]) HttpTransaction.execute(url_facturas, null, request.sessionID, param);
			
				if (result!=null && result.length>0) {
			
						// Entries are printed in order, each with its own single-invoice URL and
						// labelled 'Factura ' plus the raw entry. If one throws, the later entries
						// are not printed and the catch reports the error.
						for (int i=0; i<result.length; i++) {
							String dir = urlFacturacion(url_impresion, result[i], leyenda, resumen, departamentos, margen, email, firmar, codigo_generacion, logo);
							print("Factura " + result[i], dir);
						}
						
				} else {
					// A null or empty array is the no-data case. sinDatos(null) runs only when the
					// inherited showNoDataMessage flag is set, and the reply is NO HAY DATOS
					// either way.
					if (showNoDataMessage) {
						sinDatos(null);
					}
					request.writeResponse("NO HAY DATOS");
					return;
				}
				
		} catch (Exception ex) {
			// The exception's message alone becomes the reply text. It goes through writeResponse,
			// with no error status code such as FacturaeHandler sends.
			request.writeResponse(ex.getMessage());
			return;
		}
		
		// Reached only when every entry was printed without an exception.
		request.writeResponse("Facturas impresas");
	}
}
