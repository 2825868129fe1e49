/*
 * Puts Portuguese texts for JFileChooser titles, buttons, tooltips, labels and details-view
 * headers into the UIManager defaults. A chooser built after the call uses them, so the call must
 * come before any chooser is created. Keys not listed here keep the look and feel's own texts.
 */
package br.jus.cnj.pje.office.utils.swing;

import javax.swing.UIManager;

public class FileChooserUtils {

	/**
	 * Traduz para o portugues os textos do JFileChooser.
	 */
	public static void traduzirFileChooser() {
		// Keys are the standard Swing FileChooser resource names; a misspelt key causes no error
		// and simply has no effect.
		UIManager.put("FileChooser.openDialogTitleText", "Abrir");
		UIManager.put("FileChooser.saveDialogTitleText", "Salvar");
		UIManager.put("FileChooser.openButtonText", "Abrir");
		UIManager.put("FileChooser.saveButtonText", "Salvar");
		UIManager.put("FileChooser.cancelButtonText", "Cancelar");
		UIManager.put("FileChooser.openButtonToolTipText", "Abrir o arquivo selecionado");
		UIManager.put("FileChooser.saveButtonToolTipText", "Salvar o arquivo selecionado");
		UIManager.put("FileChooser.cancelButtonToolTipText", "Cancelar");
		UIManager.put("FileChooser.lookInLabelText", "Examinar:");
		UIManager.put("FileChooser.saveInLabelText", "Salvar em:");
		UIManager.put("FileChooser.fileNameLabelText", "Nome do arquivo:");
		UIManager.put("FileChooser.folderNameLabelText", "Nome da pasta:");
		UIManager.put("FileChooser.filesOfTypeLabelText", "Arquivos do tipo:");
		UIManager.put("FileChooser.acceptAllFileFilterText", "Todos os arquivos");
		UIManager.put("FileChooser.upFolderToolTipText", "Um nível acima");
		UIManager.put("FileChooser.homeFolderToolTipText", "Pasta pessoal");
		UIManager.put("FileChooser.newFolderToolTipText", "Criar nova pasta");
		UIManager.put("FileChooser.listViewButtonToolTipText", "Lista");
		UIManager.put("FileChooser.detailsViewButtonToolTipText", "Detalhes");
		// Column headers of the details view.
		UIManager.put("FileChooser.fileNameHeaderText", "Nome");
		UIManager.put("FileChooser.fileSizeHeaderText", "Tamanho");
		UIManager.put("FileChooser.fileDateHeaderText", "Modificado em");
	}
}
