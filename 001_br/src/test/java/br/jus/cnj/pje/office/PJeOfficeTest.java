/*
 * Starts the application once per JVM through PJeOffice.main, or reuses the running instance, and
 * drives it over its local web server on ports 8800 (HTTP) and 8801 (HTTPS), as a browser page
 * would. A JDK HttpServer on a free port receives whatever the application uploads and records
 * each body in recebidos. Dialogs are answered by Dialogos threads started just before the request
 * that opens them, and Swing windows are found by polling. Tests share the static instance and its
 * authorization list, so each one clears the state it depends on before it starts.
 */
package br.jus.cnj.pje.office;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.cnj.pje.office.modelo.AutorizacaoServidor;

import substituto.pje.ServidorPJe;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inicia o PJeOffice (PJeOffice.main) e faz as requisições pelo servidor web, como as páginas do PJe.
 */
class PJeOfficeTest {

	/**
	 * Hash-signing task in test mode. The checks on recebidos show that its relative uploadUrl
	 * reaches the server named in each request, here the recording HttpServer.
	 */
	private static final String TAREFA = "{\"algoritmoAssinatura\":\"SHA256withRSA\",\"modoTeste\":true,\"uploadUrl\":\"/upload\","
			+ "\"arquivos\":[{\"id\":\"7\",\"codIni\":\"8\",\"hash\":\"00ff\",\"idTarefa\":9}]}";
	/**
	 * Copy-on-write list because the HttpServer handler thread appends while the test thread reads
	 * and clears it.
	 */
	private static final List<String> recebidos = new CopyOnWriteArrayList<>();
	private static PJeOffice pjeOffice;
	private static String servidor;

	@BeforeAll
	static void iniciar() throws Exception {
		// main runs only when no instance exists, because other test classes in the same JVM start
		// the application too.
		if (PJeOffice.getInstance() == null) {
			PJeOffice.main(new String[0]);
		}
		pjeOffice = PJeOffice.getInstance();
		pjeOffice.getAutorizacoesServidores().clear();
		// faz as vezes do PJe, que recebe as assinaturas
		HttpServer pje = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		pje.createContext("/", t -> {
			// Each entry is the User-Agent, a space and the raw request body, which the prefix and
			// contains checks below rely on.
			recebidos.add(t.getRequestHeaders().getFirst("User-Agent") + " " + new String(t.getRequestBody().readAllBytes(), UTF_8));
			// Content length 7 matches the seven UTF-8 bytes written next.
			t.sendResponseHeaders(200, 7);
			t.getResponseBody().write("Sucesso".getBytes(UTF_8));
			t.close();
		});
		pje.start();
		// Port 0 asked for any free port, so the real port is read back after start.
		servidor = "http://localhost:" + pje.getAddress().getPort();
	}

	@Test
	void paginasDoServico() throws Exception {
		Properties properties = new Properties();
		properties.load(PJeOffice.class.getResourceAsStream("/pjeOffice.properties"));
		assertTrue(ler("http://localhost:8800/pjeOffice/").contains("em execução"));
		assertEquals(properties.getProperty("app.version"), ler("http://localhost:8800/pjeOffice/versao/"));

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(PJeOffice.class.getResourceAsStream("/PJeOfficeSSL.jks"), "pjeoffice".toCharArray());
		// The application's own key store serves as the trust anchor, so this one connection
		// accepts its certificate without touching the JVM default trust store.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:8801/pjeOffice/versao/").openConnection();
		https.setSSLSocketFactory(ssl.getSocketFactory());
		// Over HTTPS the version page must equal PJeOffice.VERSAO, while over HTTP it was compared
		// with app.version from the properties resource.
		assertEquals(PJeOffice.VERSAO, new String(https.getInputStream().readAllBytes(), UTF_8));
	}

	@Test
	void autorizacaoDoServidor() throws Exception {
		recebidos.clear();
		pjeOffice.getAutorizacoesServidores().clear();
		// Developer mode lets requests carrying the arbitrary security code "x" through;
		// requisicoesInvalidasECodigoDeSeguranca shows the code is checked when this mode is off.
		pjeOffice.alterarSituacaoModoDesenvolvedor(true);
		assertTrue(pjeOffice.getManager().getPJeOfficeManager().verificarSeModoAdministradorEstaHabilitado());
		byte[] sucesso = pjeOffice.getImgDeSucessoBytes();
		byte[] erro = pjeOffice.getImgDeErroBytes();
		// Sempre e Nunca ficam guardados e não perguntam de novo; Sim desta vez e Não perguntam a cada vez
		Dialogos.responder("Sempre");
		assertArrayEquals(sucesso, requisitar(servidor + "/sempre", "cnj.assinadorHash", TAREFA));
		assertArrayEquals(sucesso, requisitar(servidor + "/sempre", "cnj.assinadorHash", TAREFA));
		Dialogos.responder("Nunca");
		assertArrayEquals(erro, requisitar(servidor + "/nunca", "cnj.assinadorHash", TAREFA));
		assertArrayEquals(erro, requisitar(servidor + "/nunca", "cnj.assinadorHash", TAREFA));
		Dialogos.responder("Sim desta vez");
		assertArrayEquals(sucesso, requisitar(servidor + "/vez", "cnj.assinadorHash", TAREFA));
		Dialogos.responder("Não");
		// "Sim desta vez" was not stored, so /vez prompts again and this time is refused.
		assertArrayEquals(erro, requisitar(servidor + "/vez", "cnj.assinadorHash", TAREFA));

		// Three uploads: two for /sempre and one for the accepted /vez request; refused requests
		// upload nothing.
		assertEquals(3, recebidos.size());
		assertTrue(recebidos.get(0).startsWith("NavegadorTeste "), recebidos.get(0));
		// The assinatura field carries the fixed Base64 value that test mode produces instead of a
		// real signature.
		assertTrue(recebidos.get(0).contains("assinatura=QVNTSU5BVFVSQV9NT0RPX1RFU1RF"), recebidos.get(0));
		Map<String, Boolean> guardadas = new HashMap<>();
		for (AutorizacaoServidor a : pjeOffice.getManager().getAutorizacaoServidorManager().recuperarAutorizacoesServidores()) {
			guardadas.put(a.getServidor(), a.isAutorizado());
		}
		// Only Sempre and Nunca answers persist, so the /vez server must be absent from the stored
		// list.
		assertEquals(Map.of(servidor + "/sempre", true, servidor + "/nunca", false), guardadas);

		// sem código de segurança (modo desenvolvedor), a autorização guardada também vale nas seguintes
		Dialogos.responder("Sempre");
		// A null code is serialised as JSON null; one "Sempre" answer must cover both calls,
		// because the second call finds the stored authorization.
		assertArrayEquals(sucesso, requisitar(query(servidor + "/semcodigo", null, "cnj.assinadorHash", TAREFA)));
		assertArrayEquals(sucesso, requisitar(query(servidor + "/semcodigo", null, "cnj.assinadorHash", TAREFA)));
	}

	@Test
	void janelaDeAutorizacoes() throws Exception {
		List<AutorizacaoServidor> autorizacoes = pjeOffice.getAutorizacoesServidores();
		autorizacoes.clear();
		// The test relies on the table rows following list order: row 0 is the refused server, to
		// be authorized, and row 1 is the one to delete.
		autorizacoes.add(new AutorizacaoServidor("PJe", "http://negado", false, "c"));
		autorizacoes.add(new AutorizacaoServidor("PJe", "http://excluido", true, "c"));
		// invokeLater leaves the test thread free to poll for the table while the dialog is open.
		SwingUtilities.invokeLater(pjeOffice::mostrarDlgAutorizacaoServidor);
		JTable tabela = esperar(JTable.class, t -> true);
		clicar(tabela, 0, "Autorizar");
		clicar(tabela, 1, "Excluir");
		// The stored list is read only after the window is disposed, expecting both changes to
		// have been persisted by then.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(tabela).dispose());
		List<AutorizacaoServidor> guardadas = pjeOffice.getManager().getAutorizacaoServidorManager().recuperarAutorizacoesServidores();
		assertEquals(1, guardadas.size());
		assertEquals("http://negado", guardadas.get(0).getServidor());
		assertTrue(guardadas.get(0).isAutorizado());
	}

	@Test
	void janelasDoDesenvolvedorEDeLog() throws Exception {
		recebidos.clear();
		pjeOffice.alterarSituacaoModoDesenvolvedor(true);
		SwingUtilities.invokeLater(pjeOffice::mostrarDlgDesenvolvedor);
		// The editable text area is the request input; the log window found later is told apart
		// from it by being read-only.
		JTextArea texto = esperar(JTextArea.class, JTextArea::isEditable);
		String requisicao = json(servidor + "/desenvolvedor", "x", "cnj.assinadorHash", TAREFA);
		SwingUtilities.invokeAndWait(() -> texto.setText(requisicao));
		Dialogos.responder("Sim desta vez");
		// esperar polls on the test thread, and only the resulting doClick is queued on the event
		// thread and waited for.
		SwingUtilities.invokeAndWait(esperar(JButton.class, b -> b.getText().startsWith("Executar"))::doClick);
		assertEquals(1, recebidos.size());

		pjeOffice.mostrarDlgLog();
		assertTrue(esperar(JTextArea.class, t -> !t.isEditable()).getText().contains("Iniciando a execução da requisição"));
	}

	/**
	 * Selects the row, then clicks the button whose text is exactly the label, each step waited
	 * for on the event thread so the click acts on that row.
	 */
	private static void clicar(JTable tabela, int linha, String botao) throws Exception {
		SwingUtilities.invokeAndWait(() -> tabela.setRowSelectionInterval(linha, linha));
		SwingUtilities.invokeAndWait(esperar(JButton.class, b -> botao.equals(b.getText()))::doClick);
	}

	/**
	 * Polls the visible windows every 100 ms, up to 100 times (about 10 seconds), and fails the
	 * test if nothing matches.
	 */
	private static <T extends Component> T esperar(Class<T> tipo, Predicate<T> condicao) throws Exception {
		for (int i = 0; i < 100; i++) {
			T componente = Dialogos.procurar(tipo, condicao);
			if (componente != null) {
				return componente;
			}
			Thread.sleep(100);
		}
		throw new AssertionError(tipo.getSimpleName() + " não apareceu");
	}

	@Test
	void requisicoesInvalidasECodigoDeSeguranca() throws Exception {
		pjeOffice.alterarSituacaoModoDesenvolvedor(false);
		assertFalse(pjeOffice.getManager().getPJeOfficeManager().verificarSeModoAdministradorEstaHabilitado());
		// Each query must be refused: an empty JSON object, a missing tarefaId, a missing tarefa,
		// and a wrong code outside developer mode. Each refusal shows one message box, answered
		// with OK.
		String[] queries = { "r=%7B%7D", query(servidor, "x", null, TAREFA), query(servidor, "x", "cnj.assinadorHash", null),
				// fora do modo desenvolvedor o código de segurança é conferido com o PJeOffice.cer
				query(servidor + "/codigo", "x", "cnj.assinadorHash", TAREFA) };
		for (String q : queries) {
			Dialogos.responder("OK");
			assertArrayEquals(pjeOffice.getImgDeErroBytes(), requisitar(q), q);
		}
		Dialogos.responder("Sim desta vez");
		// The valid code is computed by ServidorPJe from the application name and the server URL
		// joined by a colon.
		String codigo = ServidorPJe.codigoSeguranca("PJe:" + servidor + "/codigo");
		assertArrayEquals(pjeOffice.getImgDeSucessoBytes(), requisitar(query(servidor + "/codigo", codigo, "cnj.assinadorHash", TAREFA)));
	}

	private static String json(String servidor, String codigo, String tarefaId, String tarefa) throws Exception {
		Map<String, String> r = new HashMap<>(Map.of("aplicacao", "PJe", "servidor", servidor, "sessao", "JSESSIONID=1"));
		r.put("codigoSeguranca", codigo);
		r.put("tarefaId", tarefaId);
		r.put("tarefa", tarefa);
		return new ObjectMapper().writeValueAsString(r);
	}

	private static String query(String servidor, String codigo, String tarefaId, String tarefa) throws Exception {
		// The JSON travels URL-encoded in parameter r, with u set to 1.
		return "r=" + URLEncoder.encode(json(servidor, codigo, tarefaId, tarefa), UTF_8) + "&u=1";
	}

	private static byte[] requisitar(String servidor, String tarefaId, String tarefa) throws Exception {
		return requisitar(query(servidor, "x", tarefaId, tarefa));
	}

	private static byte[] requisitar(String query) throws Exception {
		// A 40-second read timeout outlasts the 30 seconds a responder waits, so an unanswered
		// dialog ends in a timeout error instead of a hang.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8800/pjeOffice/requisicao/?" + query).openConnection();
		c.setRequestProperty("User-Agent", "NavegadorTeste");
		c.setReadTimeout(40000);
		return c.getInputStream().readAllBytes();
	}

	private static String ler(String url) throws Exception {
		return new String(new URL(url).openStream().readAllBytes(), UTF_8);
	}
}
