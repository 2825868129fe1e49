package br.jus.cnj.pje.office.spi;

/**
 * Plug-in carregado pelo ServiceLoader que fornece as classes executoras de tarefa.
 */
public interface PJeOfficePlugin {

	Class<?>[] getClassesExecutorasTarefa();
}
