/*
 * Defines the car-space automation rules and stores their switches in the xp_space_prefs
 * preferences. The rule table is a fixed list of five rules; getRules hands out copies of it,
 * which Camera360 scans when settings change, gears change or the boot rules run. isEnabled reads
 * the master switch and isApplied a per-rule switch named "rule_" plus the rule key, and set
 * writes that per-rule switch. getDoorVoice resolves the sound played for an opening door.
 */
package app.toast;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * XP 空间的一条自动化规则，以及规则表、总开关和各规则开关（都存在 xp_space_prefs）。
 * type：1 写 Settings.Global 键；5 车门事件（whenOpen 区分开/关）；7 360 环视设置；10 挡位语音。
 * mode：2 打开开关时执行一次；3 打开后常驻（设置被改回、桌面刷新时重新执行）；0 只由事件触发。
 */
public final class CarCheck {
    public static final String PREFS = "xp_space_prefs";
    /**
     * Bare voice file names are appended directly to this path, which is why it ends with '/'.
     */
    public static final String VOICE_DIR = "/sdcard/welrerio/voice/";
    /** 门位 0..5 的名字和提示音文件名前缀（开门 _open、关门 _close）。 */
    public static final String[] DOOR_NAMES = {"主驾门", "副驾门", "左后门", "右后门", "前舱盖", "后备箱"};
    /**
     * Indexed by door number 0..5 in the same order as DOOR_NAMES; for example door 4 gives
     * "hood_open.mp3" or "hood_close.mp3".
     */
    public static final String[] VOICE_NAMES = {"door", "door_passenger", "door_rear_left", "door_rear_right", "hood", "trunk"};

    /** 开启前要二次确认的行车安全项。 */
    private static final List<String> SAFETY_KEYS = Arrays.asList("enable_any_speed_360", "video_while_driving");

    /**
     * Unmodifiable, so the five rules can only be changed here in the source.
     */
    private static final List<CarCheck> RULES = Collections.unmodifiableList(Arrays.asList(
            new CarCheck("video_while_driving", "行车中可看视频", "保持 C11_VIDEO_ENABLE=1，被车机改回时立即恢复",
                    "行车与安全", 1, 3, false, "C11_VIDEO_ENABLE", "1"),
            new CarCheck("enable_any_speed_360", "任意车速可开 360", "保持 camera_overspeed=0，解除 30 km/h 以上不能开 360 的限制",
                    "行车与安全", 7, 3, false, "camera_overspeed", "0"),
            new CarCheck("door_open_voice", "开门语音", "车门打开时播放该门位的语音文件",
                    "车门", 5, 0, true, null, null),
            new CarCheck("door_close_sound", "关门音效", "车门关上时播放 <门位>close 音效",
                    "车门", 5, 0, false, null, null),
            new CarCheck("gear_voice", "挡位语音", "挂 D / R / N 时播放 d_gear / r_gear / n_gear",
                    "挡位", 10, 0, false, "gear_level", null)));

    public final String key;
    public final String title;
    public final String subtitle;
    public final String group;
    public final int type;
    public final int mode;
    public final boolean whenOpen;
    /** type 1 / 7 写入的 Settings.Global 键和值；type 10 读取的挡位键。 */
    public final String setting;
    public final String value;

    public CarCheck(String key, String title, String subtitle, String group, int type, int mode,
                    boolean whenOpen, String setting, String value) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.group = group;
        this.type = type;
        this.mode = mode;
        this.whenOpen = whenOpen;
        this.setting = setting;
        this.value = value;
    }

    public static List<CarCheck> getRules() {
        // Each call returns a new list holding the same CarCheck objects, so callers can reorder
        // or trim their copy without affecting RULES.
        return new ArrayList<>(RULES);
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** XP 空间总开关，默认开。 */
    public static boolean isEnabled(Context ctx) {
        // A null context counts as off; a missing preference counts as on.
        return ctx != null && prefs(ctx).getBoolean("xp_space_enabled", true);
    }

    /** 规则开关，默认关。 */
    public static boolean isApplied(Context ctx, CarCheck rule) {
        // The preference name is "rule_" plus the key, for example "rule_gear_voice"; a missing
        // preference counts as off.
        return ctx != null && rule != null && prefs(ctx).getBoolean("rule_" + rule.key, false);
    }

    public static void set(Context ctx, String key, boolean on) {
        // apply writes to disk later, but isApplied on the same preferences already sees the new
        // value.
        prefs(ctx).edit().putBoolean("rule_" + key, on).apply();
    }

    public static boolean isSafetyItem(String key) {
        return SAFETY_KEYS.contains(key);
    }

    /**
     * 门位的开门语音：没指定时为默认文件名 <门位>_open.mp3，"off" 为该门不响，其余为文件路径。
     */
    public static String getDoorVoice(Context ctx, int door) {
        String v = prefs(ctx).getString("door_voice_" + door, "");
        // Door 4 with no stored preference gives "hood_open.mp3". A door outside 0..5 throws
        // ArrayIndexOutOfBoundsException, so callers check the range first, as Camera360.applyRule
        // does.
        return v == null || v.isEmpty() ? VOICE_NAMES[door] + "_open.mp3" : v;
    }
}
