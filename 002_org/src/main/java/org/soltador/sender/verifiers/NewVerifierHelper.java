/*
 * Accepts or rejects a signed file by downloading a JKS trust store, parsing the file with DSS,
 * and running a chain of checks on each signature, where every failed check throws an exception.
 * For each signature it matches the signing certificate's issuer to a store certificate by name
 * and then by signature, and checks each embedded OCSP response for issuer, signer, timing and
 * revocation status. It can also require a sign-right extended key usage, and it ends with full
 * DSS validation. The verify method fills the trustedKeyStore and documentSigned fields that the
 * private checks read, so verify must run first.
 */
package org.soltador.sender.verifiers;

import eu.europa.esig.dss.diagnostic.DiagnosticData;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.enumerations.SubIndication;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.identifier.EncapsulatedRevocationTokenIdentifier;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.model.x509.revocation.ocsp.OCSP;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPResponseBinary;
import eu.europa.esig.dss.utils.Utils;
import eu.europa.esig.dss.validation.AdvancedSignature;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.executor.ValidationLevel;
import eu.europa.esig.dss.validation.reports.Reports;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.security.auth.x500.X500Principal;

import kz.gov.pki.kalkan.asn1.ASN1InputStream;
import kz.gov.pki.kalkan.asn1.ASN1Object;
import kz.gov.pki.kalkan.asn1.DERObject;
import kz.gov.pki.kalkan.asn1.DEROctetString;
import kz.gov.pki.kalkan.asn1.ocsp.BasicOCSPResponse;
import kz.gov.pki.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.pki.kalkan.ocsp.RevokedStatus;
import kz.gov.pki.kalkan.ocsp.SingleResp;
import kz.gov.pki.kalkan.ocsp.UnknownStatus;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.soltador.sender.utils.CommonUtils;
import org.soltador.sender.utils.SubjectProperties;

public class NewVerifierHelper {

    /**
     * The store is downloaded again on every verify call; nothing caches it between calls.
     */
    public final static String TRUSTED_KEYSTORE_URL = "https://portal.keystore.example/pub/cacerts";
    /**
     * Replaced on each verify call. trustedVerify and isIssuedByStoreCertificate receive it as a
     * parameter, while ocspResponseVerify reads this field directly.
     */
    private KeyStore trustedKeyStore;

    /**
     * Set by verify. ocspVerify and signatureVerify each build their own validator from it, so
     * each of them parses the whole file again.
     */
    private DSSDocument documentSigned;

    /**
     * A normal return means every signature in the file passed. The first failed check throws and
     * ends the call. If the file holds no signatures, the loop body never runs and the call
     * returns after loading the store. Passing true for checkSignRight adds the extended-key-usage
     * check from signRightVerifier.
     */
    public void verify(String signedFilePath, boolean checkSignRight) throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        // Provider setup runs before any key store or certificate work below.
        IVerifier.initProvider();
        try {
            // загружаем хранилище с доверенными сертификатами УЦ РК
            trustedKeyStore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            e.printStackTrace();
            throw new KeyStoreException("Проблемы с загрузкой хранилища ключа", e);
        }
        // The store bytes are fetched in full and loaded from memory. Each checked exception below
        // is printed, then rethrown as the same type with a Russian message and the original as
        // its cause.
        try {
            trustedKeyStore.load(new ByteArrayInputStream(new CommonsDataLoader().get(TRUSTED_KEYSTORE_URL)),
                    "changeit".toCharArray());
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("Проблемы ввода/вывода", e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new NoSuchAlgorithmException("Нет такого алгоритма", e);
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new CertificateException("Проблемы с сертификатом", e);
        }

        documentSigned = new FileDocument(signedFilePath);

        CommonUtils commonUtils = new CommonUtils();

        // check original certificate
        SignedDocumentValidator documentValidator = SignedDocumentValidator.fromDocument(documentSigned);
        // This validator is only used to list the signatures and their signing certificates; full
        // validation with reports happens later in signatureVerify.
        documentValidator.setCertificateVerifier(commonUtils.getCompleteCertificateVerifier(true));

        List<AdvancedSignature> signatureList = documentValidator.getSignatures();

        // Per signature, the checks run in this order: issuer name in store, issuer signature,
        // OCSP, the optional sign right, and then full DSS validation. Any exception stops the
        // loop.
        for(AdvancedSignature signature : signatureList) {
            CertificateToken certificateToken = signature.getSigningCertificateToken();
            // trustedVerify only compares names. isIssuedByStoreCertificate then requires a store
            // certificate with that name whose key actually verifies the certificate's signature,
            // so a certificate that merely copies a trusted issuer name fails at the second step.
            trustedVerify(trustedKeyStore, certificateToken.getIssuerX500Principal());
            if (!isIssuedByStoreCertificate(trustedKeyStore, certificateToken.getCertificate())) {
                throw new RuntimeException("Ошибка сертификата. Используйте сертификат НУЦ РК.");
            }
            // ocspVerify and signatureVerify take no signature argument and process every
            // signature in the document. With two signatures, each one is therefore checked twice.
            ocspVerify();
            if(checkSignRight) {
                signRightVerifier(certificateToken.getCertificate());
            }
            signatureVerify();
        }
    }

    /**
     * Compares the RFC 2253 string forms from getName() case-insensitively, so an issuer CN=Root
     * CA,C=KZ matches a store subject CN=ROOT CA,C=KZ. Key entries are skipped. An empty store or
     * no match throws RuntimeException instead of returning false.
     */
    private void trustedVerify(KeyStore keyStore, X500Principal principal) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        boolean trusted = false;
        while (aliases.hasMoreElements()) {
            X509Certificate storecert = null;
            String alias = aliases.nextElement();
            // only trusted certificate entries are compared
            if (keyStore.isCertificateEntry(alias)) {
                storecert = (X509Certificate) keyStore.getCertificate(alias);
                if (principal.getName().equalsIgnoreCase(storecert.getSubjectX500Principal().getName())) {
                    trusted = true;
                    break;
                }
            }
        }
        if(!trusted) {
            throw new RuntimeException("Ошибка сертификата. Используйте сертификат НУЦ РК.");
        }
    }

    /**
     * Returns true at the first certificate entry whose subject name matches the issuer and whose
     * public key verifies the certificate. Several entries can share a name, so a failed verify
     * moves on to the next entry instead of ending the search. If no entry passes, the result is
     * false.
     */
    private boolean isIssuedByStoreCertificate(KeyStore keyStore, X509Certificate certificate) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                X509Certificate storecert = (X509Certificate) keyStore.getCertificate(alias);
                if (certificate.getIssuerX500Principal().getName().equalsIgnoreCase(storecert.getSubjectX500Principal().getName())) {
                    try {
                        certificate.verify(storecert.getPublicKey());
                        return true;
                    } catch (GeneralSecurityException e) {
                        // signature does not match this store certificate, try the next one
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires a certificate valid at the current time, a non-blank BIN subject property, and the
     * listed extended key usage OID. checkValidity throws a CertificateException subtype for an
     * expired or not-yet-valid certificate; the other two failures throw RuntimeException.
     */
    private void certificateVerifier(X509Certificate certificate) throws CertificateException, InvalidNameException {
        certificate.checkValidity();
        String bin = new CommonUtils().getProperty(certificate, SubjectProperties.BIN);


        // isBlank treats null, empty and whitespace-only values alike, so a missing property fails
        // here too.
        if (StringUtils.isBlank(bin)) {
            throw new RuntimeException("ЭЦП не содержит БИН организации. Используйте ЭЦП выданное на юридическое лицо.");
        }

        // getExtendedKeyUsage returns null when the extension is absent, which is handled like a
        // missing OID. Here contains is an exact match against list elements.
        if (certificate.getExtendedKeyUsage() == null || !certificate.getExtendedKeyUsage().contains("1.2.398.3.3.4.1.2")) {
            throw new RuntimeException("Сертификат не выдан юридическому лицу.");
        }
    }

    /**
     * Uses substring matching on each OID string and accepts the base OID followed by .1, .2 or
     * .3. For example, an entry ending in .1.2.2 matches when i is 2 and returns. A null usage
     * list is replaced by an empty one, so the method throws the RuntimeException instead of a
     * NullPointerException.
     */
    private void signRightVerifier(X509Certificate certificate) throws CertificateException {
        List<String> extUsage = certificate.getExtendedKeyUsage();
        for (String ext : extUsage == null ? Collections.<String>emptyList() : extUsage) {
            for (int i = 1; i <= 3; i++)
                if (ext.contains("1.2.398.3.3.4.1.2." + i)) {
                    return;
                }
        }
        throw new RuntimeException("Ошибка сертификата. Признак \"Права подписи\" не найден. Текущий сертификат: " + certificate.getSubjectDN());
    }

    /**
     * Runs full DSS validation at LONG_TERM_DATA level with the same complete certificate
     * verifier, then turns a sub-indication into a RuntimeException. A signature with no
     * sub-indication passes, and TRY_LATER and OUT_OF_BOUNDS_NO_POE are let through. The
     * diagnostic loop at the end only prints to standard output and does not change the result.
     */
    private void signatureVerify() {

        SignedDocumentValidator documentValidator = SignedDocumentValidator.fromDocument(documentSigned);
        // the document is also passed as detached content in case of a detached signature
        documentValidator.setDetachedContents(Arrays.<DSSDocument>asList(documentSigned));
        documentValidator.setValidationLevel(ValidationLevel.LONG_TERM_DATA);
        documentValidator.setCertificateVerifier(new CommonUtils().getCompleteCertificateVerifier(true));

        Reports reports = documentValidator.validateDocument();

        // check errors and warnings of signature validation
        for(AdvancedSignature signature : documentValidator.getSignatures()) {

            // The detailed report covers the whole document, so it is printed once for every
            // signature.
            System.out.println(reports.getXmlDetailedReport());

            // Looked up by signature id in the simple report. The value is null when the signature
            // got no sub-indication.
            SubIndication subIndication = reports.getSimpleReport().getSubIndication(signature.getId());

            // For example, a signature whose signed content was changed gets HASH_FAILURE, and the
            // message names the signer taken from the simple report. A TRY_LATER result passes
            // this condition and does not throw.
            if (subIndication != null && subIndication != SubIndication.TRY_LATER && subIndication != SubIndication.OUT_OF_BOUNDS_NO_POE) {
                System.out.println("SIGNATURE_ERROR: " + subIndication);

                // Every branch throws, so the first failing signature ends the method and later
                // signatures are not examined.
                switch (subIndication) {
                    case HASH_FAILURE:
                        throw new RuntimeException("Ошибка валидации. Хеш документа не совпадает. Документ изменен с момента подписания " +
                                ""+ reports.getSimpleReport().getSignedBy(signature.getId()) +".");

                    case NO_SIGNING_CERTIFICATE_FOUND:
                        throw new RuntimeException("Ошибка валидации. Не найден подписавший сертификат.");
                    default:
                        throw new RuntimeException("Ошибка валидации. " + subIndication);
                }
            }
        }

        // Reached only when no signature triggered an exception above.
        DiagnosticData diagnosticData = reports.getDiagnosticData();

        List<SignatureWrapper> signatureWrappers = diagnosticData.getSignatures();

        for(SignatureWrapper signature : signatureWrappers) {

            System.out.println("signature.getSignatureFilename(): "+ signature.getSignatureFilename() );
            System.out.println("signature.isSignatureIntact(): "+ signature.isSignatureIntact() );
            System.out.println("signature.isSignatureValid(): "+ signature.isSignatureValid() );
            System.out.println("signature.isBLevelTechnicallyValid(): "+ signature.isBLevelTechnicallyValid() );
            System.out.println("signature.isCounterSignature(): "+ signature.isCounterSignature() );
            System.out.println("signature.isSigningCertificateIdentified(): "+ signature.isSigningCertificateIdentified() );
            System.out.println("signature.isStructuralValidationValid(): "+ signature.isStructuralValidationValid() );
            System.out.println("signature.isThereTLevel(): "+ signature.isThereTLevel() );
            System.out.println("signature.isTLevelTechnicallyValid(): "+ signature.isTLevelTechnicallyValid() );
            System.out.println("signature.isBLevelTechnicallyValid(): "+ signature.isBLevelTechnicallyValid() );
            // allMatch returns true for an empty digest matcher list.
            System.out.println("signature.isDigestValueMatch(): "+ signature.getDigestMatchers().stream().allMatch(m -> m.isDataIntact()) );
            System.out.println("Utils.isCollectionNotEmpty(signature.getTimestampList()): "+  Utils.isCollectionNotEmpty(signature.getTimestampList()));
        }
    }

    /**
     * A signature with no embedded OCSP responses passes this step without any check. Each
     * embedded response must first pass ocspResponseVerify, which throws on any mismatch, and then
     * the status check in singleOCSPVerify, where false leads to the revocation exception.
     */
    private void ocspVerify() throws IOException, KeyStoreException {
        SignedDocumentValidator documentValidator = SignedDocumentValidator.fromDocument(documentSigned);
        List<AdvancedSignature> signs = documentValidator.getSignatures();
        for (AdvancedSignature sign : signs) {
            for (EncapsulatedRevocationTokenIdentifier<OCSP> ocspBinary : sign.getOCSPSource().getAllRevocationBinaries()) {
                // The cast requires every embedded OCSP identifier to be an OCSPResponseBinary;
                // any other type fails with ClassCastException.
                BasicOCSPResp ocspResp = ((OCSPResponseBinary) ocspBinary).getBasicOCSPResp();
                ocspResponseVerify(ocspResp, sign.getSigningCertificateToken().getCertificate(), sign.getSigningTime());
                // The response is encoded to bytes so that the Kalkan ASN.1 classes can parse it
                // separately from the Bouncy Castle object.
                boolean validOCSP = singleOCSPVerify(ocspResp.getEncoded());
                if(!validOCSP) {
                    throw new RuntimeException("Ошибка валидации OCSP. Сертификат отозван.");
                }
            }
        }
    }

    /**
     * Ответ OCSP должен быть выдан на сертификат подписи, подписан его УЦ из хранилища (или ответчиком OCSP,
     * которого этот УЦ назначил) и действовать на момент подписания.
     */
    private void ocspResponseVerify(BasicOCSPResp ocspResp, X509Certificate certificate, Date signingTime) throws KeyStoreException {
        // Only the first single response is examined; a response with no entries makes index 0
        // throw ArrayIndexOutOfBoundsException.
        org.bouncycastle.cert.ocsp.SingleResp response = ocspResp.getResponses()[0];
        CertificateID certID = response.getCertID();
        try {
            // Entries are tried in alias order. The issuer is the first certificate entry whose
            // subject equals the certificate's issuer as an X500Principal and whose key verifies
            // the certificate. This equality is exact, unlike the case-insensitive string match in
            // trustedVerify.
            for (String alias : Collections.list(trustedKeyStore.aliases())) {
                X509Certificate issuer = (X509Certificate) trustedKeyStore.getCertificate(alias);
                if (!trustedKeyStore.isCertificateEntry(alias) || !issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    certificate.verify(issuer.getPublicKey());
                } catch (GeneralSecurityException e) {
                    // not the store certificate that issued it, try the next one
                    continue;
                }
                X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
                // The CertID must carry this certificate's serial number and hashes matching the
                // chosen issuer. If not, the next entry is tried, and when none fits, the method
                // ends with the exception after the loop.
                if (!certID.getSerialNumber().equals(certificate.getSerialNumber())
                        || !certID.matchesIssuer(issuerHolder, new JcaDigestCalculatorProviderBuilder().build())) {
                    continue;
                }
                // The issuer is the default signer. An embedded certificate replaces it only if it
                // has the OCSP-signing extended key usage, was valid at producedAt, and is signed
                // by the issuer. If several qualify, the last one in the list wins.
                X509CertificateHolder responder = issuerHolder;
                for (X509CertificateHolder cert : ocspResp.getCerts()) {
                    ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(cert.getExtensions());
                    if (usage != null && usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning) && cert.isValidOn(ocspResp.getProducedAt())
                            && cert.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerHolder))) {
                        responder = cert;
                    }
                }
                if (!ocspResp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responder))) {
                    throw new RuntimeException("Ошибка валидации OCSP. Ответ OCSP подписан не УЦ сертификата.");
                }
                // thisUpdate must not be later than now. When nextUpdate and the signing time are
                // both known, nextUpdate must not be before the signing time. Example: signed at
                // 10:00 with thisUpdate 09:00 and nextUpdate 09:30 throws; with nextUpdate null,
                // only the thisUpdate check applies.
                if (response.getThisUpdate().after(new Date())
                        || (response.getNextUpdate() != null && signingTime != null && response.getNextUpdate().before(signingTime))) {
                    throw new RuntimeException("Ошибка валидации OCSP. Ответ OCSP не действовал на момент подписания.");
                }
                // The first store entry that gets this far decides the result, and no further
                // entries are considered.
                return;
            }
        } catch (OperatorCreationException | OCSPException | CertException | CertificateException e) {
            // Builder, OCSP and certificate exceptions are wrapped in an unchecked exception that
            // keeps their message and cause.
            throw new RuntimeException("Ошибка валидации OCSP. " + e.getMessage(), e);
        }
        throw new RuntimeException("Ошибка валидации OCSP. Ответ OCSP выдан не на сертификат подписи.");
    }

    /**
     * Parses the same response with the Kalkan classes and reads the status of the first single
     * response. A RevokedStatus gives false, an UnknownStatus throws, and any other non-null
     * status object also gives false.
     */
    private boolean singleOCSPVerify(byte[] ocspResponse) throws IOException {
            ASN1Object asn1Object = ASN1Object.fromByteArray(ocspResponse);
            kz.gov.pki.kalkan.ocsp.BasicOCSPResp brep = new kz.gov.pki.kalkan.ocsp.BasicOCSPResp(BasicOCSPResponse.getInstance(asn1Object));

            byte[] respNonceExt = brep.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
            if (respNonceExt != null) {
                ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
                DERObject derObj = asn1In.readObject();
                asn1In.close();
                byte[] extV = DEROctetString.getInstance(derObj).getOctets();
                asn1In = new ASN1InputStream(extV);
                derObj = asn1In.readObject();
                asn1In.close();
            }
            SingleResp[] singleResps = brep.getResponses();
            SingleResp singleResp = singleResps[0];
            Object status = singleResp.getCertStatus();
            // a null status means the certificate is good
            if (status == null){
                return true;
            }
            if (status instanceof RevokedStatus) {
                return false;
            }
            if (status instanceof UnknownStatus) {
                throw new RuntimeException("Не опознанный ответ OCSP!");
            }

        return false;

    }

    /**
     * Collects the certificate of each alias into an array sized by keyStore.size(), then
     * delegates to the varargs overload.
     */
    private boolean validateKeyChain(X509Certificate client, KeyStore keyStore)
            throws KeyStoreException, CertificateException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        X509Certificate[] certs = new X509Certificate[keyStore.size()];
        int i = 0;
        for (Enumeration<String> alias = keyStore.aliases(); alias.hasMoreElements(); ) {
            certs[i++] = (X509Certificate) keyStore.getCertificate(alias.nextElement());
        }
        return validateKeyChain(client, certs);
    }

    /**
     * Walks the trusted certificates from last to first. For each one whose subject equals the
     * client's issuer, it validates a one-certificate PKIX path with revocation checking off,
     * using that certificate as the only anchor. A self-signed anchor ends the search with true;
     * otherwise the method recurses with the anchor as the new client, climbing toward a root.
     */
    private boolean validateKeyChain(X509Certificate client, X509Certificate... trustedCerts)
            throws CertificateException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        boolean found = false;
        int i = trustedCerts.length;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPathValidator validator = CertPathValidator.getInstance("PKIX");
        while (!found && i > 0) {
            TrustAnchor anchor = new TrustAnchor(trustedCerts[--i], null);
            CertPath path;
            Set anchors = Collections.singleton(anchor);
            List list = Arrays.asList(new X509Certificate[]{client});
            path = cf.generateCertPath(list);
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            if (client.getIssuerDN().equals(trustedCerts[i].getSubjectDN())) {
                try {
                    validator.validate(path, params);
                    if (isSelfSigned(trustedCerts[i])) {
                        found = true;
                    } else if (!client.equals(trustedCerts[i])) {
                        found = validateKeyChain(trustedCerts[i], trustedCerts);
                    }
                } catch (CertPathValidatorException e) {
                    // A failed path validation is printed and the loop goes on to the next
                    // candidate; if none succeeds, the result is false.
                    e.printStackTrace();
                }
            }
        }
        return found;
    }

    /**
     * Verification exceptions other than the two caught below, such as CertificateException,
     * NoSuchAlgorithmException and NoSuchProviderException, propagate to the caller instead of
     * producing false.
     */
    private static boolean isSelfSigned(X509Certificate cert)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self-signed
            return false;
        }
    }

}
