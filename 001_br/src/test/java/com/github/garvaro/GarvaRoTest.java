/*
 * Exercises the GarvaRo signer against a SoftHSM2 PKCS#11 token and a PKCS#12 file that a shell
 * script creates on first run. A daemon thread polls for password fields through Dialogos, types
 * the current pin into each new one and counts the prompts, so a test steers login by setting pin
 * and checks how many times a PIN was asked. recorded writes a configuration naming the store and
 * access option under a fresh preferences path and reopens a GarvaRo from it, so each case reads
 * its setup as a restart would. Cases cover CMS signing, PIN prompts per access option, cancelled
 * or wrong passwords, and persisted drivers and files.
 */
package com.github.garvaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.cnj.pje.office.Dialogos;

import com.github.garvaro.GarvaRo.KeyStoreAccessOption;
import com.github.garvaro.gui.DlgConfiguration;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.AvailableProvider;
import com.github.garvaro.model.Configuration;
import com.github.garvaro.model.MessageToSign;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The signer over the SoftHSM2 token and the PKCS12 file made by stubs/token/criar-token.sh. The
 * token is reached through SOFTHSM2_CONF=target/token/softhsm2.conf (set by surefire).
 */
@Timeout(120)
class GarvaRoTest
{
    /**
     * Output folder of the token script; its driver file holds the path of the PKCS#11 library.
     */
    private static final File TOKEN = new File("target/token");
    /**
     * UTF-8 bytes with a non-ASCII character, compared byte for byte with the embedded content.
     */
    private static final byte[] DATA = "conteúdo assinado".getBytes(StandardCharsets.UTF_8);
    /** What the password dialogs are answered with; null cancels them. */
    private static volatile String pin = "1234";
    /**
     * Shared by all tests, so each one compares against a value it read first rather than against
     * zero.
     */
    private static final AtomicInteger asked = new AtomicInteger();
    private static File driver;
    private static File pkcs12;
    private static Thread answerer;

    @BeforeAll
    static void createToken() throws Exception
    {
        // The script runs only when no driver file exists yet, and must exit with status 0.
        if (!new File(TOKEN, "driver").exists())
        {
            assertEquals(0, new ProcessBuilder("sh", "stubs/token/criar-token.sh", TOKEN.getPath()).inheritIO()
                .start().waitFor());
        }
        // trim drops the newline the script leaves after the path.
        driver = new File(Files.readString(new File(TOKEN, "driver").toPath()).trim());
        pkcs12 = new File(TOKEN, "teste.p12").getAbsoluteFile();
        answerer = new Thread(GarvaRoTest::answerPasswordDialogs);
        // Daemon, so a hung answerer never keeps the JVM alive; stopAnswering interrupts it after
        // all tests.
        answerer.setDaemon(true);
        answerer.start();
    }

    @AfterAll
    static void stopAnswering()
    {
        answerer.interrupt();
    }

    /** Types the PIN into every password dialog that shows up and counts them. */
    private static void answerPasswordDialogs()
    {
        // Remembers the last field answered, so a dialog still showing on later polls is not typed
        // into or counted twice.
        JPasswordField answered = null;
        while (true)
        {
            JPasswordField field = Dialogos.procurar(JPasswordField.class, f -> true);
            if (field != null && field != answered)
            {
                answered = field;
                asked.incrementAndGet();
                String typed = pin;
                // setText runs on the event thread; the button is then pressed: Cancelar when pin
                // is null, otherwise OK.
                SwingUtilities.invokeLater(() -> field.setText(typed));
                Dialogos.responder(typed == null ? "Cancelar" : "OK");
            }
            try
            {
                // Polls every 100 ms; an interrupt during the sleep ends the loop.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** A signer read from preferences that record the test key entry of the given store. */
    private static GarvaRo recorded(KeyStoreHelper.Type type, KeyStoreAccessOption option) throws Exception
    {
        // System.nanoTime gives each signer its own preferences node, so cases never see each
        // other's settings.
        GarvaRo garvaRo = new GarvaRo("garvaro-test/" + System.nanoTime());
        Configuration configuration = garvaRo.getConfiguration();
        // PKCS11 points at the driver library, every other type at the PKCS#12 file.
        configuration.setKeyStore(type, type == KeyStoreHelper.Type.PKCS11 ? driver : pkcs12, "usuario");
        configuration.setKeyStoreAccessOption(option);
        garvaRo.getManager().getConfigurationManager().writeConfiguration(configuration, garvaRo.getPreferencesPath());
        // A new GarvaRo on the same path reads back what was just written.
        return new GarvaRo(garvaRo.getPreferencesPath());
    }

    /**
     * Runs once per KeyStoreHelper.Type constant.
     */
    @ParameterizedTest
    @EnumSource(KeyStoreHelper.Type.class)
    void signsCmsAttachedAndDetached(KeyStoreHelper.Type type) throws Exception
    {
        GarvaRo garvaRo = recorded(type, KeyStoreAccessOption.FIRST_ACCESS);
        garvaRo.initKeyStore();

        // true embeds the content, signed with SHA-256.
        CMSSignedData attached = new CMSSignedData(garvaRo.signMessage(new MessageToSign("a.txt", DATA, true), true,
            CMSSignedDataGenerator.DIGEST_SHA256).getSignedMessage());
        assertArrayEquals(DATA, (byte[]) attached.getSignedContent().getContent());
        assertSigned(attached, CMSSignedDataGenerator.DIGEST_SHA256, true);

        // false leaves the content out, signed with SHA-1; verification later supplies DATA again
        // through CMSProcessableByteArray.
        byte[] detached = garvaRo.signMessage(new MessageToSign("b.txt", DATA, false), false,
            CMSSignedDataGenerator.DIGEST_SHA1).getSignedMessage();
        assertNull(new CMSSignedData(detached).getSignedContent());
        assertSigned(new CMSSignedData(new CMSProcessableByteArray(DATA), detached), CMSSignedDataGenerator.DIGEST_SHA1,
            false);
    }

    /**
     * Takes the first signer, finds its certificate by signer id, and verifies the signature with
     * it. It checks subject, digest OID and whether signed attributes are present.
     * getMatches(null) returns every certificate, and exactly two are expected.
     */
    private static void assertSigned(CMSSignedData cms, String digestOid, boolean signedAttributes) throws Exception
    {
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
            .iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
        assertEquals("C=BR,O=Teste,CN=Usuario Teste", certificate.getSubject().toString());
        assertEquals(digestOid, signer.getDigestAlgOID());
        // The attached call expects signed attributes, the detached one expects none.
        assertEquals(signedAttributes, signer.getSignedAttributes() != null);
        assertEquals(2, cms.getCertificates().getMatches(null).size());
    }

    @Test
    void asksThePinAsTheAccessOptionSays() throws Exception
    {
        GarvaRo once = recorded(KeyStoreHelper.Type.PKCS11, KeyStoreAccessOption.FIRST_ACCESS);
        int before = asked.get();
        // With FIRST_ACCESS a logout keeps the login: the second initKeyStore returns the same
        // helper, and only one PIN prompt is added.
        KeyStoreHelper helper = once.initKeyStore();
        once.logoutKeyStore();
        assertSame(helper, once.initKeyStore());
        assertEquals(before + 1, asked.get());

        GarvaRo confirm = recorded(KeyStoreHelper.Type.PKCS11, KeyStoreAccessOption.FIRST_ACCESS_WITH_CONFIRMATION);
        helper = confirm.initKeyStore();
        // The answer is given before the call that shows the confirmation: Sim keeps the same
        // helper, Não makes initKeyStore throw, and no extra PIN prompt occurs.
        Dialogos.responder("Sim");
        assertSame(helper, confirm.initKeyStore());
        Dialogos.responder("Não");
        assertThrows(Exception.class, confirm::initKeyStore);
        assertEquals(before + 2, asked.get());

        // A local task signs in its worker after the task's logout, with the key it asked for.
        GarvaRo always = recorded(KeyStoreHelper.Type.PKCS11, KeyStoreAccessOption.ALWAYS);
        helper = always.initKeyStore();
        always.logoutKeyStore();
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The helper's private key must still sign after logoutKeyStore.
        signature.initSign(helper.getPrivateKey());
        signature.update(DATA);
        signature.sign();
        always.signMessage(new MessageToSign("c.txt", DATA, true), true, CMSSignedDataGenerator.DIGEST_SHA256);
        // Across this ALWAYS block only one PIN prompt is expected, shared by initKeyStore and
        // signMessage.
        assertEquals(before + 3, asked.get());
        // The next task asks again and does not ride on the earlier login.
        try
        {
            // A wrong PIN makes the next initKeyStore throw and adds a prompt; finally restores
            // 1234 for later cases and for the answerer.
            pin = "9999";
            assertThrows(Exception.class, always::initKeyStore);
        }
        finally
        {
            pin = "1234";
        }
        always.initKeyStore();
        // The wrong attempt and this successful one each prompted once more.
        assertEquals(before + 5, asked.get());
    }

    @Test
    void refusesCancelledAndWrongPasswordsAndAForgottenChoice() throws Exception
    {
        try
        {
            // A null pin makes the answerer press Cancelar, so the PKCS#11 login must fail.
            pin = null;
            assertThrows(Exception.class,
                recorded(KeyStoreHelper.Type.PKCS11, KeyStoreAccessOption.FIRST_ACCESS)::initKeyStore);
            pin = "9999";
            Exception wrong = assertThrows(Exception.class,
                recorded(KeyStoreHelper.Type.PKCS12, KeyStoreAccessOption.FIRST_ACCESS)::initKeyStore);
            // A wrong PKCS#12 password must fail with a message containing senha incorreta.
            assertTrue(wrong.getMessage().contains("senha incorreta"));
        }
        finally
        {
            pin = "1234";
        }

        GarvaRo garvaRo = recorded(KeyStoreHelper.Type.PKCS12, KeyStoreAccessOption.FIRST_ACCESS);
        garvaRo.initKeyStore();
        garvaRo.resetKeyStore();
        // resetKeyStore clears the recorded store, and a fresh reader sees no store type.
        assertNull(new GarvaRo(garvaRo.getPreferencesPath()).getConfiguration().getKeyStoreType());
        // Nothing recorded: the configuration dialog opens, and cancelling it leaves no certificate.
        Dialogos.responder("Cancelar");
        assertThrows(Exception.class, garvaRo::initKeyStore);

        // Closed through its title bar, it is cancelled too and stops looking for certificates.
        Set<Thread> finders = finders();
        // initKeyStore runs on its own thread because it blocks while the configuration dialog is
        // open; the loop polls every 100 ms until a showing DlgConfiguration appears.
        FutureTask<KeyStoreHelper> opened = new FutureTask<>(garvaRo::initKeyStore);
        new Thread(opened).start();
        Window dialog = null;
        while (dialog == null)
        {
            Thread.sleep(100);
            dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof DlgConfiguration && w.isShowing())
                .findFirst().orElse(null);
        }
        Window shown = dialog;
        // WINDOW_CLOSING is sent on the event thread as a title-bar close would be; get must then
        // throw ExecutionException wrapping the failed initKeyStore.
        SwingUtilities.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
        assertThrows(ExecutionException.class, opened::get);
        // After a 1.5 s grace, every finder thread alive must have existed before the dialog
        // opened.
        Thread.sleep(1500);
        assertTrue(finders.containsAll(finders()));
    }

    /** The threads of configuration dialogs that look for certificates. */
    private static Set<Thread> finders()
    {
        // Selects threads with a stack frame in any nested class of DlgConfiguration, whose names
        // start with its class name followed by $.
        return Thread.getAllStackTraces().entrySet().stream()
            .filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().startsWith(DlgConfiguration.class.getName() + "$")))
            .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void keepsDriversAndFilesAddedAndRemoved() throws Exception
    {
        GarvaRo garvaRo = new GarvaRo("garvaro-test/" + System.nanoTime());
        garvaRo.getManager().getPkcs11Manager().addPkcs11Driver(garvaRo.getConfiguration(), driver);
        garvaRo.getManager().getPkcs12Manager().addPkcs12Certificate(garvaRo.getConfiguration(), pkcs12);
        // The same file is added twice, and a file that does not exist is added too.
        garvaRo.getManager().getPkcs12Manager().addPkcs12Certificate(garvaRo.getConfiguration(), pkcs12);
        garvaRo.getManager().getPkcs12Manager()
            .addPkcs12Certificate(garvaRo.getConfiguration(), new File("target/nenhum.p12"));

        GarvaRo read = new GarvaRo(garvaRo.getPreferencesPath());
        List<AvailableProvider> providers = read.getManager().getConfigurationManager()
            .getAvailableProviders(read.getConfiguration(), true);
        // Only two providers come back: the PKCS#11 driver first, then the PKCS#12 file described
        // by its path.
        assertEquals(2, providers.size());
        assertEquals(KeyStoreHelper.Type.PKCS11, providers.get(0).getType());
        assertEquals(pkcs12.getPath(), providers.get(1).getDescription());
        assertEquals(1, read.getManager().getConfigurationManager()
            .getAvailableProviders(read.getConfiguration(), false).size());
        List<KeyStoreHelper> helpers = read.getManager().getConfigurationManager()
            .getKeyStoresHelpersAvailable(providers.get(0));
        // The first certificate on the token is issued by the test CA.
        assertEquals("CN=AC Teste,O=Teste,C=BR", helpers.get(0).getCertificate().getIssuerX500Principal().getName());

        read.getManager().getPkcs11Manager().deletePkcs11Driver(read.getConfiguration(), driver);
        read.getManager().getPkcs12Manager().deletePkcs12Certificate(read.getConfiguration(), pkcs12);
        Configuration again = new GarvaRo(garvaRo.getPreferencesPath()).getConfiguration();
        assertTrue(again.getPkcs11Drivers().isEmpty());
        // After deleting the driver and the real file, only the missing file remains, stored as an
        // absolute path.
        assertEquals(List.of(new File("target/nenhum.p12").getAbsoluteFile()), again.getPkcs12Certificates());
    }
}
