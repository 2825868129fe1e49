/*
 * Authentication task with three plain strings, a destination, a message and an algorithm name,
 * each null until set.
 */
package br.jus.cnj.pje.office.modelo;

public class TarefaAutenticador {

	private String enviarPara;
	private String mensagem;
	private String algoritmoAssinatura;

	public String getAlgoritmoAssinatura() {
		return algoritmoAssinatura;
	}

	public void setAlgoritmoAssinatura(String algoritmoAssinatura) {
		this.algoritmoAssinatura = algoritmoAssinatura;
	}

	public String getEnviarPara() {
		return enviarPara;
	}

	public void setEnviarPara(String enviarPara) {
		this.enviarPara = enviarPara;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
}
