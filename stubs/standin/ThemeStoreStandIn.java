/*
 * Stand-in for a theme-store server: the theme store screen downloads a theme JSON from the https
 * address the user types. It is no copy of any store: GET /themes/<name>.json?accent=RRGGBB
 * &secondary=RRGGBB answers the theme JSON (name, accent, secondary) made from the request itself;
 * any other path is 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class ThemeStoreStandIn implements HttpHandler {
    public static final String HOST = "themes.store.example";

    @Override public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith("/themes/") || !path.endsWith(".json")) {
            StandInHttps.send(ex, 404, "text/plain", "no such theme");
            return;
        }
        Map<String, String> q = MusicSites.query(ex);
        StringBuilder theme = new StringBuilder("{\"name\":\"")
                .append(MusicSites.esc(URLDecoder.decode(path.substring(8, path.length() - 5), StandardCharsets.UTF_8))).append('"');
        for (String slot : new String[] {"accent", "secondary"}) {
            if (q.containsKey(slot)) theme.append(",\"").append(slot).append("\":\"#").append(MusicSites.esc(q.get(slot))).append('"');
        }
        StandInHttps.send(ex, 200, "application/json", theme.append('}').toString());
    }
}
