/*
 * Keeps learned question-answer cards in SharedPreferences as one JSON array string under the key
 * cards. lookup scores each card against the asked question, using an exact normalized match or
 * bigram overlap. saveLearned replaces any card with the same normalized question and appends the
 * new one. learnLater starts one background WindowActionTask of kind 7, guarded by the running
 * flag. isExcluded filters out short questions and ones containing time-dependent words before
 * they are learned or looked up.
 */
package app.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.split.WindowActionTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 学过的问答：大模型答不上来的问题在后台联网查资料、据资料总结一句存成卡片（WindowActionTask 7），
 * 下次问到同一个问题（或几乎同样的说法）直接用卡片回答。随时间变化的问题不学也不查卡。
 */
public final class LearnController {
    private static final String TAG = "XpDoubao";
    private static final String PREFS = "xp_voice_learn";
    /**
     * Cap on stored cards; saveLearned trims from the front, so the oldest-added cards go first.
     */
    private static final int MAX_CARDS = 200;
    /** 后台学习进行中（一次只学一条）。 */
    public static volatile boolean running;
    /**
     * These are plain substring checks on the raw text, so a question containing any of these
     * words is excluded wherever the word appears.
     */
    private static final String[] TIME_WORDS = {"今天", "明天", "昨天", "现在", "几点", "天气", "新闻", "最近", "今年",
        "几号", "星期几", "刚才", "这首", "多少度", "路况"};

    private LearnController() {}

    /** 时效性的、太短的问题不学、不查卡。 */
    public static boolean isExcluded(String text) {
        // The length test uses the normalized key, so text whose normalized form is shorter than 4
        // characters is excluded.
        if (text == null || VoiceHelper.normalizeKey(text).length() < 4) return true;
        for (String w : TIME_WORDS) if (text.contains(w)) return true;
        return false;
    }

    /** 命中返回 {原问题, 答案, 来源}；同一问法或双字片段重合 80% 以上算命中。 */
    public static String[] lookup(Context ctx, String text) {
        String n = VoiceHelper.normalizeKey(text);
        JSONArray cards = load(ctx);
        String[] best = null;
        // The starting threshold is 0.8. Because the test is >=, a later card with an equal score
        // replaces an earlier one, and an exact match (1.0) can only be displaced by another exact
        // match.
        double bestScore = 0.8;
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.optJSONObject(i);
            if (c == null) continue;
            String q = VoiceHelper.normalizeKey(c.optString("q"));
            // Example: n has 7 characters and q has 8 characters, giving 7 bigrams; if 6 of them
            // appear in n, the score is 6/7 ≈ 0.857, which counts as a hit.
            double score = q.equals(n) ? 1.0 : overlap(n, q);
            if (score >= bestScore) {
                bestScore = score;
                // A card without src falls back to the same label that saveLearned writes.
                best = new String[]{c.optString("q"), c.optString("a"), c.optString("src", "联网学习")};
            }
        }
        return best;
    }

    public static void saveLearned(Context ctx, String q, String a) {
        if (q == null || a == null || a.trim().length() == 0) return;
        // The whole-array read, modify and write is serialized on the class, so two concurrent
        // saves cannot drop each other's card.
        synchronized (LearnController.class) {
            JSONArray old = load(ctx), out = new JSONArray();
            String n = VoiceHelper.normalizeKey(q);
            for (int i = 0; i < old.length(); i++) {
                JSONObject c = old.optJSONObject(i);
                // Cards whose normalized question equals the new one are dropped, so a re-learned
                // question keeps only the newest answer; null entries are discarded too.
                if (c != null && !VoiceHelper.normalizeKey(c.optString("q")).equals(n)) out.put(c);
            }
            try {
                out.put(new JSONObject().put("q", q).put("a", a.trim()).put("src", "联网学习").put("t", System.currentTimeMillis()));
            } catch (org.json.JSONException impossible) {
                return;
            }
            while (out.length() > MAX_CARDS) out.remove(0);
            // apply writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            prefs(ctx).edit().putString("cards", out.toString()).apply();
        }
        Log.i(TAG, "learn 存卡：" + q + " → " + a);
    }

    /** 大模型答不上来时在后台学这一问（已在学或不该学就跳过）。 */
    public static void learnLater(Context ctx, String q) {
        // Skips when a run is already in flight or the question is excluded; running is set before
        // the thread starts, so an immediate second call returns early.
        if (running || isExcluded(q)) return;
        running = true;
        // The application context is passed so the background thread does not keep the caller's
        // context.
        new Thread(new WindowActionTask(q, ctx.getApplicationContext(), 7), "xp-learn").start();
    }

    private static JSONArray load(Context ctx) {
        try {
            // The stored value defaults to an empty array, and unparsable data is treated as no
            // cards rather than as an error.
            return new JSONArray(prefs(ctx).getString("cards", "[]"));
        } catch (org.json.JSONException e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** b 的双字片段有多少比例出现在 a 里（两边长度差太多不算）。 */
    private static double overlap(String a, String b) {
        // Both strings need at least 2 characters and lengths within 3 of each other; otherwise
        // the result is 0, which is below the lookup threshold.
        if (a.length() < 2 || b.length() < 2 || Math.abs(a.length() - b.length()) > 3) return 0.0;
        int hits = 0, total = 0;
        // Counts each bigram of b found anywhere in a, with repeated bigrams counted each time;
        // total ends as b.length() - 1.
        for (int k = 0; k + 2 <= b.length(); k++, total++) if (a.contains(b.substring(k, k + 2))) hits++;
        return total == 0 ? 0.0 : hits / (double) total;
    }
}
