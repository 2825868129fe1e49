package kz.gov.pki.kalkan.ocsp;

import java.io.IOException;

import kz.gov.pki.kalkan.asn1.ocsp.BasicOCSPResponse;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.x509.Extension;

/** Stands in for the basic OCSP answer of the KALKAN library, over BouncyCastle's BasicOCSPResp. */
public class BasicOCSPResp extends org.bouncycastle.cert.ocsp.BasicOCSPResp {
    private final BasicOCSPResponse response;

    public BasicOCSPResp(BasicOCSPResponse response) {
        super(response);
        this.response = response;
    }

    /** The DER encoding of the extension's OCTET STRING, as X509Extension.getExtensionValue gives it. */
    public byte[] getExtensionValue(String oid) throws IOException {
        Extension extension = getExtension(new ASN1ObjectIdentifier(oid));
        return extension == null ? null : extension.getExtnValue().getEncoded();
    }

    @Override
    public SingleResp[] getResponses() {
        ASN1Sequence responses = response.getTbsResponseData().getResponses();
        SingleResp[] result = new SingleResp[responses.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new SingleResp(SingleResponse.getInstance(responses.getObjectAt(i)));
        }
        return result;
    }
}
