/*
 * Verifies a XAdES signature file and returns its signer details, checking the certificate chain
 * against locally cached CA certificates, a downloaded JKS trust store and the CRLs embedded in
 * the signature itself. verify fills the ROOT_PATH folder with CA certificates, cacerts and each
 * non-delta embedded CRL, and marks the signed element's Id as an XML ID. It then builds a
 * directory cert store over that same folder, so the files must be written before the store is
 * created. The temporary CRL files are deleted once verification ends.
 */
package org.soltador.sender.verifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStore;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.openssl.PEMReader;

import org.apache.commons.io.FileUtils;
import org.soltador.sender.PdfSignerInfo;
import org.soltador.sender.utils.CommonUtils;
import org.soltador.sender.utils.SkfConstants;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xades4j.UnsupportedAlgorithmException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.impl.DefaultMessageDigestProvider;
import xades4j.providers.impl.DefaultTimeStampVerificationProvider;
import xades4j.providers.impl.PKIXCertificateValidationProvider;
import xades4j.utils.DOMHelper;
import xades4j.utils.FileSystemDirectoryCertStore;
import xades4j.verification.SignatureSpecificVerificationOptions;
import xades4j.verification.XadesVerificationProfile;
import xades4j.verification.XadesVerifier;

public class OldVerifier extends IVerifier {
    /**
     * Any verification failure is thrown rather than returned; signer info is read only after
     * xadesVerifier.verify completes without an exception.
     */
    @Override
    public List<PdfSignerInfo> verify(String file) throws Exception {
        createRootDir();//Создает папку для файлов валидации
        downloadCAs();//Скачивает все СА
        downloadCacerts();//Скачивает файл cacerts
        CommonUtils commonUtils = new CommonUtils();
        Document doc = commonUtils.getDocFromIS(new FileInputStream(file));//Получаем Док из ксадес

        //Получаем все нужные CRL список
        List<String> tmpCrls = new ArrayList<String>();
        // Matches the literal prefixed tag name, so CRL values written under another namespace
        // prefix are not found.
        NodeList nodeList = doc.getDocumentElement().getElementsByTagName("xades:EncapsulatedCRLValue");
        for(int i = 0; i < nodeList.getLength(); ++i){
            String pemStr = nodeList.item(i).getTextContent();
            // The loop index names the file, so skipped entries leave gaps: with three CRLs where
            // the second is skipped, the files are SKF_0.crl and SKF_2.crl.
            String path = SkfConstants.ROOT_PATH + getCrlFilePrefix() + i + ".crl";
            if(pemToX509CRL(pemStr).getExtensionValue("2.5.29.27") == null) {//Пропускаем delta CRL
                FileUtils.writeByteArrayToFile(new File(path), pemToX509CRL(pemStr).getEncoded());//Записывает CRL из PEM в файл
                tmpCrls.add(path);//Составляем лист путей файлов CRL
            }
        }

        // Must run before verification so that the signature's same-document references can find
        // the signed element by its Id.
        initNodId(doc);//Добавляет Id аттрибут

        //Валидация подписи Xades
        //Создаем keyStore.
        KeyStore trustAnchors;
        // try-with-resources closes the cacerts stream once the key store is loaded; the file must
        // already be present from downloadCacerts.
        try (FileInputStream fis = new FileInputStream(SkfConstants.ROOT_PATH + "cacerts")) { // Достаем файл cacerts из папки по пути
            {
                trustAnchors = KeyStore.getInstance("JKS", new KalkanProvider());//Тип KeyStore JKS с провайдером Kalkan
                trustAnchors.load(fis ,SkfConstants.CACERT_PASSWORD);//Загружается из файла cacerts
            }
        }

        //Создается хранилище сертификатов и CRL
        FileSystemDirectoryCertStore fileSystemDirectoryCertStore = new FileSystemDirectoryCertStore(SkfConstants.ROOT_PATH, new String[]{"crt", "cer"}, new String[]{"crl"});//Указываем путь к файлам и расширения
        // The directory store is built after the CRL files are written, so it sees them along with
        // the downloaded crt and cer files; the true flag enables revocation checking.
        CertificateValidationProvider cvp = new PKIXCertificateValidationProvider(trustAnchors, true, "KALKAN", new CertStore[]{fileSystemDirectoryCertStore.getStore()});

        // get XmlDsig Signature element
        Element sigElem = (Element) doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        XadesVerificationProfile verificationProfile = new XadesVerificationProfile(cvp);

        // The algorithm URI is ignored: every digest request gets a GOST34311 engine, and an
        // unavailable algorithm is rethrown as UnsupportedAlgorithmException carrying that URI.
        verificationProfile.withDigestEngineProvider(new DefaultMessageDigestProvider(){
            @Override
            public MessageDigest getEngine(String digestAlgorithmURI) throws UnsupportedAlgorithmException
            {
                try{

                    return MessageDigest.getInstance("GOST34311");

                } catch (NoSuchAlgorithmException nsae){
                    throw new UnsupportedAlgorithmException(nsae.getMessage(), digestAlgorithmURI, nsae);
                }
            }
        }) .withTimeStampTokenVerifier(new DefaultTimeStampVerificationProvider(cvp, new DefaultMessageDigestProvider(){
            // Time-stamp tokens are checked with the same validation provider and the same fixed
            // GOST34311 digest as the signature.
            @Override
            public MessageDigest getEngine(String digestAlgorithmURI) throws UnsupportedAlgorithmException
            {
                try{

                    return MessageDigest.getInstance("GOST34311");

                } catch (NoSuchAlgorithmException nsae){
                    throw new UnsupportedAlgorithmException(nsae.getMessage(), digestAlgorithmURI, nsae);
                }
            }
        }));
        // create a verifier
        XadesVerifier xadesVerifier = verificationProfile.newVerifier();
        // verify the signature
        try {
            xadesVerifier.verify(sigElem, new SignatureSpecificVerificationOptions());
            List<PdfSignerInfo> pdfSignerInfoList = new CommonUtils().getSignerInfoList(new File(file));
            return pdfSignerInfoList;//Возвращает инфу о подписе. Если ошибки - не вернет
        } finally {
            // Runs whether verification passed or threw, so this call's CRL files are not left in
            // ROOT_PATH for a later call's store.
            for (String path : tmpCrls) {
                (new File(path)).delete();// Удаляет все временные crl файлы
            }
        }

    }

    /**
     * Public and overridable, so a subclass can change the name prefix of the temporary CRL files.
     */
    public String getCrlFilePrefix() {
        return "SKF_";
    }

    /**
     * Requires at least one element with an Id attribute; the first one in document order is
     * registered as an ID-type attribute, which a DOM parsed without a schema does not do by
     * itself.
     */
    public Element initNodId(Document doc){
        Node nodeWithId;
        nodeWithId = getElementWithId(doc.getDocumentElement());
        String signingId = nodeWithId.getAttributes().getNamedItem("Id").getTextContent();

        Element nodeToSign = (Element)nodeWithId;
        nodeToSign.setAttributeNS(null, "Id", signingId);
        Attr idAttr = nodeToSign.getAttributeNode("Id");
        nodeToSign.setIdAttributeNode(idAttr, true);

        DOMHelper.useIdAsXmlId(nodeToSign);
        return nodeToSign;
    }
    /**
     * Depth-first pre-order search: the element itself wins if it has Id, then each child element
     * subtree in order; returns null when nothing in the subtree has one.
     */
    public Element getElementWithId(Element element){
        if(element.getAttributes().getNamedItem("Id") != null)
            return element;
        for(int i = 0; i < element.getChildNodes().getLength(); ++i){
            Node node = element.getChildNodes().item(i);
            if(node.getNodeType() == Node.ELEMENT_NODE){
                Element child = getElementWithId((Element)node);
                if(child != null)
                    return child;
            }
        }
        return null;
    }

    /**
     * Embedded CRL values hold only base64 text, so PEM header and footer lines are added around
     * it before the Kalkan PEM reader parses it as an X509CRL.
     */
    public X509CRL pemToX509CRL(String pemStr) throws IOException {
        StringBuilder builder = new StringBuilder("-----BEGIN X509 CRL-----\n");
        builder.append(pemStr);
        builder.append("\n-----END X509 CRL-----");
        X509CRL crl = null;
        StringReader reader = new StringReader(builder.toString());
        PEMReader pr = new PEMReader(reader);
        crl = (X509CRL) pr.readObject();
        return crl;
    }

    /**
     * Downloads each CA certificate only when its file is missing or the path is a directory, so
     * existing certificates are reused between calls.
     */
    public void downloadCAs() throws IOException {
        for(String ca : SkfConstants.CA_CERTIFICATE_NAMES){
            String caPath = SkfConstants.ROOT_PATH + ca;
            File f = new File(caPath);
            if(!f.exists() || f.isDirectory()){
                FileUtils.copyURLToFile(new URL("http://root.gov.kz/root_cer/" + ca), new File(caPath));
            }
        }

    }

    /**
     * Unlike the CA certificates, cacerts is downloaded again on every call, overwriting the local
     * copy.
     */
    public void downloadCacerts() throws Exception {
        String caPath = SkfConstants.ROOT_PATH + "cacerts";
        FileUtils.copyURLToFile(new URL("https://cacerts-portal.example/pub/cacerts"), new File(caPath));
    }

    public void createRootDir() {
        File rootDir = new File(SkfConstants.ROOT_PATH);
        if(!rootDir.exists() || !rootDir.isDirectory()){
            rootDir.mkdir();
        }
    }
}
