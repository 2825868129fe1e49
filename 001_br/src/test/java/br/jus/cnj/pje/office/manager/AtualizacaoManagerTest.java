/*
 * Checks the update manager against an embedded HTTP server on localhost:8180 that answers each
 * request with canned bytes looked up by request path. publicar stores an update.properties body
 * (version, package URL, package hash, extra lines) and the package bytes in that shared static
 * map, so each call replaces what the previous one served. Each check calls verificarAtualizacoes
 * to read the offer. The refusal checks then call iniciarAtualizacao, which must throw with a
 * message naming the reason. The server is started once before all tests and stopped after them.
 */
package br.jus.cnj.pje.office.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.cnj.pje.office.interfaces.LogProgresso;
import br.jus.cnj.pje.office.modelo.PJeOfficeAtualizacao;
import br.jus.cnj.pje.office.modelo.Versao;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verificacao e atualizacao contra um servidor local em 8180, o endereco do pjeOffice.properties.
 */
class AtualizacaoManagerTest {

	/**
	 * Request path to response body; a path missing from the map gives a null body and the handler
	 * fails on corpo.length.
	 */
	private static final Map<String, byte[]> RESPOSTAS = new HashMap<>();
	private static HttpServer servidor;
	/**
	 * The LogProgresso proxy answers every call with null, so progress output is discarded.
	 */
	private final AtualizacaoManager atualizacao = new Manager((LogProgresso) Proxy.newProxyInstance(
			LogProgresso.class.getClassLoader(), new Class<?>[] { LogProgresso.class }, (p, m, a) -> null))
			.getAtualizacaoManager();

	@BeforeAll
	static void iniciarServidor() throws Exception {
		// Backlog 0 lets HttpServer pick its system default.
		servidor = HttpServer.create(new InetSocketAddress("localhost", 8180), 0);
		servidor.createContext("/atualizacao/", troca -> {
			byte[] corpo = RESPOSTAS.get(troca.getRequestURI().getPath());
			// For an empty package the length is 0, which HttpServer treats as a chunked body, and
			// nothing is then written.
			troca.sendResponseHeaders(200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		servidor.start();
	}

	@AfterAll
	static void pararServidor() {
		servidor.stop(0);
	}

	/**
	 * extra is appended raw after the hash line, which lets a caller add keys such as
	 * update.arquivos.hash.a.txt=00.
	 */
	private static void publicar(String versao, byte[] pacote, String hash, String extra) {
		RESPOSTAS.put("/atualizacao/update.properties", ("app.version=" + versao
				+ "\nupdate.url=http://localhost:8180/atualizacao/pacote.zip\nupdate.hash=" + hash + "\n" + extra)
				.getBytes());
		RESPOSTAS.put("/atualizacao/pacote.zip", pacote);
	}

	/**
	 * The entry name is used verbatim, so zip("../fora.txt") yields an entry whose path climbs out
	 * of the folder it is extracted into.
	 */
	private static byte[] zip(String entrada) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			zos.putNextEntry(new ZipEntry(entrada));
			zos.write("conteudo".getBytes());
		}
		return bos.toByteArray();
	}

	@Test
	void versaoMaisNovaOferecidaEhAMesmaNao() throws Exception {
		// Versao treats a missing trailing component as zero: 2.1 and 2.1.0 compare equal.
		assertEquals(0, new Versao("2.1").compareTo(new Versao("2.1.0")));
		// Only the offer is read here, so an empty package and hash are enough.
		publicar("10.0.0", new byte[0], "", "");
		PJeOfficeAtualizacao oferta = atualizacao.verificarAtualizacoes();
		assertTrue(oferta.getTemNovaVersao());
		assertEquals("http://localhost:8180/atualizacao/pacote.zip", oferta.getUpdateUrl());
		// An offer of 2.0.0 is expected not to count as a newer version.
		publicar("2.0.0", new byte[0], "", "");
		assertFalse(atualizacao.verificarAtualizacoes().getTemNovaVersao());
	}

	@Test
	void pacoteAdulteradoOuComEntradaForaDaPastaRecusado(@TempDir File tmp) throws Exception {
		String tmpOriginal = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir points at the JUnit folder only for this test and is put back in finally,
		// so other code sees the original value.
		System.setProperty("java.io.tmpdir", tmp.getPath());
		try {
			byte[] pacote = zip("a.txt");
			// The published hash is of a different string, so the download's SHA-256 cannot match.
			publicar("10.0.0", pacote, DigestUtils.sha256Hex("outro"), "");
			assertRecusada("hash do arquivo baixado");

			// The package hash now matches, but the per-file hash 00 given for a.txt does not.
			publicar("10.0.0", pacote, DigestUtils.sha256Hex(pacote), "update.arquivos.hash.a.txt=00");
			assertRecusada("integridade do arquivo: a.txt");

			pacote = zip("../fora.txt");
			publicar("10.0.0", pacote, DigestUtils.sha256Hex(pacote), "");
			assertRecusada("fora do diretório");
			// The refused traversal entry must also leave no fora.txt in the temporary folder.
			assertFalse(new File(tmp, "fora.txt").exists());
		} finally {
			System.setProperty("java.io.tmpdir", tmpOriginal);
		}
	}

	/**
	 * Reads a fresh offer, expects iniciarAtualizacao to throw any Exception, and requires the
	 * message to contain motivo; the message is also the failure text.
	 */
	private void assertRecusada(String motivo) throws Exception {
		PJeOfficeAtualizacao oferta = atualizacao.verificarAtualizacoes();
		Exception e = assertThrows(Exception.class, () -> atualizacao.iniciarAtualizacao(oferta));
		assertTrue(e.getMessage().contains(motivo), e.getMessage());
	}
}
