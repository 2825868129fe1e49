package pelsarex.providers.impl;

import xades4j.providers.MessageDigestEngineProvider;

import pelsarex.providers.CertificateValidationProvider;

/** Stands in for the XAdES library's time-stamp token verifier: xades4j's. */
public class DefaultTimeStampVerificationProvider extends xades4j.providers.impl.DefaultTimeStampVerificationProvider {

    public DefaultTimeStampVerificationProvider(CertificateValidationProvider certificateValidationProvider,
            MessageDigestEngineProvider messageDigestProvider) {
        super(certificateValidationProvider, messageDigestProvider);
    }
}
