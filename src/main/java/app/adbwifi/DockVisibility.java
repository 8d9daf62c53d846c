/*
 * Keeps the bottom-edge touch strip and its window manager in shared volatile fields. Adding and
 * removing the strip are posted to the main thread as SplitEdgeTask 2 and 1.
 */
package app.adbwifi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.launcher.LogUtil;
import app.split.SplitEdgeTask;

/**
 * 原车栏收起时，屏幕底边的透明感应条（SplitEdgeTask 2 加、1 拆），上划它能把栏唤出来。
 * enabled 为 false 时永远不加。
 */
public final class DockVisibility {
    public static volatile Context context;
    public static volatile boolean enabled = true;
    public static volatile View edgeView;
    public static volatile WindowManager windowManager;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 在主线程加上（visible）或拆掉感应条。 */
    public static void setVisible(boolean visible) {
        // Nothing is posted when the strip is already in the requested state, either present when
        // asked to add or absent when asked to remove.
        if (visible && edgeView != null) return;
        if (!visible && edgeView == null) return;
        mainHandler.post(new SplitEdgeTask(visible ? 2 : 1));
    }

    public static void removeEdgeView() {
        // The field is cleared before removal, so a later call sees no strip. A failure in
        // removeViewImmediate is only logged.
        View v = edgeView;
        edgeView = null;
        if (v == null || windowManager == null) return;
        try {
            windowManager.removeViewImmediate(v);
        } catch (Throwable t) {
            LogUtil.logError("底边感应条移除失败: ", t, "XpDockEdge");
        }
    }
}
