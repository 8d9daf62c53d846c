/*
 * Voice destination picking in two steps, with state shared through static fields.
 * searchDestination either hands the place name straight to navigateTo when no key is set, or
 * stores a VoiceCallback in resultSink and starts a MainTask with code 15 on a background thread.
 * search runs the place text query and returns a ParseResult of kind 1. pickCandidate later reads
 * lastCandidates by 1-based index and navigates with coordinates, and routeMode only changes its
 * reply wording.
 */
package app.voice;

import android.content.Context;
import android.util.Log;

import adb.provider.AmStackParser;
import app.adbwifi.VoiceCallback;
import app.split.MainTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 语音选点导航：用本机的高德 Web Key 检索目的地，列出候选（MainTask 15 播报），
 * 用户说「第几个」再带坐标导航；没填 Key 时把地名直接交给地图应用。
 */
public final class NavCandidates {
    private static final String TAG = "XpDoubao";
    /** 最近一次检索的候选，「第几个」从这里取。 */
    public static volatile ArrayList<PoiItem> lastCandidates = new ArrayList<>();
    /** true = 只规划路线（说「规划路线到…」），false = 直接导航。 */
    public static volatile boolean routeMode;
    /** 检索结果交给它播报（本轮语音的回调）。 */
    public static volatile VoiceCallback resultSink;

    private NavCandidates() {}

    /** 开始检索 dest，回复先播的一句；结果到了由 resultSink 播报候选。 */
    public static String searchDestination(Context ctx, String dest) {
        String key = VoiceHelper.getAmapKey(ctx);
        // An empty key means no candidate list is built; only the name is passed, with coordinates
        // 0.0, 0.0.
        if (key.length() == 0) {
            // 没有 Key 就不列候选，直接把地名交给地图
            return AmStackParser.navigateTo(ctx, dest, 0.0, 0.0) ? "正在导航去" + dest : "没打开导航（地图应用不可用）";
        }
        // Set before the thread starts so the result can reach this voice turn's callback; a newer
        // search overwrites it.
        resultSink = new VoiceCallback(ctx.getApplicationContext(), 2);
        new Thread(new MainTask(15, key, dest, false), "xp-poi").start();
        return "正在找「" + dest + "」…";
    }

    /** 选第 n 个（从 1 起）候选并导航；没有候选时回复以「还没有候选列表」开头。 */
    public static String pickCandidate(Context ctx, int n) {
        // The volatile field is read once, so the null check, the empty check and the get all use
        // the same list.
        ArrayList<PoiItem> list = lastCandidates;
        if (list == null || list.isEmpty()) return "还没有候选列表，先说「导航去某某」";
        // Example: with 3 candidates, n = 5 returns a reply asking for number 1 to 3.
        if (n < 1 || n > list.size()) return "只有 " + list.size() + " 个候选，说第 1 到第 " + list.size() + " 个";
        // n is 1-based, so the first candidate is at index 0.
        PoiItem p = list.get(n - 1);
        if (!AmStackParser.navigateTo(ctx, p.name, p.lat, p.lng)) return "没打开导航（地图应用不可用）";
        return (routeMode ? "已规划去" : "正在导航去") + "第" + n + "个：" + p.name;
    }

    /** 高德地点文本检索：最多 10 条；出错时 candidates 为空、message 为高德的说明。 */
    public static ParseResult search(String keyword, String amapKey) {
        ParseResult r = new ParseResult(1);
        HttpURLConnection c = null;
        try {
            // offset=10 and page=1 limit the result to the first page of at most 10 places; the
            // keyword and the key are URL-encoded as UTF-8.
            URL u = new URL("https://restapi.amap.com/v3/place/text?offset=10&page=1&extensions=base&keywords="
                    + URLEncoder.encode(keyword, "UTF-8") + "&key=" + URLEncoder.encode(amapKey, "UTF-8"));
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            // Any non-2xx status ends the search with message "HTTP <code>" and no candidates.
            if (c.getResponseCode() / 100 != 2) {
                r.message = "HTTP " + c.getResponseCode();
                return r;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[8192];
                // The whole body is buffered in memory first and decoded as UTF-8 only after the
                // stream ends.
                for (int k; (k = in.read(b)) > 0; ) out.write(b, 0, k);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // Status "1" means success; otherwise the service's info text, or the fixed fallback,
            // becomes the message.
            if (!"1".equals(json.optString("status"))) {
                r.message = json.optString("info", "检索失败");
                return r;
            }
            JSONArray pois = json.optJSONArray("pois");
            for (int i = 0; pois != null && i < pois.length(); i++) {
                JSONObject p = pois.getJSONObject(i);
                // location is split into lng and lat; any entry without exactly two parts is
                // skipped.
                String[] loc = p.optString("location").split(",");
                if (loc.length != 2) continue;
                // 没有地址时高德给的是空数组 []
                Object addr = p.opt("address");
                // detail is the district name followed by the address; when the address is the
                // empty array, only the district name is used.
                String detail = p.optString("adname") + (addr instanceof String ? addr : "");
                r.candidates.add(new PoiItem(p.optString("name"), detail,
                        Double.parseDouble(loc[0]), Double.parseDouble(loc[1])));
            }
        } catch (Throwable t) {
            Log.w(TAG, "poi 检索失败 " + keyword + ": " + t);
            r.message = t.getClass().getSimpleName();
        } finally {
            // Disconnect runs on every path, including the early returns.
            if (c != null) c.disconnect();
        }
        return r;
    }
}
