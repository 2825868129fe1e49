/*
 * Fills a given AWT menu with the actions of a PJeOffice instance and keeps the developer-mode
 * checkbox and the developer-window item in step with that mode. The constructor wires each item
 * to a PJeOffice method, then sets both developer items from isHabilitadoModoDesenvolvedor. Later,
 * the two interface methods switch both items together, and the tray and the window front ends
 * share this code.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;

/**
 * Itens do menu do PJeOffice, comuns ao SystemTray e à janela usada quando não há SystemTray. Usa componentes AWT,
 * que podem ser alterados de qualquer thread.
 */
class MenuPJeOffice implements ISystemTrayPjeOffice {

	private final MenuItem miDesenvolvedor = new MenuItem("Janela do desenvolvedor");
	private final CheckboxMenuItem miModoDesenvolvedor = new CheckboxMenuItem("Modo desenvolvedor");

	MenuPJeOffice(final PJeOffice pjeOffice, Menu menu) {
		adicionar(menu, new MenuItem("Configuração de certificado"), pjeOffice::mostrarDlgConfiguracao);
		adicionar(menu, new MenuItem("Autorizações de servidor"), pjeOffice::mostrarDlgAutorizacaoServidor);
		adicionar(menu, new MenuItem("Log"), pjeOffice::mostrarDlgLog);
		adicionar(menu, new MenuItem("Verificar atualizações"), pjeOffice::verificarAtualizacoes);
		adicionar(menu, new MenuItem("Sistema"), pjeOffice::mostrarDlgSistema);
		menu.addSeparator();
		// The listener passes the checkbox's new state to PJeOffice; in AWT, the setState calls in
		// habilitar and desabilitar fire no item event, so they do not re-enter this listener.
		miModoDesenvolvedor.addItemListener(e -> pjeOffice.alterarSituacaoModoDesenvolvedor(miModoDesenvolvedor.getState()));
		menu.add(miModoDesenvolvedor);
		adicionar(menu, miDesenvolvedor, pjeOffice::mostrarDlgDesenvolvedor);
		menu.addSeparator();
		// Sair ends the whole JVM at once with status 0 and calls nothing on PJeOffice first.
		adicionar(menu, new MenuItem("Sair"), () -> System.exit(0));
		// This runs after every item is added, so the initial state of both developer items
		// matches the mode that PJeOffice reports.
		if (pjeOffice.isHabilitadoModoDesenvolvedor()) {
			habilitarMenuDesenvolvedor();
		} else {
			desabilitarMenuDesenvolvedor();
		}
	}

	private void adicionar(Menu menu, MenuItem item, Runnable acao) {
		item.addActionListener(e -> acao.run());
		menu.add(item);
	}

	@Override
	public void habilitarMenuDesenvolvedor() {
		miModoDesenvolvedor.setState(true);
		miDesenvolvedor.setEnabled(true);
	}

	@Override
	public void desabilitarMenuDesenvolvedor() {
		miModoDesenvolvedor.setState(false);
		miDesenvolvedor.setEnabled(false);
	}
}
