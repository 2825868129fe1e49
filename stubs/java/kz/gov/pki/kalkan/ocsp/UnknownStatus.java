package kz.gov.pki.kalkan.ocsp;

/** Stands in for the "unknown" OCSP status of the KALKAN library: BouncyCastle's. */
public class UnknownStatus extends org.bouncycastle.cert.ocsp.UnknownStatus {
}
