package perf;

import android.content.Context;
import android.content.SharedPreferences;

import app.launcher.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 桌面卡片配置：卡片列表以 JSON 存在 launcher_prefs 里。每次保存 generation 加一，
 * 桌面在 onResume 时比对它，变了才重建卡片带。
 */
public final class AdbChannelStatus {
    private static final String PREFS = "launcher_prefs";
    private static final String KEY = "desktop_cards_json";
    /** 内置卡片，首次启动（没有保存过）时按这个顺序全部显示。 */
    public static final String[] BUILTIN = {"clock", "weather", "energy", "range", "tire", "ac", "aircon",
            "seat", "navigation", "quick_apps", "perf", "radio"};

    public static volatile int generation;

    /** 四个轮胎的读数（左前、右前、左后、右后），由车况日志流填写；改写时锁 tires。 */
    public static final DialogHelper[] tires = {new DialogHelper(), new DialogHelper(), new DialogHelper(), new DialogHelper()};
    /** 各轮最近一次读数的时刻（elapsedRealtime，0 为没收到）。 */
    public static final long[] tireUpdateTimes = new long[4];
    public static volatile long lastTireTime;
    public static volatile int tireCount;

    /** 存下卡片列表（按 order 排好），并让桌面下次回来时重建。 */
    public static void save(Context context, List<CardSpec> cards) {
        JSONArray arr = new JSONArray();
        try {
            for (CardSpec c : cards) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("enabled", c.enabled);
                o.put("order", c.order);
                o.put("label", c.label);
                o.put("icon", c.icon);
                o.put("extra", c.extra);
                arr.put(o);
            }
        } catch (Throwable t) {
            LogUtil.logError("卡片配置编码失败: ", t, "XpCards");
            return;
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply();
        generation++;
        LogUtil.info(new StringBuilder("卡片配置已保存 "), cards.size() + " 张 gen=" + generation, "XpCards");
    }

    /**
     * 读出卡片列表，按 order 升序。没存过或内容损坏时给出内置卡片的默认列表。
     */
    public static ArrayList<CardSpec> load(Context context) {
        ArrayList<CardSpec> out = new ArrayList<>();
        String json = prefs(context).getString(KEY, null);
        if (json != null) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    out.add(new CardSpec(o.getString("id"), o.optBoolean("enabled", true),
                            o.optInt("order", i * 10), o.optString("label"), o.optString("icon"),
                            o.optString("extra")));
                }
            } catch (Throwable t) {
                LogUtil.logError("卡片配置损坏，改用默认: ", t, "XpCards");
                out.clear();
            }
        }
        if (out.isEmpty()) {
            for (int i = 0; i < BUILTIN.length; i++) {
                out.add(new CardSpec(BUILTIN[i], true, i * 10, "", "", ""));
            }
        }
        Collections.sort(out, new Comparator<CardSpec>() {
            @Override public int compare(CardSpec a, CardSpec b) {
                return Integer.compare(a.order, b.order);
            }
        });
        return out;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- 原厂定位报文通道：每秒经本机 ADB 读一次 LeapSystemAppService 的日志尾 ----

    private static final java.util.regex.Pattern FIX = java.util.regex.Pattern.compile(
            "(?i)\\b(?:lat|latitude)\\s*[=:]\\s*(-?\\d+\\.\\d+).*?\\b(?:lng|lon|longitude)\\s*[=:]\\s*(-?\\d+\\.\\d+)");
    /** 最近一次读日志的时刻（elapsedRealtime，0 为还没读过）、读到的字节数、是否没取到（ADB 不通）。 */
    public static volatile long lastPollTime;
    public static volatile long lastCheckAt;
    public static volatile int bytesRead;
    public static volatile int length;
    public static volatile boolean empty;
    public static volatile boolean adbDisconnected;
    /** 最近一次报文里的定位，和拿到它的时刻（0 为从没拿到）。 */
    public static volatile ChannelRecord latest;
    public static volatile long lastFixTime;
    public static volatile boolean hasData;

    /** 读一轮日志尾：null 表示 ADB 取不到；找最后一条带经纬度的报文作为最新定位。 */
    public static void update(String out) {
        long now = android.os.SystemClock.elapsedRealtime();
        lastPollTime = now;
        adbDisconnected = out == null;
        bytesRead = out == null ? 0 : out.length();
        if (out == null) return;
        ChannelRecord found = null;
        for (String line : out.split("\n")) {
            java.util.regex.Matcher m = FIX.matcher(line);
            if (m.find()) found = new ChannelRecord(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), now);
        }
        if (found != null) {
            latest = found;
            lastFixTime = now;
        }
    }

    /** 时长的中文说法：59 秒以内按秒，一小时以内按分，再长按小时。 */
    public static String formatAge(long ms) {
        long s = Math.max(0L, ms / 1000L);
        if (s < 60) return s + " 秒";
        if (s < 3600) return (s / 60) + " 分钟";
        return (s / 3600) + " 小时";
    }

    /** 胎压与定位通道的概况，给 CAR_CONTROL 的日志用。 */
    public static String describe() {
        long now = android.os.SystemClock.elapsedRealtime();
        ChannelRecord r = latest;
        return "tyres=" + tireCount + (lastTireTime == 0L ? " never" : " " + formatAge(now - lastTireTime) + "前")
                + " fix=" + (r == null ? "none" : r.lat + "," + r.lon + " " + formatAge(now - r.updatedAt) + "前")
                + (adbDisconnected ? " adb=down" : "");
    }
}
