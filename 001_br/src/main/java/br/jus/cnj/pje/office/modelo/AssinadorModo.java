/*
 * Signer mode, LOCAL or REMOTO, written to JSON as lowercase text.
 */
package br.jus.cnj.pje.office.modelo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum AssinadorModo {
	LOCAL,
	REMOTO
	;
	@JsonCreator
	public static AssinadorModo fromString(String key) {
		// Case-insensitive: "Remoto" gives REMOTO. Null gives null, and unknown text throws
		// IllegalArgumentException.
		return key == null ? null : valueOf(key.toUpperCase());
	}

	@JsonValue
	public String getKey() {
		return name().toLowerCase();
	}
}
