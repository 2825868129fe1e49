/*
 * Editor action: open a local document, open a remote one, or create a new one. JSON uses the
 * lowercase name, such as "abrir_documento_local", and reads it back case-insensitively.
 */
package br.jus.cnj.pje.office.modelo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum EditorAcao {
	
	ABRIR_DOCUMENTO_LOCAL,
	ABRIR_DOCUMENTO_REMOTO,
	CRIAR_NOVO_DOCUMENTO
	;
	
	@JsonCreator
	public static EditorAcao fromString(String key) {
		return key == null ? null : valueOf(key.toUpperCase());
	}

	@JsonValue
	public String getKey() {
		return name().toLowerCase();
	}
}
