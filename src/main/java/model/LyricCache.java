/*
 * Static helpers for the lyric pipeline: the default source order, reading the #src= marker from
 * the first line of a cached lyric, and two sources that do not search by name. readSubsonicLyric
 * queries the configured server, LAN address first and then the main address. fetchRemoteLyric
 * asks AiAssistant.requestChat for LRC text. Both pass their text through LyricParser.buildResult,
 * so only lyrics with usable timestamps come back.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.voice.AiAssistant;
import app.voice.LyricsFetcher;
import internal.SettingsActionListener;
import lyrics.LyricParser;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 歌词来源表与两个不走名字查找的来源：用户自己的 Subsonic 服务器（subsonic_lyric 设置）与
 * AI 生成（doubao，用语音助手的对话接口）。缓存文件首行 #src=来源。
 */
public final class LyricCache {

    private static final String TAG = "XpDoubao";

    /** 默认来源顺序；实际顺序再按命中率与本歌偏好调整 */
    public static final String[] sourceIds = {"qishui", "subsonic", "netease", "doubao", "qq", "kugou", "kuwo"};

    private LyricCache() {}

    /** 缓存文本首行 #src=xxx 的来源；没有标记返回 null */
    public static String sourceOf(String cachedText) {
        // Example: "#src=kuwo\n[00:01.00]…" gives "kuwo"; "#src=  \n…" gives null; text with no
        // newline uses everything after the marker.
        if (cachedText == null || !cachedText.startsWith("#src=")) return null;
        int nl = cachedText.indexOf('\n');
        String id = (nl < 0 ? cachedText.substring(5) : cachedText.substring(5, nl)).trim();
        return id.length() == 0 ? null : id;
    }

    /** 开关打开且至少填了一个服务器地址 */
    public static boolean isEnabled(SharedPreferences prefs) {
        // enabled defaults to false, and URLs that are only whitespace count as empty.
        return prefs.getBoolean("enabled", false)
                && (prefs.getString("base_url", "").trim().length() > 0
                    || prefs.getString("base_url_lan", "").trim().length() > 0);
    }

    /** 返回带时间轴的 LRC；未开、服务器无词或失败返回 null */
    public static String readSubsonicLyric(int durSec, Context ctx, String title, String artist) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("subsonic_lyric", Context.MODE_PRIVATE);
        if (!isEnabled(prefs)) return null;
        // Tries the LAN address first and then the main one, skipping blank entries.
        for (String base : new String[]{prefs.getString("base_url_lan", ""), prefs.getString("base_url", "")}) {
            if (base.trim().length() == 0) continue;
            try {
                String q = "&artist=" + URLEncoder.encode(artist == null ? "" : artist, "UTF-8")
                        + "&title=" + URLEncoder.encode(title == null ? "" : title, "UTF-8");
                // SettingsActionListener.subsonicUrl builds the request URL for the getLyrics
                // method with the encoded artist and title.
                String body = LyricsFetcher.httpGet(SettingsActionListener.subsonicUrl(prefs, base, "getLyrics", q), null);
                if (body == null) continue;
                JSONObject resp = new JSONObject(body).optJSONObject("subsonic-response");
                // Any status other than "ok" logs the error object and moves on to the next
                // address.
                if (resp == null || !"ok".equals(resp.optString("status"))) {
                    Log.i(TAG, "lyrics subsonic 拒绝 " + (resp == null ? "?" : resp.optJSONObject("error")));
                    continue;
                }
                JSONObject lyrics = resp.optJSONObject("lyrics");
                String value = lyrics == null ? "" : lyrics.optString("value", "");
                // 服务器可能只有纯文本歌词：没有时间轴的不要
                LyricResult r = LyricParser.buildResult(durSec, "subsonic", title, value);
                // Returns after the first server that answers ok, even when its lyric fails
                // validation; the next address is tried only after no body, a refusal or an
                // exception.
                return r == null ? null : r.lrc;
            } catch (Throwable t) {
                // Logs only the exception class name, then tries the next address.
                Log.i(TAG, "lyrics subsonic 异常 " + t.getClass().getSimpleName());
            }
        }
        return null;
    }

    /** doubao：让对话模型按歌名歌手给出 LRC，经 LyricParser 校验时间轴 */
    public static LyricResult fetchRemoteLyric(int durSec, Context ctx, String title, String artist) {
        try {
            String system = "你是歌词库。只输出这首歌完整的 LRC 歌词，每行以 [mm:ss.xx] 开头，不要任何解释。"
                    + "不确定歌词时只输出 NONE。";
            // The duration line is added only when durSec is positive.
            String user = "歌名：" + title + "\n歌手：" + (artist == null ? "" : artist)
                    + (durSec > 0 ? "\n时长：" + durSec + " 秒" : "");
            String reply = AiAssistant.requestChat(ctx, system, user, false);
            // A reply that starts with NONE after trimming means no lyric.
            if (reply == null || reply.trim().startsWith("NONE")) return null;
            // The title is passed where the other sources pass a track id.
            return LyricParser.buildResult(durSec, "doubao", title, reply);
        } catch (Throwable t) {
            Log.i(TAG, "lyrics doubao 异常 " + t.getClass().getSimpleName());
            return null;
        }
    }
}
