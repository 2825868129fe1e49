/*
 * Builds a dialog that shows the application name and version in a read-only text area. It also
 * shows the Java version and vendor and the operating system name, version and architecture, read
 * from system properties; mostrar then centers the dialog and shows it.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import java.awt.BorderLayout;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JTextArea;

/**
 * Diálogo com o nome e a versão do PJeOffice e o sistema em que ele executa.
 */
public class DlgSistema extends JDialog {

	private static final long serialVersionUID = 1L;

	public DlgSistema(PJeOffice pjeOffice) {
		// MessageFormat fills {0} to {6} in argument order; a system property that is unset
		// appears as the text null.
		JTextArea taSistema = new JTextArea(MessageFormat.format(
				"Nome: {0}\nVersão: {1}\nJava: {2} ({3})\nSistema operacional: {4} {5} ({6})",
				PJeOffice.NOME, PJeOffice.VERSAO, System.getProperty("java.version"), System.getProperty("java.vendor"),
				System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
		taSistema.setEditable(false);
		taSistema.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(taSistema, BorderLayout.CENTER);
		setTitle(PJeOffice.TITULO + " - Sistema");
		setIconImage(pjeOffice.getIcone());
		// pack sizes the dialog to fit the text, so longer values make it wider.
		pack();
	}

	public void mostrar() {
		JFrameUtils.setCenterLocation(this);
		setVisible(true);
	}
}
