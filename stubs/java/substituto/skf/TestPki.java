/*
 * Generates a test certificate hierarchy and writes it, with files derived from it, under the
 * folder named by the first argument. main stores that folder in the static out, which every file
 * helper resolves against, so it must be set before any write. Keys come from RSA generators
 * seeded per name, and certificates from fixed dates and serials; the kind of certificate chooses
 * its extensions. main then writes trust stores, CA certificate files, a PKCS12 TLS key store, a
 * hosts file and signed XML documents, some of them carrying encapsulated CRLs or OCSP answers as
 * unsigned properties. The tampered document reuses the valid document's object with its binary
 * text replaced, so it has to be saved after the valid one.
 */
package substituto.skf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.soltador.sender.utils.SkfConstants;
import org.w3c.dom.Element;

import xades4j.UnsupportedAlgorithmException;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesSigningProfile;
import xades4j.properties.DataObjectFormatProperty;
import xades4j.providers.impl.DefaultAlgorithmsProviderEx;
import xades4j.providers.impl.DirectKeyingDataProvider;

/**
 * Stands in for the national certification authority, its certificate servers' content and the
 * portal's signed documents: writes into the folder given as argument a test PKI (root and issuing CA,
 * signers with Kazakh-style subjects, an untrusted CA), the files {@link CertServer} serves (trust
 * stores, CA certificates), its TLS key, the JVM hosts file, and in docs/ signed XML documents that
 * carry a PDF in their binary element: XAdES-BES with SHA-256, XAdES with GOST 34.311 digests and
 * embedded CRLs, and the failing cases (tampered, untrusted CA, revoked by OCSP answer and by CRL, an OCSP
 * answer about another certificate, an OCSP answer out of date when the document was signed).
 */
public class TestPki {

    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
    private static final Date FROM = Date.from(Instant.parse("2024-01-01T00:00:00Z"));
    private static final Date UNTIL = Date.from(Instant.parse("2044-01-01T00:00:00Z"));
    private static final Date REVOKED_AT = Date.from(Instant.parse("2024-06-01T00:00:00Z"));
    private static final String[] NAMES = {"portal.keystore.example", "cacerts-portal.example", "root.gov.kz", "localhost"};

    private static Path out;

    public static void main(String[] args) throws Exception {
        out = Paths.get(args[0]);
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        Security.addProvider(new KalkanProvider());
        KeyPair rootKeys = keys("root"), caKeys = keys("ca"), otherKeys = keys("other");
        X509Certificate root = cert("CN=Test Root CA,O=Test PKI,C=KZ", rootKeys, null, null, 1, true);
        X509Certificate ca = cert("CN=Test Issuing CA,O=Test PKI,C=KZ", caKeys, root, rootKeys.getPrivate(), 2, true);
        X509Certificate other = cert("CN=Other CA,O=Other PKI,C=KZ", otherKeys, null, null, 3, true);
        KeyPair signerKeys = keys("signer"), revokedKeys = keys("revoked"), strangerKeys = keys("stranger");
        X509Certificate signer = cert(subject("ИВАНОВ ИВАН", "ИВАНОВИЧ", "123456789012", "ТОО \"Тест\"", "123456789021", "АСТАНА"),
                signerKeys, ca, caKeys.getPrivate(), 1001, false);
        X509Certificate revoked = cert(subject("ПЕТРОВ ПЕТР", "ПЕТРОВИЧ", "210987654321", "АО \"Проба\"", "120987654321", "АЛМАТЫ"),
                revokedKeys, ca, caKeys.getPrivate(), 1002, false);
        X509Certificate stranger = cert(subject("СИДОРОВ СИДОР", "СИДОРОВИЧ", "111111111111", "ТОО \"Чужой\"", "222222222222", "ШЫМКЕНТ"),
                strangerKeys, other, otherKeys.getPrivate(), 1003, false);

        // what the certificate servers hand out: the trust store under both names (NewVerifierHelper opens
        // its copy with "changeit", OldVerifier with SkfConstants.CACERT_PASSWORD) and the CA certificates
        trustStore("www/portal.keystore.example/pub/cacerts", "changeit".toCharArray(), root, ca);
        trustStore("www/cacerts-portal.example/pub/cacerts", SkfConstants.CACERT_PASSWORD, root, ca);
        X509Certificate[] caFiles = {root, ca}; // in the order of SkfConstants' names: root, then issuing CA
        for (int i = 0; i < SkfConstants.CA_CERTIFICATE_NAMES.length; i++) {
            write("www/root.gov.kz/root_cer/" + SkfConstants.CA_CERTIFICATE_NAMES[i], caFiles[i % 2].getEncoded());
        }

        // TLS for the https names, and the hosts file that points every name at this machine
        KeyPair tlsKeys = keys("tls");
        X509Certificate tls = cert("CN=localhost", tlsKeys, null, null, 4, false);
        KeyStore server = KeyStore.getInstance("PKCS12");
        server.load(null, null);
        server.setKeyEntry("tls", tlsKeys.getPrivate(), "changeit".toCharArray(), new X509Certificate[]{tls});
        save(server, "tls/server.p12", "changeit".toCharArray());
        trustStore("tls/truststore.jks", "changeit".toCharArray(), tls);
        StringBuilder hosts = new StringBuilder();
        for (String name : NAMES) {
            hosts.append("127.0.0.1 ").append(name).append('\n');
        }
        write("hosts", hosts.toString().getBytes(StandardCharsets.US_ASCII));

        byte[] rootCrl = crl(root, rootKeys.getPrivate(), null), caCrl = crl(ca, caKeys.getPrivate(), revoked);
        byte[] pdf = pdf("Test document"), otherPdf = pdf("Changed document");
        String sha256 = "http://www.w3.org/2001/04/xmlenc#sha256";
        org.w3c.dom.Document valid = revocationValues(sign(pdf, signer, signerKeys, sha256), "OCSP",
                ocsp(ca, caKeys.getPrivate(), signer, CertificateStatus.GOOD));
        save(valid, "docs/Ост-19-10-0156960.xml");
        save(revocationValues(sign(pdf, signer, signerKeys, KalkanProvider.GOST34311_URI), "CRL", caCrl, rootCrl), "docs/Ост-19-10-0156961.xml");
        valid.getElementsByTagName("binary").item(0).setTextContent(Base64.getEncoder().encodeToString(otherPdf));
        save(valid, "docs/tampered.xml");
        save(sign(pdf, stranger, strangerKeys, sha256), "docs/untrusted.xml");
        save(revocationValues(sign(pdf, revoked, revokedKeys, sha256), "OCSP", ocsp(ca, caKeys.getPrivate(), revoked,
                new RevokedStatus(REVOKED_AT, CRLReason.keyCompromise))), "docs/revoked-ocsp.xml");
        save(revocationValues(sign(pdf, revoked, revokedKeys, sha256), "OCSP", ocsp(ca, caKeys.getPrivate(), signer,
                CertificateStatus.GOOD)), "docs/other-ocsp.xml");
        // a good answer given before the certificate was revoked, and already out of date when the document was signed
        save(revocationValues(sign(pdf, revoked, revokedKeys, sha256), "OCSP", ocsp(ca, caKeys.getPrivate(), revoked,
                CertificateStatus.GOOD, Date.from(REVOKED_AT.toInstant().minus(31, ChronoUnit.DAYS)))), "docs/stale-ocsp.xml");
        save(revocationValues(sign(pdf, revoked, revokedKeys, KalkanProvider.GOST34311_URI), "CRL", caCrl, rootCrl), "docs/revoked-crl.xml");
    }

    // Keys come from fixed seeds (and certificates from fixed dates and serials), so a new run gives the same CA
    // certificates as the files an earlier run left in the program's folder (not fetched again) and the same TLS
    // key as a CertServer still running.
    private static KeyPair keys(String seed) throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        return generator.generateKeyPair();
    }

    private static String subject(String cn, String g, String iin, String o, String bin, String l) {
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "KZ").addRDN(BCStyle.L, l).addRDN(BCStyle.O, o)
                .addRDN(BCStyle.OU, "BIN" + bin).addRDN(BCStyle.SERIALNUMBER, "IIN" + iin).addRDN(BCStyle.GIVENNAME, g)
                .addRDN(BCStyle.CN, cn).build().toString();
    }

    private static X509Certificate cert(String dn, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey, long serial,
            boolean isCa) throws Exception {
        X500Name name = new X500Name(BCStyle.INSTANCE, dn);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(serial), FROM, UNTIL, name, keys.getPublic());
        if (isCa) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else if (issuer != null) {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        } else {
            GeneralName[] names = new GeneralName[NAMES.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = new GeneralName(GeneralName.dNSName, NAMES[i]);
            }
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        PrivateKey signingKey = issuerKey == null ? keys.getPrivate() : issuerKey;
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signingKey)));
    }

    private static byte[] crl(X509Certificate issuer, PrivateKey key, X509Certificate revoked) throws Exception {
        Instant now = Instant.now();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer).getSubject(),
                Date.from(now.minus(1, ChronoUnit.DAYS)));
        builder.setNextUpdate(Date.from(now.plus(365, ChronoUnit.DAYS)));
        if (revoked != null) {
            builder.addCRLEntry(revoked.getSerialNumber(), REVOKED_AT, CRLReason.keyCompromise);
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
    }

    private static byte[] ocsp(X509Certificate issuer, PrivateKey key, X509Certificate cert, CertificateStatus status) throws Exception {
        return ocsp(issuer, key, cert, status, null);
    }

    /** An OCSP answer; given a date, it is the answer of that day, valid for one day. */
    private static byte[] ocsp(X509Certificate issuer, PrivateKey key, X509Certificate cert, CertificateStatus status, Date day)
            throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        JcaBasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(issuer.getPublicKey(), digests.get(CertificateID.HASH_SHA1));
        CertificateID id = new JcaCertificateID(digests.get(CertificateID.HASH_SHA1), issuer, cert.getSerialNumber());
        if (day == null) {
            builder.addResponse(id, status);
        } else {
            builder.addResponse(id, status, day, Date.from(day.toInstant().plus(1, ChronoUnit.DAYS)));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(key), new X509CertificateHolder[]{new JcaX509CertificateHolder(issuer)}, day == null ? new Date() : day))
                .getEncoded();
    }

    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, bytes);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return bytes.toByteArray();
    }

    /** The document: the PDF in base64 in a binary element under an element with an Id, which the signature references. */
    private static org.w3c.dom.Document sign(byte[] pdf, X509Certificate cert, KeyPair keys, String digestUri) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        org.w3c.dom.Document doc = factory.newDocumentBuilder().newDocument();
        Element root = (Element) doc.appendChild(doc.createElement("document"));
        Element data = (Element) root.appendChild(doc.createElement("data"));
        data.setAttribute("Id", "data");
        data.setIdAttribute("Id", true);
        data.appendChild(doc.createElement("binary")).setTextContent(Base64.getEncoder().encodeToString(pdf));
        XadesSigningProfile profile = new XadesBesSigningProfile(new DirectKeyingDataProvider(cert, keys.getPrivate()));
        profile.withAlgorithmsProviderEx(new DefaultAlgorithmsProviderEx() {
            @Override
            public String getDigestAlgorithmForDataObjsReferences() {
                return digestUri;
            }

            @Override
            public String getDigestAlgorithmForReferenceProperties() {
                return digestUri;
            }
        }).withDigestEngineProvider(uri -> {
            try {
                return MessageDigest.getInstance(uri.equals(KalkanProvider.GOST34311_URI) ? "GOST34311" : "SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new UnsupportedAlgorithmException(e.getMessage(), uri, e);
            }
        });
        profile.newSigner().sign(new SignedDataObjects(new DataObjectReference("#data")
                .withTransform(new ExclusiveCanonicalXMLWithoutComments())
                .withDataObjectFormat(new DataObjectFormatProperty("text/xml"))), root);
        return doc;
    }

    /** Adds, unsigned, xades:RevocationValues with the given CRLs or OCSP answers (kind "CRL" or "OCSP"). */
    private static org.w3c.dom.Document revocationValues(org.w3c.dom.Document doc, String kind, byte[]... values) {
        Element qualifying = (Element) doc.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0);
        Element parent = qualifying;
        for (String name : new String[]{"UnsignedProperties", "UnsignedSignatureProperties", "RevocationValues", kind + "Values"}) {
            parent = (Element) parent.appendChild(doc.createElementNS(XADES, "xades:" + name));
        }
        for (byte[] value : values) {
            parent.appendChild(doc.createElementNS(XADES, "xades:Encapsulated" + kind + "Value"))
                    .setTextContent(Base64.getEncoder().encodeToString(value));
        }
        return doc;
    }

    private static void trustStore(String file, char[] password, X509Certificate... certs) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        for (X509Certificate cert : certs) {
            store.setCertificateEntry("ca" + store.size(), cert);
        }
        save(store, file, password);
    }

    private static void save(KeyStore store, String file, char[] password) throws Exception {
        try (OutputStream stream = Files.newOutputStream(target(file))) {
            store.store(stream, password);
        }
    }

    private static void save(org.w3c.dom.Document doc, String file) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(target(file).toFile()));
    }

    private static void write(String file, byte[] bytes) throws Exception {
        Files.write(target(file), bytes);
    }

    private static Path target(String file) throws Exception {
        Path path = out.resolve(file);
        Files.createDirectories(path.getParent());
        return path;
    }
}
