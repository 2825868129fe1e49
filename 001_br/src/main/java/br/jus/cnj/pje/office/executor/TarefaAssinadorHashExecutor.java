/*
 * Runs a hash-signing task. Unless the task is in test mode, it opens the key store through the
 * shared signer to get the private key and certificate chain. It then shows the progress dialog
 * and passes request, task and credentials to the hash-signing manager. The key store is logged
 * out afterwards only when the task asks for it, and any Throwable is rethrown as an Exception
 * that keeps the message and cause.
 */
package br.jus.cnj.pje.office.executor;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAssinadorHash;

import com.github.garvaro.keystore.KeyStoreHelper;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class TarefaAssinadorHashExecutor extends TarefaExecutor<TarefaAssinadorHash> {

	public TarefaAssinadorHashExecutor(PJeOffice pjeOffice, LogProgresso logProgresso) {
		super(pjeOffice, logProgresso);
	}

	public String getTarefaId() {
		return "cnj.assinadorHash";
	}

	public Class<TarefaAssinadorHash> getTarefaClasse() {
		return TarefaAssinadorHash.class;
	}

	public String getTarefaDescricao() {
		return "Assinador hash";
	}

	public void executar(Requisicao requisicao, TarefaAssinadorHash tarefa) throws Exception {
		try {
			PrivateKey privateKey = null;
			Certificate[] certChain = null;
			// In test mode no key store is opened, so the manager receives null for both the key
			// and the chain.
			if (!tarefa.isModoTeste()) {
				KeyStoreHelper keyStoreHelper = getAssinador().initKeyStore();
				privateKey = keyStoreHelper.getPrivateKey();
				certChain = keyStoreHelper.getCertsChain();
			}
			getLogProgresso().mostrarDlgProgresso();
			getManager().getTarefaAssinadorHashManager().executarTarefa(requisicao, tarefa, privateKey, certChain);
			// Logout is skipped when executarTarefa throws.
			if (tarefa.isDeslogarKeyStore()) {
				getAssinador().logoutKeyStore();
			}
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		}
	}

}
