package br.jus.cnj.pje.office;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Responde, pelos testes, às caixas de diálogo que o programa abre: procura componentes nas janelas
 * visíveis e aciona botões pelo texto.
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
			try {
				while (System.currentTimeMillis() < limite) {
					AbstractButton botao = procurar(AbstractButton.class,
							b -> b.getText() != null && b.getText().startsWith(textoBotao));
					if (botao != null) {
						Thread.sleep(300); // o JOptionPane zera o valor ao terminar de se mostrar
						SwingUtilities.invokeLater(botao::doClick);
						return;
					}
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				return;
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * @return O primeiro componente visível do tipo dado, que atende à condição, numa janela visível
	 */
	public static <T extends Component> T procurar(Class<T> tipo, Predicate<T> condicao) {
		for (Window janela : Window.getWindows()) {
			T achado = janela.isShowing() ? procurar(janela, tipo, condicao) : null;
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	public static <T extends Component> T procurar(Container container, Class<T> tipo, Predicate<T> condicao) {
		for (Component componente : container.getComponents()) {
			if (tipo.isInstance(componente) && componente.isShowing() && condicao.test(tipo.cast(componente))) {
				return tipo.cast(componente);
			}
			T achado = componente instanceof Container ? procurar((Container) componente, tipo, condicao) : null;
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}
}
