/*
 * End-to-end tests of signing, authentication and update tasks. They call executarRequisicao
 * directly with requests naming a ServidorPJe, which serves files from PASTA and writes what it
 * receives under PASTA/recebidos. Setup creates a PKCS#12 token with a shell script when it is
 * missing, loads it into the GarvaRo signer by answering the password dialog, and keeps the
 * certificate for checking signatures. Work that opens dialogs runs on its own thread through
 * emParalelo, while responder acts on each dialog in turn and waits for it to close. The update
 * test stops the web server and starts it again at the end.
 */
package br.jus.cnj.pje.office;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.cnj.pje.office.modelo.AutorizacaoServidor;

import substituto.pje.ServidorPJe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * Tarefas de assinatura e atualização de ponta a ponta contra o substituto do PJe, com o PKCS#12 de
 * stubs/token/criar-token.sh.
 */
class TarefasPJeTest {

	/**
	 * Every request names this address as its servidor, and setup authorizes it, so no permission
	 * prompt appears.
	 */
	private static final String SERVIDOR = "http://localhost:" + ServidorPJe.PORTA;
	/**
	 * Deleted and rebuilt in setup. The server reads the arquivos and atualizacao folders from
	 * here, and the tests read uploads back from recebidos.
	 */
	private static final File PASTA = new File("target/pje-tarefas");
	private static final byte[] CONTEUDO = "Petição de teste".getBytes(StandardCharsets.UTF_8);
	/**
	 * Closes an information or error message box as if OK were pressed.
	 */
	private static final Consumer<JOptionPane> OK = p -> p.setValue(JOptionPane.OK_OPTION);
	private static PJeOffice pjeOffice;
	private static ServidorPJe pje;
	private static String sessao;
	private static X509Certificate certificado;
	private static byte[] sucesso;
	private static byte[] erro;

	@BeforeAll
	static void iniciar() throws Exception {
		File token = new File("target/token-tarefas");
		// The script runs only when the .p12 file is absent, and a non-zero exit code fails the
		// whole setup.
		if (!new File(token, "teste.p12").exists()) {
			assertEquals(0, new ProcessBuilder("sh", "stubs/token/criar-token.sh", token.getPath()).inheritIO().start().waitFor());
		}
		if (PJeOffice.getInstance() == null) {
			PJeOffice.main(new String[0]);
		}
		pjeOffice = PJeOffice.getInstance();
		sucesso = pjeOffice.getImgDeSucessoBytes();
		erro = pjeOffice.getImgDeErroBytes();
		FileUtils.deleteDirectory(PASTA);
		escrever(new File(PASTA, "arquivos/peticao.txt"), new String(CONTEUDO, StandardCharsets.UTF_8));
		escrever(new File(PASTA, "arquivos/evento.xml"), "<eSocial xmlns=\"http://www.esocial.gov.br/schema/evt/evtInfoEmpregador/v02_05_00\">"
				+ "<evtInfoEmpregador Id=\"ID1\"><tpAmb>2</tpAmb></evtInfoEmpregador></eSocial>");
		pje = new ServidorPJe(PASTA);
		pje.iniciar();
		sessao = pje.novaSessao();
		// Inserted at index 0 so this entry is found first; it marks SERVIDOR as authorized.
		pjeOffice.getAutorizacoesServidores().add(0, new AutorizacaoServidor("PJe", SERVIDOR, true, "teste"));

		GarvaRo assinador = pjeOffice.getAssinador();
		// The key store is reset and pointed at the token file before initKeyStore, which then
		// asks for the password in a dialog.
		assinador.resetKeyStore();
		assinador.setKeyStoreAccessOption(GarvaRo.KeyStoreAccessOption.FIRST_ACCESS);
		assinador.getConfiguration().setKeyStore(KeyStoreHelper.Type.PKCS12, new File(token, "teste.p12"), "usuario");
		// initKeyStore blocks on the password dialog, so it runs on another thread while this one
		// fills the password field and closes the pane.
		Future<KeyStoreHelper> escolhido = emParalelo(assinador::initKeyStore);
		responder(JOptionPane.class, p -> {
			Dialogos.procurar(p, JPasswordField.class, f -> true).setText("1234");
			p.setValue("OK");
		});
		certificado = escolhido.get().getCertificate();
	}

	@AfterAll
	static void parar() {
		pje.parar();
	}

	@Test
	void assinaArquivosRemotos() throws Exception {
		// Two remote files fetched from the same URL: the first keeps signed attributes and sends
		// id=1 with its upload, and the second is signed without signed attributes. The received
		// .p7s files are named after each file's nome.
		assertArrayEquals(sucesso, requisitar("cnj.assinador", "{'modo':'remoto','algoritmoHash':'2.16.840.1.101.3.4.2.1','enviarPara':'/enviar',"
				+ "'arquivos':[{'nome':'peticao.txt','url':'/arquivos/peticao.txt','paramsEnvio':['id=1']},{'nome':'direta.txt',"
				+ "'url':'/arquivos/peticao.txt','terAtributosAssinados':false,'paramsEnvio':['nomeDoCampoDoArquivo=doc']}]}"));
		// verificar checks the embedded content and the signature against the token certificate.
		SignerInformation comAtributos = verificar(new CMSSignedData(ler("recebidos/peticao.txt.p7s")));
		assertEquals("2.16.840.1.101.3.4.2.1", comAtributos.getDigestAlgOID());
		assertNotNull(comAtributos.getSignedAttributes());
		assertNull(verificar(new CMSSignedData(ler("recebidos/direta.txt.p7s"))).getSignedAttributes());
		assertEquals("1", propriedades("recebidos/peticao.txt.p7s.properties").getProperty("id"));

		// resposta "Erro: ..." do servidor
		Future<byte[]> resultado = emParalelo(() -> requisitar("cnj.assinador",
				"{'modo':'remoto','enviarPara':'/outro','arquivos':[{'nome':'peticao.txt','url':'/arquivos/peticao.txt'}]}"));
		// The server's error answer reaches the user as a message box, and the request then
		// returns the error image.
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("caminho desconhecido"));
		assertArrayEquals(erro, resultado.get());
	}

	@Test
	void assinaArquivosLocais() throws Exception {
		File destino = new File(PASTA, "saida");
		destino.mkdirs();
		// Local mode opens two file choosers in turn, the source files and then the destination
		// folder, followed by a result message.
		Future<byte[]> resultado = emParalelo(() -> requisitar("cnj.assinador", "{'modo':'local','tipoAssinatura':'detached'}"));
		responder(JFileChooser.class, c -> escolher(c, new File(PASTA, "arquivos/peticao.txt")));
		responder(JFileChooser.class, c -> escolher(c, destino));
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("assinado(s) com sucesso"));
		assertArrayEquals(sucesso, resultado.get());
		byte[] p7s = Files.readAllBytes(new File(destino, "peticao.txt.p7s").toPath());
		// A detached .p7s holds no content, so it is verified by supplying CONTEUDO separately.
		assertNull(new CMSSignedData(p7s).getSignedContent());
		// sem algoritmoHash, o resumo é SHA-256
		assertEquals("2.16.840.1.101.3.4.2.1", verificar(new CMSSignedData(new CMSProcessableByteArray(CONTEUDO), p7s)).getDigestAlgOID());

		// pasta de destino não escolhida: o erro do trabalho em segundo plano chega ao usuário
		resultado = emParalelo(() -> requisitar("cnj.assinador", "{'modo':'local'}"));
		responder(JFileChooser.class, c -> escolher(c, new File(PASTA, "arquivos/peticao.txt")));
		responder(JFileChooser.class, JFileChooser::cancelSelection);
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("diretório de destino deve ser selecionado"));
		// Here get only waits for the request to finish.
		resultado.get();

		resultado = emParalelo(() -> requisitar("cnj.assinador", "{'modo':'local'}"));
		// Cancelling the first chooser leaves no files, so no destination chooser follows.
		responder(JFileChooser.class, JFileChooser::cancelSelection);
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("Selecione ao menos um arquivo"));
		assertArrayEquals(erro, resultado.get());
	}

	@Test
	void assinaXmlEnveloped() throws Exception {
		assertArrayEquals(sucesso, requisitar("cnj.assinador", "{'modo':'remoto','padraoAssinatura':'enveloped','enviarPara':'/enviar',"
				+ "'arquivos':[{'nome':'evento.xml','url':'/arquivos/evento.xml'}]}"));
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		// In enveloped mode the signature is appended as the last child of the root element, which
		// is where it is looked up.
		Node assinatura = fabrica.newDocumentBuilder().parse(new File(PASTA, "recebidos/evento.xml")).getDocumentElement().getLastChild();
		DOMValidateContext contexto = new DOMValidateContext(certificado.getPublicKey(), assinatura);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto));
	}

	@Test
	void assinaHashes() throws Exception {
		// The MD5 digest of the content is what every algorithm below receives as the hash field.
		byte[] hash = MessageDigest.getInstance("MD5").digest(CONTEUDO);
		String hex = HexFormat.of().formatHex(hash);
		for (String algoritmo : new String[] { "MD5withRSA", "SHA1withRSA", "SHA256withRSA", "ASN1MD5withRSA" }) {
			assertArrayEquals(sucesso, requisitar("cnj.assinadorHash", "{'algoritmoAssinatura':'" + algoritmo + "','uploadUrl':'/hash',"
					+ "'arquivos':[{'id':'" + algoritmo + "','codIni':'3','hash':'" + hex + "','idTarefa':4}]}"));
			Properties recebido = propriedades("recebidos/hash-" + algoritmo + ".properties");
			// The server saves each upload as hash-<id>.properties, and hash, codIni and idTarefa
			// must come back unchanged.
			assertEquals(List.of(hex, "3", "4"), List.of(recebido.getProperty("hash"), recebido.getProperty("codIni"), recebido.getProperty("idTarefa")));
			// o hash é o MD5 do conteúdo: assiná-lo com ASN1MD5withRSA dá a assinatura MD5withRSA do conteúdo
			boolean asn1 = algoritmo.startsWith("ASN1");
			Signature verificador = Signature.getInstance(asn1 ? "MD5withRSA" : algoritmo);
			verificador.initVerify(cadeia(recebido).get(0));
			// For ASN1MD5withRSA the verifier hashes CONTEUDO itself; for the others it receives
			// the hash bytes as the signed data.
			verificador.update(asn1 ? CONTEUDO : hash);
			assertTrue(verificador.verify(Base64.getDecoder().decode(recebido.getProperty("assinatura"))), algoritmo);
		}

		assertArrayEquals(sucesso, requisitar("cnj.assinadorHash",
				"{'algoritmoAssinatura':'SHA1withRSA','modoTeste':true,'uploadUrl':'/hash','arquivos':[{'id':'teste','hash':'00ff'}]}"));
		// In test mode the upload carries a fixed value instead of a signature, whatever the
		// algorithm.
		assertEquals("ASSINATURA_MODO_TESTE",
				new String(Base64.getDecoder().decode(propriedades("recebidos/hash-teste.properties").getProperty("assinatura"))));

		// algoritmo desconhecido é recusado; sem id, o servidor responde "Erro: ..."
		for (String[] caso : new String[][] { { "SHA512withRSA", "'id':'x'", "algoritmo SHA512withRSA" }, { "SHA1withRSA", "'codIni':'1'", "campo id" } }) {
			Future<byte[]> resultado = emParalelo(() -> requisitar("cnj.assinadorHash",
					"{'algoritmoAssinatura':'" + caso[0] + "','uploadUrl':'/hash','arquivos':[{" + caso[1] + ",'hash':'00ff'}]}"));
			// Each failing case shows exactly one message containing the expected text, and then
			// the request returns the error image.
			assertTrue(mensagem(responder(JOptionPane.class, OK)).contains(caso[2]));
			assertArrayEquals(erro, resultado.get());
		}
	}

	@Test
	void autentica() throws Exception {
		// The challenge text is signed and sent along with the certificate chain, and verified
		// below as MD5withRSA over its UTF-8 bytes.
		assertArrayEquals(sucesso, requisitar("cnj.autenticador", "{'enviarPara':'/autenticar','mensagem':'desafio-123'}"));
		Properties recebido = propriedades("recebidos/autenticacao.properties");
		assertEquals(certificado, cadeia(recebido).get(0));
		Signature verificador = Signature.getInstance("MD5withRSA");
		verificador.initVerify(certificado);
		verificador.update("desafio-123".getBytes(StandardCharsets.UTF_8));
		assertTrue(verificador.verify(Base64.getDecoder().decode(recebido.getProperty("assinatura"))));
	}

	@Test
	void atualiza() throws Exception {
		// Publishing only the current version means the check finds nothing newer and just reports
		// that it is up to date.
		escrever(new File(PASTA, "atualizacao/" + PJeOffice.VERSAO + "/teste-atualizacao/versao.txt"), PJeOffice.VERSAO);
		// Executors.callable wraps the void method so that emParalelo can run it.
		Future<?> verificacao = emParalelo(Executors.callable(pjeOffice::verificarAtualizacoes));
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("atualizada"));
		verificacao.get();

		// pacote alterado depois de publicado o update.properties: o hash não confere e nada muda
		File novo = new File(PASTA, "atualizacao/99.0/teste-atualizacao/versao.txt");
		escrever(novo, "99.0");
		File instalado = new File("target/teste-atualizacao/versao.txt");
		// Removing any earlier install lets exists() show whether this run installed anything.
		instalado.delete();
		verificacao = emParalelo(Executors.callable(pjeOffice::verificarAtualizacoes));
		responder(JOptionPane.class, p -> {
			// The file is rewritten while the confirmation dialog is open, so the download after
			// YES gets the altered bytes.
			escrever(novo, "99.0 alterada");
			p.setValue(JOptionPane.YES_OPTION);
		});
		assertTrue(mensagem(responder(JOptionPane.class, OK)).contains("hash do arquivo baixado"));
		verificacao.get();
		assertFalse(instalado.exists());

		// o pjeOfficeAtualizador.jar copia a nova versão sobre a pasta da aplicação (target); o pacote traz o próprio
		// atualizador, que passa da pasta temporária, em outro sistema de arquivos (/dev/shm), para a da aplicação
		FileUtils.copyFile(new File("target/pjeOfficeAtualizador.jar"), new File(PASTA, "atualizacao/99.0/pjeOfficeAtualizador.jar"));
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir is a JVM-wide property, so it points to /dev/shm only for this check and
		// is restored in finally.
		System.setProperty("java.io.tmpdir", "/dev/shm");
		try {
			verificacao = emParalelo(Executors.callable(pjeOffice::verificarAtualizacoes));
			responder(JOptionPane.class, p -> p.setValue(JOptionPane.YES_OPTION));
			verificacao.get();
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		// Installation is polled for, at most 100 times every 200 ms (about 20 seconds).
		for (int i = 0; i < 100 && !instalado.exists(); i++) {
			Thread.sleep(200);
		}
		// The altered text is expected because that is the file the server now serves for version
		// 99.0.
		assertEquals("99.0 alterada", Files.readString(instalado.toPath()));
		// a atualização parou o servidor web; os outros testes o usam
		pjeOffice.getManager().getServidorWebManager().iniciarServidorWeb(pjeOffice);
	}

	private static byte[] requisitar(String tarefaId, String tarefa) throws Exception {
		String json = new ObjectMapper().writeValueAsString(Map.of("aplicacao", "PJe", "servidor", SERVIDOR, "sessao", sessao,
				"codigoSeguranca", "teste", "tarefaId", tarefaId, "tarefa", tarefa.replace('\'', '"')));
		// The query string goes straight to executarRequisicao without URL encoding, with an empty
		// header map.
		return pjeOffice.executarRequisicao("r=" + json + "&u=1", new HashMap<>());
	}

	private static SignerInformation verificar(CMSSignedData cms) throws Exception {
		assertArrayEquals(CONTEUDO, (byte[]) cms.getSignedContent().getContent());
		// Only the first signer is checked.
		SignerInformation assinante = cms.getSignerInfos().iterator().next();
		assertTrue(assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado)));
		return assinante;
	}

	private static List<? extends Certificate> cadeia(Properties recebido) throws Exception {
		// cadeiaCertificado holds a Base64 PkiPath; callers take index 0 as the signer
		// certificate.
		return CertificateFactory.getInstance("X.509").generateCertPath(new ByteArrayInputStream(
				Base64.getDecoder().decode(recebido.getProperty("cadeiaCertificado"))), "PkiPath").getCertificates();
	}

	private static byte[] ler(String caminho) throws IOException {
		return Files.readAllBytes(new File(PASTA, caminho).toPath());
	}

	private static Properties propriedades(String caminho) throws IOException {
		Properties propriedades = new Properties();
		try (FileInputStream entrada = new FileInputStream(new File(PASTA, caminho))) {
			propriedades.load(entrada);
		}
		return propriedades;
	}

	private static void escrever(File arquivo, String texto) {
		try {
			FileUtils.writeStringToFile(arquivo, texto, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void escolher(JFileChooser seletor, File arquivo) {
		seletor.setSelectedFiles(new File[] { arquivo });
		seletor.approveSelection();
	}

	private static String mensagem(JOptionPane pergunta) {
		// String.valueOf is needed because the message is an Object.
		return String.valueOf(pergunta.getMessage());
	}

	private static <T> Future<T> emParalelo(Callable<T> acao) {
		FutureTask<T> tarefa = new FutureTask<>(acao);
		// One plain thread per action; get on the returned future rethrows any failure wrapped in
		// an ExecutionException.
		new Thread(tarefa).start();
		return tarefa;
	}

	/**
	 * Espera um componente do tipo dado numa janela, age sobre ele no Swing e espera a janela fechar (o Dialogos.responder
	 * só aciona botões; aqui se digita, escolhe arquivos e lê a mensagem).
	 */
	private static <T extends Component> T responder(Class<T> tipo, Consumer<T> acao) throws Exception {
		// Up to 600 polls of 100 ms each, about one minute.
		for (int i = 0; i < 600; i++) {
			T componente = Dialogos.procurar(tipo, c -> true);
			if (componente != null) {
				Thread.sleep(300); // o JOptionPane zera o valor ao terminar de se mostrar
				// a janela é tomada antes: ao fechar, o JOptionPane sai dela
				Window janela = SwingUtilities.getWindowAncestor(componente);
				SwingUtilities.invokeAndWait(() -> acao.accept(componente));
				// Waiting on the window rather than on the component lets the next dialog in the
				// sequence be found without mistaking it for this one.
				while (janela.isShowing()) {
					Thread.sleep(50);
				}
				return componente;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(tipo.getSimpleName() + " não apareceu");
	}
}
