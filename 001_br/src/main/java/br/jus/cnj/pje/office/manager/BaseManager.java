/*
 * Holds the shared Manager, so each subclass reaches its sibling managers through getManager().
 */
package br.jus.cnj.pje.office.manager;

public class BaseManager {
	
	private final Manager manager;

	public BaseManager(Manager manager) {
		this.manager = manager;
	}

	public Manager getManager() {
		return manager;
	}
	
}
