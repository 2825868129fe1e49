/*
 * Builds one instance of each manager and passes itself to each one, so any manager can reach the
 * others and the shared LogProgresso through these getters. Every reference is final and set once.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.interfaces.LogProgresso;

/**
 * Objeto responsavel por manter as referencias para os outros Managers.
 *
 */
public class Manager  {

	private final PJeOfficeManager pjeOfficeManager;
	private final PropertiesManager propertiesManager;
	/**
	 * Field initializers run before the constructor body, so this manager and atualizacaoManager
	 * exist before logProgresso is set; their shown constructors only store this reference.
	 */
	private final AutorizacaoServidorManager autorizacaoServidorManager = new AutorizacaoServidorManager(this);
	//Managers de Tarefas
	private final TarefaManager tarefaManager;
	private final TarefaAssinadorManager tarefaAssinadorManager;
	private final TarefaAssinadorHashManager tarefaAssinadorHashManager;
	private final TarefaAutenticadorManager tarefaAutenticadorManager;
	//Atualizacao
	private final LogProgresso logProgresso;
	private final AtualizacaoManager atualizacaoManager = new AtualizacaoManager(this);
	private final ServidorWebManager servidorWebManager;

	public Manager(LogProgresso logProgresso){
		// Assigned first so that the managers built below already see it through getManager(). A
		// getter for a field not yet assigned returns null, so a constructor that calls
		// getTarefaManager() gets null because tarefaManager is built last.
		this.logProgresso = logProgresso;
		pjeOfficeManager = new PJeOfficeManager(this);
		propertiesManager = new PropertiesManager(this);
		servidorWebManager = new ServidorWebManager(this);
		tarefaAssinadorManager = new TarefaAssinadorManager(this);
		tarefaAssinadorHashManager = new TarefaAssinadorHashManager(this);
		tarefaAutenticadorManager = new TarefaAutenticadorManager(this);
		tarefaManager = new TarefaManager(this);
	}

	public TarefaAssinadorManager getTarefaAssinadorManager() {
		return tarefaAssinadorManager;
	}
	
	public TarefaAssinadorHashManager getTarefaAssinadorHashManager() {
		return tarefaAssinadorHashManager;
	}
	
	public TarefaAutenticadorManager getTarefaAutenticadorManager() {
		return tarefaAutenticadorManager;
	}
	
	public TarefaManager getTarefaManager() {
		return tarefaManager;
	}
	
	/**
	 * Returns the LogProgresso given by the caller, which the managers use to show progress
	 * dialogs and log messages.
	 */
	public LogProgresso getLogProgresso() {
		return logProgresso;
	}
	
	public AutorizacaoServidorManager getAutorizacaoServidorManager() {
		return autorizacaoServidorManager;
	}
	
	public AtualizacaoManager getAtualizacaoManager() {
		return atualizacaoManager;
	}
	
	public PropertiesManager getPropertiesManager() {
		return propertiesManager;
	}
	
	public ServidorWebManager getServidorWebManager() {
		return servidorWebManager;
	}
	
	public PJeOfficeManager getPJeOfficeManager() {
		return pjeOfficeManager;
	}
}
