/*
 * Builds and removes the split-screen floating controls as WindowManager overlays, keeping all
 * state in static fields. restoreMenu attaches the corner button once a split is active and
 * overlays are allowed. refreshLayout moves that button when the dock edge changes, or creates it
 * while the split is active. dismissSlot replaces any open menu or picker with a full-screen app
 * picker, and a background thread fills its grid. Every overlay call goes through
 * getWindowManager, which needs context, so entry points call syncState first and return if
 * context is still null.
 */
package app.split;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 分屏操作件：左下角圆钮（点开菜单）、菜单、换应用面板，都是主屏上的悬浮窗。
 * 只在主线程里动；后台线程经 handler 投递过来。
 */
public abstract class SplitController {
    static final String TAG = "XpSplitChrome";

    public static final Handler handler = new Handler(Looper.getMainLooper());
    // 画操作件用的 context；收掉分屏时清空，syncState 从 appContext 取回
    public static Context context;
    public static Context appContext;
    // 分屏窗在前台、操作件该挂着（监视线程维护）
    public static volatile boolean active;
    // 没有分屏操作件在用（收掉分屏时置 true，挂上圆钮时置 false）
    public static volatile boolean idle = true;
    // 圆钮挂上过一次（本次会话的操作件已就位）
    public static boolean attached;
    public static boolean menuShowing;
    /**
     * Each field holds its attached overlay or null; an overlay is retired by removeView followed
     * by nulling the field.
     */
    public static View menuView, pickerView, barView, leftView, rightView, dividerView, titleView, scrimView;
    public static WindowManager.LayoutParams barParams;
    /**
     * Y of the dock edge the button sits above; 0 or less means the full screen height is used.
     */
    public static int dockTop;
    /**
     * The window slot the currently open picker is for; -1 until dismissSlot sets it.
     */
    public static int pendingSlot = -1;
    // 分屏窗底边（底栏分隔线 Y），SplitStarter 给
    public static int slot = -1;
    public static int[][] bounds = new int[0][];

    public static int dp(Context c, float v) {
        // Rounds to whole pixels; for example, 12dp at density 1.5 gives 18.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static void syncState() {
        // Only fills a missing context, preferring appContext and falling back to PlateState's.
        if (context == null) context = appContext != null ? appContext : PlateState.appContext;
    }

    public static String slotLabel(int i) {
        // Slots run from 0 to 2, and any other index gets an empty label. In range, the saved
        // label wins, then the package name, then 空 when both are empty.
        if (i < 0 || i >= 3) return "";
        String label = SplitManager.labels[i];
        if (label != null && label.length() > 0) return label;
        String pkg = SplitManager.packages[i];
        return pkg != null && pkg.length() > 0 ? pkg : "空";
    }

    public static View createMenuItem(String text, Runnable action) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(18);
        row.setTextColor(0xfff2f5f8);
        int pad = dp(context, 12f);
        row.setPadding(pad, pad, pad * 2, pad);
        // The menu is removed before the action runs, so the action starts with the menu already
        // gone.
        row.setOnClickListener(v -> {
            hideMenu();
            action.run();
        });
        return row;
    }

    // 摘掉一个悬浮窗，没挂着或已摘掉都不报错
    public static void removeView(View v) {
        if (v == null) return;
        try {
            // A view with no parent is not attached. removeViewImmediate detaches it
            // synchronously, and any failure is swallowed.
            if (v.getParent() != null) getWindowManager().removeViewImmediate(v);
        } catch (Throwable ignored) {
        }
    }

    public static void hideMenu() {
        removeView(menuView);
        menuView = null;
        menuShowing = false;
    }

    public static boolean canShowMenu() {
        syncState();
        // Needs a context and an active split that is not closing, plus overlay permission; an
        // exception while checking the permission counts as no.
        if (context == null || !SplitManager.splitActive || SplitManager.closing) return false;
        try {
            return Settings.canDrawOverlays(context);
        } catch (Throwable t) {
            return false;
        }
    }

    public static int getScreenHeight() {
        return SplitManager.getScreenHeight(context);
    }

    public static WindowManager getWindowManager() {
        // Throws if context is null, which is why callers check it first.
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    static int overlayType() {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for such windows; earlier versions
        // use TYPE_PHONE.
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    // 挂上左下角圆钮（两窗两格、三窗三格），它就是左侧操作件
    public static void restoreMenu() {
        if (!canShowMenu()) return;
        // If the button is already attached nothing happens, so repeated calls add at most one
        // button.
        if (barView != null && barView.getParent() != null) return;
        try {
            PageIndicatorView button = new PageIndicatorView(context);
            button.setOnTouchListener(new SplitTouchHandler(1));
            int size = dp(context, 64f);
            // The window is not focusable, so key input keeps going to the app windows underneath.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // With TOP|START gravity, lp.x and lp.y are pixel offsets from the top-left corner.
            lp.gravity = Gravity.TOP | Gravity.START;
            placeButton(lp);
            getWindowManager().addView(button, lp);
            barView = button;
            leftView = button;
            barParams = lp;
            // These flags change only after addView succeeds; on failure they keep their old
            // values and the error is only logged.
            attached = true;
            idle = false;
        } catch (Throwable t) {
            Log.w(TAG, "圆钮挂悬浮窗失败: " + t);
        }
    }

    // 圆钮贴在分屏窗底边之上，左边留 6dp
    static void placeButton(WindowManager.LayoutParams lp) {
        int bottom = dockTop > 0 ? dockTop : getScreenHeight();
        lp.x = dp(context, 6f);
        // For example, dockTop 700 and a 96px button put y at 604; y is clamped to 0 when the
        // button is taller than the space above the edge.
        lp.y = Math.max(0, bottom - lp.height);
    }

    // 按新的窗位刷新操作件：底边变了挪圆钮，窗数变了重画格数
    public static void refreshLayout() {
        syncState();
        if (context == null) return;
        // A slot value from SplitStarter takes priority; otherwise SplitManager works out the
        // edge.
        dockTop = slot > 0 ? slot : SplitManager.getDockTop(context);
        if (barView == null || barParams == null) {
            // With no button yet, one is created only while the split window is active.
            if (active) restoreMenu();
            return;
        }
        try {
            placeButton(barParams);
            getWindowManager().updateViewLayout(barView, barParams);
        } catch (Throwable ignored) {
        }
        barView.invalidate();
    }

    /** 打开某个窗位（0 左、1 右、2 第三窗）的换应用面板；应用列表在后台读。 */
    public static void dismissSlot(int target) {
        syncState();
        if (context == null) return;
        // The open menu and any earlier picker are removed first, so at most one picker is shown.
        hideMenu();
        removeView(pickerView);
        pickerView = null;
        pendingSlot = target;
        try {
            FrameLayout overlay = new FrameLayout(context);
            overlay.setBackgroundColor(0x99000000);
            // 点面板外收起
            overlay.setOnTouchListener(new SplitTouchHandler(0));

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xf01b2433);
            bg.setCornerRadius(dp(context, 18f));
            card.setBackground(bg);
            int pad = dp(context, 18f);
            card.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(context);
            // Any target other than 0 or 1 is labelled as the third window.
            String role = target == 0 ? "左窗" : target == 1 ? "右窗" : "第三窗";
            title.setText("给" + role + "选应用");
            title.setTextSize(18);
            title.setTextColor(0xfff2f5f8);
            card.addView(title);

            GridView grid = new GridView(context);
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setColumnWidth(dp(context, 110f));
            grid.setVerticalSpacing(dp(context, 14f));
            grid.setOnItemClickListener(new AppPickClickListener(grid, 0));
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            glp.topMargin = dp(context, 12f);
            card.addView(grid, glp);

            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int margin = dp(context, 48f);
            clp.setMargins(margin, margin, margin, margin);
            overlay.addView(card, clp);

            // The window covers the whole screen, so touches outside the card land on the dimmed
            // overlay.
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            wlp.gravity = Gravity.TOP | Gravity.START;
            getWindowManager().addView(overlay, wlp);
            pickerView = overlay;
            titleView = title;
            // The grid starts empty, and the named worker thread loads the app list for it off the
            // main thread.
            new Thread(new TaskRunnable(grid, 0), "xp-split-apps").start();
        } catch (Throwable t) {
            // Any failure while building or attaching is only logged, and pickerView stays null
            // because it is set after addView.
            Log.w(TAG, "换应用面板挂悬浮窗失败: " + t);
        }
    }
}
