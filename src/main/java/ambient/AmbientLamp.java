/*
 * Controls the car's ambient lamp through two Global settings and one broadcast. strCar1800 holds
 * on/off, written as 1 for on and 2 for off here, and strCar8867 holds the color value. The
 * broadcast with action com.leapmotor.carcontrol.setlamp carries type 1 and value 1 or 0. User
 * intent is kept in the xp_ambient preferences (user_off, manual_on, manual_color), and the on
 * state is mirrored into CarSettingsBus under ambient_on. Alias and name tables turn spoken or
 * typed words into one of seven color values.
 */
package ambient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import app.launcher.LogUtil;

import adb.provider.CarSettingsBus;

public abstract class AmbientLamp {

    /**
     * colorIndices and colorNames are parallel by position: colorIndices[i] is the value written
     * to strCar8867 for colorNames[i]. For example, position 6 gives 16, the value AmbientSync
     * applies when nothing is playing. colorValues lines up with them by position but is not read
     * in this class.
     */
    public static final int[] colorIndices = { 0, 1, 3, 7, 10, 14, 16 };
    public static final String[] colorNames = { "红色", "橙色", "黄色", "绿色", "蓝色", "青色", "紫色" };
    public static final int[] colorValues = { -45747, -24765, -9923, -13710223, -11549705, -14296624, -8626945 };

    // Spoken or typed color alias -> canonical entry of colorNames
    public static final String[][] colorAliases;
    /**
     * When turning on, the color is repaired first: a missing, blank or "16" strCar8867 becomes
     * "3" before strCar1800 is set to 1. Settings failures are swallowed. Only a failed broadcast
     * returns false, and then preferences and the bus are left untouched even though the settings
     * may already be written. On success manual_on follows the on argument, and turning off also
     * resets manual_color to -1.
     */
    public static boolean setLamp(Context context, boolean on) {
        if (on) {
            try {
                String c = Settings.Global.getString(
                        context.getContentResolver(), "strCar8867");
                if (c == null || c.trim().length() == 0 || "16".equals(c.trim()))
                    Settings.Global.putString(
                            context.getContentResolver(), "strCar8867", "3");
            } catch (Throwable ignored) {
            }
            try {
                Settings.Global.putInt(
                        context.getContentResolver(), "strCar1800", 1);
            } catch (Throwable ignored) {
            }
        } else {
            try {
                Settings.Global.putInt(
                        context.getContentResolver(), "strCar1800", 2);
            } catch (Throwable ignored) {
            }
        }
        try {
            Intent setLamp = new Intent("com.leapmotor.carcontrol.setlamp");
            setLamp.putExtra("type", 1);
            setLamp.putExtra("value", on ? 1 : 0);
            context.sendBroadcast(setLamp);
        } catch (Throwable e) {
            LogUtil.logError("setlamp 广播失败: ", e, "XpAmbient");
            return false;
        }
        saveManualOn(context, on);
        if (!on) {
            saveManualColor(context, -1);
        }
        // register runs before instance is used, the same order isAmbientOn and setManualColor
        // keep.
        CarSettingsBus.register(context);
        CarSettingsBus.instance.set("ambient_on", on);
        return true;
    }

    /**
     * Substring match over the 16 aliases in table order, returning the canonical name of the
     * first alias contained in arg, or null if none is. Full names come before single characters,
     * so "调成绿色" hits "绿色" at entry 3 before "绿" at entry 12; both give the same name.
     */
    public static String resolveColorName(String arg) {
        String[][] aliasesList = colorAliases;
        for (int i = 0; i < 16; i++) {
            String[] aliases = aliasesList[i];
            if (arg.contains(aliases[0])) {
                return aliases[1];
            }
        }
        return null;
    }

    /**
     * A null context reads only the bus value. Otherwise user_off wins and yields false. Next,
     * strCar1800 read as a string decides, and only "1" counts as on. If the string read throws,
     * an int read is tried. If the setting is absent, or both reads fail, the bus value ambient_on
     * is used.
     */
    public static boolean isAmbientOn(Context ctx) {
        if (ctx == null) {
            return CarSettingsBus.instance.getBoolean("ambient_on", false);
        }
        boolean userOff = false;
        try {
            userOff = getPrefs(ctx).getBoolean("user_off", false);
        } catch (Throwable ignored) {}
        if (userOff) return false;
        CarSettingsBus.register(ctx);
        try {
            String v = Settings.Global.getString(ctx.getContentResolver(), "strCar1800");
            if (v != null) return "1".equals(v.trim());
        } catch (Throwable ignored) {
            try {
                return Settings.Global.getInt(ctx.getContentResolver(), "strCar1800", 0) == 1;
            } catch (Throwable ignored2) {}
        }
        return CarSettingsBus.instance.getBoolean("ambient_on", false);
    }

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE);
    }

    /**
     * Exact-match lookup: arg must equal an alias key. For example "天蓝" gives "蓝色", which is
     * colorNames position 4, so colorIndices gives 10. An unknown or null arg returns false with
     * nothing written. Settings are written before preferences, so a settings failure leaves
     * preferences unchanged. A broadcast failure, however, returns false after user_off was
     * cleared and manual_on and manual_color were saved.
     */
    public static boolean setManualColor(Context context, String arg) {
        if (context == null) {
            return false;
        }
        int colorIndex = -1;
        int nameIndex = -1;
        // Only the first alias that matches exactly is considered
        String[][] aliasesList = colorAliases;
        for (int i = 0; i < 16; i++) {
            String[] aliases = aliasesList[i];
            if (aliases[0].equals(arg)) {
                String aliasName = aliases[1];
                // Maps the canonical name to its position in colorNames; 7 is that table's length.
                for (int j = 0; j < 7; j++) {
                    if (colorNames[j].equals(aliasName)) {
                        nameIndex = j;
                        break;
                    }
                }
                break;
            }
        }
        if (nameIndex >= 0) {
            colorIndex = colorIndices[nameIndex];
        }
        if (colorIndex < 0) {
            return false;
        }

        try {
            Settings.Global.putInt(context.getContentResolver(), "strCar8867", colorIndex);
            Settings.Global.putInt(context.getContentResolver(), "strCar1800", 1);
        } catch (Throwable ex) {
            LogUtil.logWithPrefix(ex, new StringBuilder("写氛围灯颜色失败: "), "XpAmbient");
            return false;
        }

        saveUserOff(context, false);
        saveManualOn(context, true);
        saveManualColor(context, colorIndex);

        try {
            Intent setLamp = new Intent("com.leapmotor.carcontrol.setlamp");
            setLamp.putExtra("type", 1);
            setLamp.putExtra("value", 1);
            context.sendBroadcast(setLamp);
        } catch (Throwable ex) {
            LogUtil.logError("setlamp 广播失败: ", ex, "XpAmbient");
            return false;
        }

        CarSettingsBus.register(context);
        CarSettingsBus.instance.set("ambient_on", Boolean.TRUE);
        Log.i("XpAmbient", "氛围灯手动颜色=" + arg + "(" + colorIndex + ")");
        return true;
    }

    /**
     * -1 means no manual color. AmbientSync.applyColorIdx yields to the manual color only when
     * this is >= 0 and manual_on is true.
     */
    public static void saveManualColor(Context ctx, int idx) {
        try {
            ctx.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE)
               .edit().putInt("manual_color", idx).apply();
        } catch (Throwable ignored) {}
    }

    public static void saveManualOn(Context ctx, boolean on) {
        try {
            ctx.getSharedPreferences("xp_ambient", Context.MODE_PRIVATE)
               .edit().putBoolean("manual_on", on).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Stores user_off as the inverse of on before switching. Turning off here therefore also makes
     * AmbientSync.tick keep re-forcing the lamp off.
     */
    public static boolean applyUserSwitch(Context ctx, boolean on) {
        if (ctx == null) return false;
        saveUserOff(ctx, !on);
        return setLamp(ctx, on);
    }

    /**
     * Hands the lamp back to the car ("交回车机自动") when override is false: user_off, manual_on and
     * the manual color are cleared in one commit. Returns whether the commit succeeded.
     */
    public static boolean setOverride(Context ctx, boolean override) {
        // commit is synchronous and, unlike the other writers here, is not wrapped in try, so any
        // exception from getting or committing the preferences reaches the caller. With override
        // true, manual_on is set but manual_color is still -1, which applyColorIdx treats as no
        // manual color.
        return getPrefs(ctx).edit().putBoolean("user_off", false).putBoolean("manual_on", override)
                .putInt("manual_color", -1).commit();
    }

    /**
     * user_off true makes isAmbientOn report false and AmbientSync.tick hold the lamp off. apply
     * writes asynchronously and errors are swallowed.
     */
    public static void saveUserOff(Context ctx, boolean off) {
        try {
            getPrefs(ctx).edit().putBoolean("user_off", off).apply();
        } catch (Throwable ignored) {}
    }

    static {
        // Builds 16 {alias, canonical name} pairs. The lookup loops use the literal 16, so extra
        // entries would be ignored and a shorter table would throw. Two-character names precede
        // their one-character forms.
        String[][] strArr = new String[16][];
        strArr[0] = new String[]{"红色", "红色"};
        String[] strArr2 = new String[2];
        strArr2[0] = "橙色";
        strArr2[1] = "橙色";
        strArr[1] = strArr2;
        String[] strArr3 = new String[2];
        strArr3[0] = "黄色";
        strArr3[1] = "黄色";
        strArr[2] = strArr3;
        String[] strArr4 = new String[2];
        strArr4[0] = "绿色";
        strArr4[1] = "绿色";
        strArr[3] = strArr4;
        // Entries 4 to 6 all resolve to 蓝色, so several aliases share one color value.
        String[] strArr5 = new String[2];
        strArr5[0] = "天蓝";
        strArr5[1] = "蓝色";
        strArr[4] = strArr5;
        String[] strArr6 = new String[2];
        strArr6[0] = "湖蓝";
        strArr6[1] = "蓝色";
        strArr[5] = strArr6;
        String[] strArr7 = new String[2];
        strArr7[0] = "蓝色";
        strArr7[1] = "蓝色";
        strArr[6] = strArr7;
        String[] strArr8 = new String[2];
        strArr8[0] = "青色";
        strArr8[1] = "青色";
        strArr[7] = strArr8;
        String[] strArr9 = new String[2];
        strArr9[0] = "紫色";
        strArr9[1] = "紫色";
        strArr[8] = strArr9;
        String[] strArr10 = new String[2];
        strArr10[0] = "红";
        strArr10[1] = "红色";
        strArr[9] = strArr10;
        String[] strArr11 = new String[2];
        strArr11[0] = "橙";
        strArr11[1] = "橙色";
        strArr[10] = strArr11;
        String[] strArr12 = new String[2];
        strArr12[0] = "黄";
        strArr12[1] = "黄色";
        strArr[11] = strArr12;
        String[] strArr13 = new String[2];
        strArr13[0] = "绿";
        strArr13[1] = "绿色";
        strArr[12] = strArr13;
        String[] strArr14 = new String[2];
        strArr14[0] = "蓝";
        strArr14[1] = "蓝色";
        strArr[13] = strArr14;
        String[] strArr15 = new String[2];
        strArr15[0] = "青";
        strArr15[1] = "青色";
        strArr[14] = strArr15;
        String[] strArr16 = new String[2];
        strArr16[0] = "紫";
        strArr16[1] = "紫色";
        strArr[15] = strArr16;
        colorAliases = strArr;
    }
}
