/*
 * Stand-in for the outside HTTP(S) services that the launcher names by host (lyrics, AI chat,
 * knowledge base, update, licence, web search, ...). It is no copy of any of them: one server on
 * 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP) routes each request on its Host header to a
 * handler of this folder, and each handler computes its answer from the request.
 * The JVM hosts file stubs/hosts points those host names at 127.0.0.1 (surefire's argLine); the
 * server's key is made once with keytool for every host there, and this JVM trusts it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInHttps {
    private static final char[] PASS = "standin".toCharArray();
    private static final Map<String, HttpHandler> ROUTES = new ConcurrentHashMap<>();
    private static boolean started;

    static {
        // routes: one line per service, route("host", new SomeHandler());
        route("ark.cn-beijing.volces.com", new ChatModelStandIn("doubao-"));
        route("api.deepseek.com", new ChatModelStandIn("deepseek-"));
        route("download.example", new KnowledgeBaseStandIn());
        route("restapi.amap.com", new AmapStandIn());
        route("cn.bing.com", new BingStandIn());
        for (String h : MusicSites.HOSTS) route(h, new MusicSites()); // media: lyric, cover and Subsonic sites
        route("licensing.example", new LicenseServer()); // licence: always refuses
        route("download.launcher.example", new UpdateServer()); // license area: updates
        for (String h : RadioDirectory.HOSTS) route(h, new RadioDirectory()); // media: radio directory
        route(ThemeStoreStandIn.HOST, new ThemeStoreStandIn()); // shared: theme store downloads
        route(AppStoreStandIn.HOST, new AppStoreStandIn()); // shared: app store APK downloads
        route(DiagCollector.HOST, new DiagCollector()); // settings: diagnostics upload (xp_diag/diag_url)
        route(WeatherStandIn.HOST, new WeatherStandIn()); // home: desktop weather (xp_weather/url)
        // end of routes
    }

    private StandInHttps() {}

    /** Registers a handler for a host name (also listed in stubs/hosts). */
    public static void route(String host, HttpHandler handler) {
        ROUTES.put(host, handler);
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        SSLContext ssl = sslContext(keyStore());
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", StandInHttps::dispatch);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-https");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        started = true;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host != null && host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
        HttpHandler h = host == null ? null : ROUTES.get(host);
        try {
            if (h != null) h.handle(ex);
            else send(ex, 404, "text/plain", "no stand-in for host " + host);
        } finally {
            ex.close();
        }
    }

    /** Reads the whole request body as UTF-8 text. */
    public static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Sends a text answer with the given status and content type. */
    public static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        }
    }

    private static KeyStore keyStore() throws Exception {
        File dir = new File(System.getProperty("standin.dir", "target"));
        dir.mkdirs();
        File hosts = new File(System.getProperty("standin.hosts", "stubs/hosts"));
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] f = line.trim().split("\\s+");
            for (int i = 1; i < f.length && !f[0].startsWith("#"); i++) names.add(f[i]);
        }
        String san = "dns:" + String.join(",dns:", names);
        File p12 = new File(dir, "standin-" + Integer.toHexString(san.hashCode()) + ".p12");
        if (!p12.exists()) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin", "-ext", "SAN=" + san,
                    "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "standin")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    private static SSLContext sslContext(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }
}
