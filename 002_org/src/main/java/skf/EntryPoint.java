/*
 * Command-line entry that either appends a signature-information page to a signed file and opens
 * the result in Windows Explorer, or, with the /v flag, verifies the signature and reports the
 * result in a dialog. During verification a loading dialog runs on a separate thread and is closed
 * afterwards by finding it among the open windows by its title. Each path ends in System.exit(0),
 * which also ends the loader thread.
 */
package skf;

import com.itextpdf.text.DocumentException;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.soltador.sender.PdfSignerInfo;
import org.soltador.sender.SignInfoPageAppender;
import org.soltador.sender.utils.CommonUtils;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import skf.utils.ExceptionProcessor;
import skf.xades.MyXadesSigner;

public class EntryPoint {
    /**
     * Set by showLoaderWindow; closeLoaderWindow does not use these fields and finds the dialog by
     * its title instead.
     */
    Thread loaderThread;
    LoadingWindowShower loadingWindowShower;

    //нужно передать в параметре путь к файлу
    public static void main(String[] args) {
        EntryPoint entryPoint = new EntryPoint();
        entryPoint.processFile(args);
    }

    /**
     * Only one or two arguments are handled; any other count falls through the switch to the final
     * exit without output.
     */
    private void processFile(String[] args) {
        switch (args.length) {
            case 1: {
                try {
                    String filePath = args[0];
                    // The path returned by addPage is quoted and handed to explorer through
                    // cmd.exe, so this branch depends on Windows.
                    ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/C",
                            "explorer \"" + new SignInfoPageAppender().addPage(new File(filePath), "document",
                            null) + "\"");
                    processBuilder.start();
                } catch (ParserConfigurationException | SAXException e) {
                    ExceptionProcessor.catchIt("Файл не является подписанным электронным документом", e, EntryPoint.class);
                } catch (IOException e) {
                    ExceptionProcessor.catchIt("Ошибка чтения файла", e, EntryPoint.class);
                } catch (CertificateException e) {
                    ExceptionProcessor.catchIt("Ошибка сертификата", e, EntryPoint.class);
                } catch (ParseException e) {
                    ExceptionProcessor.catchIt("Не верный формат", e, EntryPoint.class);
                } catch (DocumentException e) {
                    ExceptionProcessor.catchIt("Не верный документ", e, EntryPoint.class);
                } catch (InvalidNameException e) {
                    ExceptionProcessor.catchIt("Ошибка чтения подписи", e, EntryPoint.class);
                } finally {
                    // Runs after success or after any caught error, so the process ends here.
                    System.exit(0);
                }
                break;
            }
            // The flag comes first, then the path, e.g. /v C:\doc.xml; the loader is shown before
            // either argument is checked.
            case 2: {//параметр /v (проверка подписи)
                try {
                    showLoaderWindow();
                    String filePath = args[1];
                    String flag = args[0];
                    File signedFile = new File(filePath);
                    if (!signedFile.exists() || signedFile.isDirectory()) {
                        ExceptionProcessor.catchIt("Файл не найден: " + filePath, new FileNotFoundException(), EntryPoint.class);
                    }
                    if (!"/v".equals(flag)) {
                        ExceptionProcessor.catchIt("Не верный параметр: " + flag, new RuntimeException(), EntryPoint.class);
                    }
                    try {
                        CommonUtils commonUtils = new CommonUtils();
                        // A SAXParseException means the file could not be parsed as XML; any other
                        // failure is reported as a signature with errors.
                        List<PdfSignerInfo> pdfSignerInfoList = commonUtils.verifySignature(signedFile);
                        // The result dialog is modal and shown before the finally below runs, so
                        // the loading dialog stays open until the user dismisses this one.
                        JOptionPane.showMessageDialog(null, "Подпись действительна.\n\n" +
                                new MyXadesSigner().getFormattedSignerInfo(pdfSignerInfoList), "Информация", JOptionPane.INFORMATION_MESSAGE);
                    } catch (SAXParseException e) {
                        ExceptionProcessor.catchIt("Файл не является подписанным электронным документом", e, EntryPoint.class);
                    } catch (Exception e) {
                        ExceptionProcessor.catchIt("Подпись имеет ошибки.", e, EntryPoint.class);
                    } finally {
                        closeLoaderWindow();
                    }
                } catch (Exception e) {
                    ExceptionProcessor.catchIt("Ошибка при валидации.", e, EntryPoint.class);
                } finally {
                    System.exit(0);
                }
                break;
            }
        }
        System.exit(0);
    }

    private void showLoaderWindow() {
        loadingWindowShower = new LoadingWindowShower();
        loaderThread = new Thread(loadingWindowShower);
        loaderThread.start();
    }

    /**
     * Matches JDialogs by the title set in LoadingWindowShower, ignoring case, and disposes each
     * match, which lets the loader thread's blocking dialog call return.
     */
    private void closeLoaderWindow() {
        Window[] wList = Window.getWindows();
        for (Window w : wList) {
            if (w instanceof JDialog) {
                JDialog dialog = (JDialog) w;
                if ("Загрузка".equalsIgnoreCase(dialog.getTitle())) {
                    dialog.dispose();
                }
            }
        }
    }
}
