package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Stands in for the DER object type of the KALKAN ASN.1 library: one decoded BouncyCastle ASN.1
 * primitive, usable wherever BouncyCastle takes an ASN.1 object.
 */
public class DERObject extends org.bouncycastle.asn1.ASN1Object {
    private final ASN1Primitive primitive;

    DERObject(ASN1Primitive primitive) {
        this.primitive = primitive;
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        return primitive;
    }
}
