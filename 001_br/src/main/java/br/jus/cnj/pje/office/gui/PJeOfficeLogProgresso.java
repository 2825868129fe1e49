/*
 * Implements LogProgresso with two windows: a log frame whose text area collects every message,
 * and an always-on-top progress dialog with an indeterminate bar and one label. Each message goes
 * to log4j at INFO on the calling thread. Every change to a Swing component is queued to the event
 * thread with invokeLater, so changes from callers on any thread are applied in call order. The
 * formatted variants run MessageFormat before they delegate.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Janela de log, que guarda todas as linhas registradas, e diálogo de progresso. Pode ser chamada de qualquer thread:
 * os componentes Swing só são alterados na thread de eventos.
 */
public class PJeOfficeLogProgresso implements LogProgresso {

	private static final Logger logger = Logger.getLogger(PJeOfficeLogProgresso.class);

	private final JFrame dlgLog = new JFrame(PJeOffice.NOME + " - Log");
	private final JTextArea taLog = new JTextArea();
	/**
	 * The dialog is created with a null owner frame, so it has no parent window.
	 */
	private final JDialog dlgProgresso = new JDialog((JFrame) null, PJeOffice.NOME + " - Progresso");
	private final JLabel lblProgresso = new JLabel(" ");

	public PJeOfficeLogProgresso(Image icone) {
		taLog.setEditable(false);
		dlgLog.add(new JScrollPane(taLog), BorderLayout.CENTER);
		dlgLog.setIconImage(icone);
		// Closing the log only hides it; the text is kept, and mostrarDlgLog shows it again.
		dlgLog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		dlgLog.setMinimumSize(new Dimension(800, 400));

		JProgressBar pbProgresso = new JProgressBar();
		pbProgresso.setIndeterminate(true);
		lblProgresso.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		dlgProgresso.add(lblProgresso, BorderLayout.CENTER);
		dlgProgresso.add(pbProgresso, BorderLayout.SOUTH);
		dlgProgresso.setIconImage(icone);
		dlgProgresso.setAlwaysOnTop(true);
		// The user cannot close the progress dialog; only fecharDlgProgresso removes it.
		dlgProgresso.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dlgProgresso.setSize(450, 100);
	}

	@Override
	public void printLog(final String mensagemLog) {
		logger.info(mensagemLog);
		SwingUtilities.invokeLater(() -> taLog.append(mensagemLog + "\n"));
	}

	@Override
	public void printLog(String mensagemLog, Object... params) {
		// Apostrophes are MessageFormat quotes, so "it's {0}" formats as "its {0}": the apostrophe
		// is dropped and {0} is left unreplaced.
		printLog(MessageFormat.format(mensagemLog, params));
	}

	@Override
	public void printLogAndProgress(String mensagemLog) {
		printLog(mensagemLog);
		printProgress(mensagemLog);
	}

	@Override
	public void printLogAndProgress(String mensagemLog, Object... params) {
		printLogAndProgress(MessageFormat.format(mensagemLog, params));
	}

	@Override
	public void printProgress(final String mensagemLog) {
		// Only the label text changes; showing and closing the dialog are separate calls.
		SwingUtilities.invokeLater(() -> lblProgresso.setText(mensagemLog));
	}

	@Override
	public void mostrarDlgProgresso() {
		SwingUtilities.invokeLater(() -> {
			// The check runs on the event thread, so repeated calls do not re-center a dialog that
			// is already on screen.
			if (!dlgProgresso.isVisible()) {
				JFrameUtils.setCenterLocation(dlgProgresso);
				dlgProgresso.setVisible(true);
			}
		});
	}

	/**
	 * Fecha com dispose(): um setVisible(false) logo após mostrar pode se perder no gerenciador de janelas enquanto a
	 * janela ainda está sendo mapeada, deixando o diálogo na tela.
	 */
	@Override
	public void fecharDlgProgresso() {
		SwingUtilities.invokeLater(dlgProgresso::dispose);
	}

	@Override
	public void mostrarDlgLog() {
		SwingUtilities.invokeLater(() -> {
			JFrameUtils.setCenterLocation(dlgLog);
			dlgLog.setVisible(true);
			// toFront raises a log window that is already open above the other windows.
			dlgLog.toFront();
		});
	}
}
