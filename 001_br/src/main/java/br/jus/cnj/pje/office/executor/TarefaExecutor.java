/*
 * Base class for executors that each handle one kind of task, named by getTarefaId and typed by
 * getTarefaClasse. Executors reach the signer and the managers through the PJeOffice given at
 * construction, and also hold a progress log.
 */
package br.jus.cnj.pje.office.executor;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.manager.Manager;
import br.jus.cnj.pje.office.modelo.Requisicao;

import com.github.garvaro.GarvaRo;

public abstract class TarefaExecutor<T> {
	private PJeOffice pjeOffice;
	private LogProgresso logProgresso;
	
	public TarefaExecutor(PJeOffice pjeOffice, LogProgresso logProgresso) {
		this.pjeOffice = pjeOffice;
		this.logProgresso = logProgresso;
	}

	protected PJeOffice getPJeOffice() {
		return pjeOffice;
	}

	protected LogProgresso getLogProgresso() {
		return logProgresso;
	}

	protected GarvaRo getAssinador() {
		return getPJeOffice().getAssinador();
	}

	protected Manager getManager() {
		return pjeOffice.getManager();
	}

	public abstract String getTarefaId();

	public abstract Class<T> getTarefaClasse();

	public abstract String getTarefaDescricao();

	@SuppressWarnings("unchecked")
	public void iniciarExecucao(Requisicao requisicao, Object tarefa) throws Exception {
		executar(requisicao, (T) tarefa);
	}

	public abstract void executar(Requisicao requisicao, T tarefa) throws Exception;
	
}
