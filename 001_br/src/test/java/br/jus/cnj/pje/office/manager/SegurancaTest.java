/*
 * Checks the server authorization manager and the ASN1MD5withRSA signing mode with the private key
 * from stubs/pje/PJeOffice.key, loaded once before the tests. verificar builds a security code by
 * RSA-encrypting an "application:server,server" text with that private key and Base64-encoding it,
 * then asks verificarCodigoSeguranca whether it fits the request's application and server. The
 * signing check signs a precomputed MD5 digest and verifies the bytes with a standard MD5withRSA
 * verifier over the raw data, using the public key the manager exposes.
 */
package br.jus.cnj.pje.office.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.Requisicao;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Codigo de seguranca e assinatura ASN1MD5withRSA com a chave de stubs/pje/PJeOffice.key,
 * par do PJeOffice.cer.
 */
class SegurancaTest {

	private static PrivateKey chave;
	private final Manager manager = new Manager((LogProgresso) Proxy.newProxyInstance(
			LogProgresso.class.getClassLoader(), new Class<?>[] { LogProgresso.class }, (p, m, a) -> null));

	@BeforeAll
	static void carregarChave() throws Exception {
		String pem = new String(Files.readAllBytes(Paths.get("stubs/pje/PJeOffice.key")));
		// The regex strips the PEM header and footer; commons-codec skips characters outside the
		// Base64 alphabet, so the line breaks left behind do no harm. The key must be PKCS#8.
		chave = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decodeBase64(pem.replaceAll("-----[A-Z ]+-----", ""))));
	}

	private boolean verificar(String aplicacao, String servidor, String texto) throws Exception {
		// Encrypting with the private key yields what a holder of the public key can decrypt.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, chave);
		Requisicao requisicao = new Requisicao();
		requisicao.setAplicacao(aplicacao);
		requisicao.setServidor(servidor);
		requisicao.setCodigoSeguranca(Base64.encodeBase64String(cipher.doFinal(texto.getBytes("UTF-8"))));
		return manager.getAutorizacaoServidorManager().verificarCodigoSeguranca(requisicao);
	}

	@Test
	void codigoDeSegurancaConfereAplicacaoEhServidor() throws Exception {
		assertTrue(verificar("PJe", "http://localhost:8180", "PJe:http://localhost:8180"));
		// The code lists servers after the colon, separated by commas; a request matches when its
		// server equals one of them.
		assertTrue(verificar("PJe", "http://localhost:8180", "PJe:http://outro:8080,http://localhost:8180"));
		assertFalse(verificar("Outra", "http://localhost:8180", "PJe:http://localhost:8180"));
		assertFalse(verificar("PJe", "http://localhost:8180/", "PJe:http://outro:8080,http://localhost:8180"));

		Requisicao falsa = new Requisicao();
		falsa.setAplicacao("PJe");
		falsa.setServidor("http://localhost:8180");
		// Plain Base64 of the text, not encrypted, must make verification throw a RuntimeException
		// rather than return false.
		falsa.setCodigoSeguranca(Base64.encodeBase64String("PJe:http://localhost:8180".getBytes()));
		assertThrows(RuntimeException.class, () -> manager.getAutorizacaoServidorManager().verificarCodigoSeguranca(falsa));
	}

	@Test
	void asn1Md5ComRsaEhMd5ComRsaDosDados() throws Exception {
		byte[] dados = "dados do documento".getBytes();
		// assinar receives only the MD5 digest, yet its output must verify as MD5withRSA over the
		// full data.
		byte[] assinatura = manager.getTarefaAssinadorHashManager().assinar(chave, "ASN1MD5withRSA",
				MessageDigest.getInstance("MD5").digest(dados));
		Signature md5ComRsa = Signature.getInstance("MD5withRSA");
		// This works only if the manager's public key is the pair of the stub private key.
		md5ComRsa.initVerify(manager.getAutorizacaoServidorManager().getPJeOfficeChavePublica());
		md5ComRsa.update(dados);
		assertTrue(md5ComRsa.verify(assinatura));
	}
}
