package kz.gov.pki.kalkan.asn1;

import org.bouncycastle.asn1.ASN1OctetString;

/** Stands in for the DER OCTET STRING of the KALKAN ASN.1 library, over BouncyCastle's. */
public class DEROctetString extends DERObject {

    private DEROctetString(ASN1OctetString octets) {
        super(octets);
    }

    public static DEROctetString getInstance(Object obj) {
        return new DEROctetString(ASN1OctetString.getInstance(obj));
    }

    public byte[] getOctets() {
        return ((ASN1OctetString) toASN1Primitive()).getOctets();
    }
}
