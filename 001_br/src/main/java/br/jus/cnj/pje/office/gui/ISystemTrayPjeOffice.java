package br.jus.cnj.pje.office.gui;

/**
 * Menu do PJeOffice, no SystemTray ou numa janela, que acompanha o modo desenvolvedor.
 */
public interface ISystemTrayPjeOffice {

	void habilitarMenuDesenvolvedor();

	void desabilitarMenuDesenvolvedor();
}
