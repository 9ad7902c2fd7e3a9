/*
 * Stand-in for the ad server that the SDK talks to; not part of the SDK. A small HTTP server on
 * 127.0.0.1 that the JVM reaches through its http.proxyHost and http.proxyPort settings, so that
 * the hosts the SDK names stay as written; https urls come through https.proxyHost's CONNECT
 * tunnel to the same handler behind TLS, with a key made for this run that only this JVM trusts.
 * It answers from stubs/inventory.json: ad searches with the slot's ads, the images and the video
 * that the inventory names, and any other url (tracking, landing pages) with a small page. It
 * keeps every request that it receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class AdServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method, url, path, query, body;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Request(HttpExchange exchange, String body) {
            URI uri = exchange.getRequestURI();
            method = exchange.getRequestMethod();
            // a proxied http request names its whole url; one through the TLS tunnel only its path
            url = uri.isAbsolute() ? uri.toString() : "https://" + exchange.getRequestHeaders().getFirst("Host") + uri;
            path = uri.getPath();
            query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            this.body = body;
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " " + url + (body.isEmpty() ? "" : " " + body)
                    + (headers.containsKey("Range") ? " Range: " + headers.get("Range") : "");
        }
    }

    /** Thrown to drop a connection in the middle of an answer. */
    private static final class Cut extends RuntimeException {
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final char[] PASSWORD = "adserver".toCharArray();
    private static SSLContext tls;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final JSONObject inventory;
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** When 0 or more, the next ranged answer is cut off after that many bytes, as a dropped connection would. */
    public volatile long cutAfter = -1;
    /** When set, Range headers are ignored and the whole file is sent, as some servers do. */
    public volatile boolean ignoreRange;

    private AdServer(JSONObject inventory) throws Exception {
        this.inventory = inventory;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.setExecutor(threads);
            each.createContext("/", this::answer);
            each.start();
        }
        threads.execute(this::acceptTunnels);
    }

    private void answer(HttpExchange exchange) {
        try {
            handle(exchange);
        } catch (Cut cut) {
            throw cut; // the server closes the connection mid-answer
        } catch (IOException e) {
            // the client went away: nothing to answer
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    /** Answers each CONNECT as a proxy does, then pipes the client's TLS to the https server. */
    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = tunnel.accept();
                threads.execute(() -> {
                    try (Socket c = client; Socket target = new Socket("127.0.0.1", secureServer.getAddress().getPort())) {
                        InputStream in = c.getInputStream();
                        for (int matched = 0, b; matched < 4; matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0)
                            if ((b = in.read()) < 0)
                                return; // the CONNECT request ends with a blank line
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        threads.execute(() -> pipe(in, target));
                        pipe(target.getInputStream(), c);
                    } catch (IOException e) {
                        // either side went away
                    }
                });
            }
        } catch (IOException closed) {
            // stop() closed the tunnel
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try (Socket closing = to) {
            from.transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either side went away
        }
    }

    /** A key and certificate for the SDK's ad hosts, made by keytool once a JVM; the client trusts only it. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("adserver", ".p12");
            store.delete(); // keytool makes the file itself
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", new String(PASSWORD), "-alias", "adserver", "-keyalg", "RSA", "-validity", "1",
                    "-dname", "CN=adserver", "-ext", "SAN=dns:ads.example,dns:ads.sdkhost.example")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            store.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /** Starts the server with stubs/inventory.json and points the JVM's http and https proxies at it. */
    public static AdServer start() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs", "inventory.json")), StandardCharsets.UTF_8);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        AdServer adServer = new AdServer(new JSONObject(text));
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(adServer.tunnel.getLocalPort()));
        return adServer;
    }

    public void stop() {
        for (String property : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"})
            System.clearProperty(property);
        try {
            tunnel.close();
        } catch (IOException e) {
            // closed already
        }
        server.stop(0);
        secureServer.stop(0);
        threads.shutdownNow();
    }

    /** The requests whose url starts with prefix. */
    public List<Request> requests(String prefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests)
            if (request.url.startsWith(prefix))
                found.add(request);
        return found;
    }

    private void handle(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        requests.add(request);
        String file = request.url.split("\\?")[0];
        JSONObject entry = inventory.getJSONObject("files").optJSONObject(file);
        if (request.method.equals("POST") && request.path.endsWith("/search.shtml")) {
            send(exchange, 200, "application/json", search(request.json()).toString().getBytes(StandardCharsets.UTF_8));
        } else if (entry != null && entry.has("png")) {
            JSONArray size = entry.getJSONArray("png");
            send(exchange, 200, "image/png", png(size.getInt(0), size.getInt(1), file.hashCode()));
        } else if (entry != null) {
            sendFile(exchange, entry, request.headers.get("Range"));
        } else {
            send(exchange, 200, "text/html", ("<html><body>" + request.url + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The slot's ads, no more than the request's capacity; {"success":false} for a slot not held;
     * a slot that the inventory gives as text is answered with that text.
     */
    private Object search(JSONObject query) throws Exception {
        Object slot = inventory.getJSONObject("slots").opt(query.optString("slot"));
        if (slot instanceof String)
            return slot;
        JSONArray held = (JSONArray) slot;
        if (held == null)
            return new JSONObject().put("success", false);
        JSONArray ads = new JSONArray();
        int count = Math.min(held.length(), query.optInt("capacity", held.length()));
        for (int i = 0; i < count; i++)
            ads.put(held.get(i));
        return new JSONObject().put("success", true).put("ads", ads);
    }

    private static byte[] png(int width, int height, int seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(seed & 0xffffff));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A file of entry's length, with byte i equal to i % 251; honours a Range header. */
    private void sendFile(HttpExchange exchange, JSONObject entry, String range) throws Exception {
        // Unlike a real video host, the body is made on the spot and not read from a stored file,
        // so it holds no playable media.
        long total = entry.getLong("bytes");
        long from = 0, to = total - 1;
        Matcher m = range == null || ignoreRange ? null : RANGE.matcher(range);
        boolean ranged = m != null && m.matches();
        if (ranged) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty())
                to = Math.min(to, Long.parseLong(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        exchange.getResponseHeaders().set("Content-Type", entry.optString("type", "application/octet-stream"));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long cut = ranged ? cutAfter : -1;
        if (cut >= 0)
            cutAfter = -1;
        // a cut answer goes chunked, so that the client sees the dropped connection as an error
        exchange.sendResponseHeaders(ranged ? 206 : 200, cut >= 0 ? 0 : to - from + 1);
        OutputStream out = exchange.getResponseBody();
        for (long i = from; i <= to && (cut < 0 || i - from < cut); i++)
            out.write((int) (i % 251));
        out.flush();
        if (cut >= 0)
            throw new Cut();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
