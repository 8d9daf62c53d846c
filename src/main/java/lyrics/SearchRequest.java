/*
 * Callable that asks one lyric source for a track and returns the first result that
 * LyricParser.buildResult accepts, or null. call either fetches by trackId in mode 3, or tries
 * each entry of keys in order, each joined with artist into a URL-encoded keyword, and stops at
 * the first non-null result. Modes 0–2 each run a search request and then a lyric download through
 * LyricsFetcher.httpGet. Modes 1 and 2 screen candidates with LyricMemory's title, artist and
 * duration matchers before downloading.
 */
package lyrics;

import adb.provider.LyricsSource;
import android.util.Base64;
import android.util.Log;

import app.voice.LyricsFetcher;
import model.LyricMemory;
import model.LyricResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * 按名字查找的歌词请求，在 runWithTimeout 的线程里执行。
 * mode 0 = 酷狗（候选 + KRC 下载），1 = 酷我（宽松 JSON），2 = QQ（HTML 实体歌词），
 * 3 = 汽水（按播放器给出的曲目 id 直取）。结果都经 LyricParser.buildResult 校验时间轴。
 */
public final class SearchRequest implements Callable<LyricResult> {

    private static final String TAG = "XpDoubao";

    /**
     * Alternative titles, tried in this order.
     */
    public final String[] keys;
    public final String artist;
    public final int durSec;
    public final int mode;
    public final String trackId;

    /**
     * Name-search constructor: mode chooses the source and trackId stays null.
     */
    public SearchRequest(String[] keys, String artist, int durSec, int mode) {
        this.keys = keys;
        this.artist = artist;
        this.durSec = durSec;
        this.mode = mode;
        this.trackId = null;
    }

    /**
     * Track-id constructor: forces mode 3, uses title as the only key and leaves artist empty.
     */
    public SearchRequest(int durSec, String trackId, String title) {
        this.keys = new String[]{title};
        this.artist = "";
        this.durSec = durSec;
        this.mode = 3;
        this.trackId = trackId;
    }

    @Override
    public LyricResult call() throws Exception {
        // Mode 3 ignores keys and asks for the track id directly.
        if (mode == 3) return qishui();
        for (String key : keys) {
            // trim drops the trailing space when artist is empty, so key "Song" with artist ""
            // searches for "Song".
            String kw = URLEncoder.encode((key + " " + artist).trim(), "UTF-8");
            LyricResult r;
            switch (mode) {
                case 0: r = kugou(kw); break;
                case 1: r = kuwo(kw, key); break;
                // Any mode other than 0 or 1 falls through to qq.
                default: r = qq(kw, key); break;
            }
            if (r != null) return r;
        }
        return null;
    }

    private LyricResult kugou(String kw) throws Exception {
        // The duration is sent in milliseconds: 215 s becomes 215000.
        String body = LyricsFetcher.httpGet("https://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=" + kw
                + "&duration=" + (durSec * 1000L) + "&hash=", null);
        // LyricsSource chooses the candidate, using the same millisecond duration.
        JSONObject c = LyricsSource.pickKugouCandidate(body, durSec * 1000L);
        if (c == null) return null;
        String dl = LyricsFetcher.httpGet("https://lyrics.kugou.com/download?ver=1&client=pc&id=" + c.optString("id")
                + "&accesskey=" + c.optString("accesskey") + "&fmt=krc&charset=utf8", null);
        if (dl == null) return null;
        // The download JSON holds the lyric as base64 in content; empty content means no lyric.
        String content = new JSONObject(dl).optString("content", "");
        if (content.length() == 0) return null;
        // Decoded as UTF-8, then converted to LRC before validation.
        String krc = new String(Base64.decode(content, Base64.DEFAULT), "UTF-8");
        return LyricParser.buildResult(durSec, "kugou", c.optString("id"), LyricUtils.convertToLrc(krc));
    }

    private LyricResult kuwo(String kw, String title) throws Exception {
        JSONObject root = LyricsSource.parseKuwoJson(LyricsFetcher.httpGet("https://search.kuwo.cn/r.s?all=" + kw
                + "&ft=music&itemset=web_2013&client=kt&pn=0&rn=5&rformat=json&encoding=utf8", null));
        JSONArray list = root == null ? null : root.optJSONArray("abslist");
        if (list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s == null) continue;
            // Skips an entry whose title, artist or duration fails to match; the duration check
            // passes when either duration is unknown.
            if (!LyricMemory.titleMatches(title, s.optString("SONGNAME"))
                    || !LyricMemory.artistMatches(artist, s.optString("ARTIST"))
                    || !LyricMemory.durationMatches(durSec, s.optInt("DURATION", 0))) continue;
            // Strips the MUSIC_ prefix to get the id that the lyric request expects.
            String rid = s.optString("MUSICRID").replace("MUSIC_", "");
            String body = LyricsFetcher.httpGet("https://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=" + rid, null);
            JSONObject data = body == null ? null : new JSONObject(body).optJSONObject("data");
            JSONArray lines = data == null ? null : data.optJSONArray("lrclist");
            if (lines == null) continue;
            StringBuilder lrc = new StringBuilder();
            for (int k = 0; k < lines.length(); k++) {
                JSONObject l = lines.optJSONObject(k);
                if (l == null) continue;
                // time is in seconds: 12.34 becomes 12340 ms; a missing time gives -1000, and that
                // line is dropped.
                long ms = Math.round(l.optDouble("time", -1) * 1000d);
                if (ms < 0) continue;
                // Each line is rebuilt as LRC, with the LyricUtils.formatTime timestamp followed
                // by the text.
                lrc.append(LyricUtils.formatTime(ms)).append(l.optString("lineLyric", "")).append('\n');
            }
            LyricResult r = LyricParser.buildResult(durSec, "kuwo", rid, lrc.toString());
            // A candidate whose lyric fails validation does not end the search; the next candidate
            // is tried.
            if (r != null) return r;
        }
        return null;
    }

    private LyricResult qq(String kw, String title) throws Exception {
        String body = LyricsFetcher.httpGet("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&n=5&p=1&w=" + kw, null);
        if (body == null) return null;
        JSONObject data = new JSONObject(body).optJSONObject("data");
        JSONObject song = data == null ? null : data.optJSONObject("song");
        JSONArray list = song == null ? null : song.optJSONArray("list");
        if (list == null) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s == null) continue;
            // The singer array is joined by QqLyricProvider.joinArtists before the artist check.
            if (!LyricMemory.titleMatches(title, s.optString("songname"))
                    || !LyricMemory.artistMatches(artist, QqLyricProvider.joinArtists(s.optJSONArray("singer")))
                    || !LyricMemory.durationMatches(durSec, s.optInt("interval", 0))) continue;
            String mid = s.optString("songmid");
            // This call passes the site root as the second httpGet argument, where the other
            // requests pass null.
            String lj = LyricsFetcher.httpGet("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&nobase64=1&songmid="
                    + mid, "https://y.qq.com/");
            if (lj == null) continue;
            // HTML entities in the lyric text are decoded before parsing.
            String raw = QqLyricProvider.decodeEntities(new JSONObject(lj).optString("lyric", ""));
            LyricResult r = LyricParser.buildResult(durSec, "qq", mid, raw);
            if (r != null) return r;
        }
        return null;
    }

    private LyricResult qishui() throws Exception {
        String body = LyricsFetcher.httpGet("https://qishui.douyin.com/luna/track/lyric?track_id=" + trackId, null);
        if (body == null) return null;
        JSONObject lyric = new JSONObject(body).optJSONObject("lyric");
        // A missing lyric object yields empty text, which still goes through buildResult; a null
        // result is logged with the track id.
        String text = lyric == null ? "" : lyric.optString("content", "");
        LyricResult r = LyricParser.buildResult(durSec, "qishui", trackId, LyricUtils.convertToLrc(text));
        if (r == null) Log.i(TAG, "lyrics 汽水无词 id=" + trackId);
        return r;
    }
}
