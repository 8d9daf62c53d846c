/*
 * Gates voice-key presses through a boot quiet period, two enable switches and an 800 ms debounce,
 * then either ends the active voice round or arms a new one through VoiceController.
 * handleOemCommand maps a spoken function name through the alias and oem tables to a vehicle
 * command and refuses level 3 functions while in R or D gear; handleRadioCommand and searchAndPlay
 * cover radio and music search, with the clipboard as the last resort for a song title. Edge TTS
 * speech runs on one worker thread per request, tagged by the edgeSeq generation, and shares at
 * most one parked EdgeConnection guarded by connLock. Settings are spread over system settings
 * read through ApiClient and three SharedPreferences files: xp_xiaoxiao, xp_doubao and xp_voice.
 */
package app.voice;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import ambient.AmbientLamp;
import com.welrerio.launcher.XiaoxiaoSettingsActivity;
import com.welrerio.launcher.a11y.XpDialogClicker;
import com.welrerio.launcher.system.KeyControlService;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;
import app.license.OnlineLicense;
import radio.AdbDisplayHelper;
import radio.ChannelInfo;
import radio.RadioState;
import search.SearchHandoff;
import app.split.BackgroundTask2;
import app.launcher.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** 晓晓语音：语音键接管、oem 功能下发、搜歌、边缘 TTS、电台等。 */
public abstract class VoiceHelper {
    private static final String TAG = "XpDoubao";

    // ===== 开机静默期 =====
    // 开机 60s 内的语音键一律忽略；之后 a11y 来源距上次事件 15s 内忽略，其他来源 3s 内忽略。
    private static final long BOOT_QUIET_APP_MS = 60_000L;
    /**
     * The a11y window applies to sources whose name starts with "a11y"; every other source,
     * including "bcast" ones, gets the 3 s window in inBootQuietPeriod.
     */
    private static final long BOOT_QUIET_A11Y_MS = 15_000L;
    private static final long BOOT_QUIET_KEY_MS = 3_000L;
    // 上次事件时间（elapsedRealtime），0 = 开机以来没有记录过
    public static volatile long lastEventAt = 0L;
    // 收到过 bcast 来源的语音键
    public static volatile boolean bcastSeen = false;
    // 上次接受语音键的时间（用于防抖合并）
    public static volatile long lastKeyAt;
    /**
     * Set by speakEdgeText for each new speech; cancelEdgeSpeech takes it and nulls it before
     * flagging the task cancelled.
     */
    public static volatile EdgeTask currentEdgeTask = null;
    // 边缘播报世代号，每次新播报/取消自增
    public static volatile int edgeSeq = 0;
    // 空闲的边缘 TTS 连接，复用以省握手
    public static EdgeConnection idleConn;
    /**
     * Wall-clock time (currentTimeMillis) when idleConn was parked; warmUpEdge treats the
     * connection as fresh under 100 s and acquireConnection reuses it under 120 s.
     */
    public static long idleConnAt;
    /**
     * Both are reset at the start of every searchAndPlay and set again in reportLaunch.
     */
    public static volatile String lastSearchTitle = null;     // 搜歌拉起的播放器名称
    public static volatile boolean searchHandedOff = false;   // 搜歌词是否已交给填词
    public static volatile boolean voiceBusy;
    public static Handler handler;
    // 晓晓启动时刻（elapsedRealtime）与无障碍守护线程是否已起
    public static long t0;
    public static boolean keeperStarted;
    // 上次补写无障碍设置的时间
    public static volatile long lastKeepAliveAt;

    /**
     * The allowed values of the edge_voice preference: speakEdgeText and getEdgeVoiceLabel replace
     * any saved id not listed here with zh-CN-XiaoxiaoNeural, and buildSsml picks xml:lang from
     * the id's prefix.
     */
    public static final VoiceOpt[] VOICE_OPTIONS = {
        new VoiceOpt("zh-CN-XiaoxiaoNeural", "晓晓（默认）", "温柔女声，日常播报最稳"),
        new VoiceOpt("zh-TW-HsiaoChenNeural", "曉臻 · 台湾腔", "台湾甜美女声，有台湾味"),
        new VoiceOpt("zh-TW-HsiaoYuNeural", "曉雨 · 台湾腔", "台湾女声，清亮活泼"),
        new VoiceOpt("zh-TW-YunJheNeural", "雲哲 · 台湾腔", "台湾男声，稳重"),
        new VoiceOpt("zh-CN-XiaoyiNeural", "晓伊", "少女音，活泼跳脱"),
        new VoiceOpt("zh-CN-YunxiNeural", "云希", "少年音，清亮"),
        new VoiceOpt("zh-CN-YunxiaNeural", "云夏", "童声，俏皮可爱"),
        new VoiceOpt("zh-CN-YunyangNeural", "云扬", "新闻播音腔，稳重清楚"),
        new VoiceOpt("zh-CN-YunjianNeural", "云健", "体育解说腔，有劲"),
        new VoiceOpt("zh-CN-liaoning-XiaobeiNeural", "小北 · 东北口音", "东北腔女声，搞笑"),
        new VoiceOpt("zh-CN-shaanxi-XiaoniNeural", "晓妮 · 陕西口音", "陕西腔女声，搞笑"),
        new VoiceOpt("zh-HK-HiuGaaiNeural", "曉佳 · 粤语", "香港女声"),
        new VoiceOpt("zh-HK-WanLungNeural", "雲龍 · 粤语", "香港男声")};
    /**
     * Guards idleConn and idleConnAt; held only for the swap, never while a new connection is
     * being opened.
     */
    public static final Object connLock = new Object();
    /**
     * Array order sets search priority after the user's preferred package. Each entry lists
     * package ids and deep-link templates in which {kw} takes the URL-encoded title and {p} the
     * URL-encoded JSON {"searchKey":...}; the second entry also carries a search action and its
     * extra key. An entry with no templates can only have its main screen launched.
     */
    public static final MusicApp[] musicApps = {
        new MusicApp("QQ音乐",
            new String[]{"com.tencent.qqmusiccar", "com.tencent.qqmusic.car", "com.tencent.qqmusicauto",
                "com.tencent.qqmusic"},
            new String[]{"qqmusiccar://qqmusic.com/ui/search?p={p}", "qqmusiccar://qqmusic.com/ui/searchDetail?p={p}",
                "qqmusiccar://qqmusic.com/ui/search?keyword={kw}"}),
        new MusicApp("酷我音乐",
            new String[]{"cn.kuwo.kwmusiccar", "cn.kuwo.autolite", "cn.kuwo.player", "cn.kuwo.car"},
            new String[]{"kwplayerar://search?keyword={kw}", "kwmusiccar://search?keyword={kw}"},
            "cn.kuwo.kwmusicauto.action.SEARCH_MUSIC", "name"),
        new MusicApp("酷狗音乐",
            new String[]{"com.leapmotor.kugouapp", "com.kugou.android.auto", "com.kugou.android",
                "com.kugou.androidcar"},
            new String[]{"kugouURL://search?keyword={kw}", "kugouURL://song/search?keyword={kw}",
                "kugoucar://search?keyword={kw}"}),
        new MusicApp("网易云音乐",
            new String[]{"com.netease.cloudmusic.iot", "com.netease.cloudmusic", "com.netease.cloudmusicpad"},
            new String[]{"orpheus://search?keyword={kw}", "orpheus://search?query={kw}",
                "orpheus://netease/music/search?keyword={kw}", "neteymusic://search?keyword={kw}"}),
        new MusicApp("咪咕音乐", new String[]{"com.leapmotor.multimedia"}, new String[0])};

    /** 关键词分组：每组同义词命中一个即可（containsAny）。 */
    public static final String[] RADIO_WORDS = { "电台", "广播", "收音机" };
    /**
     * handleRadioCommand tests these groups in the order stop, next or previous, play, so text
     * hitting several groups is handled as the earliest one; for example "关掉电台" stops rather than
     * plays.
     */
    public static final String[] STOP_WORDS  = { "关闭", "关掉", "关一下", "停止", "不要听", "别听", "退出", "停掉" };
    public static final String[] NEXT_WORDS  = { "换个台", "换台", "下一台", "下一个台", "换一首台", "台换" };
    /**
     * Next words are checked first, so text containing both a next and a previous word changes to
     * the next station.
     */
    public static final String[] PREV_WORDS  = { "上一个台", "前一个台", "上一个", "前一个台", "台退" };
    public static final String[] PLAY_WORDS  = { "播放", "打开", "听听", "听一下", "来点", "开始", "放一", "收听" };

    /**
     * Returns null when intentValue normalizes to nothing or matches no oem entry; every other
     * path returns a reply sentence, including the gear refusal and the send-failure messages.
     */
    public static String handleOemCommand(Context c, String intentValue, String opText) {
        String norm = normalizeKey(intentValue);
        OemEntry matched = null;
        if (norm.length() != 0) {
            // 先查别名表：命中则取别名对应的 oem 名称，否则按原词查 oem 表
            String key = intentValue;
            // Each alias row is {alias, oem name}; a match on either column switches the lookup to
            // the oem name in a[1]. Comparison goes through normalizeKey, so "座椅 加热" and "座椅加热"
            // are equal.
            for (String[] a : ApiClient.ALIAS_TABLE) {
                if (normalizeKey(a[0]).equals(norm) || normalizeKey(a[1]).equals(norm)) {
                    key = a[1];
                    break;
                }
            }
            // findOemEntry matches against the name column of OEM_TABLE; the 1.0 score is only
            // passed through to the entry's constructor.
            matched = findOemEntry(key, 1.0);
        }
        if (matched == null) { Log.w(TAG, "oem 表里没有这个功能: " + intentValue); return null; }

        // 联锁拦截：level 3 的功能会动车身部件，挂 R/D 挡时拒绝执行
        if ("3".equals(matched.level)) {
            // Only gear values 1 and 3 block; getGearLevel returns -1 when the setting is
            // unreadable, and -1, like 2, lets the level 3 command continue.
            int gear = getGearLevel(c);
            if (gear == 1 || gear == 3) {
                // The gear is read again for the reply, where 1, 2 and 3 are spelled R, N and D
                // and anything else 未知.
                int gearNow = getGearLevel(c);
                String ln;
                if (gearNow == 1) ln = "R";
                else if (gearNow == 2) ln = "N";
                else if (gearNow == 3) ln = "D";
                else ln = "未知";
                Log.i(TAG, "oem 联锁拦截 " + matched.name + " 挡位=" + ln);
                return "先不执行：" + matched.name + "会动车身部件，现在挂在" + ln + "挡，挂N挡或停稳再说";
            }
        }

        // focus=cmd：不需要推断开关方向
        boolean cmdMode = "cmd".equals(matched.focus);
        // In cmd mode op stays null; buildCommand receives that null and the success reply then
        // prints only the function name.
        String op = null;
        if (!cmdMode) {
            // Close words win over set words, and anything else, including a null or empty opText,
            // means OPEN. Example: "调关" yields CLOSE because the close test runs first.
            String u = opText == null ? "" : opText.trim().toUpperCase();
            if      (u.contains("CLOSE") || u.contains("关")) op = "CLOSE";
            else if (u.contains("SET")   || u.contains("调")) op = "SET";
            else                                               op = "OPEN";
        }
        // 行人警示 / 低速警示音：走车控开关写入
        if ("行人警示".equals(matched.name) || "低速警示音".equals(matched.name)) {
            // These two names skip buildCommand and write PEDESTRIANS_ALERT directly: 0 for CLOSE,
            // 1 for every other op, so SET or cmd mode turns the alert on.
            boolean closing = "CLOSE".equals(op);
            if (!ApiClient.setLightState(c, "PEDESTRIANS_ALERT", closing ? 0 : 1)) return "这条没发出去（车控广播异常）";
            Log.i(TAG, "oem 行人警示音 -> " + (closing ? "关" : "开"));
            return LogUtil.joinTagged(new StringBuilder("已下发："), closing ? "关" : "开", "行人警示音");
        }

        if ("氛围灯".equals(matched.name)) {
            // Any op other than CLOSE, including SET or null, switches the lamp on.
            boolean openLamp = (!"CLOSE".equals(op));
            if (!AmbientLamp.applyUserSwitch(c, openLamp)) return "这条没发出去（setlamp 广播异常）";
            Log.i(TAG, "oem 氛围灯 -> " + (openLamp ? "开" : "关"));
            return LogUtil.joinTagged(new StringBuilder("已下发："), openLamp ? "开" : "关", "氛围灯");
        }
        // Reached by every remaining entry; a null command and a failed send both give the same
        // failure reply.
        String cmd = ApiClient.buildCommand(matched.focus, matched.name, op);
        if (cmd != null && ApiClient.send(c, cmd)) {
            Log.i(TAG, "oem 已下发 focus=" + matched.focus + " name=" + matched.name + " op=" + (op == null ? "-" : op) + " lvl=" + matched.level);
            // With op null the reply is just the name; otherwise a 关, 调 or 开 prefix is joined to
            // the name through joinTagged.
            return "已下发：" + (op == null ? matched.name
                : LogUtil.joinTagged(new StringBuilder(), ("CLOSE".equals(op) ? "关" : "SET".equals(op) ? "调" : "开"), matched.name));
        }
        // cmd 构造失败或语音服务没收到
        return "这条没发出去（语音服务收不到广播）";
    }

    /** 在本机播放器里搜歌：依次试动作入口 → 深链 → 启动主界面；都不行就把歌名复制到剪贴板。 */
    public static boolean searchAndPlay(Context ctx, String name) {
        // Returns true once any startActivity succeeds; false for an empty title, an encoding
        // failure, or when every candidate fails, and only the last two of those three copy the
        // title to the clipboard.
        searchHandedOff = false; lastSearchTitle = null;
        String t = name.trim();
        // 去掉书名号和引号
        t = t.replace("《", "").replace("》", "").replace("“", "").replace("”", "").replace("\"", "").replace("'", "").trim();
        if (t.length() == 0) return false;
        String queryKey = null;
        String queryKeyForUrl = null;
        // URLEncoder encodes spaces as +, which are swapped for %20 in the deep links; "a b"
        // becomes "a%20b".
        try { queryKeyForUrl = java.net.URLEncoder.encode(t, "UTF-8").replace("+", "%20"); }
        catch (Throwable e) { }
        // The {p} form carries a JSON object, so backslashes and double quotes are escaped before
        // encoding; the title a\b gives {"searchKey":"a\\b"}.
        String jsonP = "{\"searchKey\":\"" + t.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        try { queryKey = java.net.URLEncoder.encode(jsonP, "UTF-8").replace("+", "%20"); }
        catch (Throwable e) { }
        if (queryKeyForUrl == null || queryKey == null) { Log.w(TAG, "search 编码失败，放弃"); return false; }

        Context app = ctx.getApplicationContext();
        android.content.pm.PackageManager apm = app.getPackageManager();
        // search_pkg in xp_voice holds the preferred player package; blank or missing means no
        // preference.
        String prefPkg = "";
        try {
            android.content.SharedPreferences sp = app.getApplicationContext().
                getSharedPreferences("xp_voice", Context.MODE_PRIVATE);
            String raw = sp.getString("search_pkg", "");
            if (raw != null) prefPkg = raw.trim();
        } catch (Throwable ignored) {}
        // This block only logs an unavailable preferred package; the candidate list below checks
        // installation again itself.
        if (prefPkg.length() > 0) {
            boolean installed = true;
            try { apm.getPackageInfo(prefPkg, 0); } catch (Throwable nf) { installed = false; }
            if (!installed) Log.i(TAG, "首选播放器不可用，按默认顺序：" + prefPkg);
        }

        // 候选：用户首选（若已装）排第一，其余按 musicApps 顺序追加已装的包
        java.util.List<MusicApp> candidates = new java.util.ArrayList<MusicApp>();
        java.util.List<String> candidatePkgs = new java.util.ArrayList<String>();
        boolean pref = false;
        if (prefPkg.length() > 0) {
            try { apm.getPackageInfo(prefPkg, 0); pref = true; } catch (Throwable pe) { /* 不可用 */ }
        }
        if (pref) {
            // A preferred package outside musicApps gets a one-off MusicApp named by its app label
            // (or the package id) with no templates, so only its main screen can be launched.
            MusicApp prefApp = findMusicAppByPackage(prefPkg);
            if (prefApp == null) {
                String prefLabel;
                try {
                    CharSequence label = apm.getApplicationLabel(apm.getApplicationInfo(prefPkg, 0));
                    prefLabel = (label != null && label.length() != 0) ? label.toString() : prefPkg;
                } catch (Throwable le) {
                    prefLabel = prefPkg;
                }
                prefApp = new MusicApp(prefLabel, new String[]{prefPkg}, new String[0]);
            }
            candidates.add(prefApp);
            candidatePkgs.add(prefPkg);
        }
        // Every installed package of an entry is added, so one MusicApp can appear several times,
        // each paired with a different package; candidates and candidatePkgs stay index-aligned.
        for (MusicApp a : musicApps) {
            for (String pkg : a.packages) {
                if (pref && pkg.equals(prefPkg)) continue;     // 首选已排首位，不重复
                try { apm.getPackageInfo(pkg, 0); candidates.add(a); candidatePkgs.add(pkg); }
                catch (Throwable pe) { /* 未装，跳 */ }
            }
        }
        if (candidates.isEmpty()) {
            Log.i(TAG, "search 本机没有候选播放器");
            copyToClipboard(app, t);
            return false;
        }

        // For each candidate the attempts run action entry, each deep link in order, then the
        // launch intent; the first start that does not throw ends the whole search.
        for (int i = 0; i < candidates.size(); i++) {
            MusicApp a = candidates.get(i);
            String pkg = candidatePkgs.get(i);
            // ① 动作入口
            if (a.action != null) {
                boolean started = false;
                try {
                    // The action intent is started as an activity restricted to pkg, with the
                    // title in a.extraKey.
                    Intent bcast = new Intent(a.action);
                    bcast.setPackage(pkg);
                    bcast.putExtra(a.extraKey, t);
                    // NEW_TASK is required because app is the application context, not an
                    // activity.
                    bcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(bcast);
                    started = true;
                } catch (Throwable be) {
                    Log.i(TAG, "动作入口不认 " + a.name + "/" + pkg);
                }
                if (started) {
                    reportLaunch(app, a, pkg, t, "动作入口");
                    return true;
                }
            }
            // ② 深链
            for (String tpl : a.urlTemplates) {
                // Example: a {kw} template with the title 晴天 becomes
                // ...search?keyword=%E6%99%B4%E5%A4%A9.
                String url = tpl.replace("{kw}", queryKeyForUrl).replace("{p}", queryKey);
                try {
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.setPackage(pkg);
                    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(view);
                    reportLaunch(app, a, pkg, t, "深链");
                    return true;
                } catch (Exception ue) { /* 这个来源不认，下一个 */ }
            }
            // ③ 启动主界面
            boolean launched = false;
            try {
                // getLaunchIntentForPackage returns null for a package without a launcher
                // activity; that candidate then logs a failure and the loop moves to the next one.
                Intent launch = apm.getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(launch);
                    launched = true;
                }
            } catch (Throwable le) { /* 下一个包 */ }
            if (launched) {
                reportLaunch(app, a, pkg, t, "主界面");
                return true;
            }
            Log.i(TAG, "search 失败 " + a.name + "/" + pkg);
        }
        Log.i(TAG, "search 全部失败，歌名已复制");
        copyToClipboard(app, t);
        return false;
    }

    public static void setAmapKey(Context c, String k) {
        // k must not be null; it is stored trimmed under amap_key in xp_xiaoxiao.
        prefs(c).edit().putString("amap_key", k.trim()).apply();
    }

    public static void setContMode(Context ctx, String m) {
        // Normalizes to off, always or auto: off and always are kept, anything else, including
        // null, is stored as auto.
        String mode = "off";
        if (!"off".equals(m)) {
            mode = "always";
            if (!"always".equals(m)) {
                mode = "auto";
            }
        }
        prefs(ctx).edit().putString("cont_mode", mode).apply();
    }

    /** 记录拉起的播放器，尝试把歌名交给填词；没交出去就复制到剪贴板兜底。 */
    public static void reportLaunch(Context app, MusicApp a, String pkg, String t, String how) {
        // For a preferred package outside musicApps this is its app label rather than a table
        // name.
        lastSearchTitle = a.name;
        boolean handed;
        // Any exception from the handoff counts as not handed off, so the clipboard fallback below
        // still runs.
        try { handed = SearchHandoff.handOff(pkg, t); }
        catch (Throwable e) { LogUtil.logError("搜歌填词起不来: ", e, TAG); handed = false; }
        searchHandedOff = handed;
        LogUtil.logAppended(LogUtil.startLine("search ", how, " 拉起 ").append(a.name).append("/").append(pkg),
            searchHandedOff ? "，已交给填词" : "，无障碍未开启", TAG);
        if (!searchHandedOff) copyToClipboard(app, t);   // 填词没交出去才留剪贴板兜底
    }

    /** 边缘 TTS 播报：在后台线程合成并播放。返回 true = 已接管播报。 */
    public static boolean speakEdgeText(Context c, String text, SpeakCallback done) {
        // With a null context, null text or blank text it returns false and leaves current speech
        // alone; otherwise it always cancels the previous speech and returns true as soon as the
        // worker thread starts, before any audio exists.
        if (c != null && text != null && text.trim().length() != 0) {
            cancelEdgeSpeech();
            String t = text.trim();
            // Caps the text at 1500 chars plus an ellipsis; the log reports the original,
            // untrimmed length.
            if (t.length() > 1500) {
                t = t.substring(0, 1500) + "……";
                Log.w(TAG, "edge text 过长已截断 chars=" + text.length());
            }
            // 末尾没有句末标点时补一个句号
            String spoken = "。！？!?…".indexOf(t.charAt(t.length() - 1)) < 0 ? t.concat("。") : t;
            Context app = c.getApplicationContext();
            // The voice setting lives in xp_doubao, not in the xp_xiaoxiao file that prefs()
            // opens.
            String voice = app.getApplicationContext().getSharedPreferences("xp_doubao", Context.MODE_PRIVATE)
                .getString("edge_voice", "zh-CN-XiaoxiaoNeural");
            boolean known = false;
            if (voice != null) {
                for (VoiceOpt o : VOICE_OPTIONS) {
                    if (o.voice.equals(voice)) { known = true; break; }
                }
            }
            if (!known) voice = "zh-CN-XiaoxiaoNeural";
            // Wall-clock time taken before the thread starts and handed to EdgeSpeakTask.
            long now = System.currentTimeMillis();
            // cancelEdgeSpeech has already bumped edgeSeq once, so starting a speech moves it by
            // two; the new value also names the thread.
            int seq = edgeSeq + 1;
            edgeSeq = seq;
            EdgeTask task = currentEdgeTask = new EdgeTask(seq);
            Thread th = new Thread(new EdgeSpeakTask(task, now, spoken, voice, app, done));
            th.setName("edge-tts-" + seq);
            th.start();
            return true;
        }
        return false;
    }

    /** 取消当前边缘播报：断开连接并停止播放。 */
    public static void cancelEdgeSpeech() {
        // The generation advances even when no task is current.
        edgeSeq++;
        EdgeTask task = currentEdgeTask;
        // The field is cleared before the task is flagged, so a later read of currentEdgeTask no
        // longer sees the cancelled task.
        currentEdgeTask = null;
        if (task == null) return;
        task.cancelled = true;
        EdgeConnection conn = task.connection;
        if (conn != null) {
            // Close errors are swallowed so the player below is still stopped.
            try { conn.close(); } catch (Throwable ignored) {}
        }
        EdgePlayer player = task.player;
        if (player != null) player.stop();
    }

    /**
     * Returns the text of the first element named tag in x, or null if the literal <tag> or a
     * following </tag> is missing; an opening tag with attributes does not match the literal form.
     */
    public static String extractXmlTag(String x, String tag) {
        String open = LogUtil.concat("<", tag, ">").toString(), close = "</" + tag + ">";
        int s = x.indexOf(open); if (s < 0) return null;
        int e = x.indexOf(close, s); if (e < 0) return null;
        // Tags are stripped before entities are decoded, so "&lt;b&gt;" in the source comes out as
        // the text "<b>".
        String t = x.substring(s + open.length(), e).replaceAll("<[^>]*>", "");
        t = t.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
             .replace("&quot;", "\"").replace("&apos;", "'")
             .replace("&ensp;", " ").replace("&emsp;", " ").replace("&nbsp;", " ");
        // 数字字符引用 &#...; 整段换成一个空格；没闭合或过长的不当作实体
        for (int i; (i = t.indexOf("&#")) >= 0; ) {
            int semi = t.indexOf(';', i);
            // The first reference that is unclosed or spans more than 8 chars ends the loop, and
            // later references stay as they are. Example: "a&#160;b" becomes "a b".
            if (semi < 0 || semi - i > 8) break;
            t = t.substring(0, i) + " " + t.substring(semi + 1);
        }
        // Collapses whitespace runs, including those left where tags and entities were removed, to
        // single spaces and trims the ends.
        t = t.replace("  ", " ").replaceAll("\\s+", " ").trim();
        return t;
    }

    /** 设置页显示用：当前边缘 TTS 声线的名称。 */
    public static String getEdgeVoiceLabel(XiaoxiaoSettingsActivity activity) {
        // A saved id not in VOICE_OPTIONS falls back to the default voice before the label lookup;
        // a saved "x" therefore shows the label 晓晓（默认）.
        Context app = activity.getApplicationContext();
        SharedPreferences sp = app.getSharedPreferences("xp_doubao", Context.MODE_PRIVATE);
        String voice = "zh-CN-XiaoxiaoNeural";
        String saved = sp.getString("edge_voice", "zh-CN-XiaoxiaoNeural");
        if (saved != null) {
            for (VoiceOpt o : VOICE_OPTIONS) {
                if (o.voice.equals(saved)) { voice = saved; break; }
            }
        }
        for (VoiceOpt o : VOICE_OPTIONS) {
            if (o.voice.equals(voice)) return o.label;
        }
        return voice;
    }

    public static boolean isVoiceEnabled(Context c) {
        // The system setting xp_doubao_voice takes precedence, with any non-zero value meaning on;
        // the voice_on preference is read only when the setting is null or reading it throws.
        try { Integer v = ApiClient.readIntSetting(c, "xp_doubao_voice");
              if (v != null) return v != 0; } catch (Throwable ignored) {}
        // 读不到设置时回退本地 SP
        return prefs(c).getBoolean("voice_on", false);
    }

    /** 预热边缘 TTS 连接（已有较新的空闲连接时跳过）。 */
    public static void warmUpEdge() {
        // The 100 s freshness is shorter than the 120 s reuse limit in acquireConnection, so a
        // connection aged 100 to 120 s still gets reused but already triggers a new warm-up
        // thread.
        synchronized (connLock) {
            if (idleConn != null && System.currentTimeMillis() - idleConnAt < 100000L) {
                return;
            }
        }
        Thread th = new Thread(new TaskRunnable2(1), "edge-warm");
        th.setDaemon(true);
        th.start();
    }

    /**
     * Hands out the parked connection if it is under 120 s old and clears idleConn so no two
     * callers share it; an older one is closed and a new connection opened.
     */
    public static EdgeConnection acquireConnection() throws java.io.IOException {
        EdgeConnection conn;
        synchronized (connLock) {
            if (idleConn != null && System.currentTimeMillis() - idleConnAt < 120000L) {
                conn = idleConn;
                idleConn = null;
            } else {
                conn = null;
                EdgeConnection stale = idleConn;
                if (stale != null) {
                    idleConn = null;
                    closeQuietly(stale);
                }
            }
        }
        if (conn != null) {
            Log.i(TAG, "edge reuse idle conn");
            return conn;
        }
        // Opened outside connLock, so a slow handshake does not block keepIdleConnection or other
        // callers.
        conn = EdgeConnection.open();
        // 握手 403：按服务器 Date 校正时钟偏差后重连一次
        if (conn.statusCode == 403 && conn.serverTime > 0.0) {
            double skew = conn.serverTime - System.currentTimeMillis() / 1000.0;
            if (Math.abs(skew) > 1.0) {
                System.err.println("[handshake] 403，按服务器 Date 校正时钟偏差 " + skew + " 秒后重试");
                // clockSkew is a static field and += accumulates, so each correction carries into
                // later opens.
                EdgeConnection.clockSkew += skew;
                try { conn.close(); } catch (Exception e) { /* 忽略 */ }
                conn = EdgeConnection.open();
            }
        }
        return conn;
    }

    /** 确保本应用的几个无障碍服务在系统名单里，且无障碍总开关为 1。 */
    public static void ensureAccessibilityServices(Context ctx) {
        // The existing colon-separated list keeps its order in a LinkedHashSet, duplicates and
        // blank entries drop out, and the three own services are appended if absent.
        try {
            ContentResolver r = ctx.getContentResolver();
            String cur = Settings.Secure.getString(r, "enabled_accessibility_services");
            java.util.LinkedHashSet<String> names = new java.util.LinkedHashSet<String>();
            if (cur != null && cur.length() > 0) {
                for (String s : cur.split(":")) { s = s == null ? "" : s.trim(); if (s.length() > 0) names.add(s); }
            }
            names.add(new ComponentName(ctx, XpDialogClicker.class).flattenToString());
            names.add(new ComponentName(ctx, DoubaoA11y.class).flattenToString());
            names.add(new ComponentName(ctx, KeyControlService.class).flattenToString());
            StringBuilder sb = new StringBuilder();
            for (String n : names) { if (sb.length() > 0) sb.append(':'); sb.append(n); }
            String want = sb.toString();
            // want also differs from cur when cur only had duplicates, blanks or spaces, so a
            // rewrite can happen with no service added.
            if (!want.equals(cur)) {
                long now = System.currentTimeMillis();
                // The 5 s throttle only applies when the list needs writing, and returning here
                // also skips the master-switch check for this call.
                if (now - lastKeepAliveAt < 5000) return;   // 每 5s 最多补一次
                lastKeepAliveAt = now;
                Settings.Secure.putString(r, "enabled_accessibility_services", want);
                Log.i("XpA11yKeeper", "无障碍名单已补齐，共 " + names.size() + " 项");
            }
            // 总开关不为 1 时补写，同样受 5s 限流
            if (!"1".equals(Settings.Secure.getString(r, "accessibility_enabled"))
                    && System.currentTimeMillis() - lastKeepAliveAt >= 5000) {
                lastKeepAliveAt = System.currentTimeMillis();
                Settings.Secure.putInt(r, "accessibility_enabled", 1);
                Log.i("XpA11yKeeper", "无障碍总开关已置 1");
            }
        } catch (Throwable t) { LogUtil.logError("ensure 失败: ", t, "XpA11yKeeper"); }
    }

    /**
     * Parks c only when the idle slot is empty; otherwise the already parked connection stays and
     * c is closed outside the lock.
     */
    public static void keepIdleConnection(EdgeConnection c) {
        boolean warm;
        synchronized (connLock) {
            warm = idleConn == null;
            if (warm) { idleConn = c; idleConnAt = System.currentTimeMillis(); }
        }
        if (!warm) closeQuietly(c);   // 已有空闲连接，关掉这个
    }

    /**
     * Example: an IOException with message "reset" gives "IOException: reset"; a null or empty
     * message gives just the class name.
     */
    public static String describeError(Throwable e) {
        String message = e.getMessage();
        return e.getClass().getSimpleName() + (message != null && message.length() != 0 ? ": ".concat(message) : "");
    }

    /**
     * Example: zh-HK-WanLungNeural gives xml:lang zh-HK, while null or any prefix other than zh-TW
     * or zh-HK gives zh-CN. Pitch and volume are fixed at +0 and rate at +8%.
     */
    public static String buildSsml(String text, String voice) {
        // xml:lang 随声线语种（台/港/陆）
        String lang = (voice != null && voice.startsWith("zh-TW")) ? "zh-TW"
                    : (voice != null && voice.startsWith("zh-HK")) ? "zh-HK" : "zh-CN";
        StringBuilder s = new StringBuilder("<speak version='1.0' xmlns='http://www.w3.org/2001/10/synthesis' xml:lang='")
            .append(lang).append("'><voice name='").append(voice)
            .append("'><prosody pitch='+0Hz' rate='+8%' volume='+0%'>");
        // Example: "A&B" becomes "A&amp;B". Both quote kinds are escaped as well, though the text
        // only goes into element content.
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '&':  escaped.append("&amp;");  break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default:   escaped.append(ch);       break;
            }
        }
        return s.append(escaped.toString()).append("</prosody></voice></speak>").toString();
    }

    /** 等播放收尾：每 400ms 看一次完成信号和播放进度。
     *  进度 6 秒不动或超出预算（segments × 500ms + 6s）时停止播放并返回 false。 */
    public static boolean awaitPlayback(EdgePlayer player, int segments) {
        // Returns true as soon as doneLatch opens; after a stall or an exhausted budget it stops
        // the player and returns false.
        long startAt = System.currentTimeMillis();
        // Example: 10 segments give 10 × 500 + 6000 = 11000 ms.
        long budgetMs = segments * 500L + 6000L;
        long lastPos = -1L;
        long lastMoveAt = startAt;
        long elapsed;
        do {
            boolean done;
            try {
                // The 400 ms wait is also the polling period; an interrupt is re-asserted and
                // counts as not done, leaving the stall and budget rules to end the loop.
                done = player.doneLatch.await(400L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                done = false;
            }
            if (done) {
                return true;
            }
            long now = System.currentTimeMillis();
            AudioTrack track = player.track;
            // The playback head frame count times 2 plus writtenOffset; only whether this value
            // changes between polls matters.
            long pos = (track == null ? 0L : track.getPlaybackHeadPosition()) * 2L + player.writtenOffset;
            // lastPos starts at -1, so the first poll always counts as movement.
            if (pos != lastPos) {
                lastMoveAt = now;
                lastPos = pos;
            } else if (now - lastMoveAt > 6000L) {
                Log.w(TAG, "edge 播放挂住（6 秒无进度） " + player.describe());
                player.stop();
                return false;
            }
            elapsed = now - startAt;
        } while (elapsed <= budgetMs);
        Log.w(TAG, "edge 播放挂住（超预算 " + elapsed + "ms） " + player.describe());
        player.stop();
        return false;
    }

    /** 把整段 mp3 写到缓存文件，用 MediaPlayer 播完后删除。 */
    public static void playWholeAudio(Context c, byte[] mp3) throws Exception {
        // The millisecond timestamp in the file name keeps separate calls from writing the same
        // file.
        java.io.File f = new java.io.File(c.getCacheDir(), "edge_whole_" + System.currentTimeMillis() + ".mp3");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
        try { fos.write(mp3); } finally { fos.close(); }
        try {
            final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            final String[] err = new String[1];
            android.media.MediaPlayer mp = new android.media.MediaPlayer();
            try {
                mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build());
                mp.setDataSource(f.getAbsolutePath());
                mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    public void onCompletion(android.media.MediaPlayer m) { done.countDown(); } });
                mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                    public boolean onError(android.media.MediaPlayer m, int w, int e) {
                        // Only the first error message is kept; returning true consumes the error,
                        // and countDown releases the waiting thread at once.
                        if (err[0] == null) err[0] = "MediaPlayer 错误 what=" + w + " extra=" + e;
                        done.countDown(); return true; } });
                mp.prepare();
                mp.start();
                // The wait is file bytes / 6 in milliseconds plus 8 s; 60000 bytes give 10000 ms,
                // so up to 18000 ms.
                long est = f.length() / 6;
                // A timeout only records a message; the player is released in finally and the
                // exception is thrown after that.
                if (!done.await(est + 8000, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    if (err[0] == null) err[0] = "播放超时";
                }
            } finally {
                try { mp.release(); } catch (Throwable t2) { /* 忽略 */ }
            }
            if (err[0] != null) throw new Exception(err[0]);
        } finally {
            // The temp file is deleted whether playback finished, failed or timed out.
            boolean del = f.delete();
            if (!del) Log.w(TAG, "edge whole temp delete fail");
        }
    }

    public static String getAmapKey(Context c) {
        // Never null: a missing key yields an empty string, and a stored key is trimmed.
        String s = prefs(c).getString("amap_key", ""); return s == null ? "" : s.trim();
    }

    public static void closeQuietly(EdgeConnection c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    public static String getContMode(Context c) {
        // The default is auto, and any stored value other than off or always also reads as auto,
        // matching what setContMode writes.
        String m = prefs(c).getString("cont_mode", "auto");
        return (!"off".equals(m) && !"always".equals(m)) ? "auto" : m;
    }

    /**
     * Copies the text with the label 歌名 and only logs a failure; BackgroundTask2(c, 20) is posted
     * to the main looper whether or not the copy worked.
     */
    public static void copyToClipboard(Context c, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) c.getSystemService("clipboard");
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("歌名", text));
            }
        } catch (Throwable e) {
            Log.w(TAG, "search 复制失败");
        }
        new Handler(Looper.getMainLooper()).post(new BackgroundTask2(c, 20));
    }

    // ========== oem 表查询（连锁拦截读 level/name/focus）==========
    public static OemEntry findOemEntry(String keyword, double score) {
        // Linear scan in table order: the first row whose name column normalizes to the same key
        // wins, and the entry is built from columns 0 to 2 plus score; null when no row matches.
        String n = normalizeKey(keyword);
        for (String[] e : ApiClient.OEM_TABLE) {
            if (normalizeKey(e[1]).equals(n)) return new OemEntry(e[0], e[1], e[2], score);
        }
        return null;
    }

    /**
     * Plain substring test with no normalization; text must not be null.
     */
    public static boolean containsAny(String text, String[] words) {
        for (String w : words) {
            if (text.contains(w)) return true;
        }
        return false;
    }

    public static boolean inBootQuietPeriod(String src) {
        // Example: elapsedRealtime 90000 with lastEventAt 80000 gives since = 10000, so an a11y
        // source is ignored (under 15000) while any other source passes (not under 3000).
        long now = android.os.SystemClock.elapsedRealtime();
        if (now < BOOT_QUIET_APP_MS) return true;                       // 开机 60s 内一律忽略
        long lastEvt = lastEventAt;
        if (lastEvt <= 0) return false;                                 // 没有事件记录：放行
        long since = now - lastEvt;
        return since < (src.startsWith("a11y") ? BOOT_QUIET_A11Y_MS : BOOT_QUIET_KEY_MS);
    }

    /** 设置页显示用：本机已装的播放器，每项 {包名, 名称}。 */
    public static ArrayList<String[]> installedMusicApps(XiaoxiaoSettingsActivity activity) {
        // Yields at most one row per MusicApp, for the first installed package in its list, in
        // musicApps order.
        ArrayList<String[]> list = new ArrayList<>();
        PackageManager pm = activity.getApplicationContext().getPackageManager();
        for (MusicApp a : musicApps) {
            for (String pkg : a.packages) {
                try {
                    pm.getPackageInfo(pkg, 0);
                } catch (Throwable e) {
                    continue;
                }
                list.add(new String[]{pkg, a.name});
                break;
            }
        }
        return list;
    }

    public static boolean isKeyReplaceEnabled(Context c) {
        // Same precedence as isVoiceEnabled, but the local fallback defaults to true.
        try { Integer v = ApiClient.readIntSetting(c, "xp_doubao_key_replace");
              if (v != null) return v != 0; } catch (Throwable ignored) {}
        // 读不到设置时回退本地 SP
        return prefs(c).getBoolean("key_replace", true);
    }

    /** 追加一行到外部文件目录的 boot.trace（超过 64KB 先删掉）。 */
    public static void writeBootTrace(Context c, String line) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable; tracing is
            // then skipped.
            File dir = c.getApplicationContext().getExternalFilesDir(null);
            if (dir == null) return;
            File f = new File(dir, "boot.trace");
            // Past 64 KiB the file is deleted and started over; if the delete fails nothing is
            // written.
            if (f.length() > 65536L && !f.delete()) return;
            Writer w = new FileWriter(f, true);
            try {
                // Each line holds the local time, up= whole seconds since boot and the given text,
                // e.g. "... up=75s key-accepted src=bcast".
                w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " up="
                    + SystemClock.elapsedRealtime() / 1000L + "s " + line + "\n");
            } finally {
                w.close();
            }
        } catch (Throwable ignored) {}
    }

    /** 名称里带音乐/电台类关键词即视为播放器。 */
    public static boolean looksLikeMusicApp(String s) {
        // Lower-casing with Locale.US makes the Latin words match in any case; the Chinese words
        // are unaffected.
        String lower = s.toLowerCase(Locale.US);
        String[] words = {"音乐", "播放器", "播客", "电台", "听书", "有声", "唱片",
            "music", "radio", "player", "spotify", "kkbox"};
        for (String w : words) {
            if (lower.contains(w)) return true;
        }
        return false;
    }

    /** 归一化：转小写，只保留汉字、小写字母和数字。 */
    public static String normalizeKey(String s) {
        // Null gives an empty string. Example: "Seat Heat 2!" becomes "seatheat2"; punctuation,
        // full-width letters and characters outside U+4E00–U+9FFF are dropped.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        String lower = s.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            if (ch >= '\u4e00' && ch <= '\u9fff' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9') {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static void onVoiceKey(Context c, String src) {
        // bcastSeen is set before any gate, so a press that is later ignored is still recorded.
        if (src.startsWith("bcast")) {
            bcastSeen = true;
        }
        if (inBootQuietPeriod(src)) {
            Log.i(TAG, "voice key(" + src + ") 忽略：开机静默期内");
            writeBootTrace(c, "key-ignored boot-quiet src=" + src);
            return;
        }
        if (!isVoiceEnabled(c)) { Log.i(TAG, "voice key(" + src + ") 忽略：晓晓语音未开启"); return; }
        // The key-replace switch gates only a11y sources; other sources pass it regardless.
        if (src.startsWith("a11y") && !isKeyReplaceEnabled(c)) { Log.i(TAG, "voice key(" + src + ") 忽略：无障碍接管已关闭"); return; }
        long now = System.currentTimeMillis();
        boolean cancelRound;
        // 防抖（800ms 内合并）与读取语音状态放在同一临界区
        synchronized (VoiceHelper.class) {
            // A merged press does not move lastKeyAt. Example: presses at 1000 and 1500 ms merge
            // (500 < 800), and a third at 1900 passes because 1900 − 1000 = 900.
            if ((now - lastKeyAt) < 800L) { Log.i(TAG, "voice key(" + src + ") 合并：距上次 " + (now - lastKeyAt) + "ms"); return; }
            lastKeyAt = now;
            // A press while a round is active turns into an exit request instead of a new round.
            cancelRound = VoiceController.isVoiceActive();
        }
        if (cancelRound) {
            // 语音进行中再按一次 = 退出本轮，不开新轮
            if (VoiceController.isVoiceActive()) {
                Log.i(TAG, "voice 二次按键 → 退出 (" + src + ")");
                VoiceController.continuousMode = false;
                VoiceController.roundCount = 0;
                VoiceController.armTimeMillis = 0L;
                VoiceController.exitRequested = true;
                VoiceController.pendingSpeech = null;
                VoiceController.armCount++;
                VoiceController.lastRoundIndex = -1;
                VoiceController.replyPending = false;
                VoiceController.replyDeadline = 0L;
                TtsBridge.stopSpeak(); SpeechToTextController.cancelDialog();
                // cancelDialog 只清 dialogActive：本轮的聆听标记和超时也要撤掉，否则下一次按键仍算"进行中"
                SpeechToTextController.listening = false; SpeechToTextController.mainHandler.removeCallbacks(SpeechToTextController.timeoutTask);
                VoiceController.stopXiaoLingTts(c, true);
                VoiceController.restoreXiaoLing();
                ToastHelper.mainHandler.post(new TaskRunnable2(4));
                ToastHelper.show(c, "已退出语音", 1500L);
            }
            return;
        }

        // —— 起新一轮 ——
        Log.i(TAG, "voice key(" + src + ")");
        writeBootTrace(c, "key-accepted src=" + src);
        // Uses the same wall-clock time as the debounce check.
        DoubaoA11y.lastVoiceAt = now;
        VoiceController.armVoice(c, getContMode(c));
        DoubaoA11y.lastVoiceEvent = "语音键(" + src + ") → 接管聆听";
    }

    public static boolean isNetworkAvailable(Context c) {
        // Leans toward available: a missing ConnectivityManager or any exception gives true; only
        // no active network, or one without the INTERNET capability, gives false.
        boolean ok = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService("connectivity");
            if (cm == null) {
                return true;
            }
            Network active = cm.getActiveNetwork();
            if (active == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return ok;
            }
            ok = false;
        } catch (Throwable ignored) {}
        return ok;
    }

    public static MusicApp findMusicAppByPackage(String pkg) {
        // An empty pkg returns null at once; pkg must not be null.
        if (pkg.length() == 0) {
            return null;
        }
        for (MusicApp a : musicApps) {
            for (String p : a.packages) {
                if (p.equals(pkg)) {
                    return a;
                }
            }
        }
        return null;
    }

    public static SharedPreferences prefs(Context c) {
        // xp_xiaoxiao holds amap_key, cont_mode, voice_on and key_replace; the voice choice and
        // search package live in xp_doubao and xp_voice.
        return c.getApplicationContext().getSharedPreferences("xp_xiaoxiao", Context.MODE_PRIVATE);
    }

    /** 用必应 RSS 搜索，取前 3 条有摘要的结果拼成文本（最长 900 字）。 */
    public static String searchWeb(String keyword) {
        // Returns null on an encoding failure, a non-200 response, a network error, or when no
        // item has a description of at least 8 chars.
        long startAt = System.currentTimeMillis();
        String encoded;
        try {
            // A null keyword searches for an empty query.
            encoded = URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
        String url = "https://cn.bing.com/search?format=rss&q=" + encoded;
        HttpURLConnection conn = null;
        String body = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");
            conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            if (code != 200) {
                Log.e(TAG, "search http " + code);
            } else {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int total = 0;
                // 最多读约 200KB
                while (true) {
                    int read = in.read(buf);
                    // The cap is checked before each chunk is written, so the body can exceed
                    // 200000 bytes by up to one 4096-byte read; 199000 plus a full read gives
                    // 203096.
                    if (read <= 0 || total >= 200000) {
                        break;
                    }
                    out.write(buf, 0, read);
                    total += read;
                }
                in.close();
                // A byte cap that splits a multi-byte character leaves a replacement character at
                // the end.
                body = new String(out.toByteArray(), "UTF-8");
            }
        } catch (Throwable e) {
            Log.e(TAG, "search fail " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (body == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int pos = 0;
        // Items whose description is missing or under 8 chars are skipped without using up the
        // count; the accepted ones are numbered 1 to 3.
        while (count < 3) {
            int itemStart = body.indexOf("<item>", pos);
            if (itemStart < 0) {
                break;
            }
            pos = body.indexOf("</item>", itemStart);
            if (pos < 0) {
                break;
            }
            String item = body.substring(itemStart, pos);
            String title = extractXmlTag(item, "title");
            String desc = extractXmlTag(item, "description");
            // 7 is the length of "</item>", so the next search starts after the closing tag.
            pos += 7;
            if (desc != null && desc.length() >= 8) {
                count++;
                sb.append(count);
                sb.append(". ");
                if (title != null && title.length() > 0) {
                    sb.append(title);
                    sb.append(' ');
                }
                sb.append(desc);
                sb.append('\n');
            }
        }
        if (count == 0) {
            Log.i(TAG, "search 0 条 " + (System.currentTimeMillis() - startAt) + "ms");
            return null;
        }
        String all = sb.toString();
        // The 900-char cut can fall inside an item, and then the trailing newline is lost.
        String result = all.length() > 900 ? all.substring(0, 900) : all;
        Log.i(TAG, "search " + count + " 条 " + (System.currentTimeMillis() - startAt) + "ms kw=" + keyword);
        return result;
    }

    /** 读 Settings.Global 的 gear_level，读不到返回 -1。 */
    public static int getGearLevel(Context c) {
        try {
            // Blank, the literal "null", or a non-numeric value (its NumberFormatException is
            // swallowed) all give -1.
            String v = Settings.Global.getString(c.getContentResolver(), "gear_level");
            if (v != null && v.trim().length() != 0 && !"null".equals(v.trim())) {
                return Integer.parseInt(v.trim());
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    public static String handleRadioCommand(Context c, String text) {
        // Returns null when the text belongs elsewhere: shorter than 2 chars, no radio word, a
        // change or play request while the system radio package is installed and 网络 was not said,
        // or a radio word with no recognized action. text must not be null.
        if (c == null || text.length() < 2) return null;
        // 只有说到电台/广播/收音机才处理，否则交给 oem 管线
        if (!containsAny(text, RADIO_WORDS)) return null;

        // 电台功能被关闭：只能关掉正在播的电台
        if (!OnlineLicense.isFeatureEnabled(c, "radio")) {
            AdbDisplayHelper rh0 = AdbDisplayHelper.getInstance(c);
            // States 1 and 2 count as playing.
            int s0 = RadioState.current().state;
            boolean playing0 = (s0 == 2 || s0 == 1);
            if (!playing0) return "电台功能已停用";
            rh0.stopRadio();
            return "已关闭电台";
        }

        AdbDisplayHelper rh = AdbDisplayHelper.getInstance(c);
        int s = RadioState.current().state;
        boolean playing = (s == 2 || s == 1);

        // 说了"网络"就不让给原生电台
        boolean wantAm = text.contains("网络");

        // 停止/关闭
        if (containsAny(text, STOP_WORDS)) {
            if (!playing) return "电台没在播放";
            rh.stopRadio();
            return "已关闭电台";
        }
        // 下/上一个台
        if (containsAny(text, NEXT_WORDS) || containsAny(text, PREV_WORDS)) {
            boolean nextStation = containsAny(text, NEXT_WORDS);
            if (!playing) {
                // 装了原生电台且没说"网络" → 交给原生电台
                if (!wantAm) {
                    try {
                        // Saying 网络 skips this check and forces the internet radio. Otherwise an
                        // installed com.android.car.radio returns null, and a missing package
                        // throws and falls through to the internet radio.
                        c.getPackageManager().getPackageInfo("com.android.car.radio", 0);
                        return null;
                    } catch (Throwable ignored) {}
                }
                rh.playInternetRadio(c);
                return "已打开网络电台";
            }
            // +1 selects the next station, -1 the previous one; tuneTo's second argument is true.
            ChannelInfo target = rh.findChannel(nextStation ? +1 : -1);
            // When findChannel returns null, nothing is tuned and the reply says so.
            if (target == null) return "没找到可换的台";
            rh.tuneTo(target, true);
            return nextStation ? "已换到下一个台" : "已换到上一个台";
        }
        // 播放电台
        if (containsAny(text, PLAY_WORDS)) {
            // 装了原生电台且没说"网络" → 交给原生电台
            if (!wantAm) {
                try {
                    c.getPackageManager().getPackageInfo("com.android.car.radio", 0);
                    return null;
                } catch (Throwable ignored) {}
            }
            rh.playInternetRadio(c);
            return "已打开网络电台";
        }
        // 含电台关键词但没匹配到播放/换台/停止 → 不接管
        return null;
    }
}
