/*
 * Stand-in for the public internet-radio directory the launcher reads its station list from
 * (radio-browser's JSON API). It is no copy of it: it answers /json/stations/bycountrycodeexact/CC
 * from the small list below, filtered by the country code of the path, ordered by popularity
 * when asked (order=clickcount or votes, reverse=true) and cut to the limit parameter.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class RadioDirectory implements HttpHandler {
    public static final String[] HOSTS = {"de1.api.radio-browser.info", "nl1.api.radio-browser.info"};
    /** name, stream, tags, country, clicks */
    static final String[][] STATIONS = {
            {"城市交通广播", "http://radio.stand-in.test/traffic.mp3", "news,traffic", "CN", "820"},
            {"轻音乐台", "http://radio.stand-in.test/easy.aac", "music,easy listening", "CN", "1430"},
            {"海峡之声", "http://radio.stand-in.test/strait.mp3", "", "CN", "310"},
            {"Harbour FM", "http://radio.stand-in.test/harbour.mp3", "pop", "HK", "990"},
    };

    @Override public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = "/json/stations/bycountrycodeexact/";
        if (!path.startsWith(prefix)) {
            StandInHttps.send(ex, 404, "text/plain", "not found");
            return;
        }
        String cc = path.substring(prefix.length());
        Map<String, String> q = MusicSites.query(ex);
        List<String[]> hits = new ArrayList<>();
        for (String[] s : STATIONS) if (s[3].equalsIgnoreCase(cc)) hits.add(s);
        if ("clickcount".equals(q.get("order")) || "votes".equals(q.get("order"))) {
            Comparator<String[]> byClicks = Comparator.comparingInt(s -> Integer.parseInt(s[4]));
            hits.sort("true".equals(q.get("reverse")) ? byClicks.reversed() : byClicks);
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "100000"));
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < hits.size() && i < limit; i++) {
            String[] s = hits.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(MusicSites.esc(s[0])).append("\",\"url\":\"").append(s[1])
              .append("\",\"url_resolved\":\"").append(s[1]).append("\",\"tags\":\"").append(s[2])
              .append("\",\"countrycode\":\"").append(s[3]).append("\",\"clickcount\":").append(s[4]).append('}');
        }
        StandInHttps.send(ex, 200, "application/json", sb.append(']').toString());
    }
}
