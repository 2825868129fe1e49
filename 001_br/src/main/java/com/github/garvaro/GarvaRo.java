package com.github.garvaro;

import com.github.garvaro.gui.DlgConfiguration;
import com.github.garvaro.interfaces.SignLogProgress;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.manager.Manager;
import com.github.garvaro.model.Configuration;
import com.github.garvaro.model.MessageToSign;
import com.github.garvaro.model.SignedMessage;
import com.github.garvaro.util.CertificateUtils;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Arrays;

import javax.security.auth.login.LoginException;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs messages as CMS with a certificate from a PKCS11 token or a PKCS12 file, chosen in
 * DlgConfiguration and recorded in the user's preferences.
 */
public class GarvaRo
{
    /**
     * When the PIN or password is asked. The order is the order of DlgConfiguration's combo.
     */
    public enum KeyStoreAccessOption
    {
        /** Asked on the first access only. */
        FIRST_ACCESS,
        /** Asked on the first access; each later use is confirmed. */
        FIRST_ACCESS_WITH_CONFIRMATION,
        /** Asked on every access. */
        ALWAYS
    }

    private static final String CANCELLED = "Operação cancelada pelo usuário.";

    private final String preferencesPath;
    private final Manager manager;
    private final Configuration configuration;
    private KeyStoreAccessOption keyStoreAccessOption;
    private boolean allowsPkcs12Certificate;
    private URL urlDriversInstallationHelpPage;
    private Image iconImage;
    private SignLogProgress log;
    private SignLogProgress progress;
    /**
     * The key entry in use, null until one is loaded or after it is forgotten.
     */
    private KeyStoreHelper keyStoreHelper;

    /**
     * @param preferencesPath preferences node of the configuration, relative to the user's root
     */
    public GarvaRo(String preferencesPath)
    {
        this.preferencesPath = preferencesPath;
        manager = new Manager(this);
        configuration = manager.getConfigurationManager().readConfiguration(preferencesPath);
        keyStoreAccessOption = configuration.getKeyStoreAccessOption();
    }

    /**
     * Opens the configuration dialog. A certificate confirmed there becomes the one in use and is
     * recorded in the configuration.
     */
    public void showDlgConfiguration()
    {
        DlgConfiguration dialog = new DlgConfiguration(null, true, this);
        dialog.setIconImage(iconImage);
        dialog.start();
        if (dialog.getReturnStatus() == DlgConfiguration.RET_OK && dialog.getKeyStoreHelper() != null)
        {
            keyStoreHelper = dialog.getKeyStoreHelper();
            configuration.setKeyStore(keyStoreHelper.getType(), keyStoreHelper.getFile(), keyStoreHelper.getAlias());
            writeConfiguration();
        }
    }

    /**
     * The key entry in use, ready to sign. Without one, the entry the configuration records is
     * loaded or, when none is recorded, the configuration dialog is opened; the PIN or password is
     * asked as the access option says.
     * @return the key entry
     * @throws Exception when the user cancels or no certificate can be had
     */
    public KeyStoreHelper initKeyStore() throws Exception
    {
        if (keyStoreAccessOption == KeyStoreAccessOption.ALWAYS)
        {
            forgetKeyStore();
        }
        if (keyStoreHelper != null)
        {
            if (keyStoreAccessOption == KeyStoreAccessOption.FIRST_ACCESS_WITH_CONFIRMATION
                && showOptions("Confirma o uso do certificado " + getCN(keyStoreHelper) + "?", "Certificado",
                    new String[] { "Sim", "Não" }) != 0)
            {
                throw new Exception(CANCELLED);
            }
            return keyStoreHelper;
        }
        if (configuration.getKeyStoreType() != null)
        {
            keyStoreHelper = manager.getConfigurationManager().loadKeyStoreHelperByConfiguration(configuration);
        }
        else
        {
            showDlgConfiguration();
        }
        if (keyStoreHelper == null)
        {
            throw new Exception("Nenhum certificado configurado. Verifique a instalação do driver do token: "
                + urlDriversInstallationHelpPage);
        }
        printLog("Certificado em uso: " + getCN(keyStoreHelper));
        return keyStoreHelper;
    }

    /**
     * Ends a use of the key entry. The login is kept: a local task still signs in its worker after
     * the task's logout. Under "ask always" the next initKeyStore ends the login and asks again.
     */
    public void logoutKeyStore()
    {
    }

    /**
     * Forgets the key entry in use and the one the configuration records.
     */
    public void resetKeyStore()
    {
        forgetKeyStore();
        configuration.setKeyStore(null, null, null);
        writeConfiguration();
    }

    /**
     * Signs a message as CMS SignedData with the key entry in use.
     * @param messageToSign the message
     * @param attached whether the content is encapsulated in the signature
     * @param digestOid OID of the digest algorithm
     * @return the message and its signature
     * @throws Exception when no key is available or signing fails
     */
    public SignedMessage signMessage(MessageToSign messageToSign, boolean attached, String digestOid) throws Exception
    {
        KeyStoreHelper helper = keyStoreHelper != null ? keyStoreHelper : initKeyStore();
        printProgress("Assinando: " + messageToSign.getName());
        String algorithm = new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(digestOid))
            + "with" + helper.getPrivateKey().getAlgorithm();
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(
            new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .setDirectSignature(!messageToSign.isSignedAttributes())
            .build(new JcaContentSignerBuilder(algorithm).build(helper.getPrivateKey()), helper.getCertificate()));
        generator.addCertificates(new JcaCertStore(Arrays.asList(helper.getCertsChain())));
        byte[] signed = generator.generate(new CMSProcessableByteArray(messageToSign.getData()), attached).getEncoded();
        return new SignedMessage(messageToSign, signed);
    }

    /**
     * Asks the PIN or password of a key store.
     * @param keyStoreName what the key store is called in the question
     * @return what was typed
     * @throws Exception when the user cancels
     */
    public char[] askPassword(String keyStoreName) throws Exception
    {
        final JPasswordField field = new JPasswordField(20);
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        panel.add(new JLabel("Informe o PIN ou a senha de " + keyStoreName + ":"), BorderLayout.NORTH);
        panel.add(field, BorderLayout.CENTER);
        if (showOptions(panel, "Senha do certificado", new String[] { "OK", "Cancelar" }) != 0)
        {
            throw new Exception(CANCELLED);
        }
        return field.getPassword();
    }

    /**
     * Shows a question always on top, with the signer's icon.
     * @return the index of the option chosen, -1 when the dialog is closed
     */
    private int showOptions(Object message, String title, String[] options)
    {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
            options, options[0]);
        JDialog dialog = pane.createDialog(title);
        dialog.setIconImage(iconImage);
        dialog.setAlwaysOnTop(true);
        if (message instanceof JPanel)
        {
            // The typing goes to the password field rather than to the first button.
            dialog.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowOpened(WindowEvent e)
                {
                    ((JPanel) message).getComponent(1).requestFocusInWindow();
                }
            });
        }
        dialog.setVisible(true);
        dialog.dispose();
        return Arrays.asList(options).indexOf(pane.getValue());
    }

    private void forgetKeyStore()
    {
        if (keyStoreHelper != null)
        {
            try
            {
                keyStoreHelper.logout();
            }
            catch (LoginException e)
            {
                printLog(e.getMessage());
            }
            keyStoreHelper = null;
        }
    }

    private void writeConfiguration()
    {
        try
        {
            manager.getConfigurationManager().writeConfiguration(configuration, preferencesPath);
        }
        catch (Exception e)
        {
            printLog("Erro ao gravar a configuração do certificado: " + e.getMessage());
        }
    }

    private static String getCN(KeyStoreHelper helper)
    {
        return CertificateUtils.getCertificateCN(helper.getCertificate().getSubjectX500Principal().getName());
    }

    private void printLog(String message)
    {
        if (log != null)
        {
            log.printLog(message);
        }
    }

    private void printProgress(String message)
    {
        if (progress != null)
        {
            progress.printProgress(message);
        }
    }

    public KeyStoreHelper getKeyStoreHelper()
    {
        return keyStoreHelper;
    }

    public void setKeyStoreAccessOption(KeyStoreAccessOption keyStoreAccessOption)
    {
        this.keyStoreAccessOption = keyStoreAccessOption;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    public Manager getManager()
    {
        return manager;
    }

    public String getPreferencesPath()
    {
        return preferencesPath;
    }

    public boolean isAllowsPkcs12Certificate()
    {
        return allowsPkcs12Certificate;
    }

    public void setAllowsPkcs12Certificate(boolean allowsPkcs12Certificate)
    {
        this.allowsPkcs12Certificate = allowsPkcs12Certificate;
    }

    public void setUrlDriversInstallationHelpPage(URL urlDriversInstallationHelpPage)
    {
        this.urlDriversInstallationHelpPage = urlDriversInstallationHelpPage;
    }

    public void setIconImage(Image iconImage)
    {
        this.iconImage = iconImage;
    }

    public void setLog(SignLogProgress log)
    {
        this.log = log;
    }

    public void setProgress(SignLogProgress progress)
    {
        this.progress = progress;
    }
}
