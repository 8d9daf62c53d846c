/*
 * Receives vehicle and mask-control broadcasts and acts on each by its action string. Mask group
 * actions change the stored group, refresh the mask and return. Meter and upload-message actions
 * have their extras written to the log through previewValue. One control action logs four fixed
 * extras. Location broadcasts pass the location and city names to the float window helpers and may
 * trigger a wallpaper refresh. ACTIONS holds a list of action strings.
 */
package app.diag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BaseBundle;
import android.util.Log;

import app.floatwindow.FloatWindowUtils;
import app.labels.DashMask;
import app.launcher.LogUtil;
import weather.WallpaperStore;

/**
 * 车机广播探针：记录仪表/车控广播内容，处理遮罩组切换指令与车机定位广播。
 */
public final class CarBroadcastReceiver extends BroadcastReceiver {

    public static volatile boolean ARMED;

    /** 读 bundle 字段并截断，byte[] 字段优先按两字节长度前缀 + UTF-8 解码。 */
    public static String previewValue(Object v, int maxLen) {
        String s;
        // A byte array is read as a two-byte big-endian length followed by that many UTF-8 bytes:
        // {0x00, 0x03, 'a', 'b', 'c'} gives a declared length of 3, which fits the 3 remaining
        // bytes, so the result is "abc".
        if (v instanceof byte[]) {
            byte[] ba = (byte[]) v;
            String decoded = null;
            if (ba.length > 2) {
                int declaredLen = ((ba[0] & 0xff) << 8) | (ba[1] & 0xff);
                // A zero length, or one larger than the bytes after the prefix, leaves decoded
                // null, so the array is shown only by its size, like "(5B)". Arrays of two bytes
                // or fewer skip decoding in the same way.
                if (declaredLen > 0 && declaredLen <= ba.length - 2) {
                    try { decoded = new String(ba, 2, declaredLen, "UTF-8"); } catch (Throwable ignored) { }
                }
            }
            s = decoded != null ? decoded : "(" + ba.length + "B)";
        } else {
            // Other values, including null, go through String.valueOf, so a null value shows as
            // "null".
            s = String.valueOf(v);
        }
        // Truncation keeps the first maxLen characters and adds an ellipsis, so a 500-character
        // value with maxLen 400 comes back as 401 characters.
        return s.length() > maxLen ? s.substring(0, maxLen) + "…" : s;
    }

    /** 监听的广播 action 清单。 */
    public static final String[] ACTIONS = new String[]{
        "com.autonavi.amapauto.AUTO_WIDGET_UPDATE_WEATHER_INFO",
        "com.autonavi.amapauto.lpmt.AUTO_WIDGET_UPDATE_WEATHER_INFO",
        "com.leapmotor.location.BROADCAST",
        "com.leapmotor.action.METER.CTRL",
        "com.leapmotor.action.VOICE.CTRL",
        "com.leapmotor.carcontrol.uploadmsg",
        "com.leapmotor.carcontrol.uploadmsg.kanzidata",
        "com.leapmotor.carcontrol.uploadmsg.listdata",
        "car.meter.currentmileage.BROADCAST",
        "car.meter.lastcharge.BROADCAST",
        "car.meter.amileage.BROADCAST",
        "car.meter.sevendaydata.BROADCAST",
        "car.meter.energypaint.BROADCAST",
        "car.meter.carinfo.BROADCAST",
        "leapmotor.cantoapp.update",
        "com.welrerio.MASK_GROUP_SET",
    };

    public static void setMaskGroup(Context appCtx, int group) {
        // The group is stored before the refresh is requested. The clamp below bounds only the
        // index used for the log name, so a group of 5 is stored as 5 but logged with
        // groupNames[3].
        DashMask.setMaskGroup(appCtx, group);
        DashMask.refreshMaskOnMain(appCtx);
        LogUtil.logInfo(new StringBuilder("\u5916\u90e8\u6307\u4ee4\u5207\u6362\u906e\u7f69\u8272\u7cfb \u2192 "),
                DashMask.groupNames[Math.max(0, Math.min(group, 3))], "XpProbe");
    }
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // Null intents and null actions are ignored, so every later branch can use action without
        // a null check.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        BaseBundle ex = intent.getExtras();
        // 遮罩组切换：SET 直接指定组下标，NEXT 在 4 组间循环
        if ("com.welrerio.MASK_GROUP_SET".equals(action)) {
            // A missing extras bundle or a missing "group" key selects group 0.
            setMaskGroup(ctx, ex != null ? ex.getInt("group", 0) : 0);
            return;
        }
        if ("com.welrerio.MASK_GROUP_NEXT".equals(action)) {
            // Steps from the current group to the next one and wraps after 3, so group 3 becomes
            // 0.
            setMaskGroup(ctx, (DashMask.getMaskGroup(ctx) + 1) % 4);
            return;
        }
        // 仪表广播：逐个记录 extras 键值
        if (action.startsWith("car.meter.")) {
            Log.i("XpMeterSignal", "=== " + action + " ===");
            if (ex != null) {
                try {
                    // Reading the extras is wrapped so that one bad value stops the dump with a
                    // logged error instead of escaping onReceive. Keys logged before the failure
                    // stay in the log.
                    for (String k : ex.keySet()) {
                        Log.i("XpMeterSignal", "  " + k + " = " + previewValue(ex.get(k), 400));
                    }
                } catch (Throwable ee) {
                    LogUtil.logError("\u89e3\u6790\u5931\u8d25: ", ee, "XpMeterSignal");
                }
            }
        }
        // Unlike the meter branch, all extras here are joined into one log line with each value
        // cut to 120 characters. A parse failure is appended to that same line rather than logged
        // separately.
        if (action.contains("uploadmsg")) {
            StringBuilder sb = new StringBuilder("KANZI_DATA ");
            if (ex != null) {
                try {
                    for (String k : ex.keySet()) {
                        sb.append(k);
                        sb.append('=');
                        sb.append(previewValue(ex.get(k), 120));
                        sb.append(" | ");
                    }
                } catch (Throwable ee) {
                    sb.append("\u89e3\u6790\u5931\u8d25 ");
                    sb.append(ee);
                }
            }
            Log.i("XpKanziData", sb.toString());
        }
        // Only this control action logs its four fixed extras, and a missing key prints as null.
        if ("com.leapmotor.action.METER.CTRL".equals(action) && ex != null) {
            Log.i("XpMeter",
                    "METER.CTRL value=" + ex.get("value") + " keyEventType=" + ex.get("keyEventType")
                    + " playMediaType=" + ex.get("playMediaType") + " steeringWheel="
                    + ex.get("steeringWheel"));
        }
        // 车机定位：注入位置与城市，有有效数据时触发刷新
        if ("com.leapmotor.location.BROADCAST".equals(action) && ex != null) {
            try {
                Object raw = ex.get("location");
                // A location extra that is absent or not a Location is passed on as null, so city
                // and town can still be delivered on their own.
                Location location = raw instanceof Location ? (Location) raw : null;
                String city = ex.getString("cityName");
                String town = ex.getString("townName");
                // The in-memory update and the saved copy both receive the same three values,
                // including any nulls.
                FloatWindowUtils.updateCarLocation(location, city, town);
                FloatWindowUtils.saveCarLocation(ctx, location, city, town);
                if (location != null) {
                    Log.i("XpProbe",
                            "\u6536\u5230\u8f66\u673a\u5b9a\u4f4d " + location.getLatitude() + ","
                            + location.getLongitude() + " acc=" + location.getAccuracy() + " \u57ce\u5e02: "
                            + city + " / " + town);
                } else {
                    Log.i("XpProbe",
                            "\u6536\u5230\u8f66\u673a\u5b9a\u4f4d\uff08\u65e0 location \u5bf9\u8c61\uff09\u57ce\u5e02: "
                            + city + " / " + town);
                }
                // The refresh is requested only when there is a location or a non-empty city. A
                // broadcast carrying only a town, or nothing at all, still updates the stored
                // values but triggers no refresh.
                if (location != null || city != null && city.length() > 0) {
                    WallpaperStore.requestRefresh("\u8f66\u673a\u5e7f\u64ad");
                }
            } catch (Throwable ee) {
                LogUtil.logError("\u4f4d\u7f6e\u6ce8\u5165\u5931\u8d25: ", ee, "XpProbe");
            }
        }
    }
}
