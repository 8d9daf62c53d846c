/*
 * Keeps lyric lookup memory per song and per source in a JSON file under the app's files
 * directory. Every change loads the whole file, edits the JSONObject and writes it back in full.
 * load returns an empty object for a missing or unreadable file, so callers always have an object
 * to edit. saveResult holds lock across its load, edit and save; setSession does the same steps
 * without taking it. The matching helpers normalise text with normalizeKey, and the search code
 * uses them to accept or reject candidates.
 */
package model;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 取词记忆（files/lyric_memory.json）：
 * {"alias":{歌key:{"t":命中的标题}}, "stats":{来源:{"s":命中次数,"w":查询次数}}, "pref":{歌key:[命中来源]}}。
 * 读写都在 lock 下进行。
 */
public final class LyricMemory {

    private static final String TAG = "XpDoubao";
    /**
     * Monitor that saveResult holds around its load, edit and save sequence.
     */
    public static final Object lock = new Object();

    private LyricMemory() {}

    public static File file(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), "lyric_memory.json");
    }

    /** 读不到或损坏时给空对象 */
    public static JSONObject load(Context ctx) {
        File f = file(ctx);
        try {
            if (!f.isFile()) return new JSONObject();
            byte[] b = new byte[(int) f.length()];
            FileInputStream in = new FileInputStream(f);
            int n;
            try {
                // A single read call; n is clamped at 0, so a read of -1 gives empty text, which
                // fails JSON parsing and falls to the empty-object branch.
                n = in.read(b);
            } finally {
                in.close();
            }
            return new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8"));
        } catch (Throwable t) {
            Log.i(TAG, "lyrics 记忆读取失败 " + t.getClass().getSimpleName());
            return new JSONObject();
        }
    }

    public static void save(Context ctx, JSONObject mem) {
        try {
            // Overwrites the file with the whole object; failures are only logged.
            FileOutputStream out = new FileOutputStream(file(ctx));
            try {
                out.write(mem.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            Log.i(TAG, "lyrics 记忆写入失败 " + t.getClass().getSimpleName());
        }
    }

    public static String key(String title, String artist) {
        // Artist comes first: ("Hello!", "Adele") gives "adele|hello".
        return normalizeKey(artist) + "|" + normalizeKey(title);
    }

    /** 小写，只留字母、数字与汉字 */
    public static String normalizeKey(String s) {
        // Lower-cases with Locale.ROOT, then drops everything except 0-9, a-z and CJK characters
        // U+4E00–U+9FA5, so "Hey Jude!" becomes "heyjude".
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^0-9a-z\\u4e00-\\u9fa5]", "");
    }

    /**
     * Returns the song's preferred source ids in stored order; the list is empty when mem, pref or
     * the key is missing.
     */
    public static AbstractCollection<String> getPreferredSources(String key, JSONObject mem) {
        ArrayList<String> out = new ArrayList<>();
        JSONObject pref = mem == null ? null : mem.optJSONObject("pref");
        JSONArray arr = pref == null ? null : pref.optJSONArray(key);
        if (arr != null) for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i));
        return out;
    }

    /** 记一次取词：查过的来源各 w+1，命中来源 s+1 并记为本歌偏好；命中标题与原名不同则记为别名 */
    public static void saveResult(Context ctx, String title, String artist, ArrayList<String> checked,
                                  String hitId, String hitTitle) {
        synchronized (lock) {
            try {
                JSONObject mem = load(ctx);
                JSONObject stats = mem.optJSONObject("stats");
                if (stats == null) mem.put("stats", stats = new JSONObject());
                // Example: checked [qq, kugou] with hit kugou gives qq w+1, and kugou w+1 and s+1;
                // counts are stored as doubles.
                for (String id : checked) {
                    JSONObject s = stats.optJSONObject(id);
                    if (s == null) stats.put(id, s = new JSONObject());
                    s.put("w", s.optDouble("w", 0) + 1);
                    if (id.equals(hitId)) s.put("s", s.optDouble("s", 0) + 1);
                }
                String k = key(title, artist);
                if (hitId != null) {
                    JSONObject pref = mem.optJSONObject("pref");
                    if (pref == null) mem.put("pref", pref = new JSONObject());
                    // Replaced with a one-element array, so only the latest hit source is
                    // remembered.
                    pref.put(k, new JSONArray().put(hitId));
                    // An alias is recorded only when the hit title normalises differently from the
                    // requested title.
                    if (hitTitle != null && hitTitle.trim().length() > 0
                            && !normalizeKey(hitTitle).equals(normalizeKey(title))) {
                        setAlias(mem, k, hitTitle.trim());
                    }
                }
                // Saved even when hitId is null, so query counts still build up for sources that
                // missed.
                save(ctx, mem);
            } catch (Throwable t) {
                Log.i(TAG, "lyrics 记忆保存失败 " + t.getClass().getSimpleName());
            }
        }
    }

    /** 本歌的查词标题改记为 alias；空串清掉别名（来源按曲目 id 直接给词时不需要别名） */
    public static void setSession(Context ctx, String title, String artist, String alias) {
        try {
            JSONObject mem = load(ctx);
            // A null alias becomes "", which removes any stored alias.
            setAlias(mem, key(title, artist), alias == null ? "" : alias.trim());
            save(ctx, mem);
        } catch (Throwable t) {
            Log.i(TAG, "lyrics 别名保存失败 " + t.getClass().getSimpleName());
        }
    }

    private static void setAlias(JSONObject mem, String k, String alias) throws org.json.JSONException {
        JSONObject aliases = mem.optJSONObject("alias");
        if (aliases == null) mem.put("alias", aliases = new JSONObject());
        // An empty alias removes the entry; otherwise the entry is stored as {"t": alias}.
        if (alias.length() == 0) aliases.remove(k);
        else aliases.put(k, new JSONObject().put("t", alias));
    }

    /** 去掉括号内容（版本、Live 等）后互相包含即算同名 */
    public static boolean titleMatches(String want, String cand) {
        // Example: "晴天 (Live)" against "晴天" normalises both to "晴天" and matches; if either side is
        // empty after stripping, the result is false.
        String w = normalizeKey(stripBrackets(want));
        String c = normalizeKey(stripBrackets(cand));
        if (w.length() == 0 || c.length() == 0) return false;
        // Containment works in both directions, so "love" matches "loveyou".
        return w.equals(c) || w.contains(c) || c.contains(w);
    }

    /** 不知道歌手时不校验；多歌手（/ & , 、）任一对上即可 */
    public static boolean artistMatches(String want, String cand) {
        // Splits on /, &, comma, full-width comma, 、 and ;, so "A/B" against "B" matches on B.
        String[] ws = want == null ? new String[0] : want.split("[/&,，、;]");
        String[] cs = cand == null ? new String[0] : cand.split("[/&,，、;]");
        boolean anyWant = false;
        for (String w0 : ws) {
            String w = normalizeKey(w0);
            if (w.length() == 0) continue;
            anyWant = true;
            for (String c0 : cs) {
                String c = normalizeKey(c0);
                if (c.length() > 0 && (c.equals(w) || c.contains(w) || w.contains(c))) return true;
            }
        }
        // Reached only when nothing matched; true only when want had no non-empty part, i.e. the
        // artist is unknown.
        return !anyWant;
    }

    /** 任一方时长未知即通过，否则相差不超过 6 秒 */
    public static boolean durationMatches(int wantSec, int candSec) {
        // Example: 200 against 206 passes, and 200 against 207 fails.
        return wantSec <= 0 || candSec <= 0 || Math.abs(wantSec - candSec) <= 6;
    }

    public static String stripBrackets(String s) {
        // Each opening bracket, the non-closing characters after it and a closing bracket become
        // one space; the bracket kinds need not pair, so "(Live】" is removed too.
        return s == null ? "" : s.replaceAll("[(（【\\[「『][^)）】\\]」』]*[)）】\\]」』]", " ");
    }
}
