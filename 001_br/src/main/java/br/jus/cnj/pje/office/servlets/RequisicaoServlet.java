package br.jus.cnj.pje.office.servlets;

import br.jus.cnj.pje.office.PJeOffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Repassa a query (r=&lt;json&gt;&amp;u=&lt;n&gt;) e os cabeçalhos ao PJeOffice e responde a imagem de sucesso ou de erro.
 */
public class RequisicaoServlet implements HttpHandler {

	private final PJeOffice pjeOffice;

	public RequisicaoServlet(PJeOffice pjeOffice) {
		this.pjeOffice = pjeOffice;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		HashMap<String, String> headers = new HashMap<>();
		for (String chave : exchange.getRequestHeaders().keySet()) {
			headers.put(chave, exchange.getRequestHeaders().getFirst(chave));
		}
		// Requisicao.getHeaderUserAgent() lê a chave "UserAgent"
		headers.put("UserAgent", exchange.getRequestHeaders().getFirst("User-Agent"));
		IndexServlet.responder(exchange, pjeOffice.executarRequisicao(exchange.getRequestURI().getQuery(), headers));
	}
}
