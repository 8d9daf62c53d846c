/*
 * Stand-in for the music web sites the launcher asks for lyrics and covers (NetEase, iTunes, QQ,
 * Kugou, Kuwo, Qishui) and for the user's own Subsonic server. It is no copy of any of them: it
 * knows the small song list in stubs/standin/music/songs.tsv (each song's LRC beside it, and which
 * sites know it), searches that list by the keyword of the request (Qishui: by the player's track
 * id), and answers in the shape the launcher reads. Covers are a small solid-colour PNG drawn from
 * the song id. The Subsonic server checks the token (md5 of password and salt) of the user in
 * SUBSONIC_USER.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers song-search, lyric, cover-image and Subsonic requests for the hosts in HOSTS: handle
 * routes on the Host header with any port stripped and records each host plus path in asked. Every
 * request rereads songs.tsv from dir(). Each tab-separated line gives an id, title, artist,
 * seconds and a comma list of site keys. songs(site) keeps only the rows that name that site,
 * search keeps the rows whose lowercased title occurs in the lowercased keyword, and byId picks
 * one row by its id. Replies are built by hand in each site's shape. Lyrics come from the song's
 * .lrc file, and timed and krc reshape them into timed lines or KRC text. Covers are a 300x300
 * single-colour PNG whose hue comes from the id's hash, and Subsonic calls other than ping need a
 * valid token. Any request that no case answers falls through to a plain-text 404.
 */
public final class MusicSites implements HttpHandler {
    public static final String[] HOSTS = {"music.163.com", "p1.music.126.net", "itunes.apple.com",
            "is1-ssl.mzstatic.com", "c.y.qq.com", "y.gtimg.cn", "krcs.kugou.com", "lyrics.kugou.com",
            "search.kuwo.cn", "m.kuwo.cn", "qishui.douyin.com", "subsonic.home.arpa"};
    public static final String[] SUBSONIC_USER = {"car", "s3cret"};
    /** Paths asked, in order ("host/path"), for tests that check the order of the sources. */
    public static final List<String> asked = java.util.Collections.synchronizedList(new ArrayList<>());

    static final class Song {
        String id, title, artist, sources;
        int seconds;
        String lrc() throws IOException {
            File f = new File(dir(), id + ".lrc");
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        }
    }

    static File dir() { return new File(System.getProperty("standin.music", "stubs/standin/music")); }

    static List<Song> songs(String site) throws IOException {
        List<Song> out = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir(), "songs.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] f = line.split("\t", -1);
            Song s = new Song();
            s.id = f[0]; s.title = f[1]; s.artist = f[2]; s.seconds = Integer.parseInt(f[3]); s.sources = f[4];
            if (site == null || (","+s.sources+",").contains(","+site+",")) out.add(s);
        }
        return out;
    }

    /** Songs of a site whose title is in the keyword (and the artist too, when the keyword has more). */
    static List<Song> search(String site, String kw) throws IOException {
        List<Song> out = new ArrayList<>();
        String k = kw == null ? "" : kw.toLowerCase(Locale.ROOT);
        for (Song s : songs(site)) if (k.contains(s.title.toLowerCase(Locale.ROOT))) out.add(s);
        return out;
    }

    static Song byId(String site, String id) throws IOException {
        for (Song s : songs(site)) if (s.id.equals(id)) return s;
        return null;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    static void json(HttpExchange ex, String body) throws IOException {
        StandInHttps.send(ex, 200, "application/json", body);
    }

    static void png(HttpExchange ex, String id) throws IOException {
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Math.abs(id.hashCode()) % 360) / 360f, 0.6f, 0.8f);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        byte[] b = bos.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /** "[mm:ss.xx]text" lines as (ms, text) pairs. */
    static List<Object[]> timed(String lrc) {
        List<Object[]> out = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[(\\d+):(\\d+)(?:\\.(\\d+))?\\]").matcher("");
        for (String line : lrc.split("\n")) {
            String text = line.replaceAll("^(\\[[^\\]]*\\])+", "").trim();
            m.reset(line);
            int at = 0;
            while (m.find(at) && m.start() == at) {
                String frac = m.group(3) == null ? "0" : (m.group(3) + "00").substring(0, 3);
                long ms = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(frac);
                out.add(new Object[] {ms, text});
                at = m.end();
            }
        }
        return out;
    }

    /** KRC: [start,duration]<offset,duration,0>word... per line. */
    static String krc(Song s) throws IOException {
        StringBuilder sb = new StringBuilder();
        List<Object[]> lines = timed(s.lrc());
        for (int i = 0; i < lines.size(); i++) {
            long st = (Long) lines.get(i)[0];
            long du = i + 1 < lines.size() ? Math.max(1, (Long) lines.get(i + 1)[0] - st) : 3000;
            sb.append('[').append(st).append(',').append(du).append(']');
            for (String w : ((String) lines.get(i)[1]).split("(?<= )")) sb.append("<0,").append(du).append(",0>").append(w);
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        asked.add(host + path);
        Map<String, String> q = query(ex);
        StringBuilder sb = new StringBuilder();
        switch (host) {
            case "music.163.com":
                if (path.equals("/api/search/get")) {
                    sb.append("{\"result\":{\"songs\":[");
                    for (Song s : search("netease", q.get("s"))) {
                        if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                        sb.append("{\"id\":").append(s.id).append(",\"name\":\"").append(esc(s.title))
                          .append("\",\"duration\":").append(s.seconds * 1000L).append(",\"artists\":[{\"name\":\"")
                          .append(esc(s.artist)).append("\"}],\"album\":{\"picUrl\":\"https://p1.music.126.net/")
                          .append(s.id).append(".jpg\"}}");
                    }
                    json(ex, sb.append("]}}").toString());
                    return;
                }
                if (path.equals("/api/song/lyric")) {
                    Song s = byId("netease", q.get("id"));
                    json(ex, s == null ? "{\"code\":404}" : "{\"lrc\":{\"lyric\":\"" + esc(s.lrc()) + "\"}}");
                    return;
                }
                break;
            case "itunes.apple.com":
                sb.append("{\"results\":[");
                for (Song s : search("itunes", q.get("term"))) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"trackName\":\"").append(esc(s.title)).append("\",\"artworkUrl100\":\"https://is1-ssl.mzstatic.com/image/")
                      .append(s.id).append("/100x100bb.jpg\"}");
                }
                json(ex, sb.append("]}").toString());
                return;
            case "p1.music.126.net":
            case "is1-ssl.mzstatic.com":
            case "y.gtimg.cn": {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^/image/|M000|^/)(\\d+)").matcher(path);
                String id = m.find() ? m.group(1) : "";
                if (byId(null, id) != null) { png(ex, id); return; }
                break;
            }
            case "c.y.qq.com":
                if (path.endsWith("client_search_cp")) {
                    sb.append("{\"code\":0,\"data\":{\"song\":{\"list\":[");
                    for (Song s : search("qq", q.get("w"))) {
                        if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                        sb.append("{\"songmid\":\"mid").append(s.id).append("\",\"songname\":\"").append(esc(s.title))
                          .append("\",\"singer\":[{\"name\":\"").append(esc(s.artist)).append("\"}],\"interval\":")
                          .append(s.seconds).append(",\"albummid\":\"").append(s.id).append("\"}");
                    }
                    json(ex, sb.append("]}}}").toString());
                    return;
                }
                if (path.endsWith("fcg_query_lyric_new.fcg")) {
                    Song s = byId("qq", q.getOrDefault("songmid", "").replace("mid", ""));
                    if (!"https://y.qq.com/".equals(ex.getRequestHeaders().getFirst("Referer"))) {
                        json(ex, "{\"retcode\":-1310,\"lyric\":\"\"}");
                        return;
                    }
                    // QQ answers with the lyric's colons, dots and spaces as HTML entities
                    String enc = s == null ? "" : s.lrc().replace(":", "&#58;").replace(".", "&#46;").replace(" ", "&#32;");
                    json(ex, "{\"retcode\":0,\"lyric\":\"" + esc(enc) + "\"}");
                    return;
                }
                break;
            case "krcs.kugou.com":
                sb.append("{\"status\":200,\"candidates\":[");
                for (Song s : search("kugou", q.get("keyword"))) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"id\":\"").append(s.id).append("\",\"accesskey\":\"ak").append(s.id)
                      .append("\",\"duration\":").append(s.seconds * 1000L).append("}");
                }
                json(ex, sb.append("]}").toString());
                return;
            case "lyrics.kugou.com": {
                Song s = byId("kugou", q.get("id"));
                if (s == null || !("ak" + s.id).equals(q.get("accesskey"))) { json(ex, "{\"status\":0}"); return; }
                json(ex, "{\"status\":200,\"content\":\"" + Base64.getEncoder().encodeToString(krc(s).getBytes(StandardCharsets.UTF_8)) + "\"}");
                return;
            }
            case "qishui.douyin.com": {
                // the player's track id of a song is its id, zero-padded to 8 digits; the lyric comes as KRC
                String tid = q.getOrDefault("track_id", "");
                Song s = path.equals("/luna/track/lyric") && tid.matches("\\d{8,}") ? byId("qishui", String.valueOf(Long.parseLong(tid))) : null;
                if (s == null) break;
                json(ex, "{\"lyric\":{\"type\":\"krc\",\"content\":\"" + esc(krc(s)) + "\"}}");
                return;
            }
            case "search.kuwo.cn":
                // Kuwo answers with single quotes and &nbsp; in names
                sb.append("{'abslist':[");
                for (Song s : search("kuwo", q.get("all"))) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{'MUSICRID':'MUSIC_").append(s.id).append("','SONGNAME':'").append(s.title.replace(" ", "&nbsp;"))
                      .append("','ARTIST':'").append(s.artist.replace(" ", "&nbsp;")).append("','DURATION':'").append(s.seconds).append("'}");
                }
                StandInHttps.send(ex, 200, "text/plain", sb.append("]}").toString());
                return;
            case "m.kuwo.cn": {
                Song s = byId("kuwo", q.get("musicId"));
                if (s == null) { json(ex, "{\"status\":404,\"data\":null}"); return; }
                sb.append("{\"status\":200,\"data\":{\"lrclist\":[");
                for (Object[] l : timed(s.lrc())) {
                    if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
                    sb.append("{\"lineLyric\":\"").append(esc((String) l[1])).append("\",\"time\":\"")
                      .append(String.format(Locale.ROOT, "%.2f", (Long) l[0] / 1000.0)).append("\"}");
                }
                json(ex, sb.append("]}}").toString());
                return;
            }
            case "subsonic.home.arpa": {
                String ok = authorised(q) ? "\"status\":\"ok\",\"version\":\"1.16.1\""
                        : "\"status\":\"failed\",\"error\":{\"code\":40,\"message\":\"Wrong username or password\"}";
                if (path.equals("/rest/ping.view") || !authorised(q)) {
                    json(ex, "{\"subsonic-response\":{" + ok + "}}");
                    return;
                }
                if (path.equals("/rest/getLyrics.view")) {
                    Song hit = null;
                    for (Song s : songs("subsonic")) if (s.title.equals(q.get("title"))) hit = s;
                    json(ex, "{\"subsonic-response\":{" + ok + ",\"lyrics\":{" + (hit == null ? "" : "\"artist\":\""
                            + esc(hit.artist) + "\",\"title\":\"" + esc(hit.title) + "\",\"value\":\"" + esc(hit.lrc()) + "\"") + "}}}");
                    return;
                }
                break;
            }
            default:
                break;
        }
        StandInHttps.send(ex, 404, "text/plain", "not found");
    }

    /**
     * Accepts only the token form of login: u must equal the one configured user, and t must be
     * the lowercase hex MD5 of the password followed by the salt s. The Subsonic API also allows a
     * plain p password parameter, but this stub never reads it, so such requests always fail here.
     */
    static boolean authorised(Map<String, String> q) {
        if (!SUBSONIC_USER[0].equals(q.get("u")) || q.get("s") == null) return false;
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((SUBSONIC_USER[1] + q.get("s")).getBytes(StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder();
            for (byte b : d) h.append(String.format("%02x", b & 0xff));
            return h.toString().equals(q.get("t"));
        } catch (Exception e) {
            return false;
        }
    }
}
