/*
 * HTTP handler that replies with status 200 and PJeOffice.VERSAO as UTF-8 plain text, through
 * IndexServlet.responder.
 */
package br.jus.cnj.pje.office.servlets;

import br.jus.cnj.pje.office.PJeOffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Responde a versão do PJeOffice em execução.
 */
public class VersaoServlet implements HttpHandler {

	public VersaoServlet(PJeOffice pjeOffice) {
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// String.valueOf turns the constant into text whatever its type.
		IndexServlet.responder(exchange, String.valueOf(PJeOffice.VERSAO).getBytes(StandardCharsets.UTF_8));
	}
}
