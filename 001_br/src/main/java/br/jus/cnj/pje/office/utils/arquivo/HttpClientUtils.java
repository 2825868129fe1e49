package br.jus.cnj.pje.office.utils.arquivo;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class HttpClientUtils {

	public static CloseableHttpClient getHttpClient(String url) {
		return getHttpClient(url, null);
	}

	/**
	 * Cliente HTTP(S) com as configuracoes de rede e de SSL da JVM.
	 */
	public static CloseableHttpClient getHttpClient(String url, String userAgent) {
		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		if (userAgent != null) {
			builder.setUserAgent(userAgent);
		}
		return builder.build();
	}
}
