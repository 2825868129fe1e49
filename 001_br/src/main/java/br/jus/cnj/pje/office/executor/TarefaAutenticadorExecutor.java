package br.jus.cnj.pje.office.executor;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAutenticador;

import com.github.garvaro.keystore.KeyStoreHelper;

public class TarefaAutenticadorExecutor extends TarefaExecutor<TarefaAutenticador> {

	public TarefaAutenticadorExecutor(PJeOffice pjeOffice, LogProgresso logProgresso) {
		super(pjeOffice, logProgresso);
	}

	public String getTarefaId() {
		return  "cnj.autenticador";
	}

	public Class<TarefaAutenticador> getTarefaClasse() {
		return TarefaAutenticador.class;
	}

	public String getTarefaDescricao() {
		return "Autenticação";
	}

	/**
	 * This always logs out of the key store, in finally, whether authentication succeeds or
	 * fails. Any Throwable is rethrown as an Exception with its message
	 * and cause.
	 */
	public void executar(Requisicao requisicao, TarefaAutenticador tarefa) throws Exception {
		try {
			KeyStoreHelper keyStoreHelper = getAssinador().initKeyStore();
			getManager().getTarefaAutenticadorManager().executarTarefa(requisicao, tarefa, keyStoreHelper.getPrivateKey(), keyStoreHelper.getCertsChain());
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		} finally {
			getAssinador().logoutKeyStore();
		}
	}

}
