/*
 * Tests Signer with the first key entry of a JKS resource, which is loaded once for the whole
 * class. It checks plain signatures and their verification, and the refusal of a provider-bound
 * algorithm once its provider is removed. It also checks CMS signatures that are co-signed and
 * then unwrapped from DER bytes, from Base64 text and from a ZIP stream.
 */
package br.jus.cnj.certificado;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Assinaturas simples e CMS com a chave de teste do PJeOfficeSSL.jks.
 */
class SignerTest {

	/**
	 * Key and chain come from the first alias the key store lists, so that entry must hold a
	 * private key with a chain; index 0 of the chain is the signer certificate.
	 */
	private static PrivateKey chave;
	private static Certificate[] cadeia;
	private static final byte[] DOC = "documento de teste".getBytes();

	@BeforeAll
	static void carregarChave() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(SignerTest.class.getResourceAsStream("/PJeOfficeSSL.jks"), "pjeoffice".toCharArray());
		String alias = ks.aliases().nextElement();
		chave = (PrivateKey) ks.getKey(alias, "pjeoffice".toCharArray());
		cadeia = ks.getCertificateChain(alias);
	}

	@Test
	void assinaturaSimplesVerificada() throws Exception {
		byte[] assinatura = Signer.sign(chave, Signer.SignatureAlgorithm.SHA1withRSA, DOC)[0];
		assertTrue(Signer.verify(cadeia[0].getPublicKey(), Signer.SignatureAlgorithm.SHA1withRSA, DOC, assinatura));
		// The same signature must fail against other bytes, which shows verify checks the content
		// and not only the format.
		assertFalse(Signer.verify(cadeia[0].getPublicKey(), Signer.SignatureAlgorithm.SHA1withRSA,
				"outro".getBytes(), assinatura));

		// sem o provedor que o serve, ASN1MD5withRSA é recusado em vez de dar assinaturas vazias
		Provider pje = Security.getProvider("PJeProvider");
		// Removing a provider changes JVM-wide state, so the finally block puts it back even when
		// the assertion fails; addProvider appends it at the end of the provider list rather than
		// at its old place.
		Security.removeProvider("PJeProvider");
		try {
			assertThrows(IllegalArgumentException.class, () -> Signer.sign(chave, Signer.SignatureAlgorithm.ASN1MD5withRSA, DOC));
		} finally {
			if (pje != null) {
				Security.addProvider(pje);
			}
		}
	}

	@Test
	void cmsCoassinadoDesembrulhadoDeDerBase64EZip() throws Exception {
		// This overload takes the certificate chain and builds a CMS signature that, as the
		// assertions show, embeds the data, the signer certificate, a SHA-256 digest OID and a
		// signing date.
		byte[] cms = Signer.sign(chave, cadeia, DOC)[0];
		SignedData sd = Signer.unwrap(cms).get(0);
		assertArrayEquals(DOC, sd.getData());
		Signature s = sd.getSignatures().get(0);
		assertEquals(cadeia[0], s.getSignerCertificate());
		assertEquals("2.16.840.1.101.3.4.2.1", s.getHashAlgorithm());
		assertNotNull(s.getSigningDate());

		// Signing existing CMS bytes adds a second signer over the same content, so unwrap still
		// yields DOC, now with two signatures.
		byte[] coassinado = Signer.sign(chave, Signer.SignatureAlgorithm.SHA1withRSA, cadeia, cms)[0];
		sd = Signer.unwrap(SigningUtilities.base64Encode(coassinado)).get(0);
		assertArrayEquals(DOC, sd.getData());
		assertEquals(2, sd.getSignatures().size());

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			// A directory entry comes first so getFiles has to skip it; only the .p7s entry
			// becomes a stream, hence the length of 1.
			zos.putNextEntry(new ZipEntry("pasta/"));
			zos.putNextEntry(new ZipEntry("pasta/documento.p7s"));
			zos.write(coassinado);
		}
		InputStream[] arquivos = ZipUtilities.getFiles(new ByteArrayInputStream(zip.toByteArray()));
		assertEquals(1, arquivos.length);
		assertEquals(2, Signer.unwrap(arquivos).get(0).getSignatures().size());
	}
}
