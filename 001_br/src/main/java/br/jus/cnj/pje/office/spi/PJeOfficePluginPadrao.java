/*
 * Default plug-in that returns three executor classes: signing, hash signing and authentication. A
 * new array is built on each call, so a caller can change it without affecting later calls.
 */
package br.jus.cnj.pje.office.spi;

import br.jus.cnj.pje.office.executor.TarefaAssinadorExecutor;
import br.jus.cnj.pje.office.executor.TarefaAssinadorHashExecutor;
import br.jus.cnj.pje.office.executor.TarefaAutenticadorExecutor;

/**
 * Plug-in com os executores de tarefa do proprio PJeOffice.
 */
public class PJeOfficePluginPadrao implements PJeOfficePlugin {

	@Override
	public Class<?>[] getClassesExecutorasTarefa() {
		return new Class<?>[] { TarefaAssinadorExecutor.class, TarefaAssinadorHashExecutor.class,
				TarefaAutenticadorExecutor.class };
	}
}
