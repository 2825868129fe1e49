/*
 * Signs hashes that the caller has already computed and posts each signature back to the
 * requesting server. executarTarefa first signs every hex hash in the task with the private key.
 * It then uploads the results with one form POST per file, all sharing one encoded certificate
 * chain. Progress messages go through the manager's progress dialog at each step. In test mode a
 * fixed byte string replaces each signature and a fixed text replaces the chain.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.certificado.Signer;
import br.jus.cnj.certificado.SigningUtilities;
import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.modelo.AssinadorHashArquivo;
import br.jus.cnj.pje.office.modelo.AssinadorHashArquivoAssinado;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAssinadorHash;
import br.jus.cnj.pje.office.provider.PJeProvider;
import br.jus.cnj.pje.office.utils.StringUtils;
import br.jus.cnj.pje.office.utils.arquivo.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TarefaAssinadorHashManager extends BaseManager {

	public TarefaAssinadorHashManager(Manager manager) {
		super(manager);
		// Security.addProvider does nothing and returns -1 when a provider with the same name is
		// already installed, so building several managers does not add duplicates.
		Security.addProvider(new PJeProvider());
	}

	public List<AssinadorHashArquivoAssinado> assinarModoHash(TarefaAssinadorHash tarefa, PrivateKey privateKey) throws Exception {
		// The algorithm is checked before any file is processed, so an invalid name fails the
		// whole task without producing any signatures.
		if (!this.isAlgoritmoValido(tarefa.getAlgoritmoAssinatura())) {
			throw new Exception(MessageFormat.format("O algoritmo {0} utilizado é inválido!", tarefa.getAlgoritmoAssinatura()));
		}

		List<AssinadorHashArquivoAssinado> arquivosAssinados = new ArrayList<AssinadorHashArquivoAssinado>();

		int i = 0;
		// i gives 1-based positions for the messages, e.g. "2 de 5" for the second of five files.
		int total = tarefa.getArquivos().size();

		for (AssinadorHashArquivo assinadorHashArquivo : tarefa.getArquivos()) {
			// Log operação/progresso
			this.getManager().getLogProgresso().printLogAndProgress("Convertendo o documento {0} de {1} para bytes.", (i + 1), total);

			byte[] arquivoParaAssinaturaBytes = this.converterArquivoParaBytes(assinadorHashArquivo.getHash());

			// Log operação/progresso
			this.getManager().getLogProgresso().printLogAndProgress("Assinado o documento {0} de {1} para bytes.", (i + 1), total);

			// If assinar throws, mostrarDlgProgresso is skipped and the exception leaves the loop
			// with the dialog still closed.
			this.getManager().getLogProgresso().fecharDlgProgresso();
			byte[] arquivoAssinadoBytes = this.assinar(privateKey, tarefa.getAlgoritmoAssinatura(),
					arquivoParaAssinaturaBytes, tarefa.isModoTeste());
			this.getManager().getLogProgresso().mostrarDlgProgresso();

			// Log operação/progresso
			this.getManager().getLogProgresso().printLogAndProgress("Convertendo o documento para base 64 {0} de {1} para bytes.", (i + 1), total);

			arquivosAssinados.add(
					new AssinadorHashArquivoAssinado(
							assinadorHashArquivo, this.converterArquivoAssinadoDeBytesParaBase64(arquivoAssinadoBytes)));
			i++;
		}

		return arquivosAssinados;
	}

	/**
	 * The name is compared case-insensitively with the constant names of
	 * Signer.SignatureAlgorithm, and a null or empty name fails. Signature.getInstance later
	 * receives the task's string unchanged, so it must also resolve through an installed provider.
	 */
	private boolean isAlgoritmoValido(String algoritmoAssinatura) {
		boolean retorno = false;

		if (StringUtils.isNullOrEmpty(algoritmoAssinatura)) {
			retorno = false;
		} else {
			Signer.SignatureAlgorithm[] values = Signer.SignatureAlgorithm.values();
			for (Signer.SignatureAlgorithm sa : values) {
				if (sa.name().toLowerCase().equals(algoritmoAssinatura.toLowerCase())) {
					retorno = true;
				}
			}
		}

		return retorno;
	}

	public byte[] assinar(PrivateKey privateKey, String algoritmo, byte[] mensagemBytes) throws Exception {
		return this.assinar(privateKey, algoritmo, mensagemBytes, false);
	}

	/**
	 * Test mode returns before the key or algorithm is touched, so privateKey may be null then.
	 * getBytes uses the platform default charset.
	 */
	public byte[] assinar(PrivateKey privateKey, String algoritmo, byte[] mensagemBytes, boolean modoTeste)
			throws Exception {

		if (modoTeste) {
			return "ASSINATURA_MODO_TESTE".getBytes();
		}

		Signature signature = null;

		try {
			// Each stage has its own rewrapped message. getInstance can fail with
			// NoSuchAlgorithmException, initSign with InvalidKeyException, and update or sign with
			// SignatureException; each message includes the exception class and text.
			signature = Signature.getInstance(algoritmo);
			signature.initSign(privateKey);

			try {
				signature.update(mensagemBytes);
				return signature.sign();
			} catch (SignatureException e) {
				String msg = MessageFormat.format("Erro ao tentar assinar o documento, mensagem interna: [{0}: {1}]",
						e.getClass().getCanonicalName(), e.getLocalizedMessage());
				throw new Exception(msg);
			}
		} catch (InvalidKeyException e) {
			throw new Exception(
					MessageFormat.format("Chave privada inválida, mensagem interna: [{0}: {1}]",
							e.getClass().getCanonicalName(), e.getLocalizedMessage()));
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(
					MessageFormat.format(
							"Não foi possível recuperar o algoritmo ({0}) de assinatura, mensagem interna: [{1}: {2}]",
							algoritmo, e.getClass().getCanonicalName(), e.getLocalizedMessage()));
		}
	}

	public String converterArquivoAssinadoDeBytesParaBase64(byte[] arquivoAssinadoBytes) throws IOException {
		return new String(SigningUtilities.base64Encode(arquivoAssinadoBytes));
	}

	/**
	 * Each pair of hex characters becomes one byte, e.g. "0aFF" gives {0x0A, (byte) 0xFF}. With
	 * odd length the last character is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public byte[] converterArquivoParaBytes(String hash) {
		byte[] b = new byte[hash.length() / 2];
		for (int i = 0; i < hash.length() / 2; i++) {
			String byteHex = hash.substring(i * 2, i * 2 + 2);
			b[i] = (byte) (Integer.parseInt(byteHex, 16) & 0xFF);
		}
		return b;
	}

	public String encodeCadeiaCertificado(Certificate[] cadeiaCertificado, boolean isModoTeste)
			throws CertificateException, IOException {
		// The test-mode text is encoded with the platform default charset before Base64.
		if (isModoTeste) {
			return new String(SigningUtilities.base64Encode(("coração intrépido infalível").getBytes()));
		}
		return SigningUtilities.encodeCertChain(cadeiaCertificado);
	}

	public void enviarArquivosAssinados(Requisicao requisicao, TarefaAssinadorHash tarefa,
			Certificate[] certsChain, List<AssinadorHashArquivoAssinado> arquivosAssinados)
			throws Exception {

		// The chain is encoded once and reused for every upload.
		String cadeiaCertificadoEncoded = encodeCadeiaCertificado(certsChain, tarefa.isModoTeste());

		int i = 0;
		int total = arquivosAssinados.size();

		for (AssinadorHashArquivoAssinado arquivoAssinado : arquivosAssinados) {
			// Log operação/progresso
			this.getManager().getLogProgresso().printLogAndProgress("Enviando arquivo assinado {0} de {1}.", (i + 1), total);

			// The URL is the server and the upload path joined with no separator added. Files are
			// sent one at a time, so the first failure stops the loop after the earlier files were
			// already accepted.
			this.enviarArquivoAssinado(requisicao.getServidor() + tarefa.getUploadUrl(), arquivoAssinado.getArquivoAssinado(),
					cadeiaCertificadoEncoded, arquivoAssinado.getArquivoOriginal().getId(),
					arquivoAssinado.getArquivoOriginal().getHash(), arquivoAssinado.getArquivoOriginal().getCodIni(),
					requisicao.getSessao(), requisicao.getHeaderUserAgent(), arquivoAssinado.getArquivoOriginal().getIdTarefa());
			i++;
		}
	}

	private void enviarArquivoAssinado(String url, String assinatura, String cadeiaCertificado, String id, String hash, String codIni,
			String cookie, String headerUserAgent, Long idTarefa) throws Exception {
		// Cria o cliente que será utilizado para o envio
		CloseableHttpClient httpClient = HttpClientUtils.getHttpClient(url, headerUserAgent);

		// Cria post com a URL de envio do arquivo
		HttpPost httpPost = new HttpPost(url);

		// The versao header is sent only when a session cookie is present.
		if (cookie != null) {
			httpPost.setHeader("Cookie", cookie);
			// Header com a versão do PJeOffice
			httpPost.setHeader("versao", PJeOffice.VERSAO);
		}

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("id", id));
		parameters.add(new BasicNameValuePair("codIni", codIni));
		parameters.add(new BasicNameValuePair("hash", hash));
		parameters.add(new BasicNameValuePair("assinatura", assinatura));
		parameters.add(new BasicNameValuePair("cadeiaCertificado", cadeiaCertificado));
		// idTarefa is omitted from the form when it is null rather than sent empty.
		if (idTarefa != null){
			parameters.add(new BasicNameValuePair("idTarefa", idTarefa.toString()));
		}

		try {
			// Cria o envio e executa o cliente para terminar a chamada HTTP
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));
			CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
			// Recupera o resultado do envio
			String resultado = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

			// Fecha a conexão
			httpResponse.close();
			httpClient.close();
			// Verifica o resultado informado no corpo da resposta
			if (resultado.startsWith("Sucesso")) {
				this.getManager().getLogProgresso().printLog("Arquivo enviado com sucesso: " + hash);
				return;
			} else if (resultado.startsWith("Erro:")) {
				throw new Exception(resultado.substring(5).trim());
			} else {
				throw new Exception("Erro ao enviar o arquivo assinado!");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new Exception(
					"Erro ao tentar codificar o conteúdo do envio da assinatura ao servidor. Favor tentar novamente.");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new Exception(
					"Erro de protocolo de comunicação ao tentar enviar a assinatura ao servidor. Favor tentar novamente.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception(
					"Erro de comunicação ao tentar enviar a assinatura ao servidor. Favor tentar novamente.");
		} finally {
			// The finally block closes the client on the error paths that never reached the close
			// above.
			if (httpClient != null){
				httpClient.close();
			}
		}
	}

	public void executarTarefa(Requisicao requisicao, TarefaAssinadorHash tarefa, PrivateKey privateKey,
			Certificate[] certChain) throws Exception {
		// All files are signed before any upload starts, so a signing failure sends nothing to the
		// server.
		List<AssinadorHashArquivoAssinado> arquivosAssinados = this.getManager().getTarefaAssinadorHashManager()
				.assinarModoHash(tarefa, privateKey);

		this.getManager().getTarefaAssinadorHashManager().enviarArquivosAssinados(requisicao, tarefa, certChain,
				arquivosAssinados);
	}

}
