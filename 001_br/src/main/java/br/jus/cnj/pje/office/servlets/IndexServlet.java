/*
 * HTTP handler that answers every request with status 200 and, as UTF-8 plain text, the
 * application name followed by "em execução". Its responder helper is also used by VersaoServlet.
 */
package br.jus.cnj.pje.office.servlets;

import br.jus.cnj.pje.office.PJeOffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Responde que o PJeOffice está em execução.
 */
public class IndexServlet implements HttpHandler {

	public IndexServlet(PJeOffice pjeOffice) {
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		responder(exchange, (PJeOffice.NOME + " em execução").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Envia a resposta com o código 200 e o conteúdo dado.
	 */
	static void responder(HttpExchange exchange, byte[] resposta) throws IOException {
		// The length given is the exact body size; for an empty array, 0 would tell HttpServer to
		// use chunked encoding rather than send an empty body.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, resposta.length);
		// Closing the body stream completes the exchange.
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(resposta);
		}
	}
}
