/*
 * Downloads a URL into memory over a fresh HTTP client, optionally sending a cookie. It reports
 * progress to a DownloadClient: one start call with the announced length, a status call after each
 * chunk, and an end call once the body is read.
 */
package br.jus.cnj.pje.office.utils.arquivo;

import br.jus.cnj.pje.office.utils.interfaces.DownloadClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class Downloader {

	private final DownloadClient cliente;
	private String cookie;

	public Downloader(DownloadClient cliente) {
		this.cliente = cliente;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	/**
	 * Baixa o conteudo da url, informando o andamento ao cliente.
	 */
	public ByteArrayOutputStream download(String url) throws Exception {
		// One client is made per download and closed in the finally block, whatever the outcome.
		CloseableHttpClient httpClient = HttpClientUtils.getHttpClient(url);
		try {
			HttpGet httpGet = new HttpGet(url);
			if (cookie != null) {
				httpGet.setHeader("Cookie", cookie);
			}
			CloseableHttpResponse resposta = httpClient.execute(httpGet);
			int status = resposta.getStatusLine().getStatusCode();
			// Any status other than 200 stops the download before the DownloadClient is told
			// anything.
			if (status != HttpStatus.SC_OK) {
				resposta.close();
				throw new Exception("O servidor respondeu " + status + " para " + url);
			}
			HttpEntity entidade = resposta.getEntity();
			// The length comes from the Content-Length header and is negative when the server
			// sends none, so onStartDownload and onDownloadStatus can receive a negative total.
			long total = entidade.getContentLength();
			cliente.onStartDownload(total);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = entidade.getContent();
			byte[] buffer = new byte[4096];
			int lidos;
			while ((lidos = is.read(buffer)) != -1) {
				bos.write(buffer, 0, lidos);
				// Reported after every read of up to 4096 bytes, with the running byte count so
				// far.
				cliente.onDownloadStatus(total, bos.size());
			}
			resposta.close();
			cliente.onEndDownload();
			return bos;
		} finally {
			httpClient.close();
		}
	}
}
