/*
 * Shared page helpers: theming a window and recoloring inflated content to the current theme,
 * drawing card-style row backgrounds, averaging pointer positions, building launch intents and
 * locating the export directory. Colors are read from ThemeColors at call time, so
 * applyWindowTheme and tintContent must run again after the theme changes. tintContent finds views
 * to recolor by exact color matches against the layout's dark palette and the last day/night
 * palette. It finds row views by the ROW_TAG that markRow sets.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

/** 页面公用：窗口与内容按当前主题着色、多指手势状态、拉起应用的 Intent、导出目录。 */
public final class IntentHelper {
    /** 多指横滑的状态，所有 ThemedActivity 共用一份。 */
    public static final GestureState gesture = new GestureState();

    /** markRow 打在行视图上的标记。 */
    static final String ROW_TAG = "xp_row";

    /** 布局里写死的深色页配色，浅色模式下要换掉。 */
    static final int XML_TEXT1 = 0xFFFFFFFF, XML_TEXT2 = 0xB3FFFFFF, XML_PAGE_BG = 0xFF101418;
    /** 上次染上的浅色/深色配色（ThemeColors 的 textPrimary/textSecondary/backgroundColor），换模式时再换。 */
    static final int DAY_TEXT1 = 0xFF15181D, DAY_TEXT2 = 0xB315181D, NIGHT_TEXT1 = 0xFFF2F4F7, NIGHT_TEXT2 = 0xB3F2F4F7, DAY_PAGE_BG = 0xFFF2F4F7;

    private IntentHelper() {}

    /** 窗口底色、状态栏与导航栏按当前主题。 */
    public static void applyWindowTheme(Activity a) {
        Window w = a.getWindow();
        int bg = ThemeColors.backgroundColor();
        w.setBackgroundDrawable(new ColorDrawable(bg));
        w.setStatusBarColor(bg);
        w.setNavigationBarColor(bg);
        // Read-modify-write keeps the other system UI flags already set on the decor view.
        int flags = w.getDecorView().getSystemUiVisibility();
        // The dark theme clears both light-bar flags so the bar icons draw light. The light theme
        // sets them so the icons draw dark on the light background.
        if (ThemeColors.isDark()) flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(flags);
        // 原地换主题的页面（refreshTheme 前后各调一次）内容也跟着换色
        tintContent(a, a.findViewById(android.R.id.content));
    }

    /**
     * 把布局里写死的深色页文字色/底色（以及上次按另一模式染上的）换成当前主题的颜色，markRow 过的行重画行底；
     * 代码里另设的其他颜色不动。
     */
    public static void tintContent(Activity a, View v) {
        // Returning on null makes it harmless when findViewById finds no content view.
        if (v == null) return;
        if (ROW_TAG.equals(v.getTag())) {
            v.setBackground(rowBackground(v.getContext()));
        } else {
            Drawable bg = v.getBackground();
            // Only a plain ColorDrawable whose color exactly equals one of the two page
            // backgrounds is replaced. Gradients, images and any other color keep their
            // background.
            if (bg instanceof ColorDrawable && (((ColorDrawable) bg).getColor() == XML_PAGE_BG || ((ColorDrawable) bg).getColor() == DAY_PAGE_BG)) {
                v.setBackgroundColor(ThemeColors.backgroundColor());
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            int c = t.getCurrentTextColor();
            // Requires an exact match. A color that differs by alpha or by one channel is left
            // alone. For example, 0xFFFFFFFF from the layout becomes textPrimary, and 0xB3FFFFFF
            // becomes textSecondary.
            if (c == XML_TEXT1 || c == DAY_TEXT1 || c == NIGHT_TEXT1) t.setTextColor(ThemeColors.textPrimary());
            else if (c == XML_TEXT2 || c == DAY_TEXT2 || c == NIGHT_TEXT2) t.setTextColor(ThemeColors.textSecondary());
            int h = t.getCurrentHintTextColor();
            if (h == XML_TEXT2 || h == DAY_TEXT2 || h == NIGHT_TEXT2) t.setHintTextColor(ThemeColors.textSecondary());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recurses into every child, so each call walks the whole subtree.
            for (int i = 0; i < g.getChildCount(); i++) tintContent(a, g.getChildAt(i));
        }
    }

    /** 设置行：圆角卡片底 + 描边，并打标记让换主题时重画。 */
    public static void markRow(View row) {
        row.setTag(ROW_TAG);
        row.setBackground(rowBackground(row.getContext()));
    }

    static Drawable rowBackground(Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        // The radius is 14 dp; at density 2.0 this is 28 px.
        g.setCornerRadius(14 * d);
        g.setColor(ColorStateList.valueOf(ThemeColors.cardColor()));
        // The stroke width is the density rounded, with a minimum of 1 px: density 1.5 gives 2 px
        // and 0.75 gives 1 px.
        g.setStroke(Math.max(1, Math.round(d)), ThemeColors.strokeColor());
        return g;
    }

    /** 所有手指的 x（或 y）平均值。 */
    public static float centroid(MotionEvent ev, boolean x) {
        int n = ev.getPointerCount();
        float sum = 0;
        for (int i = 0; i < n; i++) sum += x ? ev.getX(i) : ev.getY(i);
        // Zero pointers returns 0 instead of dividing by zero. With fingers at x 100 and 300, the
        // result is 200.
        return n > 0 ? sum / n : 0;
    }

    /** 应用的启动 Intent（新任务）；没装或没有启动页返回 null。 */
    public static Intent getLaunchIntent(Context ctx, String pkg) {
        if (ctx == null || pkg == null || pkg.length() == 0) return null;
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        // NEW_TASK lets callers start the intent from a non-activity context.
        if (i != null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** 导出文件用的公共 Download 目录。 */
    public static File exportDir(Context ctx) {
        // ctx is not consulted; every caller gets the same directory, and it is not created here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
