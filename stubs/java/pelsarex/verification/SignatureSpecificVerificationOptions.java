package pelsarex.verification;

/** Stands in for the XAdES library's per-signature verification options: xades4j's. */
public class SignatureSpecificVerificationOptions extends xades4j.verification.SignatureSpecificVerificationOptions {
}
