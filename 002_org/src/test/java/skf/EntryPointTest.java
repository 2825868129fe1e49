/*
 * Each test runs the program in a separate JVM, usually with this class as the main class, so this
 * class's main answers message dialogs before calling EntryPoint. The parent then checks the exit
 * code, the printed dialog text, the log under the child's SKF folder and the PDF the child
 * produced. Before all tests, one helper JVM builds the PKI into a shared temporary folder. A
 * second helper JVM is then left running as the server until the class ends. Every child gets its
 * own temporary home as user.home, working directory and XDG folders, plus the shared hosts file
 * and trust store.
 */
package skf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the program as its users do, in its own JVM, against the test PKI and certificate server of
 * stubs/ (generated and started here; the server takes ports 80 and 443 of this machine).
 */
class EntryPointTest {

    /**
     * The document most tests sign or verify, found under docs/ of the shared PKI folder.
     */
    private static final String DOC = "Ост-19-10-0156960.xml";

    /**
     * Static, so JUnit creates it once for the whole class, before startPki; every test reads its
     * docs, hosts file and trust store.
     */
    @TempDir
    static Path pki;
    /**
     * Started in startPki and destroyed in stopPki; no test touches it directly.
     */
    private static Process server;

    /**
     * The exit code and the child's stdout and stderr merged, decoded as UTF-8.
     */
    record Run(int code, String output) {
    }

    /** The program's JVM: prints and confirms every message dialog, then runs EntryPoint. */
    public static void main(String[] args) {
        // Polls the open windows every 200 ms for as long as the JVM runs.
        Thread answerer = new Thread(() -> {
            Set<JOptionPane> answered = new HashSet<>();
            while (true) {
                for (Window window : Window.getWindows()) {
                    // Only plain message dialogs count: a first content component that is a
                    // JOptionPane with no custom options. The answered set keeps a pane that is
                    // still showing on the next poll from being printed twice.
                    if (window.isShowing() && window instanceof JDialog dialog && dialog.getContentPane().getComponentCount() > 0
                            && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane
                            && pane.getOptions() == null && answered.add(pane)) {
                        // Prints "title: message", the form the tests search for, e.g. "Ошибка:
                        // Возникла ошибка: \n" followed by the error text.
                        System.out.println(dialog.getTitle() + ": " + pane.getMessage());
                        // Setting the value on the event thread ends the dialog's modal wait as if
                        // OK were pressed.
                        SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so the poller alone never keeps the JVM running after EntryPoint is
        // done.
        answerer.setDaemon(true);
        answerer.start();
        EntryPoint.main(args);
    }

    @BeforeAll
    static void startPki() throws Exception {
        // PKI generation must exit with 0 before the server is started against the same folder.
        assertEquals(0, run(pki, "substituto.skf.TestPki", pki.toString()).code());
        // The server's output goes to a file, and its first line, at most about 20 seconds away,
        // must begin with "CertServer" before any test runs.
        server = command(pki, "substituto.skf.CertServer", pki.toString()).redirectOutput(pki.resolve("server.log").toFile()).start();
        String started = waitForLine(pki.resolve("server.log"));
        assertTrue(started.startsWith("CertServer"), started);
    }

    @AfterAll
    static void stopPki() {
        server.destroy();
    }

    @Test
    void appendsSignaturePage(@TempDir Path home) throws Exception {
        // The first line of opened.log, the file named by SKF_OPENED_LOG, must be the path of the
        // signed result.
        assertEquals(0, run(home, "skf.EntryPointTest", pki.resolve("docs/" + DOC).toString()).code());
        assertSignaturePage(waitForLine(home.resolve("opened.log")), "doc_number=");
        // The font is expected in the child's home, which is also its working directory.
        assertTrue(Files.size(home.resolve("~times.ttf")) > 0);
    }

    @Test
    void showsSigners(@TempDir Path home) throws Exception {
        Run run = run(home, "skf.EntryPointTest", "/v", pki.resolve("docs/" + DOC).toString());
        assertEquals(0, run.code(), run.output());
        // The dotted labels and blank lines must match the dialog text exactly.
        assertTrue(run.output().contains("Информация: Подпись действительна.\n\nПодпись №1:\nФ.И.О..........: ИВАНОВ ИВАН ИВАНОВИЧ"), run.output());
        assertTrue(run.output().contains("БИН............: 123456789021\nИИН............: 123456789012"), run.output());
    }

    @Test
    void verifiesWithEmbeddedCrls(@TempDir Path home) throws Exception {
        Run run = run(home, "skf.EntryPointTest", "/v", pki.resolve("docs/Ост-19-10-0156961.xml").toString());
        assertEquals(0, run.code(), run.output());
        assertTrue(run.output().contains("Информация: Подпись действительна."), run.output());
    }

    /**
     * Each row gives a flag, a file under docs/ and a message expected both in the printed dialog
     * and in the log. The last row pairs an unknown flag with an existing document.
     */
    @ParameterizedTest
    @CsvSource({"/v, tampered.xml, Хеш документа не совпадает", "/v, untrusted.xml, Используйте сертификат НУЦ РК",
            "/v, revoked-ocsp.xml, Сертификат отозван", "/v, other-ocsp.xml, Ответ OCSP выдан не на сертификат подписи",
            "/v, stale-ocsp.xml, Ответ OCSP не действовал на момент подписания",
            "/v, revoked-crl.xml, Подпись имеет ошибки",
            "/v, missing.xml, Файл не найден", "/x, " + DOC + ", Не верный параметр: /x"})
    void errorsEndInDialogLogAndExit(String flag, String file, String message, @TempDir Path home) throws Exception {
        Run run = run(home, "skf.EntryPointTest", flag, pki.resolve("docs/" + file).toString());
        assertEquals(255, run.code(), run.output());
        assertTrue(run.output().contains("Ошибка: Возникла ошибка: \n") && run.output().contains(message), run.output());
        // Files.list fails if SKF is missing, and get() fails if no SignLog_ file exists, so
        // either case fails the test.
        try (Stream<Path> logs = Files.list(home.resolve("SKF"))) {
            String log = Files.readString(logs.filter(p -> p.getFileName().toString().startsWith("SignLog_")).findFirst().get());
            assertTrue(log.contains(message), log);
        }
    }

    @Test
    void errorWithoutLogFileStillEndsInDialogAndExit(@TempDir Path home) throws Exception {
        // A plain file at SKF keeps the log folder from being created; only the dialog text and
        // the exit code are checked.
        Files.writeString(home.resolve("SKF"), ""); // a file where the log folder should be
        Run run = run(home, "skf.EntryPointTest", "/v", pki.resolve("docs/missing.xml").toString());
        assertEquals(255, run.code(), run.output());
        assertTrue(run.output().contains("Ошибка: Возникла ошибка: \nФайл не найден"), run.output());
    }

    @Test
    void developerRunOpensPage(@TempDir Path home) throws Exception {
        // Where the separator is /, this creates one file in the home whose name contains the
        // backslashes. The program is then run with no arguments from that home.
        Files.copy(pki.resolve("docs/" + DOC), home.resolve("C:\\Users\\user\\Desktop\\" + DOC));
        Files.createDirectories(home.resolve("applications"));
        // Both XDG folders point at the home, so this desktop entry and the default list below are
        // what an XDG opener finds; the "viewer" only appends its file argument to viewed.log.
        Files.writeString(home.resolve("applications/viewer.desktop"), "[Desktop Entry]\nType=Application\nName=Viewer\n"
                + "MimeType=application/pdf;\nExec=sh -c 'echo \"$1\" >> " + home.resolve("viewed.log") + "' sh %f\n");
        Files.writeString(home.resolve("applications/mimeapps.list"), "[Default Applications]\napplication/pdf=viewer.desktop\n");
        assertEquals(0, run(home, "org.soltador.sender.SignInfoPageAppender").code());
        // This run's page carries the download link where the signing run's page carries
        // doc_number=.
        assertSignaturePage(waitForLine(home.resolve("viewed.log")), "skproject/download.html");
    }

    private static void assertSignaturePage(String pdf, String link) throws Exception {
        PdfReader reader = new PdfReader(pdf);
        // Exactly two pages; the text of the second must hold the link, the signer's name and
        // 123456789021.
        assertEquals(2, reader.getNumberOfPages());
        String page = PdfTextExtractor.getTextFromPage(reader, 2);
        assertTrue(page.contains(link) && page.contains("ИВАНОВ ИВАН") && page.contains("123456789021"), page);
    }

    private static String waitForLine(Path file) throws Exception {
        // Up to 100 polls of 200 ms, about 20 seconds, then an AssertionError naming the file.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file) && Files.size(file) > 0) {
                return Files.readAllLines(file).get(0);
            }
            Thread.sleep(200);
        }
        throw new AssertionError("nothing in " + file);
    }

    private static Run run(Path home, String mainClass, String... args) throws Exception {
        Process process = command(home, mainClass, args).start();
        // Reading the output to its end before waitFor keeps a child that fills the pipe from
        // blocking forever.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    private static ProcessBuilder command(Path home, String mainClass, String... args) {
        // Uses the same java binary, the Surefire test class path when there is one (else the
        // current one), user.home set to the test's home, and jdk.net.hosts.file so host names
        // resolve through the PKI's hosts file.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + home, "-Djdk.net.hosts.file=" + pki.resolve("hosts"),
                "-Djavax.net.ssl.trustStore=" + pki.resolve("tls/truststore.jks"), "-Djavax.net.ssl.trustStorePassword=changeit",
                mainClass));
        command.addAll(Arrays.asList(args));
        // Merging stderr puts stack traces into Run.output, which the assertions print on failure.
        ProcessBuilder builder = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true);
        // stubs/bin, resolved against the parent's working directory, goes ahead of PATH so its
        // commands shadow same-named system ones.
        builder.environment().put("PATH", Paths.get("stubs/bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("SKF_OPENED_LOG", home.resolve("opened.log").toString());
        builder.environment().put("XDG_DATA_HOME", home.toString());
        builder.environment().put("XDG_CONFIG_HOME", home.toString());
        return builder;
    }
}
