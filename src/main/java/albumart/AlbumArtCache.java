/*
 * Downloads and caches album cover bytes. fetchFromUrl is the single HTTP helper, with a size cap
 * and timeouts. getJson wraps it for the search APIs, and fetchItunes, fetchNetease and fetchQq
 * each search one service and download the first acceptable image. File names come from
 * cacheFileName, writeCacheFile stores the bytes, and rememberCover logs when the song changes.
 */
package albumart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import model.LyricMemory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 封面缓存与下载：cache/albumart/歌手_歌名_秒数.jpg（最多 12 份，按修改时间淘汰），
 * 网络来源为 App 直链、iTunes、网易云、QQ。currentToken 每次新请求加一，旧请求的结果作废。
 */
public final class AlbumArtCache {

    private static final String TAG = "XpAlbumArt";
    /**
     * Sent as the User-Agent on every request made through getJson and the three source fetchers.
     */
    private static final String UA = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile long currentToken;
    /** 最近一次拿到封面的歌（缓存文件名前缀），同一首再请求时日志可对照 */
    public static volatile String lastCoverKey = "";

    private AlbumArtCache() {}

    public static File cacheDir(Context ctx) {
        // The directory is created on demand. A failed mkdirs shows up later as a write failure,
        // which writeCacheFile catches and logs.
        File d = new File(ctx.getApplicationContext().getCacheDir(), "albumart");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 只留字母、数字、汉字 */
    public static String sanitize(String s) {
        // For example, "A-ha!" becomes "Aha". null becomes empty, so a missing artist still yields
        // a name such as "_Song_0".
        return s == null ? "" : s.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "");
    }

    public static String cacheFileName(int durSec, String title, String artist) {
        // Negative durations clamp to 0, so artist "A B", title "C!" and -5 give "AB_C_0".
        return sanitize(artist) + "_" + sanitize(title) + "_" + Math.max(0, durSec);
    }

    public static boolean writeCacheFile(File f, byte[] data) {
        try {
            // The stream is closed even when write throws. Any failure deletes the file so that a
            // partly written image is not kept.
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "封面缓存写入失败: " + t);
            f.delete();
            return false;
        }
    }

    public static void rememberCover(int durSec, String title, String artist) {
        String k = cacheFileName(durSec, title, artist);
        // Logs only when the key differs from the previous one, so repeated requests for the same
        // song stay quiet; the field is updated either way.
        if (!k.equals(lastCoverKey)) Log.i(TAG, "封面记下: " + k);
        lastCoverKey = k;
    }

    /** 直链来源各自的防盗链 Referer */
    public static String refererFor(String url) {
        try {
            // The suffix match on the host also covers subdomains, so any host ending in 126.net
            // gets the 163 referer. Malformed URLs and unknown hosts yield null, which means no
            // Referer header is sent.
            String host = new URL(url).getHost();
            if (host.endsWith("126.net") || host.endsWith("163.com")) return "https://music.163.com/";
            if (host.endsWith("qq.com") || host.endsWith("gtimg.cn")) return "https://y.qq.com/";
            if (host.endsWith("kugou.com")) return "https://www.kugou.com/";
            if (host.endsWith("kuwo.cn")) return "https://www.kuwo.cn/";
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 非 200 或超过 3MB 返回 null */
    public static byte[] fetchFromUrl(int timeoutMs, String url, String referer, String userAgent) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", userAgent);
            if (referer != null) c.setRequestProperty("Referer", referer);
            // Any status other than 200 is logged and returns null.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "封面 http " + c.getResponseCode() + " " + url);
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
                // The 3 MB cap (3145728 bytes) is checked after each chunk, so at most one extra 8
                // KB buffer is read before giving up.
                if (bos.size() > 3 * 1024 * 1024) { in.close(); return null; }
            }
            in.close();
            // An empty body is treated the same as a failure.
            return bos.size() == 0 ? null : bos.toByteArray();
        } catch (Throwable t) {
            Log.i(TAG, "封面下载失败 " + url + " " + t.getClass().getSimpleName());
            return null;
        } finally {
            // disconnect runs on every path, including the early returns.
            if (c != null) c.disconnect();
        }
    }

    private static JSONObject getJson(String url, String referer) {
        // Search JSON uses an 8 s timeout, while the image downloads below use 12 s.
        byte[] b = fetchFromUrl(8000, url, referer, UA);
        try {
            // Bodies are decoded as UTF-8. A body that is not a JSON object, or any fetch failure,
            // gives null.
            return b == null ? null : new JSONObject(new String(b, "UTF-8"));
        } catch (Throwable t) {
            return null;
        }
    }

    /** iTunes 搜索 "歌手 歌名"，取第一条的 600x600 封面 */
    public static byte[] fetchItunes(String keys) {
        try {
            JSONObject r = getJson("https://itunes.apple.com/search?entity=song&limit=5&term="
                    + URLEncoder.encode(keys, "UTF-8"), null);
            JSONArray res = r == null ? null : r.optJSONArray("results");
            if (res == null || res.length() == 0) return null;
            // Only the first result is used, with no title or duration check, unlike the other two
            // sources.
            String art = res.getJSONObject(0).optString("artworkUrl100", "");
            if (art.length() == 0) return null;
            // The size token in the artwork URL is swapped, so ".../100x100bb.jpg" becomes
            // ".../600x600bb.jpg". If the token is absent, the URL is fetched unchanged.
            return fetchFromUrl(12000, art.replace("100x100bb", "600x600bb"), null, UA);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 网易云：搜歌（歌名、歌手、时长对上）取专辑图 */
    public static byte[] fetchNetease(int durSec, String artist, String title) {
        try {
            // The query is the title followed by the artist, URL-encoded as UTF-8.
            JSONObject r = getJson("https://music.163.com/api/search/get?type=1&limit=8&offset=0&s="
                    + URLEncoder.encode(title + " " + artist, "UTF-8"), "https://music.163.com/");
            JSONObject result = r == null ? null : r.optJSONObject("result");
            JSONArray songs = result == null ? null : result.optJSONArray("songs");
            if (songs == null) return null;
            for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.optJSONObject(i);
                if (s == null || !LyricMemory.titleMatches(title, s.optString("name"))
                        || !LyricMemory.durationMatches(durSec, s.optInt("duration", 0) / 1000)) continue;
                JSONObject album = s.optJSONObject("album");
                String pic = album == null ? "" : album.optString("picUrl", "");
                if (pic.length() == 0) continue;
                // A size parameter is appended to the picture URL. The first candidate whose image
                // downloads wins, and later candidates are tried only after a failed download.
                byte[] b = fetchFromUrl(12000, pic + "?param=500y500", refererFor(pic), UA);
                if (b != null) return b;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** QQ：搜歌取 albummid，拼 500x500 封面地址 */
    public static byte[] fetchQq(int durSec, String artist, String title) {
        try {
            JSONObject r = getJson("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&n=5&p=1&w="
                    + URLEncoder.encode(title + " " + artist, "UTF-8"), "https://y.qq.com/");
            JSONObject data = r == null ? null : r.optJSONObject("data");
            JSONObject song = data == null ? null : data.optJSONObject("song");
            JSONArray list = song == null ? null : song.optJSONArray("list");
            if (list == null) return null;
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.optJSONObject(i);
                if (s == null || !LyricMemory.titleMatches(title, s.optString("songname"))
                        || !LyricMemory.durationMatches(durSec, s.optInt("interval", 0))) continue;
                String mid = s.optString("albummid", "");
                if (mid.length() == 0) continue;
                // The cover URL is built from the album id rather than read from the response.
                byte[] b = fetchFromUrl(12000, "https://y.gtimg.cn/music/photo_new/T002R500x500M000" + mid + ".jpg",
                        "https://y.qq.com/", UA);
                if (b != null) return b;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
