/*
 * Static helpers over Apache Commons Codec Base64, plus one that encodes a certificate chain as a
 * base64 PkiPath string.
 */
package br.jus.cnj.certificado;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

public class SigningUtilities {

	public static boolean isBase64Encoded(byte[] data) {
		return Base64.isBase64(data);
	}

	public static byte[] base64Decode(String data) throws IOException {
		return Base64.decodeBase64(data);
	}

	public static byte[] base64Encode(byte[] data) {
		return Base64.encodeBase64(data);
	}

	/**
	 * Codifica a cadeia de certificados como PkiPath em base64.
	 */
	public static String encodeCertChain(Certificate[] certChain) throws CertificateException {
		// Builds an X.509 CertPath from the array in its given order and takes its PkiPath
		// encoding; an unsupported certificate raises CertificateException.
		byte[] pkiPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certChain))
				.getEncoded("PkiPath");
		// Base64 output is plain ASCII, so building the String with the platform charset gives the
		// expected text.
		return new String(base64Encode(pkiPath));
	}
}
