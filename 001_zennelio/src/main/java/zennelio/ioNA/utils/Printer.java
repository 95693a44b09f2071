package zennelio.ioNA.utils;

import java.awt.print.Paper;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class Printer {

	/** Tamaño A4 en puntos (1/72 de pulgada). */
	private static final double A4_ANCHO = 210 / 25.4 * 72;
	private static final double A4_ALTO = 297 / 25.4 * 72;

	/**
	 * Nombres de las impresoras instaladas separados por <code>separador</code>;
	 * con <code>marcar</code> = "S" se señala la impresora predeterminada.
	 */
	public static String listaImpresoras(String marcar, String separador) {
		PrintService predeterminada = PrintServiceLookup.lookupDefaultPrintService();
		StringBuilder lista = new StringBuilder();
		for (PrintService servicio : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (lista.length() > 0)
				lista.append(separador);
			lista.append(servicio.getName());
			if ("S".equals(marcar) && servicio.equals(predeterminada))
				lista.append(" (predeterminada)");
		}
		return lista.toString();
	}

	/**
	 * La impresora de ese nombre, la predeterminada si no se indica nombre, o null si no existe.
	 */
	public static PrintService setImpresora(String nombre) {
		if (nombre == null || nombre.length() == 0)
			return PrintServiceLookup.lookupDefaultPrintService();
		for (PrintService servicio : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (servicio.getName().equals(nombre))
				return servicio;
		}
		return null;
	}

	/**
	 * Papel A4, o una etiqueta de una hoja A4 con <code>etiquetas</code> etiquetas una debajo de otra.
	 */
	public static Paper getPapelEtiquetas(int etiquetas) {
		double alto = etiquetas > 0 ? A4_ALTO / etiquetas : A4_ALTO;
		Paper papel = new Paper();
		papel.setSize(A4_ANCHO, alto);
		papel.setImageableArea(0, 0, A4_ANCHO, alto);
		return papel;
	}
}
