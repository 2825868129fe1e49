/*
 * Puts the PJeOffice icon, with the shared menu as its popup, into the system tray and forwards
 * developer-menu calls to that menu. A failure to add the icon is only logged, so construction
 * still succeeds with no visible icon.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * Ícone do PJeOffice no SystemTray, com o menu de ações.
 */
public class SystemTrayPJeOffice implements ISystemTrayPjeOffice {

	private final MenuPJeOffice menu;

	public SystemTrayPJeOffice(PJeOffice pjeOffice, LogProgresso logProgresso) {
		PopupMenu popupMenu = new PopupMenu();
		menu = new MenuPJeOffice(pjeOffice, popupMenu);
		TrayIcon trayIcon = new TrayIcon(pjeOffice.getIcone(), PJeOffice.TITULO, popupMenu);
		// Scales the icon image to the size the tray provides.
		trayIcon.setImageAutoSize(true);
		try {
			SystemTray.getSystemTray().add(trayIcon);
		} catch (Exception e) {
			logProgresso.printLog("Erro ao adicionar o ícone no SystemTray: {0}", e.getMessage());
		}
	}

	@Override
	public void habilitarMenuDesenvolvedor() {
		menu.habilitarMenuDesenvolvedor();
	}

	@Override
	public void desabilitarMenuDesenvolvedor() {
		menu.desabilitarMenuDesenvolvedor();
	}
}
