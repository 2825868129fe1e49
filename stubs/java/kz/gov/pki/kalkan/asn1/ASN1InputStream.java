package kz.gov.pki.kalkan.asn1;

import java.io.Closeable;
import java.io.IOException;

/** Stands in for the ASN.1 input stream of the KALKAN ASN.1 library: reads with BouncyCastle's. */
public class ASN1InputStream implements Closeable {
    private final org.bouncycastle.asn1.ASN1InputStream in;

    public ASN1InputStream(byte[] data) {
        in = new org.bouncycastle.asn1.ASN1InputStream(data);
    }

    public DERObject readObject() throws IOException {
        return new DERObject(in.readObject());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
