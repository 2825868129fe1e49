package com.github.garvaro.interfaces;

/**
 * Destino das mensagens de log e de progresso do assinador.
 */
public interface SignLogProgress {

	/**
	 * Adiciona uma mensagem de log.
	 * 
	 * @param mensagemLog
	 */
	void printLog(String mensagemLog);

	/**
	 * Adiciona uma mensagem de progresso.
	 * 
	 * @param mensagemLog
	 */
	void printProgress(String mensagemLog);
}
