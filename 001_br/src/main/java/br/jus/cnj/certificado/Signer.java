/*
 * Signs documents either as bare signatures through java.security.Signature or as encapsulated CMS
 * SignedData built with BouncyCastle, checks bare signatures, and opens CMS structures into
 * SignedData objects. Every public overload without an algorithm uses SHA256withRSA, and each enum
 * value is turned into a JCA name by translateAlgorithm before it reaches the private workers. The
 * unwrap methods check each signer against the certificate embedded for it and keep only those
 * that verify, recording the certificate, digest OID and the signing time that getSigningDate
 * reads from the attributes.
 */
package br.jus.cnj.certificado;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class Signer {

	/**
	 * Choices for the public overloads; translateAlgorithm maps each constant to the algorithm
	 * name passed to the JCA or to JcaContentSignerBuilder.
	 */
	public static enum SignatureAlgorithm {
		MD5withRSA,
		SHA1withRSA,
		SHA256withRSA,
		ASN1MD5withRSA
	}

	private static Logger logger = Logger.getLogger(Signer.class);
	/**
	 * Shared provider instance handed to the digest calculator and verifier builders, so those
	 * steps use BouncyCastle directly instead of looking it up among the installed providers.
	 */
	private static final Provider bcProvider = new BouncyCastleProvider();

	public static final String ALG_NAME = "SHA256withRSA";

	public static byte[][] sign(PrivateKey pk, byte[]... docs)
			throws InvalidKeyException {
		return sign(pk, SignatureAlgorithm.SHA256withRSA, docs);
	}

	public static byte[][] sign(PrivateKey pk, SignatureAlgorithm algorithm,
			byte[]... docs) throws InvalidKeyException {
		return sign(pk, translateAlgorithm(algorithm), docs);
	}

	public static byte[][] sign(PrivateKey pk, Certificate[] certChain,
			byte[]... docs) throws CertificateEncodingException,
			OperatorCreationException, CMSException, IOException {
		return sign(pk, SignatureAlgorithm.SHA256withRSA, certChain, docs);
	}

	public static byte[][] sign(PrivateKey pk, SignatureAlgorithm algorithm,
			Certificate[] certChain, byte[]... docs)
			throws CertificateEncodingException, OperatorCreationException,
			CMSException, IOException {
		return sign(pk, translateAlgorithm(algorithm), certChain, docs);
	}

	/**
	 * Returns one raw signature per document, in input order. initSign is called again before each
	 * document so every signature covers only that document's bytes; a SignatureException on any
	 * document aborts the batch with IllegalStateException, and an unknown algorithm name becomes
	 * IllegalArgumentException.
	 */
	private static byte[][] sign(PrivateKey pk, String algorithm, byte[]... doc)
			throws InvalidKeyException {
		byte[][] signatures = new byte[doc.length][];
		java.security.Signature sig = null;
		try {
			sig = java.security.Signature.getInstance(algorithm);
			for (int i = 0; i < doc.length; i++) {
				sig.initSign(pk);
				try {
					sig.update(doc[i]);
					signatures[i] = sig.sign();
				} catch (SignatureException e) {
					String msg = String.format(
							"Erro ao tentar assinar documento [%d] da lista [%s: %s]",
							i, e.getClass().getCanonicalName(), e.getLocalizedMessage());
					logger.error(msg);
					throw new IllegalStateException(msg, e);
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace(System.err);
			throw new IllegalArgumentException("Algoritmo de assinatura desconhecido: " + algorithm, e);
		}

		return signatures;

	}

	/**
	 * Produces one encapsulated CMS SignedData per document. certChain[0] is the signer
	 * certificate and must be an X509Certificate, and the whole chain is embedded. The
	 * SignerInfoGenerator is built once and reused, while a fresh generator for each document
	 * keeps signers from piling up across documents.
	 */
	private static byte[][] sign(PrivateKey key, String algorithm,
			Certificate[] certChain, byte[]... docs)
			throws CertificateEncodingException, OperatorCreationException,
			CMSException, IOException {
		byte[][] ret = new byte[docs.length][];
		Store<X509CertificateHolder> certs = new JcaCertStore(
				Arrays.asList(certChain));
		X509CertificateHolder signatario = new JcaX509CertificateHolder(
				(X509Certificate) certChain[0]);
		ContentSigner signer = new JcaContentSignerBuilder(algorithm)
				.build(key);
		SignerInfoGenerator sig = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(bcProvider)
						.build()).build(signer, signatario);
		for (int i = 0; i < docs.length; i++) {
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(sig);
			gen.addCertificates(certs);
			CMSTypedData data = null;
			SignerInformationStore signers = null;
			try {
				// Already signed: keep its content, certificates and signers
				CMSSignedData sd = new CMSSignedData(docs[i]);
				gen.addCertificates(sd.getCertificates());
				data = (CMSProcessableByteArray) sd.getSignedContent();
				signers = sd.getSignerInfos();
				// The old signers sit next to the new one, so an input with two signers comes out
				// with three signer infos over the same content.
				gen.addSigners(signers);
			} catch (CMSException e) {
				// Input that does not parse as CMS is treated as plain content and gets only the
				// new signature.
				data = new CMSProcessableByteArray(docs[i]);
			}
			// Passing true encapsulates the content inside the output, which unwrap later reads
			// back through getSignedContent.
			CMSSignedData sigData = gen.generate(data, true);
			ret[i] = sigData.getEncoded();
		}
		return ret;
	}

	public static boolean verify(PublicKey pub, byte[] doc, byte[] sig)
			throws SignatureException, InvalidKeyException,
			NoSuchAlgorithmException {
		return verify(pub, SignatureAlgorithm.SHA256withRSA, doc, sig);
	}

	/**
	 * Checks a bare signature made by the raw sign overloads; the enum is the only thing that
	 * selects the algorithm, so it must match the one used to sign.
	 */
	public static boolean verify(PublicKey pub, SignatureAlgorithm algorithm,
			byte[] doc, byte[] sig) throws SignatureException,
			InvalidKeyException, NoSuchAlgorithmException {
		java.security.Signature sigVerifier = java.security.Signature
				.getInstance(translateAlgorithm(algorithm));
		sigVerifier.initVerify(pub);
		sigVerifier.update(doc);
		return sigVerifier.verify(sig);

	}

	/**
	 * Returns one SignedData per input, in order, holding the encapsulated content and only the
	 * signatures that verified. Each input is first base64-decoded when SigningUtilities detects
	 * that encoding, so both binary and text-encoded CMS are accepted.
	 */
	public static List<SignedData> unwrap(byte[]... docs) throws CMSException,
			OperatorCreationException, CertificateException, CertException {
		List<SignedData> ret = new ArrayList<SignedData>(docs.length);
		for (byte[] data : docs) {
			data = clearData(data);
			CMSSignedData sd = new CMSSignedData(data);
			Store<X509CertificateHolder> certs = sd.getCertificates();
			SignerInformationStore sis = sd.getSignerInfos();
			List<Signature> sigs = new ArrayList<Signature>();
			for (@SuppressWarnings("unchecked")
			final Iterator<SignerInformation> i = sis.getSigners().iterator(); i
					.hasNext();) {
				SignerInformation si = i.next();
				Collection<X509CertificateHolder> holders = certs.getMatches(si
						.getSID());
				// A signer whose certificate is not embedded cannot be checked and is dropped
				// without the error log used for a failed verification.
				if (holders.isEmpty()) {
					continue;
				}
				X509CertificateHolder holder = holders.iterator().next();
				// Checks the signature against the public key of the embedded certificate matched
				// by signer ID.
				if (si.verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(bcProvider).build(holder))) {
					X509Certificate certificate = new JcaX509CertificateConverter()
							.getCertificate(holder);
					Signature s = new Signature();
					s.setSignerCertificate(certificate);
					s.setSignature(si.getSignature());
					s.setHashAlgorithm(si.getDigestAlgOID());
					s.setSigningDate(getSigningDate(si));
					sigs.add(s);
				} else
					logger.error("Invalid signature detected.");
			}
			byte[] contents = (byte[]) ((CMSProcessableByteArray) sd
					.getSignedContent()).getContent();
			// SignedData clones the content array again in its constructor.
			ret.add(new SignedData(contents, sigs));
		}
		return ret;
	}

	/**
	 * Same processing as the byte-array form, but reads CMS straight from each stream, in the
	 * order given, with no base64 detection.
	 */
	public static List<SignedData> unwrap(InputStream... streams)
			throws CMSException, OperatorCreationException,
			CertificateException, CertException {
		List<SignedData> ret = new ArrayList<SignedData>(streams.length);
		for (InputStream is : streams) {
			CMSSignedData sd = new CMSSignedData(is);
			Store<X509CertificateHolder> certs = sd.getCertificates();
			SignerInformationStore sis = sd.getSignerInfos();
			List<Signature> sigs = new ArrayList<Signature>();
			for (@SuppressWarnings("unchecked")
			final Iterator<SignerInformation> i = sis.getSigners().iterator(); i
					.hasNext();) {
				SignerInformation si = i.next();
				Collection<X509CertificateHolder> holders = certs.getMatches(si
						.getSID());
				if (holders.isEmpty()) {
					continue;
				}
				X509CertificateHolder holder = holders.iterator().next();
				if (si.verify(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(bcProvider).build(holder))) {
					X509Certificate certificate = new JcaX509CertificateConverter()
							.getCertificate(holder);
					Signature s = new Signature();
					s.setSignerCertificate(certificate);
					s.setSignature(si.getSignature());
					s.setHashAlgorithm(si.getDigestAlgOID());
					s.setSigningDate(getSigningDate(si));
					sigs.add(s);
				} else
					logger.error("Invalid signature detected.");
			}
			byte[] contents = (byte[]) ((CMSProcessableByteArray) sd
					.getSignedContent()).getContent();
			ret.add(new SignedData(contents, sigs));
		}
		return ret;
	}

	/**
	 * Returns the signingTime value, looked up in the signed attributes first and the unsigned
	 * ones second, or null when it is absent or cannot be parsed. The attribute is a sequence of
	 * OID and value set; the first element of the set is read as UTCTime and converted with
	 * getAdjustedDate, which expands the two-digit year to a full one.
	 */
	private static Date getSigningDate(SignerInformation si) {
		AttributeTable signedAttrs = si.getSignedAttributes();
		AttributeTable unsignedAttrs = si.getUnsignedAttributes();
		ASN1Sequence dataAssinatura = getAttribute(signedAttrs, unsignedAttrs,
				PKCSObjectIdentifiers.pkcs_9_at_signingTime);
		Date ret = null;
		if (dataAssinatura != null) {
			ASN1Object derObjectIdentifier = ((ASN1Object) dataAssinatura
					.getObjectAt(0)).toASN1Primitive();
			ASN1Object derObjectValue = ((ASN1Object) dataAssinatura
					.getObjectAt(1)).toASN1Primitive();
			if (derObjectIdentifier instanceof ASN1ObjectIdentifier
					&& derObjectValue instanceof ASN1Set) {
				ASN1Set set = (ASN1Set) derObjectValue;
				ASN1UTCTime time = (ASN1UTCTime) set.getObjectAt(0);
				try {
					ret = time.getAdjustedDate();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Signed attributes win when both tables carry the identifier; either table may be null, and
	 * null is returned when neither has it.
	 */
	private static ASN1Sequence getAttribute(AttributeTable signedAttributeTable,
			AttributeTable unsignedAttributeTable,
			ASN1ObjectIdentifier identifier) {
		ASN1Sequence object = null;
		if (signedAttributeTable != null
				&& signedAttributeTable.get(identifier) != null) {
			object = (ASN1Sequence) signedAttributeTable.get(identifier)
					.toASN1Primitive();
		} else if (unsignedAttributeTable != null
				&& unsignedAttributeTable.get(identifier) != null) {
			object = (ASN1Sequence) unsignedAttributeTable.get(identifier)
					.toASN1Primitive();
		}
		return object;
	}

	/**
	 * Returns the decoded bytes when the data looks like base64, the same array otherwise, and
	 * null if decoding throws. The bytes become a String in the platform default charset before
	 * decoding.
	 */
	private final static byte[] clearData(byte[] data) {
		if (SigningUtilities.isBase64Encoded(data))
			try {
				return SigningUtilities.base64Decode(new String(data));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		else
			return data;
	}

	/**
	 * Three constants have their own case; SHA256withRSA falls to the default and yields
	 * "SHA256withRSA".
	 */
	private static String translateAlgorithm(SignatureAlgorithm alg) {
		switch (alg) {
		case MD5withRSA:
			return "MD5withRSA";
		case SHA1withRSA:
			return "SHA1withRSA";
		case ASN1MD5withRSA:
			return "ASN1MD5withRSA";
		default:
			return "SHA256withRSA";
		}
	}
}
