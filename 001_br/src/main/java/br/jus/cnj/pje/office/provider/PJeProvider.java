/*
 * Registers a JCA provider with one signature algorithm, ASN1MD5withRSA, which signs an MD5 hash
 * computed elsewhere. The caller calls initSign, feeds the hash bytes with update, then calls
 * sign. The bytes are buffered, wrapped in a DER DigestInfo tagged as MD5 and signed by a
 * NONEwithRSA instance, which applies PKCS#1 v1.5 padding. Verification and parameters are
 * refused.
 */
package br.jus.cnj.pje.office.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Provider com a assinatura ASN1MD5withRSA.
 */
public class PJeProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public PJeProvider() {
		super("PJeProvider", "1.0", "PJeOffice: assinatura RSA de hash MD5 já calculado");
		// Maps the algorithm name to the SPI class name; the JCA creates the class by reflection,
		// so the nested class must stay public and static with a no-argument constructor.
		put("Signature.ASN1MD5withRSA", ASN1MD5withRSA.class.getName());
	}

	/**
	 * Recebe o hash MD5 ja calculado, envolve-o num DigestInfo e o assina em RSA PKCS#1 v1.5.
	 */
	public static class ASN1MD5withRSA extends SignatureSpi {

		/**
		 * Collects whatever bytes update passes in; no length check is made, and the bytes are
		 * wrapped exactly as given.
		 */
		private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
		private java.security.Signature rsa;

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			try {
				// A new NONEwithRSA instance is made on each init, and a lookup failure is
				// rethrown as InvalidKeyException, the only checked exception this method may
				// throw.
				rsa = java.security.Signature.getInstance("NONEwithRSA");
			} catch (Exception e) {
				throw new InvalidKeyException(e);
			}
			rsa.initSign(privateKey);
			// Clears any bytes left over from an earlier, unfinished use.
			hash.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("ASN1MD5withRSA apenas assina");
		}

		@Override
		protected void engineUpdate(byte b) {
			hash.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			hash.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				// NONEwithRSA signs its input as is, so this DigestInfo supplies the MD5 algorithm
				// identifier that MD5withRSA would add itself.
				rsa.update(new DigestInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, DERNull.INSTANCE),
						hash.toByteArray()).getEncoded("DER"));
				return rsa.sign();
			} catch (Exception e) {
				throw new SignatureException(e);
			} finally {
				// Runs on both success and failure, so the next sign starts with an empty buffer
				// while rsa stays initialized with the same key.
				hash.reset();
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("ASN1MD5withRSA apenas assina");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) throws InvalidParameterException {
			throw new InvalidParameterException(param);
		}
	}
}
