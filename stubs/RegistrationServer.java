// Stand-in for the app's registration server, which cannot be had here. It serves HTTPS on
// localhost with a self-signed certificate (stubs/certs.sh) and answers the POSTs that GrecaA
// sends: the check and coupon addresses always refuse with "NO", as a licence server that
// registers nobody; the version address answers "version=" and the latest version it was started
// with; the web address shows a page saying that registration on the web is not available here.
// Run: bash stubs/start.sh [latest version]
// or:  java stubs/RegistrationServer.java PORT LATEST_VERSION KEYSTORE.p12 PASSWORD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RegistrationServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String latestVersion = args[1];
        char[] password = args[3].toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/check", exchange -> reply(exchange, "text/plain", "NO"));
        server.createContext("/coupon", exchange -> reply(exchange, "text/plain", "NO"));
        server.createContext("/version", exchange -> reply(exchange, "text/plain", "version=" + latestVersion));
        server.createContext("/web", exchange -> reply(exchange, "text/html",
                "<html><head><meta charset=\"utf-8\"></head><body><p>Регистрация на сайте здесь недоступна.</p></body></html>"));
        server.start();
        System.out.println("Registration server stand-in on https://localhost:" + port + "/, latest version " + latestVersion);
    }

    /** Reads the request's body (the app's parameters) and sends the answer. */
    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
