package pelsarex;

/** Stands in for the XAdES library's unsupported-algorithm error: xades4j's. */
public class UnsupportedAlgorithmException extends xades4j.UnsupportedAlgorithmException {

    public UnsupportedAlgorithmException(String msg, String algorithm, Throwable cause) {
        super(msg, algorithm, cause);
    }
}
