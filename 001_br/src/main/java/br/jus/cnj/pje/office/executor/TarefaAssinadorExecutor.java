package br.jus.cnj.pje.office.executor;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAssinador;

public class TarefaAssinadorExecutor extends TarefaExecutor<TarefaAssinador> {

	public TarefaAssinadorExecutor(PJeOffice pjeOffice, LogProgresso logProgresso) {
		super(pjeOffice, logProgresso);
	}

	public String getTarefaId() {
		return "cnj.assinador"; 
	}

	public Class<TarefaAssinador> getTarefaClasse() {
		return TarefaAssinador.class;
	}

	public String getTarefaDescricao() {
		return "Assinador";
	}

	/**
	 * Any failure, Errors included, is rethrown as a checked Exception that keeps the original
	 * message and cause.
	 */
	public void executar(Requisicao requisicao, TarefaAssinador tarefa) throws Exception {
		try {
			getManager().getTarefaAssinadorManager().executarTarefa(requisicao, tarefa, getAssinador());
			// The manager has already logged out after signing, whether it succeeded or not; this
			// further logout runs only after a successful run and only when the task asks for it.
			if (tarefa.isDeslogarKeyStore()) {
				getAssinador().logoutKeyStore();
			}
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		}
	}
	
}
