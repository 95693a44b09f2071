package zennelio.ioNA.handlers;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.util.logging.Level;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

import zennelio.ioNA.Logger.Log;
import zennelio.ioNA.http.HttpTransaction;
import zennelio.ioNA.utils.Printer;

/**
 * Base de los handlers que imprimen documentos PDF descargados de la aplicación web.
 */
public abstract class PrintHandler extends HttpHandler {

	protected Request request;

	protected String impresora;

	protected String bandeja;

	protected PrintService printService;

	protected Paper papel;

	protected boolean showNoDataMessage = true;

	/**
	 * Elige la impresora y le envía tal cual la cadena de inicio, en un trabajo propio antes de los documentos.
	 */
	protected void inicioImpresion(String init_string) {
		printService = Printer.setImpresora(impresora);
		if (printService == null)
			return;
		try {
			printService.createPrintJob().print(new SimpleDoc(init_string.getBytes("ISO-8859-1"), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
		} catch (Exception ex) {
			Log.log(Level.SEVERE, "Error enviando la cadena de inicio a la impresora " + printService.getName(), ex);
		}
	}

	/**
	 * Avisa al usuario de que no hay nada que imprimir, sin retener la respuesta.
	 */
	protected void sinDatos(String mensaje) {
		final String texto = mensaje != null ? mensaje : "No hay datos para imprimir";
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					JOptionPane.showMessageDialog(null, texto, "ZENNELIO ioNA", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex) {
					Log.log(Level.WARNING, texto, ex);
				}
			}
		});
	}

	/**
	 * Descarga el PDF de <code>url</code> y lo imprime en la impresora elegida con el nombre de trabajo <code>titulo</code>.
	 */
	protected void print(String titulo, String url) throws Exception {
		if (printService == null)
			throw new Exception("No se ha encontrado la impresora " + (impresora == null ? "predeterminada" : impresora));
		PDDocument documento = Loader.loadPDF(HttpTransaction.get(url, request.sessionID));
		try {
			PrinterJob job = PrinterJob.getPrinterJob();
			job.setPrintService(printService);
			job.setJobName(titulo);
			PageFormat formato = job.defaultPage();
			formato.setPaper(papel);
			Book libro = new Book();
			libro.append(new PDFPrintable(documento, Scaling.SHRINK_TO_FIT), formato, documento.getNumberOfPages());
			job.setPageable(libro);
			PrintRequestAttributeSet atributos = new HashPrintRequestAttributeSet();
			Object medios = printService.getSupportedAttributeValues(Media.class, null, null);
			if (bandeja != null && medios instanceof Media[]) {
				for (Media medio : (Media[]) medios) {
					if (medio instanceof MediaTray && medio.toString().equalsIgnoreCase(bandeja))
						atributos.add(medio);
				}
			}
			job.print(atributos);
			Log.log(Level.INFO, titulo + " impresa en " + printService.getName());
		} finally {
			documento.close();
		}
	}
}
