/*
 * Reads and writes the island settings in one private SharedPreferences file, xp_island, always
 * opened through the application context. Per-screen keys prefix a name from keys with panel_,
 * nav_, lyric_ or ratio_; per-line keys prefix a name from islandKeys with lane_visible_,
 * lane_bold_, lane_anim_ or lane_alpha_. Setters write with apply, so the disk write happens in
 * the background while later reads already see the new value. IslandManager.refresh reads these
 * values back when it redraws.
 */
package island;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 灵动岛设置（xp_island）：总开关 enabled；各屏（中控/副驾/仪表）开关、高度比例、导航与歌词开关；
 * 各行（红绿灯/导航/歌词）显示、粗体、动画、透明度；字号、整体不透明度、条高与边距；show_* 内容开关。
 */
public final class IslandPrefs {
    /** 各屏的键与名字，顺序一一对应。 */
    public static final String[] keys = {"center", "passenger", "cluster"};
    /**
     * labels[i] names the screen at keys[i], so both arrays must keep the same length and order.
     */
    public static final String[] labels = {"中控屏", "副驾屏", "仪表屏"};
    /** 岛上的行。 */
    public static final String[] islandKeys = {"light", "nav", "lyric"};

    private IslandPrefs() {}

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("xp_island", Context.MODE_PRIVATE);
    }

    /**
     * Shared by every boolean setter; apply() commits in the background.
     */
    static void put(Context ctx, String key, boolean v) { getPrefs(ctx).edit().putBoolean(key, v).apply(); }

    public static void setEnabled(Context ctx, boolean on) { put(ctx, "enabled", on); }

    /** 只有中控屏默认开。 */
    public static boolean isEnabledFor(Context ctx, String screen) {
        // The key is "panel_" plus the screen name; with nothing stored, "center" yields true and
        // any other screen yields false.
        return getPrefs(ctx).getBoolean("panel_" + screen, "center".equals(screen));
    }

    public static void setPanelEnabled(Context ctx, String screen, boolean on) { put(ctx, "panel_" + screen, on); }

    public static void setNavEnabled(Context ctx, String screen, boolean on) { put(ctx, "nav_" + screen, on); }

    public static void setLyricEnabled(Context ctx, String screen, boolean on) { put(ctx, "lyric_" + screen, on); }

    /** 岛在该屏占的宽度比例，限制在 0.2–1。 */
    public static void setRatio(Context ctx, String screen, float ratio) {
        // Clamped only on write: 0.05 is stored as 0.2 and 1.5 as 1; getRatio returns the stored
        // value as is, or 0.5 when none is stored.
        getPrefs(ctx).edit().putFloat("ratio_" + screen, Math.max(0.2f, Math.min(1f, ratio))).apply();
    }

    public static float getRatio(Context ctx, String screen) { return getPrefs(ctx).getFloat("ratio_" + screen, 0.5f); }

    /** 字号（sp），限制在 10–40。 */
    public static void setFontSize(Context ctx, int sp) { getPrefs(ctx).edit().putInt("font", Math.max(10, Math.min(40, sp))).apply(); }

    /**
     * Returns 16 when nothing is stored; the 10–40 clamp happens only in setFontSize.
     */
    public static int getFontSize(Context ctx) { return getPrefs(ctx).getInt("font", 16); }

    /** 不透明度百分比，限制在 10–100。 */
    public static void setAlpha(Context ctx, int percent) { getPrefs(ctx).edit().putInt("alpha", Math.max(10, Math.min(100, percent))).apply(); }

    /**
     * Returns 92 when nothing is stored; IslandManager divides this by 100 for the view alpha.
     */
    public static int getAlpha(Context ctx) { return getPrefs(ctx).getInt("alpha", 92); }

    public static void setLaneVisible(Context ctx, String lane, boolean on) { put(ctx, "lane_visible_" + lane, on); }

    public static void setLaneBold(Context ctx, String lane, boolean on) { put(ctx, "lane_bold_" + lane, on); }

    public static void setLaneAnimated(Context ctx, String lane, boolean on) { put(ctx, "lane_anim_" + lane, on); }

    /**
     * Stored exactly as given, with no clamping.
     */
    public static void setLaneAlpha(Context ctx, String lane, float alpha) { getPrefs(ctx).edit().putFloat("lane_alpha_" + lane, alpha).apply(); }

    /**
     * Stored unclamped; IslandManager draws the bar at least 24 dp tall from bar_height × 3.
     */
    public static void setBarHeight(Context ctx, int dp) { getPrefs(ctx).edit().putInt("bar_height", dp).apply(); }

    public static void setBarMargin(Context ctx, int dp) { getPrefs(ctx).edit().putInt("bar_margin", dp).apply(); }
}
