package pelsarex.providers;

/** Stands in for the XAdES library's certificate validation provider: xades4j's. */
public interface CertificateValidationProvider extends xades4j.providers.CertificateValidationProvider {
}
