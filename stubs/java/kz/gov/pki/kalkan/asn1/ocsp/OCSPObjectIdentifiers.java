package kz.gov.pki.kalkan.asn1.ocsp;

/** Stands in for the OCSP object identifiers of the KALKAN ASN.1 library: BouncyCastle's. */
public interface OCSPObjectIdentifiers extends org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers {
}
