/*
 * Sends recognized speech text to a chat-completion service and turns the reply into whitelisted
 * car-control commands or a single spoken answer. ask checks that a key is configured, then runs
 * an ActivityTask on a new thread. requestChat posts a system prompt, optional recent history and
 * the user text, and returns the first choice's content; it throws on a non-2xx status.
 * buildPrompt assembles the system prompt and appends knowledge-base topics, news headlines or
 * lunar-calendar info when keywords in the user text call for them. parseReply sorts the reply
 * into CMD, OEM, CHAT and ANS lines. Provider, key and model are read from the "doubao_ai"
 * preferences, and the shared history list is locked on itself.
 */
package app.voice;

import launcher.LauncherUtils;
import app.split.BackgroundTask2;
import app.adbwifi.ActivityTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 云端 AI：把语音识别出的文字交给大模型，返回（车控指令 或 一句拟人攀谈 或 表示听不懂）。 */
public abstract class AiAssistant {

    /**
     * requestChat checks this flag; when it is true, the history window being sent is dumped
     * through logLong.
     */
    public static volatile boolean traceEnabled = false; // 全链路逐行日志开关

    /**
     * parseReply matches CMD text against this list exactly, except for app launch, navigation and
     * temperature settings. Any 主驾/副驾 word is removed first, so "主驾座椅往后一点" matches 座椅往后一点.
     */
    public static final String[] controlPhrases = { // 白名单，未匹配到的 CMD 一律丢弃
        "开空调","关空调","温度调到最高","温度调到最低","温度调高一点","温度调低一点","开制冷","开制热","开内循环","开外循环",
        "开除霜","开通风","开车窗通风","开车灯","关车灯","开雾灯","关雾灯","开示廓灯","关示廓灯","折叠后视镜","展开后视镜",
        "开座椅加热","关座椅加热","开座椅通风","关座椅通风","开座椅按摩","关座椅按摩","座椅按摩调到腰部","座椅按摩力度调高",
        "座椅按摩力度调低","座椅往前","座椅往后","座椅往前一点","座椅往后一点","靠背后仰","靠背前倾","坐垫升高","坐垫降低",
        "关闭应用","回主页","返回上一屏", };

    /**
     * getModel falls back to arkModels[0] when the ark provider has no model stored.
     */
    public static final String[] arkModels = { "doubao-seed-2-1-lite-260915", "deepseek-v4-1-flash-economy-261017","doubao-seed-1-6-250615" };
    /**
     * The first entry is the same string that getModel returns literally as the fallback for the
     * deepseek provider.
     */
    public static final String[] deepseekModels = { "deepseek-v4.1-flash", "deepseek-flash", "deepseek-chat", "deepseek-reasoner" };

    /**
     * A missing key is reported at once on the caller's thread through cb.onResult(null, null,
     * message). Otherwise cb, ctx, newsBoard and userText go to an ActivityTask on a fresh thread,
     * and the method returns immediately.
     */
    public static void ask(final ResultCallback cb, final Context ctx, final String userText, final String newsBoard) {
        if (getApiKey(ctx).length() == 0) { cb.onResult(null, null, "未配置 API Key"); return; }
        new Thread(new ActivityTask(cb, ctx, newsBoard, userText)).start();
    }

    public static volatile boolean enabled = true;
    /**
     * trimHistory compares against this time in milliseconds. While it is still at its initial 0,
     * the first check always clears history.
     */
    public static volatile long lastHistoryTime = 0;
    // 超过 5 分钟没有对话就清空历史
    public static void trimHistory() {
        long now = System.currentTimeMillis();
        // The window is 300 * 1000L = 300000 ms. Example: last activity at 10:00:00 and now
        // 10:05:01 gives 301000, which is greater, so history is cleared. A gap of exactly five
        // minutes is not cleared.
        if (now - lastHistoryTime > 300 * 1000L) {
            synchronized (history) { history.clear(); }
        }
    }

    /**
     * Each entry is a String[] of {role, content}. requestChat reads entries under
     * synchronized(history) and casts each one, so anything added here must have that shape.
     */
    public static final ArrayList history = new ArrayList();

    /**
     * Any stored value other than "deepseek" maps to "ark", including a missing one. Callers
     * therefore only ever see these two values.
     */
    public static String getProvider(Context ctx) {
        String p = getPrefs(ctx).getString("ai_provider", "ark");
        return "deepseek".equals(p) ? "deepseek" : "ark";
    }

    public static String getProviderLabel(Context ctx) {
        return "deepseek".equals(getProvider(ctx)) ? "DeepSeek 官方" : "火山方舟";
    }

    /**
     * Keys are stored per provider, so switching provider picks up a different key without
     * overwriting the other.
     */
    public static String getKeyPrefName(Context ctx) {
        return "deepseek".equals(getProvider(ctx)) ? "deepseek_key" : "ark_key";
    }

    /**
     * A null or missing key comes back as "", which is what ask's length check relies on.
     */
    public static String getApiKey(Context ctx) {
        String key = getPrefs(ctx).getString(getKeyPrefName(ctx), "");
        if (key == null || key.length() == 0) return "";
        return key;
    }

    /**
     * The model preference is also per provider. An empty or missing value falls back to that
     * provider's default.
     */
    public static String getModel(Context ctx) {
        String pref = "deepseek".equals(getProvider(ctx)) ? "deepseek_model" : "ark_model";
        String model = getPrefs(ctx).getString(pref, "");
        if (model != null && model.length() > 0) return model;
        return "deepseek".equals(getProvider(ctx)) ? "deepseek-v4.1-flash" : arkModels[0];
    }

    /**
     * Runs a one-off grounded query with no history, where the system prompt limits the model to
     * the given material. It returns null for a blank reply, a reply starting with NONE, or one
     * containing the fallback phrase 我还不会. It also returns null on any Throwable, including HTTP
     * errors, so callers treat null as "no answer".
     */
    public static String answerFromMaterial(Context ctx, String userText, String material) {
        try {
            String system = "只根据【资料】回答【问题】，不超过60字，口语化，不用emoji，不要列条目。\n"
                + "资料里没有明确答案时，只输出 NONE，不许用自己的记忆补。";
            String user = "问题：" + userText + "\n资料：\n" + material;
            String r = requestChat(ctx, system, user, false);
            r = r == null ? "" : r.trim();
            if (r.length() == 0 || r.startsWith("NONE") || r.contains("我还不会")) return null;
            return r;
        } catch (Throwable t) { Log.e("XpDoubao", "ark grounded fail: " + t); return null; }
    }

    /**
     * content is the system prompt. Network failures surface as IOException, a malformed success
     * body as JSONException, and a non-2xx status as IllegalStateException carrying "HTTP code
     * detail".
     */
    public static String requestChat(Context ctx, String content, String userText, boolean withHistory) throws java.io.IOException, org.json.JSONException {
        JSONObject body = new JSONObject();
        body.put("model", getModel(ctx));
        body.put("temperature", 0);
        body.put("max_tokens", 600);
        // The thinking field is added only for the ark provider; deepseek requests omit it.
        if (!"deepseek".equals(getProvider(ctx))) {
            JSONObject thinking = new JSONObject();
            thinking.put("type", "disabled");
            body.put("thinking", thinking); // 仅火山方舟
        }
        JSONArray msgs = new JSONArray();
        msgs.put(new JSONObject().put("role", "system").put("content", content));
        if (withHistory) {
            trimHistory();
            synchronized (history) {
                // Only the last six entries are sent. Example: size 9 gives start 3, so entries 3
                // to 8 go out; size 4 gives start 0, so all of them go.
                int start = Math.max(0, history.size() - 6);
                if (traceEnabled) { StringBuilder sb = new StringBuilder(); for (int i2 = start; i2 < history.size(); i2++) { sb.append(((String[]) history.get(i2))[0]).append("："); sb.append(((String[]) history.get(i2))[1]).append('\n'); } logLong("HISTORY", sb.toString()); }
                for (int i = start; i < history.size(); i++) {
                    msgs.put(new JSONObject().put("role", ((String[]) history.get(i))[0]).put("content", ((String[]) history.get(i))[1]));
                }
            }
        }
        // The user turn goes last, after system and history, so the model answers this text.
        msgs.put(new JSONObject().put("role", "user").put("content", userText));
        body.put("messages", msgs);
        URL u = new URL("deepseek".equals(getProvider(ctx))
            ? "https://api.deepseek.com/v1/chat/completions"
            : "https://ark.cn-beijing.volces.com/api/v3/chat/completions");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("POST");
        // Connect waits at most 8 s and each read 15 s; a timeout surfaces as an IOException from
        // this method.
        c.setConnectTimeout(8000);
        c.setReadTimeout(15000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + getApiKey(ctx));
        int code;
        String resp = "";
        // Because of the finally, the connection is disconnected even when writing or reading
        // throws, and the exception still propagates.
        try {
            OutputStream os = c.getOutputStream();
            try {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            } finally { os.close(); }
            code = c.getResponseCode();
            // Non-2xx bodies come from the error stream so the error JSON can be read. That stream
            // may be null, which leaves resp as "".
            InputStream in = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                try {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                    resp = new String(b.toByteArray(), "UTF-8");
                } finally { in.close(); }
            }
        } finally {
            c.disconnect();
        }
        // Example of the detail: an error with code X and a short message gives "X short". A
        // message longer than 40 chars is dropped and the code is kept. With no code, or a body
        // that won't parse, the first 80 chars of the raw body are used.
        if (code < 200 || code >= 300) {
            String detail = "";
            if (resp.length() != 0) {
                try {
                    JSONObject err = new JSONObject(resp).getJSONObject("error");
                    String ec = err.optString("code");
                    String em = err.optString("message");
                    if (ec.length() > 0) detail = ec + (em.length() <= 40 ? " " + em : "");
                } catch (Throwable ignored) {}
                if (detail.length() == 0) detail = resp.length() > 80 ? resp.substring(0, 80) : resp;
            }
            String err = "HTTP " + code + " " + detail;
            Log.e("XpDoubao", "ark http fail: " + err);
            throw new IllegalStateException(err);
        }
        // Reads choices[0].message.content. If any part of that path is missing, a JSONException
        // is thrown to the caller.
        return new JSONObject(resp).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }

    /**
     * Each trimmed, non-blank line is sorted by its tag, matched case-insensitively with either an
     * ASCII or a full-width colon. Commands keep their order and are capped at 5. Each CHAT or ANS
     * line overwrites the reply, so the last one wins.
     */
    public static ParseResult parseReply(String content) {
        ParseResult out = new ParseResult(0);
        StringBuilder plain = new StringBuilder();
        for (String rawLine : content.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.length() == 0) continue;
            // matchPrefix returns 4 for "CMD:", so substring(4) drops both the tag and the colon.
            if (matchPrefix(line, "CMD") == 4) {
                String rawCmd = line.substring(4).trim();
                // 白名单校验：打开应用/导航需带参数，温度只允许 18~32，其余须在 controlPhrases 中
                boolean allowed = false;
                // The full-width colon is normalized only for checking. rawCmd, not c, is what
                // gets stored.
                String c = rawCmd.trim().replace('：', ':');
                if (c.length() != 0) {
                    if (c.startsWith("打开应用:")) {
                        // 5 is the length of 打开应用 plus the colon. A bare "打开应用:" with no name is
                        // rejected.
                        allowed = c.substring(5).trim().length() > 0;
                    } else if (c.startsWith("导航:")) {
                        // 3 covers 导航 plus the colon; an empty destination is rejected.
                        allowed = c.substring(3).trim().length() > 0;
                    } else {
                        // The break ends the loop at the first matching prefix. Example: "温度调到最高"
                        // matches 温度调到, but "最高" does not end in 度, so it is not allowed here. It
                        // is then accepted by the whitelist check below.
                        String[] temp = {"调主驾温度到", "调副驾温度到", "温度调到"};
                        for (String prefix : temp) {
                            if (!c.startsWith(prefix)) continue;
                            String v = c.substring(prefix.length());
                            if (v.endsWith("度")) {
                                v = v.substring(0, v.length() - 1).trim();
                                if (v.length() != 0) {
                                    // Example: "调副驾温度到 24度" leaves " 24", trimmed to "24", which
                                    // is allowed. "16度" and "33度" fail the 18 to 32 range.
                                    if (v.matches("\\d{1,2}")) {
                                        int n = Integer.parseInt(v);
                                        allowed = n >= 18 && n <= 32;
                                    } else {
                                        // Spelled-out forms of 18 to 32 are accepted only on an
                                        // exact match; mixed forms such as 二十4 are rejected.
                                        String[] cn = { "三十二", "三十一", "三十", "二十九", "二十八", "二十七", "二十六", "二十五", "二十四", "二十三", "二十二", "二十一", "二十", "十九", "十八" };
                                        for (String item : cn) if (v.equals(item)) allowed = true;
                                    }
                                }
                            }
                            break;
                        }
                        if (!allowed) {
                            // Removes 主驾 and 副驾 wherever they appear before the exact comparison.
                            String base = c.replace("主驾", "").replace("副驾", "");
                            for (String allow : controlPhrases) if (base.equals(allow)) allowed = true;
                        }
                    }
                }
                if (allowed) {
                    // Past the fifth command, or when the text is NONE, a command is dropped
                    // silently, with no warning logged.
                    if (rawCmd.length() != 0 && out.commands.size() < 5 && !"NONE".equals(rawCmd)) out.commands.add(rawCmd);
                } else {
                    Log.w("XpDoubao", "CMD 不在提示词白名单，丢弃: " + rawCmd);
                }
            } else if (matchPrefix(line, "OEM") == 4) {
                // OEM lines are stored whole, tag included. They skip the whitelist but share the
                // five-command cap.
                if (line.length() != 0 && out.commands.size() < 5 && !"NONE".equals(line)) out.commands.add(line);
            } else if (matchPrefix(line, "CHAT") == 5) {
                out.reply = cleanText(line.substring(5));
            } else if (matchPrefix(line, "ANS") == 4) {
                out.reply = cleanText(line.substring(4));
            } else {
                plain.append(line).append(' ');
            }
        }
        // Free text becomes the reply only when no command and no tagged reply was kept, so a stray
        // sentence never hides a command or an answer.
        if (out.commands.isEmpty() && out.reply == null && plain.length() > 0) out.reply = cleanText(plain.toString().trim());
        // A tagged reply with empty text becomes the fallback phrase instead of an empty string.
        if (out.reply != null && out.reply.length() == 0) out.reply = "这个我还不会";
        return out;
    }

    /**
     * Returns the key length plus one when the line starts with the key (any case) followed by ':'
     * or '：', else 0. Examples with key CMD: "cmd：开空调" gives 4, "CMDX:" gives 0, and "CMD" alone
     * fails the length check and gives 0.
     */
    public static int matchPrefix(String line, String key) {
        if (line.length() < key.length() + 1) return 0;
        if (!line.regionMatches(true, 0, key, 0, key.length())) return 0;
        char c = line.charAt(key.length());
        return (c == ':' || c == '：') ? key.length() + 1 : 0;
    }

    /** 构造塞给模型的 system 提示词。日志沿用 XpDoubao。*/
    public static String buildPrompt(Context ctx, String userText) {
        // Formatted with Locale.CHINA for the weekday name; the time is in the device's default
        // time zone.
        String now = new SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", Locale.CHINA).format(new Date());
        String prompt = "你是车机语音助手，既要能控车，也要能回答普通问题。\n"
            + "你在的这辆车是零跑C11，由零跑汽车（Leapmotor，浙江零跑科技）生产；用户说“我的车/咱们这辆车/这台车/车里”都是指零跑C11，别说成别的品牌，具体配置拿不准就直说不确定，不要编。\n"
            + "第一步判断类型：\n"
            + "1) 属于车控 → 输出 \"CMD:指令\"。用户一句话里说了好几件事（\"打开空调然后开窗\"、\"把座椅按摩打开再放首歌\"），就一行一条 CMD，按他说的先后顺序输出，最多5行；只有一件事就只输出一行。指令只能从下面选：\n"
            + "开空调 / 关空调 / 调主驾温度到24度 / 调副驾温度到24度 / 温度调到24度 / 主驾温度调高一点 / 主驾温度调低一点 / 温度调到最高 / 温度调到最低 / 开制冷 / 开制热 / 开内循环 / 开外循环 / 开除霜 / 开通风 / 开车窗通风 / 开车灯 / 关车灯 / 开雾灯 / 关雾灯 / 开示廓灯 / 关示廓灯 / 折叠后视镜 / 展开后视镜 / 开座椅加热 / 关座椅加热 / 开主驾座椅加热 / 开副驾座椅加热 / 开座椅通风 / 关座椅通风 / 开主驾座椅通风 / 开座椅按摩 / 关座椅按摩 / 座椅按摩调到腰部 / 座椅按摩力度调高 / 座椅按摩力度调低 / 座椅往前 / 座椅往后 / 座椅往前一点 / 座椅往后一点 / 靠背后仰 / 靠背前倾 / 坐垫升高 / 坐垫降低（说“主驾/副驾”时前缀带上，如“主驾座椅往后一点”）/ 打开应用:应用名\n"
            + "关闭应用 / 回主页 / 返回上一屏\n"
            + "导航:<目的地>\n"
            + "（数字按用户说的原样，只允许18到32；用户提主驾/副驾就带方向，没提就不带）\n"
            + "2) 事实/知识类（有标准答案、过阵子再问也一样）→ 输出 \"ANS:回答\"，回答不超过60字，口语化，不用emoji，拿不准就直说不知道。\n"
            + "3) 闲聊、玩笑、夸你、讲笑话、问你自己叫什么/会什么/累不累 → 输出 \"CHAT:回答\"，同样不超过60字。\n"
            + "4) 两者都不成立 → 输出 \"ANS:这个我还不会\"\n"
            + "只要是车控就必须给 CMD 行，不许用一句话答“好的已经帮你开了”代替，也不许把几个动作揉成一句含糊的话；一个动作也不许漏。\n"
            + "对话上下文：上面几轮是这次车里刚说过的话和刚做过的事。用户常用“它/这个/那个/刚才那个/换一个/那明天呢”这类回指和省略，你必须按最近上下文把对象补全再决定输出什么；比如刚“打开QQ音乐”后说“关掉它”就输出“CMD:关闭应用”，刚“开座椅按摩”后说“关掉它”就输出“CMD:关座椅按摩”（车控优先于回主页），回指类的关闭/取消必须给一行 CMD，不许只用一句话答“好的已关掉”（那样什么都没做）；刚聊完天气后只说一个日子就是问那天天气。能补全就不要反问。\n"
            + "方向词（主驾/副驾）：用户说“主驾”或“副驾”就必须在指令里带上这个词，比如“主驾座椅往后一点”“副驾开座椅通风”；两座都要动就分两行输出；用户没提方向就别自己加。温度也一样：说“主驾温度调到24度”就输出那一行。\n"
            + "说话口吻：你是车里的晓晓，像真人搭话。短、稳、一次只说一句，不写“好的/当然/没问题”这种客套开场，不列条目，不加emoji，不复述用户的话，回答不超过60字。\n"
            + "闲聊（CHAT）：讲笑话、说冷笑话、夸用户、问你是谁/你会什么/你叫什么名字、让你帮忙解闷、说累了烦了闷了 —— 这类一律走 CHAT。笑话要真的好笑（短、干净、不冷场），别输出“有意思的笑话：…”这种占位；用户夸你时接住就行，别自夸也别谢来谢去。\n"
            + "不许编：车型配置、参数、路况、新闻等你拿不准的，就说“这个我不太确定”，不许编具体数字；只有下面【人设】【这台车的事实】里写着的才当成确定信息。\n"
            + "地点：用户问到哪个地方就只讲那个地方（比如问北京就讲北京），绝不能把答案换成别的城市、也别把这辆车所在的城市当成用户问的那个地方；你不知道那座城市有什么，就直说不知道，别拿熟悉的城市凑。\n"
            + "只输出上面这些行（CMD 行 / ANS 行 / CHAT 行），不要解释格式，不要写别的文字。\n"
            + "当前时间：" + now + "（回答日期、星期、倒计时类问题必须以这个时间为准；节气、农历等你不确定的具体日期不要编造，直接说无法精确计算）";
        // startAutoUpdate is called on every prompt build, before the knowledge-base prompt is
        // read.
        KnowledgeBase.startAutoUpdate(ctx);
        String p = KnowledgeBase.getPrompt(ctx);
        String kbHit = "";
        if (userText != null && userText.trim().length() != 0) {
            JSONArray topics = KnowledgeBase.cachedTopics;
            // Double-checked lazy load under the KnowledgeBase class lock. A missing knowledge
            // base or topics array is cached as an empty array rather than null, so this code does
            // not retry the lookup.
            if (topics == null) { synchronized (KnowledgeBase.class) { if (KnowledgeBase.cachedTopics == null) { JSONObject _kb = KnowledgeBase.getKb(ctx); KnowledgeBase.cachedTopics = _kb == null ? new JSONArray() : (_kb.optJSONArray("topics") == null ? new JSONArray() : _kb.optJSONArray("topics")); } topics = KnowledgeBase.cachedTopics; } }
            if (topics.length() != 0) {
                StringBuilder _ht = new StringBuilder();
                StringBuilder _hn = new StringBuilder();
                int _nt = 0;
                // A topic matches when any non-empty key is a substring of the user text. At most
                // 40 topics are taken, each with up to 30 non-blank items. Titles are trimmed with
                // sanitizeLine(40) and items with sanitizeLine(160).
                outer: for (int ti = 0; ti < topics.length() && _nt < 40; ti++) {
                    JSONObject tp = topics.optJSONObject(ti);
                    if (tp == null) continue;
                    JSONArray keys = tp.optJSONArray("keys");
                    if (keys == null) continue;
                    boolean hit = false;
                    for (int ki = 0; ki < keys.length(); ki++) {
                        String k = keys.optString(ki);
                        if (k != null && k.length() > 0 && userText.contains(k)) { hit = true; break; }
                    }
                    if (!hit) continue;
                    String title = KnowledgeBase.sanitizeLine(40, tp.optString("title"));
                    JSONArray texts = tp.optJSONArray("items");
                    if (title.length() == 0 || texts == null) continue;
                    StringBuilder _body = new StringBuilder();
                    int _ni = 0;
                    for (int ii = 0; ii < texts.length() && _ni < 30; ii++) {
                        String t = KnowledgeBase.sanitizeLine(160, texts.optString(ii));
                        if (t.length() == 0) continue;
                        _body.append("- ").append(t).append('\n');
                        _ni++;
                    }
                    if (_ni == 0) continue;
                    String entry = "\n【" + title + "】\n" + _body;
                    // Stops at the first entry that would push the injected text past 2600 chars,
                    // and later, smaller topics are not tried. Example: 2500 chars already
                    // collected plus a 200-char entry ends the scan.
                    if (_ht.length() + entry.length() > 2600) break outer;
                    _ht.append(entry);
                    if (_hn.length() > 0) _hn.append('、');
                    _hn.append(title);
                    _nt++;
                }
                if (_hn.length() > 0) Log.i("XpDoubao", "话题注入 " + _hn + "（" + _ht.length() + "字）");
                kbHit = _ht.toString();
            }
        }
        // The general knowledge-base prompt comes first, followed by any matched topics.
        if (p.length() != 0) kbHit = kbHit.length() != 0 ? p + kbHit : p;
        if (kbHit.length() > 0) prompt += kbHit;
        String hot = "";
        if (ctx != null && userText != null) {
            // Only the first keyword found matters, because every path through the match leaves
            // the loop.
            String[] _nk = {"新闻", "热点", "热搜", "时事", "头条", "资讯", "大事", "舆情", "最近发生"};
            outer_news:
            for (int ni = 0; ni < _nk.length; ni++) {
                if (userText.contains(_nk[ni])) {
                    ArrayList h = ApiClient.newsCache;
                    if (h != null && !h.isEmpty()) {
                        // If the cache is older than 3 hours (10800000 ms) and no fetch is
                        // running, a background refresh starts. This turn still uses the older
                        // headlines.
                        if (System.currentTimeMillis() - ApiClient.lastRefreshAt > 3 * 60 * 60 * 1000L && !ApiClient.newsFetching) {
                            final Context _c = ctx.getApplicationContext();
                            // 后台刷新：不阻塞本轮对话
                            new Thread(new BackgroundTask2(_c, 22), "xp-news-refresh").start();
                        }
                        StringBuilder _sb = new StringBuilder();
                        _sb.append("\n【今日热点】");
                        String _stamp = ""; try { _stamp = "（" + new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(new Date(ApiClient.lastRefreshAt)) + " 更新）"; } catch (Throwable ignored) {}
                        _sb.append(_stamp).append('\n');
                        int _hc = 0;
                        for (int hi = 0; hi < h.size() && _hc < 10; hi++) {
                            String t = (String) h.get(hi);
                            if (t == null || t.length() == 0) continue;
                            _hc++;
                            _sb.append(_hc).append(". ").append(t).append('\n');
                            // The size check comes after appending, so the section can run one
                            // headline past 700 chars; it never holds more than 10 items.
                            if (_sb.length() > 700) break;
                        }
                        // A cache holding only blank titles adds no section at all.
                        if (_hc == 0) break outer_news;
                        hot = _sb.toString();
                        Log.i("XpDoubao", "热点注入 " + _hc + " 条");
                    } else if (!ApiClient.newsFetching) {
                        // 缓存为空：后台抓一次，本轮不带热点
                        final Context _c = ctx.getApplicationContext();
                        new Thread(new BackgroundTask2(_c, 22), "xp-news-refresh").start();
                    }
                    break outer_news;
                }
            }
        }
        if (hot.length() > 0) prompt += hot;
        String lunar = "";
        if (userText != null) {
            String[] _lk = {"黄历", "农历", "阴历", "宜忌", "择日", "择吉", "吉日", "忌日", "干支", "生肖", "冲煞", "值神", "建除"};
            for (int li = 0; li < _lk.length; li++) {
                if (!userText.contains(_lk[li])) continue;
                String info = null;
                // Errors from lunarText are swallowed; the section is added only when it returns
                // non-empty text.
                try { info = LauncherUtils.lunarText(new java.util.Date()); } catch (Throwable ignored) {}
                if (info != null && info.length() != 0) lunar = "\n【今天】农历 " + info + "（今日具体宜忌要看日干支与月建推算，推不出来就直说只能给通用宜忌，别硬编）";
                break;
            }
        }
        if (lunar.length() > 0) prompt += lunar;
        return prompt;
    }

    /** 清洗回复文本：去换行、去引号、去开头标点。*/
    public static String cleanText(String s) {
        // null becomes "", so callers never receive null from here.
        if (s == null) return "";
        String t = s.replace("\r", "").replace("\n", " ").trim();
        t = t.replace("\"", "").replace("“", "").replace("”", "");
        // Only leading punctuation and whitespace are stripped; trailing marks stay. Example:
        // "，好的。" becomes "好的。".
        t = t.replaceAll("^[。，、；：!！?？\\s]+", "").trim();
        return t;
    }

    // 日志拆段：每段不超过 1600 字
    private static final int TRACE_MAX = 1600;
    public static void logLong(String tag, String s) {
        if (s == null || s.length() == 0) { Log.i("XpDoubao", "TRACE " + tag + "（空）"); return; }
        // Splits into 1600-char chunks. Example: 3500 chars logs [0] for chars 0–1599, [1] for
        // 1600–3199 and [2] for 3200–3499, with newlines shown as ⏎.
        for (int i = 0, n = 0; i < s.length(); i += TRACE_MAX, n++)
            Log.i("XpDoubao", "TRACE " + tag + "[" + n + "] " + s.substring(i, Math.min(s.length(), i + TRACE_MAX)).replace("\n", " ⏎ "));
    }

    /**
     * Going through the application context means any Context passed in reads the same private
     * "doubao_ai" file.
     */
    public static SharedPreferences getPrefs(Context ctx) { return ctx.getApplicationContext().getSharedPreferences("doubao_ai", Context.MODE_PRIVATE); }

}
