package br.jus.cnj.pje.office.interfaces;

import com.github.garvaro.interfaces.SignLogProgress;

/**
 * Extends SignLogProgress, so one implementation serves both that interface and these log and
 * progress dialog methods. Manager hands the same instance to every manager.
 */
public interface LogProgresso extends SignLogProgress{

	/**
	 * Adiciona uma mensagem de log no componente que exibe os logs da aplicacao.
	 * 
	 * @param mensagemLog
	 */
	void printLog(String mensagemLog);

	/**
	 * Adiciona uma mensagem de log parametrizada no componente que exibe os logs
	 * da aplicacao.
	 * 
	 * @param mensagemLog
	 * @param params
	 */
	void printLog(String mensagemLog, Object... params);

	/**
	 * Adiciona uma mensagem de log e de progresso.
	 * 
	 * @param mensagemLog
	 */
	void printLogAndProgress(String mensagemLog);

	/**
	 * Adiciona uma mensagem de log parametrizada no componente de progresso
	 * 
	 * @param mensagemLog
	 * @param params
	 */
	void printLogAndProgress(String mensagemLog, Object... params);

	/**
	 * Adiciona uma mensagem no componente de progresso.
	 * 
	 * @param mensagemLog
	 */
	void printProgress(String mensagemLog);

	/**
	 * Mostra o dialog de barra de progresso.
	 */
	void mostrarDlgProgresso();

	/**
	 * Fecha o dialog de barra de progresso.
	 */
	void fecharDlgProgresso();

	/**
	 * Mostra o dialog de log.
	 */
	void mostrarDlgLog();
}
