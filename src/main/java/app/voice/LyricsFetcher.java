/*
 * Turns a song's shown title, artist and duration into a time-sorted list of lyric lines, with
 * fetchLyrics as the entry point and fetchLyricsSafely as a wrapper that turns any Throwable into
 * an empty list. fetchLyrics first tries the on-disk cache found by readCachedLyrics. It then
 * builds title variants from a remembered alias and normalizeTitle, orders source ids by stored
 * per-source stats, and tries each source until parseLrc yields lines from its text. parseLrc is
 * the shared test of usable lyrics for cached files, remote sources and netease candidates alike.
 * A hit is written under files/lyrics/ using the same cacheFileName scheme that readCachedLyrics
 * looks up, and the outcome is recorded through LyricMemory, whose loads here happen while holding
 * LyricMemory.lock.
 */
package app.voice;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import lyrics.LyricUtils;
import lyrics.QqLyricProvider;
import lyrics.SearchRequest;
import model.LyricCache;
import model.LyricCandidate;
import model.LyricMemory;
import model.LyricProvider;
import model.LyricResult;
import adb.provider.LyricsSource;
import task.TaskRunner;
import app.launcher.LogUtil;

/**
 * 歌词取词：先查本地缓存与记忆标题，再按来源成绩排序逐个尝试
 * （qishui / subsonic / netease / doubao 及其余按名字查找的来源），
 * 命中后写入 files/lyrics/ 缓存并记录结果。
 */
public abstract class LyricsFetcher {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "XpDoubao";

    /**
     * Keeps the part after the first " - " and drops bracketed asides, so "Artist - Song (Live)"
     * becomes "Song (Live)" and then "Song". The split needs sep > 0 and at least one character
     * after the separator, so " - Song" stays whole. Null gives "".
     */
    public static String normalizeTitle(String title) {
        String out = title == null ? "" : title.trim();
        if (out.length() == 0) {
            return out;
        }
        int sep = out.indexOf(" - ");
        if (sep > 0 && sep + 3 < out.length()) {
            out = out.substring(sep + 3).trim();
        }
        // Any opening bracket in the list pairs with any closing one, so a mismatched pair such as
        // "(demo】" is also removed; each match becomes a space that the next line collapses.
        out = out.replaceAll("[(（【\\[「『][^)）】\\]」』]*[)）】\\]」』]", " ");
        out = out.replaceAll("\\s+", " ").trim();
        return out;
    }

    /**
     * 取词路径防御：任何异常 / Error 都收口成空列表。
     */
    public static ArrayList fetchLyricsSafely(int durationSec, Context ctx, String displayTitle, String displayArtist) {
        // Catching Throwable also covers Errors, so the caller always receives a list, empty on
        // any failure.
        try {
            return fetchLyrics(durationSec, ctx, displayTitle, displayArtist);
        } catch (Throwable t) {
            Log.i(TAG, "lyrics fetch 收口 " + t.getClass().getSimpleName());
            return new ArrayList();
        }
    }

    /**
     * Returns the parsed lines of the first usable cache or source, or an empty list when all
     * fail. Failures inside a single source are caught per source, but the cache and memory steps
     * before the loop are not guarded here, which is what fetchLyricsSafely is for.
     */
    public static ArrayList fetchLyrics(int durationSec, Context ctx, String displayTitle, String displayArtist) {
        // A non-null player lyric marks a qishui session; it decides both whether a cache from
        // another source may be used and whether qishui is forced to the front.
        boolean hasPlayerLyric = LyricUtils.readPlayerLyric(ctx) != null;
        // 缓存文件首行 #src=来源；有汽水会话时只直接用来自 qishui 的缓存
        String src = null;
        String cached = readCachedLyrics(durationSec, ctx, displayTitle, displayArtist);
        if (cached != null) src = LyricCache.sourceOf(cached);
        // During a qishui session a cache written by another source is held back so qishui can
        // supply its own lyrics; a cached file that parses to zero lines also falls through to the
        // live sources.
        if (cached != null && (!hasPlayerLyric || "qishui".equals(src))) {
            ArrayList parsedCached = parseLrc(cached);
            if (!parsedCached.isEmpty()) {
                Log.i(TAG, "lyrics 缓存命中 src=" + src + " " + displayTitle + " " + parsedCached.size() + " 行");
                return parsedCached;
            }
        } else if (cached != null) {
            Log.i(TAG, "lyrics 缓存先不用 src=" + src + "（汽水会话，等汽水自己的词）" + displayTitle);
        }
        String remembered;
        synchronized (LyricMemory.lock) {
            JSONObject mem = LyricMemory.load(ctx);
            JSONObject aliases = mem.optJSONObject("alias");
            JSONObject entry = aliases == null ? null : aliases.optJSONObject(LyricMemory.key(displayTitle, displayArtist));
            String t = entry == null ? "" : entry.optString("t", "").trim();
            // The alias is dropped when blank or when it normalizes to the same key as the shown
            // title, since searching it again would add nothing.
            remembered = (t.length() == 0 || LyricMemory.normalizeKey(t).equals(LyricMemory.normalizeKey(displayTitle))) ? null : t;
            if (remembered != null) Log.i(TAG, "lyrics 记忆标题 " + remembered + "（原名 " + displayTitle + "）");
        }
        // Variants are tried in this order by subsonic, doubao, netease and the providers:
        // remembered alias, shown title, then the normalized title if it differs and is not
        // already listed. For example "X - Love (Live)" with no alias gives ["X - Love (Live)",
        // "Love"].
        ArrayList titles = new ArrayList();
        if (remembered != null && remembered.length() > 0 && !remembered.equals(displayTitle)) {
            titles.add(remembered);
        }
        titles.add(displayTitle);
        String norm = normalizeTitle(displayTitle);
        if (norm.length() > 0 && !norm.equals(displayTitle) && !titles.contains(norm)) {
            titles.add(norm);
        }
        String[] titleVariants = (String[]) titles.toArray(new String[0]);
        String[] sourceIds = LyricCache.sourceIds.clone();
        ArrayList orderedSources = new ArrayList(sourceIds.length);
        synchronized (LyricMemory.lock) {
            JSONObject memory = LyricMemory.load(ctx);
            JSONObject stats = memory.optJSONObject("stats");
            AbstractCollection preferredSources = LyricMemory.getPreferredSources(LyricMemory.key(displayTitle, displayArtist), memory);
            for (int i = 0; i < sourceIds.length; i++) {
                String sourceId = sourceIds[i];
                JSONObject sourceStats = stats == null ? null : stats.optJSONObject(sourceId);
                double successes = sourceStats == null ? 0.0d : sourceStats.optDouble("s", 0.0d);
                double weight = sourceStats == null ? 0.0d : sourceStats.optDouble("w", 0.0d);
                // Smoothed ratio of the "s" and "w" stats: a source with no stats scores 0.5 / 1 =
                // 0.5, while s = 3, w = 4 gives 3.5 / 5 = 0.7. Each candidate also stores whether
                // this song prefers the source and its original index i, next to the score for the
                // sort below.
                double score = (successes + 0.5d) / (weight + 1.0d);
                orderedSources.add(new LyricCandidate(sourceId, preferredSources.contains(sourceId), score, i));
            }
        }
        Collections.sort(orderedSources, new BoundsComparator(9));
        // Only the ordered ids are kept; the candidate objects are not used past the sort.
        ArrayList refs = new ArrayList(orderedSources.size());
        for (LyricCandidate c : (ArrayList<LyricCandidate>) orderedSources) refs.add(c.sourceId);
        // 有汽水会话且该歌未记下 qishui 时，汽水排最前
        if (LyricUtils.readPlayerLyric(ctx) != null) {
            boolean qPreferred;
            synchronized (LyricMemory.lock) {
                JSONObject memory = LyricMemory.load(ctx);
                qPreferred = LyricMemory.getPreferredSources(LyricMemory.key(displayTitle, displayArtist), memory).contains("qishui");
            }
            // Removing and then inserting at index 0 moves qishui to the front without duplicating
            // it; if the song already prefers qishui, its sorted position is left as is.
            if (!qPreferred) {
                refs.remove("qishui");
                refs.add(0, "qishui");
            }
        }
        // Lists the ids that were actually queried, later passed to saveResult. Sources left by
        // continue before the add (no qishui session, subsonic switch off, no doubao key, unknown
        // provider name) are not recorded.
        ArrayList checkedSources = new ArrayList();
        String hitId = null;
        String hitTitle = null;
        String lrc = null;
        ArrayList parsed = null;
        for (int sourceIndex = 0; sourceIndex < refs.size(); sourceIndex++) {
            String id = (String) refs.get(sourceIndex);
            LyricResult result = null;
            try {
                if ("qishui".equals(id)) {
                    // 没有汽水会话时跳过，不记为已查
                    boolean isX = LyricUtils.readPlayerLyric(ctx) != null;
                    if (!isX) continue;
                    // The player lyric is read again here; if it became null between the two reads
                    // no search runs, result stays null and qishui counts as a checked miss.
                    String qt = LyricUtils.readPlayerLyric(ctx);
                    if (qt != null) result = (LyricResult) TaskRunner.runWithTimeout(new SearchRequest(durationSec, qt, displayTitle));
                }
                else if ("subsonic".equals(id)) {
                    // 未开 subsonic 歌词开关时跳过
                    if (!LyricCache.isEnabled(ctx.getApplicationContext().getSharedPreferences("subsonic_lyric", Context.MODE_PRIVATE))) continue;
                    // 各标题变体共用 6 秒预算
                    long tryUntil = System.currentTimeMillis() + 6000L;
                    // The budget is checked only before each variant, so one slow read can run
                    // past six seconds; a variant whose text parses to no lines is passed over and
                    // the next one tried.
                    for (String title : titleVariants) {
                        if (System.currentTimeMillis() >= tryUntil) break;
                        String lyricText = LyricCache.readSubsonicLyric(durationSec, ctx, title, displayArtist);
                        if (lyricText != null) {
                            ArrayList lines = parseLrc(lyricText);
                            if (!lines.isEmpty()) {
                                result = new LyricResult(lines.size(), "subsonic", lyricText, title);
                                break;
                            }
                        }
                    }
                }
                else if ("netease".equals(id)) result = searchNetease(titleVariants, displayArtist, durationSec);
                // 只有配置了豆包密钥才取词，否则跳过
                else if ("doubao".equals(id)) {
                    boolean hasKey;
                    try {
                        // Any failure while reading the key, including a null key, counts as
                        // having no key.
                        hasKey = AiAssistant.getApiKey(ctx).trim().length() > 0;
                    } catch (Throwable t) { hasKey = false; }
                    if (!hasKey) continue;
                    long tryUntil = System.currentTimeMillis() + 6000L;
                    for (String title : titleVariants) {
                        if (System.currentTimeMillis() >= tryUntil) break;
                        // Unlike subsonic, the remote text is not parsed here; an unparseable one
                        // is caught by the parseLrc check below. The new result keeps remote's
                        // line count and source but records the variant title that hit.
                        LyricResult remote = LyricCache.fetchRemoteLyric(durationSec, ctx, title, displayArtist);
                        if (remote != null) {
                            result = new LyricResult(remote.lineCount, remote.source, remote.lrc, title);
                            break;
                        }
                    }
                }
                else {
                    LyricProvider provider = null;
                    // The first provider whose name equals the id is used, so the order of the
                    // providers array decides between duplicate names.
                    for (LyricProvider candidate : providers) if (candidate.getName().equals(id)) { provider = candidate; break; }
                    if (provider == null) continue;
                    result = provider.search(titleVariants, displayArtist, durationSec);
                }
                // Added before the hit check, so a source that answered with nothing usable still
                // counts as checked.
                checkedSources.add(id);
                if (result == null || result.lrc == null || result.lrc.length() == 0) {
                    Log.i(TAG, "lyrics 未命中 " + id + " " + displayTitle);
                    continue;
                }
                parsed = parseLrc(result.lrc);
                if (parsed.isEmpty()) {
                    Log.i(TAG, "lyrics 解析不出时间轴 " + id + " " + displayTitle);
                    continue;
                }
                hitTitle = result.title;
                lrc = result.lrc;
                hitId = id;
                // The loop stops at the first hit; parsed then holds that source's lines.
                break;
            } catch (Throwable t) {
                // A source that threw after being added is not added a second time.
                if (!checkedSources.contains(id)) checkedSources.add(id);
                Log.i(TAG, "lyrics 来源异常 " + id + " " + t.getClass().getSimpleName());
            }
        }
        if (hitId == null || parsed == null) {
            // No source gave parseable lyrics: the miss is saved with the checked list and a null
            // hit id and title.
            LyricMemory.saveResult(ctx, displayTitle, displayArtist, checkedSources, null, null);
            Log.i(TAG, "lyrics 全部来源未命中 " + displayArtist + "/" + displayTitle);
            return new ArrayList();
        }
        if ("qishui".equals(hitId)) {
            synchronized (LyricMemory.lock) {
                // A qishui hit resets the stored session for this song to an empty string, under
                // the memory lock.
                LyricMemory.setSession(ctx, displayTitle, displayArtist, "");
            }
        }
        // 首行加 #src=来源 标记后落盘
        String lrcText = lrc == null ? "" : lrc;
        // Text that already carries a "#src=" header is written unchanged; otherwise the winning
        // id is prepended, giving for example "#src=netease\n[00:01.00]..."; blank text is not
        // written.
        String persist = lrcText.startsWith("#src=") ? lrcText : (lrcText.trim().length() == 0 ? "" : "#src=" + hitId + "\n" + lrcText);
        if (persist.length() != 0) {
            try {
                // Write failures are swallowed, so a hit is still returned and recorded even when
                // it cannot be cached.
                File cacheDir = ctx.getFilesDir();
                File lyricsDir = new File(cacheDir, "lyrics");
                if (!lyricsDir.exists()) lyricsDir.mkdirs();
                // The name matches the exact lookup in readCachedLyrics, so the next call with the
                // same title, artist and duration finds this file; an existing file is
                // overwritten.
                File file = new File(lyricsDir, cacheFileName(durationSec, displayTitle, displayArtist) + ".lrc");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(persist.getBytes("UTF-8"));
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Throwable ignored) {}
        }
        // Recorded after the write attempt with the checked list, the hit id and the title that
        // matched.
        LyricMemory.saveResult(ctx, displayTitle, displayArtist, checkedSources, hitId, hitTitle);
        Log.i(TAG, "lyrics 命中 " + hitId + " " + displayTitle + " " + parsed.size() + " 行");
        return parsed;
    }

    /** 按名字查找的其余歌词来源。 */
    public static final LyricProvider[] providers = new LyricProvider[]{new QqLyricProvider(), new LyricsSource(9), new LyricsSource(10)};

    /** 轻量 HTTP GET（最多读约 400000 字节）。失败返回 null。 */
    public static String httpGet(String url, String referer) {
        HttpURLConnection conn = null;
        try {
            // Any failure, such as a malformed URL, a timeout or an I/O error, is logged and
            // returns null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            if (referer != null) conn.setRequestProperty("Referer", referer);
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
            // These limits bound each request on its own; searchNetease checks its six-second
            // budget only between calls, so one request can outlast it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            // Any status other than 200 returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "lyrics http " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            // The cap is checked after each read, so the kept total can pass 400000 by less than
            // one 4096-byte buffer; a read returning 0 or -1 ends the loop.
            while ((n = in.read(buf)) > 0 && total < 400000) {
                bos.write(buf, 0, n);
                total += n;
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            Log.i(TAG, "lyrics 网络失败 " + t);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) conn.disconnect();
        }
    }

    public static String cacheFileName(int sec, String title, String artist) {
        String t = title == null ? "" : title;
        String a = artist == null ? "" : artist;
        return a.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "") + "_" + t.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "") + "_" + Math.max(0, sec);
    }

    /** 找本地缓存的歌词：优先原时长匹配；失败则按歌手+歌名找时长差 ≤4s 的最近一份。 */
    public static String readCachedLyrics(int sec, Context ctx, String title, String artist) {
        File dir = new File(ctx.getFilesDir(), "lyrics");
        // Creating the directory here lets listFiles below work on first use.
        if (!dir.exists()) dir.mkdirs();
        String exact = readFileText(new File(dir, cacheFileName(sec, title, artist) + ".lrc"));
        if (exact != null) return exact;
        // With no known duration only the exact "_0" file is tried.
        if (sec <= 0) return null;
        try {
            String a = artist == null ? "" : artist;
            String t = title == null ? "" : title;
            // Built with the same rule as cacheFileName, so only files for this exact cleaned
            // artist and title are considered.
            String prefix = a.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "") + "_" + t.replaceAll("[^0-9A-Za-z\\u4e00-\\u9fa5]", "") + "_";
            File[] files = dir.listFiles();
            if (files == null) return null;
            int best = Integer.MAX_VALUE;
            File bestFile = null;
            for (int f = 0; f < files.length; f++) {
                File each = files[f];
                String nm = each.getName();
                if (!nm.startsWith(prefix) || !nm.endsWith(".lrc")) continue;
                // Strips the prefix and ".lrc"; a non-numeric remainder fails parseInt and the
                // file is passed over.
                String secPart = nm.substring(prefix.length(), nm.length() - 4);
                int s;
                try { s = Integer.parseInt(secPart); } catch (Throwable e) { continue; }
                int diff = Math.abs(s - sec);
                // Strict less-than keeps the first of equally close files in listing order; for
                // example with sec 200, files ending _197 and _204 give diffs 3 and 4 and _197 is
                // chosen, while _205 (diff 5) is never taken.
                if (diff <= 4 && diff < best) {
                    best = diff;
                    bestFile = each;
                }
            }
            if (bestFile == null) return null;
            String text = readFileText(bestFile);
            if (text != null) Log.i(TAG, "lyrics 缓存按容差命中 " + bestFile.getName() + " 差 " + best + "s");
            return text;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * One budget spans all titles and candidates within a single searchNetease call.
     */
    private static final long SEARCH_BUDGET_MS = 6000L;

    /**
     * 网易云歌词取词：按歌名 + 歌手搜网易云 → 歌名/歌手/时长校验 → /api/song/lyric 取 lrc.lyric。
     * 总预算 6 秒，超时放弃。
     */
    public static LyricResult searchNetease(String[] titles, String artist, int sec) {
        String a = artist;
        long stopAt = System.currentTimeMillis() + SEARCH_BUDGET_MS;
        for (String title : titles) {
            if (title == null || title.trim().length() == 0) continue;
            // If the deadline passes before a title starts, the whole search returns null.
            if (System.currentTimeMillis() >= stopAt) return null;
            // 候选排序后最多留 4 个，逐个尝试
            ArrayList ranked = new ArrayList();
            try {
                // The keyword is the title, a space and the artist, or the title plus a trailing
                // space when artist is null, URL-encoded as UTF-8.
                String keyword = java.net.URLEncoder.encode(title + " " + (artist == null ? "" : a), "UTF-8");
                String json = httpGet("https://music.163.com/api/search/get?s=" + keyword + "&type=1&limit=8&offset=0", null);
                if (json != null) {
                    JSONObject root = new JSONObject(json);
                    JSONObject result = root.optJSONObject("result");
                    JSONArray songs = result == null ? null : result.optJSONArray("songs");
                    if (songs != null) {
                        for (int k = 0; k < songs.length(); k++) {
                            JSONObject song = songs.optJSONObject(k);
                            if (song == null) continue;
                            int id = song.optInt("id", -1);
                            // Duration arrives in milliseconds and is truncated to seconds, so
                            // 215400 gives 215; a missing field gives 0.
                            int durSec = song.optInt("duration", 0) / 1000;
                            if (id <= 0) continue;
                            String candidateName = song.optString("name", "");
                            String candidateArtist = joinArtists(song);
                            // 歌名、歌手、时长都要对得上
                            if (!LyricMemory.titleMatches(title, candidateName)
                                    || !LyricMemory.artistMatches(artist, candidateArtist)
                                    || !LyricMemory.durationMatches(sec, durSec)) continue;
                            // For example sec 215 against durSec 218 gives 3; the value is 0 when
                            // either duration is unknown.
                            int delta = (sec <= 0 || durSec <= 0) ? 0 : Math.abs(durSec - sec);
                            ranked.add(new SplitHandlers(id, delta, candidateName));
                        }
                        // After sorting, the while below keeps at most the first four candidates.
                        Collections.sort(ranked, new BoundsComparator(1));
                        if (ranked.isEmpty()) Log.i(TAG, "lyrics 时长对不上，不认：" + title);
                        while (ranked.size() > 4) ranked.remove(ranked.size() - 1);
                    }
                }
            } catch (Throwable t) {
                Log.i(TAG, "lyrics 搜索异常 " + t.getClass().getSimpleName());
            }
            // A failed, empty or fully filtered search moves on to the next title variant.
            if (ranked.isEmpty()) { Log.i(TAG, "lyrics 网易云没搜到：" + artist + "/" + title); continue; }

            for (SplitHandlers c : (ArrayList<SplitHandlers>) ranked) {
                // The deadline is checked before each lyric request.
                if (System.currentTimeMillis() >= stopAt) break;
                int sid = c.id;
                String lrc = null;
                String lyricJson = null;
                try {
                    lyricJson = httpGet("https://music.163.com/api/song/lyric?id=" + sid + "&lv=1&kv=1&tv=-1", "https://music.163.com/");
                    if (lyricJson != null) {
                        JSONObject lyricRoot = new JSONObject(lyricJson);
                        JSONObject lrcObj = lyricRoot.optJSONObject("lrc");
                        // Only the "lyric" string of the "lrc" object is used.
                        lrc = lrcObj == null ? null : lrcObj.optString("lyric", null);
                    }
                } catch (Throwable t) {
                    LogUtil.logThrowable("lyrics 取词异常 ", t, TAG);
                }
                if (lrc == null || lrc.length() == 0) { Log.i(TAG, "lyrics 候选无歌词 id=" + sid); continue; }
                ArrayList parsed = parseLrc(lrc);
                if (parsed.isEmpty()) { Log.i(TAG, "lyrics 解析不出时间轴 id=" + sid); continue; }
                // Returns the first candidate whose lyric parses, with the candidate's own name as
                // title, so fetchLyrics records the netease name rather than the variant searched.
                return new LyricResult(parsed.size(), "netease", lrc, c.name);
            }
        }
        return null;
    }

    /**
     * LRC 文本 → 按时间排序的歌词行列表。
     * 一行带多个时间标签时每个标签各出一行；署名行滤掉；解析不出时间轴时返回空列表。
     */
    public static ArrayList parseLrc(String body) {
        ArrayList lines = new ArrayList();
        if (body == null) return lines;
        // Splits on LF or CRLF, so both line endings parse.
        for (String rawLine : body.split("\\r?\\n")) {
            // 剥掉所有前导时间标签 [mm:ss] / [mm:ss.xx] / [mm:ss.xxx]
            String line = rawLine;
            ArrayList times = new ArrayList();
            // Tags are peeled repeatedly, so "[00:12.00][01:30.50]Hello" yields times 12000 and
            // 90500 for the same text.
            while (line.length() >= 4 && line.charAt(0) == '[') {
                int end = line.indexOf(']');
                if (end < 0) break;
                String inside = line.substring(1, end);
                long sec = -1L;
                if (inside.length() >= 5) {
                    int colon = inside.indexOf(':');
                    // The tag body needs at least five characters, a colon that is not first and
                    // two characters after it, as in "01:02"; a tag failing these or parseInt,
                    // such as "[ar:Name]", leaves sec at -1 and stops peeling.
                    if (colon > 0 && colon + 3 <= inside.length()) {
                        try {
                            int min = Integer.parseInt(inside.substring(0, colon));
                            int afterColon = colon + 1;
                            int dot = inside.indexOf('.', afterColon);
                            int wholeSec, centi;
                            if (dot < 0) { wholeSec = Integer.parseInt(inside.substring(afterColon)); centi = 0; }
                            else {
                                wholeSec = Integer.parseInt(inside.substring(afterColon, dot));
                                String fracStr = inside.substring(dot + 1);
                                // Fraction digits past three are cut, so ".1234" is read as 123.
                                if (fracStr.length() > 3) fracStr = fracStr.substring(0, 3);
                                centi = Integer.parseInt(fracStr);
                                if (fracStr.length() == 2) centi *= 10;
                                else if (fracStr.length() == 1) centi *= 100;
                            }
                            // Builds milliseconds, even though the variable is named sec. For
                            // example, [01:02.34] gives 1*60000 + 2*1000 + 340 = 62340. A
                            // two-digit fraction counts centiseconds, so it is scaled by 10. Three
                            // digits are taken as milliseconds, and one digit counts tenths, so
                            // ".5" adds 500.
                            sec = wholeSec * 1000L + min * 60000L + centi;
                        } catch (Throwable ignored) {}
                    }
                }
                if (sec < 0L) break;
                times.add(Long.valueOf(sec));
                line = line.substring(end + 1);
            }
            String text = line.trim();
            // Lines without any time tag, such as metadata, and lines whose text is empty after
            // the tags are skipped.
            if (times.isEmpty() || text.length() == 0) continue;
            // 署名标签（作词/作曲/编曲…）不当歌词显示
            String cmp = text.replace(" ", "").replace("\u3000", "").replace("：", ":").toLowerCase(Locale.ROOT);
            String[] creditTags = new String[]{"作词:", "作曲:", "编曲:", "制作人:", "监制:", "混音:", "母带:", "录音:", "吉他:", "贝斯:", "和声:", "出品:", "op:", "sp:", "词:", "曲:", "原唱:", "演唱:"};
            boolean isCredit = false;
            for (String tag : creditTags) if (cmp.startsWith(tag)) { isCredit = true; break; }
            if (isCredit) continue;
            // Every time tag gets its own line with the same text.
            for (Long startMs : (ArrayList<Long>) times) {
                lines.add(new LyricLine(text, startMs.longValue()));
            }
        }
        // Sorting after collection is needed because repeated tags add entries out of time order.
        Collections.sort(lines, new BoundsComparator(2));
        return lines;
    }

    /** 缓存文件读取（最多读 1MB）。 */
    public static String readFileText(File file) {
        try {
            // A missing or empty file gives null, which callers treat as no cache.
            if (!file.exists() || file.length() <= 0L) return null;
            // At most 1048576 bytes are read; larger files are cut at that size.
            byte[] bytes = new byte[(int) Math.min(file.length(), 1048576L)];
            FileInputStream input = new FileInputStream(file);
            int read;
            try {
                // Only what this single read call returns is decoded, and a -1 result becomes an
                // empty string through Math.max.
                read = input.read(bytes);
            } finally {
                input.close();
            }
            return new String(bytes, 0, Math.max(0, read), "UTF-8");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Joins the non-blank "name" fields of the "artists" array with '/', so names "A", " ", "B"
     * give "A/B"; a missing array or any failure gives "".
     */
    public static String joinArtists(JSONObject song) {
        try {
            JSONArray artists = song.optJSONArray("artists");
            if (artists == null) return "";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < artists.length(); i++) {
                JSONObject a = artists.optJSONObject(i);
                if (a == null) continue;
                String name = a.optString("name", "").trim();
                if (name.length() == 0) continue;
                if (out.length() > 0) out.append('/');
                out.append(name);
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

}
