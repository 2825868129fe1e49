/*
 * Starts the local web endpoint: plain HTTP on port 8800 and HTTPS on port 8801. Each server gets
 * the same three handlers, bound to one PJeOffice instance. Both ports are bound before any
 * context is registered. A port already in use is taken to mean another instance is running, and
 * the process exits. The HTTPS server takes its key from a JKS keystore on the classpath, and
 * pararServidorWeb stops both servers.
 */
package br.jus.cnj.pje.office.manager;

import br.jus.cnj.pje.office.PJeOffice;
import br.jus.cnj.pje.office.servlets.IndexServlet;
import br.jus.cnj.pje.office.servlets.RequisicaoServlet;
import br.jus.cnj.pje.office.servlets.VersaoServlet;
import br.jus.cnj.pje.office.utils.swing.JFrameUtils;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.apache.log4j.Logger;

public class ServidorWebManager extends BaseManager {

	private Logger logger = Logger.getLogger(ServidorWebManager.class);

	/**
	 * Both servers are held so that pararServidorWeb can stop them; they stay null until
	 * iniciarServidorWeb binds them.
	 */
	private HttpServer httpServer;

	private HttpsServer httpsServer;

	public ServidorWebManager(Manager manager) {
		super(manager);
	}

	public void iniciarServidorWeb(PJeOffice pJeOffice) throws Exception {
		try {
			// A backlog of 0 makes the server use the system default queue length.
			this.httpServer = HttpServer.create(new InetSocketAddress(8800), 0);
			this.httpsServer = HttpsServer.create(new InetSocketAddress(8801), 0);
		} catch (BindException e) {
			String msg = "Já existe uma instância do PJeOffice em execução";
			logger.error(msg, e);
			JFrameUtils.showInfo("Informação", msg);
			// The JVM ends here after the dialog, so the code below never runs with unbound
			// servers.
			System.exit(0);
		} catch (Exception e) {
			String msg = "Erro ao iniciar o servidor web do PJeOffice, mensagem interna: " + e.getMessage();
			logger.error(msg, e);
			// Only the log entry carries the Portuguese message; the rethrown exception wraps the
			// original cause.
			throw new Exception(e);
		}

		criarContextos(this.httpServer, pJeOffice);
		criarContextos(this.httpsServer, pJeOffice);
	}

	/**
	 * Contexts are matched by longest path prefix, so "/pjeOffice/versao/x" goes to VersaoServlet,
	 * while "/pjeOffice/outro" falls to IndexServlet.
	 */
	private void criarContextos(HttpServer httpServer, PJeOffice pJeOffice) throws Exception {
		httpServer.createContext("/pjeOffice/", new IndexServlet(pJeOffice)); // FORMATO: /pjeOffice/
		httpServer.createContext("/pjeOffice/versao/", new VersaoServlet(pJeOffice)); // FORMATO: /pjeOffice/versao
		httpServer.createContext("/pjeOffice/requisicao/", new RequisicaoServlet(pJeOffice)); // FORMATO: /pjeOffice/requisicao

		// A null executor selects the default one, which handles exchanges on the thread that
		// start() creates.
		httpServer.setExecutor(null);

		// The HTTPS configurator must be set before start(). configurarHttps configures the
		// httpsServer field rather than this parameter; they are the same object here because this
		// branch runs only for that server.
		if (httpServer instanceof HttpsServer) {
			configurarHttps();
		}

		httpServer.start();
	}

	private void configurarHttps() throws Exception {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			char[] password = "pjeoffice".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream is = this.getClass().getResourceAsStream("/PJeOfficeSSL.jks")) {
				ks.load(is, password);
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, password);

			// Null trust managers and a null random source select the defaults. The key managers
			// supply the server certificate from the keystore.
			sslContext.init(kmf.getKeyManagers(), null, null);

			this.httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
				@Override
				public void configure(HttpsParameters params) {
					try {
						SSLContext contextoPadrao = SSLContext.getDefault();
						SSLEngine engine = contextoPadrao.createSSLEngine();
						params.setNeedClientAuth(false);
						params.setCipherSuites(engine.getEnabledCipherSuites());
						params.setProtocols(engine.getEnabledProtocols());

						SSLParameters defaultSSLParameters = contextoPadrao.getDefaultSSLParameters();
						params.setSSLParameters(defaultSSLParameters);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			throw new Exception(
					"Falha ao configurar o servidor HTTPS" + e.getMessage());
		}

	}

	/**
	 * stop(0) closes each server without waiting for open exchanges. Calling this before a
	 * successful iniciarServidorWeb throws a NullPointerException.
	 */
	public void pararServidorWeb(){
		this.httpServer.stop(0);
		this.httpsServer.stop(0);
	}
}
