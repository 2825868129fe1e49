package br.jus.cnj.pje.office.utils.swing;

import java.awt.Image;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class JFrameUtils {

	public static void showError(String titulo, String mensagem) {
		JOptionPane.showMessageDialog(null, mensagem, titulo, JOptionPane.ERROR_MESSAGE);
	}

	public static void showInfo(String titulo, String mensagem) {
		JOptionPane.showMessageDialog(null, mensagem, titulo, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Mostra uma pergunta sempre na frente das outras janelas. Retorna o indice da opcao escolhida
	 * ou, sem opcoes, o valor YES/NO/CANCEL do JOptionPane; fechada a janela, CLOSED_OPTION.
	 * O tipo da mensagem vem antes do tipo das opcoes, como o PJeOffice o chama.
	 */
	public static int showOptionDialogAlwaysOnTop(String titulo, String mensagem, int tipoMensagem, int tipoOpcao,
			Image icone, Object[] opcoes, Object opcaoInicial) {
		JOptionPane optionPane = new JOptionPane(mensagem, tipoMensagem, tipoOpcao, null, opcoes, opcaoInicial);
		JDialog dialog = optionPane.createDialog(titulo);
		if (icone != null) {
			dialog.setIconImage(icone);
		}
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
		Object valor = optionPane.getValue();
		if (opcoes == null) {
			return valor instanceof Integer ? (Integer) valor : JOptionPane.CLOSED_OPTION;
		}
		for (int i = 0; i < opcoes.length; i++) {
			if (opcoes[i].equals(valor)) {
				return i;
			}
		}
		return JOptionPane.CLOSED_OPTION;
	}

	public static void setCenterLocation(Window janela) {
		janela.setLocationRelativeTo(null);
	}
}
