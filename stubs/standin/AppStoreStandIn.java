/*
 * Stand-in for an app-store download server: the app store screen downloads APK files from the
 * address of a catalogue entry or a link the user types, and checks their SHA-256. It is no copy of
 * any store: GET /apk/<file>.apk?size=N answers N bytes made from the file name (the same name and
 * size always give the same bytes, see bytes()), with their Content-Length; any other path is 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class AppStoreStandIn implements HttpHandler {
    public static final String HOST = "apps.store.example";

    /** The file's bytes: its name's UTF-8 bytes repeated up to size. */
    public static byte[] bytes(String file, int size) {
        byte[] name = file.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = name[i % name.length];
        return b;
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = MusicSites.query(ex);
        if (!path.startsWith("/apk/") || !path.endsWith(".apk") || !q.containsKey("size")) {
            StandInHttps.send(ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] b = bytes(path.substring(5), Integer.parseInt(q.get("size")));
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
