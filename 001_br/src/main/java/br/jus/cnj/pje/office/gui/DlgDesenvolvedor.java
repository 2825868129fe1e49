/*
 * Developer window where request text is typed or pasted and sent to PJeOffice.executarRequisicao
 * as if it were a query string with parameters r and u. It hides rather than closes, so the typed
 * text is still there when the window is shown again.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.utils.StringUtils;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DlgDesenvolvedor extends JFrame {

	private static final long serialVersionUID = 1L;

	public DlgDesenvolvedor(final PJeOffice pjeOffice) {
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setIconImage(pjeOffice.getIcone());

		final JTextArea taRequisicao = new JTextArea(5,5);
		JScrollPane sp = new JScrollPane(taRequisicao);
		JButton btnExecutar = new JButton("Executar Requisição");

		btnExecutar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String requisicao = taRequisicao.getText();
				if (StringUtils.isNullOrEmpty(requisicao)) {
					return;
				}
				// Newlines and tabs are removed so that pasted multi-line text becomes a single
				// line before it is placed after r=; the fixed u value and the empty map complete
				// the call.
				requisicao = requisicao.replace("\n", "");
				requisicao = requisicao.replace("\t", "");
				pjeOffice.executarRequisicao("r=" + requisicao + "&u=xpto", new HashMap<>());
			}
		});
		
		add(sp, BorderLayout.CENTER);
		add(btnExecutar, BorderLayout.SOUTH);
		setTitle(PJeOffice.TITULO + " - Desenvolvedor");
		setMinimumSize(new Dimension(800, 400));
	}

	public void mostrar() {
		JFrameUtils.setCenterLocation(this);
		setVisible(true);
	}

}
