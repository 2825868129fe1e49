/*
 * Serializable holder for one signature's results: the signer's X.509 certificate, the signature
 * bytes, the hash algorithm name and the signing date, each set and read through plain accessors
 * with no checks.
 */
package br.jus.cnj.certificado;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

public class Signature implements Serializable {

	private static final long serialVersionUID = 1L;
	private X509Certificate signerCertificate;
	/**
	 * The array reference is stored and returned as is, so a caller that changes the array changes
	 * what this object holds.
	 */
	private byte[] signature;
	private String hashAlgorithm;
	private Date signingDate;

	public X509Certificate getSignerCertificate() {
		return signerCertificate;
	}

	public void setSignerCertificate(X509Certificate signerCertificate) {
		this.signerCertificate = signerCertificate;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public Date getSigningDate() {
		return signingDate;
	}

	public void setSigningDate(Date signingDate) {
		this.signingDate = signingDate;
	}
}
