/*
 * Selection mode for files, directories or both. JSON uses lowercase names such as
 * "files_and_directories", and null maps to null.
 */
package br.jus.cnj.pje.office.modelo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ModoSelecao {
	
	FILES,
	DIRECTORIES,
	FILES_AND_DIRECTORIES
	;
	
	@JsonCreator
	public static ModoSelecao fromString(String key) {
		return key == null ? null : valueOf(key.toUpperCase());
	}

	@JsonValue
	public String getKey() {
		return name().toLowerCase();
	}
}
