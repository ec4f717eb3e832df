/*
 * Stand-in for the ad service, for the tests and the example only; the real service is not
 * rebuilt here. stubs/hosts points video-ads.example and assets.example at 127.0.0.1, where this
 * answers HTTPS on 443 (with stubs/stub.p12) and HTTP on 80:
 *   /v5/vdr.php?s=APPID  the app's rows from stubs/ads.tsv, each answer under a fresh transaction
 *                        id; 404 for an app with no rows, 403 for an unknown app
 *   a row's click, start and end paths  200, and the request is recorded
 *   /playbutton.png, /icon.png          the placeholder images in stubs/
 * Every request is recorded as path?query and can be read back with requests().
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdServer {

    private static final Path DIR = Path.of("stubs");
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private final Map<String, List<String[]>> rows = new LinkedHashMap<>();
    private final Set<String> beaconPaths = new HashSet<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger transactions = new AtomicInteger();
    private final HttpsServer https;
    private final HttpServer http;

    private AdServer() throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("ads.tsv"))) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            String[] parts = line.split("\t", 2);
            List<String[]> appRows = rows.computeIfAbsent(parts[0], k -> new ArrayList<>());
            if (parts.length > 1) {
                String[] fields = parts[1].split("\t", -1);
                appRows.add(fields);
                beaconPaths.add(fields[7]);
                beaconPaths.add(fields[8]);
                beaconPaths.add(fields[9]);
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR.resolve("stub.p12").toFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handle);
    }

    /** Binds both ports and starts answering. */
    public static AdServer start() throws Exception {
        AdServer server = new AdServer();
        server.https.start();
        server.http.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Every request so far, as path?query, oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);

        if (path.equals("/v5/vdr.php")) {
            List<String[]> appRows = rows.get(parameter(query, "s"));
            if (appRows == null) {
                send(exchange, 403, new byte[0]);
            } else if (appRows.isEmpty()) {
                send(exchange, 404, new byte[0]);
            } else {
                String transactionId = "T" + transactions.incrementAndGet();
                StringBuilder body = new StringBuilder();
                for (String[] fields : appRows) {
                    String[] answer = fields.clone();
                    answer[0] = transactionId;
                    body.append(String.join("\t", answer)).append('\n');
                }
                send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if (beaconPaths.contains(path)) {
            send(exchange, 200, new byte[0]);
        } else if (path.equals("/playbutton.png") || path.equals("/icon.png")) {
            send(exchange, 200, Files.readAllBytes(DIR.resolve(path.substring(1))));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
