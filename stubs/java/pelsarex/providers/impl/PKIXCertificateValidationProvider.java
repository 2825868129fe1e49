package pelsarex.providers.impl;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;

import pelsarex.providers.CertificateValidationProvider;

/**
 * Stands in for the XAdES library's PKIX certificate validation: xades4j's, whose path builder and
 * signature checks come from the named provider.
 */
public class PKIXCertificateValidationProvider extends xades4j.providers.impl.PKIXCertificateValidationProvider
        implements CertificateValidationProvider {

    public PKIXCertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled, String providerName,
            CertStore... intermCertsAndCrls) throws NoSuchAlgorithmException, NoSuchProviderException {
        super(trustAnchors, revocationEnabled, providerName, intermCertsAndCrls);
    }
}
