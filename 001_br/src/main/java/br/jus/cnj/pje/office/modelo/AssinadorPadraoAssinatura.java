/*
 * Signature standard with ENVELOPED as its one constant, written to JSON as "enveloped" and read
 * case-insensitively.
 */
package br.jus.cnj.pje.office.modelo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum AssinadorPadraoAssinatura {
	ENVELOPED
	;
	
	@JsonCreator
	public static AssinadorPadraoAssinatura fromString(String key) {
		return key == null ? null : valueOf(key.toUpperCase());
	}

	@JsonValue
	public String getKey() {
		return name().toLowerCase();
	}
	
	/**
	 * Always true, because ENVELOPED is the only constant.
	 */
	public boolean isAttached() {
		return this == ENVELOPED;
	}
}
