/*
 * Null-or-empty test for strings; text made only of whitespace counts as non-empty.
 */
package br.jus.cnj.pje.office.utils;

public class StringUtils {

	public static boolean isNullOrEmpty(String texto) {
		return texto == null || texto.isEmpty();
	}
}
