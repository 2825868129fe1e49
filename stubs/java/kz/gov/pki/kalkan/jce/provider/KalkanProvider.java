/*
 * Registers only four KALKAN services, each taken from BouncyCastle or the JDK's SUN provider, so
 * a request for any other KALKAN algorithm or key store type fails with NoSuchAlgorithmException.
 * Building an instance also registers the GOST 34.311 digest with the Apache XML security
 * JCEMapper.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import org.apache.xml.security.algorithms.JCEMapper;

/**
 * Stands in for the KALKAN JCE provider. Under the name KALKAN it serves the GOST 34.311 digest
 * (BouncyCastle's GOST R 34.11-94), the JDK's JKS key store, BouncyCastle's PKIX path builder and the
 * RSA signature the test certificates carry; it also makes the GOST 34.311 digest known to XML
 * signature references under {@link #GOST34311_URI}.
 */
public class KalkanProvider extends Provider {

    public static final String GOST34311_URI = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";

    /**
     * The version and description here are fixed values.
     */
    public KalkanProvider() {
        super("KALKAN", "1.0", "KALKAN stand-in over BouncyCastle and the JDK");
        put("MessageDigest.GOST34311", "org.bouncycastle.jcajce.provider.digest.GOST3411$Digest");
        put("KeyStore.JKS", Jks.class.getName());
        put("CertPathBuilder.PKIX", "org.bouncycastle.jce.provider.PKIXCertPathBuilderSpi");
        put("Signature.SHA256withRSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$SHA256");
        JCEMapper.register(GOST34311_URI, new JCEMapper.Algorithm("", "GOST34311", "MessageDigest"));
    }

    /** The JDK's JKS key store, handed on entry by entry. */
    public static final class Jks extends KeyStoreSpi {
        /**
         * Every call goes to a JKS store of the SUN provider, so the key formats and checks are
         * those of the JDK's JKS.
         */
        private final KeyStore ks;

        public Jks() throws GeneralSecurityException {
            ks = KeyStore.getInstance("JKS", "SUN");
        }

        private interface Call<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T loaded(Call<T> call) {
            try {
                return call.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return ks.getKey(alias, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return loaded(() -> ks.getCertificateChain(alias));
        }

        public Certificate engineGetCertificate(String alias) {
            return loaded(() -> ks.getCertificate(alias));
        }

        public Date engineGetCreationDate(String alias) {
            return loaded(() -> ks.getCreationDate(alias));
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            ks.setKeyEntry(alias, key, password, chain);
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            ks.setKeyEntry(alias, key, chain);
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            ks.setCertificateEntry(alias, cert);
        }

        public void engineDeleteEntry(String alias) throws KeyStoreException {
            ks.deleteEntry(alias);
        }

        public Enumeration<String> engineAliases() {
            return loaded(ks::aliases);
        }

        public boolean engineContainsAlias(String alias) {
            return loaded(() -> ks.containsAlias(alias));
        }

        public int engineSize() {
            return loaded(ks::size);
        }

        public boolean engineIsKeyEntry(String alias) {
            return loaded(() -> ks.isKeyEntry(alias));
        }

        public boolean engineIsCertificateEntry(String alias) {
            return loaded(() -> ks.isCertificateEntry(alias));
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return loaded(() -> ks.getCertificateAlias(cert));
        }

        public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            try {
                ks.store(stream, password);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            ks.load(stream, password);
        }
    }
}
