/*
 * Holds the launcher's theme state in static fields and turns it into colours. setMode saves the
 * light/dark choice, bumps revision and posts notifyListeners to the main thread. buildPalette
 * reads the saved mode and custom colours into a fresh Palette, and the colour getters read
 * AppColors.current or isDark. Saved settings are read only once appContext is set; without it
 * buildPalette keeps its defaults and isDark falls back to the system configuration.
 */
package app.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import palette.Palette;
import theme.AppColors;

/**
 * 桌面配色：深浅色模式（0=跟随系统 1=浅色 2=深色，存 xp_theme/theme_mode），各页面取色的 getter，
 * 以及模式变化时的版本号与监听。
 */
public final class ThemeColors {
    public static final String PREFS = "xp_theme";

    public static volatile Context appContext;
    /** 卡片主题序号（welrerio_card/xp_card_theme），决定出厂主色。 */
    public static volatile int cardTheme;
    /** 0=跟随系统 1=浅色 2=深色。 */
    public static volatile int themeMode;
    /** 每次主题变化 +1；页面记下自己建时的版本，回到前台时对比。 */
    public static volatile int revision;
    /** 主题变化时在主线程逐个 run。 */
    public static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** 各卡片主题的主色：{浅色, 夜间}。 */
    static final int[][] CARD_ACCENTS = {
        {AppColors.DEFAULT_ACCENT, AppColors.DEFAULT_NIGHT_ACCENT},
        {0xFF7C5CFF, 0xFF9D86FF},
        {0xFF14B8A6, 0xFF2DD4BF},
        {0xFFF97316, 0xFFFB923C},
    };

    private ThemeColors() {}

    public static void addListener(Runnable r) {
        // Null is ignored and duplicates are skipped by equality. The copy-on-write list lets
        // notifyListeners iterate while other code adds listeners.
        if (r != null && !listeners.contains(r)) listeners.add(r);
    }

    /** 切换深浅色模式并保存；版本号 +1，在主线程通知监听者。 */
    public static void setMode(Context ctx, int mode) {
        // The application context is preferred, and the given context is used if that is null.
        // appContext is set only while it is still empty.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (appContext == null) appContext = app;
        themeMode = mode;
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("theme_mode", mode).apply();
        revision++;
        LogUtil.logInfo(new StringBuilder("深浅色模式 → "), mode, "XpTheme");
        // The notification is posted even when setMode runs on the main thread, so listeners run
        // after setMode returns.
        new Handler(Looper.getMainLooper()).post(ThemeColors::notifyListeners);
    }

    static void notifyListeners() {
        // Each listener runs in its own try, so a failure is logged and the remaining listeners
        // still run.
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (Throwable t) {
                LogUtil.logError("主题监听失败: ", t, "XpTheme");
            }
        }
    }

    /** 读设置：模式、自定义色与卡片主题，建一份配色表。 */
    public static Palette buildPalette() {
        Palette p = AppColors.createDefault();
        // floorMod keeps any cardTheme, negative ones included, within the four rows: 5 picks row
        // 1 and -1 picks row 3.
        int[] accents = CARD_ACCENTS[Math.floorMod(cardTheme, CARD_ACCENTS.length)];
        p.accent = accents[0];
        p.nightAccent = accents[1];
        Context ctx = appContext;
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // This also refreshes themeMode from preferences, defaulting to 0 (follow system). The
            // custom colours default to 0, which means none.
            themeMode = sp.getInt("theme_mode", 0);
            p.customAccent = sp.getInt("custom_accent", 0);
            p.customSecondary = sp.getInt("custom_secondary", 0);
        }
        return p;
    }

    /** 当前是否深色：锁定模式按锁定，跟随系统时看系统夜间模式。 */
    public static boolean isDark() {
        int mode = themeMode;
        if (mode == 1) return false;
        if (mode == 2) return true;
        Context ctx = appContext;
        // With no appContext, the configuration of the system resources decides.
        Configuration cfg = ctx != null ? ctx.getResources().getConfiguration() : Resources.getSystem().getConfiguration();
        // Only the night bits of uiMode are compared, so an undefined night mode counts as light.
        return (cfg.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 图标/车图是否按主色重染（xp_theme/tint，默认开）。 */
    public static boolean isTintEnabled() {
        Context ctx = appContext;
        // With no context, tinting counts as on.
        return ctx == null || ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("tint", true);
    }

    /** 两色按 ratio 混合（ratio=0 取 a，1 取 b），alpha 取 a 的。 */
    public static int mix(int a, int b, float ratio) {
        float keep = 1f - ratio;
        // Each channel is a weighted average rounded to the nearest integer. Red 0 and red 255
        // mixed at ratio 0.25 give round(63.75) = 64.
        int r = Math.round(((a >> 16) & 0xff) * keep + ((b >> 16) & 0xff) * ratio);
        int g = Math.round(((a >> 8) & 0xff) * keep + ((b >> 8) & 0xff) * ratio);
        int bl = Math.round((a & 0xff) * keep + (b & 0xff) * ratio);
        // The alpha of a is kept unchanged.
        return (a & 0xff000000) | (r << 16) | (g << 8) | bl;
    }

    /** 配色表的基础主色：夜间用 nightAccent，白天用 accent。 */
    public static int baseColor(boolean dark) {
        Palette p = AppColors.current;
        return dark ? p.nightAccent : p.accent;
    }

    public static int accentColor() {
        return accentColor(isDark());
    }

    /** 有自定义主色用自定义色，否则按模式取基础主色。 */
    public static int accentColor(boolean dark) {
        Palette p = AppColors.current;
        // 0 means no custom accent, in which case the base colour for the given mode applies.
        return p.customAccent != 0 ? p.customAccent : baseColor(dark);
    }

    /** 主色底上的文字：亮底黑字、暗底白字。 */
    public static int onAccent() {
        int c = accentColor();
        // Brightness is weighted 299, 587 and 114 out of 1000. Pure red gives 76 and gets white
        // text; any value above 160 gets the dark text.
        int lum = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
        return lum > 160 ? 0xFF111418 : 0xFFFFFFFF;
    }

    /**
     * This getter and the ones below call isDark on every call, so they follow mode changes
     * without caching.
     */
    public static int textPrimary() { return isDark() ? 0xFFF2F4F7 : 0xFF15181D; }

    public static int textSecondary() { return isDark() ? 0xB3F2F4F7 : 0xB315181D; }

    public static int hintTextColor() { return isDark() ? 0x73F2F4F7 : 0x7315181D; }

    public static int dangerText() { return isDark() ? 0xFFFF6B6B : 0xFFD93025; }

    public static int backgroundColor() { return isDark() ? 0xFF101418 : 0xFFF2F4F7; }

    public static int surfaceColor() { return isDark() ? 0xFF1C2127 : 0xFFFFFFFF; }

    public static int surfaceAltColor() { return isDark() ? 0xFF262C34 : 0xFFE8EBF0; }

    public static int cardColor() { return isDark() ? 0xFF181D23 : 0xFFFFFFFF; }

    public static int buttonBackground() { return isDark() ? 0xFF2A3038 : 0xFFE4E8EE; }

    public static int dialogBackground() { return isDark() ? 0xFF1E232A : 0xFFFAFBFC; }

    public static int inputBackground() { return isDark() ? 0xFF262C34 : 0xFFEEF1F5; }

    public static int strokeColor() { return isDark() ? 0x33FFFFFF : 0x1F000000; }
}
