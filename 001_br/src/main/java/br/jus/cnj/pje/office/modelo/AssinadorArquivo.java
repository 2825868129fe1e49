/*
 * Data object with a name, a URL, a list of send parameters that starts empty and a
 * signed-attributes flag that starts true; it has only getters and no setters.
 */
package br.jus.cnj.pje.office.modelo;

import java.util.ArrayList;
import java.util.List;

public class AssinadorArquivo {

	private String nome;
	private String url;
	private List<String> paramsEnvio = new ArrayList<>();
	private boolean terAtributosAssinados = true;

	public String getNome() {
		return nome;
	}

	public String getUrl() {
		return url;
	}

	public List<String> getParamsEnvio() {
		return paramsEnvio;
	}

	public boolean isTerAtributosAssinados() {
		return terAtributosAssinados;
	}
}
