package kz.gov.pki.kalkan.openssl;

import java.io.IOException;
import java.io.Reader;
import java.security.cert.CRLException;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.openssl.PEMParser;

/** Stands in for the PEM reader of the KALKAN library: BouncyCastle's PEMParser, giving a CRL as java.security.cert.X509CRL. */
public class PEMReader extends PEMParser {

    public PEMReader(Reader reader) {
        super(reader);
    }

    @Override
    public Object readObject() throws IOException {
        Object object = super.readObject();
        try {
            return object instanceof X509CRLHolder ? new JcaX509CRLConverter().getCRL((X509CRLHolder) object) : object;
        } catch (CRLException e) {
            throw new IOException(e);
        }
    }
}
