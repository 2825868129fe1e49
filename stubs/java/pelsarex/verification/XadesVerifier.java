package pelsarex.verification;

import org.w3c.dom.Element;

import pelsarex.xml.unmarshalling.UnsignedSigPropsModule;
import xades4j.XAdES4jException;
import xades4j.verification.XAdESVerificationResult;

/**
 * Stands in for the XAdES library's signature verifier: a wrapper over xades4j's that lets the
 * library's own check of unsigned signature properties (UnsignedSigPropsModule) decide on them.
 */
public class XadesVerifier {
    private final xades4j.verification.XadesVerifier verifier;

    XadesVerifier(xades4j.verification.XadesVerifier verifier) {
        this.verifier = verifier;
    }

    public XAdESVerificationResult verify(Element signatureElem, SignatureSpecificVerificationOptions options)
            throws XAdES4jException {
        Runnable restore = UnsignedSigPropsModule.detachAdmitted(signatureElem);
        try {
            return verifier.verify(signatureElem, options);
        } finally {
            restore.run();
        }
    }
}
