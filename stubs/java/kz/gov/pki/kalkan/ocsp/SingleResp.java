package kz.gov.pki.kalkan.ocsp;

import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.cert.ocsp.CertificateStatus;

/** Stands in for one certificate's OCSP answer in the KALKAN library: null when good, else its status. */
public class SingleResp extends org.bouncycastle.cert.ocsp.SingleResp {

    SingleResp(SingleResponse response) {
        super(response);
    }

    @Override
    public CertificateStatus getCertStatus() {
        CertificateStatus status = super.getCertStatus();
        if (status instanceof org.bouncycastle.cert.ocsp.RevokedStatus) {
            return new RevokedStatus((org.bouncycastle.cert.ocsp.RevokedStatus) status);
        }
        return status instanceof org.bouncycastle.cert.ocsp.UnknownStatus ? new UnknownStatus() : status;
    }
}
