/*
 * Stand-in for the weather service that the desktop weather asks (the address is the setting
 * xp_weather/url; the start and tests point it at http://weather.home.arpa/weather). It answers the
 * city named by the request's "city" (e.g. 杭州市), or else the city of its small table nearest to the
 * request's "lat"/"lon", with that city's condition, temperature and wind, and a forecast for the
 * next two days worked out from them, as JSON {city, condition, temp, desc, forecast[{day, condition,
 * high, low}]}; a request it can place nowhere gets 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class WeatherStandIn implements HttpHandler {
    public static final String HOST = "weather.home.arpa";
    /** city, lat, lon, condition, temperature (℃), wind */
    static final String[][] CITIES = {
        {"杭州", "30.27", "120.15", "多云", "12", "东风2级"},
        {"上海", "31.23", "121.47", "小雨", "10", "东北风3级"},
        {"北京", "39.90", "116.40", "晴", "3", "北风3级"},
        {"广州", "23.13", "113.26", "晴", "22", "南风1级"},
        {"成都", "30.57", "104.07", "阴", "9", "微风"}};
    static final String[] CONDITIONS = {"晴", "多云", "阴", "小雨"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        String city = q.getOrDefault("city", "");
        String[] hit = null;
        for (String[] c : CITIES) if (!city.isEmpty() && city.startsWith(c[0])) hit = c;
        if (hit == null && city.isEmpty() && q.containsKey("lat") && q.containsKey("lon")) {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon")), best = Double.MAX_VALUE;
            for (String[] c : CITIES) {
                double d = Math.hypot(lat - Double.parseDouble(c[1]), lon - Double.parseDouble(c[2]));
                if (d < best) { best = d; hit = c; }
            }
        }
        if (hit == null) {
            StandInHttps.send(ex, 404, "application/json", "{\"error\":" + JSONObject.quote("unknown place: " + city) + "}");
            return;
        }
        // the next two days: the conditions that follow the city's own in CONDITIONS, a degree warmer each day
        StringBuilder fc = new StringBuilder();
        int t = Integer.parseInt(hit[4]), c = java.util.Arrays.asList(CONDITIONS).indexOf(hit[3]);
        for (int d = 1; d <= 2; d++) {
            fc.append(d > 1 ? "," : "").append("{\"day\":\"").append(d == 1 ? "明天" : "后天").append("\",\"condition\":\"")
                    .append(CONDITIONS[(c + d) % CONDITIONS.length]).append("\",\"high\":\"").append(t + d)
                    .append("\",\"low\":\"").append(t + d - 7).append("\"}");
        }
        StandInHttps.send(ex, 200, "application/json", "{\"city\":\"" + hit[0] + "\",\"condition\":\"" + hit[3]
                + "\",\"temp\":\"" + hit[4] + "\",\"desc\":\"" + hit[0] + " " + hit[5] + "\",\"forecast\":[" + fc + "]}");
    }
}
