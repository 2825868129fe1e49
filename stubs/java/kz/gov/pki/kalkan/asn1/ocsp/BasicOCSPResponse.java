package kz.gov.pki.kalkan.asn1.ocsp;

/** Stands in for the BasicOCSPResponse structure of the KALKAN ASN.1 library, over BouncyCastle's. */
public class BasicOCSPResponse extends org.bouncycastle.asn1.ocsp.BasicOCSPResponse {

    private BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse response) {
        super(response.getTbsResponseData(), response.getSignatureAlgorithm(), response.getSignature(), response.getCerts());
    }

    public static BasicOCSPResponse getInstance(Object obj) {
        return new BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(obj));
    }
}
