package kz.gov.pki.kalkan.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/** Stands in for the ASN.1 object type of the KALKAN ASN.1 library: decodes DER with BouncyCastle. */
public class ASN1Object extends DERObject {

    ASN1Object(ASN1Primitive primitive) {
        super(primitive);
    }

    public static ASN1Object fromByteArray(byte[] data) throws IOException {
        return new ASN1Object(ASN1Primitive.fromByteArray(data));
    }
}
