package pelsarex.verification;

import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.TimeStampVerificationProvider;
import xades4j.utils.XadesProfileResolutionException;

import pelsarex.providers.CertificateValidationProvider;

/** Stands in for the XAdES library's verification profile: a wrapper over xades4j's (a final class). */
public class XadesVerificationProfile {
    private final xades4j.verification.XadesVerificationProfile profile;

    public XadesVerificationProfile(CertificateValidationProvider certificateValidationProvider) {
        profile = new xades4j.verification.XadesVerificationProfile(certificateValidationProvider);
    }

    public XadesVerificationProfile withDigestEngineProvider(MessageDigestEngineProvider digestEngineProvider) {
        profile.withDigestEngineProvider(digestEngineProvider);
        return this;
    }

    public XadesVerificationProfile withTimeStampTokenVerifier(TimeStampVerificationProvider timeStampTokenVerifier) {
        profile.withTimeStampTokenVerifier(timeStampTokenVerifier);
        return this;
    }

    public XadesVerifier newVerifier() throws XadesProfileResolutionException {
        return new XadesVerifier(profile.newVerifier());
    }
}
