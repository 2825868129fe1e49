/*
 * Reads XML-DSig-signed documents, picks a verifier for a file and builds a DSS certificate
 * verifier. getSignerInfoList parses the file namespace-aware, and for each ds:Signature decodes
 * the first embedded certificate, reads SigningTime and takes subject fields through getProperty
 * into a PdfSignerInfo. verifySignature chooses OldVerifier when the document holds
 * xades:EncapsulatedCRLValue, NewVerifier otherwise. getCompleteCertificateVerifier downloads a
 * JKS trust store from NewVerifierHelper.TRUSTED_KEYSTORE_URL on each call and adds online OCSP
 * and CRL sources only when asked.
 */
package org.soltador.sender.utils;

import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.soltador.sender.PdfSignerInfo;
import org.soltador.sender.verifiers.IVerifier;
import org.soltador.sender.verifiers.NewVerifier;
import org.soltador.sender.verifiers.NewVerifierHelper;
import org.soltador.sender.verifiers.OldVerifier;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CommonUtils {

    /**
     * Namespace used with getElementsByTagNameNS, which finds nothing unless the parser is
     * namespace-aware.
     */
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    public Document getDocFromIS(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(inputStream);
    }

    // номер документа - имя файла без расширения
    public String getDocumentNumber(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.b.xml" gives "a.b"; ".xml" stays ".xml" because a leading dot is not treated as an
        // extension; a name without a dot is returned whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public List<PdfSignerInfo> getSignerInfoList(File file) throws IOException, ParserConfigurationException, SAXException,
            CertificateException, ParseException, InvalidNameException {
        Document doc;
        try (InputStream in = new FileInputStream(file)) {
            doc = getDocFromIS(in);
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        List<PdfSignerInfo> result = new ArrayList<>();
        // Signatures come back in document order, nested ones included.
        NodeList signatures = doc.getElementsByTagNameNS(DS_NS, "Signature");
        for (int i = 0; i < signatures.getLength(); i++) {
            Element signature = (Element) signatures.item(i);
            // The MIME decoder tolerates the line breaks usual in embedded Base64; item(0) takes
            // the first certificate inside this signature, and a signature without one fails with
            // NullPointerException.
            byte[] encoded = Base64.getMimeDecoder().decode(
                    signature.getElementsByTagNameNS(DS_NS, "X509Certificate").item(0).getTextContent());
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
            // время подписи пишется как xsd:dateTime, берется в том поясе, в котором записано
            String signingTime = signature.getElementsByTagNameNS("*", "SigningTime").item(0).getTextContent().trim();
            String fio = getProperty(certificate, SubjectProperties.CN);
            String patronymic = getProperty(certificate, SubjectProperties.G);
            if (patronymic != null) {
                fio += " " + patronymic;
            }
            result.add(new PdfSignerInfo(fio,
                    getProperty(certificate, SubjectProperties.O),
                    getProperty(certificate, SubjectProperties.L),
                    getProperty(certificate, SubjectProperties.BIN),
                    getProperty(certificate, SubjectProperties.IIN),
                    dateFormat.format(certificate.getNotBefore()),
                    dateFormat.format(certificate.getNotAfter()),
                    dateTimeFormat.format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(signingTime))));
        }
        return result;
    }

    public String getProperty(X509Certificate certificate, SubjectProperties property) throws InvalidNameException {
        // RFC 2253 prints serialNumber and givenName as OIDs; the map names them SERIALNUMBER and
        // G so they can be matched by keyword.
        String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253,
                Map.of("2.5.4.5", "SERIALNUMBER", "2.5.4.42", "G"));
        for (Rdn rdn : new LdapName(subject).getRdns()) {
            String value = rdn.getValue().toString();
            // The type is compared ignoring case, and the value must start with the property's
            // prefix, which is cut off: prefix P and value P123 give 123. LdapName lists RDNs
            // starting from the rightmost one in the string, and the first match wins.
            if (rdn.getType().equalsIgnoreCase(property.getAttribute()) && value.startsWith(property.getPrefix())) {
                return value.substring(property.getPrefix().length());
            }
        }
        return null;
    }

    // документы со встроенными CRL проверяются старым способом
    public List<PdfSignerInfo> verifySignature(File file) throws Exception {
        Document doc;
        try (InputStream in = new FileInputStream(file)) {
            doc = getDocFromIS(in);
        }
        // The element is matched by its literal prefixed name, not by namespace.
        IVerifier verifier = doc.getDocumentElement().getElementsByTagName("xades:EncapsulatedCRLValue").getLength() > 0
                ? new OldVerifier() : new NewVerifier();
        return verifier.verify(file.getAbsolutePath());
    }

    public CommonCertificateVerifier getCompleteCertificateVerifier(boolean online) {
        CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
        // Offline, no OCSP or CRL source is set.
        if (online) {
            certificateVerifier.setOcspSource(new OnlineOCSPSource());
            certificateVerifier.setCrlSource(new OnlineCRLSource());
        }
        CommonTrustedCertificateSource trustedSource = new CommonTrustedCertificateSource();
        // Each call fetches the keystore again and imports all of its certificates as trusted
        // anchors, opened as JKS with password changeit.
        trustedSource.importAsTrusted(new KeyStoreCertificateSource(new ByteArrayInputStream(
                new CommonsDataLoader().get(NewVerifierHelper.TRUSTED_KEYSTORE_URL)), "JKS", "changeit"));
        certificateVerifier.setTrustedCertSources(trustedSource);
        return certificateVerifier;
    }
}
