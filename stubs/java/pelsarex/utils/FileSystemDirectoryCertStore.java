package pelsarex.utils;

import java.security.cert.CRLException;
import java.security.cert.CertificateException;

/** Stands in for the XAdES library's certificate and CRL store over a folder: xades4j's. */
public class FileSystemDirectoryCertStore extends xades4j.utils.FileSystemDirectoryCertStore {

    public FileSystemDirectoryCertStore(String dirPath, String[] certsFilesExts, String[] crlsFilesExts)
            throws CertificateException, CRLException {
        super(dirPath, certsFilesExts, crlsFilesExts);
    }
}
