/*
 * Provides lyrics for one source chosen by sourceId, with 9 meaning kugou and any other value
 * kuwo. search normalizes its inputs and runs a SearchRequest through TaskRunner.runWithTimeout,
 * flagged 0 for kugou and 1 otherwise. Static helpers parse kuwo and kugou response bodies into
 * JSON, each returning null when parsing fails.
 */
package adb.provider;

import android.content.Context;
import android.util.Log;

import task.TaskRunner;
import app.launcher.LogUtil;
import lyrics.SearchRequest;
import model.LyricProvider;
import model.LyricResult;
import tap.TapListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LyricsSource implements TapListener, LyricProvider {
    public final int sourceId;

    public LyricsSource(int sourceId) {
        this.sourceId = sourceId;
    }

    public static void logSettlement(String key, Integer value) {
        // A null value logs a fixed note instead of a number.
        Log.i("XpDoubao", LogUtil.concat("cardata 结算 ", key, " = ").append(value == null ? "无（原车已应答）" : value).toString());
    }

    /**
     * The cleaned body is tried first, and any failure triggers a single repaired retry. Null is
     * returned only when both attempts fail, which also covers a null body.
     */
    public static JSONObject parseKuwoJson(String body) {
        try {
            return new JSONObject(EdgeConnection.cleanJson(body));
        } catch (Throwable t) {
            try {
                // The retry turns &nbsp; into spaces and every single quote into a double quote,
                // apostrophes in text included.
                String fixed = body.replace("&nbsp;", " ").replace('\'', '"');
                return new JSONObject(EdgeConnection.cleanJson(fixed));
            } catch (Throwable t2) {
                Log.i("XpDoubao", "lyrics kuwo json 修复后仍失败 " + t2.getClass().getSimpleName());
                return null;
            }
        }
    }

    /**
     * Reads the "candidates" array, or "data" when that is missing or empty. Entries without both
     * accesskey and id are skipped. The first entry within 6000 of the wanted duration is
     * returned, as is the first valid entry when either duration is 0 or less. Wanting 200000
     * against 190000 and then 203000 picks the second; if neither were close, the first would be
     * returned.
     */
    public static JSONObject pickKugouCandidate(String body, long wantDurationMs) {
        if (body == null) return null;
        try {
            JSONObject root = new JSONObject(EdgeConnection.cleanJson(body));
            JSONArray arr = root.optJSONArray("candidates");
            if (arr == null || arr.length() == 0) arr = root.optJSONArray("data");
            if (arr == null || arr.length() == 0) return null;
            JSONObject bestIdOnly = null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (o.optString("accesskey", "").length() == 0 || o.optString("id", "").length() == 0)
                    continue;
                if (bestIdOnly == null) bestIdOnly = o;
                int dur = o.optInt("duration", 0);
                if (wantDurationMs <= 0 || dur <= 0 || Math.abs(dur - wantDurationMs) <= 6000)
                    return o;
            }
            return bestIdOnly;
        } catch (Throwable t) {
            Log.i("XpDoubao", "lyrics kugou 候选解析失败 " + t.getClass().getSimpleName());
            return null;
        }
    }

    @Override
    public String getName() {
        switch (sourceId) {
            case 9:
                return "kugou";
            default:
                return "kuwo";
        }
    }

    @Override
    public String fetchLyrics(Context context, String mediaPackage) {
        return null;
    }

    @Override
    public String findLyrics(String mediaPackage) {
        return null;
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public LyricResult search(String[] aliases, String title, int durMs) {
        switch (sourceId) {
            case 9:
                if (aliases == null || aliases.length == 0) aliases = new String[]{""};
                String tt = title == null ? "" : title;
                return (LyricResult) TaskRunner.runWithTimeout(
                    new SearchRequest(aliases, tt, durMs, 0));
            default:
                if (aliases == null || aliases.length == 0) aliases = new String[]{""};
                String t = title == null ? "" : title;
                return (LyricResult) TaskRunner.runWithTimeout(
                    new SearchRequest(aliases, t, durMs, 1));
        }
    }

    /**
     * sourceId 6 appends "sp" and any other source appends "%", so a dir of 3 gives "3%".
     */
    public String formatSuffix(int dir) {
        switch (sourceId) {
            case 6:
                return dir + "sp";
            default:
                return dir + "%";
        }
    }
}
