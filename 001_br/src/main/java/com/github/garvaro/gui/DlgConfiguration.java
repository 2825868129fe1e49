/*
 * Shows a Swing dialog where the user picks the certificate to use, manages the PKCS11 driver and
 * PKCS12 file lists held in the configuration, and chooses when the key store password is asked
 * for. The constructor builds the widgets. init() then attaches entity table models whose
 * getEntities() return the availableProviders or keyStoresHelpersAvailable field, or the
 * configuration's driver or PKCS12 list, so a table changes when that field is swapped or that
 * list is edited and the table is refreshed. start() clears earlier state, preloads the stored key
 * store, starts a background CertificateFinder that republishes the provider list every second,
 * and shows the dialog. Selecting a provider fills the certificate table, selecting a certificate
 * stores it in keyStoreHelper and enables OK, and doClose() records the result and stops the
 * finder. Callers then read getReturnStatus() and getKeyStoreHelper().
 */
package com.github.garvaro.gui;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.AvailableProvider;
import com.github.garvaro.model.Configuration;
import com.github.garvaro.util.CertificateFinder;
import com.github.garvaro.util.CertificateUtils;
import com.github.garvaro.util.EntityColumnWidthTableModel;
import com.github.garvaro.util.EntityTableModel;
import com.github.garvaro.util.JFrameUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Tela de configuração do certificado.
 */
public class DlgConfiguration extends javax.swing.JDialog
{
    private static final long serialVersionUID = 1L;
    /**
     * Cancelar.
     */
    public static final int RET_CANCEL = 0;
    /**
     * OK.
     */
    public static final int RET_OK = 1;
    /**
     * Index of the PKCS12 tab in tbPanel, which start() uses to enable or disable that tab. The
     * tabs are added in the order Preferências, Avançado, PKCS11, PKCS12, giving indexes 0 to 3,
     * so adding, removing or moving an addTab call means this value must change too.
     */
    private static final int INDEX_ABA_PKCS_12 = 3;

    /**
     * Shared application object: the dialog reads and changes its configuration, calls its
     * managers, and reads its PKCS12 flag.
     */
    private GarvaRo garvaRo;
    /**
     * Provider rows for the providers table, whose model returns this field on each read. The list
     * is replaced as a whole: the finder thread builds a new list and the event thread assigns it
     * here, and reset() assigns an empty one.
     */
    private volatile List<AvailableProvider> availableProviders = new ArrayList<>();
    /**
     * The chosen certificate, returned by getKeyStoreHelper(). It is set by start() when the
     * stored configuration loads and by onSelectCertificate() when a row is picked. reset() does
     * not clear it, so a value from an earlier start() remains until one of those replaces it.
     */
    private KeyStoreHelper keyStoreHelper;
    /**
     * Starts as RET_CANCEL; closing the dialog through its title bar also reports a cancel.
     */
    private int returnStatus = RET_CANCEL;
    /**
     * Entity of the selected row in the providers table, or null when no row is selected; set by
     * onSelectAvailableProvider().
     */
    private AvailableProvider availableProvider;
    /**
     * Key store helpers of the selected provider, read by the certificate table model. It is null
     * until reset() first runs in start(), and each provider selection replaces it with the list
     * the configuration manager returns.
     */
    private List<KeyStoreHelper> keyStoresHelpersAvailable;
    /**
     * Entity models created in init(); their getEntities() methods return the live field or
     * configuration list behind each table.
     */
    private EntityTableModel<File> tblPkcs12CertificatesModel;
    private EntityTableModel<File> tblPkcs11DriversModel;
    private EntityTableModel<AvailableProvider> tblAvailableProvidersModel;
    private EntityColumnWidthTableModel<KeyStoreHelper> tblCertificatesModel;
    /**
     * Background provider poller, created anew by each start() and stopped by doClose(). It stays
     * null when the dialog is shown without start(), as main() does.
     */
    private CertificateFinder certificateFinder;

    private javax.swing.JButton btnAddPkcs11Driver;
    private javax.swing.JButton btnAddPkcs12Certificate;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnDeletePkcs11Driver;
    private javax.swing.JButton btnDeletePkcs12Certificate;
    private javax.swing.JButton btnOK;
    private javax.swing.JComboBox<String> cbKeyStoreAccessOption;
    private javax.swing.JLabel lblCertificateType;
    private javax.swing.JLabel lblCertificateDescription;
    private javax.swing.JLabel lblKeyStoreAccessOption;
    private javax.swing.JPanel pnConfiguredCertificate;
    private javax.swing.JLabel lblCertificates;
    private javax.swing.JLabel lblProviders;
    private javax.swing.JPanel pnTabConfiguration;
    private javax.swing.JPanel pnTabPkcs11;
    private javax.swing.JPanel pnTabPkcs12;
    private javax.swing.JPanel pnTabPreferences;
    private javax.swing.JScrollPane spTblAvailableProviders;
    private javax.swing.JScrollPane spTaCertificateInfo;
    private javax.swing.JScrollPane spTblCertificates;
    private javax.swing.JScrollPane spTblPkcs11Drivers;
    private javax.swing.JScrollPane spTblPkcs12Certificates;
    private javax.swing.JTextArea taCertificateInfo;
    private javax.swing.JTabbedPane tbPanel;
    private javax.swing.JTable tblAvailableProviders;
    private javax.swing.JTable tblCertificates;
    private javax.swing.JTable tblPkcs11Drivers;
    private javax.swing.JTable tblPkcs12Certificates;
    private javax.swing.JTextField txtCertificateDescription;
    private javax.swing.JTextField txtCertificateType;
    /**
     * Thread running certificateFinder. It is started in start() and ends when the finder's stop
     * flag is set; the shown code never interrupts it.
     */
    private Thread threadCertificateFinder;

    /**
     * @param parent parent
     * @param modal modal
     * @param garvaRo garvaRo
     */
    public DlgConfiguration(java.awt.Frame parent, boolean modal, GarvaRo garvaRo)
    {
        // The order matters. garvaRo is read while the components are built, and init() wraps tables
        // that initComponents() creates.
        super(parent, modal);
        this.garvaRo = garvaRo;
        initComponents();
        init();
    }

    /**
     * Creates every widget, connects each button and the combo to its handler method, lays out the
     * four tabs under the configured-certificate panel, then selects the stored access option and
     * packs. The tables get DefaultTableModel instances with their headers here; init() later
     * builds entity models on these same tables.
     */
    private void initComponents()
    {
        btnOK = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();
        tbPanel = new javax.swing.JTabbedPane();
        pnTabPreferences = new javax.swing.JPanel();
        lblKeyStoreAccessOption = new javax.swing.JLabel();
        cbKeyStoreAccessOption = new javax.swing.JComboBox<>();
        pnTabConfiguration = new javax.swing.JPanel();
        lblProviders = new javax.swing.JLabel();
        spTblAvailableProviders = new javax.swing.JScrollPane();
        tblAvailableProviders = new javax.swing.JTable();
        lblCertificates = new javax.swing.JLabel();
        spTblCertificates = new javax.swing.JScrollPane();
        tblCertificates = new javax.swing.JTable();
        pnTabPkcs11 = new javax.swing.JPanel();
        spTblPkcs11Drivers = new javax.swing.JScrollPane();
        tblPkcs11Drivers = new javax.swing.JTable();
        btnAddPkcs11Driver = new javax.swing.JButton();
        btnDeletePkcs11Driver = new javax.swing.JButton();
        pnTabPkcs12 = new javax.swing.JPanel();
        spTblPkcs12Certificates = new javax.swing.JScrollPane();
        tblPkcs12Certificates = new javax.swing.JTable();
        btnAddPkcs12Certificate = new javax.swing.JButton();
        btnDeletePkcs12Certificate = new javax.swing.JButton();
        pnConfiguredCertificate = new javax.swing.JPanel();
        spTaCertificateInfo = new javax.swing.JScrollPane();
        taCertificateInfo = new javax.swing.JTextArea();
        lblCertificateType = new javax.swing.JLabel();
        txtCertificateType = new javax.swing.JTextField();
        lblCertificateDescription = new javax.swing.JLabel();
        txtCertificateDescription = new javax.swing.JTextField();

        // The window listener below runs doClose(RET_CANCEL) before the default close operation is
        // applied, so the finder thread is stopped before the dialog is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Configuração de Certificado");
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt)
            {
                doClose(RET_CANCEL);
            }
        });

        btnOK.setText("Concluir");
        btnOK.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnOKActionPerformed(evt);
            }
        });

        btnCancel.setText("Cancelar");
        btnCancel.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnCancelActionPerformed(evt);
            }
        });

        lblKeyStoreAccessOption.setText("Solicitação da senha do certificado:");

        cbKeyStoreAccessOption.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Apenas no primeiro acesso",
            "Apenas no primeiro acesso (com confirmação)", "Sempre" }));
        cbKeyStoreAccessOption.setActionCommand("");
        cbKeyStoreAccessOption.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cbKeyStoreAccessOptionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnTabPreferencesLayout = new javax.swing.GroupLayout(pnTabPreferences);
        pnTabPreferences.setLayout(pnTabPreferencesLayout);
        pnTabPreferencesLayout.setHorizontalGroup(
            pnTabPreferencesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPreferencesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnTabPreferencesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnTabPreferencesLayout.createSequentialGroup()
                        .addComponent(lblKeyStoreAccessOption)
                        .addGap(0, 299, Short.MAX_VALUE))
                    .addComponent(cbKeyStoreAccessOption, 0, 460, Short.MAX_VALUE))
                .addContainerGap()));
        pnTabPreferencesLayout.setVerticalGroup(
            pnTabPreferencesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPreferencesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblKeyStoreAccessOption)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cbKeyStoreAccessOption, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                    javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(284, Short.MAX_VALUE)));

        tbPanel.addTab("Preferências", pnTabPreferences);

        pnTabConfiguration.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));

        lblProviders.setText("Providers:");

        tblAvailableProviders.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][] { },
            new String[]
            {
                    "Tipo", "Descrição"
            })
        {
            Class[] types = new Class[] { java.lang.String.class, java.lang.String.class };

            @Override
            public Class getColumnClass(int columnIndex)
            {
                return types[columnIndex];
            }
        });
        // Single selection lets getEntitySelected() resolve exactly one provider for
        // onSelectAvailableProvider().
        tblAvailableProviders.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        spTblAvailableProviders.setViewportView(tblAvailableProviders);

        lblCertificates.setText("Lista de certificados:");

        tblCertificates.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][] { },
            new String[]
            {
                    "Certificado do Usuário", "Certificado do Emissor"
            })
        {
            Class[] types = new Class[] { java.lang.String.class, java.lang.String.class };
            // Both columns are read-only, so this table is used only to pick a certificate.
            boolean[] canEdit = new boolean[] { false, false };

            @Override
            public Class getColumnClass(int columnIndex)
            {
                return types[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return canEdit[columnIndex];
            }
        });
        // With auto-resize off, the columns keep their set widths and the scroll pane shows a
        // horizontal bar when they are wider than the view.
        tblCertificates.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        tblCertificates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tblCertificates.getTableHeader().setReorderingAllowed(false);
        spTblCertificates.setViewportView(tblCertificates);
        tblCertificates.getColumnModel().getColumn(0)
            .setPreferredWidth(188);
        tblCertificates.getColumnModel().getColumn(1)
            .setPreferredWidth(188);

        javax.swing.GroupLayout pnTabConfigurationLayout = new javax.swing.GroupLayout(pnTabConfiguration);
        pnTabConfiguration.setLayout(pnTabConfigurationLayout);
        pnTabConfigurationLayout.setHorizontalGroup(
            pnTabConfigurationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabConfigurationLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnTabConfigurationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spTblAvailableProviders, javax.swing.GroupLayout.Alignment.TRAILING,
                        javax.swing.GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
                    .addComponent(spTblCertificates, javax.swing.GroupLayout.DEFAULT_SIZE, 458, Short.MAX_VALUE)
                    .addGroup(pnTabConfigurationLayout.createSequentialGroup()
                        .addGroup(pnTabConfigurationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblCertificates)
                            .addComponent(lblProviders))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap()));
        pnTabConfigurationLayout.setVerticalGroup(
            pnTabConfigurationLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabConfigurationLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblProviders)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spTblAvailableProviders, javax.swing.GroupLayout.PREFERRED_SIZE, 150,
                    javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblCertificates)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spTblCertificates, javax.swing.GroupLayout.DEFAULT_SIZE, 115, Short.MAX_VALUE)
                .addContainerGap()));

        tbPanel.addTab("Avançado", pnTabConfiguration);

        tblPkcs11Drivers.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][] { },
            new String[]
            {
                    "Driver"
            }));
        tblPkcs11Drivers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        spTblPkcs11Drivers.setViewportView(tblPkcs11Drivers);

        btnAddPkcs11Driver.setText("Adicionar");
        btnAddPkcs11Driver.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnAddPkcs11DriverActionPerformed(evt);
            }
        });

        btnDeletePkcs11Driver.setText("Excluir");
        btnDeletePkcs11Driver.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnDeletePkcs11DriverActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnTabPkcs11Layout = new javax.swing.GroupLayout(pnTabPkcs11);
        pnTabPkcs11.setLayout(pnTabPkcs11Layout);
        pnTabPkcs11Layout.setHorizontalGroup(
            pnTabPkcs11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPkcs11Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spTblPkcs11Drivers, javax.swing.GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnTabPkcs11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnAddPkcs11Driver, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnDeletePkcs11Driver, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap()));
        pnTabPkcs11Layout.setVerticalGroup(
            pnTabPkcs11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPkcs11Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnTabPkcs11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spTblPkcs11Drivers, javax.swing.GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
                    .addGroup(pnTabPkcs11Layout.createSequentialGroup()
                        .addComponent(btnAddPkcs11Driver)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDeletePkcs11Driver)
                        .addGap(0, 261, Short.MAX_VALUE)))
                .addContainerGap()));

        tbPanel.addTab("PKCS11", pnTabPkcs11);

        pnTabPkcs12.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        // Only the panel is disabled here. Whether the PKCS12 tab can be opened is decided in
        // start() through setEnabledAt on INDEX_ABA_PKCS_12.
        pnTabPkcs12.setEnabled(false);

        tblPkcs12Certificates.setModel(new javax.swing.table.DefaultTableModel(
            new Object[][] { },
            new String[]
            {
                "Certificado"
            })
        {
            Class[] types = new Class[] { java.lang.String.class };

            @Override
            public Class getColumnClass(int columnIndex)
            {
                return types[columnIndex];
            }
        });
        tblPkcs12Certificates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        spTblPkcs12Certificates.setViewportView(tblPkcs12Certificates);

        btnAddPkcs12Certificate.setText("Adicionar");
        btnAddPkcs12Certificate.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnAddPkcs12CertificateActionPerformed(evt);
            }
        });

        btnDeletePkcs12Certificate.setText("Excluir");
        btnDeletePkcs12Certificate.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                btnDeletePkcs12CertificateActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnTabPkcs12Layout = new javax.swing.GroupLayout(pnTabPkcs12);
        pnTabPkcs12.setLayout(pnTabPkcs12Layout);
        pnTabPkcs12Layout.setHorizontalGroup(
            pnTabPkcs12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPkcs12Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spTblPkcs12Certificates, javax.swing.GroupLayout.DEFAULT_SIZE, 371, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnTabPkcs12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(btnAddPkcs12Certificate, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnDeletePkcs12Certificate, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap()));
        pnTabPkcs12Layout.setVerticalGroup(
            pnTabPkcs12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnTabPkcs12Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnTabPkcs12Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spTblPkcs12Certificates, javax.swing.GroupLayout.DEFAULT_SIZE, 307, Short.MAX_VALUE)
                    .addGroup(pnTabPkcs12Layout.createSequentialGroup()
                        .addComponent(btnAddPkcs12Certificate)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDeletePkcs12Certificate)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap()));

        tbPanel.addTab("PKCS12", pnTabPkcs12);

        // Shows the current keyStoreHelper: type, description and subject lines, all read-only and
        // filled by onSelectCertificate().
        pnConfiguredCertificate.setBorder(javax.swing.BorderFactory.createTitledBorder("Certificado Configurado"));

        taCertificateInfo.setEditable(false);
        taCertificateInfo.setColumns(20);
        taCertificateInfo.setRows(5);
        spTaCertificateInfo.setViewportView(taCertificateInfo);

        lblCertificateType.setText("Tipo:");

        txtCertificateType.setEditable(false);

        lblCertificateDescription.setText("Descrição:");

        txtCertificateDescription.setEditable(false);

        javax.swing.GroupLayout pnConfiguredCertificateLayout = new javax.swing.GroupLayout(pnConfiguredCertificate);
        pnConfiguredCertificate.setLayout(pnConfiguredCertificateLayout);
        pnConfiguredCertificateLayout.setHorizontalGroup(
            pnConfiguredCertificateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnConfiguredCertificateLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnConfiguredCertificateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(spTaCertificateInfo)
                    .addGroup(pnConfiguredCertificateLayout.createSequentialGroup()
                        .addComponent(lblCertificateType)
                        .addGap(3, 3, 3)
                        .addComponent(txtCertificateType, javax.swing.GroupLayout.PREFERRED_SIZE, 86,
                            javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lblCertificateDescription)
                        .addGap(6, 6, 6)
                        .addComponent(txtCertificateDescription)))
                .addContainerGap()));
        pnConfiguredCertificateLayout.setVerticalGroup(
            pnConfiguredCertificateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnConfiguredCertificateLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(pnConfiguredCertificateLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCertificateType)
                    .addComponent(txtCertificateType, javax.swing.GroupLayout.PREFERRED_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblCertificateDescription)
                    .addComponent(txtCertificateDescription, javax.swing.GroupLayout.PREFERRED_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(spTaCertificateInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 71,
                    javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22)));

        // Top to bottom, the content pane stacks the configured-certificate panel at a fixed 149
        // pixels high, the tab pane, and the Concluir and Cancelar buttons aligned to the right.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(tbPanel)
                    .addComponent(pnConfiguredCertificate, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnOK, javax.swing.GroupLayout.PREFERRED_SIZE, 82,
                            javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCancel)))
                .addContainerGap()));
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnConfiguredCertificate, javax.swing.GroupLayout.PREFERRED_SIZE, 149,
                    javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tbPanel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOK))
                .addContainerGap()));

        // Enter activates btnOK while it is enabled, closing the dialog with RET_OK.
        getRootPane().setDefaultButton(btnOK);

        // The combo's action listener is already attached, and JComboBox fires an action event on
        // setSelectedIndex. This call therefore also runs cbKeyStoreAccessOptionActionPerformed,
        // which writes the configuration to disk and enables btnOK while the dialog is still being
        // built. start() disables btnOK again.
        atualizarOpcaoAcessoKeyStore();
        pack();
    }

    /**
     * Reachable only while btnOK is enabled. onSelectCertificate() and
     * cbKeyStoreAccessOptionActionPerformed() enable it, and start() disables it.
     */
    private void btnOKActionPerformed(java.awt.event.ActionEvent evt)
    {
        doClose(RET_OK);
    }

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt)
    {
        doClose(RET_CANCEL);
    }

    @SuppressWarnings("unused")
    private void btnAddPkcs12CertificateActionPerformed(java.awt.event.ActionEvent evt)
    {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        // With the all-files filter turned off, only the p12/pfx filter remains, so only files
        // with those extensions are listed.
        fc.setAcceptAllFileFilterUsed(false);

        FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo PKCS12 (*.p12,*.pfx)",
            new String[] { "p12", "pfx" });
        fc.setFileFilter(filter);
        fc.addChoosableFileFilter(filter);

        // Any result other than APPROVE_OPTION, such as a cancel, leaves the configuration
        // unchanged.
        int retorno = fc.showOpenDialog(this);
        if (retorno == JFileChooser.APPROVE_OPTION)
        {
            addPkcs12Certificate(fc.getSelectedFile());
        }
    }

    @SuppressWarnings("unused")
    private void btnAddPkcs11DriverActionPerformed(java.awt.event.ActionEvent evt)
    {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        // Unlike the PKCS12 chooser, the all-files choice stays available, so a library with
        // another suffix can still be picked. The extension filter is only the default view.
        fc.setAcceptAllFileFilterUsed(true);

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "Biblioteca PKCS11 do TOKEN (*.dll,*.dylib,*.so)", "dll", "dylib", "so", "so.8", "so.8.0", "so.1", "so.2");
        fc.setFileFilter(filter);
        fc.addChoosableFileFilter(filter);

        int result = fc.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION)
        {
            addPkcs11Driver(fc.getSelectedFile());
        }
    }

    @SuppressWarnings("unused")
    private void btnDeletePkcs12CertificateActionPerformed(java.awt.event.ActionEvent evt)
    {
        // getEntitySelected() yields null when no row is selected, so the button then does
        // nothing.
        File pkcs12Certificate = tblPkcs12CertificatesModel.getEntitySelected();
        if (pkcs12Certificate != null)
        {
            deletePkcs12Certificate(pkcs12Certificate);
        }
    }

    @SuppressWarnings("unused")
    private void btnDeletePkcs11DriverActionPerformed(java.awt.event.ActionEvent evt)
    {
        File pkcs11Driver = tblPkcs11DriversModel.getEntitySelected();
        if (pkcs11Driver != null)
        {
            deletePkcs11Driver(pkcs11Driver);
        }
    }

    @SuppressWarnings("unused")
    private void cbKeyStoreAccessOptionActionPerformed(java.awt.event.ActionEvent evt)
    {
        //Alterando o método de acesso do keystore
        int index = cbKeyStoreAccessOption.getSelectedIndex();
        // The combo item order must match the declaration order of GarvaRo.KeyStoreAccessOption.
        // Index 0 maps to the first constant, and a fourth item with no matching constant would
        // throw ArrayIndexOutOfBoundsException.
        GarvaRo.KeyStoreAccessOption itemSelecionado = GarvaRo.KeyStoreAccessOption.values()[index];
        // Both the running GarvaRo instance and its persisted configuration are updated, so the
        // choice takes effect now and on the next launch.
        garvaRo.setKeyStoreAccessOption(itemSelecionado);
        garvaRo.getConfiguration().setKeyStoreAccessOption(itemSelecionado);

        //Salvando a configuração no disco
        try
        {
            // The configuration is saved to the preferences path as soon as the option changes,
            // whether the dialog later ends with OK or Cancel.
            garvaRo.getManager()
                .getConfigurationManager()
                .writeConfiguration(garvaRo.getConfiguration(), garvaRo.getPreferencesPath());
            // Enabling OK lets the user close with RET_OK after changing only this preference,
            // without picking a certificate.
            btnOK.setEnabled(true);
        }
        catch (Exception e)
        {
            // A write failure is rethrown unchecked on the event thread. By then the new option is
            // already set in memory on garvaRo and on its configuration.
            throw new RuntimeException(e);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // <editor-fold defaultstate="collapsed"
        // desc=" Look and feel setting code (optional) ">
        try
        {
            // Standalone launcher. It selects Nimbus when that look and feel is installed, keeps
            // the default otherwise, and logs any failure to switch. It then builds the dialog on
            // the event thread and shows it directly, without start(), so no finder thread runs
            // and the provider table stays empty.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            Logger.getLogger(DlgConfiguration.class.getName())
                .log(Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            Logger.getLogger(DlgConfiguration.class.getName())
                .log(Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            Logger.getLogger(DlgConfiguration.class.getName())
                .log(Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(DlgConfiguration.class.getName())
                .log(Level.SEVERE, null, ex);
        }
        // </editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                DlgConfiguration dialog = new DlgConfiguration(new javax.swing.JFrame(), true, new GarvaRo("com/github/garvaro"));
                dialog.addWindowListener(new java.awt.event.WindowAdapter()
                {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        // Closing the window here also ends the JVM; the dialog's own listener
                        // still runs doClose(RET_CANCEL) first.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Start.
     */
    public void start()
    {
        // Read once here for the preload; the finder thread calls garvaRo.getConfiguration() again
        // on each pass.
        Configuration configuration = garvaRo.getConfiguration();

        // Clears the selections and lists from any earlier opening and disables OK. OK then needs
        // a fresh selection or the stored key store preloaded below.
        reset();
        btnOK.setEnabled(false);

        // The PKCS12 tab follows garvaRo's flag on each opening, and the finder passes the same
        // flag to getAvailableProviders().
        if (garvaRo.isAllowsPkcs12Certificate())
        {
            tbPanel.setEnabledAt(INDEX_ABA_PKCS_12, true);
        }
        else
        {
            tbPanel.setEnabledAt(INDEX_ABA_PKCS_12, false);
        }

        // Only a configuration with a stored key store type is loaded. Any exception is swallowed,
        // which leaves keyStoreHelper at its prior value: null on a first start, or the helper
        // from an earlier opening.
        if (configuration.getKeyStoreType() != null)
        {
            //Carregando keystore selecionada anteriormente
            try
            {
                keyStoreHelper = garvaRo.getManager()
                    .getConfigurationManager()
                    .loadKeyStoreHelperByConfiguration(configuration);
            }
            catch (Exception e)
            {
                // Não faz nada
            }
        }

        // Preloading fills the type, description and subject fields and enables OK, so the user
        // can accept the stored certificate without picking it again.
        if (keyStoreHelper != null)
        {
            //Pré-Seleciona o item que está em uso
            onSelectCertificate(keyStoreHelper);
        }

        //Comportamento do thread que identifica providers e certificados disponível na máquina
        certificateFinder = new CertificateFinder()
        {
            @Override
            public void run()
            {
                // The stop flag is checked once per pass. After stop(), the loop ends once the
                // current provider query and the one-second sleep have finished.
                while (!isStop())
                {
                    // Swapping the reference, on the event thread, lets the table model pick up the new
                    // list on its next read. The configuration is read again on every pass, so
                    // drivers and PKCS12 files added meanwhile are included.
                    final List<AvailableProvider> providers = garvaRo.getManager()
                        .getConfigurationManager()
                        .getAvailableProviders(garvaRo.getConfiguration(), garvaRo.isAllowsPkcs12Certificate());
                    // Swing components must be touched on the event thread, so the new list is
                    // published there. providers is final so the inner Runnable can capture it.
                    java.awt.EventQueue.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            availableProviders = providers;
                            // Asks the table to redraw so the model's next read of
                            // availableProviders shows the new rows.
                            tblAvailableProviders.updateUI();
                        }
                    });
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only printed; the loop keeps running until isStop()
                        // reports true.
                        e.printStackTrace();
                    }
                }
            }
        };
        threadCertificateFinder = new Thread(certificateFinder);
        threadCertificateFinder.start();

        // Sizes the dialog, places it through JFrameUtils and shows it. If the dialog was built
        // modal, setVisible(true) blocks until doClose() hides it, so start() returns only after
        // the user has finished and returnStatus is set.
        pack();
        JFrameUtils.setCenterLocation(this);
        setVisible(true);
    }

    /**
     * Return Status.
     * @return Retorno the status.
     */
    public int getReturnStatus()
    {
        // RET_OK only after the OK button or Enter; every other way of closing leaves RET_CANCEL.
        return returnStatus;
    }

    /**
     * Records the result, stops the finder thread, then hides and disposes the dialog. Closing the
     * window through its title bar also passes through here, as a cancel.
     */
    private void doClose(int retStatus)
    {
        returnStatus = retStatus;

        // Null when start() never ran, as when the dialog is opened from main().
        if (certificateFinder != null)
        {
            certificateFinder.stop();
        }

        setVisible(false);
        dispose();
    }

    /**
     * Runs on every change of the providers selection, including clears and the intermediate
     * events of a single click, since isAdjusting is not checked. With no selected row it only
     * clears the certificate selection. With a selected row it asks the configuration manager for
     * that provider's key store helpers and shows them.
     */
    private void onSelectAvailableProvider()
    {
        // Clearing the certificate selection calls onSelectCertificate(null), which does nothing.
        // The earlier certificate's details and keyStoreHelper therefore remain until a new
        // certificate is picked.
        tblCertificates.getSelectionModel()
            .clearSelection();
        availableProvider = tblAvailableProvidersModel.getEntitySelected();
        if (availableProvider != null)
        {
            try
            {
                keyStoresHelpersAvailable = garvaRo.getManager()
                    .getConfigurationManager()
                    .getKeyStoresHelpersAvailable(availableProvider);

                if (keyStoresHelpersAvailable.size() > 0)
                {
                    tblCertificates.updateUI();
                    // With exactly one certificate, its row is selected automatically. That fires
                    // the certificate listener, which calls onSelectCertificate() and enables OK.
                    // With two or more, the user must pick one.
                    if (keyStoresHelpersAvailable.size() == 1)
                    {
                        // Preseleciona o unico certificado disponível para uso
                        tblCertificates.getSelectionModel()
                            .setSelectionInterval(0, 0); // Selecionar a primeira
                                                         // linha
                    }
                }
                else
                {
                    // With no certificates, the provider selection is cleared and an alert is
                    // shown. Clearing re-enters this method with no selected row, which sets
                    // availableProvider to null. keyStoresHelpersAvailable already holds the empty
                    // list by then.
                    tblAvailableProviders.getSelectionModel()
                        .clearSelection();
                    JFrameUtils.showAlerta("Nenhum certicado disponível",
                        "Não foi possível encontrar nenhum certificado disponível para o provider selecionado!", this);
                }
            }
            catch (Exception e)
            {
                // When the manager call fails, keyStoresHelpersAvailable keeps its previous list
                // and only the error message is shown.
                JFrameUtils.showErro("Erro", e.getMessage());
            }
        }
    }

    /**
     * Shows the given helper in the configured-certificate panel and makes it the result. A null
     * helper, passed when the certificate selection is cleared, leaves everything as it was.
     */
    private void onSelectCertificate(KeyStoreHelper keyStoreHelperSelected)
    {
        if (keyStoreHelperSelected != null)
        {
            keyStoreHelper = keyStoreHelperSelected;
            btnOK.setEnabled(true); // Marcando para poder concluir o processo de
                                    // assinatura do documento

            X509Certificate certificate = keyStoreHelperSelected.getCertificate();

            txtCertificateType.setText(keyStoreHelperSelected.getType()
                .name());
            txtCertificateDescription.setText(keyStoreHelperSelected.getDescription());

            // The area is emptied first because the loop below appends to it.
            taCertificateInfo.setText("");
            // The subject DN is split on commas, and the parts are written from last to first, one
            // trimmed part per line. For "CN=User, OU=Unit, O=Org, C=BR", the lines read C=BR,
            // O=Org, OU=Unit, CN=User.
            String[] items = certificate.getSubjectDN()
                .getName()
                .split(",");
            for (int i = items.length - 1; i >= 0; i--)
            {
                taCertificateInfo.append(items[i].trim() + "\n");
            }
        }
    }

    /**
     * Adds the chosen library through the PKCS11 manager, which receives the configuration. The
     * table then rereads getEntities(), which returns the configuration's driver list. On an
     * exception, the message appears in an error box and the table is not refreshed.
     */
    private void addPkcs11Driver(File pkcs11Driver)
    {
        try
        {
            garvaRo.getManager().getPkcs11Manager().addPkcs11Driver(garvaRo.getConfiguration(), pkcs11Driver);
            tblPkcs11DriversModel.fireTableDataChanged();
        }
        catch (Exception e)
        {
            JFrameUtils.showErro("Erro", e.getMessage());
        }
    }

    /**
     * Same flow as addPkcs11Driver, through the PKCS12 manager and the configuration's PKCS12
     * list.
     */
    private void addPkcs12Certificate(File pkcs12Certificate)
    {
        try
        {
            garvaRo.getManager().getPkcs12Manager().addPkcs12Certificate(garvaRo.getConfiguration(), pkcs12Certificate);
            tblPkcs12CertificatesModel.fireTableDataChanged();
        }
        catch (Exception e)
        {
            JFrameUtils.showErro("Erro", e.getMessage());
        }
    }

    /**
     * After a successful delete, the table is refreshed and resetPkcs11Drivers() clears the
     * selection and disables Excluir, because the removed row can no longer be targeted.
     */
    private void deletePkcs11Driver(File pkcs11Driver)
    {
        try
        {
            garvaRo.getManager().getPkcs11Manager().deletePkcs11Driver(garvaRo.getConfiguration(), pkcs11Driver);
            tblPkcs11DriversModel.fireTableDataChanged();
            resetPkcs11Drivers();
        }
        catch (Exception e)
        {
            JFrameUtils.showErro("Erro", e.getMessage());
        }
    }

    /**
     * Same flow as deletePkcs11Driver, for the PKCS12 list and its Excluir button.
     */
    private void deletePkcs12Certificate(File pkcs12Certificate)
    {
        try
        {
            garvaRo.getManager().getPkcs12Manager().deletePkcs12Certificate(garvaRo.getConfiguration(), pkcs12Certificate);
            tblPkcs12CertificatesModel.fireTableDataChanged();
            resetPkcs12Certificates();
        }
        catch (Exception e)
        {
            JFrameUtils.showErro("Erro", e.getMessage());
        }
    }

    // ###########################################################################
    // Datasource
    // ###########################################################################

    private void init()
    {
        // Provider table model backed by the availableProviders field, read on each call, so
        // swapping that field and redrawing the table shows new rows. Column 0 is the provider
        // type and column 1 its description; any other index yields null.
        tblAvailableProvidersModel = new EntityColumnWidthTableModel<AvailableProvider>(tblAvailableProviders)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public String[] getColumns()
            {
                return new String[] { "Tipo", "Descrição" };
            }

            @Override
            public List<AvailableProvider> getEntities()
            {
                return availableProviders;
            }

            @Override
            public Object getValueAt(AvailableProvider entity, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        return entity.getType();
                    case 1:
                        return entity.getDescription();
                    default:
                        return null;
                }
            }

            @Override
            public Integer[] getColumnsWidth()
            {
                return new Integer[] { 40, 350 };
            }
        };
        // Hands every selection change, clears included, to onSelectAvailableProvider().
        tblAvailableProviders.getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    onSelectAvailableProvider();
                }
            });

        // Certificate table model backed by keyStoresHelpersAvailable, read on each call. Both
        // columns come from the helper's X509Certificate: column 0 is the CN that
        // CertificateUtils.getCertificateCN extracts from the subject name, and column 1 the CN it
        // extracts from the issuer X500 name.
        tblCertificatesModel = new EntityColumnWidthTableModel<KeyStoreHelper>(tblCertificates)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Integer[] getColumnsWidth()
            {
                return new Integer[] { 190, 310 };
            }

            @Override
            public String[] getColumns()
            {
                return new String[] { "Certificado do Usuário", "Certificado do Emissor" };
            }

            @Override
            public List<KeyStoreHelper> getEntities()
            {
                return keyStoresHelpersAvailable;
            }

            @Override
            public Object getValueAt(KeyStoreHelper entity, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        return CertificateUtils.getCertificateCN(entity.getCertificate()
                            .getSubjectDN()
                            .getName());
                    case 1:
                        return CertificateUtils.getCertificateCN(entity.getCertificate()
                            .getIssuerX500Principal()
                            .getName());
                    default:
                        return null;
                }
            }
        };
        tblCertificates.getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    // getEntitySelected() gives null when the selection is cleared, and
                    // onSelectCertificate() ignores null.
                    onSelectCertificate(tblCertificatesModel.getEntitySelected());
                }
            });

        // PKCS12 ###########################################################
        tblPkcs12CertificatesModel = new EntityTableModel<File>(tblPkcs12Certificates)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public String[] getColumns()
            {
                return new String[]
                    { "Certificado" };
            }

            @Override
            public List<File> getEntities()
            {
                // Rows come straight from the configuration's PKCS12 list, so changes made through
                // the PKCS12 manager appear after fireTableDataChanged().
                return garvaRo.getConfiguration()
                    .getPkcs12Certificates();
            }

            @Override
            public Object getValueAt(File entity, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        // Each row shows the file's absolute path.
                        return entity.getAbsoluteFile();
                    default:
                        return null;
                }
            }
        };
        tblPkcs12Certificates.getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
            {

                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    // The delete button is enabled once a row is selected. Only
                    // resetPkcs12Certificates() disables it again; a selection cleared any other
                    // way leaves it enabled.
                    if (tblPkcs12Certificates.getSelectedRowCount() > 0)
                    {
                        btnDeletePkcs12Certificate.setEnabled(true);
                    }
                }
            });

        // PKCS11 ###########################################################
        tblPkcs11DriversModel = new EntityTableModel<File>(tblPkcs11Drivers)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public String[] getColumns()
            {
                return new String[]
                    { "Driver" };
            }

            @Override
            public List<File> getEntities()
            {
                // Rows come straight from the configuration's PKCS11 driver list, so manager
                // changes appear after fireTableDataChanged().
                return garvaRo.getConfiguration()
                    .getPkcs11Drivers();
            }

            @Override
            public Object getValueAt(File entity, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        return entity.getAbsoluteFile();
                    default:
                        return null;
                }
            }
        };
        tblPkcs11Drivers.getSelectionModel()
            .addListSelectionListener(new ListSelectionListener()
            {
                @Override
                public void valueChanged(ListSelectionEvent e)
                {
                    // As for PKCS12, only resetPkcs11Drivers() disables this button again.
                    if (tblPkcs11Drivers.getSelectedRowCount() > 0)
                    {
                        btnDeletePkcs11Driver.setEnabled(true);
                    }
                }
            });
    }

    /**
     * Runs at the start of each opening. Clearing both selections triggers their listeners, which
     * do no further work because nothing is selected. keyStoreHelper and the detail fields are
     * left untouched.
     */
    private void reset()
    {
        tblCertificates.getSelectionModel()
            .clearSelection();
        tblAvailableProviders.getSelectionModel()
            .clearSelection();

        // New empty lists are assigned rather than clearing the old ones, matching how the finder
        // publishes whole lists by reference. Both models return empty lists until the finder's
        // first pass delivers providers.
        availableProviders = new ArrayList<>();
        keyStoresHelpersAvailable = new ArrayList<>();

        resetPkcs11Drivers();
        resetPkcs12Certificates();
    }

    /**
     * Selects the combo item whose index equals the ordinal of the stored access option. This
     * relies on the item order matching the enum, as in cbKeyStoreAccessOptionActionPerformed.
     */
    private void atualizarOpcaoAcessoKeyStore()
    {
        // The stored option must be non-null, or ordinal() throws while the dialog is still being
        // built. The combo index equals the enum position, so the first constant selects the first
        // item.
        GarvaRo.KeyStoreAccessOption opcao = garvaRo.getConfiguration()
            .getKeyStoreAccessOption();

        cbKeyStoreAccessOption.setSelectedIndex(opcao.ordinal());
        cbKeyStoreAccessOption.setSelectedItem(opcao);
    }

    private void resetPkcs11Drivers()
    {
        // Called after a delete and from reset(). Excluir stays disabled until the selection
        // listener sees a selected row.
        tblPkcs11Drivers.clearSelection();
        btnDeletePkcs11Driver.setEnabled(false);
    }

    private void resetPkcs12Certificates()
    {
        tblPkcs12Certificates.clearSelection();
        btnDeletePkcs12Certificate.setEnabled(false);
    }

    /**
     * Get certificate helper.
     * @return KeyStoreHelper the certificate helper.
     */
    public KeyStoreHelper getKeyStoreHelper()
    {
        // Read after start() returns. It can be non-null even with RET_CANCEL, for example when
        // the stored key store was preloaded or a certificate was clicked before cancelling, so
        // getReturnStatus() tells whether the user accepted it.
        return keyStoreHelper;
    }

}
