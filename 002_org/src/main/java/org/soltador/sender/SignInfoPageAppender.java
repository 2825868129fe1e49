/*
 * Adds one page to a PDF that is embedded as base64 in a signed XML file. The page holds a QR code
 * of a document link, three fixed text items (the second shows the link), and a table giving each
 * signer's date, name and BIN. addPage drives the flow: initFontPath copies the bundled font so
 * that getMyFont can load it by path, and writeXadesContentToFile decodes the embedded PDF into a
 * temp file. A PdfStamper then inserts the new page after the last page and fills it through a
 * ColumnText. The caller owns the returned temp PDF, and the decoded input file is deleted.
 */
package org.soltador.sender;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.ListItem;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.xml.parsers.ParserConfigurationException;

import org.soltador.sender.utils.CommonUtils;
import org.soltador.sender.verifiers.NewVerifierHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SignInfoPageAppender {

    /**
     * Set by initFontPath and read by getMyFont, so initFontPath must run before any font is
     * built.
     */
    private String fontPath;

    /**
     * Verifies a fixed local signed file, builds the page with an explicit link, and opens the
     * result in the desktop's default application.
     */
    public static void main(String[] args) throws Exception {
        File signedFile = new File("C:\\Users\\user\\Desktop\\Ост-19-10-0156960.xml");
        new NewVerifierHelper().verify(signedFile.getAbsolutePath(), false);
        SignInfoPageAppender signInfoPageAppender = new SignInfoPageAppender();
        Desktop.getDesktop().open(signInfoPageAppender.addPage(signedFile, "document",
                new URI("https://portal.example/skproject/download.html")));
    }

    /**
     * Throws on any failure while parsing, decoding or stamping, and the decoded temp input is
     * deleted in every case.
     */
    public File addPage(File signedFile, String entityName, URI uriToDoc) throws IOException, DocumentException, ParserConfigurationException, SAXException, CertificateException, ParseException, InvalidNameException {

        initFontPath();
        CommonUtils utils = new CommonUtils();

        String docNumber = utils.getDocumentNumber(signedFile);
        String docUrl = null;

        // With no URI given, the link is built from the entity name and the document number, each
        // URL-encoded as UTF-8; otherwise the URI is used unchanged.
        if (uriToDoc == null) {
            docUrl = "https://portal.example/skproject/download.html?et=" + URLEncoder.encode(entityName, "UTF-8") + "&doc_number=" + URLEncoder.encode(docNumber, "UTF-8") + "&object=signed";
        } else {
            docUrl = uriToDoc.toString();
        }

        // The decoded PDF is read from this temp file, while outFile is a second temp file that
        // outlives this method.
        File inFile = writeXadesContentToFile(signedFile.getAbsoluteFile());
        File outFile = File.createTempFile("out", "Doc.pdf");

        List<String> lst = new ArrayList<>();
        lst.add("Осы құжат «Электрондық құжат және электрондық цифрлық қолтаңба туралы» Қазақстан Республикасының 2003 жылғы 7 қаңтардағы N 370-II Заңы 7 бабының 1 тармағына сәйкес қағаз тасығыштағы құжатпен бірдей.");
        lst.add("Ссылка на электронный документ:\r\n" + docUrl);
        lst.add("Подписавшие:");


        try (FileInputStream inputStream = new FileInputStream(inFile);
             FileOutputStream outputStream = new FileOutputStream(outFile);) {

            PdfReader reader = new PdfReader(inputStream);
            PdfStamper stamper = new PdfStamper(reader, outputStream);

            try {
                // The page goes after the current last page, so for a 3-page input it becomes page
                // 4, sized like page 1.
                int pageNumber = reader.getNumberOfPages() + 1;
                stamper.insertPage(pageNumber, reader.getPageSize(1));
                BarcodeQRCode barcodeQRCode = new BarcodeQRCode(docUrl, 500, 500, null);
                Image codeQrImage = barcodeQRCode.getImage();
                codeQrImage.scaleAbsolute(100, 100);
                // Over-content draws on top of the new page, whose coordinates run from its
                // bottom-left corner.
                PdfContentByte cb = stamper.getOverContent(pageNumber);
                codeQrImage.scalePercent(24.0f);
                // The code sits at x 20, to the left of the text column, which starts at x 150.
                codeQrImage.setAbsolutePosition(20.0f, 700.0f);
                cb.addImage(codeQrImage);

                com.itextpdf.text.List list = new com.itextpdf.text.List(false);
                for (String strItem : lst) {
                    // getMyFont loads the font from fontPath again on every call.
                    ListItem item = new ListItem(new MyParagraph(strItem, getMyFont(Font.NORMAL)));
                    item.setAlignment(Element.ALIGN_JUSTIFIED);
                    list.add(item);
                }

                ColumnText ct = new ColumnText(cb);
                // The arguments are lower-left x, lower-left y, upper-right x and upper-right y,
                // so the column is 400 points wide and fills from y 820 down to y 50.
                ct.setSimpleColumn(150, 820, 550, 50);
                ct.addElement(list);

                PdfPTable table = new PdfPTable(3);
                // The widths are relative, so the date and name columns each get 200/550 of the
                // table width and the BIN column gets 150/550.
                table.setWidths(new float[]{200, 200, 150});

                PdfPCell cell1 = new PdfPCell();
                cell1.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell1.addElement(new MyParagraph("Дата и время", getMyFont(Font.BOLD)));
                table.addCell(cell1);

                PdfPCell cell2 = new PdfPCell();
                cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell2.addElement(new MyParagraph("ФИО", getMyFont(Font.BOLD)));
                table.addCell(cell2);

                PdfPCell cell3 = new PdfPCell();
                cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell3.addElement(new MyParagraph("БИН", getMyFont(Font.BOLD)));
                table.addCell(cell3);

                // Marks the three bold cells above as the header row.
                table.setHeaderRows(1);

                // Each signer adds exactly three cells, which fill one row in the same order as
                // the header.
                for (PdfSignerInfo signerInfo : utils.getSignerInfoList(signedFile)) {
                    table.addCell(new MyParagraph(signerInfo.getSignDateStr(), getMyFont(Font.NORMAL)));
                    table.addCell(new MyParagraph(signerInfo.getSignerFIO(), getMyFont(Font.NORMAL)));
                    table.addCell(new MyParagraph(signerInfo.getBin(), getMyFont(Font.NORMAL)));
                }
                ct.addElement(table);
                // Lays out the list and then the table in a single pass; any content that does not
                // fit above y 50 is not written.
                ct.go();

            } finally {
                // Closing the stamper before the reader writes the output PDF. The temp input is
                // deleted even when stamping fails.
                stamper.close();
                reader.close();
                inFile.delete();
            }
        }

        return outFile;
    }

    /**
     * Takes the first element named binary anywhere under the root, decodes its text and writes
     * the bytes to a new temp file. If there is no such element, item(0) is null and the call
     * throws NullPointerException.
     */
    public File writeXadesContentToFile(File file) throws IOException, ParserConfigurationException, SAXException {

        Document document = null;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            CommonUtils utils = new CommonUtils();
            document = utils.getDocFromIS(fileInputStream);

            Node binaryNode = document.getDocumentElement().getElementsByTagName("binary").item(0);
            String base64String = binaryNode.getTextContent();
            String ext = "pdf";
            // The .pdf suffix is applied whatever the decoded bytes contain.
            File strippedFile = File.createTempFile("fromXades", "." + ext);

            // The MIME decoder skips line breaks and any other characters outside the base64
            // alphabet, so wrapped base64 text decodes.
            byte[] decoded = Base64.getMimeDecoder().decode(base64String);

            try (FileOutputStream fout = new FileOutputStream(strippedFile)) {
                fout.write(decoded, 0, decoded.length);
            }
            return strippedFile;
        }
    }

    private Font getMyFont(int fontWeight) throws IOException, DocumentException {
        // Identity-H encoding with embedding lets Cyrillic and Kazakh text render from this one
        // TrueType font.
        BaseFont unicode = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        return new Font(unicode, 12.0f, fontWeight);
    }

    // Copies the bundled font to the user's home directory so iText can load it by path
    private void initFontPath() throws IOException {
        // The bundled font is read fully into memory, even when the copy already exists.
        try (BufferedInputStream bi = new BufferedInputStream(getClass().getResourceAsStream("/times/times.ttf"))) {
            byte b[] = bi.readAllBytes();
            File fontFile = new File(System.getProperty("user.home"), "~times.ttf");
            // An existing copy is reused as it is and is not compared with the bundled bytes.
            if (!fontFile.exists()) {
                try (FileOutputStream fontOut = new FileOutputStream(fontFile)) {
                    fontOut.write(b);
                }
                Path fontFilePath = Paths.get(fontFile.toURI());
                // The dos attributes are set only where the file system keeps them.
                if (Files.getFileStore(fontFilePath).supportsFileAttributeView(DosFileAttributeView.class)) {
                    // Clears the hidden and read-only flags so the copy stays visible and
                    // writable.
                    Files.setAttribute(fontFilePath, "dos:hidden", false);
                    Files.setAttribute(fontFilePath, "dos:readonly", false);
                }
            }
            // The path is set on every call, including when the file was already there.
            fontPath = fontFile.getAbsolutePath();

        }
    }
}
