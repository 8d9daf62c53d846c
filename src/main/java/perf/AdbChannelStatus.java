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
            "seat", "navigation", "quick_apps", "perf"};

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
}
