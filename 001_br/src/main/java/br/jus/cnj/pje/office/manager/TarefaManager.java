/*
 * Cuts request text out of a query string, parses JSON into request and task objects, builds task
 * executors from plugins found through ServiceLoader, and dispatches each request to the executor
 * whose task id matches. The executor list is the state shared between setup and dispatch.
 * iniciarExecutoresTarefa must run before executarTarefa, because the list starts empty and lookup
 * would otherwise find nothing and throw. When a request is dispatched, its inner task JSON is
 * parsed into the executor's own task class before the executor starts.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.executor.TarefaExecutor;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.spi.PJeOfficePlugin;
import br.jus.cnj.pje.office.utils.StringUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

public class TarefaManager extends BaseManager {

	/**
	 * Filled only by iniciarExecutoresTarefa, which appends, so a second call adds a second
	 * instance of each executor; lookup then returns the first one added.
	 */
	private List<TarefaExecutor<?>> executoresTarefa = new ArrayList<>();
	
	public TarefaManager(Manager manager) {
		super(manager);
	}

	/**
	 * Example: "r={...}&u=123" gives "{...}", since index 0 and 1 hold "r=" and the cut ends at
	 * the last "&u=". If that last "&u=" starts before index 2, substring throws
	 * StringIndexOutOfBoundsException.
	 */
	public String extrairRequisicaoDaQuery(String query) {
		
		if (StringUtils.isNullOrEmpty(query)) {
			throw new RuntimeException("A tarefa a ser executada não foi fornecida!");
		}
		
		if (!query.contains("&u=")) {
			throw new RuntimeException("O parâmetro \"&u=\" não foi fornecido!");
		}

		// descarta os dois primeiros caracteres e tudo a partir do último "&u="
		return query.substring(2, query.lastIndexOf("&u="));
	}	

	public Requisicao converterDeJsonParaRequisicao(String json) {
		return converterDeJsonParaObjeto(json, Requisicao.class, "requisição");
	}
	
	/**
	 * A new ObjectMapper is built on each call and the text is read as UTF-8 bytes. Any failure,
	 * including a null json (getBytes throws NullPointerException), becomes a RuntimeException
	 * whose message names descricao and keeps only the inner message, not the cause.
	 */
	public <T> T converterDeJsonParaObjeto(String json, Class<T> clazz, String descricao) {

		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(json.getBytes("UTF-8"), clazz);
		} catch (Exception e) {
			throw new RuntimeException(
					"Erro ao realizar leitura da " + descricao + ", mensagem interna: " + e.getMessage());
		}
	}	
	
	public void iniciarExecutoresTarefa(PJeOffice pjeOffice) {
		
		LogProgresso logProgresso = getManager().getLogProgresso();
		// ServiceLoader finds PJeOfficePlugin providers registered on the class path, and
		// iteration loads them lazily, so provider errors surface inside the try below.
		ServiceLoader<PJeOfficePlugin> pluginServiceLoader = ServiceLoader.load(PJeOfficePlugin.class);
	    List<Class<?>> classesExecutorasTarefa = new ArrayList<Class<?>>();

	    try {
		    
	    	Iterator<PJeOfficePlugin> iterator = pluginServiceLoader.iterator();
		    while (iterator.hasNext()) {
		    	PJeOfficePlugin plugin = iterator.next();
		    	
		    	// If a plugin returns null here, the resulting NullPointerException is caught and
		    	// wrapped like any other loading error.
		    	classesExecutorasTarefa.addAll(Arrays.asList(plugin.getClassesExecutorasTarefa()));
		    }

	    } catch (Exception e) {
			throw new RuntimeException(
					"Erro ao carregar as classes executoras de tarefa, mensagem interna: " + e.getMessage());
	    }

	    // Each class needs a public constructor taking (PJeOffice, LogProgresso). The first class
	    // that lacks it or fails to construct aborts setup, and executors already added stay in
	    // the list.
	    for (Class<?> executorClasse : classesExecutorasTarefa) {
		    
		    try {
		    	@SuppressWarnings("unchecked")
				Constructor<? extends TarefaExecutor<?>> construtor = (Constructor<? extends TarefaExecutor<?>>) executorClasse.getConstructor(new Class<?>[] { PJeOffice.class, LogProgresso.class, });
		    	TarefaExecutor<?> instancia = construtor.newInstance(pjeOffice, logProgresso);
		    	
		    	executoresTarefa.add(instancia);
			} catch (Exception e) {
				throw new RuntimeException("Não foi possível instanciar a classe executora de tarefa " + executorClasse.getSimpleName()
						+ ", mensagem interna: " + e.getMessage());
			}
	    }
	}
	
	/**
	 * Linear search by exact, case-sensitive id. A null or empty id, or no match, gives null,
	 * which executarTarefa turns into an exception.
	 */
	private TarefaExecutor<?> recuperarExecutorTarefaPorTarefaId(String tarefaId) {
		
		if (!StringUtils.isNullOrEmpty(tarefaId)) {
			
			for (TarefaExecutor<?> executorTarefaItem : executoresTarefa) {
				
				if (executorTarefaItem.getTarefaId().equals(tarefaId)) {
					
					return executorTarefaItem;
				}
			}
		}
		
		return null;
	}
	
	public void executarTarefa(Requisicao requisicao) throws Exception {
		
        TarefaExecutor<?> tarefaExecutor = recuperarExecutorTarefaPorTarefaId(requisicao.getTarefaId());
		if (tarefaExecutor == null) {
			throw new RuntimeException("Não foi possível encontrar o executor da tarefa de id:"
					+ requisicao.getTarefaId());
		}
		
        // The task JSON is parsed into the class the executor declares, so a mismatch throws
        // before any progress dialog appears.
        Class<?> tarefaClasse = tarefaExecutor.getTarefaClasse();
        Object tarefa = converterDeJsonParaObjeto(requisicao.getTarefa(), tarefaClasse, "tarefa");
		
		// The dialog is shown, given the task description and closed again before iniciarExecucao
		// runs, so the executor starts with the dialog already closed.
		getManager().getLogProgresso().mostrarDlgProgresso();
		getManager().getLogProgresso().printLogAndProgress(tarefaExecutor.getTarefaDescricao());
		getManager().getLogProgresso().fecharDlgProgresso();
		
		tarefaExecutor.iniciarExecucao(requisicao, tarefa);
	}
}
