/*
 * Shows one overlay TextView at the top centre of the screen that cannot take focus or touches,
 * and rebuilds its text and look from the xp_island preferences each time refresh runs. start
 * creates the single shared instance with the application context and then calls refresh; attach
 * calls start only when the master switch is on. refresh always does its work on the main thread.
 * It removes the overlay when the master switch or the center-screen switch is off; otherwise it
 * adds the overlay the first time and updates its layout after that. The text is, in order of
 * priority, subtitle, then the latest navigation data, then the first pushed lyric line or the
 * desktop lyric label.
 */
package island;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;

import app.navi.NaviSync;
import com.welrerio.launcher.lyrics.DesktopLyricView;
import com.welrerio.launcher.navigation.NavigationCardView;
import common.NavigationData;

/**
 * 灵动岛：中控屏顶部的一条悬浮窗，显示当前内容（subtitle，或导航引导，或歌词：送来的 lines 第一行、桌面歌词的当前行），
 * 导航与歌词各自只在 show_nav / show_lyric 开着时显示。
 * 设置改了调 refresh()；总开关关掉或中控屏没开时收起。
 */
public final class IslandManager {
    static final String TAG = "XpIsland";

    /**
     * Assigned in start under the class lock; volatile so that other threads see the published
     * instance.
     */
    public static volatile IslandManager instance;

    public final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** 每次换内容 +1，旧的查询结果按它丢弃。 */
    public volatile int sessionId;
    /**
     * When non-empty, refresh shows this ahead of navigation and lyrics.
     */
    public String subtitle = "";
    public int iconRes;
    /**
     * Only element 0 is shown; when the list is null or empty, refresh falls back to
     * DesktopLyricView.centerLabel.
     */
    public ArrayList<String> lines = new ArrayList<>();
    /**
     * Null while no overlay is attached; refresh uses this to choose between addView and
     * updateViewLayout.
     */
    TextView view;

    IslandManager(Context context) {
        this.context = context;
    }

    /** 桌面创建时挂上：开关开着才启动。 */
    public static void attach(Activity a) {
        if (IslandPrefs.getPrefs(a).getBoolean("enabled", true)) start(a);
    }

    public static synchronized void start(Context c) {
        // Keeps the application context, so the overlay never holds the Activity passed to attach.
        if (instance == null) instance = new IslandManager(c.getApplicationContext());
        instance.refresh();
    }

    /** 在主线程按当前设置与内容重画（或收起）。 */
    public void refresh() {
        // Calls from other threads re-post to the main-thread handler, because the view and
        // WindowManager calls below must run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::refresh);
            return;
        }
        SharedPreferences sp = IslandPrefs.getPrefs(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Either switch being off collapses the island; removal errors are swallowed and view is
        // cleared, so a later refresh adds the overlay again.
        if (!sp.getBoolean("enabled", true) || !IslandPrefs.isEnabledFor(context, "center")) {
            if (view != null) {
                try { wm.removeView(view); } catch (Throwable ignored) {}
                view = null;
            }
            return;
        }
        float d = context.getResources().getDisplayMetrics().density;
        boolean added = view != null;
        // These properties are set only when the view is created; everything after this block is
        // reapplied on every refresh, so changed settings take effect.
        if (!added) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(0xFFFFFFFF);
            view.setSingleLine(true);
            view.setPadding(Math.round(18 * d), 0, Math.round(18 * d), 0);
        }
        // 各类内容只在它的开关开着时显示：导航中先显示导航，再是歌词（送来的行或桌面歌词的当前行）
        NavigationData nav = NaviSync.instance.latest;
        String lyric = lines != null && !lines.isEmpty() ? lines.get(0) : DesktopLyricView.centerLabel;
        // Example: subtitle empty, show_nav on, nav distance 300 and a non-empty road name give
        // "300 米 <turn text> <road>"; with no road name and show_lyric off, the text is empty.
        String text = subtitle != null && subtitle.length() > 0 ? subtitle
                : sp.getBoolean("show_nav", true) && nav != null && nav.roadName.length() > 0 ? nav.distance + " 米 " + NavigationCardView.turnText(nav.turnType) + " " + nav.roadName
                : sp.getBoolean("show_lyric", true) ? lyric : "";
        view.setText(text);
        view.setTextSize(IslandPrefs.getFontSize(context));
        // Boldness follows the lyric line's lane_bold_lyric setting, whatever content is shown.
        view.setTypeface(null, sp.getBoolean("lane_bold_lyric", true) ? Typeface.BOLD : Typeface.NORMAL);
        view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        bg.setCornerRadius(24 * d);
        view.setBackground(bg);
        // The stored percentage becomes a 0–1 alpha, e.g. 92 gives 0.92.
        view.setAlpha(IslandPrefs.getAlpha(context) / 100f);
        // Width is screen width times the center ratio, e.g. 1920 × 0.5 = 960 px; height is
        // max(24, bar_height × 3) dp, so the default 16 gives 48 dp and 5 gives 24 dp.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                Math.round(context.getResources().getDisplayMetrics().widthPixels * IslandPrefs.getRatio(context, "center")),
                Math.round(Math.max(24, sp.getInt("bar_height", 16) * 3) * d),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Top offset is bar_margin / 8 in dp, so the default 92 gives 11.5 dp before density
        // scaling and rounding.
        lp.y = Math.round(sp.getInt("bar_margin", 92) / 8f * d);
        try {
            if (added) wm.updateViewLayout(view, lp);
            else wm.addView(view, lp);
        } catch (Throwable t) {
            // On failure view is reset to null, so the next refresh tries addView again instead of
            // updating a view that was never attached.
            Log.w(TAG, "灵动岛悬浮窗失败（悬浮窗权限？）: " + t);
            view = null;
        }
    }
}
