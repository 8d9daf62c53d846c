/*
 * Builds a bounded prompt section from a JSON knowledge base's persona and facts, and caches the
 * parsed object and the built text in static volatile fields that are filled under a lock on the
 * class. loadKb chooses between a signature-verified copy in the files directory and a bundled
 * asset, and picks the asset only when its version is strictly higher. updateFromNetwork downloads
 * the JSON and its base64 signature, verifies them and compares versions. It then writes both
 * files atomically, clears the caches and rebuilds the prompt. startAutoUpdate and refresh run
 * this work on background threads, using the fetching and autoUpdateStarted flags and a stored
 * last_fetch time to limit how often it runs.
 */
package app.voice;

import app.launcher.LogUtil;
import app.launcher.SettingsInputCallback;
import app.license.OnlineLicense;
import app.split.BackgroundTask2;
import app.split.MainTask;

import android.content.Context;

/**
 * 知识库:
 *   1) 本地缓存 ({filesDir}/kb.json + .sig),验签通过才使用
 *   2) 内置默认 (assets/kb_default.json),本地不可用或版本更高时使用
 *   3) 网络更新 (拉 kb.json + .sig,验签通过才存)
 *
 * 条目会截断长度,含指令前缀的条目整条丢弃。
 */
public abstract class KnowledgeBase {

    // 长度与条数上限
    private static final int MAX_FACT_LEN = 160;
    /**
     * buildPrompt applies these limits: each fact is cut to 160 chars, the persona to 1200, at
     * most 80 non-empty facts are kept, and the whole section is cut to 6000 chars.
     */
    private static final int MAX_PERSONA_LEN = 1200;
    private static final int MAX_KB_PROMPT_LEN = 6000;
    private static final int MAX_FACTS_COUNT = 80;

    /**
     * Null means not built yet; an empty string is cached too, so a missing knowledge base is not
     * rebuilt until updateFromNetwork clears this.
     */
    public static volatile String cachedPrompt;
    public static volatile org.json.JSONArray cachedTopics;
    /**
     * Result of loadKb, which may be the bundled default; cleared together with cachedPrompt after
     * a successful network update.
     */
    public static volatile org.json.JSONObject cachedKb;
    /**
     * Parsed bundled asset, loaded at most once; it stays null if reading fails, so a later loadKb
     * tries the asset again.
     */
    public static volatile org.json.JSONObject defaultKb;

    /**
     * refresh claims this with compareAndSet, so a second manual request made while it is set is
     * answered with an in-progress message and no fetch.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean fetching
            = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * buildPrompt overwrites this; e.g. version 3, 12 accepted facts, 4 topics and no updated
     * field gives "v3 · 12 条 · 4 板块 · 未标日期".
     */
    public static volatile String status = "未加载";

    /** 返回知识库状态文案。 */
    public static String getStatusText(Context ctx) {
        // 触发一次初始化(若未)
        startAutoUpdate(ctx);
        // Only buildPrompt sets status, so the prompt must be built first; once cached, this
        // returns the status left by the last build.
        getPrompt(ctx);
        return status;
    }

    /**
     * Returns the verified local copy, the bundled copy, or null when neither can be read or
     * parsed.
     */
    public static org.json.JSONObject loadKb(Context ctx) {
        org.json.JSONObject local = null;
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "kb.json");
            java.io.File sigF = new java.io.File(ctx.getFilesDir(), "kb.json.sig");
            // Both the JSON and its signature file must exist; a lone file is ignored and the
            // bundled copy is used.
            if (f.exists() && sigF.exists()) {
                byte[] bytes = readFile(f);
                // The signature file holds base64 text, decoded here with DEFAULT flags before
                // verification against the raw JSON bytes.
                byte[] sig = android.util.Base64.decode(readFile(sigF), android.util.Base64.DEFAULT);
                if (OnlineLicense.verifyHotConfig(bytes, sig)) {
                    String content = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
                    local = new org.json.JSONObject(content);
                } else {
                    android.util.Log.w("XpDoubao", "本地知识库验签失败，回退内置默认");
                }
            }
        } catch (Throwable t) {
            // Any read, decode, verify or parse error leaves local null, so the method falls back
            // to the bundled copy.
            LogUtil.error("本地知识库读取失败: ", t, "XpDoubao");
        }
        // 始终准备好内置默认兜底
        org.json.JSONObject def = defaultKb;
        // The volatile read skips the lock once the asset is loaded; the second null check inside
        // the lock stops two threads from both parsing it.
        if (def == null) {
            synchronized (KnowledgeBase.class) {
                if (defaultKb == null) {
                    try {
                        java.io.InputStream is = ctx.getAssets().open("kb_default.json");
                        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                        byte[] buf = new byte[4096]; int n;
                        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                        is.close();
                        defaultKb = new org.json.JSONObject(
                                new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
                    } catch (Throwable t) {
                        android.util.Log.w("XpDoubao", "内置知识库读取失败: " + t);
                        defaultKb = null;
                    }
                }
                def = defaultKb;
            }
        }

        // If neither source is available this returns null, which buildPrompt turns into an empty
        // prompt and the status "无知识库".
        if (local == null) return def;
        if (def == null) return local;

        // 本地缓存版本 vs 内置默认版本,用较新者
        int localVer = local.optInt("version", 0);
        int defVer = def.optInt("version", 0);
        // A missing version counts as 0 and ties go to the local copy: local v5 against bundled v5
        // keeps local, and bundled v6 wins.
        if (defVer > localVer) {
            android.util.Log.i("XpDoubao", "内置知识库更新（v" + defVer + " > 服务端 v" + localVer + "），用内置那份");
            return def;
        }
        return local;
    }

    /**
     * Writes name.tmp and renames it over name; if the first rename fails, the target is deleted
     * and the rename retried once, and a second failure throws.
     */
    public static void writeFileAtomic(Context ctx, String name, byte[] data) throws java.io.IOException {
        java.io.File dir = ctx.getFilesDir();
        java.io.File tmp = new java.io.File(dir, name + ".tmp");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(tmp);
        try { fos.write(data); } finally { fos.close(); }
        java.io.File target = new java.io.File(dir, name);
        if (!tmp.renameTo(target)) {
            if (target.exists()) target.delete();
            if (!tmp.renameTo(target))
                throw new RuntimeException("rename failed: " + name);
        }
    }

    /**
     * 返回拼好的知识段。
     * 没有可用知识时返回空串。
     */
    public static String getPrompt(Context ctx) {
        String p = cachedPrompt;
        // The fast path reads the volatile field without locking; the lock makes sure only one
        // thread runs buildPrompt when the cache is empty.
        if (p != null) return p;
        synchronized (KnowledgeBase.class) {
            if (cachedPrompt == null) cachedPrompt = buildPrompt(ctx);
            return cachedPrompt;
        }
    }

    public static String buildPrompt(Context ctx) {
        org.json.JSONObject kb = getKb(ctx);
        if (kb == null) { status = "无知识库"; return ""; }
        StringBuilder sb = new StringBuilder();
        // 人设（可选）
        String persona = sanitizeLine(MAX_PERSONA_LEN, kb.optString("persona"));
        if (persona.length() > 0) {
            sb.append("\n【人设】\n").append(persona);
        }
        // 事实（可选）
        org.json.JSONArray facts = kb.optJSONArray("facts");
        int factCount = 0;
        if (facts != null) {
            StringBuilder fb = new StringBuilder();
            // The loop stops once 80 facts are accepted; dropped or empty entries don't count, so
            // more than 80 entries may be scanned.
            for (int i = 0; i < facts.length() && factCount < MAX_FACTS_COUNT; i++) {
                String one = sanitizeLine(MAX_FACT_LEN, facts.optString(i));
                if (one.length() == 0) continue;
                fb.append("- ").append(one).append('\n');
                factCount++;
            }
            if (factCount > 0) {
                // The facts heading is added only when at least one fact survived cleaning.
                sb.append("\n【这台车的事实】\n").append(fb);
            }
        }
        // 收尾
        String out = sb.toString();
        if (out.length() > MAX_KB_PROMPT_LEN) {
            // The cut may fall in the middle of a line; e.g. a 6500-char result keeps its first
            // 6000 chars.
            out = out.substring(0, MAX_KB_PROMPT_LEN);
        }
        // 更新 status
        int topicCount = kb.optJSONArray("topics") == null ? 0 : kb.optJSONArray("topics").length();
        status = "v" + kb.optInt("version", 0)
                + " · " + factCount + " 条"
                + " · " + topicCount + " 板块"
                + " · " + (kb.optString("updated").length() > 0 ? kb.optString("updated") : "未标日期");
        LogUtil.info(new StringBuilder("知识库装载 "), status, "XpDoubao");
        return out;
    }

    /**
     * 取一条知识条目:
     *   1) 换行、CR 替换为空格
     *   2) 含指令前缀(CMD:/CMD：/ANS:/CHAT:/OEM:)的整条丢弃
     *   3) 折叠双空格为单空格
     *   4) 截断到 maxLen
     */
    public static String sanitizeLine(int maxLen, String raw) {
        // A null entry becomes an empty string, which callers skip.
        if (raw == null) return "";
        String s = raw.replace("\r", " ").replace("\n", " ").trim();
        // Upper-casing with Locale.US makes the prefix match case-insensitive and independent of
        // the device locale; the full-width colon form of CMD is also checked.
        String up = s.toUpperCase(java.util.Locale.US);
        if (up.contains("CMD:") || up.contains("CMD：") || up.contains("ANS:")
                || up.contains("CHAT:") || up.contains("OEM:")) {
            android.util.Log.w("XpDoubao", "知识条目含指令前缀，丢弃: " + s);
            return "";
        }
        while (s.contains("  ")) s = s.replace("  ", " ");
        // Truncation comes after collapsing; e.g. a 200-char fact with maxLen 160 keeps its first
        // 160 chars.
        return s.length() > maxLen ? s.substring(0, maxLen) : s;
    }

    /** 拿 cached kb(含默认兜底)。 */
    public static org.json.JSONObject getKb(Context ctx) {
        // Same lazy, lock-guarded pattern as getPrompt, here caching loadKb's result.
        org.json.JSONObject c = cachedKb;
        if (c != null) return c;
        synchronized (KnowledgeBase.class) {
            if (cachedKb == null) cachedKb = loadKb(ctx);
            return cachedKb;
        }
    }

    // ===== 网络更新 =====

    private static final long FETCH_INTERVAL_MS = 6 * 60 * 60 * 1000L;  // 6 小时
    /**
     * Set once by startAutoUpdate and never cleared in this class, so the updater thread is
     * started at most once per process.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean autoUpdateStarted
            = new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * 拉一次知识库。
     * @return 给 UI 的状态反馈;没有更新时为 null
     */
    public static String updateFromNetwork(Context ctx) {
        try {
            byte[] kbBytes = download("https://download.example/d/misc/kb/kb.json");
            if (kbBytes == null) {
                android.util.Log.w("XpDoubao", "知识库网络失败，沿用当前版本");
                return null;
            }
            // The size is checked before the signature is downloaded, so an oversized body costs
            // only one request.
            if (kbBytes.length > 65536) {
                android.util.Log.w("XpDoubao", "知识库文件过大，丢弃: " + kbBytes.length);
                return null;
            }
            byte[] sigBytes = download("https://download.example/d/misc/kb/kb.json.sig");
            if (sigBytes == null) {
                android.util.Log.w("XpDoubao", "知识库签名缺失，拒绝应用");
                return null;
            }
            byte[] sig;
            try {
                // The signature text is trimmed before decoding, so a trailing newline in the file
                // does no harm; decoding errors reject the update.
                sig = android.util.Base64.decode(
                        new String(sigBytes, java.nio.charset.StandardCharsets.UTF_8).trim(),
                        android.util.Base64.DEFAULT);
            } catch (Throwable t) {
                android.util.Log.w("XpDoubao", "知识库签名不是 base64: " + t);
                return null;
            }
            if (!OnlineLicense.verifyHotConfig(kbBytes, sig)) {
                android.util.Log.w("XpDoubao", "知识库验签失败，拒绝应用，沿用当前版本");
                return null;
            }
            String jsonStr = new String(kbBytes, java.nio.charset.StandardCharsets.UTF_8);
            org.json.JSONObject json = new org.json.JSONObject(jsonStr);
            int newVer = json.optInt("version", 0);
            int localVer = readLocalVersion(ctx);
            int curVer = localVer;
            // readLocalVersion returns -1 when no verified local copy exists; then the version in
            // use, possibly the bundled one, is the comparison base.
            if (localVer < 0) {
                curVer = 0;
                org.json.JSONObject curLocal = loadKb(ctx);
                if (curLocal != null) curVer = curLocal.optInt("version", 0);
            }
            // An older version still records the fetch time, so a manual refresh within the next 6
            // hours only reports status.
            if (newVer < curVer) {
                android.util.Log.i("XpDoubao", "知识库版本更旧，忽略: " + newVer + " < " + curVer);
                recordFetchTime(ctx);
                return null;   // 告诉调用方没更新
            }
            // Reached only when a verified local copy has exactly this version; e.g. no local file
            // with bundled v4 and download v4 skips this and writes a local copy.
            if (newVer == localVer && localVer >= 0) {
                android.util.Log.i("XpDoubao", "知识库已是最新 v" + newVer);
                recordFetchTime(ctx);
                return "已是最新 · " + getStatusText(ctx);
            }
            if (newVer > curVer)
                android.util.Log.i("XpDoubao", "知识库命中新版本 v" + curVer + " → v" + newVer);
            else
                android.util.Log.i("XpDoubao", "知识库版本相同，重写本地覆盖件 v" + newVer);
            // 原子写:先写 .tmp 再 rename
            writeFileAtomic(ctx, "kb.json", kbBytes);
            writeFileAtomic(ctx, "kb.json.sig", sigBytes);
            // Caches are cleared under the class lock so concurrent getters reload from the newly
            // written files.
            synchronized (KnowledgeBase.class) {
                cachedPrompt = null;
                cachedTopics = null;
                cachedKb = null;
            }
            // Rebuilds at once so status shows the new version before it goes into the returned
            // text.
            getPrompt(ctx);
            recordFetchTime(ctx);
            android.util.Log.i("XpDoubao", "知识库已更新 v" + newVer + " (" + kbBytes.length + "B)");
            return "已更新到 v" + newVer + " · " + getStatusText(ctx);
        } catch (Throwable t) {
            LogUtil.error("知识库拉取异常: ", t, "XpDoubao");
            return null;
        }
    }

    /**
     * 启动后台自动更新线程(只开一次)。
     */
    public static void startAutoUpdate(final Context ctx) {
        // A null context returns before the flag is set, so a later call with a context can still
        // start the thread.
        if (ctx == null) return;
        if (autoUpdateStarted.get()) return;
        final Context app = ctx.getApplicationContext();
        // The get above skips getApplicationContext once started; compareAndSet makes sure only
        // one caller creates the thread.
        if (!autoUpdateStarted.compareAndSet(false, true)) return;
        Thread updater = new Thread(new ThreadGroup("xp-kb-auto"), new BackgroundTask2(app, 23));
        // Daemon, so this thread does not keep the JVM alive.
        updater.setDaemon(true);
        updater.start();
        android.util.Log.i("XpDoubao", "知识库自动更新已启动，每 " + FETCH_INTERVAL_MS / 3600000 + " 小时检查一次");
    }

    /**
     * 手动触发更新:
     *  - 正在拉取时跳过
     *  - 非强制且距上次拉取 < FETCH_INTERVAL_MS 时,返回"刚更新过"状态(不重复拉)
     *  - 否则开线程拉取
     */
    public static void refresh(final Context ctx, final boolean force,
                               final SettingsInputCallback cb) {
        // Without a context, the failure is reported through the callback when one is given.
        if (ctx == null) { if (cb != null) cb.showUpdateResult("没有上下文", false); return; }
        Context app = ctx.getApplicationContext();
        startAutoUpdate(app);     // 顺手确保自动更新线程跑着
        if (!fetching.compareAndSet(false, true)) {
            android.util.Log.i("XpDoubao", "知识库正在拉取，跳过本次请求");
            if (cb != null) cb.showUpdateResult("正在更新…", false);
            return;
        }
        // A missing last_fetch reads as 0, so the first refresh always fetches.
        final long lastFetch = app.getSharedPreferences("xp_voice_kb", Context.MODE_PRIVATE)
                .getLong("last_fetch", 0L);
        // E.g. last fetch 2 hours ago with force false: fetching is released and the current
        // status is reported with true, with no download.
        if (!force && System.currentTimeMillis() - lastFetch < FETCH_INTERVAL_MS) {
            fetching.set(false);
            if (cb != null) cb.showUpdateResult("刚更新过：" + getStatusText(app), true);
            return;
        }
        new Thread(new ThreadGroup("xp-kb"), new MainTask(app, cb, 19)).start();
    }

    /**
     * GET with 6 s connect and 8 s read timeouts; any status other than 200, or any exception,
     * gives null, and the whole body is held in memory.
     */
    public static byte[] download(String urlStr) {
        java.net.HttpURLConnection conn = null;
        try {
            java.net.URL url = new java.net.URL(urlStr);
            conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            if (code != 200) {
                android.util.Log.i("XpDoubao", "知识库 http " + code + "（未部署？沿用本地内容）: " + urlStr);
                return null;
            }
            java.io.InputStream is = conn.getInputStream();
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } catch (Throwable t) {
            android.util.Log.w("XpDoubao", "知识库 http 失败: " + urlStr + " " + t);
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns -1 when the files are missing, the signature fails or reading throws, and 0 when the
     * JSON has no version; updateFromNetwork relies on this -1 versus 0 difference.
     */
    public static int readLocalVersion(Context ctx) {
        try {
            java.io.File f = new java.io.File(ctx.getFilesDir(), "kb.json");
            java.io.File sigF = new java.io.File(ctx.getFilesDir(), "kb.json.sig");
            if (!f.exists() || !sigF.exists()) return -1;
            byte[] bytes = readFile(f);
            byte[] sig = android.util.Base64.decode(readFile(sigF), android.util.Base64.DEFAULT);
            if (!OnlineLicense.verifyHotConfig(bytes, sig)) return -1;
            return new org.json.JSONObject(
                    new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
            ).optInt("version", 0);
        } catch (Throwable t) { return -1; }
    }

    public static void recordFetchTime(Context ctx) {
        ctx.getSharedPreferences("xp_voice_kb", Context.MODE_PRIVATE)
                .edit().putLong("last_fetch", System.currentTimeMillis()).apply();
    }

    /**
     * Reads the whole file into memory in 4 KiB chunks.
     */
    public static byte[] readFile(java.io.File f) throws java.io.IOException {
        java.io.FileInputStream fis = new java.io.FileInputStream(f);
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
        fis.close();
        return bos.toByteArray();
    }
}
