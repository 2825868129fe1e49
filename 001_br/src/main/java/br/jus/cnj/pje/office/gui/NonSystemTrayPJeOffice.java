/*
 * Fallback window for use without a system tray: a JFrame whose AWT menu bar holds the shared
 * PJeOffice menu, with a centered label, a minimum size of 350 by 120 and exit on close.
 * Developer-menu calls are forwarded to the MenuPJeOffice instance it owns.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import java.awt.Dimension;
import java.awt.Menu;
import java.awt.MenuBar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Janela pequena com o menu do PJeOffice, para ambientes sem SystemTray. Fechar a janela encerra a aplicação.
 */
public class NonSystemTrayPJeOffice extends JFrame implements ISystemTrayPjeOffice {

	private static final long serialVersionUID = 1L;
	private final MenuPJeOffice menu;

	public NonSystemTrayPJeOffice(PJeOffice pjeOffice, LogProgresso logProgresso) {
		Menu mnPJeOffice = new Menu(PJeOffice.NOME);
		menu = new MenuPJeOffice(pjeOffice, mnPJeOffice);
		MenuBar menuBar = new MenuBar();
		menuBar.add(mnPJeOffice);
		setMenuBar(menuBar);
		add(new JLabel(PJeOffice.NOME + " em execução", SwingConstants.CENTER));
		setTitle(PJeOffice.TITULO);
		setIconImage(pjeOffice.getIcone());
		// EXIT_ON_CLOSE ends the JVM, so closing this window quits the application.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(350, 120));
		JFrameUtils.setCenterLocation(this);
		// The window is shown from the constructor, so creating the object already puts it on
		// screen.
		setVisible(true);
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
