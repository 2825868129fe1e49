/*
 * Parses a dotted version into integer segments and orders versions numerically, treating missing
 * trailing segments as zero.
 */
package br.jus.cnj.pje.office.modelo;

/**
 * Versao no formato numerico separado por pontos (ex.: 2.0.10), comparada segmento a segmento.
 */
public class Versao implements Comparable<Versao> {

	private final int[] segmentos;

	public Versao(String versao) {
		String[] partes = versao.trim().split("\\.");
		segmentos = new int[partes.length];
		for (int i = 0; i < partes.length; i++) {
			// A non-numeric or empty segment, as in "2.x" or "2..1", throws NumberFormatException.
			segmentos[i] = Integer.parseInt(partes[i]);
		}
	}

	@Override
	public int compareTo(Versao outra) {
		// Missing segments count as 0, so 2.0 equals 2.0.0, and 2.0.10 ranks above 2.0.9 because
		// 10 > 9.
		for (int i = 0; i < Math.max(segmentos.length, outra.segmentos.length); i++) {
			int a = i < segmentos.length ? segmentos[i] : 0;
			int b = i < outra.segmentos.length ? outra.segmentos[i] : 0;
			if (a != b) {
				return Integer.compare(a, b);
			}
		}
		return 0;
	}
}
