/*
 * Serves a fixed set of paths from a local data folder, bound only to the loopback address.
 * Sessions are kept only in memory and are lost when the server stops. Uploads and signed hashes
 * are written as files and properties files under recebidos. The update package is zipped again on
 * each request from the highest-numbered version folder.
 */
package substituto.pje;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Substituto da aplicação web PJe, o programa hospedeiro cujas páginas pedem tarefas ao PJeOffice.
 * Servidor HTTP em localhost:8180 sobre uma pasta de dados:
 * <ul>
 * <li>GET /sessao: abre uma sessão e devolve o seu cookie (JSESSIONID=...), que as requisições
 * levam em "sessao";</li>
 * <li>GET /arquivos/{nome}: o arquivo {pasta}/arquivos/{nome} para assinatura;</li>
 * <li>POST /enviar (multipart): o arquivo assinado, no campo "arquivo" ou no dado em
 * nomeDoCampoDoArquivo, e os demais parâmetros de envio;</li>
 * <li>POST /hash: id, codIni, hash, assinatura, cadeiaCertificado e idTarefa de um hash assinado;</li>
 * <li>POST /autenticar: assinatura e cadeiaCertificado da mensagem de autenticação;</li>
 * <li>GET /atualizacao/update.properties e /atualizacao/pacote.zip: a versão mais alta entre as
 * pastas {pasta}/atualizacao/{versão}/, empacotada no pedido;</li>
 * <li>GET /codigo?aplicacao=...&amp;servidores=s1,s2: código de segurança, "aplicacao:s1,s2"
 * cifrado com a chave privada stubs/pje/PJeOffice.key (par do PJeOffice.cer), em base64.</li>
 * </ul>
 * Baixar e enviar exigem o cookie de uma sessão aberta. O que chega fica em {pasta}/recebidos.
 */
public class ServidorPJe {

	public static final int PORTA = 8180;

	private static final String CHAVE = "stubs/pje/PJeOffice.key";

	private final File pasta;
	private final File recebidos;
	private final Set<String> sessoes = ConcurrentHashMap.newKeySet();
	private HttpServer servidor;

	public ServidorPJe(File pasta) {
		this.pasta = pasta;
		this.recebidos = new File(pasta, "recebidos");
	}

	public static void main(String[] args) throws Exception {
		new ServidorPJe(new File(args[0])).iniciar();
		System.out.println("Substituto do PJe em http://localhost:" + PORTA + "/, pasta " + args[0]);
	}

	public void iniciar() throws IOException {
		recebidos.mkdirs();
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTA), 0);
		servidor.createContext("/", troca -> {
			try {
				tratar(troca);
			} catch (Exception e) {
				responder(troca, 500, "Erro: " + e.getMessage());
			}
		});
		servidor.start();
	}

	public void parar() {
		servidor.stop(0);
	}

	public String novaSessao() {
		String sessao = "JSESSIONID=" + UUID.randomUUID();
		sessoes.add(sessao);
		return sessao;
	}

	private void tratar(HttpExchange troca) throws Exception {
		String caminho = troca.getRequestURI().getPath();
		boolean post = "POST".equals(troca.getRequestMethod());
		if (caminho.equals("/sessao")) {
			String sessao = novaSessao();
			troca.getResponseHeaders().add("Set-Cookie", sessao);
			responder(troca, 200, sessao);
		} else if (caminho.equals("/codigo")) {
			Map<String, String> campos = lerCampos(troca.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			responder(troca, 200, codigoSeguranca(campos.get("aplicacao") + ":" + campos.get("servidores")));
		} else if (caminho.startsWith("/atualizacao/")) {
			File versao = versaoMaisAlta();
			if (versao == null) {
				responder(troca, 404, "Erro: não há versão em " + new File(pasta, "atualizacao"));
				return;
			}
			Properties propriedades = new Properties();
			byte[] pacote = empacotar(versao, propriedades);
			if (caminho.equals("/atualizacao/pacote.zip")) {
				responder(troca, 200, pacote);
			} else {
				propriedades.setProperty("app.version", versao.getName());
				propriedades.setProperty("update.url",
						"http://" + troca.getRequestHeaders().getFirst("Host") + "/atualizacao/pacote.zip");
				propriedades.setProperty("update.hash", gerarHash(pacote));
				ByteArrayOutputStream saida = new ByteArrayOutputStream();
				propriedades.store(saida, null);
				responder(troca, 200, saida.toByteArray());
			}
		} else if (!sessaoValida(troca.getRequestHeaders().getFirst("Cookie"))) {
			responder(troca, 403, "Erro: sessão inválida ou ausente.");
		} else if (!post && caminho.startsWith("/arquivos/")) {
			File arquivo = new File(new File(pasta, "arquivos"), new File(caminho).getName());
			if (arquivo.isFile()) {
				responder(troca, 200, Files.readAllBytes(arquivo.toPath()));
			} else {
				responder(troca, 404, "Erro: arquivo não encontrado: " + arquivo.getName());
			}
		} else if (post && caminho.equals("/enviar")) {
			responder(troca, 200, receberArquivo(troca));
		} else if (post && caminho.equals("/hash")) {
			Map<String, String> campos = lerFormulario(troca);
			responder(troca, 200, guardar(campos, "hash-" + campos.get("id"), "id", "hash", "assinatura", "cadeiaCertificado"));
		} else if (post && caminho.equals("/autenticar")) {
			responder(troca, 200, guardar(lerFormulario(troca), "autenticacao", "assinatura", "cadeiaCertificado"));
		} else {
			responder(troca, 404, "Erro: caminho desconhecido: " + caminho);
		}
	}

	private boolean sessaoValida(String cookie) {
		if (cookie != null) {
			for (String parte : cookie.split(";")) {
				if (sessoes.contains(parte.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Grava os campos em recebidos/{nome}.properties, se nenhum obrigatório faltar.
	 */
	private String guardar(Map<String, String> campos, String nome, String... obrigatorios) throws IOException {
		for (String obrigatorio : obrigatorios) {
			if (campos.get(obrigatorio) == null || campos.get(obrigatorio).isEmpty()) {
				return "Erro: o campo " + obrigatorio + " não foi enviado.";
			}
		}
		Properties propriedades = new Properties();
		propriedades.putAll(campos);
		try (OutputStream saida = new FileOutputStream(new File(recebidos, new File(nome).getName() + ".properties"))) {
			propriedades.store(saida, null);
		}
		return "Sucesso";
	}

	private Map<String, String> lerFormulario(HttpExchange troca) throws IOException {
		String tipo = troca.getRequestHeaders().getFirst("Content-Type");
		Charset charset = charset(tipo);
		return lerCampos(new String(troca.getRequestBody().readAllBytes(), charset), charset);
	}

	private static Map<String, String> lerCampos(String texto, Charset charset) {
		Map<String, String> campos = new HashMap<>();
		if (texto != null) {
			for (String par : texto.split("&")) {
				int igual = par.indexOf('=');
				String chave = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), charset);
				campos.put(chave, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), charset));
			}
		}
		return campos;
	}

	/**
	 * Lê o corpo multipart/form-data: grava o arquivo assinado em recebidos/{nome do arquivo} e os
	 * campos de texto em recebidos/{nome do arquivo}.properties.
	 */
	private String receberArquivo(HttpExchange troca) throws IOException {
		String tipo = troca.getRequestHeaders().getFirst("Content-Type");
		String limiteTexto = parametro(tipo, "boundary");
		if (limiteTexto == null) {
			return "Erro: o envio não é multipart/form-data.";
		}
		byte[] limite = ("\r\n--" + limiteTexto).getBytes(StandardCharsets.ISO_8859_1);
		byte[] corpo = troca.getRequestBody().readAllBytes();
		byte[] dados = new byte[corpo.length + 2];
		dados[0] = '\r';
		dados[1] = '\n';
		System.arraycopy(corpo, 0, dados, 2, corpo.length);

		Map<String, String> campos = new HashMap<>();
		Map<String, byte[]> arquivos = new HashMap<>();
		Map<String, String> nomesArquivos = new HashMap<>();
		int posicao = indexOf(dados, limite, 0);
		while (posicao >= 0 && dados.length > posicao + limite.length + 1 && dados[posicao + limite.length] != '-') {
			int inicio = posicao + limite.length + 2;
			int fimCabecalho = indexOf(dados, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
			int proxima = indexOf(dados, limite, fimCabecalho + 4);
			if (fimCabecalho < 0 || proxima < 0) {
				return "Erro: corpo multipart incompleto.";
			}
			String cabecalho = new String(dados, inicio, fimCabecalho - inicio, StandardCharsets.UTF_8);
			byte[] conteudo = Arrays.copyOfRange(dados, fimCabecalho + 4, proxima);
			String nome = parametro(cabecalho, "name");
			String nomeArquivo = parametro(cabecalho, "filename");
			if (nomeArquivo != null) {
				arquivos.put(nome, conteudo);
				nomesArquivos.put(nome, new File(nomeArquivo).getName());
			} else {
				campos.put(nome, new String(conteudo, charset(cabecalho)));
			}
			posicao = proxima;
		}

		String campoArquivo = campos.getOrDefault("nomeDoCampoDoArquivo", "arquivo");
		if (!arquivos.containsKey(campoArquivo)) {
			return "Erro: o arquivo assinado (campo " + campoArquivo + ") não foi enviado.";
		}
		String nomeArquivo = nomesArquivos.get(campoArquivo);
		Files.write(new File(recebidos, nomeArquivo).toPath(), arquivos.get(campoArquivo));
		return guardar(campos, nomeArquivo);
	}

	private static String parametro(String cabecalho, String nome) {
		if (cabecalho == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + nome + "=\"?([^\";\\r\\n]*)").matcher(cabecalho);
		return m.find() ? m.group(1) : null;
	}

	private static Charset charset(String tipo) {
		String nome = parametro(tipo, "charset");
		return nome == null ? StandardCharsets.UTF_8 : Charset.forName(nome);
	}

	private static int indexOf(byte[] dados, byte[] procurado, int de) {
		for (int i = Math.max(de, 0); i <= dados.length - procurado.length; i++) {
			int j = 0;
			while (j < procurado.length && dados[i + j] == procurado[j]) {
				j++;
			}
			if (j == procurado.length) {
				return i;
			}
		}
		return -1;
	}

	private File versaoMaisAlta() {
		File[] versoes = new File(pasta, "atualizacao").listFiles(File::isDirectory);
		if (versoes == null || versoes.length == 0) {
			return null;
		}
		return Collections.max(Arrays.asList(versoes), Comparator.comparing(File::getName, (a, b) -> {
			String[] x = a.split("\\.");
			String[] y = b.split("\\.");
			for (int i = 0; i < Math.max(x.length, y.length); i++) {
				int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
				if (d != 0) {
					return d;
				}
			}
			return 0;
		}));
	}

	/**
	 * Empacota a pasta da versão num zip (cada pasta antes dos seus arquivos) e anota o hash de
	 * cada arquivo em update.arquivos.hash.{caminho}.
	 */
	private byte[] empacotar(File versao, Properties hashes) throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(saida)) {
			empacotar(zip, versao, "", hashes);
		}
		return saida.toByteArray();
	}

	private void empacotar(ZipOutputStream zip, File dir, String caminho, Properties hashes) throws Exception {
		File[] arquivos = dir.listFiles();
		Arrays.sort(arquivos);
		for (File arquivo : arquivos) {
			ZipEntry entrada = new ZipEntry(caminho + arquivo.getName() + (arquivo.isDirectory() ? "/" : ""));
			entrada.setTime(arquivo.lastModified());
			zip.putNextEntry(entrada);
			if (arquivo.isDirectory()) {
				zip.closeEntry();
				empacotar(zip, arquivo, entrada.getName(), hashes);
			} else {
				byte[] conteudo = Files.readAllBytes(arquivo.toPath());
				zip.write(conteudo);
				zip.closeEntry();
				hashes.setProperty("update.arquivos.hash." + entrada.getName(), gerarHash(conteudo));
			}
		}
	}

	private static String gerarHash(byte[] dados) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(dados));
	}

	public static String codigoSeguranca(String texto) throws Exception {
		PrivateKey chave;
		try (PEMParser leitor = new PEMParser(new FileReader(CHAVE))) {
			Object objeto = leitor.readObject();
			chave = new JcaPEMKeyConverter().getPrivateKey(objeto instanceof PEMKeyPair
					? ((PEMKeyPair) objeto).getPrivateKeyInfo() : (PrivateKeyInfo) objeto);
		}
		Cipher cifra = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cifra.init(Cipher.ENCRYPT_MODE, chave);
		return Base64.getEncoder().encodeToString(cifra.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
	}

	private static void responder(HttpExchange troca, int status, String texto) throws IOException {
		troca.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
		responder(troca, status, texto.getBytes(StandardCharsets.UTF_8));
	}

	private static void responder(HttpExchange troca, int status, byte[] corpo) throws IOException {
		troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(corpo);
		}
	}
}
