package kz.gov.pki.kalkan.ocsp;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.x509.CRLReason;

/** Stands in for the "revoked" OCSP status of the KALKAN library: BouncyCastle's, with time and reason. */
public class RevokedStatus extends org.bouncycastle.cert.ocsp.RevokedStatus {

    RevokedStatus(org.bouncycastle.cert.ocsp.RevokedStatus status) {
        super(new RevokedInfo(new ASN1GeneralizedTime(status.getRevocationTime()),
                status.hasRevocationReason() ? CRLReason.lookup(status.getRevocationReason()) : null));
    }
}
