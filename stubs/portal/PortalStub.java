/*
 * Stand-in for the portal server (https://DOMAIN/...), which can't be had here: a small HTTPS
 * server on this machine that answers the alarm requests of Util.sendRequest and
 * Util.sendRequestNote. Its key and self-signed certificate (localhost) are stubs/portal.p12;
 * that certificate also stands in for the bundled CA, src/main/res/raw/ca_lorsaro_eu.crt.
 *
 * Run from the project folder: java stubs/portal/PortalStub.java PORT [USER PASSWORD]
 * With a user and password it challenges every request as a site behind HTTP auth does.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {

    public static final String KEYSTORE = "stubs/portal.p12";
    public static final String KEYSTORE_PASSWORD = "portal";

    private final HttpsServer server;
    private final String authorization;

    /**
     * The query of each alarm request answered, in order: its path's last part under "Service",
     * then ServiceTypeID, UserName, Note and AuthorizationKey as sent.
     */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    private PortalStub(int port, String user, String password) throws Exception {
        authorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Port 0 takes a free one; user null answers without HTTP auth.
     */
    public static PortalStub start(int port, String user, String password) throws Exception {
        return new PortalStub(port, user, password);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"portal\"");
            reply(exchange, 401, "Unauthorized");
            return;
        }

        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/SignalRClient.asmx/ServiceTypeAlarmSet")
                && !path.equals("/SignalRClient.asmx/ServiceTypeAlarmNoteSet")) {
            reply(exchange, 404, "Not found: " + path);
            return;
        }

        Map<String, String> query = new LinkedHashMap<>();
        query.put("Service", path.substring(path.lastIndexOf('/') + 1));
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(query);
        reply(exchange, 200, query.toString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        PortalStub stub = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Portal stand-in on https://localhost:" + stub.port() + "/ (DOMAIN localhost:" + stub.port() + ")");
    }
}
