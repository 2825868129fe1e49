/*
 * Signs the task's message with the given private key and posts the signature and the certificate
 * chain, both in Base64, as form fields to the server. The algorithm defaults to MD5withRSA when
 * blank and must match a Signer.SignatureAlgorithm name, ignoring case. Signing and encoding are
 * handed to the hash manager from the shared manager. This class checks the algorithm, performs
 * the upload and reads the reply.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.certificado.Signer;
import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.modelo.Requisicao;
import br.jus.cnj.pje.office.modelo.TarefaAutenticador;
import br.jus.cnj.pje.office.utils.StringUtils;
import br.jus.cnj.pje.office.utils.arquivo.HttpClientUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Classe responsável por assinar a mensagem de autenticação e enviá-la, com a cadeia de certificados, ao servidor.
 */
public class TarefaAutenticadorManager extends BaseManager {

	public TarefaAutenticadorManager(Manager manager) {
		super(manager);
	}

	/**
	 * The default is written into the task object before validation, so the task is changed as a
	 * side effect. The message is turned into bytes with the platform default charset.
	 */
	public void executarTarefa(final Requisicao requisicao, final TarefaAutenticador tarefa,
			PrivateKey privateKey, Certificate[] cadeiaCertificado) throws Exception {

		if (StringUtils.isNullOrEmpty(tarefa.getAlgoritmoAssinatura())) {
			tarefa.setAlgoritmoAssinatura(Signer.SignatureAlgorithm.MD5withRSA.name());
		}

		if (!this.isAlgoritmoValido(tarefa.getAlgoritmoAssinatura())) {
			throw new Exception(MessageFormat.format("O algoritmo {0} utilizado é inválido!", tarefa.getAlgoritmoAssinatura())); //$NON-NLS-1$
		}

		byte[] arquivoAssinadoBytes =
				this.getManager().getTarefaAssinadorHashManager().assinar(privateKey, tarefa.getAlgoritmoAssinatura(),
						tarefa.getMensagem().getBytes());

		// The progress dialog opens only after signing, so a signing failure leaves no dialog
		// open.
		this.getManager().getLogProgresso().mostrarDlgProgresso();

		getManager().getLogProgresso().printLogAndProgress("Convertendo o arquivo assinado"); //$NON-NLS-1$
		
		String arquivoAssinadoEmBase64 = 
				this.getManager().getTarefaAssinadorHashManager().converterArquivoAssinadoDeBytesParaBase64(arquivoAssinadoBytes);
		
		String certChainEmBase64 = this.getManager().getTarefaAssinadorHashManager().
				encodeCadeiaCertificado(cadeiaCertificado, false);
		
		this.enviarArquivoAssinadoDeAutenticacao(requisicao.getServidor() + tarefa.getEnviarPara(), 
				arquivoAssinadoEmBase64, certChainEmBase64, requisicao.getSessao());
		
	}

	/**
	 * Sends the two values as URL-encoded form fields named "assinatura" and "cadeiaCertificado".
	 * The cookie and version headers are added only when there is a cookie.
	 */
	private void enviarArquivoAssinadoDeAutenticacao(String url, String assinatura, String cadeiaCertificado, String cookie) throws Exception {
		getManager().getLogProgresso().printLogAndProgress("Enviando o arquivo assinado"); //$NON-NLS-1$

		CloseableHttpClient httpClient = HttpClientUtils.getHttpClient(url);
		
		HttpPost httpPost = new HttpPost(url);
		
		if (cookie != null) {
			httpPost.setHeader("Cookie", cookie);
			httpPost.setHeader("versao", PJeOffice.VERSAO); //$NON-NLS-1$
		}

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("assinatura", assinatura)); //$NON-NLS-1$
		parameters.add(new BasicNameValuePair("cadeiaCertificado", cadeiaCertificado)); //$NON-NLS-1$
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(parameters));
			CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
			String resultado = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			httpResponse.close();
			httpClient.close();
	
			// Only a 404 is treated as a connection failure here. Any other status goes on to the
			// "Erro:" body check.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw new Exception("Não foi possível conectar ao endereço: " + url);
			}
	
			if (resultado.startsWith("Erro:")) {
				throw new Exception(resultado.substring("Erro:".length()).trim());
			} else {
				getManager().getLogProgresso().printLog("Autenticação realizada com sucesso!"); //$NON-NLS-1$
			}
			
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException and ClientProtocolException are subclasses of
			// IOException, so they must be caught before it. Each handler logs the original
			// message and rethrows a user-facing one. The plain Exceptions thrown above are not
			// IOExceptions and pass through unchanged.
			getManager().getLogProgresso().printLog(e.getMessage());
			throw new Exception("Erro ao tentar codificar o conteúdo do envio da assinatura ao servidor. Favor tentar novamente."); //$NON-NLS-1$
		} catch (ClientProtocolException e) {
			getManager().getLogProgresso().printLog(e.getMessage());
			throw new Exception("Erro de protocolo de comunicação ao tentar enviar a assinatura ao servidor. Favor tentar novamente."); //$NON-NLS-1$
		} catch (IOException e) {
			getManager().getLogProgresso().printLog(e.getMessage());
			throw new Exception("Erro de comunicação ao tentar enviar a assinatura ao servidor. Favor tentar novamente."); //$NON-NLS-1$
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}
	}

	/**
	 * Compares lowercased names, so "md5withrsa" matches MD5withRSA. The loop does not stop at a
	 * match, but the result is the same. Null or empty input returns false.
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
}
