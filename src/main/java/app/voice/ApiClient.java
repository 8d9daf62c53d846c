/*
 * Builds car-control commands as JSON of the form {"focus":…,"semantic":{…}} and broadcasts them
 * to the built-in speech service, with on/off switch signals going out as a separate broadcast.
 * The builder methods all end in buildCommand, and send returns false when a command cannot be
 * sent, so callers can try another path. It also supports the voice assistant: it syncs two
 * Settings.Global switches with local preferences, registers and checks the accessibility service,
 * prepares the greeting command, recognises weather and day words, fetches headline titles and
 * searches accessibility node trees. Static volatile fields carry the state shared between these
 * steps and the threads that call them.
 */
package app.voice;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import adb.provider.LyricsSource;
import com.welrerio.launcher.xiaoxiao.DoubaoA11y;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 车控指令：语义指令经科大讯飞语音服务的 handMessage 广播下发，开关类信号经 tocarcontrol 广播下发。
 */
public final class ApiClient {
    private static final String TAG = "XpApi";
    /**
     * send first checks that this package is installed, then aims the broadcast at it.
     */
    public static final String SPEECH_PKG = "com.leapmotor.leapmotoriflyspeechservice";

    /** {"focus":focus,"semantic":semantic} */
    public static String buildCommand(String focus, JSONObject semantic) throws org.json.JSONException {
        JSONObject body = new JSONObject();
        body.put("focus", focus);
        // A null semantic becomes {}; buildCommand("carControl", "阅读灯", "OPEN") gives
        // {"focus":"carControl","semantic":{"name":"阅读灯","operation":"OPEN"}}.
        body.put("semantic", semantic == null ? new JSONObject() : semantic);
        return body.toString();
    }

    /** 只带名字和动作的语义指令；operation 为空时不带 operation。出错返回 null。 */
    public static String buildCommand(String focus, String name, String operation) {
        try {
            JSONObject sem = new JSONObject();
            sem.put("name", name);
            // A null operation leaves the key out altogether.
            if (operation != null) sem.put("operation", operation);
            return buildCommand(focus, sem);
        } catch (Throwable t) {
            Log.w(TAG, "组指令失败 " + focus + "/" + name + ": " + t);
            return null;
        }
    }

    /** 分区温度：zone 为 "主驾"/"副驾"，t 为摄氏度。 */
    public static String buildTempCommand(int t, String zone) {
        try {
            JSONObject sem = new JSONObject();
            sem.put("service", "AIR_CONTROL");
            sem.put("operation", "SET");
            sem.put("name", zone + "温度");
            // t = 22 with zone "主驾" gives name "主驾温度" and nameValue "22", sent as a string.
            sem.put("nameValue", String.valueOf(t));
            return buildCommand("airControl", sem);
        } catch (Throwable e) {
            Log.w(TAG, "组温度指令失败: " + e);
            return null;
        }
    }

    /**
     * 发一条语义指令。语音服务没装、指令为空或广播失败都返回 false，调用方据此走回退路径。
     */
    public static boolean send(Context ctx, String cmd) {
        if (ctx == null || cmd == null) return false;
        try {
            // getPackageInfo throws when the package is missing, which serves as the installed
            // check.
            ctx.getPackageManager().getPackageInfo(SPEECH_PKG, 0);
        } catch (Throwable notInstalled) {
            Log.w(TAG, "语音服务未安装，指令未下发: " + cmd);
            return false;
        }
        try {
            Intent i = new Intent("com.iflytek.autofly.handMessage");
            i.setPackage(SPEECH_PKG);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the service even if it has
            // been stopped.
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            i.putExtra("value", cmd);
            ctx.sendBroadcast(i);
            Log.i(TAG, "车控广播 " + cmd);
            // true means only that the broadcast was sent, not that the car carried out the
            // command.
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "车控广播失败: " + t);
            return false;
        }
    }

    /** 开关类车控信号（灯光、行人警示音等）：type 为信号名，state 1 开 0 关。 */
    public static boolean setLightState(Context ctx, String type, int state) {
        if (ctx == null || type == null) return false;
        try {
            // No target package is set, so every receiver registered for this action gets it.
            Intent intent = new Intent("com.leapmotor.speech.tocarcontrol");
            intent.putExtra("type", type);
            intent.putExtra("state", state);
            ctx.sendBroadcast(intent);
            Log.i(TAG, "车控信号 type=" + type + " state=" + state);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "车控信号失败 type=" + type + ": " + t);
            return false;
        }
    }

    /** 阅读灯：name 如 "前左阅读灯"。 */
    public static boolean setReadingLight(Context ctx, String name, boolean on) {
        // If buildCommand fails it returns null, and send then returns false.
        return send(ctx, buildCommand("carControl", name, on ? "OPEN" : "CLOSE"));
    }

    // ===== 语音（晓晓）部分 =====

    /**
     * 原车语音服务自己认得的功能：{focus, 名称, 级别}。级别 "3" 的会动车身部件，挂 R/D 挡时不执行。
     * 大模型只能从这里按名称原样挑（OEM:名称|OPEN/CLOSE/SET）。
     */
    public static final String[][] OEM_TABLE = {
        {"carControl", "行人警示", "1"}, {"carControl", "氛围灯", "1"}, {"carControl", "方向盘加热", "1"},
        {"carControl", "后视镜加热", "1"}, {"carControl", "座椅加热", "1"}, {"carControl", "座椅通风", "1"},
        {"carControl", "座椅按摩", "1"}, {"carControl", "阅读灯", "1"}, {"carControl", "雾灯", "1"},
        {"carControl", "示廓灯", "1"}, {"carControl", "近光灯", "1"}, {"carControl", "雨刮", "1"},
        {"carControl", "车窗", "3"}, {"carControl", "天窗", "3"}, {"carControl", "遮阳帘", "3"},
        {"carControl", "后视镜折叠", "3"}, {"carControl", "后备箱", "3"}, {"carControl", "充电口盖", "3"}};
    /** 用户常说的叫法 → 功能名。 */
    public static final String[][] ALIAS_TABLE = {
        {"低速警示音", "行人警示"}, {"行人提示音", "行人警示"}, {"氛围灯光", "氛围灯"}, {"方向盘加温", "方向盘加热"},
        {"后视镜除雾", "后视镜加热"}, {"尾门", "后备箱"}, {"行李箱", "后备箱"}, {"充电口", "充电口盖"},
        {"天窗遮阳帘", "遮阳帘"}, {"雨刷", "雨刮"}};
    /** 按字序匹配的说法（字间可有少量间隙）→ 功能名，命中即满分候选。 */
    public static final String[][] oemPhrases = {
        {"警示音", "行人警示"}, {"打开尾门", "后备箱"}, {"开后备箱", "后备箱"}, {"开天窗", "天窗"},
        {"关天窗", "天窗"}, {"开充电口", "充电口盖"}, {"刮雨器", "雨刮"}, {"后视镜加热", "后视镜加热"}};
    /** 功能名本身也当别名打分（[1] 为名称）。 */
    public static final String[][] oemAliases = OEM_TABLE;
    /** 车况问题：每组第一个词是发给原车的查询键，其余是用户可能的说法。 */
    public static final String[][] carDataKeywords = {
        {"续航", "还能跑", "能开多远", "剩多少公里"}, {"电量", "还有多少电", "剩多少电", "电池"},
        {"胎压", "轮胎"}, {"里程", "总里程", "开了多少公里"}, {"油耗", "电耗", "能耗"}};

    /**
     * Cleared by runScheduled together with pendingCarDataCallback.
     */
    public static volatile String pendingCarDataKey;
    public static volatile LyricsSource pendingCarDataCallback;
    /** 车速（km/h），由原车 system_sdk 回调写入。 */
    public static volatile double lastSpeed;
    public static volatile boolean newsFeedStarted, remoteSwitchObserved, carStatusBound, newsFetching;
    public static volatile long lastRefreshAt;
    public static volatile ArrayList<String> newsCache;
    /** 关小零问候语的指令，每 10 分钟最多重算一次。 */
    public static volatile Object cachedResult;
    /**
     * Time of the last buildGreeting call, stored with cachedResult.
     */
    public static volatile long cachedAtMillis;
    private static Handler handler;
    private static Context appContext;

    public static synchronized Handler getHandler() {
        // Created on first use; synchronized so concurrent first calls share one Handler.
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** 车况查询发出 1.2 秒后还没等到 tojourney 广播：原车已自己播报，这里只结算。 */
    public static void runScheduled() {
        String key = pendingCarDataKey;
        // With nothing pending this is a no-op; the two fields are cleared before settling, so the
        // query is settled only once.
        if (key == null) return;
        pendingCarDataKey = null;
        pendingCarDataCallback = null;
        LyricsSource.logSettlement(key, null);
    }

    /** Settings.Global 里的整数，没有或读不出返回 null。 */
    public static Integer readIntSetting(Context c, String key) {
        try {
            // getInt throws when the key is missing or not an integer, and both cases become null.
            return Settings.Global.getInt(c.getContentResolver(), key);
        } catch (Throwable notSet) {
            return null;
        }
    }

    /** 全局开关变了（别的进程或 adb 改的）：同步到本地设置；关掉时结束进行中的语音。 */
    public static void refreshSettings(Context c, boolean log) {
        Integer v = readIntSetting(c, "xp_doubao_voice");
        // A missing global leaves the local preference as it is.
        if (v == null) return;
        VoiceHelper.prefs(c).edit().putBoolean("voice_on", v != 0).apply();
        // Only turning the switch off while voice is active stops playback, cancels the dialog and
        // then restores the original assistant, in that order.
        if (v == 0 && VoiceController.isVoiceActive()) {
            TtsBridge.stopSpeak();
            SpeechToTextController.cancelDialog();
            VoiceController.restoreXiaoLing();
        }
        if (log) Log.i(TAG, "语音开关 ← 全局 " + v);
    }

    public static void refreshState(Context c, boolean log) {
        Integer v = readIntSetting(c, "xp_doubao_key_replace");
        if (v == null) return;
        VoiceHelper.prefs(c).edit().putBoolean("key_replace", v != 0).apply();
        if (log) Log.i(TAG, "接管语音键 ← 全局 " + v);
    }

    /** 全局还没有语音开关时，把本地的值写过去（seed=false 时总是覆盖）。 */
    public static void setVoiceRemote(Context c, boolean seed) {
        // The local switch defaults to off when it has never been set.
        publish(c, "xp_doubao_voice", VoiceHelper.prefs(c).getBoolean("voice_on", false), seed);
    }

    public static void setKeyReplaceRemote(Context c, boolean seed) {
        // The local key-replace switch defaults to on.
        publish(c, "xp_doubao_key_replace", VoiceHelper.prefs(c).getBoolean("key_replace", true), seed);
    }

    private static void publish(Context c, String key, boolean on, boolean seed) {
        // seed=true keeps an existing global value; seed=false always overwrites it.
        if (seed && readIntSetting(c, key) != null) return;
        try {
            // Failures, such as missing permission to write global settings, are only logged.
            Settings.Global.putInt(c.getContentResolver(), key, on ? 1 : 0);
        } catch (Throwable t) {
            Log.w(TAG, "写全局 " + key + " 失败: " + t);
        }
    }

    /** 把无障碍服务加进系统名单并打开总开关；"ok" 成功，"no_perm" 没有 WRITE_SECURE_SETTINGS。 */
    public static String enableAccessibilityService(Context c, Class<?> cls) {
        try {
            ContentResolver r = c.getContentResolver();
            String me = new ComponentName(c, cls).flattenToString();
            String cur = Settings.Secure.getString(r, "enabled_accessibility_services");
            // Wrapping both sides in ':' matches whole entries: for cur "a/.X:b/.Y" and me "b/.Y",
            // ":a/.X:b/.Y:" contains ":b/.Y:", while "b/.Y2" would not match.
            if (cur == null || !(":" + cur + ":").contains(":" + me + ":")) {
                // A null or empty list becomes just this component; otherwise it is appended after
                // a ':'.
                Settings.Secure.putString(r, "enabled_accessibility_services", cur == null || cur.length() == 0 ? me : cur + ":" + me);
            }
            // The master switch is written every time, even when the component was already listed.
            Settings.Secure.putInt(r, "accessibility_enabled", 1);
            return "ok";
        } catch (SecurityException e) {
            Log.w(TAG, "开无障碍没有权限: " + e);
            return "no_perm";
        }
    }

    public static boolean isAccessibilityEnabled(Context c) {
        // The stored value is compared as the string "1".
        return "1".equals(Settings.Secure.getString(c.getContentResolver(), "accessibility_enabled"));
    }

    public static boolean isComponentEnabled(Context c, Class<?> cls) {
        String cur = Settings.Secure.getString(c.getContentResolver(), "enabled_accessibility_services");
        // Needs both the whole-entry match in the list and the master switch.
        return cur != null && (":" + cur + ":").contains(":" + new ComponentName(c, cls).flattenToString() + ":")
                && isAccessibilityEnabled(c);
    }

    /** 晓晓的无障碍服务在名单里且已连上。 */
    public static boolean isA11yHealthy(Context c) {
        // A non-null DoubaoA11y.inst is taken to mean that the service is connected.
        return isComponentEnabled(c, DoubaoA11y.class) && DoubaoA11y.inst != null;
    }

    /** 自愈：重新登记服务，返回结果和当前状态，供日志用。 */
    public static String a11yStatus(Context c, Class<?> cls) {
        // Registration is written again on every call before the status is read.
        String r = enableAccessibilityService(c, cls);
        return r + " enabled=" + isComponentEnabled(c, cls) + " connected=" + (DoubaoA11y.inst != null);
    }

    /** 设置页显示的大模型 Key 状态，不显示完整 Key。 */
    public static String getKeyLabel(Context c) {
        String k = AiAssistant.getApiKey(c);
        if (k.length() == 0) return "未配置";
        // For key "abcdef" only "cdef" is shown; Math.max keeps the start index at 0 or above for
        // keys shorter than 4.
        return "已配置（末 4 位 " + k.substring(Math.max(0, k.length() - 4)) + "）";
    }

    /** 关（restore=false）或恢复（restore=true）小零被唤醒时的问候语。 */
    public static Object buildGreeting(boolean restore) {
        // restore gives OPEN and otherwise CLOSE; the result, which can be null, is cached with
        // the current time.
        Object spec = buildCommand("speechSetting", "唤醒应答语", restore ? "OPEN" : "CLOSE");
        cachedResult = spec;
        cachedAtMillis = System.currentTimeMillis();
        return spec;
    }

    public static boolean sendGreeting(Context c, Object spec) {
        // null or a non-String spec returns false without sending anything.
        return spec instanceof String && send(c, (String) spec);
    }

    /** 进入聆听前在后台把问候语指令备好（StartupTask 之后每 10 分钟最多一次）。 */
    public static void scheduleGreeting(Context c) {
        // silence_greeting defaults to true, so by default this builds the CLOSE command.
        buildGreeting(!VoiceHelper.prefs(c).getBoolean("silence_greeting", true));
    }

    private static final String[] WEATHER_WORDS = {"天气", "下雨", "下雪", "气温", "带伞", "预报", "刮风", "雾霾", "空气质量"};
    /**
     * "大后天" comes before "后天", so "大后天下雨吗" yields "大后天" rather than the shorter word inside it.
     */
    private static final String[] DAY_WORDS = {"大后天", "后天", "明天", "今天", "昨天", "周一", "周二", "周三", "周四",
        "周五", "周六", "周日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期天", "星期日"};

    /** 问的是天气（车内温度、空调不算，路由已先处理）。 */
    public static boolean isWeatherQuery(String text) {
        if (text == null) return false;
        // A plain substring test; the first listed word found wins.
        for (String w : WEATHER_WORDS) if (text.contains(w)) return true;
        return false;
    }

    /** 句子里的日子（今天、明天、周五…），没有返回 null。 */
    public static String extractDay(String text) {
        if (text == null) return null;
        // Table order decides, not sentence order: "今天还是明天" gives "明天" because it is listed first.
        for (String d : DAY_WORDS) if (text.contains(d)) return d;
        return null;
    }

    /** 新闻线程开始前记下应用 Context。 */
    public static void init(Context c) {
        // Kept so that refreshNews still works when it is called with a null context.
        appContext = c.getApplicationContext();
    }

    /** 抓一次热点新闻标题（必应新闻 RSS），供大模型回答“最近有什么新闻”。 */
    public static void refreshNews(Context c) {
        // The flag is cleared in finally on every exit, including the early return when there is
        // no network.
        if (newsFetching) return;
        newsFetching = true;
        HttpURLConnection conn = null;
        try {
            Context app = c != null ? c.getApplicationContext() : appContext;
            // With no context available at all, the network check is skipped and the fetch goes
            // ahead.
            if (app != null && !VoiceHelper.isNetworkAvailable(app)) return;
            conn = (HttpURLConnection) new URL("https://cn.bing.com/news/search?format=rss&q="
                    + URLEncoder.encode("今日热点", "UTF-8")).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            // Any status outside 2xx throws and keeps the previous cache.
            if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[8192];
                // Reading stops once the buffer has reached 262144 bytes; the last chunk can take
                // it up to 8191 bytes past that.
                for (int n; (n = in.read(b)) > 0 && out.size() < 262144; ) out.write(b, 0, n);
            }
            String xml = out.toString("UTF-8");
            ArrayList<String> titles = new ArrayList<>();
            // Each pass starts at an "<item" tag, and i + 5 moves past it to find the next; at
            // most 20 titles are kept.
            for (int i = xml.indexOf("<item"); i >= 0 && titles.size() < 20; i = xml.indexOf("<item", i + 5)) {
                // Takes the first title from this item onward; empty titles and duplicates are
                // skipped.
                String t = VoiceHelper.extractXmlTag(xml.substring(i), "title");
                if (t != null && t.length() > 0 && !titles.contains(t)) titles.add(t);
            }
            // The list is replaced whole and the time stamped only on success; a failure leaves
            // both as they were.
            newsCache = titles;
            lastRefreshAt = System.currentTimeMillis();
            Log.i(TAG, "热点新闻 " + titles.size() + " 条");
        } catch (Throwable t) {
            Log.w(TAG, "热点新闻抓取失败: " + t);
        } finally {
            if (conn != null) conn.disconnect();
            newsFetching = false;
        }
    }

    /** 「XX模式」：{说法关键词, 功能名, 模式}，模式为空时只带功能名。 */
    public static final String[][] modeTable = {
        {"运动", "驾驶模式", "运动模式"}, {"经济", "驾驶模式", "经济模式"}, {"舒适", "驾驶模式", "舒适模式"},
        {"雪地", "驾驶模式", "雪地模式"}, {"露营", "露营模式", ""}, {"宠物", "宠物模式", ""},
        {"洗车", "洗车模式", ""}, {"哨兵", "哨兵模式", ""}, {"小憩", "小憩模式", ""}};

    /**
     * Every argument that is null is left out; the focus is always carControl.
     */
    private static String semantic(String name, String op, String mode, String position, String value) {
        try {
            JSONObject sem = new JSONObject();
            sem.put("name", name);
            if (op != null) sem.put("operation", op);
            if (mode != null) sem.put("mode", mode);
            if (position != null) sem.put("position", position);
            if (value != null) sem.put("nameValue", value);
            return buildCommand("carControl", sem);
        } catch (Throwable t) {
            Log.w(TAG, "组指令失败 " + name + ": " + t);
            return null;
        }
    }

    /** part 如 "主驾车窗" / "所有窗户"。 */
    public static String buildWindowCommand(String part, boolean open) {
        return semantic(part, open ? "OPEN" : "CLOSE", null, null, null);
    }

    public static String buildMirrorCommand(boolean fold) {
        return semantic("后视镜折叠", fold ? "OPEN" : "CLOSE", null, null, null);
    }

    /** part 为 座椅位置/座椅靠背位置/座椅坐垫位置，dir 为 BACK/FORWARD/UP/DOWN，可带 _LITTLE。 */
    public static String buildSeatMove(String seat, String part, String dir) {
        // seat goes into position and dir into nameValue, so ("主驾", "座椅靠背位置", "BACK_LITTLE") moves
        // the driver's backrest slightly back.
        return semantic(part, "SET", null, seat, dir);
    }

    public static String buildMassageMode(String seat, String mode) {
        // The massage mode goes into the mode field with operation SET.
        return semantic("座椅按摩", "SET", mode, seat, null);
    }

    /** what 为 座椅加热/座椅通风/座椅按摩。 */
    public static String buildSeatSwitch(boolean on, String seat, String what) {
        return semantic(what, on ? "OPEN" : "CLOSE", null, seat, null);
    }

    public static String buildWheelHeat(boolean on) {
        return semantic("方向盘加热", on ? "OPEN" : "CLOSE", null, null, null);
    }

    /** 原车功能的习惯说法（oemPhrases）：命中就按原车功能表下发，开关方向从整句话里判断。 */
    public static String handleOemText(Context ctx, String text) {
        for (String[] row : oemPhrases) {
            // A plain substring test where the first row in table order wins; null means that no
            // phrase matched. text must not be null.
            if (text.contains(row[0])) return VoiceHelper.handleOemCommand(ctx, row[1], text);
        }
        return null;
    }

    /** 在本机按应用名（显示名包含 name）找一个能启动的应用并打开。 */
    public static boolean openLocalApp(Context ctx, String name) {
        if (ctx == null || name == null || name.trim().length() == 0) return false;
        String want = name.trim();
        PackageManager pm = ctx.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Launcher activities are scanned in the order PackageManager returns them; "音乐" matches
        // any label that contains it.
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            CharSequence label = ri.loadLabel(pm);
            if (label == null || !label.toString().contains(want)) continue;
            Intent launch = pm.getLaunchIntentForPackage(ri.activityInfo.packageName);
            if (launch == null) continue;
            try {
                // NEW_TASK is needed for a non-activity context; if a launch fails, the loop moves
                // on to the next match.
                ctx.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.i(TAG, "本机打开 " + label + " (" + ri.activityInfo.packageName + ")");
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "打开 " + label + " 失败: " + t);
            }
        }
        return false;
    }

    /** 导航界面里「退出导航/结束导航」的可点按钮（深度优先，最多 30 层）。 */
    public static AccessibilityNodeInfo findNavExitButton(AccessibilityNodeInfo root, int depth) {
        // Depth beyond 30 stops the descent.
        if (root == null || depth > 30) return null;
        String d = describeNode(root);
        // When the matching node cannot be clicked, its parent is returned instead, without
        // checking whether the parent is clickable.
        if ((d.contains("退出导航") || d.contains("结束导航")) && (root.isClickable() || root.getParent() != null)) {
            return root.isClickable() ? root : root.getParent();
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            // Depth-first and in child order, so the first match found is returned.
            AccessibilityNodeInfo hit = findNavExitButton(root.getChild(i), depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    /** 节点的文字，没有就用描述，再没有就用资源 id。 */
    public static String describeNode(AccessibilityNodeInfo node) {
        if (node == null) return "";
        // Text first, then content description, then resource id; "" when none of them is present.
        if (node.getText() != null && node.getText().length() > 0) return node.getText().toString();
        if (node.getContentDescription() != null && node.getContentDescription().length() > 0) return node.getContentDescription().toString();
        String id = node.getViewIdResourceName();
        return id == null ? "" : id;
    }

    /** 收集屏幕上可见的可点节点（列表项），最多 30 层。 */
    public static void collectClickable(int depth, AccessibilityNodeInfo root, ArrayList<AccessibilityNodeInfo> out) {
        if (root == null || depth > 30) return;
        // The search continues below a match, so nested clickable nodes are all added, parents
        // before children.
        if (root.isClickable() && root.isVisibleToUser()) out.add(root);
        for (int i = 0; i < root.getChildCount(); i++) collectClickable(depth + 1, root.getChild(i), out);
    }
}
