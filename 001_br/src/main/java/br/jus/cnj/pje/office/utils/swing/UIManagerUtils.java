/*
 * Switches Swing to the platform's native look and feel, and throws if it cannot be loaded.
 */
package br.jus.cnj.pje.office.utils.swing;

import javax.swing.UIManager;

public class UIManagerUtils {

	public static void configurarLookAndFeel() throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	}
}
