package substituto.skf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the certificate servers the signed-document tool fetches from
 * (https://portal.keystore.example/pub/cacerts, https://cacerts-portal.example/pub/cacerts,
 * http://root.gov.kz/root_cer/&lt;name&gt;): answers GET &lt;path&gt; on host &lt;host&gt; with the file
 * www/&lt;host&gt;/&lt;path&gt; of the folder given as argument (as TestPki writes it), on 127.0.0.1 ports 80
 * and 443, the latter with the folder's tls/server.p12.
 */
public class CertServer implements HttpHandler {

    private final Path www;

    private CertServer(Path folder) {
        www = folder.resolve("www").toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(folder.resolve("tls/server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        CertServer handler = new CertServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", handler);
            server.start();
        }
        System.out.println("CertServer: http://127.0.0.1:80 and https://127.0.0.1:443 serve " + handler.www);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Path file = www.resolve(host + exchange.getRequestURI().getPath()).normalize();
        boolean found = file.startsWith(www) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
        System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
