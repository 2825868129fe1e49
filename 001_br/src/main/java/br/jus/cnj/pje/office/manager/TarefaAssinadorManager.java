/*
 * Gathers the files of a signing task, signs each one, and either posts the result to the server
 * or writes it to a folder the user picks. executarTarefa is the entry point: in REMOTO mode it
 * downloads the listed files from the request's server, otherwise it lets the user choose local
 * files. It then opens the key store and passes the list to the CMS path (assinarEhEnviarArquivos)
 * or, for the ENVELOPED standard, the XML path (assinarXmlEnviarArquivos). Both paths report
 * through the manager's shared progress log and end by closing the progress dialog and logging out
 * of the key store. In local mode the signing runs in a SwingWorker, and its errors surface in
 * done().
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.modelo.ArquivoParaAssinatura;
import br.jus.cnj.pje.office.modelo.AssinadorArquivo;
import br.jus.cnj.pje.office.modelo.AssinadorModo;
import br.jus.cnj.pje.office.modelo.AssinadorPadraoAssinatura;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAssinador;
import br.jus.cnj.pje.office.utils.arquivo.Downloader;
import br.jus.cnj.pje.office.utils.arquivo.HttpClientUtils;
import br.jus.cnj.pje.office.utils.interfaces.DownloadClient;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import com.github.garvaro.GarvaRo;
import com.github.garvaro.keystore.KeyStoreHelper;
import com.github.garvaro.model.SignedMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Classe responsável por gerenciar o download, assinatura, envio e gravação dos arquivos assinados.
 */
public class TarefaAssinadorManager extends BaseManager {

	public TarefaAssinadorManager(Manager manager) {
		super(manager);
	}

	/**
	 * Downloads every file listed in the task, in order, into memory, building each URL from the
	 * request's server prefix plus the file's relative URL. Any failed download ends the whole
	 * loop with a RuntimeException naming the file, and the files already fetched are dropped. A
	 * task with no files returns an empty list.
	 */
	public List<ArquivoParaAssinatura> realizarDownloadsDoArquivos(Requisicao requisicao, TarefaAssinador tarefa) {
		List<ArquivoParaAssinatura> arquivosParaAssinatura = new ArrayList<ArquivoParaAssinatura>();
		for (AssinadorArquivo arquivo : tarefa.getArquivos()) {
			final String url = requisicao.getServidor() + arquivo.getUrl();
			// A new callback is made for each file, so each download opens the progress dialog at
			// its start and closes it at its end.
			Downloader downloader = new Downloader(new DownloadClient() {
				@Override
				public void onStartDownload(long total) {
					getManager().getLogProgresso().mostrarDlgProgresso();
					getManager().getLogProgresso().printLog("Iniciando o download do arquivo: " + url);
				}

				@Override
				public void onEndDownload() {
					getManager().getLogProgresso().printLog("Download finalizado com sucesso!");
					getManager().getLogProgresso().fecharDlgProgresso();
				}

				@Override
				public void onDownloadStatus(long total, int written) {
					// The zero check avoids dividing by zero when the size is unknown. For
					// example, 512 written of 2048 gives 25.0, and the int cast prints "25".
					double percentual = (total != 0) ? (written * 100.0) / total : 0.0;
					getManager().getLogProgresso().printProgress(MessageFormat.format("Baixando {0}% ", (int)percentual));
				}
			});
			// The request's session cookie goes with the download so the server accepts it as the
			// same session.
			downloader.setCookie(requisicao.getSessao());
			ByteArrayOutputStream arquivoBaixado;
			try {
				arquivoBaixado = downloader.download(url);
			} catch (Exception e) {
				throw new RuntimeException("Erro ao realizar o download do arquivo (" + arquivo.getNome()
						+ ") para assinatura, mensagem interna: " + e.getMessage());
			}
			arquivosParaAssinatura.add(new ArquivoParaAssinatura(arquivo.getNome(), arquivoBaixado.toByteArray(),
					arquivo.getParamsEnvio(), arquivo.isTerAtributosAssinados()));
		}
		return arquivosParaAssinatura;
	}

	/**
	 * Posts one signed message as multipart. The signature bytes go under the field named by
	 * determinaNomeDoCampoDoArquivoAssinado, with the original name plus ".p7s". Each paramsEnvio
	 * entry follows as a text part. The reply body is read as UTF-8. A body starting with "Erro:"
	 * becomes an exception with the rest trimmed, so "Erro: sem acesso" gives "sem acesso". Any
	 * other body counts as success.
	 */
	private void enviarArquivoAssinado(SignedMessage arquivoAssinado, List<String> paramsEnvio, String url, String cookie,
			String headerUserAgent) throws Exception {
		getManager().getLogProgresso().mostrarDlgProgresso();
		getManager().getLogProgresso().printLogAndProgress("Enviando: " + arquivoAssinado.getMessageToSign().getName());
		CloseableHttpClient httpClient = HttpClientUtils.getHttpClient(url, headerUserAgent);
		HttpPost httpPost = new HttpPost(url);

		// The version header is sent only together with a cookie.
		if (cookie != null) {
			httpPost.setHeader("Cookie", cookie);
			httpPost.setHeader("versao", PJeOffice.VERSAO);
		}

		// Os parametros q não são classe BIN com o arquivo para envio, é tratado abaixo
		String chaveParam;
		String valorParam;
		String nomeDoCampoDoArquivoAssinado = determinaNomeDoCampoDoArquivoAssinado(paramsEnvio);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addPart(nomeDoCampoDoArquivoAssinado,
				new ByteArrayBody(arquivoAssinado.getSignedMessage(), arquivoAssinado.getMessageToSign().getName() + ".p7s"));
		// Each entry must contain '='. Without one, indexOf returns -1 and substring throws. The
		// split is at the first '=', so "a=b=c" gives key "a" and value "b=c". The
		// nomeDoCampoDoArquivo entry is also sent here as an ordinary text part.
		for (String paramCompleto : paramsEnvio) {
			chaveParam = paramCompleto.substring(0, paramCompleto.indexOf('='));
			valorParam = paramCompleto.substring(paramCompleto.indexOf('=') + "=".length());
			builder.addPart(chaveParam, new StringBody(valorParam, ContentType.TEXT_PLAIN));
		}
		
		httpPost.setEntity(builder.build());

		// Executa o envio das informações "POST"
		String resultado;
		// try-with-resources closes the response first and then the client, even when reading the
		// body fails.
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
			resultado = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		}

		if (resultado.startsWith("Erro:")) {
			throw new Exception(resultado.substring("Erro:".length()).trim());
		} else {
			getManager().getLogProgresso().printLog("Arquivo enviado com sucesso: " + arquivoAssinado.getMessageToSign().getName());
		}

	}

	/**
	 * Same flow as enviarArquivoAssinado, but the body is the signed XML text encoded as UTF-8,
	 * and the file keeps its original name with no ".p7s" suffix.
	 */
	private void enviarArquivoXmlAssinado(String arquivoAssinado, List<String> paramsEnvio, String url, String cookie,
			String headerUserAgent, String arquivoNome) throws Exception {
		getManager().getLogProgresso().mostrarDlgProgresso();
		getManager().getLogProgresso().printLogAndProgress("Enviando: " + arquivoNome);
		CloseableHttpClient httpClient = HttpClientUtils.getHttpClient(url, headerUserAgent);
		HttpPost httpPost = new HttpPost(url);

		if (cookie != null) {
			httpPost.setHeader("Cookie", cookie);
			httpPost.setHeader("versao", PJeOffice.VERSAO);
		}

		// Os parametros q não são classe BIN com o arquivo para envio, é tratado abaixo
		String chaveParam;
		String valorParam;
		String nomeDoCampoDoArquivoAssinado = determinaNomeDoCampoDoArquivoAssinado(paramsEnvio);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addPart(nomeDoCampoDoArquivoAssinado,
						new ByteArrayBody(arquivoAssinado.getBytes(StandardCharsets.UTF_8), arquivoNome));
		for (String paramCompleto : paramsEnvio) {
			chaveParam = paramCompleto.substring(0, paramCompleto.indexOf('='));
			valorParam = paramCompleto.substring(paramCompleto.indexOf('=') + "=".length());
			builder.addPart(chaveParam, new StringBody(valorParam, ContentType.TEXT_PLAIN));
		}
		
		httpPost.setEntity(builder.build());

		// Executa o envio das informações "POST"
		String resultado;
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
			resultado = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
		}

		if (resultado.startsWith("Erro:")) {
			throw new Exception(resultado.substring("Erro:".length()).trim());
		} else {
			getManager().getLogProgresso().printLog("Arquivo enviado com sucesso: " + arquivoNome);
		}

	}
	
	/**
	 * Scans all the parameters for the key "nomeDoCampoDoArquivo". If it appears more than once,
	 * the last one wins. With no such key, or an empty list, the field name is "arquivo". Entries
	 * without '=' throw, as in the send loop.
	 */
	private String determinaNomeDoCampoDoArquivoAssinado(List<String> paramsEnvio) {
		String chaveParam;
		String valorParam;
		final String DEFAULT_PARAM_ARQUIVO_NAME = "arquivo";
		String nomeDoCampoDoArquivo = DEFAULT_PARAM_ARQUIVO_NAME;
		for (String paramCompleto : paramsEnvio) {
			chaveParam = paramCompleto.substring(0, paramCompleto.indexOf('='));
			valorParam = paramCompleto.substring(paramCompleto.indexOf('=') + "=".length());
			if (chaveParam.equals("nomeDoCampoDoArquivo")) {
				nomeDoCampoDoArquivo = valorParam;
			}
		}
		return nomeDoCampoDoArquivo;
	}

	/**
	 * Grava o arquivo assinado no caminho indicado em um JFileChooser que permite selecionar apenas diretórios.
	 * 
	 * @param arquivoAssinado
	 * @param diretorioDestino
	 * @param fileName
	 * @throws Exception
	 */
	private void gravarArquivoXmlAssinado(String arquivoAssinado, File diretorioDestino, String fileName) throws Exception {
		// A null folder means the chooser was cancelled. Throwing here stops the signing loop at
		// the first file. FileOutputStream truncates an existing file of the same name.
		if (diretorioDestino != null) {
			try (FileOutputStream fos = new FileOutputStream(new File(diretorioDestino, fileName))) {
				fos.write(arquivoAssinado.getBytes(StandardCharsets.UTF_8));
				fos.flush();
			}
			getManager().getLogProgresso().printLog("Arquivo gravado com sucesso: " + fileName);
		} else {
			throw new Exception("O diretório de destino deve ser selecionado");
		}
	}

	
	/**
	 * Grava o arquivo assinado no caminho indicado em um JFileChooser que permite selecionar apenas diretórios.
	 * 
	 * @param arquivoAssinado
	 * @param diretorioDestino
	 * @throws Exception
	 */
	private void gravarArquivoAssinado(SignedMessage arquivoAssinado, File diretorioDestino) throws Exception {
		if (diretorioDestino != null) {
			getManager().getLogProgresso().mostrarDlgProgresso();
			// The output name is the original file name plus ".p7s", so "peca.pdf" becomes
			// "peca.pdf.p7s".
			String fileName = arquivoAssinado.getMessageToSign().getName() + ".p7s";
			try (FileOutputStream fos = new FileOutputStream(new File(diretorioDestino, fileName))) {
				fos.write(arquivoAssinado.getSignedMessage());
				fos.flush();
			}
			getManager().getLogProgresso().printLog("Arquivo gravado com sucesso: " + fileName);
		} else {
			throw new Exception("O diretório de destino deve ser selecionado");
		}
	}

	/**
	 * Returns null when the user cancels or closes the dialog. Callers pass that null on to the
	 * writers, which then throw.
	 */
	private File getDiretorioDestinoGravacao() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Selecione onde será(ão) gravado(s) o(s) arquivo(s) assinado(s)");
		int retorno = fc.showOpenDialog(null);
		if (retorno == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			getManager().getLogProgresso().printLog("Operação cancelada pelo usuário");
		}
		return null;
	}

	/**
	 * In LOCAL mode the folder is asked for once, before signing, so every file of the task lands
	 * in the same folder. Each file is signed as attached or detached according to the task's
	 * signature type, using the task's hash algorithm, and then sent or saved right away. A
	 * failure stops the remaining files, and those already sent or saved stay that way.
	 */
	public void assinarEhEnviarArquivos(Requisicao requisicao, TarefaAssinador tarefa, GarvaRo assinador,
			List<ArquivoParaAssinatura> arquivosParaAssinatura) throws Exception {

		File diretorioDestinoGravacao = null;
		if (AssinadorModo.LOCAL == tarefa.getModo()) {
			diretorioDestinoGravacao = getDiretorioDestinoGravacao();
		}

		try {
			for (ArquivoParaAssinatura arquivoParaAssinatura : arquivosParaAssinatura) {

				SignedMessage arquivoAssinado = assinador.signMessage(arquivoParaAssinatura.toMessageToSign(),
						tarefa.getTipoAssinatura().isAttached(), tarefa.getAlgoritmoHash());

				if (AssinadorModo.REMOTO == tarefa.getModo()) {
					enviarArquivoAssinado(arquivoAssinado, arquivoParaAssinatura.getParamsEnvio(),
							requisicao.getServidor() + tarefa.getEnviarPara(), requisicao.getSessao(),
							requisicao.getHeaderUserAgent());
				}

				if (AssinadorModo.LOCAL == tarefa.getModo()) {
					gravarArquivoAssinado(arquivoAssinado, diretorioDestinoGravacao);
				}

			}
		} finally {
			// Runs on success and on failure alike, ending the key store session opened in
			// executarTarefa.
			getManager().getLogProgresso().fecharDlgProgresso();
			assinador.logoutKeyStore();
		}
	}

	/**
	 * The XML path signs each file's bytes through a fresh TarefaAssinadorXML using the key store
	 * helper. The assinador is used here only for the logout in finally. Results are sent or saved
	 * under the file's own name.
	 */
	public void assinarXmlEnviarArquivos(Requisicao requisicao, TarefaAssinador tarefa, GarvaRo assinador,
			List<ArquivoParaAssinatura> arquivosParaAssinatura, KeyStoreHelper keyStore) throws Exception {

		File diretorioDestinoGravacao = null;
		if (AssinadorModo.LOCAL == tarefa.getModo()) {
			diretorioDestinoGravacao = getDiretorioDestinoGravacao();
		}

		try {
			for (ArquivoParaAssinatura arquivoParaAssinatura : arquivosParaAssinatura) {
				TarefaAssinadorXML tarefaAssinadorXML = new TarefaAssinadorXML();
				String xmlAssinado = tarefaAssinadorXML.assinaXmlEnvioEsocial(keyStore, arquivoParaAssinatura.getArquivoBytes());
						

				if (AssinadorModo.REMOTO == tarefa.getModo()) {
					enviarArquivoXmlAssinado(xmlAssinado, arquivoParaAssinatura.getParamsEnvio(),
							requisicao.getServidor() + tarefa.getEnviarPara(), requisicao.getSessao(),
							requisicao.getHeaderUserAgent(),arquivoParaAssinatura.getArquivoNome());
				}

				if (AssinadorModo.LOCAL == tarefa.getModo()) {
					gravarArquivoXmlAssinado(xmlAssinado, diretorioDestinoGravacao,arquivoParaAssinatura.getArquivoNome());
				}

			}
		} finally {
			getManager().getLogProgresso().fecharDlgProgresso();
			assinador.logoutKeyStore();
		}
	}

	/**
	 * In REMOTO mode everything runs on the calling thread, and errors reach the caller. In LOCAL
	 * mode the method returns as soon as the worker starts, so signing errors are not thrown to
	 * the caller. They are logged and shown in done() instead.
	 */
	public void executarTarefa(final Requisicao requisicao, final TarefaAssinador tarefa, final GarvaRo assinador) throws Exception {
		List<ArquivoParaAssinatura> arquivosParaAssinatura = new ArrayList<ArquivoParaAssinatura>();

		if (AssinadorModo.REMOTO == tarefa.getModo()) {
			// Baixa os arquivos....
			arquivosParaAssinatura = realizarDownloadsDoArquivos(requisicao, tarefa);
		} else {

			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(true);
			fc.setDialogTitle("Selecione o(s) arquivo(s) a ser(em) assinado(s)");

			int retorno = fc.showOpenDialog(null);
			// Cancelling aborts before the key store is opened.
			if (retorno != JFileChooser.APPROVE_OPTION) {
				getManager().getLogProgresso().printLog("Operação cancelada pelo usuário");
				throw new Exception("Selecione ao menos um arquivo para assinatura!");
			}

			File[] files = fc.getSelectedFiles();
			// Each chosen file is read whole into memory and gets an empty list of send
			// parameters, since local files are never posted.
			for (File file : files) {
				byte[] bytes = Files.readAllBytes(file.toPath());

				arquivosParaAssinatura.add(new ArquivoParaAssinatura(file.getName(), bytes, new ArrayList<String>(0)));
			}
		}

		// The key store is opened only after the files are gathered, so a cancelled chooser or a
		// failed download never asks for it.
		KeyStoreHelper keyStore = assinador.initKeyStore();
		// Assina cada arquivo obtido anteriormente e envia ao servidor ou grava localmente
		final List<ArquivoParaAssinatura> arquivosFinal = new ArrayList<ArquivoParaAssinatura>(arquivosParaAssinatura);

		if (AssinadorModo.REMOTO == tarefa.getModo()) {
			// The ENVELOPED standard sends the files through the XML signer. Every other standard
			// goes through the CMS signer.
			if (AssinadorPadraoAssinatura.ENVELOPED == tarefa.getPadraoAssinatura()) {
				assinarXmlEnviarArquivos(requisicao, tarefa, assinador, arquivosFinal, keyStore);
			} else {
				assinarEhEnviarArquivos(requisicao, tarefa, assinador, arquivosFinal);
			}
			getManager().getLogProgresso().printLogAndProgress("Assinatura concluída.");
		} else {
			SwingWorker<Void, Integer> sw = new SwingWorker<Void, Integer>() {
				@Override
				protected Void doInBackground() throws Exception {
					if (AssinadorPadraoAssinatura.ENVELOPED == tarefa.getPadraoAssinatura()) {
						assinarXmlEnviarArquivos(requisicao, tarefa, assinador, arquivosFinal, keyStore);
					} else {
						assinarEhEnviarArquivos(requisicao, tarefa, assinador, arquivosFinal);
					}
					getManager().getLogProgresso().printLogAndProgress("Assinatura concluída.");
					JFrameUtils.showInfo("Informação", "Arquivo(s) assinado(s) com sucesso!");
					return null;
				}

				@Override
				protected void done() {
					try {
						get();
					} catch (Exception e) {
						// get() wraps an exception from doInBackground in ExecutionException.
						// Unwrapping shows the original message, while an InterruptedException's
						// own message is shown as is.
						String mensagem = (e instanceof ExecutionException ? e.getCause() : e).getMessage();
						getManager().getLogProgresso().printLog("Erro: " + mensagem);
						JFrameUtils.showError("Erro ao executar a tarefa", mensagem);
					}
				}
			};
			sw.execute();
		}
	}

}
