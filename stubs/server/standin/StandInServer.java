/*
 * Stand-in server for every host the code calls (one for the whole project).
 *
 * - The code's hosts stay as written: stubs/hosts maps them to loopback, read through the JVM setting
 *   -Djdk.net.hosts.file=stubs/hosts (surefire's argLine; the start command passes the same).
 * - HTTPS on port 443 and HTTP on port 80 (-Dstandin.https.port / -Dstandin.http.port), and HTTP on the
 *   other ports the code's URLs name (-Dstandin.http.more.ports, default 3550,3600). The TLS key is
 *   self-signed, made with the JDK's keytool on first start in target/stubs/standin.p12; the client JVM
 *   trusts it through -Djavax.net.ssl.trustStore=target/stubs/standin.p12 (password "standin").
 *   Its names: SAN_NAMES below (add a wildcard there for a new domain, then delete the .p12 file).
 * - Replies are real files: a request for https://HOST/PATH is answered from stubs/www/HOST/PATH.
 *   A form field "action" (multipart or urlencoded POST, or the query) selects PATH/ACTION, as the
 *   config API does (api.php/config.json answers action=config). For a target T the first existing
 *   file of T.METHOD, T.METHOD.json, T, T.json, T/index.html wins; otherwise 404.
 *   FILE.headers beside the reply FILE (e.g. config.json.headers, "Name: value" lines) adds headers.
 * - To add a route: add the file (and a hosts line for a new host). No code change.
 * - Tests: StandInServerRule starts it (once per JVM); requests() lists what it received (form fields parsed);
 *   failNext(n) answers the next n requests with 503, failNext(action, n) the next n for that action
 *   (form field, else the last part of the path).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final String ROOT = System.getProperty("standin.root", "stubs/www");
    public static final String KEYSTORE = System.getProperty("standin.keystore", "target/stubs/standin.p12");
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String SAN_NAMES = "dns:localhost,dns:*.example,dns:*.apps.example,dns:*.ads.example,dns:*.vendor.example";

    /** One received request: its form fields (multipart or urlencoded body, and the query) parsed. */
    public static final class Received {
        public final String method, host, path;
        public final Map<String, List<String>> headers;
        public final Map<String, String> fields;
        public final byte[] body;

        Received(String method, String host, String path, Map<String, List<String>> headers,
                 Map<String, String> fields, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.headers = headers;
            this.fields = fields;
            this.body = body;
        }

        public String field(String name) {
            return fields.get(name);
        }

        @Override
        public String toString() {
            return method + " https://" + host + path + " " + fields;
        }
    }

    /*
     * Robolectric loads this class once per sandbox, but the ports are the JVM's: the server, what it
     * received (as JDK types) and the failures to answer live in one JVM-wide map.
     */
    private static final Map<String, Object> shared = sharedState();
    @SuppressWarnings("unchecked")
    private static final List<Object[]> received = (List<Object[]>) shared.computeIfAbsent("received",
            k -> Collections.synchronizedList(new ArrayList<Object[]>()));
    @SuppressWarnings("unchecked")
    private static final Map<String, AtomicInteger> failures = (Map<String, AtomicInteger>) shared.computeIfAbsent(
            "failures", k -> new ConcurrentHashMap<String, AtomicInteger>());

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sharedState() {
        synchronized (System.getProperties()) {
            Object state = System.getProperties().get("standin.state");
            if (state == null) {
                state = new ConcurrentHashMap<String, Object>();
                System.getProperties().put("standin.state", state);
            }
            return (Map<String, Object>) state;
        }
    }

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server: serving " + new File(ROOT).getAbsolutePath());
    }

    /** Starts both listeners once per JVM; later calls do nothing. */
    public static void start() throws Exception {
        synchronized (shared) {
            if (shared.containsKey("started")) {
                return;
            }
            listen();
            shared.put("started", Boolean.TRUE);
        }
    }

    private static void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback,
                Integer.getInteger("standin.https.port", 443)), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback,
                Integer.getInteger("standin.http.port", 80)), 50);
        List<HttpServer> servers = new ArrayList<>(java.util.Arrays.asList(https, http));
        for (String port : System.getProperty("standin.http.more.ports", "3550,3600").split(",")) {
            servers.add(HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(port.trim())), 50));
        }
        for (HttpServer server : servers) {
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    @SuppressWarnings("unchecked")
    public static List<Received> requests() {
        List<Received> result = new ArrayList<>();
        synchronized (received) {
            for (Object[] r : received) {
                result.add(new Received((String) r[0], (String) r[1], (String) r[2],
                        (Map<String, List<String>>) r[3], (Map<String, String>) r[4], (byte[]) r[5]));
            }
        }
        return result;
    }

    /** The received requests whose "action" field is the given one. */
    public static List<Received> requests(String action) {
        List<Received> result = new ArrayList<>();
        for (Received r : requests()) {
            if (action.equals(r.field("action"))) {
                result.add(r);
            }
        }
        return result;
    }

    public static void clearRequests() {
        received.clear();
        failures.clear();
    }

    public static void failNext(int count) {
        failNext("*", count);
    }

    public static void failNext(String action, int count) {
        failures.put(action, new AtomicInteger(count));
    }

    private static boolean takeFailure(AtomicInteger failing) {
        return failing != null && failing.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }

    /**
     * The TLS key, made on first need. The test JVM trusts it from its start (surefire's argLine),
     * so KeystoreListener makes it before the first test, whose app may build an HTTPS client first.
     */
    public static synchronized File keystore() throws Exception {
        File file = new File(KEYSTORE);
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                    "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in server",
                    "-ext", "SAN=" + SAN_NAMES).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return file;
    }

    private static SSLContext sslContext() throws Exception {
        File file = keystore();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> fields = new LinkedHashMap<>();
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), fields);
            parseBody(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields);
            received.add(new Object[]{exchange.getRequestMethod(), host, path,
                    new LinkedHashMap<>(exchange.getRequestHeaders()), fields, body});

            String action = fields.containsKey("action") ? fields.get("action") : path.substring(path.lastIndexOf('/') + 1);
            if (takeFailure(failures.get(action)) || takeFailure(failures.get("*"))) {
                send(exchange, 503, "text/plain", "stand-in failure".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File reply = findReply(exchange.getRequestMethod(), host, path, fields.get("action"));
            if (reply == null) {
                send(exchange, 404, "text/plain", ("no file for " + host + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            File headers = new File(reply.getPath() + ".headers");
            if (headers.isFile()) {
                for (String line : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            send(exchange, 200, contentType(reply.getName()), Files.readAllBytes(reply.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static File findReply(String method, String host, String path, String action) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        String target = ROOT + "/" + host + path + (action == null ? "" : "/" + action);
        String[] candidates = {target + "." + method, target + "." + method + ".json", target, target + ".json",
                target + "/index.html"};
        for (String candidate : candidates) {
            File file = new File(candidate);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseBody(String contentType, byte[] body, Map<String, String> fields) {
        if (contentType == null) {
            return;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), fields);
        } else if (contentType.startsWith("multipart/form-data")) {
            String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // ISO-8859-1 keeps one char per byte, so the parts' bytes can be cut out and decoded as UTF-8
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (!name.find()) {
                    continue;
                }
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                fields.put(utf8(name.group(1)), utf8(value));
            }
        }
    }

    private static String utf8(String isoText) {
        return new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void parseUrlEncoded(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
