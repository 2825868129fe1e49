package br.jus.cnj.pje.office;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Responde, pelos testes, às caixas de diálogo que o programa abre: espera uma janela visível com
 * um botão do texto dado e o aciona.
 */
public final class Dialogos {

	private Dialogos() {
	}

	/**
	 * Inicia uma thread que aciona, assim que aparecer, o botão com o texto dado (ou que começa
	 * por ele) numa janela visível. Desiste depois de 30 segundos.
	 */
	public static Thread responder(String textoBotao) {
		Thread thread = new Thread(() -> {
			long limite = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < limite) {
				AbstractButton botao = procurar(textoBotao);
				if (botao != null) {
					SwingUtilities.invokeLater(botao::doClick);
					return;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static AbstractButton procurar(String textoBotao) {
		for (Window janela : Window.getWindows()) {
			if (janela.isShowing()) {
				AbstractButton botao = procurar(janela, textoBotao);
				if (botao != null) {
					return botao;
				}
			}
		}
		return null;
	}

	private static AbstractButton procurar(Container container, String textoBotao) {
		for (Component componente : container.getComponents()) {
			if (componente instanceof AbstractButton && componente.isShowing()
					&& ((AbstractButton) componente).getText() != null
					&& ((AbstractButton) componente).getText().startsWith(textoBotao)) {
				return (AbstractButton) componente;
			}
			if (componente instanceof Container) {
				AbstractButton botao = procurar((Container) componente, textoBotao);
				if (botao != null) {
					return botao;
				}
			}
		}
		return null;
	}
}
