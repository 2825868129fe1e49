/*
 * Modal dialog that lists the server authorizations held by PJeOffice and lets the user authorize,
 * revoke or delete the selected one. The table model fetches its rows from PJeOffice. Each button
 * handler changes that list or one of its entries, then calls gravarAutorizacoesServidores, which
 * saves the whole list through the manager, clears the selection and disables the buttons. A
 * selection listener enables only the buttons that fit the selected entry's current state.
 */
package br.jus.cnj.pje.office.gui;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.AutorizacaoServidor;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import com.github.garvaro.util.EntityColumnWidthTableModel;
import com.github.garvaro.util.EntityTableModel;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DlgAutorizacaoServidor extends JDialog {

	private static final long serialVersionUID = 1L;
	private EntityTableModel<AutorizacaoServidor> tblAutorizacaoServidorModel;
	private final PJeOffice pjeOffice;
	private LogProgresso logProgresso;
	private JButton btnAutorizarServidor;
	private JButton btnDesautorizarServidor;
	private JButton btnExcluirAutorizacaoServidor;
	private JScrollPane spTblAutorizacaoServidor;
	private JTable tblAutorizacaoServidor;
	
	public DlgAutorizacaoServidor(PJeOffice pjeOffice, LogProgresso logProgresso) {
		this.pjeOffice = pjeOffice;
		this.logProgresso = logProgresso;
		setModal(true);
		// initComponents has to run first, because init builds the entity model around
		// tblAutorizacaoServidor and attaches the selection listener to that same table.
		initComponents();
		init();
	}
	
	private void initComponents() {
		spTblAutorizacaoServidor = new JScrollPane();
		tblAutorizacaoServidor = new JTable();
		btnExcluirAutorizacaoServidor = new JButton();
		btnAutorizarServidor = new JButton();
		btnDesautorizarServidor = new JButton();
		
		setTitle(PJeOffice.TITULO + " - Autorização de Servidores");
		setMinimumSize(new Dimension(800, 600));
		setModal(true);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		
		// A plain model with the same three headers; init creates the entity model that the
		// handlers and the listener read selections from.
		tblAutorizacaoServidor.setModel(new javax.swing.table.DefaultTableModel(new Object [][] {},
			new String [] {"Aplicação", "Servidor", "Autorizado"}
		));
		// Single selection keeps getEntitySelected unambiguous for the three action buttons.
		tblAutorizacaoServidor.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		spTblAutorizacaoServidor.setViewportView(tblAutorizacaoServidor);

		btnExcluirAutorizacaoServidor.setText("Excluir");
		// All three buttons start disabled and are enabled only by the selection listener added in
		// init.
		btnExcluirAutorizacaoServidor.setEnabled(false);
		btnExcluirAutorizacaoServidor.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnExcluirAutorizacaoServidorActionPerformed(evt);
			}
		});

		btnAutorizarServidor.setText("Autorizar");
		btnAutorizarServidor.setEnabled(false);
		btnAutorizarServidor.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAutorizarServidorActionPerformed(evt);
			}
		});

		btnDesautorizarServidor.setText("Desautorizar");
		btnDesautorizarServidor.setEnabled(false);
		btnDesautorizarServidor.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnDesautorizarServidorActionPerformed(evt);
			}
		});

		// The table sits on the left and grows with the dialog; the three 93-pixel buttons are
		// stacked in a column on the right.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(spTblAutorizacaoServidor, javax.swing.GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).
				addGroup(layout.createSequentialGroup()
					.addGap(10, 10, 10)
					.addComponent(btnAutorizarServidor, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
					.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(btnDesautorizarServidor, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(btnExcluirAutorizacaoServidor, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE))))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(btnAutorizarServidor)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnDesautorizarServidor)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnExcluirAutorizacaoServidor)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(spTblAutorizacaoServidor, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE))
			   .addContainerGap())
		);

		pack();
	}

	private void btnExcluirAutorizacaoServidorActionPerformed(java.awt.event.ActionEvent evt) {
		// Removing the entry from PJeOffice's list is what drops its row, because the model reads
		// its rows from that list; a null selection does nothing.
		AutorizacaoServidor autorizacaoServidor = tblAutorizacaoServidorModel.getEntitySelected();
		if (autorizacaoServidor != null) {
			pjeOffice.getAutorizacoesServidores().remove(autorizacaoServidor);
			gravarAutorizacoesServidores();
		}
	}

	private void btnAutorizarServidorActionPerformed(java.awt.event.ActionEvent evt) {
		AutorizacaoServidor autorizacaoServidor = tblAutorizacaoServidorModel.getEntitySelected();
		if (autorizacaoServidor != null) {
			// The flag is changed on the shared entity before saving, so if the save fails the
			// change stays in memory while the error is shown.
			autorizacaoServidor.setAutorizado(true);
			gravarAutorizacoesServidores();
		}
	}

	private void btnDesautorizarServidorActionPerformed(java.awt.event.ActionEvent evt) {
		AutorizacaoServidor autorizacaoServidor = tblAutorizacaoServidorModel.getEntitySelected();
		if (autorizacaoServidor != null) {
			autorizacaoServidor.setAutorizado(false);
			gravarAutorizacoesServidores();
		}
	}

	/**
	 * Standalone launcher for the dialog. It tries the Nimbus look and feel, logs any failure and
	 * keeps the default, then opens the dialog on the event thread with a new PJeOffice and ends
	 * the JVM when the window closes.
	 */
	public static void main(String args[]) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(DlgAutorizacaoServidor.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(DlgAutorizacaoServidor.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(DlgAutorizacaoServidor.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(DlgAutorizacaoServidor.class.getName()).log(
					java.util.logging.Level.SEVERE, null, ex);
		}
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				DlgAutorizacaoServidor dialog = new DlgAutorizacaoServidor(new PJeOffice(), null);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}
	
	private void init() {
		// Rows come from PJeOffice.getAutorizacoesServidores each time the model asks for
		// entities, the same call the handlers use to remove entries and to save.
		tblAutorizacaoServidorModel = new EntityColumnWidthTableModel<AutorizacaoServidor>(this.tblAutorizacaoServidor) {
			private static final long serialVersionUID = 1L;

			@Override
			public String[] getColumns() {
				return new String[] { "Aplicação", "Servidor", "Autorizado" };
			}

			@Override
			public List<AutorizacaoServidor> getEntities() {
				return pjeOffice.getAutorizacoesServidores();
			}

			@Override
			public Object getValueAt(AutorizacaoServidor entity, int columnIndex) {
				switch (columnIndex) {
				case 0:
					return entity.getAplicacao();
				case 1:
					return entity.getServidor();
				case 2:
					// The flag is shown as Sim or Não rather than as a boolean; a column index
					// outside 0 to 2 gives null.
					return entity.isAutorizado() ? "Sim" : "Não";
				default:
					return null;
				}
			}

			@Override
			public Integer[] getColumnsWidth() {
				// Widths match getColumns by position: 80 for Aplicação, 400 for Servidor, 90 for
				// Autorizado.
				return new Integer[] { 80, 400, 90 };
			}
		};
		tblAutorizacaoServidor.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Events with no selected row, such as the one clearSelection fires after a save,
				// are ignored, so the buttons stay as gravarAutorizacoesServidores left them.
				if (tblAutorizacaoServidor.getSelectedRowCount() > 0) {
					// Everything is reset first so that only one of Autorizar and Desautorizar
					// ends up enabled: an authorized entry can only be revoked and an unauthorized
					// one only authorized, while Excluir is enabled either way.
					desabilitarBotoes();
					AutorizacaoServidor autorizacaoServidor = tblAutorizacaoServidorModel.getEntitySelected();
					if (autorizacaoServidor.isAutorizado()) {
						btnDesautorizarServidor.setEnabled(true);
					} else {
						btnAutorizarServidor.setEnabled(true);
					}
					btnExcluirAutorizacaoServidor.setEnabled(true);
				}
			}
		});
	}

	public void desabilitarBotoes() {
		btnAutorizarServidor.setEnabled(false);
		btnDesautorizarServidor.setEnabled(false);
		btnExcluirAutorizacaoServidor.setEnabled(false);
	}

	public void mostrar() {
		// The buttons are reset before showing so that none is enabled without a fresh selection;
		// because the dialog is modal, setVisible blocks until it is closed.
		desabilitarBotoes();
		JFrameUtils.setCenterLocation(this);
		setVisible(true);
	}

	private void gravarAutorizacoesServidores() {
		try {
			// The whole list is written in one call. Only after a successful save is the selection
			// cleared and are the buttons disabled; updateUI then redraws the table so changed or
			// removed rows show.
			pjeOffice.getManager().getAutorizacaoServidorManager().gravarAutorizacoesServidores(pjeOffice.getAutorizacoesServidores());
			tblAutorizacaoServidor.clearSelection();
			this.tblAutorizacaoServidor.updateUI();
			desabilitarBotoes();
		} catch (Exception e) {
			JFrameUtils.showError("Erro ao executar a tarefa", e.getMessage());
			logProgresso.printLog("Erro: " + e.getMessage());
		}
	}
}
