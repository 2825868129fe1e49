/*
 * Getter-only holder of an id, a codIni, a hash and a Long task id that may be null.
 */
package br.jus.cnj.pje.office.modelo;

public class AssinadorHashArquivo {

	private String id;
	private String codIni;
	private String hash;
	private Long idTarefa;

	public String getId() {
		return id;
	}

	public String getCodIni() {
		return codIni;
	}

	public String getHash() {
		return hash;
	}

	public Long getIdTarefa() {
		return idTarefa;
	}
}
