/*
 * Stand-in for the Amap web service place search (restapi.amap.com /v3/place/text). It answers
 * with places of its own small gazetteer whose name contains the request's keywords, in Amap's
 * JSON shape (status, info, count, pois[name, adname, address, location "lng,lat"]); a key shorter
 * than 16 characters gets Amap's INVALID_USER_KEY answer.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class AmapStandIn implements HttpHandler {
    /** name, district, address, lng, lat */
    public static final String[][] PLACES = {
        {"西湖风景名胜区", "西湖区", "龙井路1号", "120.141375", "30.259244"},
        {"西湖文化广场", "拱墅区", "中山北路", "120.166498", "30.274924"},
        {"杭州萧山国际机场", "萧山区", "空港大道", "120.434453", "30.229503"},
        {"杭州东站", "上城区", "天城路1号", "120.213045", "30.290851"},
        {"中石化加油站(文三路)", "西湖区", "文三路", "120.132617", "30.279025"}};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        try {
            JSONObject out = new JSONObject();
            if (!ex.getRequestURI().getPath().equals("/v3/place/text")) {
                StandInHttps.send(ex, 404, "text/plain", "not found");
                return;
            }
            // Any key of 16 or more characters passes here, while the real Amap service checks the
            // key against its registered keys; a missing or shorter key gets INVALID_USER_KEY.
            if (q.getOrDefault("key", "").length() < 16) {
                out.put("status", "0").put("info", "INVALID_USER_KEY").put("infocode", "10001");
            } else {
                String kw = q.getOrDefault("keywords", "");
                // Offset only caps how many places come back, and no page parameter is read, so
                // every request gets the first page, unlike Amap, which pages through results.
                int limit = Integer.parseInt(q.getOrDefault("offset", "20"));
                JSONArray pois = new JSONArray();
                for (String[] p : PLACES) {
                    if (pois.length() < limit && !kw.isEmpty() && p[0].contains(kw)) {
                        pois.put(new JSONObject().put("name", p[0]).put("adname", p[1]).put("address", p[2])
                                .put("location", p[3] + "," + p[4]));
                    }
                }
                out.put("status", "1").put("info", "OK").put("infocode", "10000")
                        .put("count", String.valueOf(pois.length())).put("pois", pois);
            }
            StandInHttps.send(ex, 200, "application/json", out.toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
